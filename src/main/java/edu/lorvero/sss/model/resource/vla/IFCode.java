/*
 * Names the four IFs of the VLA and converts each to and from text through the shared enumeration
 * utility.
 */
package edu.lorvero.sss.model.resource.vla;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The four IFs of the VLA.
 */
public enum IFCode {
    A, B, C, D;

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static IFCode fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(IFCode.class, text);
    }
}
