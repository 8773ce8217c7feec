package edu.lorvero.sss.vex2opt;

import javax.xml.bind.annotation.XmlElement;

/**
 * The mixed mode with the 8-bit baseband A0/C0 and the 3-bit basebands B1/D1 and B2/D2.
 */
public class EightAndThreeBit {

    @XmlElement(name = "A0C0")
    private EightBitBaseband a0c0;

    @XmlElement(name = "B1D1")
    private ThreeBitBaseband b1d1;

    @XmlElement(name = "B2D2")
    private ThreeBitBaseband b2d2;

    public EightBitBaseband getA0C0() {
        return a0c0;
    }

    public ThreeBitBaseband getB1D1() {
        return b1d1;
    }

    public ThreeBitBaseband getB2D2() {
        return b2d2;
    }
}
