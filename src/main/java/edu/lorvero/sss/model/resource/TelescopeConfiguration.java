package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The array configurations of the VLA: the four main ones, the hybrids, and the periods of
 * antenna moves between them. ANY stands for every configuration.
 */
public enum TelescopeConfiguration {
    ANY("Any"),
    VLA_A("A"),
    VLA_BnA("BnA"),
    VLA_B("B"),
    VLA_CnBtoB("CnBtoB"),
    VLA_CnB("CnB"),
    VLA_CtoCnB("CtoCnB"),
    VLA_C("C"),
    VLA_CtoDnC("CtoDnC"),
    VLA_DnC("DnC"),
    VLA_DnCtoD("DnCtoD"),
    VLA_D("D"),
    VLA_DtoA("DtoA");

    private final String code;

    private TelescopeConfiguration(String code) {
        this.code = code;
    }

    /** The short name of the configuration, e.g. "DnC" or "A". */
    public String getCode() {
        return this.code;
    }

    /** The name the VLA has long used for the configuration; it is the short name. */
    public String getHistoricalCode() {
        return this.code;
    }

    /** ANY is compatible with every configuration; any other only with itself and ANY. */
    public boolean isCompatibleWith(TelescopeConfiguration other) {
        return (this == ANY) || (other == ANY) || (this == other);
    }

    @Override
    public String toString() {
        return this.code;
    }

    public static TelescopeConfiguration fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(TelescopeConfiguration.class, text);
    }
}
