/*
 * Models one correlation-product group inside a WidarSubband. It holds an integration-time object,
 * a count of baseline board pairs (blbps) drawn from a pool reached through the baseband's
 * configuration, and the packing and auto-correlation settings. When the board count or
 * recirculation changes, needToRecalcChannels is set. recalculateChannels then spreads the
 * channels those boards provide over the polarization products, and adjustChannelsPerProduct
 * rebuilds that spread board by board when a product passes the shared-board limit. toVci
 * recalculates if flagged and emits a PolProducts with one Pp per channel-map entry. copyInto,
 * equals and hashCode all cover the same settings, except that blbPair is copied but not compared.
 */
package edu.lorvero.sss.model.resource.evla;

import ca.nrc.widar.jaxb.vci.AutoCorrSubset;
import ca.nrc.widar.jaxb.vci.BlbPair;
import ca.nrc.widar.jaxb.vci.CorrelationType;
import ca.nrc.widar.jaxb.vci.MaxMinPackType;
import ca.nrc.widar.jaxb.vci.PolProducts;
import ca.nrc.widar.jaxb.vci.Pp;
import ca.nrc.widar.jaxb.vci.ProductPacking;
import ca.nrc.widar.jaxb.vci.StationPackType;
import ca.nrc.widar.jaxb.vci.StationPacking;

import edu.lorvero.sss.astronomy.PolarizationType;
import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.measure.DataRate;
import edu.lorvero.sss.measure.DataRateUnits;
import edu.lorvero.sss.measure.DataSizeUnits;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.resource.CorrelationProductGroupAbs;
import edu.lorvero.sss.model.resource.CorrelatorBaseband;
import edu.lorvero.sss.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "group")
public class WidarCorrelationProductGroup extends CorrelationProductGroupAbs {

    private WidarIntegrationTime integrationTime;

    // Don't forget to modify 'copyInto' for any new member variables
    // that should have their values copied from this object into another.

    WidarCorrelationProductGroup(WidarSubband container) {
        super();
        // A group must belong to a subband; the container is set before the integration time is
        // built, because that object receives this group as its owner.
        if (container ==null) {
            throw new IllegalArgumentException(
                "WidarCorrelationProductGroup may not be created for NULL subband."
            );    
        }
        setContainer(container);
        integrationTime = new WidarIntegrationTime(this);
        setVciDefaults();
    }

    /**
     * Used only by JAXB unmarshalling: there is no subband yet, so the integration time is built
     * bare and its group back-reference is assigned directly.
     */
    @SuppressWarnings("unused")  // JAXB
    private WidarCorrelationProductGroup() {
        super();
        setContainer(null);
        integrationTime = new WidarIntegrationTime();
        integrationTime.group = this;
        setVciDefaults();
    }

    @Override
    protected String assumeNewId() {
        // The pool records board ownership by this group's UUID, so the pool must be re-keyed from
        // the old ID to the new one or the boards would stay attributed to an ID nobody holds.
        String oldId = getUUID();  // Captured before the ID changes.
        String newId = super.assumeNewId();
        BlbpPool blbpPool = getBlbpPool();
        if (blbpPool != null) {
            blbpPool.updateOwnerId(oldId, newId);
        }
        return newId;
    }

    WidarSubband getSubband() {
        return (WidarSubband) getContainer();
    }
    void setSubband(WidarSubband container) {
        setContainer(container);
    }

    void recirculationFactorChanged() {
        needToRecalcChannels = true;
    }

    @Override
    @XmlTransient
    public void setTotalIntegrationTime(TimeDuration totalDuration) {
        getIntegrationTime().setTotalIntegrationTime(totalDuration);
    }
    @Override
    public TimeDuration getTotalIntegrationTime() {
        return getIntegrationTime().getTotalIntegrationTime();
    }
    @Override
    public TimeDuration getMinimumTotalIntegrationTime() {
        return getIntegrationTime().getSmallestMinimumHardwareIntegrationTime();
    }

