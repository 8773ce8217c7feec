package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.astronomy.PolarizationType;
import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.astronomy.VelocityConvention;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.util.Identifiable;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Keeps the selected polarization products of a correlation product group, each with its number
 * of spectral channels. Subclasses work out the channels in recalculateChannels whenever
 * needToRecalcChannels is set.
 */
public abstract class CorrelationProductGroupAbs implements CorrelationProductGroup {

    private Long id = Identifiable.UNIDENTIFIED;

    /** Written to XML, because the WIDAR BLBP pool keeps its owners by this id. */
    @XmlAttribute
    private String uuid = UUID.randomUUID().toString();

    private CorrelatorSubbandAbs container;

    private SortedMap<StokesParameter, Integer> channelMap = new TreeMap<StokesParameter, Integer>();

    /** Set when the products have changed since the channels were last worked out. */
    protected boolean needToRecalcChannels = true;

    @SuppressWarnings("unused")
    private Long rowVersion = null;

    /** Works out the channels of each product in the channel map. */
    protected abstract void recalculateChannels();

    public Long getId() {
        return this.id;
    }

    public void clearId() {
        this.id = Identifiable.UNIDENTIFIED;
        this.rowVersion = null;
    }

    public String getUUID() {
        return this.uuid;
    }

    /** Gives this group a new UUID and returns it. */
    protected String assumeNewId() {
        this.uuid = UUID.randomUUID().toString();
        return this.uuid;
    }

    protected CorrelatorSubbandAbs getContainer() {
        return this.container;
    }

    protected void setContainer(CorrelatorSubbandAbs newContainer) {
        this.container = newContainer;
    }

    /** The live map from each selected product to its channel count. */
    protected SortedMap<StokesParameter, Integer> getChannelMap() {
        return this.channelMap;
    }

    /**
     * Every product of two polarizations of the subband's baseband: with R and L these are RR, RL,
     * LR and LL. Empty while there is no baseband.
     */
    public SortedSet<StokesParameter> getAllowablePolarizationProducts() {
        final SortedSet<StokesParameter> allowable = new TreeSet<StokesParameter>();
        final CorrelatorBaseband bb = (this.container == null) ? null : this.container.getBaseband();
        if (bb != null) {
            final List<PolarizationType> pols = bb.getPolarizations();
            for (PolarizationType p1 : pols)
                for (PolarizationType p2 : pols)
                    allowable.add(StokesParameter.valueOf(p1.name() + p2.name()));
        }
        return allowable;
    }

    public void addAllAllowablePolarizationProducts() {
        addPolarizationProducts(getAllowablePolarizationProducts());
    }

    /** Only an allowable product not yet selected is added. */
    public boolean addPolarizationProduct(StokesParameter product) {
        if (this.channelMap.containsKey(product) || !getAllowablePolarizationProducts().contains(product))
            return false;

        this.channelMap.put(product, 0);
        this.needToRecalcChannels = true;
        return true;
    }

    public int addPolarizationProducts(Collection<StokesParameter> productsList) {
        int added = 0;
        for (StokesParameter product : productsList) {
            if (addPolarizationProduct(product))
                added++;
        }
        return added;
    }

    public Set<StokesParameter> getPolarizationProducts() {
        return new TreeSet<StokesParameter>(this.channelMap.keySet());
    }

    public int removePolarizationProduct(StokesParameter product) {
        if (this.channelMap.remove(product) == null)
            return 0;

        this.needToRecalcChannels = true;
        return 1;
    }

    public void removeAllPolarizationProducts() {
        this.channelMap.clear();
        this.needToRecalcChannels = true;
    }

    /** Drops the selected products that are no longer allowable. */
    protected void removeDisallowedProducts() {
        this.channelMap.keySet().retainAll(getAllowablePolarizationProducts());
    }

    /** The channels of all products together. */
    public int getSpectralChannels() {
        int total = 0;
        for (int channels : getCurrentChannelMap().values())
            total += channels;
        return total;
    }

    public int getSpectralChannels(StokesParameter product) {
        final Integer channels = getCurrentChannelMap().get(product);
        return (channels == null) ? 0 : channels;
    }

    /** The points across the subband: the most channels any one product has. */
    public int getSpectralPoints() {
        int points = 0;
        for (int channels : getCurrentChannelMap().values())
            points = Math.max(points, channels);
        return points;
    }

    /** The subband bandwidth over the spectral points; zero without a subband or points. */
    public Frequency getSpectralPointWidth() {
        final int points = getSpectralPoints();
        if ((this.container == null) || (points == 0))
            return new Frequency();

        return this.container.getBandwidth().divideBy(String.valueOf(points));
    }

    /** The radio velocity width of one spectral point at the subband's sky center. */
    public LinearVelocity getSpectralPointVelocityWidth() {
        final Frequency center = (this.container == null) ? null
                                 : this.container.getProxiedRange().getCenterFrequency();
        if ((center == null) || !center.isPositive())
            return new LinearVelocity();

        return VelocityConvention.RADIO.getApproximateVelocityCoverage(
            new FrequencyRange().setCenterAndWidth(center, getSpectralPointWidth()));
    }

    private SortedMap<StokesParameter, Integer> getCurrentChannelMap() {
        if (this.needToRecalcChannels)
            recalculateChannels();
        return this.channelMap;
    }

    public void host(CorrelationProductGroupVisitor visitor) {
        visitor.visit(this);
    }

    /** Copies the products and their channels, not the identity or the container. */
    protected void copyInto(CorrelationProductGroupAbs other) {
        other.channelMap = new TreeMap<StokesParameter, Integer>(this.channelMap);
        other.needToRecalcChannels = this.needToRecalcChannels;
    }

    @XmlElement(name = "polarizationProduct")
    private StokesParameter[] getXmlPolarizationProducts() {
        return this.channelMap.keySet().toArray(new StokesParameter[this.channelMap.size()]);
    }

    @SuppressWarnings("unused")
    private void setXmlPolarizationProducts(StokesParameter[] products) {
        this.channelMap.clear();
        for (StokesParameter product : products)
            this.channelMap.put(product, 0);
        this.needToRecalcChannels = true;
    }

    @Override
    public String toString() {
        return "products: " + this.channelMap;
    }

    // Only the selected products count; channels follow from them.
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if ((o == null) || !o.getClass().equals(getClass()))
            return false;

        return ((CorrelationProductGroupAbs)o).channelMap.keySet().equals(this.channelMap.keySet());
    }

    @Override
    public int hashCode() {
        return 37 * 17 + this.channelMap.keySet().hashCode();
    }
}
