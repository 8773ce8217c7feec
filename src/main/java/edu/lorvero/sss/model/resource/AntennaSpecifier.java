/*
 * Names the two kinds of identifier an antenna can be given by, each carrying its display text,
 * with antenna ids as the default and a lookup from text.
 */
package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.util.EnumerationUtility;

public enum AntennaSpecifier
{
    ANTENNA_ID("Antenna ID"), PAD_ID("Pad ID");

    private String displayText;

    private AntennaSpecifier(String display)
    {
        this.displayText = display;
    }

    public static AntennaSpecifier getDefault()
    {
        return ANTENNA_ID;
    }

    @Override
    public String toString()
    {
        // Returns the display text, such as "Pad ID", rather than the constant name PAD_ID.
        return this.displayText;
    }

    public static AntennaSpecifier fromString(String text)
    {
        return EnumerationUtility.
            getSharedInstance().enumFromString(AntennaSpecifier.class, text);
    }

}
