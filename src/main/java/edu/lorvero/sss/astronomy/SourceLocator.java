package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.util.SourceNotFoundException;

import java.util.Date;

/**
 * Finds the position of a named source.
 */
public interface SourceLocator {
    /** @return the position of the named source at the given time. */
    SkyPosition findPosition(String sourceName, Date time) throws SourceNotFoundException;

    /** @return the position of the named source now. */
    SkyPosition findPosition(String sourceName) throws SourceNotFoundException;
}
