package edu.lorvero.sss.util;

/**
 * Decides which objects pass.  For every object exactly one of allows and blocks is true.
 *
 * @param <T> the type of object filtered.
 */
public interface Filter<T>
{
    boolean allows(T particle);

    boolean blocks(T particle);
}
