package edu.lorvero.sss.model.project;

import edu.lorvero.sss.util.EnumerationUtility;

/***
 * Defines the set of possibilities for where a calibration is taken in respect to
 * a scheduling block.
 */
public enum ServiceCalibrationTiming {
    /**
     * The timing names here are what toString turns into display text, for example "Before
     * Scheduling Block".
     */
    BEFORE_SCHEDULING_BLOCK,
    AFTER_SCHEDULING_BLOCK,
    EITHER_BEFORE_OR_AFTER_SCHEDULING_BLOCK;
	
    /**
     * Gets the enumerated value considered as the reasonable default for this class,
     * which is EITHER_BEFORE_OR_AFTER_SCHEDULING_BLOCK.
     * 
     * @return the default timing
     */
    public static ServiceCalibrationTiming getDefault() {
        // ServiceCalibration.setTiming falls back to this value when given null, so changing it
        // changes that behavior too.
        return ServiceCalibrationTiming.EITHER_BEFORE_OR_AFTER_SCHEDULING_BLOCK;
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
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    /**
     * Gets the ServiceCalibrationTiming representation of the string.
     * See enumFromString in EnumerationUtility for details on how
     * the string parameter is processed.
     * @see edu.lorvero.sss.util.EnumerationUtility#enumFromString(Class, String) 
     * 
     * @param text the name of the ServiceCalibrationTiming
     * @return the corresponding ServiceCalibrationTiming value or
     *     null if a there is no match 
     */
    public static ServiceCalibrationTiming fromString(String text) {
        // The result can be null for unmatched text, so callers must check it.
        return EnumerationUtility.getSharedInstance().enumFromString(ServiceCalibrationTiming.class, text);
    }
}
