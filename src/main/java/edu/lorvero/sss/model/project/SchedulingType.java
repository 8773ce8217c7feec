package edu.lorvero.sss.model.project;

import edu.lorvero.sss.util.EnumerationUtility;

import javax.xml.bind.annotation.XmlType;

/**
 * Defines a set of enumerated values for use in identifying the possible
 * basic types of scheduling blocks.
 */
@XmlType
public enum SchedulingType {
    /**
     * JAXB binds these constants by name, so renaming one changes the XML value it reads and
     * writes.
     */
    DYNAMIC,
    FIXED_DATE,
    MONITORING,
    PERIODIC;
	
    /**
     * Gets the enumerated value considered as the reasonable default for this class
     * which is DYNAMIC.
     * 
     * @return the default scheduling type
     */
    public static SchedulingType getDefault() {
        // The default DYNAMIC is the first constant, so it also has the lowest ordinal.
        return SchedulingType.DYNAMIC;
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
        // This returns the display form, not the constant name. Use name() where the exact name is
        // needed.
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }
    
    /**
     * Gets the SchedulingType representation of the string.
     * See enumFromString in EnumerationUtility for details on how
     * the string parameter is processed.
     * @see edu.lorvero.sss.util.EnumerationUtility#enumFromString(Class, String) 
     * 
     * @param text the name of the SchedulingType
     * @return the corresponding SchedulingType value or
     *     null if a there is no match 
     */
    public static SchedulingType fromString(String text) {
        // The result can be null for unmatched text, so callers must check it.
        return EnumerationUtility.getSharedInstance().enumFromString(SchedulingType.class, text);
    }
}
