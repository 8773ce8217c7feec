package edu.lorvero.sss.util;

/**
 * Something, most often a unit, that has a short symbol for display and parsing.
 */
public interface Symbolic
{
    /** Returns the symbol, for example "km" or "s". */
    String getSymbol();

    /** Returns true if text must match the symbol's case exactly. */
    boolean symbolsAreCaseSensitive();
}
