/*
 * Lists the kinds of scheduling constraint, with NONE, a deprecated WEATHER and OTHER as the
 * default. Text conversion in both directions goes through the shared EnumerationUtility instance,
 * so toString and fromString use one mapping.
 */
package edu.lorvero.sss.model.project;

import edu.lorvero.sss.util.EnumerationUtility;

public enum SchedulingConstraint {
    NONE, @Deprecated WEATHER, WIND_SPEED, ATMOSPHERIC_PHASE, IONOSPHERIC_PHASE,
    SOLAR_SEPARATION, NEAR_SUNRISE, NEAR_SUNSET, TIME, PREREQUISITE,
    SCHEDULING_STATUS, OTHER;

    public static SchedulingConstraint getDefault() { return OTHER; }

    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }
    
    public static SchedulingConstraint fromString(String s){
        return EnumerationUtility.getSharedInstance().enumFromString(SchedulingConstraint.class, s);
    }
}
