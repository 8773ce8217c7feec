package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * Determines the sort of value given for the latitudinal 
 * and longitudinal values that define a logical position.
 */
public enum PositionType {


    // DATA

    /**
     * Specific, absolute latitude and longitude values are given.
     */
    ABSOLUTE,

    /**
     * Latitude and longitude values are offsets, relative
     * to a "normal" point near the target.  What counts
     * as "normal" is a "philosophical gap" in the documentation
     * with which we may someday catch up.
     */
    OFFSET;


    // PUBLIC STATIC

    public static PositionType getDefault() {
        // PointingScan does not use this. It starts its own field as OFFSET and maps null to
        // OFFSET, so changing this default does not change new scans.
        return ABSOLUTE;
    }


    // IMPLEMENTATION

    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static PositionType fromString(String text) {
        return
               EnumerationUtility.getSharedInstance().
               enumFromString(PositionType.class, text);
    }
}
