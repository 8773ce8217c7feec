package edu.lorvero.sss.model.project;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * Defines the possible values that can be used to identify the kind of
 * constraint associated with a scheduling block.
 */
public enum SchedulingConstraint {
    /**
     * Constants have no explicit values, so adding, removing or reordering them changes each one's
     * ordinal. Code that stores or compares ordinals would then shift.
     */
    NONE,
	/**
	 * WEATHER stays declared so existing references still compile, with a deprecation warning.
	 */
	@Deprecated WEATHER,
	WIND_SPEED,
	ATMOSPHERIC_PHASE,
	IONOSPHERIC_PHASE,
	SOLAR_SEPARATION,
	NEAR_SUNRISE,
	NEAR_SUNSET,
	TIME,
	PREREQUISITE,
	SCHEDULING_STATUS,
	OTHER;

    /**
     * Gets the enumerated value considered as the reasonable default for this class,
     * which is OTHER.
     * 
     * @return the default scheduling constraint
     */
    public static SchedulingConstraint getDefault() {
        // The default is OTHER, not NONE. A caller that means "no constraint" must ask for NONE
        // explicitly.
        return SchedulingConstraint.OTHER;
    }

    /**
     * Returns a user friendly string representation of this enumerated value.
     * The returned value is created by replacing underscores with blanks 
     * and using title case for all words.
     * 
     * @return the value as a string
     */
    @Override
    public String toString() {
        // This returns the display form, so code that needs the exact constant name should call
        // name().
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }
    
    /**
     * Gets the SchedulingConstraint representation of the string.
     * See enumFromString in EnumerationUtility for details on how
     * the string parameter is processed.
     * @see edu.lorvero.sss.util.EnumerationUtility#enumFromString(Class, String) 
     * 
     * @param text the name of the SchedulingConstraint
     * @return the corresponding SchedulingConstraint value or
     *     null if a there is no match 
     */
    public static SchedulingConstraint fromString(String text) {
        // The result can be null, so callers must check it before use.
        return EnumerationUtility.getSharedInstance().enumFromString(SchedulingConstraint.class, text);
    }
}
