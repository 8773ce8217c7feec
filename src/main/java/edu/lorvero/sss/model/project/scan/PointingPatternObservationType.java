/*
 * Names the two instrument kinds a pointing pattern can target, defaulting to TOTAL_POWER, with
 * text conversion delegated to the shared EnumerationUtility.
 */
package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The instrumentation a particular pointing pattern is designed for.
 */
enum PointingPatternObservationType {


    // DATA

    TOTAL_POWER, INTERFEROMETRIC;


    // PUBLIC STATIC

    static PointingPatternObservationType getDefault() {
        return TOTAL_POWER;
    }


    // IMPLEMENTATION

    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    /**
     * PointingPattern's loader calls this on an observationType element's text.
     */
    static PointingPatternObservationType fromString(String text) {
        return
               EnumerationUtility.getSharedInstance().
               enumFromString(PointingPatternObservationType.class, text);
    }
}
