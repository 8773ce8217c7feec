package edu.lorvero.sss.vex2opt;

import edu.lorvero.sss.util.EnumerationUtility;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The polarization products of a subband: FULL (LL, LR, RL, RR), DUAL (LL, RR), or one product.
 */
@XmlEnum
public enum PolarizationProduct {
    FULL, DUAL, LL, RR;

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToUpperString(this);
    }

    public static PolarizationProduct fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(PolarizationProduct.class, text);
    }
}
