/*
 * Names correlators; toString gives the display text when one is set, otherwise the constant name
 * with underscores turned into spaces, so ALMA_BASELINE_ATF prints "ALMA BASELINE ATF" and VLA
 * prints "VLA Correlator".
 */
package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.util.EnumerationUtility;

public enum CorrelatorName {
    ALMA_ACA(null),
    ALMA_BASELINE(null),
    ALMA_BASELINE_ATF(null),
    ALMA_BASELINE_PROTO_OSF(null),
    HERSCHEL(null),
    IRAM_PDB(null),
    IRAM_30M_VESPA(null),
    IRAM_WILMA(null),
    VLA("VLA Correlator"),
    WIDAR(null);

    private String displayText;

    private CorrelatorName(String dispText) {
	displayText = dispText;
    }

    @Override public String toString() {
	return (displayText == null ? this.name().replace('_', ' ') : displayText);
    }

    /**
     * Matching rules for the text are left to the shared EnumerationUtility instance.
     */
    static public CorrelatorName fromString(String text) {
    	return
		EnumerationUtility.getSharedInstance().enumFromString(
			CorrelatorName.class, text
			);
    }
}
