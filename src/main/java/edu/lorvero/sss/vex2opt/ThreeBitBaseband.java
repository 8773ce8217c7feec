package edu.lorvero.sss.vex2opt;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A three-bit baseband pair: its center frequency in GHz and its subbands.
 */
public class ThreeBitBaseband {

    @XmlAttribute
    private Double centerGHz;

    private List<Subband> subband = new ArrayList<Subband>();

    /** @return the center frequency in GHz, or null if none was given. */
    public Double getCenterGHz() {
        return centerGHz;
    }

    public List<Subband> getSubband() {
        return subband;
    }
}
