package edu.lorvero.sss.vex2opt;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One subband of a baseband. Left out, the bandwidth is 128 MHz, the baseline board pair count 1
 * and the products FULL, as in the text form.
 */
public class Subband {

    @XmlAttribute
    private double bwMHz = 128.;

    @XmlAttribute
    private double centerGHz;

    @XmlAttribute
    private int blbps = 1;

    @XmlAttribute
    private PolarizationProduct products = PolarizationProduct.FULL;

    @XmlAttribute
    private Integer vdifThreadA;

    @XmlAttribute
    private Integer vdifThreadB;

    public double getBwMHz() {
        return bwMHz;
    }

    public double getCenterGHz() {
        return centerGHz;
    }

    public int getBlbps() {
        return blbps;
    }

    public PolarizationProduct getProducts() {
        return products;
    }

    public Integer getVdifThreadA() {
        return vdifThreadA;
    }

    public Integer getVdifThreadB() {
        return vdifThreadB;
    }
}
