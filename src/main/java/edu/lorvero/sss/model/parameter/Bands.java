package edu.lorvero.sss.model.parameter;

import edu.lorvero.sss.model.resource.ReceiverBand;

/**
 * Singleton lookup of the receiver band that a parameter's band names, by the band's one-letter
 * code in the control system (e.g. "U" for Ku), ignoring case.
 */
public class Bands {

    private static Bands SINGLETON;

    public static Bands getInstance() {
        if (SINGLETON == null) {
            SINGLETON = new Bands();
        }
        return SINGLETON;
    }

    private Bands() {
    }

    /**
     * @return the band with the given code, or null if there is none
     */
    public ReceiverBand getBand(String code) {
        for (ReceiverBand band : ReceiverBand.values()) {
            if (band.getFrequencyName().equalsIgnoreCase(code))
                return band;
        }
        return null;
    }
}
