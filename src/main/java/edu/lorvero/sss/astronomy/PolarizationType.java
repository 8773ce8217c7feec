package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The circular polarizations of a received signal.
 */
public enum PolarizationType {
    /** Right circular polarization. */
    R,

    /** Left circular polarization. */
    L;

    /** @return the other hand of circular polarization. */
    public PolarizationType getOpposite() {
        return (this == R) ? L : R;
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static PolarizationType fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(PolarizationType.class, text);
    }
}