    // Setters/getters for mechanical integration time
    //  needed for JAXB to be able to marshal.
    public WidarIntegrationTime getIntegrationTime() {
        return integrationTime;
    }
    
    @XmlElement
    private void setIntegrationTime(WidarIntegrationTime newTime) {
        if (newTime != null) {
            integrationTime = newTime;
            integrationTime.group = this;
        }
    }

    // ///////////////////////////////////
    //       Blbp-related functions
    
    private transient boolean _gotPoolFromBaseband = false;
    /**
     * Lazily finds the shared pool via subband, baseband and configuration, then caches it and
     * stops looking. If that chain is incomplete, a stand-alone pool is created and the flag stays
     * false, so a later call retries the chain and replaces it once the group is attached.
     */
    private BlbpPool getBlbpPool() {
        WidarSubband sb = getSubband();
        if (!_gotPoolFromBaseband && sb != null) {
            WidarBaseband bb = sb.getBaseband();
            if (bb != null) {
                EvlaWidarConfiguration bbContainer = bb.getEvlaWidarConfiguration();
                if (bbContainer != null) {
                    _blbpPool = bbContainer.getBaselineBoardPool();
                    _gotPoolFromBaseband = true;
                }
            }
        }
        if (_blbpPool == null) {
            _blbpPool = new BlbpPool(null);
            _gotPoolFromBaseband = false;
        }    
        return _blbpPool;
    } 
    private transient BlbpPool _blbpPool;
    
    /**
     * The pool decides which counts are valid for this group; the fallback list holds just zero.
     */
    public List<Integer> getValidBlbpCounts() {
        List<Integer> valid;
        BlbpPool pool = getBlbpPool();
        if (pool == null) {
            valid = new ArrayList<Integer>();
            valid.add(0);
        }
        else {
            valid = pool.getValidBlbpCounts(this);
        }
        return valid;
    }

    /**
     * Cached board count; null means it has not been read from the pool yet.
     */
    private transient Integer _blbps = null;
    /**
     * The limits below are in spectral channels: 256 per board bunch, 262144 for a whole subband,
     * and 16384 or 65536 for a single product on a shared or a dedicated board pair.
     */
    private static final int CHANNELS_PER_BLBP_BUNCH = 256;
    private static final int SUBBAND_CHANNEL_MAX=262144;
    private static final int PRODUCT_CHANNEL_MAX_SHARED_BLB=16*1024;
    private static final int PRODUCT_CHANNEL_MAX_DEDICATED_BLB=64*1024;
    /**
     * Grows or shrinks this group's holding in the pool and returns the count actually held, which
     * can fall short of the request. Example: owning 4 and asking for 8 while the pool grants only
     * 2 returns 6. Any real change flags the channels for recalculation.
     */
    public int setBlbpCount(int newTotalCount) {
        // Starts at zero so that, without a pool, the cached and returned count is 0.
        _blbps=0;
        BlbpPool pool = getBlbpPool();
        if (pool != null) {
            int oldTotalCount = pool.getBlbpsOwnedBy(this);
            if (newTotalCount > oldTotalCount) {
                int added = pool.allocateAdditionalPairsTo(this,newTotalCount-oldTotalCount);
                _blbps = oldTotalCount + added;            
            }
            else if (newTotalCount < oldTotalCount) {
                int removed = pool.reclaimPairsFrom(this,oldTotalCount-newTotalCount);
                _blbps = oldTotalCount - removed;
            }
            else {
                // Same number -- nothing to adjust.
                _blbps = oldTotalCount;
            }
            if (_blbps != oldTotalCount) {
                needToRecalcChannels = true;
            }
        }
        return _blbps;            
    }
    @XmlTransient
    public int getBlbpCount() {
        int count;
        if (_blbps != null) {
            count =  _blbps;
        }
        else {
            BlbpPool pool = getBlbpPool();
            count = (pool==null)? 0 : pool.getBlbpsOwnedBy(this);
            _blbps = count;
        }
        return count;
    }
    /**
     * Re-requests the cached count, so pool ownership is brought back in line with it. A copy made
     * by copyInto starts with a cached count but owns no boards under its own ID, and this call
     * allocates them.
     */
    public int fixBlbpCount() {
        return setBlbpCount(getBlbpCount());
    }
    // ///////////////////////////////////
    
