/*
 * Names the two elevation sweep directions of a tipping scan, with high-to-low as the default and
 * text conversion handed to the shared EnumerationUtility.
 */
package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The direction in which a tipping scan sweeps in elevation.
 */
public enum TippingOrder {
    HIGH_TO_LOW,
    LOW_TO_HIGH;

    public static TippingOrder getDefault() { return HIGH_TO_LOW; }

    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static TippingOrder fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(TippingOrder.class, text);
    }
}
