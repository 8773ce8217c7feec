package edu.lorvero.sss.model.resource.evla;

import ca.nrc.widar.jaxb.vci.BaseBand;
import ca.nrc.widar.jaxb.vci.BbParams;
import ca.nrc.widar.jaxb.vci.SwBbType;

import edu.lorvero.sss.astronomy.PolarizationType;
import edu.lorvero.sss.electronics.DigitalSignal;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A WIDAR baseband fed by a pair of sampler outputs of opposite polarization, such as A0/C0. The
 * first input is correlator input A, the second input B.
 */
@XmlRootElement
public class WidarBasebandPair extends WidarBaseband {

    private transient DigitalSignal input0;
    private transient DigitalSignal input1;

    /** The name of the pair, kept so that a baseband read from XML can find its signals again. */
    @XmlAttribute(name = "name")
    private String pairName;

    public WidarBasebandPair(DigitalSignal inputSignal0, DigitalSignal inputSignal1) {
        setInput(inputSignal0, inputSignal1);
    }

    // v--------------- JAXB --------------v
    @SuppressWarnings("unused")
    private WidarBasebandPair() {
    }
    // ^--------------- JAXB --------------^

    /** For example A0 and C0 make "A0/C0". */
    static String makeName(DigitalSignal inputSignal0, DigitalSignal inputSignal1) {
        return inputSignal0.getName() + "/" + inputSignal1.getName();
    }

    void setInput(DigitalSignal inputSignal0, DigitalSignal inputSignal1) {
        input0 = inputSignal0;
        input1 = inputSignal1;
        pairName = makeName(inputSignal0, inputSignal1);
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
        return getInitialQuantization(input0);
    }

    public List<PolarizationType> getPolarizations() {
        return getPolarizations(input0, input1);
    }

    public Frequency getBandwidth() {
        return getMaximumBandwidth();
    }

    Frequency getInputBandwidth() {
        return (input0 == null) ? null : input0.getProxiedRange().getWidth();
    }

    public FrequencyRange getProxiedRange() {
        return (input0 == null) ? new FrequencyRange() : input0.getProxiedRange();
    }

    public boolean proxiedRangeIsReversed() {
        return (input0 != null) && proxiedRangeIsReversed(input0);
    }

    public boolean isPartnerOf(WidarBaseband baseband) {
        return false;
    }

    public boolean hasPartner() {
        return false;
    }

    public WidarBaseband getPartner() {
        return null;
    }

    /**
     * Splits this pair into two partnered singlets, one for each input, each holding copies of
     * this pair's subbands.
     */
    WidarBasebandSinglet[] toSinglePartners() {
        WidarBasebandSinglet[] singlets = {
            new WidarBasebandSinglet(input0), new WidarBasebandSinglet(input1)
        };
        for (WidarBasebandSinglet singlet : singlets) {
            singlet.setEvlaWidarConfiguration(getEvlaWidarConfiguration());
            for (WidarSubband sb : getWidarSubbands()) {
                singlet.addSubband(sb.clone());
            }
        }
        WidarBasebandSinglet.formPartnership(singlets[0], singlets[1]);
        return singlets;
    }

    /** A0/C0 is switched baseband A0C0, B1/D1 is B1D1, and so on. */
    SwBbType getSwBbType() {
        return SwBbType.valueOf(getName().replace("/", ""));
    }

    String getWidarBbIdText(boolean first) {
        String[] names = getName().split("/");
        return getVciBbId(names[0], first) + "," + getVciBbId(names[1], first);
    }

    void setWidarBbIds(BaseBand vciBB, boolean isFirstBb) {
        String[] names = getName().split("/");
        vciBB.setBbA(getVciBbId(names[0], isFirstBb));
        vciBB.setBbB(getVciBbId(names[1], isFirstBb));
    }

    void addBbParams(List<BbParams> bbParamList) {
        addBbParams(bbParamList, input0);
        addBbParams(bbParamList, input1);
    }
}
