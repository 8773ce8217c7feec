package edu.lorvero.sss.astronomy;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an ephemeris table from a file or stream.  The forms that take a
 * destination fill that table instead of a new one.
 */
public interface EphemerisTableReader {
    EphemerisTable read(String fileName) throws IOException;

    EphemerisTable read(String fileName, EphemerisTable destination) throws IOException;

    EphemerisTable read(InputStream in) throws IOException;

    EphemerisTable read(InputStream in, EphemerisTable destination) throws IOException;
}
