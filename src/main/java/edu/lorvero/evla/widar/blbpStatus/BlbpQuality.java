package edu.lorvero.evla.widar.blbpStatus;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The quality of one WIDAR baseline board pair (BlBP).
 */
public enum BlbpQuality {
    GOOD,
    SUSPECT,
    BAD;

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static BlbpQuality fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(BlbpQuality.class, text);
    }
}
