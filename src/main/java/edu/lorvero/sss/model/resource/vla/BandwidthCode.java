package edu.lorvero.sss.model.resource.vla;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.util.EnumerationUtility;

import java.util.Set;

/**
 * The bandwidth codes of the VLA IFs, each halving the bandwidth of the one before, from 50 MHz
 * down; code 7 is not used.
 */
public enum BandwidthCode {
    ZERO("50.0"),
    ONE("25.0"),
    TWO("12.5"),
    THREE("6.25"),
    FOUR("3.125"),
    FIVE("1.5625"),
    SIX("0.78125"),
    EIGHT("0.1953125");

    private final Frequency nominal;

    private BandwidthCode(String megahertz) {
        nominal = new Frequency(megahertz, FrequencyUnits.MEGAHERTZ);
    }

    /** @return the width of the IF filter of this code */
    public Frequency getBandwidthNominal() {
        return nominal.clone();
    }

    public Frequency getBandwidthForContinuum() {
        return getBandwidthNominal();
    }

    /**
     * The mode and the processing set the spectral channels, not the band they cover, so this is
     * the width of the IF filter too.
     */
    public Frequency getBandwidthForSpectralLine(IFMode ifMode, Set<ProcessingType> processing) {
        return getBandwidthNominal();
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static BandwidthCode fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(BandwidthCode.class, text);
    }
}
