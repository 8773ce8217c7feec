package edu.lorvero.sss.geom;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * Directions up and down, e.g. the way an elevation line of a holography grid is first traversed.
 */
public enum VerticalDirection {
    UP,
    DOWN;

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static VerticalDirection fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(VerticalDirection.class, text);
    }
}
