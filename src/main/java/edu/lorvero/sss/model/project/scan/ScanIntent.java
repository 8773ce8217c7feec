/*
 * Lists the purposes a scan can serve, each with a short abbreviation and a text used for SDM
 * output. fromString turns text back into a constant by first asking the shared EnumerationUtility
 * and, if that yields null, by matching the normalized text against each abbreviation while
 * ignoring case. Display text comes from the same utility, except for MEASURE_RFI, which overrides
 * toString with fixed text.
 */
package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.util.EnumerationUtility;
import edu.lorvero.sss.util.StringUtil;

public enum ScanIntent {
    
    //observation
    OBSERVE_TARGET("ObsTgt","OBSERVE_TARGET"),    
    //calibration
    CALIBRATE_BANDPASS("CalBP","CALIBRATE_BANDPASS"),
    CALIBRATE_FLUX_DENSITY_SCALE("CalFlux","CALIBRATE_FLUX"),
    /**
     * CALIBRATE_COMPLEX_GAIN and CALIBRATE_PHASE share the SDM text CALIBRATE_PHASE, and several
     * constants share UNSPECIFIED, so an SDM text cannot be mapped back to a single constant.
     */
    CALIBRATE_COMPLEX_GAIN("CalGain","CALIBRATE_PHASE"),
    CALIBRATE_POLARIZATION_ANGLE("CalPolAng","CALIBRATE_POL_ANGLE"),
    CALIBRATE_POLARIZATION_LEAKAGE("CalPolLeak","CALIBRATE_POL_LEAKAGE"),
    DETERMINE_ANTENNA_POSITIONS("DetPos","CALIBRATE_ANTENNA_POSITIONS"),
    CALIBRATE_OFFSET_POINTING("CalOffPtg","CALIBRATE_POINTING"),
    DETERMINE_AUTOPHASE("DetAutoPh","CALIBRATE_AUTOPHASE"),
    MEASURE_RFI("MsrRFI","MEASURE_RFI") {
        @Override
        public String toString() {
            return "Measure RFI";
        }
    },
    CALIBRATE_DELAY("CalDelay","CALIBRATE_DELAY"),
    DETERMINE_ANTENNA_GLOBAL_POINTING_MODEL("CalGlbPtg","POINTING_MODEL"),
    MAP_ANTENNA_SURFACE("MapSurf","MAP_ANTENNA_SURFACE"),
    CALIBRATE_FOCUS("CalFocus","CALIBRATE_FOCUS"),
    DETERMINE_SINGLE_DISH_POINTING("DetSDPtg","UNSPECIFIED"),
    DETERMINE_OPACITY_TIPPING_STYLE("DetTau","DO_SKYDIP"),
    OBSERVE_PULSAR("ObsPsr","UNSPECIFIED"),
    TIME_PULSAR("TimePsr","UNSPECIFIED"),
    CALIBRATE_AMPLITUDE("CalAmp","CALIBRATE_AMPLI"),
    CALIBRATE_PHASE("CalPhase","CALIBRATE_PHASE"),
    SET_ATTENUATOR_GAIN("SetAtnGain","SYSTEM_CONFIGURATION"),
    OTHER("Other","UNSPECIFIED");
    
    private String abbr;
    private String sdmText;
    
    private ScanIntent(String abbreviation, String sdmName) {
        abbr = abbreviation;
        sdmText = sdmName;
    }
    
    public static ScanIntent getDefault() { return OBSERVE_TARGET; }
    
    public String getAbbreviation() { return abbr; }
    public String getSdmText() { return sdmText; }
    
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }
    
    /**
     * Returns null when neither the utility nor any abbreviation matches; the abbreviation loop
     * stops at the first hit, so for example "calbp" resolves to CALIBRATE_BANDPASS.
     */
    public static ScanIntent fromString(String text) {
        ScanIntent result = EnumerationUtility.getSharedInstance().enumFromString(ScanIntent.class, text);
        if (result == null) {
            text = StringUtil.getInstance().normalizeString(text);
            for (ScanIntent si : ScanIntent.values()) {
                if (text.equalsIgnoreCase(si.getAbbreviation())) {
                    result = si;
                    break;
                }
            }
        }
        return result;
    }
}
