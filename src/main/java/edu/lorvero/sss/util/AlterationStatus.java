/*
 * Enum of alteration states whose text form and parsing both go through the shared
 * EnumerationUtility.
 */
package edu.lorvero.sss.util;

/**
 * Tells whether an object was altered.
 */
public enum AlterationStatus
{
    UNKNOWN;

    @Override
    public String toString()
    {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static AlterationStatus fromString(String text)
    {
        // Text matching no constant's name or toString returns null, not a default.
        return EnumerationUtility.getSharedInstance().enumFromString(AlterationStatus.class, text);
    }
}
