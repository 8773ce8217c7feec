package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The kinds of {@link SkyPosition}, one for each way of describing where a
 * source is.
 */
public enum SkyPositionType {
    /** A fixed position ({@link SimpleSkyPosition}). */
    SIMPLE,

    /** A position moving by polynomials of time ({@link PolynomialPosition}). */
    POLYNOMIAL,

    /** A series of polynomial positions ({@link PolynomialPositionTable}). */
    POLYNOMIAL_TABLE,

    /** A table of positions at given times ({@link EphemerisTable}). */
    EPHEMERIS_TABLE,

    /** A set of orbital elements ({@link Orbit}). */
    ORBITAL_ELEMENTS,

    /** A solar system body located by name ({@link SolarSystemBodyPosition}). */
    INTERNAL_EPHEMERIS;

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static SkyPositionType fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(SkyPositionType.class, text);
    }
}
