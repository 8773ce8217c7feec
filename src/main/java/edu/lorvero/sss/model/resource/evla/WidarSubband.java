/*
 * Models one correlator subband and keeps its bandwidth, central frequency and requantization
 * within limits set by the containing baseband. Bandwidth comes from a doubling series between a
 * fixed minimum and a maximum that depends on the requantization bits. The stage-2 mixer flag
 * decides how a requested centre is adjusted: snapped to the middle of a bandwidth-sized cell, or
 * clamped inside a baseband grid cell. VCI settings (summed arrays, radar mode, tone extraction)
 * each pair an override flag with a cached value, so switching an override off and on again
 * restores the last settings. toVci, JAXB serialization, clone, equals and hashCode all read that
 * same VCI state and the single correlation product group.
 */
package edu.lorvero.sss.model.resource.evla;

import ca.nrc.widar.jaxb.vci.RadarMode;
import ca.nrc.widar.jaxb.vci.SubBand;
import ca.nrc.widar.jaxb.vci.SummedArray;
import ca.nrc.widar.jaxb.vci.ToneExtraction;
import ca.nrc.widar.jaxb.vci.Vdif;
import ca.nrc.widar.jaxb.vci.YesNoType;

import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.DataRate;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.resource.CorrelationProductGroup;
import edu.lorvero.sss.model.resource.CorrelationProductGroupAbs;
import edu.lorvero.sss.model.resource.CorrelatorBaseband;
import edu.lorvero.sss.model.resource.CorrelatorSubbandAbs;
import edu.lorvero.sss.model.resource.SkyFrequencySpecification;
import edu.lorvero.sss.model.resource.SpectralLineSpecification;
import edu.lorvero.sss.xml.XmlSerializable;
import edu.lorvero.sss.xml.XmlSerializationException;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * JAXB maps this class through its annotated accessors; several of them are private setter/getter
 * pairs that exist only for marshalling.
 */
@XmlRootElement
public class WidarSubband extends CorrelatorSubbandAbs implements XmlSerializable {

    private static final Logger LOG = Logger.getLogger(WidarSubband.class);

    /**
     * Lower bound and the starting value of the doubling series in getAllowableBandwidths: 31250
     * Hz × 2^12 = 128 MHz, so the 4-bit series has 13 values.
     */
    private static final Frequency MIN_BW = new Frequency("31250.0", FrequencyUnits.HERTZ);
    /**
     * Upper bandwidth for 4-bit requantization, before the cap from the baseband bandwidth.
     */
    private static final Frequency MAX_BW_4_BIT_RQ = new Frequency("128000000.0", FrequencyUnits.HERTZ);
    /**
     * Upper bandwidth for 7-bit requantization, and also the bound above which
     * getAllowableRequantizations no longer offers 7 bits.
     */
    private static final Frequency MAX_BW_7_BIT_RQ = new Frequency("64000000.0", FrequencyUnits.HERTZ);

    /**
     * Filled lazily by getBlbpPool and not serialized; clone resets it so the copy looks it up
     * again.
     */
    private transient BlbpPool blbpPool;
    /**
     * Starts at -1 and is copied unchanged into the SubBand's swIndex by toVci.
     */
    transient int vciSwIndex = -1;

    /**
     * Shared calculator used by the channel count and channel increment methods.
     */
    private SubbandChannelCalculator channelCalculator =
        SubbandChannelCalculator.getInstance();


    // ===== WIDAR VCI Fields =====
    private boolean mixerPhaseErrorCorr;
    /**
     * Two slots. A null slot means that summed array is not overridden, and toVci and equals skip
     * it.
     */
    private SummedArray[] summedArrays;
    private int pulsarGatingPhase;
    private RadarMode radarMode;
    private int sbId;
    private int signalToNoise;
    private ToneExtraction toneExtraction;
    private boolean useMixer;
    private boolean overrideRadarMode;
    /**
     * Holds the radar mode while the override is off, so turning the override back on restores the
     * earlier settings.
     */
    private RadarMode radarModeCache;
    /**
     * One flag per summed array slot. Each flag is true exactly while the matching summedArrays
     * slot is active.
     */
    private boolean[] overrideSummedArrayFlags;
    /**
     * Values that come back when a slot's override is turned on again. They are not compared in
     * equals or hashed.
     */
    private SummedArray[] summedArrayCaches;
    private boolean overrideToneExtraction;
    private ToneExtraction toneExtractionCache;