    @Override
    public SortedSet<StokesParameter> getAllowablePolarizationProducts() {
        // If the base class allows no products, all four circular products are offered.
        SortedSet<StokesParameter> allowableProducts = super.getAllowablePolarizationProducts();  
        if (allowableProducts.size() == 0) {
            allowableProducts.add(StokesParameter.LL);
            allowableProducts.add(StokesParameter.LR);
            allowableProducts.add(StokesParameter.RL);
            allowableProducts.add(StokesParameter.RR);            
        }
        return allowableProducts;
    }

    /**
     * Rebuilds the channel map from the boards held. Example: 8 boards with a pool increment of 2
     * give 4 bunches; with a recirculation multiplier of 1 that is 1024 channels, so 2 products
     * get 512 each. The total is capped at the subband maximum.
     */
    @Override
    protected void recalculateChannels() {
        BlbpPool pool = getBlbpPool();
        // Disallowed products are dropped first so the product count below matches what will be
        // filled.
        removeDisallowedProducts();
        SortedMap<StokesParameter,Integer> chMap = getChannelMap();
        int productCount = chMap.size();
        if (productCount > 0 && pool != null) {
            WidarIntegrationTime intTime = getIntegrationTime();
            // Reconciles pool ownership before the count is used.
            int blbps = fixBlbpCount();
            intTime.setRecirculationFactor(intTime.getMultRecirc());
            
            // Integer division: boards beyond a whole multiple of the increment add no bunch.
            int blbpBunches = blbps / pool.getBlbpIncrement(getSubband());
            int totalChannels = (blbpBunches * CHANNELS_PER_BLBP_BUNCH) * intTime.getMultRecirc();
            if (totalChannels > SUBBAND_CHANNEL_MAX) {
                totalChannels = SUBBAND_CHANNEL_MAX;
            }
            
            if (productCount == 1 || productCount == 2 || productCount == 4) {
                int channelsPerProduct = totalChannels / productCount;
                for (StokesParameter sp : chMap.keySet()) {
                    chMap.put(sp, channelsPerProduct);
                }
            }
            else if (productCount == 3) {
                // Example with 1024 channels and LL, RR, RL: LR is absent, so the parallel
                // products get 256 each and RL gets 512. With RL, LR and RR, each cross product
                // gets 256 and RR gets 512, so the total stays 1024.
                int chX1 = totalChannels / 4;
                int chX2 = 2 * chX1;
                Set<StokesParameter> products = chMap.keySet();
                boolean chX2ForParallel =  products.contains(StokesParameter.RL) && products.contains(StokesParameter.LR);
                    
                // With 3 products, the single product of the unpaired kind gets
                // twice the channels of each product of the paired kind.
                for (StokesParameter sp : chMap.keySet()) {
                    switch(sp) {
                        case LL : case RR:  // Parallel
                            chMap.put(sp, chX2ForParallel? chX2 : chX1);
                            break;
                            
                        case RL : case LR:  // Cross products
                            chMap.put(sp, chX2ForParallel? chX1 : chX2);
                            break;
                            
                        default:
                            throw new RuntimeException("PROGRAMMER ERROR: Unexpected polarization product "+sp);
                    }
                }
            }
            // Even split can still give one product more channels than a shared board pair allows,
            // so the map is checked and possibly redone.
            adjustChannelsPerProduct();
        }            
        // Cleared even when there are no products, so toVci will not retry until something flags a
        // change.
        needToRecalcChannels = false;
    }
    
