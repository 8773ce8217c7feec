package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.util.EnumerationUtility;

/***
 * Defines the set of possible antenna wrap preferences.
 */
public enum AntennaWrap {
    /**
     * JAXB and stored names, if any, follow these constant names, so renaming one changes them.
     */
    CLOCKWISE,
    COUNTERCLOCKWISE,
    NO_PREFERENCE;
	
    /**
     * Gets the enumerated value considered as the reasonable default for this class,
     * which is NO_PREFERENCE.
     * 
     * @return the default antenna wrap
     */
    public static AntennaWrap getDefault() {
        // NO_PREFERENCE is the default, so an unset wrap never forces a direction.
        return AntennaWrap.NO_PREFERENCE;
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
        // This returns the display form. Use name() where the exact constant name is needed.
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    /**
     * Gets the AntennaWrap representation of the string.
     * See enumFromString in EnumerationUtility for details on how
     * the string parameter is processed.
     * @see edu.lorvero.sss.util.EnumerationUtility#enumFromString(Class, String) 
     * 
     * @param text the name of the AntennaWrap
     * @return the corresponding AntennaWrap value or
     *     null if a there is no match 
     */
    public static AntennaWrap fromString(String text) {
        // The result can be null for unmatched text, so callers must check it.
        return (AntennaWrap)EnumerationUtility.getSharedInstance().enumFromString(AntennaWrap.class, text);
    }
}