    /**
     * The initial centre is half the grid width and the width is the full grid width, so the
     * subband spans exactly one grid cell starting at zero. The one correlation product group is
     * created here, and setFrom and toVci rely on it.
     */
    public WidarSubband() {
        super();
        setVciDefaults();
        Frequency center =
            WidarBaseband.SB_GRID_WIDTH.clone();
        center = center.divideBy("2.0");
        getFreqRange().setCenterAndWidth(
                center, WidarBaseband.SB_GRID_WIDTH);
        setRequantization(4);
        addNewCorrelationProductGroup();
    }

    /**
     * Package-private, so only code in this package can attach a subband to a baseband.
     */
    void setBaseband(WidarBaseband container) {
        setContainer(container);
    }

    @Override
    @XmlTransient
    public WidarBaseband getBaseband() {
        // The cast assumes any container is a WidarBaseband; callers get null when there is no
        // container.
        return (WidarBaseband)super.getBaseband();
    }

    @Override
    public Frequency getMinimumBandwidth() {
        return MIN_BW.clone();
    }

    /**
     * Picks the requantization-dependent ceiling, then lowers it to the baseband bandwidth when
     * that is smaller. For example, 7 bits in a 32 MHz baseband gives 32 MHz, while 4 bits with no
     * baseband gives 128 MHz.
     */
    @Override
    public Frequency getMaximumBandwidth() {
        Frequency max = (getRequantization() == 4) ?
                MAX_BW_4_BIT_RQ.clone() :
                MAX_BW_7_BIT_RQ.clone();
        CorrelatorBaseband bb = getContainer();
        if (bb != null) {
            Frequency bbBw = bb.getBandwidth();
            if (bbBw.compareTo(max) < 0) {
                max = bbBw;
            }
        }
        return max;
    }

    @Override
    public boolean hasDiscreteBandwidths() {
        return true;
    }

    /**
     * Doubles from the minimum while the value stays at or below the maximum. If the maximum is
     * not a power-of-two multiple of 31.25 kHz, the largest value below it is the last entry. The
     * doubles stay exact because each value is an integer number of hertz.
     */
    @Override
    public SortedSet<Frequency> getAllowableBandwidths() {
        SortedSet<Frequency> bws = new TreeSet<Frequency>();
        double minHz = getMinimumBandwidth().
                toUnits(FrequencyUnits.HERTZ).doubleValue();
        double maxHz = getMaximumBandwidth().
                toUnits(FrequencyUnits.HERTZ).doubleValue();
        for (double hertz = minHz; hertz <= maxHz; hertz *= 2) {
            bws.add(new Frequency(
                    new BigDecimal(hertz),
                    FrequencyUnits.HERTZ).normalize());
        }
        return bws;
    }

    /**
     * The check runs after the base class stores the width. A subband as wide as a grid cell
     * leaves no room to shift, so the mixer is switched off, and setUseStage2Mixer then re-snaps
     * the centre.
     */
    @Override
    public void setBandwidth(Frequency newWidth) {
        super.setBandwidth(newWidth);

        if (getUseStage2Mixer() && getBandwidth().equals(
                WidarBaseband.SB_GRID_WIDTH)) {
            setUseStage2Mixer(false);
        }

        // Because integration time depends on the bandwidth, reset the integration time
        // of each CorrelationProductGroup.
        for (CorrelationProductGroup cpg: getProdGrpList()) {
            // The cast relies on every group being a WidarCorrelationProductGroup, which
            // makeCorrelationProductGroup and setWidarProdGroupList ensure.
            WidarIntegrationTime wit = ((WidarCorrelationProductGroup)cpg).getIntegrationTime();
            wit.setRecirculationFactor(wit.getRecirculationFactor()); // causes reset of properties
        }
    }

    /**
     * A null centre throws before any state changes. With a container and the mixer off, the
     * centre moves to the middle of the bandwidth-sized cell holding it. For example, a 16 MHz
     * width and a 37 MHz request give 37/16 = 2.3125, which becomes 2.5 and so 40 MHz.
     */
    @Override
    public void setCentralFrequency(Frequency newCenter) {

        if (newCenter == null) {
            throw new IllegalArgumentException("Cannot set center of subband to NULL.");
        }

        // If we are part of a baseband and the mixer is not enabled,
        // then we need to shift the central frequency of the subband to the
        // middle of the bandwidth-sized cell that contains it.
        boolean hasContainer = (getContainer() != null);
        if (hasContainer & !getUseStage2Mixer()) {
            Frequency bw = getBandwidth();
            BigDecimal mult = newCenter.dividedBy(bw);
            // intValue truncates toward zero, so the cell index is the whole part of the ratio
            // before half a cell is added.
            double goodMult = mult.intValue() + 0.5;
            newCenter = bw.multiplyBy(BigDecimal.valueOf(goodMult));
        }

        else {
            // Round center freq to nearest Hz
            newCenter.convertTo(FrequencyUnits.HERTZ).round(0);
        }

        // With the mixer on, the requested center is pulled back so the whole subband stays
        // inside one baseband grid cell before it is set; set first, a center below half the
        // width would cut the subband at zero.
        if (hasContainer && getUseStage2Mixer()) {
            newCenter = keepWithinGridCell(newCenter);
        }

        super.setCentralFrequency(newCenter);
    }