    /**
     * Call this after branches of recalculateChannels that can
     * create an "invalid" channel allocation on which the Widar backend would choke.
     * 
     * If any correlation product has more channels than the maximum allowed for
     * a shared baseline board pair, this function reallocates the channels board by
     * board, using dedicated baseline board pairs first and then the shared ones.
     */
    private void adjustChannelsPerProduct() {
        boolean mightNeedAdjusting = false;
        SortedMap<StokesParameter, Integer> chMap = getChannelMap();
        for (int channelsPerProduct:chMap.values()) {
            if (channelsPerProduct > PRODUCT_CHANNEL_MAX_SHARED_BLB) {
                mightNeedAdjusting = true;
                break;
            }
        }
        // Every entry is zeroed and then refilled from scratch by the two board passes.
        if (mightNeedAdjusting) {
            for (StokesParameter sp : chMap.keySet()) {
                chMap.put(sp,0);
            }
            int productCount = chMap.size();    
            // Calculate remainders for clarification
            int blbpCount  = getBlbpCount();
            // Boards are split into a block that divides evenly among the products and a remainder
            // that they share. Example: 6 boards and 4 products give 4 dedicated and 2 shared.
            int dedicatedBlbps = (blbpCount / productCount)*productCount;
            int sharedBlbps = blbpCount - dedicatedBlbps;
            
            int unrestrainedChannelsPerProduct = CHANNELS_PER_BLBP_BUNCH * getIntegrationTime().getMultRecirc();

            // Use dedicated baseline boards first:
            int addlCh = Math.min(unrestrainedChannelsPerProduct,PRODUCT_CHANNEL_MAX_DEDICATED_BLB);
            // Each dedicated board adds up to the dedicated-board limit to one product; the shared
            // pass uses the smaller shared limit.
            int totalChannelsSoFar = useBoardsForChannels(dedicatedBlbps,addlCh,0,false);
            // A total above the subband maximum means the first pass stopped at the cap, so the
            // shared boards add nothing.
            if (totalChannelsSoFar <= SUBBAND_CHANNEL_MAX) {
                // Add channels from the shared baseline boards.
                // Redo a little math first.
                addlCh = Math.min(unrestrainedChannelsPerProduct,PRODUCT_CHANNEL_MAX_SHARED_BLB);
                useBoardsForChannels(sharedBlbps,addlCh,totalChannelsSoFar,true);
            }
        }
    }

    /**
     * <p/>
     * Uses unowned baseline boards (or shared baseline boards) for additional blocks of channels.
     * <p/>
     *
     * @param blbpCount The number of baseline board pairs to use.
     * @param channelIncrement The channels added to a product for each board use.
     * @param totalChannelsSoFar The total channels 'tallied' so far.
     * @param sharingBlbp If 'true', then each CorrelationProduct ('channel map' entry) will use the
     * same board while it "crosses". If 'false', then each 'channel map' entry
     * will use its own board as it 'crosses'.
     * @return The total channels 'tallied' in all correlation product bins so far.
     */
    private int useBoardsForChannels(
        int blbpCount,
        int channelIncrement,
        int totalChannelsSoFar,
        boolean sharingBlbp
    ) {
        // Fills the channel map in passes over the products in key order. Without sharing, every
        // increment uses up one board, so 2 boards and 4 products give only the first two products
        // one increment each. With sharing, one board serves a whole pass, so 2 shared boards give
        // every product two increments. A count of zero returns the input total unchanged.
        SortedMap<StokesParameter, Integer> chMap = getChannelMap();
        for(int blbp = 0; blbp<blbpCount; ) {
            for (StokesParameter sp: chMap.keySet()) {
                totalChannelsSoFar += channelIncrement;
                // The increment that would exceed the subband cap is not applied; the returned
                // total is then above the cap, which is how the caller detects the stop.
                if (totalChannelsSoFar > SUBBAND_CHANNEL_MAX) {
                    return totalChannelsSoFar;
                }
                chMap.put(sp, chMap.get(sp)+channelIncrement);
                if (!sharingBlbp) {
                    // NOT sharing a board between products means that if I
                    // use a specific board for one product, I have used it up.
                    blbp++;
                    if (blbp>=blbpCount) {
                        break;  // get out before orphaning a baseline.
                    }
                }
            }
            if (sharingBlbp) {
                // Using the same 'blbpCount' for each product means each
                // board gets pumped for the product in TIME
                blbp++;
            }
        }
        return totalChannelsSoFar;
    }

