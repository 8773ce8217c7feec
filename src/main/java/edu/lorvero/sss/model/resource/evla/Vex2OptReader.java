package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.model.resource.Resource;

import java.io.Reader;
import java.util.List;

/**
 * A worker of {@link Vex2OptResourceReader}: reads one form (text or XML) of a vex2opt stream
 * into resources.
 */
abstract class Vex2OptReader {

    /**
     * Reads the whole stream, replacing the results of an earlier read.
     *
     * @return true if no errors were found.
     */
    abstract boolean read(Reader in);

    /** @return the version of the input read. */
    abstract int getVersionRead();

    /** @return the resources read without error. */
    abstract List<Resource> getResources();

    /** @return the problems found in the input. */
    abstract List<String> getErrors();

    abstract boolean foundError();
}
