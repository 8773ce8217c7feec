package edu.lorvero.sss.model.condexpr;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * How the scheduling blocks of a conditional expression are written: by database ID, as the
 * expression is stored, or by name, as users read it.
 */
public enum ConditionalSymbolMode {
	ID,
	NAME;

	public String toString() {
		return EnumerationUtility.getSharedInstance().enumToString(this);
	}

	public static ConditionalSymbolMode fromString(String text) {
		return
			EnumerationUtility.getSharedInstance().enumFromString(ConditionalSymbolMode.class, text);
	}
}
