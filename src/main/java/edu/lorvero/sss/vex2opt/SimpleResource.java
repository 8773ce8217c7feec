package edu.lorvero.sss.vex2opt;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One resource: its name, receiver band code (e.g. "X", "Ka"), integration time in seconds,
 * array summing, and one correlator mode element holding its basebands.
 */
public class SimpleResource {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String band;

    @XmlAttribute
    private boolean arraySumming;

    @XmlAttribute
    private Double tInt;

    private EightBit eightBit;
    private ThreeBit threeBit;
    private EightAndThreeBit eightAndThreeBit;
    private ThreeAndEightBit threeAndEightBit;

    public String getName() {
        return name;
    }

    public String getBand() {
        return band;
    }

    public boolean isArraySumming() {
        return arraySumming;
    }

    /** @return the integration time in seconds, or null if none was given. */
    public Double getTInt() {
        return tInt;
    }

    public EightBit getEightBit() {
        return eightBit;
    }

    public ThreeBit getThreeBit() {
        return threeBit;
    }

    public EightAndThreeBit getEightAndThreeBit() {
        return eightAndThreeBit;
    }

    public ThreeAndEightBit getThreeAndEightBit() {
        return threeAndEightBit;
    }
}
