package edu.lorvero.sss.geom;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * Directions across, e.g. the way an azimuth line of a holography grid is first traversed.
 */
public enum HorizontalDirection {
    LEFT,
    RIGHT;

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static HorizontalDirection fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(HorizontalDirection.class, text);
    }
}
