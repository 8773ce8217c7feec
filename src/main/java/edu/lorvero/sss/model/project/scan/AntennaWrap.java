package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.util.EnumerationUtility;

/** An enumeration of the possible antenna wrap (looping) directions.
 * 
 */
public enum AntennaWrap 
{	/** An explicit, clockwise request. */
	CLOCKWISE,
	/** An explicit, counterclockwise request. */
	COUNTERCLOCKWISE,
	/** No particular wrap direction is preferred. */
	NO_PREFERENCE;
	
	/**
	 * NO_PREFERENCE is the default, so neither explicit direction is chosen unless one is set.
	 */
	public static AntennaWrap getDefault()
		{ return NO_PREFERENCE; }

	/**
	 * Text conversion goes through the shared EnumerationUtility; fromString uses the same
	 * utility, so keep both on it.
	 */
	public String toString()
		{ return EnumerationUtility.getSharedInstance().enumToString(this); }

	public static AntennaWrap fromString(String text)
		{ return EnumerationUtility.getSharedInstance().enumFromString(AntennaWrap.class, text); }
}