    /**
     * Bytes per second are (baselines plus auto-correlations) times channels times 8 bytes,
     * divided by the total integration time, then converted to MB/s.
     */
    public DataRate getDataRate(int numberOfAntennas) {
        // Example: 27 antennas give 27*26/2 = 351 baselines.
        BigDecimal baselines = new BigDecimal(numberOfAntennas * (numberOfAntennas - 1) / 2);        

        BigDecimal seconds = getTotalIntegrationTime().toUnits(TimeUnits.SECOND);
        BigDecimal channels = new BigDecimal(getSpectralChannels());
        
        // bytesPerVisibility will need to be adjusted if polarization products change from 8 bits.
        final BigDecimal bytesPerVisibility = new BigDecimal("8.0");

        int prodCount = getPolarizationProducts().size();
        // The auto-correlation term scales (n+1)/2 by the product count: 4 products use 0.75, and
        // otherwise count/4, so with 27 antennas and 2 products this is 14 * 0.5 = 7.
        int ac = (numberOfAntennas + 1)/2;
        double f = (prodCount==4) ? .75 : prodCount/4.0;
        BigDecimal autoCorr = BigDecimal.valueOf(ac*f);
        
        BigDecimal bps = baselines.add(autoCorr)
                                  .multiply(channels, MathUtil.MC_INTERM_CALCS)
                                  .multiply(bytesPerVisibility,MathUtil.MC_INTERM_CALCS)
                                  .divide(seconds, MathUtil.MC_INTERM_CALCS);

        DataRate rate = new DataRate(bps, DataRateUnits.from(DataSizeUnits.BYTE, TimeUnits.SECOND));
        return rate.convertTo(DataRateUnits.MEGABYTES_PER_SECOND);
    }
    
    private void setVciDefaults() {
        // A null subset means the override is off; the prepared default is kept aside and only
        // becomes active when the override is switched on.
        setAutoCorrSubset(null);  // For now we just really assume all antennas on.
        autoCorrCache = VciJaxbUtil.makeAutoCorrSubset();     // Default used once the override is turned on.
        blbPair=new ArrayList<BlbPair>();
        setProductPacking(new ProductPacking());
        setStationPacking(new StationPacking());
        getProductPacking().setAlgorithm(MaxMinPackType.MAX_PACK);
        getStationPacking().setAlgorithm(StationPackType.MAX_PACK);
    }
    
    /**
     * Builds the VCI object from the packing, auto-correlation and board settings, the integration
     * time, and one Pp per channel-map entry.
     */
    public PolProducts toVci() {
        PolProducts vciObj = new PolProducts();

        // CWC VCI elements
        vciObj.setAutoCorrSubset(VciJaxbUtil.clone(getAutoCorrSubset()));
        vciObj.setProductPacking(VciJaxbUtil.clone(getProductPacking()));
        vciObj.setStationPacking(VciJaxbUtil.clone(getStationPacking()));
        VciJaxbUtil.copyBlbPairs(blbPair,vciObj.getBlbPair());

        vciObj.setBlbProdIntegration(getIntegrationTime().toVci());

        // force corr prod information to be updated
        // before final output
        if (needToRecalcChannels) {
            // The channel map is refreshed here so the spectral channel counts written below match
            // the current boards and products.
            recalculateChannels();
        }
                
        // Pp IDs start at one.
        int p = 0;
        List<Pp> vciPps = vciObj.getPp();
        // Pp entries are numbered in the channel map's sorted key order.
        vciPps.clear();
        for ( Map.Entry<StokesParameter, Integer> corrProd : getChannelMap().entrySet()) {
            Pp vciPp = new Pp();
            p++;
            vciPp.setId(p);
            vciPp.setCorrelation(getVciCorrType(corrProd.getKey()));
            vciPp.setSpectralChannels(corrProd.getValue());
            vciPps.add(vciPp);
        }

        return vciObj;
    }

    private boolean overrideAutoCorr;
    private AutoCorrSubset autoCorrCache;
    
