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
 * A WIDAR baseband fed by one sampler output, such as A0. A singlet made by splitting a pair has
 * the other half of that pair as its partner.
 */
@XmlRootElement
public class WidarBasebandSinglet extends WidarBaseband {

    private transient DigitalSignal input;
    private transient WidarBasebandSinglet partner;

    /** The name of the input signal, kept so that a baseband read from XML can find it again. */
    @XmlAttribute(name = "name")
    private String signalName;

    public WidarBasebandSinglet(DigitalSignal inputSignal) {
        setInput(inputSignal);
    }

    // v--------------- JAXB --------------v
    @SuppressWarnings("unused")
    private WidarBasebandSinglet() {
    }
    // ^--------------- JAXB --------------^

    void setInput(DigitalSignal inputSignal) {
        input = inputSignal;
        signalName = inputSignal.getName();
    }

    public String getName() {
        return signalName;
    }

    public boolean isPair() {
        return false;
    }

    public boolean isSinglet() {
        return true;
    }

    public int getInitialQuantization() {
        return getInitialQuantization(input);
    }

    public List<PolarizationType> getPolarizations() {
        return getPolarizations(input);
    }

    public Frequency getBandwidth() {
        return getMaximumBandwidth();
    }

    Frequency getInputBandwidth() {
        return (input == null) ? null : input.getProxiedRange().getWidth();
    }

    public FrequencyRange getProxiedRange() {
        return (input == null) ? new FrequencyRange() : input.getProxiedRange();
    }

    public boolean proxiedRangeIsReversed() {
        return (input != null) && proxiedRangeIsReversed(input);
    }

    static void formPartnership(WidarBasebandSinglet first, WidarBasebandSinglet second) {
        first.partner = second;
        second.partner = first;
    }

    public boolean isPartnerOf(WidarBaseband baseband) {
        return (partner != null) && (partner == baseband);
    }

    public boolean hasPartner() {
        return partner != null;
    }

    public WidarBasebandSinglet getPartner() {
        return partner;
    }

    /**
     * Makes the pair of this singlet and its partner, holding copies of this singlet's subbands.
     * The partnership stays, so the caller can still find both singlets.
     *
     * @return the pair, or null if this singlet has no partner.
     */
    WidarBasebandPair toPairWithPartner() {
        if (partner == null) {
            return null;
        }
        boolean thisFirst = getName().compareTo(partner.getName()) <= 0;
        WidarBasebandPair pair = thisFirst ? new WidarBasebandPair(input, partner.input)
                                           : new WidarBasebandPair(partner.input, input);
        pair.setEvlaWidarConfiguration(getEvlaWidarConfiguration());
        for (WidarSubband sb : getWidarSubbands()) {
            pair.addSubband(sb.clone());
        }
        return pair;
    }

    /** A0 and C0 are both switched baseband A0C0, B1 and D1 are B1D1, and so on. */
    SwBbType getSwBbType() {
        char digit = getName().charAt(1);
        return ("AC".indexOf(getName().charAt(0)) >= 0) ? SwBbType.valueOf("A" + digit + "C" + digit)
                                                        : SwBbType.valueOf("B" + digit + "D" + digit);
    }

    String getWidarBbIdText(boolean first) {
        return String.valueOf(getVciBbId(getName(), first));
    }

    void setWidarBbIds(BaseBand vciBB, boolean isFirstBb) {
        vciBB.setBbA(getVciBbId(getName(), isFirstBb));
    }

    void addBbParams(List<BbParams> bbParamList) {
        addBbParams(bbParamList, input);
    }
}
