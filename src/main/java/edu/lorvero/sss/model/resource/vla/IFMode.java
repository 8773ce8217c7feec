package edu.lorvero.sss.model.resource.vla;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The spectral line modes of the VLA correlator by the number of IFs they correlate; the
 * polarization mode correlates two IFs with all four polarization products.
 */
public enum IFMode {
    ONE_IF, TWO_IF, FOUR_IF, POLARIZATION;

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static IFMode fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(IFMode.class, text);
    }
}
