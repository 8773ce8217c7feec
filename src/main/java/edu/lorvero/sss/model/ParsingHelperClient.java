package edu.lorvero.sss.model;

import java.io.LineNumberReader;

/**
 * Implemented by the readers that use a {@link ParsingHelper}: they supply the lines and the
 * newest version of their text format.
 */
public interface ParsingHelperClient {

    /** The reader that the helper takes its lines from. */
    public LineNumberReader getLineNumberReader();

    /** The most recent version of the text format, assumed when the text names none. */
    public int getVersionLatest();
}
