package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The observing modes of a scan. {@link Scan#createFor(ScanMode)} builds the scan class that
 * belongs to each mode.
 */
public enum ScanMode {
    STANDARD_OBSERVING,
    STATIONARY,
    FAST_SWITCHING,
    MOSAICKING,
    ON_THE_FLY_MOSAICKING,
    INTERFEROMETRIC_POINTING,
    SINGLE_DISH_POINTING,
    REFERENCE_FOCUSING,
    HOLOGRAPHY,
    TIPPING;

    public static ScanMode getDefault() { return STANDARD_OBSERVING; }

    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static ScanMode fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(ScanMode.class, text);
    }
}
