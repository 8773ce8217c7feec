/*
 * Models a VLA correlator baseband fed by two digital signals and named by joining their names
 * with a slash, such as "A/C". Sky range, reversal and quantization come from the first input
 * alone, while polarizations come from both, skipping null ones. The bandwidth is held apart from
 * the inputs, starting at the first input's width, and the allowed values are the nominal widths
 * of the bandwidth codes. Only one subband fits, and it is made as a VlaSubband.
 */
package edu.lorvero.sss.model.resource.vla;

import edu.lorvero.sss.astronomy.PolarizationType;
import edu.lorvero.sss.electronics.DigitalSignal;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.model.resource.CorrelatorBasebandAbs;
import edu.lorvero.sss.model.resource.CorrelatorConfiguration;
import edu.lorvero.sss.model.resource.CorrelatorSubband;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A baseband of the VLA correlator, fed by the two IFs of an IF pair. Its bandwidth is one of
 * those of the bandwidth codes, and it holds a single subband.
 */
@XmlRootElement
public class VlaBasebandPair extends CorrelatorBasebandAbs {

    /**
     * These are transient, so a baseband read from XML has null inputs and container; the getters
     * below then fall back to 0, an empty list, an empty range or false.
     */
    private transient DigitalSignal input1;
    private transient DigitalSignal input2;
    private transient VlaConfiguration container;

    @XmlAttribute(name = "name")
    private String pairName;

    private Frequency bandwidth;

    public VlaBasebandPair(DigitalSignal inputSignal1, DigitalSignal inputSignal2) {
        input1 = inputSignal1;
        input2 = inputSignal2;
        pairName = inputSignal1.getName() + "/" + inputSignal2.getName();
        // Starts as the width of the first input's proxied range; setBandwidth later replaces it
        // with a copy.
        bandwidth = inputSignal1.getProxiedRange().getWidth();
    }

    // v--------------- JAXB --------------v
    @SuppressWarnings("unused")
    private VlaBasebandPair() {
    }
    // ^--------------- JAXB --------------^

    @Override
    protected CorrelatorConfiguration getContainer() {
        return container;
    }

    @Override
    protected void setContainer(CorrelatorConfiguration newContainer) {
        // The cast throws ClassCastException if the configuration is not a VlaConfiguration.
        container = (VlaConfiguration) newContainer;
    }

    public String getName() {
        return pairName;
    }

    public boolean isPair() {
        return true;
    }

    public boolean isSinglet() {
        return false;
    }

    public int getInitialQuantization() {
        return (input1 == null) ? 0 : input1.getBitDepth();
    }

    public List<PolarizationType> getPolarizations() {
        List<PolarizationType> pols = new ArrayList<PolarizationType>();
        for (DigitalSignal input : new DigitalSignal[] { input1, input2 }) {
            if (input != null) {
                pols.add(input.getPolarization());
            }
        }
        return pols;
    }

    public Frequency getBandwidth() {
        return (bandwidth == null) ? null : bandwidth.clone();
    }

    public void setBandwidth(Frequency newWidth) {
        bandwidth = newWidth.clone();
    }

    public Frequency getMinimumBandwidth() {
        // Code EIGHT, 0.1953125 MHz, is the narrowest; code ZERO, 50 MHz, is the widest.
        return BandwidthCode.EIGHT.getBandwidthNominal();
    }

    public Frequency getMaximumBandwidth() {
        return BandwidthCode.ZERO.getBandwidthNominal();
    }

    public boolean hasDiscreteBandwidths() {
        return true;
    }

    public SortedSet<Frequency> getAllowableBandwidths() {
        SortedSet<Frequency> bws = new TreeSet<Frequency>();
        for (BandwidthCode code : BandwidthCode.values()) {
            // Each width goes in as hertz, e.g. code TWO's 12.5 MHz as 12,500,000 Hz; the set
            // holds eight values, since code 7 has no constant.
            bws.add(code.getBandwidthNominal().convertTo(FrequencyUnits.HERTZ));
        }
        return bws;
    }

    /** @return the sky frequencies of the first input */
    public FrequencyRange getProxiedRange() {
        return (input1 == null) ? new FrequencyRange() : input1.getProxiedRange();
    }

    public boolean proxiedRangeIsReversed() {
        return (input1 != null) && input1.proxiedRangeIsReversed();
    }

    public int getMaxSubbandCount() {
        return 1;
    }

    public CorrelatorSubband makeNewSubband() {
        return new VlaSubband();
    }
}