    /**
     * Switching on installs the cached subset; switching off saves a clone of the current subset
     * to the cache and clears it, so it can be restored later. Asking for the current state
     * changes nothing. The return value is the active subset, null when off; if the cache is null,
     * switching on also leaves the override off.
     */
    public AutoCorrSubset overrideDefaultAutoCorrSubset(boolean override) {
        if (override != overrideAutoCorr) {
            if (override) {
                setAutoCorrSubset(autoCorrCache);
            }
            else {
                autoCorrCache = VciJaxbUtil.clone(getAutoCorrSubset());
                setAutoCorrSubset(null);
            }
        }
        return getAutoCorrSubset();
    }
    @XmlElement(namespace = "http://www.nrc.ca/namespaces/widar")
    public AutoCorrSubset getAutoCorrSubset() {
        return autoCorrSubset;
    }
    private void setAutoCorrSubset(AutoCorrSubset newSubset) {
        // The override flag is derived from the value, keeping the two in step.
        autoCorrSubset = newSubset;
        overrideAutoCorr = (newSubset != null);
    }
    private AutoCorrSubset autoCorrSubset;

    @XmlElement(namespace = "http://www.nrc.ca/namespaces/widar")
    public void setProductPacking(ProductPacking newPacking) {
        // A null packing is ignored so the algorithm accessors keep working on the existing
        // object.
        if (newPacking != null) {
            productPacking = newPacking;
        }
    }    
    public ProductPacking getProductPacking() {
        return productPacking;
    }
    
    @XmlTransient
    public void setProductPackingAlgorithm(MaxMinPackType newAlg) {
        // A null algorithm leaves the current setting unchanged.
        if (newAlg != null) {
            getProductPacking().setAlgorithm(newAlg);
        }
    }
    public MaxMinPackType getProductPackingAlgorithm() {
        return getProductPacking().getAlgorithm();
    }
    private ProductPacking productPacking;
    
    @XmlElement(namespace = "http://www.nrc.ca/namespaces/widar")
    public void setStationPacking(StationPacking newPacking) {
        // A null packing is ignored so the existing object stays in place.
        if (newPacking != null) {
            stationPacking = newPacking;
        }
    }    
    public StationPacking getStationPacking() {
        return stationPacking;
    }
    @XmlTransient
    public void setStationPackingAlgorithm(StationPackType newAlg) {
        if (newAlg != null) {
            getStationPacking().setAlgorithm(newAlg);
        }
    }
    public StationPackType getStationPackingAlgorithm() {
        return getStationPacking().getAlgorithm();
    }
    private StationPacking stationPacking;
        
    private List<BlbPair> blbPair;
    
    /**
     * Maps a circular product onto the VCI A/B labels, where A is the baseband's first
     * polarization. If it is R: RR is A_A, LL is B_B, RL is A_B and LR is B_A; if it is L, the
     * labels swap. Without a baseband, A is assumed to be R.
     */
    private CorrelationType getVciCorrType(StokesParameter stokes) {
        CorrelatorBaseband bb = null;
        WidarSubband sb = getSubband();
        if (sb != null) {
            bb = sb.getBaseband();
        }
        boolean aIsR = true;
        if (bb != null) {
            List<PolarizationType> polarizations = bb.getPolarizations();
            PolarizationType ptA = polarizations.get(0);
            PolarizationType ptB = (polarizations.size() < 2) ? null : polarizations.get(1);

            // Product A is R when the first polarization is R.
            aIsR=ptA.equals(PolarizationType.R);

            // The two polarizations, if both present, must be opposites.
            if (ptB != null && !ptB.getOpposite().equals(ptA)) {
                throw new IllegalStateException(
                    "Expected ptA (" + ptA + ") and ptB (" + ptB + ") to be opposite polarizations." 
                );
            }
        }
        switch(stokes) {
            case LL :
                return aIsR ? CorrelationType.B_B : CorrelationType.A_A;

            case RR :
                return aIsR ? CorrelationType.A_A : CorrelationType.B_B;
                
            case RL :
                return aIsR ? CorrelationType.A_B : CorrelationType.B_A;
            
            case LR :
                return aIsR ? CorrelationType.B_A : CorrelationType.A_B;
            
            default:
                break;
        }
        throw new RuntimeException("PROGRAMMER ERROR: Unexpected StokesParameter found = "+stokes);
    }

