/*
 * Holds the four 3-bit baseband pairs of the 3-bit mode. JAXB fills each field from the child
 * element named in its annotation, and the getters only read them back.
 */
package edu.lorvero.sss.vex2opt;

import javax.xml.bind.annotation.XmlElement;

/**
 * The 3-bit mode: the four 3-bit basebands A1/C1, A2/C2, B1/D1 and B2/D2.
 */
public class ThreeBit {

    /**
     * If the A1C1 element is missing, this field stays null, so callers must check each baseband
     * before using it.
     */
    @XmlElement(name = "A1C1")
    private ThreeBitBaseband a1c1;

    @XmlElement(name = "A2C2")
    private ThreeBitBaseband a2c2;

    @XmlElement(name = "B1D1")
    private ThreeBitBaseband b1d1;

    @XmlElement(name = "B2D2")
    private ThreeBitBaseband b2d2;

    public ThreeBitBaseband getA1C1() {
        return a1c1;
    }

    public ThreeBitBaseband getA2C2() {
        return a2c2;
    }

    public ThreeBitBaseband getB1D1() {
        return b1d1;
    }

    public ThreeBitBaseband getB2D2() {
        return b2d2;
    }
}
