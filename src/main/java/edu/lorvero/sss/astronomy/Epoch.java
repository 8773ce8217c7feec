package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The epoch (equinox) of the reference frame of a sky position.
 */
public enum Epoch {
    /** Besselian 1950.0 (FK4). */
    B1950,

    /** Julian 2000.0 (FK5). */
    J2000,

    /** The epoch is not known. */
    UNKNOWN;

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static Epoch fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(Epoch.class, text);
    }
}