    @Override
    public String toString() {
        final StringBuilder buff = new StringBuilder(super.toString());
        buff.append(StringUtil.EOL).append("intTime:").append(StringUtil.EOL)
            .append(getIntegrationTime());
        return buff.toString();
    }

    /*======================================================================
     *     Base CorrProdGroup Method Overrides
     *======================================================================*/

    @Override
    protected void copyInto(CorrelationProductGroupAbs other) {
        // Only a WidarCorrelationProductGroup target is filled; any other target is left
        // untouched, base fields included.
        if (other instanceof WidarCorrelationProductGroup) {
            copyInto((WidarCorrelationProductGroup)other);
        }
    }
    
    private void copyInto(WidarCorrelationProductGroup other) {
        super.copyInto(other);

        // Only the cached board count is copied, not pool ownership; the target gains its boards
        // when fixBlbpCount next runs.
        other._blbps = getBlbpCount();

        other.setIntegrationTime(getIntegrationTime().makeCopyFor(other));

        // setAutoCorrSubset derives the override from the value, so the flag is then assigned
        // explicitly to copy the source state even when the active subset is null.
        other.setAutoCorrSubset(VciJaxbUtil.clone(getAutoCorrSubset()));
        other.autoCorrCache = VciJaxbUtil.clone(autoCorrCache);
        other.overrideAutoCorr = overrideAutoCorr;
        
        other.setProductPacking(VciJaxbUtil.clone(getProductPacking()));
        other.setStationPacking(VciJaxbUtil.clone(getStationPacking()));
        // The target's list is cleared first, so it ends up holding exactly one clone per source
        // pair.
        other.blbPair.clear();
        for(BlbPair blbp:blbPair) {
            other.blbPair.add(VciJaxbUtil.clone(blbp));
        }
    }
        
    WidarCorrelationProductGroup makeCopyFor(WidarSubband otherSubband) {
        // The constructor attaches the new group to the other subband and applies defaults, which
        // copyInto then overwrites.
        WidarCorrelationProductGroup newGroup = new WidarCorrelationProductGroup(otherSubband);
        this.copyInto(newGroup);
        return newGroup;
    }

    
    /*======================================================================
     *     equals/hashCode
     *======================================================================*/

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!super.equals(o)) {
            return false;
        }

        // The cast relies on super.equals having already accepted the object.
        WidarCorrelationProductGroup other = (WidarCorrelationProductGroup) o;
        if (!other.getIntegrationTime().equals(getIntegrationTime())) {
            return false;
        }
        
        if ( other.overrideAutoCorr != this.overrideAutoCorr ) {
            return false;
        }
        // The auto-correlation subset only matters while the override is on, so it is compared
        // only then.
        if ( overrideAutoCorr && !VciJaxbUtil.testEquality(other.getAutoCorrSubset(),getAutoCorrSubset())) {
            return false;
        }

        if (!VciJaxbUtil.testEquality(other.getProductPacking(),getProductPacking()) 
            || ! VciJaxbUtil.testEquality(other.getStationPacking(),getStationPacking())) {
            return false;
        }
        // blbPair lists are not compared.
        return true;
    }

    @Override
    public int hashCode() {
        // Mirrors equals: the auto-correlation subset is hashed only while the override is on, and
        // blbPair is left out, so equal groups hash alike.
        int result = 37 * super.hashCode();
        result = 37 * result + getIntegrationTime().hashCode();
        
        if (overrideAutoCorr) {
           result = 37 * result + VciJaxbUtil.makeHashCode(getAutoCorrSubset());
        }
        result = 37 * result + VciJaxbUtil.makeHashCode(getProductPacking());
        result = 37 * result + VciJaxbUtil.makeHashCode(getStationPacking());
        
        return result;
    }

}