    /**
     * Clamps the center so the subband edges lie inside the grid cell holding that center.
     * For example, a cell of 0–128 MHz and a 16 MHz subband allow centers from 8 to 120 MHz, so a
     * 4 MHz center becomes 8 MHz. It does nothing when there is no baseband.
     */
    private Frequency keepWithinGridCell(Frequency sbCenter) {
        WidarBaseband bb = getBaseband();
        if (bb != null) {
            Frequency sbHalfWidth = getBandwidth().divideBy("2.0");
            // The grid cell is chosen from the unclamped centre, so the clamp never moves the
            // subband into a neighbouring cell.
            FrequencyRange gridCell = bb.getGridCellContaining(sbCenter);

            Frequency minCenter = gridCell.getLowFrequency().add(sbHalfWidth);
            if (sbCenter.compareTo(minCenter) < 0) {
                return minCenter;
            }
            else {
                // This is reached only when the lower bound holds. A subband wider than its cell
                // therefore ends up at the upper bound.
                Frequency maxCenter = gridCell.getHighFrequency().subtract(sbHalfWidth);
                if (sbCenter.compareTo(maxCenter) > 0) {
                    return maxCenter;
                }
            }
        }
        return sbCenter;
    }

    //
    // 4 or 7 bits.  7 bits is only allowed when the bandwidth does not
    // exceed the 7-bit maximum.
    //
    @Override
    public SortedSet<Integer> getAllowableRequantizations() {

        // 7 bits is still offered at exactly 64 MHz, because the test is less-than-or-equal; a 128
        // MHz subband gets only {4}.
        SortedSet<Integer> allowable = new TreeSet<Integer>();
        allowable.add(4);    // 4 bits is allowed for any bandwidth.

        if (getBandwidth().compareTo(MAX_BW_7_BIT_RQ) <= 0) {
            allowable.add(7);
        }

        return allowable;
    }

    @Override
    public void setRequantization(int bits) {
        // Any value up to 5 maps to 4 and anything larger maps to 7; for example 6 becomes 7 and 0
        // becomes 4. The current bandwidth is not consulted here.
        setRequantizationBits((bits <= 5) ? 4 : 7);
    }

    public int getMaximumChannelCount() {
        return channelCalculator.
            getMaxChannels(this, 1);
    }

    public int getChannelIncrementSize() {
        return channelCalculator.
            getChannelIncrement(1);
    }

    /**
     * Follows baseband, then configuration, then pool. If either link is missing, it returns null
     * and tries again on the next call. Once found, the pool is kept until the object is cloned.
     */
    private BlbpPool getBlbpPool() {
        if (blbpPool == null) {
            WidarBaseband bb = getBaseband();
            if (bb != null) {
                EvlaWidarConfiguration bbContainer = bb.getEvlaWidarConfiguration();
                if (bbContainer != null) {
                    blbpPool = bbContainer.getBaselineBoardPool();
                }
            }
        }
        return blbpPool;
    }

    // We override the base class's implementation which blindly allows multiple
    // correlation products groups.  Only one CPG per subband is allowed to be created.
    //
    @Override
    public WidarCorrelationProductGroup addNewCorrelationProductGroup() {
        WidarCorrelationProductGroup newGroup;
        if (getProdGrpList().size() == 0) {
            newGroup = (WidarCorrelationProductGroup)super.addNewCorrelationProductGroup();
        }
        else {
            // Callers get null instead of an exception, so they must check the result.
            LOG.warn("Detected an attempt to add a second correlation product group.");
            newGroup = null;
        }

        return newGroup;
    }

