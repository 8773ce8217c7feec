/*
 * Lists the correlator's on-line spectral processing options, of which there is one; a set of them
 * is passed to BandwidthCode's spectral line bandwidth.
 */
package edu.lorvero.sss.model.resource.vla;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The on-line spectral processing options of the VLA correlator.
 */
public enum ProcessingType {
    HANNING_SMOOTHING;

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static ProcessingType fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(ProcessingType.class, text);
    }
}
