package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * How the time of a scan is given: a total duration, a time on source, or a start or stop time,
 * each in sidereal (LST) or universal time.
 */
public enum ScanTimeType {
    DURATION_SIDEREAL,
    DURATION_UT,
    ON_SOURCE_SIDEREAL,
    ON_SOURCE_UT,
    START_LST,
    START_UT,
    STOP_LST,
    STOP_UT;

    public static ScanTimeType getDefault() { return DURATION_SIDEREAL; }

    /** True for the total durations and the times on source. */
    public boolean isDuration() { return isTotalDuration() || isOnSourceDuration(); }

    public boolean isTotalDuration() { return this == DURATION_SIDEREAL || this == DURATION_UT; }

    public boolean isOnSourceDuration() { return this == ON_SOURCE_SIDEREAL || this == ON_SOURCE_UT; }

    public boolean isStartTime() { return this == START_LST || this == START_UT; }

    public boolean isStopTime() { return this == STOP_LST || this == STOP_UT; }

    public boolean isSidereal() {
        return this == DURATION_SIDEREAL || this == ON_SOURCE_SIDEREAL || this == START_LST || this == STOP_LST;
    }

    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static ScanTimeType fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(ScanTimeType.class, text);
    }
}