    /**
     * True only when some group has a positive fixBlbpCount and at least one polarization product.
     * It calls fixBlbpCount, the same call that getBlbpCount sums.
     */
    public boolean hasProducts() {

        for (CorrelationProductGroupAbs absGroup: getProdGrpList()) {
            WidarCorrelationProductGroup group = (WidarCorrelationProductGroup)absGroup;
            if (group.fixBlbpCount() > 0 && group.getPolarizationProducts().size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums fixBlbpCount over every group. With the single group this class allows, that is just
     * that group's count.
     */
    public int getBlbpCount() {
        int count = 0;
        for (CorrelationProductGroupAbs absGroup: getProdGrpList()) {
            WidarCorrelationProductGroup group = (WidarCorrelationProductGroup)absGroup;
            count += group.fixBlbpCount();
        }
        return count;
    }

    /**
     * Gives 0 when no pool can be reached, for example before the subband is attached to a
     * configured baseband.
     */
    public int getBlbpCountMax() {
        BlbpPool pool = getBlbpPool();
        return (pool == null) ? 0 : pool.getMaxAllowedBlbps(this);
    }

    /**
     * Each new group is created with this subband as owner. The casts throughout this class depend
     * on every group being this type.
     */
    @Override
    protected WidarCorrelationProductGroup makeCorrelationProductGroup() {
        return new WidarCorrelationProductGroup(this);
    }

    /**
     * JAXB setter. It replaces the whole list and points each unmarshalled group back at this
     * subband. Unlike addNewCorrelationProductGroup, it does not limit how many groups are
     * accepted.
     */
    @XmlElementWrapper(name="correlationProductGroups")
    @XmlElement(name="group")
    private void setWidarProdGroupList(WidarCorrelationProductGroup[] replacements) {
        getProdGrpList().clear();
        for (WidarCorrelationProductGroup prodGrp: replacements) {
            prodGrp.setSubband(this);
            getProdGrpList().add(prodGrp);
        }
    }

    /**
     * JAXB getter; it copies the list into an array of the same size.
     */
    private WidarCorrelationProductGroup[] getWidarProdGroupList() {
        return getProdGrpList().toArray(
                new WidarCorrelationProductGroup[getProdGrpList().size()]);
    }

    /**
     * Total rate is the sum of each group's rate for the given antenna count; with no groups it is
     * an empty DataRate.
     */
    public DataRate getDataRate(int numberOfAntennas) {
        DataRate rate = new DataRate();

        for (CorrelationProductGroup cpg: getProdGrpList()) {
            rate.add(((WidarCorrelationProductGroup)cpg).
                    getDataRate(numberOfAntennas));
        }

        return rate;
    }

    //
    // How many channels for a spectral response?
    //
    private static long roundCeiling(BigDecimal bd) {
        BigDecimal[] c = bd.divideAndRemainder(BigDecimal.ONE);

        long channels = c[0].intValue();
        if (c[1].compareTo(BigDecimal.ZERO) > 0) { // bump up if > 0
            ++channels;
        }

        return channels;
    }

    /**
     * Assumes the group at index 0 exists, which the constructor guarantees. Polarization products
     * are set first because the per-board channel share divides by their count; an empty set would
     * divide by zero.
     */
    public WidarSubband setFrom(SkyFrequencySpecification spec) {

        // Set the polarization products for the correlation product group.
        // Note the assumption that there is only one group to deal with.
        WidarCorrelationProductGroup pg =
            (WidarCorrelationProductGroup)getProdGrpList().get(0);
        SortedSet<StokesParameter> polProducts = spec.getPolarizationProducts();
        pg.removeAllPolarizationProducts();
        pg.addPolarizationProducts(polProducts);

        // Set the integration time.
        pg.setTotalIntegrationTime(spec.getTimeResolution());

        // Set the bandwidth.
        Frequency bw =
            getAllowableBandwidthFor(spec.getFrequencyRange().getWidth());
        // The bandwidth must be set before the BLBP count, because that count is derived from this
        // chosen width and not from the requested range.
        setBandwidth(bw);

        // Set the number of BLBPs.  Each board provides 256 channels shared
        // among the polarization products; divide the total channel count
        // needed for the requested resolution by that.
        int channelsPerBoard = 256 / polProducts.size();
        Frequency channelResolution = spec.getFrequencyResolution();
        long totalChannels = roundCeiling(bw.dividedBy(channelResolution));
        // Example: a 16 MHz bandwidth at 62.5 kHz resolution needs 256 channels; with 2 products
        // at 128 per board, that takes 2 boards.
        int blbpCount = (int)Math.ceil((double)totalChannels / (double)channelsPerBoard);
        pg.setBlbpCount(blbpCount);

        // Ensure that the second mixer is used, and set the central frequency.
        setUseStage2Mixer(true);
        // The mixer is enabled before the centre is set, because setCentralFrequency treats the
        // two mixer states differently.
        setCentralProxiedFrequency(spec.getFrequencyRange().getCenterFrequency());

        return this;
    }

    public WidarSubband setFrom(SpectralLineSpecification spec,
                                EarthPosition       observer,
                                Date                time)
        throws CoordinateConversionException {

        // The conversion runs before anything is assigned, so a CoordinateConversionException
        // leaves the subband unchanged.
        setFrom(spec.toSkyFrequencySpecification(observer, time));

        // If we're setting observing parameters for the subband, then it makes
        // sense to set "resistBasebandShift".
        setResistBasebandShift(true);

        return this;
    }

    // ==============================================================
    //              For Support of WIDAR VCI
    // ==============================================================

    private void setVciDefaults() {
        sbId = -1;  // marks as "not yet defined"
        mixerPhaseErrorCorr = true;
        pulsarGatingPhase = 0;
        signalToNoise = 0;
        useMixer = false;

        // Radar Mode
        overrideRadarMode = false;
        radarMode = null;
        radarModeCache = new RadarMode();

        // Summed Arrays
        summedArrays = new SummedArray[] { null, null };
        overrideSummedArrayFlags = new boolean[] { false, false };
        summedArrayCaches = new SummedArray[] {
            VciJaxbUtil.makeSummedArray(0),
            VciJaxbUtil.makeSummedArray(1)
        };

        // Tone Extractions
        overrideToneExtraction = false;
        toneExtraction = null;
        toneExtractionCache = new ToneExtraction();
    }

    /**
     * Writes into the other object's own arrays, which clone has already allocated, and clones
     * each VCI object so the two subbands share no VCI objects.
     */
    private void copyVciElementsInto(WidarSubband other) {

        other.sbId = sbId;
        other.mixerPhaseErrorCorr = mixerPhaseErrorCorr;
        other.pulsarGatingPhase = pulsarGatingPhase;
        other.signalToNoise = signalToNoise;
        other.useMixer = useMixer;

        other.overrideSummedArrayFlags[0] = overrideSummedArrayFlags[0];
        other.summedArrays[0] =
            VciJaxbUtil.clone(summedArrays[0]);
        other.summedArrayCaches[0] =
            VciJaxbUtil.clone(summedArrayCaches[0]);

        other.overrideSummedArrayFlags[1] = overrideSummedArrayFlags[1];
        other.summedArrays[1] =
            VciJaxbUtil.clone(summedArrays[1]);
        other.summedArrayCaches[1] =
            VciJaxbUtil.clone(summedArrayCaches[1]);

        other.overrideRadarMode = overrideRadarMode;
        other.radarMode = VciJaxbUtil.clone(radarMode);
        other.radarModeCache = VciJaxbUtil.clone(radarModeCache);

        other.overrideToneExtraction = overrideToneExtraction;
        other.toneExtraction = VciJaxbUtil.clone(toneExtraction);
        other.toneExtractionCache = VciJaxbUtil.clone(toneExtractionCache);
    }

    // Note that the base class's equals() method must be called first
    //
    private boolean vciElementsAreEqual(WidarSubband other) {

        if (other.sbId       != sbId
                || other.mixerPhaseErrorCorr       != mixerPhaseErrorCorr
                || other.pulsarGatingPhase         != pulsarGatingPhase
                || other.signalToNoise             != signalToNoise
                || other.useMixer                                      != useMixer) {

            return false;
        }

        if (   other.overrideRadarMode != overrideRadarMode
                || other.overrideSummedArrayFlags[0] != overrideSummedArrayFlags[0]
                || other.overrideSummedArrayFlags[1] != overrideSummedArrayFlags[1]
                || other.overrideToneExtraction!= overrideToneExtraction) {
            return false;
        }

        if (overrideSummedArrayFlags[0] &&
                !VciJaxbUtil.testEquality(other.summedArrays[0], summedArrays[0]))
            return false;

        if (overrideSummedArrayFlags[1] &&
                !VciJaxbUtil.testEquality(other.summedArrays[1], summedArrays[1]))
            return false;

        if (overrideRadarMode &&
                !VciJaxbUtil.testEquality(other.radarMode, radarMode))
            return false;

        if (overrideToneExtraction &&
                !VciJaxbUtil.testEquality(other.toneExtraction, toneExtraction))
            return false;

        return true;
    }

    /**
     * Uses the same fields as vciElementsAreEqual, except sbId, and includes VCI objects only when
     * overridden. Objects that are equal therefore still hash the same.
     */
    private int vciElementsHashCode() {
        int result = 17;
        result = 37 * result + Boolean.valueOf(mixerPhaseErrorCorr).hashCode();
        result = 37 * result + pulsarGatingPhase;
        result = 37 * result + signalToNoise;
        result = 37 * result + Boolean.valueOf(useMixer).hashCode();

        if (overrideSummedArrayFlags[0])
            result = 37 * result + VciJaxbUtil.makeHashCode(summedArrays[0]);

        if (overrideSummedArrayFlags[1])
            result = 37 * result + VciJaxbUtil.makeHashCode(summedArrays[1]);

        if (overrideRadarMode)
            result = 37 * result + VciJaxbUtil.makeHashCode(radarMode);

        if (overrideToneExtraction)
            result = 37 * result + VciJaxbUtil.makeHashCode(toneExtraction);

        return result;
    }

    /**
     * Builds a fresh SubBand from cloned VCI objects, so later edits to this subband do not change
     * the returned object.
     */
    public SubBand toVci() {
        SubBand vciObj = new SubBand();

        // Some initial values were set to be -1 to indicate "unassigned", but that
        // value is illegal to VCI, so it is sent as zero.
        if (sbId >= 0) {
            // The id is sent modulo 16; for example, 21 goes out as 5.
            vciObj.setSbid(sbId % 16);
        }
        else {
            vciObj.setSbid(0);
        }

        vciObj.setRadarMode(VciJaxbUtil.clone(radarMode));

        // Only active slots are added, so the list carries zero, one or two summed arrays in slot
        // order.
        if (summedArrays[0] != null) {
            vciObj.getSummedArray().add(VciJaxbUtil.clone(summedArrays[0]));
        }

        if (summedArrays[1] != null) {
            vciObj.getSummedArray().add(VciJaxbUtil.clone(summedArrays[1]));
        }

        vciObj.setToneExtraction(VciJaxbUtil.clone(toneExtraction));

        vciObj.setMixerPhaseErrorCorr((mixerPhaseErrorCorr) ? YesNoType.YES : YesNoType.NO);
        vciObj.setPulsarGatingPhase(pulsarGatingPhase);
        vciObj.setSignalToNoise(signalToNoise);
        vciObj.setUseMixer((useMixer) ? YesNoType.YES : YesNoType.NO);
        vciObj.setSwIndex(vciSwIndex);

        if (getNullableName() != null) {
            vciObj.setName(getNullableName());
        }

        // Bandwidth is sent in hertz as a plain string without trailing zeros; 128 MHz becomes
        // "128000000".
        vciObj.setBw(getBandwidth().toUnits(FrequencyUnits.HERTZ).
                stripTrailingZeros().toPlainString());
        // Central frequency is truncated to whole hertz by intValue.
        vciObj.setCentralFreq(getCentralFrequency().toUnits(FrequencyUnits.HERTZ).intValue());
        vciObj.setRqNumBits(getRequantization());

        // Only one correlation product group per subband is supported.
        WidarCorrelationProductGroup prodGrp = (WidarCorrelationProductGroup)getProdGrpList().get(0);

        vciObj.setPolProducts(prodGrp.toVci());

        return vciObj;
    }

    //
    // Scheduler-controlled subband ID; applies to VCI configuration file
    //
    void setSbId(int newId) {
        sbId = newId;
    }

    @XmlAttribute(required=true)
    public int getSbId() {
        return sbId;
    }

    // Allow subband IDs to change after the containing baseband is initially
    // established.  In order to maintain consistency between the subband IDs
    // and the BlbpPool, delegate this responsibility to the containing baseband.
    //
    public boolean changeSbIdTo(int newId) {
        boolean changed = false;
        if (sbId != newId) {
            WidarBaseband bb = getBaseband();
            if (bb == null) {
                setSbId(newId);
                changed = true;
            }
            else {
                changed = bb.changeSubbandId(this, newId);
            }
        }
        return changed;
    }

    /**
     * Does nothing if the flag already has the requested value. Turning the override on reinstates
     * the cached object itself, not a copy. Turning it off stores a clone in the cache and clears
     * the active value, so toVci and equals stop seeing it. Returns the active value, which is
     * null when off.
     */
    public RadarMode overrideDefaultRadarMode(boolean override) {

        if (override != overrideRadarMode) {

            overrideRadarMode = override;
            if (override) {
                radarMode = radarModeCache;
            }
            else {
                radarModeCache = VciJaxbUtil.clone(radarMode);
                radarMode = null;
            }
        }
        return radarMode;
    }

    @XmlElement(namespace="http://www.nrc.ca/namespaces/widar")
    public RadarMode getRadarMode() {
        return radarMode;
    }

    /**
     * JAXB setter; the override flag follows whether a value is present, and the cache is left
     * alone.
     */
    private void setRadarMode(RadarMode newMode) {
        radarMode = newMode;
        overrideRadarMode = (newMode != null);
    }

    public SummedArray overrideDefaultSummedArray(boolean override) {
        return overrideDefaultSummedArray(override, 0);
    }

    /**
     * The index must be 0 or 1, otherwise the array access throws. Turning an override on also
     * sets both VDIF enable flags on the restored array.
     */
    public SummedArray overrideDefaultSummedArray(boolean override, int index) {

        if (override != overrideSummedArrayFlags[index]) {

            overrideSummedArrayFlags[index] = override;
            if (override) {
                summedArrays[index] = summedArrayCaches[index];
                setVdifEnabledFlags(index);
            }
            else {
                summedArrayCaches[index] = VciJaxbUtil.clone(summedArrays[index]);
                summedArrays[index] = null;
            }
        }
        return summedArrays[index];
    }

    /**
     * Requires the slot and its Vdif to be non-null.
     */
    private void setVdifEnabledFlags(int index) {
        Vdif vdif = summedArrays[index].getVdif();
        vdif.setVdifEnableA(true);
        vdif.setVdifEnableB(true);
    }

    public SummedArray getSummedArray() {
        return getSummedArray(0);
    }

    public SummedArray getSummedArray(int index) {
        return summedArrays[index];
    }

    /**
     * Hidden from JAXB, which uses the summedArray list instead. A non-null value becomes both the
     * active value and the cache. A null value clears the slot and rebuilds a default cache for
     * slot 0.
     */
    @XmlTransient
    private void setSummedArray0(SummedArray newArray) {
        if (newArray != null) {
            summedArrays[0] = newArray;
            summedArrayCaches[0] = newArray;
            overrideSummedArrayFlags[0] = true;
        }
        else {
            summedArrays[0] = null;
            summedArrayCaches[0] = VciJaxbUtil.makeSummedArray(0);
            overrideSummedArrayFlags[0] = false;
        }
    }

    private SummedArray getSummedArray0() {
        return summedArrays[0];
    }

    /**
     * Same as setSummedArray0, for slot 1.
     */
    @XmlTransient
    private void setSummedArray1(SummedArray newArray) {
        if (newArray != null) {
            summedArrays[1] = newArray;
            summedArrayCaches[1] = newArray;
            overrideSummedArrayFlags[1] = true;
        }
        else {
            summedArrays[1] = null;
            summedArrayCaches[1] = VciJaxbUtil.makeSummedArray(1);
            overrideSummedArrayFlags[1] = false;
        }
    }

    private SummedArray getSummedArray1() {
        return summedArrays[1];
    }

    /**
     * JAXB setter for the repeated summedArray elements. Each array's sid picks its slot: sid 100
     * goes to slot 0 and 101 to slot 1, whatever the element order. Only the first two entries are
     * read, any other sid throws, and the caches are untouched.
     */
    @XmlElement(namespace="http://www.nrc.ca/namespaces/widar", name="summedArray")
    private void setSummedArrays(SummedArray[] replacements) {

        // Provide for the unlikely case that there are <= 2 arrays, but they are "out of order".
        summedArrays[0] = null;
        summedArrays[1] = null;

        if (replacements.length > 0) {

            SummedArray sa;
            int indexA = -1;

            sa = replacements[0];
            if (sa != null) {
                indexA = sa.getSid() - 100;
                summedArrays[indexA] = sa;
            }

            if (replacements.length > 1) {
                sa = replacements[1];
                if (sa != null) {
                    int indexB = sa.getSid() - 100;
                    summedArrays[indexB] = sa;
                }
            }
        }

        overrideSummedArrayFlags[0] = (summedArrays[0] != null);
        overrideSummedArrayFlags[1] = (summedArrays[1] != null);
    }

    /**
     * Returns null when both slots are empty, so no element is written. Otherwise it returns the
     * active arrays in slot order, which setSummedArrays maps back by sid.
     */
    private SummedArray[] getSummedArrays() {

        SummedArray sa0 = getSummedArray0();
        SummedArray sa1 = getSummedArray1();
        SummedArray[] returnValue;

        if (sa0 == null) {
            if (sa1 == null) {
                returnValue = null;
            }
            else {
                returnValue  = new SummedArray[] { sa1 };
            }
        }
        else {
            if (sa1 == null) {
                returnValue = new SummedArray[] { sa0 };
            }
            else {
                returnValue = new SummedArray[] { sa0, sa1 };
            }
        }

        return returnValue;
    }

    /**
     * Same override and cache toggle as overrideDefaultRadarMode, applied to tone extraction.
     */
    public ToneExtraction overrideDefaultToneExtraction(boolean override) {

        if (override != overrideToneExtraction) {

            overrideToneExtraction = override;
            if (override) {
                toneExtraction = toneExtractionCache;
            }
            else {
                toneExtractionCache = VciJaxbUtil.clone(toneExtraction);
                toneExtraction = null;
            }
        }
        return toneExtraction;
    }

    @XmlElement(namespace="http://www.nrc.ca/namespaces/widar")
    public ToneExtraction getToneExtraction() {
        return toneExtraction;
    }

    /**
     * JAXB setter; the flag follows whether a value is present, and the cache is left alone.
     */
    private void setToneExtraction(ToneExtraction newTone) {
        toneExtraction = newTone;
        overrideToneExtraction = (newTone != null);
    }

    @XmlAttribute(required=false)
    public boolean getMixerPhaseErrorCorr() {
        return mixerPhaseErrorCorr;
    }

    public void setMixerPhaseErrorCorr(boolean correct) {
        mixerPhaseErrorCorr = correct;
    }

    @XmlAttribute(required=false)
    public int getPulsarGatingPhase() {
        return pulsarGatingPhase;
    }

    /**
     * Accepts 0 to 100 inclusive; any other value throws and leaves the field unchanged.
     */
    public void setPulsarGatingPhase(int newPhase) {
        if (newPhase >= 0 && newPhase <= 100) {
            pulsarGatingPhase = newPhase;
        }
        else {
            throw new IllegalArgumentException("Phase value of " + newPhase +
                " is illegal.  Value must be in range [0-100].");
        }
    }

    @XmlAttribute(required=false)
    public int getSignalToNoiseRatio() {
        return signalToNoise;
    }

    /**
     * Accepts 0 to 100 inclusive; any other value throws and leaves the field unchanged.
     */
    public void setSignalToNoiseRatio(int newRatio) {
        if (newRatio >= 0 && newRatio <= 100) {
            signalToNoise = newRatio;
        }
        else {
            throw new IllegalArgumentException("S/N ratio of " + newRatio +
                " is illegal.  Value must be in range [0-100].");
        }
    }

    /**
     * Acts only on a real change. Turning the mixer off re-runs setCentralFrequency, which snaps
     * the centre to its bandwidth cell when a baseband is attached. Turning it on leaves the
     * current centre as it is.
     */
    @XmlAttribute(required=false)
    public void setUseStage2Mixer(boolean use) {
        if (useMixer != use) {  // Did mixer value change?
            useMixer = use;
            if (!useMixer) {
                // If the mixer is NOT enabled, then we have to re-snap the central
                // frequency now.
                setCentralFrequency(getCentralFrequency());
            }
        }
    }

    public boolean getUseStage2Mixer() {
        return useMixer;
    }

    // ===== XmlSerializable Interface Methods =====

    @Override
    public String toXml() throws XmlSerializationException {
        try {
            return ModelUtility.getSharedInstance().getJaxbUtility().
                objectToXmlString(this);
        }
        catch(JAXBException ex) {
            throw new XmlSerializationException(ex);
        }
    }

    /**
     * Unlike toXml, this lets JAXBException reach the caller unwrapped.
     */
    @Override
    public void writeAsXmlTo(Writer writer)
        throws JAXBException {

        ModelUtility.getSharedInstance().getJaxbUtility().
            writeObjectAsXmlTo(writer, this, null);
    }

    /**
     * Treats the argument as a path to an XML file and unmarshals a subband from it.
     */
    public static WidarSubband fromXml(String xmlFile) throws
        JAXBException,
        XMLStreamException,
        FileNotFoundException {

        return ModelUtility.getSharedInstance().
            getJaxbUtility().xmlFileToObject(xmlFile, WidarSubband.class);
    }

    public static WidarSubband fromXml(Reader reader) throws
        JAXBException,
        XMLStreamException {

        return ModelUtility.getSharedInstance().
            getJaxbUtility().readObjectAsXmlFrom(reader, WidarSubband.class, null);
    }


    // ===== Overridden Clonable Methods =====

    @Override
    public WidarSubband clone() {

        WidarSubband clone = null;

        try {
            clone = (WidarSubband)super.clone();

            // Null out the BlbpPool; it is looked up again on demand.
            clone.blbpPool = null;

            // The clone gets its own SummedArray-related arrays.
            int saLen = summedArrays.length;
            clone.summedArrays = new SummedArray[saLen];
            clone.summedArrayCaches = new SummedArray[saLen];
            clone.overrideSummedArrayFlags = new boolean[saLen];

            // The VCI objects and all the VCI primitives are copied over.
            copyVciElementsInto(clone);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        return clone;
    }

    @Override
    public boolean equals(Object o) {

        if (!super.equals(o)) {
            return false;
        }

        // Will not be null, no instance of; cast is ok.
        WidarSubband other = (WidarSubband)o;

        return vciElementsAreEqual(other);
    }

    /**
     * Combines the base hash with the VCI hash using the same 37 multiplier, matching the
     * two-stage check in equals.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 37 * result + vciElementsHashCode();
        return result;
    }
}
