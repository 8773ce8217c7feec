package edu.lorvero.sss.vex2opt;

import javax.xml.bind.annotation.XmlElement;

/**
 * The mixed mode with the 3-bit basebands A1/C1 and A2/C2 and the 8-bit baseband B0/D0.
 */
public class ThreeAndEightBit {

    @XmlElement(name = "A1C1")
    private ThreeBitBaseband a1c1;

    @XmlElement(name = "A2C2")
    private ThreeBitBaseband a2c2;

    @XmlElement(name = "B0D0")
    private EightBitBaseband b0d0;

    public ThreeBitBaseband getA1C1() {
        return a1c1;
    }

    public ThreeBitBaseband getA2C2() {
        return a2c2;
    }

    public EightBitBaseband getB0D0() {
        return b0d0;
    }
}
