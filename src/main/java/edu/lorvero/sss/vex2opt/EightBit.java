package edu.lorvero.sss.vex2opt;

import javax.xml.bind.annotation.XmlElement;

/**
 * The 8-bit mode: the two 8-bit basebands A0/C0 and B0/D0.
 */
public class EightBit {

    @XmlElement(name = "A0C0")
    private EightBitBaseband a0c0;

    @XmlElement(name = "B0D0")
    private EightBitBaseband b0d0;

    public EightBitBaseband getA0C0() {
        return a0c0;
    }

    public EightBitBaseband getB0D0() {
        return b0d0;
    }
}
