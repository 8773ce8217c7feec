package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The Stokes parameters of polarized emission and the circular correlation
 * products from which they are formed.
 */
public enum StokesParameter {
    I, Q, U, V,
    RR, LL, RL, LR;

    /** @return I, total intensity. */
    public static StokesParameter getDefault() {
        return I;
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToUpperString(this);
    }

    public static StokesParameter fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(StokesParameter.class, text);
    }
}
