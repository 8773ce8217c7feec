package edu.lorvero.sss.model.resource.evla;

import ca.nrc.widar.jaxb.vci.BaseBand;
import ca.nrc.widar.jaxb.vci.BbParams;
import ca.nrc.widar.jaxb.vci.CorrelationType;
import ca.nrc.widar.jaxb.vci.PulsarGating;
import ca.nrc.widar.jaxb.vci.StbSourceType;
import ca.nrc.widar.jaxb.vci.SwBbType;
import ca.nrc.widar.jaxb.vci.UpperLowerType;
import ca.nrc.widar.jaxb.vci.WideBandCorrelator;
import ca.nrc.widar.jaxb.vci.Wpp;
import ca.nrc.widar.jaxb.vci.YesNoType;

import edu.lorvero.sss.astronomy.PolarizationType;
import edu.lorvero.sss.electronics.DigitalSignal;
import edu.lorvero.sss.electronics.Signal;
import edu.lorvero.sss.measure.DataRate;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.resource.CorrelationProductGroup;
import edu.lorvero.sss.model.resource.CorrelatorBasebandAbs;
import edu.lorvero.sss.model.resource.CorrelatorConfiguration;
import edu.lorvero.sss.model.resource.CorrelatorSubband;
import edu.lorvero.sss.model.resource.CorrelatorSubbandAbs;
import edu.lorvero.sss.util.ObjectUtility;
import edu.lorvero.sss.xml.XmlSerializable;
import edu.lorvero.sss.xml.XmlSerializationException;

import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.Logger;

/**
 * Models the (E)VLA WIDAR Correlator Backend baseband entity.
 */
@XmlType(propOrder = { "delayModelLifespan", "pulsarGating",
		"singlePhaseCenter", "wideBandCorrelator", "widarSubbands" })
public abstract class WidarBaseband extends CorrelatorBasebandAbs implements XmlSerializable {
	
    private static final Logger LOG = Logger.getLogger(WidarBaseband.class);

    private static final Frequency MIN_BW = new  Frequency("31250.0", FrequencyUnits.HERTZ);
    private static final Frequency MAX_BW_3_BIT = new Frequency("2048000000.0", FrequencyUnits.HERTZ);
    private static final Frequency MAX_BW_8_BIT = new Frequency("1024000000.0", FrequencyUnits.HERTZ);

    private EvlaWidarConfiguration container;

    WidarBaseband() {
    	setVciDefaults();
    }

    @Override
    protected CorrelatorConfiguration getContainer() {
        return container;
    }

    EvlaWidarConfiguration getEvlaWidarConfiguration() {
        return (EvlaWidarConfiguration)getContainer();
    }

    @Override
    protected void setContainer(CorrelatorConfiguration newContainer) {
        container = (EvlaWidarConfiguration)newContainer;
    }

    void setEvlaWidarConfiguration(EvlaWidarConfiguration newCfg) {
        setContainer(newCfg);
    }
    
    boolean proxiedRangeIsReversed(final Signal signal) {
        return signal.proxiedRangeIsReversed();
    }

    /*
     * (non-Javadoc)
     * 
     * @see edu.lorvero.sss.model.resource.CorrelatorBaseband#getMinimumBandwidth()
     */
    @Override
    public Frequency getMinimumBandwidth() {
        // Cloned so callers cannot alter the shared constant.
        return MIN_BW.clone();
    }

    /*
     * (non-Javadoc)
     * 
     * @see edu.lorvero.sss.model.resource.CorrelatorBaseband#getMaximumBandwidth()
     */
    @Override
    public Frequency getMaximumBandwidth() {
        // 8-bit input caps at 1024 MHz, any other depth at 2048 MHz. A non-null input bandwidth at
        // or under the cap is returned instead; otherwise a clone of the cap is, so callers cannot
        // alter the shared constant.
        final Frequency max =
            (getInitialQuantization() == 8) ? MAX_BW_8_BIT : MAX_BW_3_BIT;
        
        final Frequency inputBw = getInputBandwidth();
        return
            (inputBw != null && inputBw.compareTo(max) <= 0) ? inputBw : max.clone();
    }

    abstract Frequency getInputBandwidth();

	@Override
	public boolean hasDiscreteBandwidths() {
		return true;
	}
    
	/* (non-Javadoc)
	 * This method computes the allowed bandwidth values, doubling from the
	 * minimum up to the maximum bandwidth.
	 * 
	 * @see edu.lorvero.sss.model.resource.CorrelatorBaseband#getAllowableBandwidths()
	 */
	@Override
	public SortedSet<Frequency> getAllowableBandwidths() {

		// Compute the set as doubles to avoid any issues with infinite looping.
		final SortedSet<Frequency>	bws = new TreeSet<>();
		final double				minHz = getMinimumBandwidth().toUnits(FrequencyUnits.HERTZ).doubleValue();
		final double				maxHz = getMaximumBandwidth().toUnits(FrequencyUnits.HERTZ).doubleValue();
		
		// Each step doubles from 31250 Hz, so every value is 31250 times a power of two and stays
		// exact as a double. With a 2048 MHz maximum the set holds 17 values, from 31.25 kHz to
		// 2048 MHz (2^16 × 31250); with 1024 MHz it holds 16. A maximum that is not such a
		// multiple ends the set at the largest doubling below it.
		for(double hertz=minHz; hertz <= maxHz; hertz *= 2)
			bws.add(new Frequency(BigDecimal.valueOf(hertz),FrequencyUnits.HERTZ).normalize());
		
		return bws;
	}

	/* (non-Javadoc)
	 * This is a do-nothing method. This operation is NOT a supported operation on WIDAR
	 * basebands, which have discrete bandwidth values.
	 */
	@Override
	public void setBandwidth(final Frequency newWidth) {
		/* Do nothing */
	}

	// Takes the narrowest positive subband bandwidth below 128 MHz, divides it by 5000 and floors
	// the result at 100 Hz. For example, 1 MHz gives 200 Hz, and 250 kHz gives 50 Hz, which is
	// raised to 100 Hz. With no qualifying subband the result is 128 MHz / 5000 = 25.6 kHz. Zero
	// and negative bandwidths are skipped.
	public Frequency getAntennaTuningOffset()
	{
        final Frequency offsetMin = new Frequency("100.0",FrequencyUnits.HERTZ);	
        Frequency offset = new Frequency("128.0", FrequencyUnits.MEGAHERTZ);
        for(final CorrelatorSubband sb : getSubbandList()) {
        	final Frequency sbBw = sb.getBandwidth();
        	if(sbBw.compareTo(offset) < 0 && sbBw.isPositive())
        		offset = sbBw;
        }
        
        offset.divideBy("5000.0"); // Divide the narrowest bandwidth by 5000.
        return (offset.compareTo(offsetMin) >= 0) ? offset : offsetMin;
    }
	
	// Bit depth of the signal, or 8 when there is no signal.
	int getInitialQuantization(final DigitalSignal signal) {
		return (signal == null) ? 8 : signal.getBitDepth();
	}

	// Polarizations of the non-null signals, in order.
	List<PolarizationType> getPolarizations(final Signal ... signals) {
		final List<PolarizationType> answer = new ArrayList<PolarizationType>();

		for (final Signal s : signals) {
			if (s != null)
				answer.add(s.getPolarization());
		}

		return answer;
	}

	public abstract boolean isPartnerOf(WidarBaseband baseband);
	
	public abstract boolean hasPartner();
	
	public abstract WidarBaseband getPartner();
	
	// Every subband is cast to WidarSubband.
	public int getBlbpCount() {
		int count = 0;

		for (final CorrelatorSubband sb : getSubbandList())
			count += ((WidarSubband) sb).getBlbpCount();

		return count;
	}
	
	@Override
	public WidarSubband makeNewSubband() {
		return new WidarSubband();
	}
	
	@Override
	public int getMaxSubbandCount() {
		// 8-bit input allows 32 subbands, any other depth VCI_MAX_SB_PER_BB (16). The ID tracker
		// follows this length, so the quantization must not change while IDs above the new limit
		// are in use.
		return (getInitialQuantization() == 8) ? 32 : VCI_MAX_SB_PER_BB;
	}

    final static Frequency SB_GRID_WIDTH = new Frequency("128.0", FrequencyUnits.MEGAHERTZ);
    
    /**
     * Return the pieces of the allowed frequency space in this baseband. Each
     * adjacent pair of values in the result represents a cell within the
     * baseband's frequency space.
     * 
     * @return the frequency range indicators that define the allowable places,
     *         on the virtual baseband, that a subband may be made to start and
     *         end at
     */
    @Override
    public SortedSet<Frequency> getSubbandGrid()  {
        // Lines fall every 128 MHz from 0 while below the bandwidth, and the bandwidth itself
        // closes the set. A 1024 MHz baseband gives 0, 128, …, 1024 (9 lines, 8 cells). 200 MHz
        // gives 0, 128, 200. Zero bandwidth gives only 0.
        final SortedSet<Frequency> grid = new TreeSet<Frequency>();
        final Frequency increment = SB_GRID_WIDTH;
        final Frequency gridLine =
            new Frequency("0.0", SB_GRID_WIDTH.getUnits());
        final Frequency bbBw = getBandwidth();
        
        while(gridLine.compareTo(bbBw) < 0) {
            // Cloned because gridLine is advanced in place by add.
            grid.add(gridLine.clone().normalize());
            gridLine.add(increment);
        }
        
        grid.add(bbBw.normalize());
        return grid;
    }

    /**
     * Return the cell of the grid defined in <code>getSubbandGrid()</code>
     * that contains the given point. A point at or beyond the last grid line
     * yields the last cell.
     * 
     * @param point any frequency in the baseband
     * @return a band segment that starts and ends on a grid line
     */
    FrequencyRange getGridCellContaining(final Frequency point) {
        // A point below zero yields the first cell. With a single grid line (zero bandwidth) both
        // ends are that line. For example, 300 MHz in a 1024 MHz baseband gives the cell from 256
        // to 384 MHz.
        final Frequency[] boundaries =
            getSubbandGrid().toArray(new Frequency[0]);
        int highIndex = boundaries.length - 1;
        
        for(int i=1; i < boundaries.length; ++i) {
            if(point.compareTo(boundaries[i]) < 0) {
                highIndex = i;
                break;
            }
        }

        final int lowIndex = Math.max(0, highIndex - 1);
        return new FrequencyRange(boundaries[lowIndex], boundaries[highIndex]);
    }
    
    // Order matters. The tracker is sized to the current maximum count and synced before the
    // subband is added, so the ID check below sees every existing subband. A non-negative ID that
    // is free and within the tracker is kept; a negative, out-of-range or taken ID is replaced by
    // the lowest free one.
    @Override
    public void addSubband(final CorrelatorSubband newSubband) {
    	/*
    	 * SB IDs are assigned when Subbands are added, not when Baseband tunings are set. They remain
    	 * valid until the subband is removed.
    	 */
    	validateSbIdTracker();
    	
    	if(sbIdUsageNotYetSynced && !sbIdSyncInProgress)
    		syncSbIdTracker();
    	
    	WidarSubband sb = (WidarSubband) newSubband;
    	addNewSubband(sb);

    	// The central frequency is read before the bandwidth is reapplied and written back
    	// afterwards, so the subband ends with the center it arrived with, whatever setBandwidth
    	// does to it.
    	Frequency	factoredCenter = sb.getCentralFrequency();
    	sb.setBandwidth(sb.getBandwidth());
    	sb.setCentralFrequency(factoredCenter);
    	
    	int		currSbId = sb.getSbId();
    	
    	if(currSbId < 0 || currSbId >= sbIdInUse.length || sbIdInUse[currSbId])
    		setSubbandId(sb);
    	else
    		sbIdInUse[currSbId] = true;

    	// Default the subband name to its SB ID.
    	if(sb.getName() == null)
    		sb.setName(""+sb.getSbId());
    }

	@Override
	protected Frequency calcLowEdgeForCentering(final Frequency subbandBw, final int subbandCount) {
		// A copy goes to super, so subbandBw below is still the caller's value whatever super does
		// with its argument. For an odd count the low edge moves up half a subband width; for
		// example, 3 subbands of 128 MHz shift it by 64 MHz.
		Frequency lowEdge = super.calcLowEdgeForCentering(subbandBw.clone(), subbandCount);

		if (subbandCount % 2 == 1)
			lowEdge.add(subbandBw.clone().divideBy(new BigDecimal(2)));

		return lowEdge;
	}
	
	@Override
	protected boolean removeOldSubband(final CorrelatorSubbandAbs unwantedSubband) {
		final boolean removed = super.removeOldSubband(unwantedSubband);
		
		if(removed)
			freeSubbandId((WidarSubband)unwantedSubband);
			
		return removed;		
	}

	@Override
	public int removeAllSubbands() {
		// IDs are freed before the subbands are removed, leaving the tracker all free.
		freeAllSubbandIds();
		return super.removeAllSubbands();
	}

	/**
     * Reconstitutes the persistent representation of the input subbands.
     * 
     * @param replacements
     *            array of subbands that will be installed in place of those
     *            currently held by this BB
     * @see #getSubbandList()
     * @see #createdSubbandsFromPersistentStore()
     */
    @XmlElementWrapper(name="subbands")
    @XmlElement(name="widarSubband")
    private void setWidarSubbands(final WidarSubband[] replacements) {
    	// Each loaded subband is reattached to this baseband, and the tracker is synced at once
    	// from the loaded IDs rather than on first access.
    	final List<CorrelatorSubbandAbs> sbList = getSubbandList();
    	sbList.clear();
    
    	if (replacements != null) {
    		for (final WidarSubband subband : replacements) {
    			subband.setBaseband(this);
    			sbList.add(subband);
    		}
    	}
    	
    	// Synchronize the ID tracker with the saved SB IDs right away.
    	syncSbIdTracker();
		reindexSubbands(); // Needed to retain expected array indexing behaviour.
    }

    /**
     * Delivers the persistent representation of the subbands.
     * 
     * @return the persistent representation of the subbands for this baseband
     * @see #getSubbandList()
     * @see #createdSubbandsFromPersistentStore()
     */
    public WidarSubband[] getWidarSubbands() {
    	final List<CorrelatorSubbandAbs> sbList = getSubbandList();
    	
    	if(sbIdUsageNotYetSynced && !sbIdSyncInProgress)
    		syncSbIdTracker();
    
    	return sbList.toArray(new WidarSubband[sbList.size()]);
    }
    
    /**
     * Return an array of 2 lists of subbands.  The first list will contain
     * those with Subband Ids below 16.  The second list will contain
     * the rest.  Each list is in the reverse of the subband list's order.
     * 
     * @return the low-ID and high-ID subband lists
     */
    List<WidarSubband>[] getSubbandsSplitById() {
        final List<WidarSubband> lowIds = new ArrayList<WidarSubband>();
        final List<WidarSubband> highIds = new ArrayList<WidarSubband>();
        final List<CorrelatorSubbandAbs> sbList = getSubbandList();

        for (int s = (sbList.size() - 1); s >= 0; --s) {
            final WidarSubband sb = (WidarSubband)sbList.get(s);
            
            // 16 is VCI_MAX_SB_PER_BB, the most subbands one VCI baseBand holds.
            if (sb.getSbId() < 16)
                lowIds.add(sb);
            else
                highIds.add(sb);
        }

        return new List[] { lowIds, highIds };
    }
    
    @Override
    protected void createdSubbandsFromPersistentStore() {
    	// The SB ID usage may not match the loaded subbands; resync on next access.
    	sbIdUsageNotYetSynced = true;   	
	}    

    // The tracker must be ready for queries and updates before any call to an id-related method.
    private boolean[] sbIdInUse = new boolean[32];
    // Starts true so that the first add or read syncs the tracker with subbands already present.
    // createdSubbandsFromPersistentStore sets it again.
    private boolean sbIdUsageNotYetSynced = true;
    // Guards against re-entry. syncSbIdTracker reads the subbands through getWidarSubbands, which
    // would otherwise start another sync while this one runs.
    private boolean sbIdSyncInProgress = false;
    
    private void validateSbIdTracker() {
    	if(sbIdInUse.length != getMaxSubbandCount())
    		resizeSbIdTracker();
    }

    private void resizeSbIdTracker() {
    	resizeSbIdTracker(getMaxSubbandCount());
    }

    // Shrinking throws if any ID being dropped is in use. Growing marks the new slots free, since
    // Arrays.copyOf pads with false.
    private void resizeSbIdTracker(final int newLength) {
    	final int oldLength = sbIdInUse.length;
    	
    	if(newLength < oldLength)
    	{
    		// Flag IDs in discarded range that are in use.
    		boolean trouble = false;
    		
    		for(int b=newLength; b < oldLength; b++)
    			trouble |= sbIdInUse[b];
    		
    		if(trouble)
    			throwUnexpectedMaxSbCountError();
    		
    		sbIdInUse = Arrays.copyOf(sbIdInUse, newLength);
    	}
    	else if(newLength > oldLength)
    		sbIdInUse = Arrays.copyOf(sbIdInUse, newLength);
    }

    private void throwUnexpectedMaxSbCountError() {
    	throw new RuntimeException("PROGRAMMER ERROR: Unexpected change in max subband count from "
    		+ sbIdInUse.length + " to " + getMaxSubbandCount() + ". Code expects count to stay constant.");
	}

	// Rebuilds usage from the subbands' own IDs. Out-of-range and repeated IDs are only logged,
	// never thrown. A repeated ID stays on both subbands and is marked once. The tracker is not
	// resized here, so the valid range is whatever length it has now.
	private void syncSbIdTracker() {
		this.sbIdSyncInProgress = true;
    	this.freeAllSubbandIds();
    	final int sbIdMax = sbIdInUse.length - 1;

    	for(final WidarSubband sb : getWidarSubbands()) {
    		final int sbId = sb.getSbId();
    		
    		if(sbId < 0 || sbId > sbIdMax)
    			logBadSbId(sb);
    		else if(!sbIdInUse[sbId])
    			sbIdInUse[sbId] = true;
    		else
    			logRepeatSbId(sb);
    	}
    	
    	sbIdUsageNotYetSynced = false;
    	this.sbIdSyncInProgress = false;
    }

	private void logBadSbId(final WidarSubband sb) {
		final StringBuilder errMsg = new StringBuilder("Bad SB ID of '");
		
		errMsg.append(sb.getSbId()).append("' found.  Value s/b >= 0 && < ").append(sbIdInUse.length);
		errMsg.append(". Subband ").append(sb.getId());
		errMsg.append(" of baseband ").append(sb.getBaseband().getId());
		
		LOG.error(errMsg.toString());
	}
	
	private void logRepeatSbId(final WidarSubband sb) {
		final StringBuilder errMsg = new StringBuilder("Repeated use of SB ID '");
		
		errMsg.append(sb.getSbId()).append("' found.");
		errMsg.append(". Subband ").append(sb.getId());
		errMsg.append(" of baseband ").append(sb.getBaseband().getId());
		
		LOG.error(errMsg.toString());
	}
		
	// Hands out the lowest free ID and throws when every ID is taken.
	private void setSubbandId(final WidarSubband sb) {
    	for(int i=0; i < sbIdInUse.length; ++i)
    		if(!sbIdInUse[i]) {
    			sb.setSbId(i);
    			sbIdInUse[i] = true;
    			return;
    		}

    	throwSbIdSettingError();
    }
    
	// The subband's ID must lie within the tracker.
	private void freeSubbandId(final WidarSubband sb) {
		if(sbIdInUse != null)
			sbIdInUse[sb.getSbId()] = false;
	}
    
	private void freeAllSubbandIds() {
		if(sbIdInUse != null)
			Arrays.fill(sbIdInUse,false);	
	}

    public SortedSet<Integer> getAvailableSubbandIds() {
    	final SortedSet<Integer> available = new TreeSet<Integer>();
    	validateSbIdTracker();
    	
    	for(int i=0; i < sbIdInUse.length; ++i)
    	{
    		if(!sbIdInUse[i])
    			available.add(i);
    	}

    	return available;
    }
    
    // Returns false and changes nothing when newId is taken. newId must lie within the tracker,
    // and the subband must have a non-null name. A name equal to the old ID is treated as the
    // default and follows the new ID.
    boolean changeSubbandId(final WidarSubband sb, final int newId) {
    	boolean changed = false;
    	
    	if(!sbIdInUse[newId]) {
    		final String oldIdText = Integer.toString(sb.getSbId());
			freeSubbandId(sb);
    		sb.setSbId(newId);
    		sbIdInUse[newId] = true;
    		
    		if(sb.getName().equals(oldIdText)) // Supply the default name if used
    			sb.setName(Integer.toString(newId));
    		
    		changed = true;
    	}
    	
    	return changed;
    }
        
    private void throwSbIdSettingError() {
    	final List<CorrelatorSubbandAbs> sbList = getSubbandList();
    	
    	if(sbList.size() <= getMaxSubbandCount())
    		throw new RuntimeException("PROGRAMMER ERROR: Ran out of subband IDs.  Subband count = "
    			+ sbList.size() + ", max SB count = " + getMaxSubbandCount()
    			+ ", length of ID array = " + sbIdInUse.length);
    	else
    		throw new RuntimeException("PROGRAMMER ERROR: ID-setting logic found too many subbands.  SB count = "
    			+ sbList.size() + ", max SB count = " + getMaxSubbandCount()
    			+ ", length of ID array = " + sbIdInUse.length);
    }
    
    public DataRate getDataRate(final int numberOfAntennas)
    {
    	final DataRate rate = new DataRate();
    	
    	for(final CorrelatorSubband csb : getSubbandList()) {
    		final WidarSubband sb = (WidarSubband)csb;
    		rate.add(sb.getDataRate(numberOfAntennas));
    	}
    	
    	return rate;
    }
    
    // Maximum number of subbands in one VCI baseband.
	final static int VCI_MAX_SB_PER_BB = 16;

	private TimeDuration		delayModelsValid;	// Warning: Do NOT null this without updating flag.
	private PulsarGating		pulsarGating;
	private boolean				singlePhaseCenter;
	private WideBandCorrelator	wideBandCorrelator;
	
    private boolean				overridePulsarGating;
    private PulsarGating		pulsarGatingCache;
    
    private boolean				overrideWideBandCorr;
    private WideBandCorrelator	wideBandCorrCache;
    
    private boolean				overrideDelayModels;
    private TimeDuration		delayModelsCache;


    // All overrides start off with null active values, so toVci applies none of them. The caches
    // start with a fresh pulsar gating, an empty wide-band correlator and a 1 s delay model
    // lifespan.
    private void setVciDefaults() {
    	singlePhaseCenter = true;
    	
    	overridePulsarGating = false;
    	pulsarGating = null;
    	pulsarGatingCache = VciJaxbUtil.makePulsarGating();
    	
    	overrideWideBandCorr = false;
    	wideBandCorrelator = null;
    	wideBandCorrCache = new WideBandCorrelator();

    	overrideDelayModels = false;
    	delayModelsValid = null;
    	delayModelsCache = new TimeDuration("1.0",TimeUnits.SECOND);
    }
    
    private void copyVciElementsInto(final WidarBaseband other) {
    	other.singlePhaseCenter = singlePhaseCenter;
    	
    	other.overridePulsarGating = overridePulsarGating;
    	other.pulsarGating = VciJaxbUtil.clone(pulsarGating);
    	other.pulsarGatingCache = VciJaxbUtil.clone(pulsarGatingCache);
    	
    	other.overrideWideBandCorr = overrideWideBandCorr;
    	other.wideBandCorrelator = VciJaxbUtil.clone(wideBandCorrelator);
    	other.wideBandCorrCache = VciJaxbUtil.clone(wideBandCorrCache);
    	
    	other.overrideDelayModels = overrideDelayModels;
		other.delayModelsValid = (delayModelsValid == null) ? null : delayModelsValid.clone();
       	other.delayModelsCache = (delayModelsCache == null) ? null : delayModelsCache.clone();
    }
    
    public BaseBand[] toVci() {
    	// Runs first so every subband carries its spectral window index before sb.toVci below. The
    	// indices cover all subbands, including those later dropped for lacking products.
    	setSubbandSpectralWindowIndices();
    	
    	/*
    	 * If subbands with IDs 0-15 and subbands with IDs 16-31 both have
    	 * products, two baseBand elements are made: the subbands with IDs
    	 * 0-15 go in the first element and the subbands with IDs 16-31 go
    	 * in the second element.
    	 */
    	final List<WidarSubband>[] sbSplitByIds = getSubbandsSplitById();

    	// Subbands without products are dropped before deciding on two baseBands, so a half
    	// holding only product-less subbands never produces a second element. When both halves end
    	// up empty, one baseBand with no subbands is still returned.
    	sbSplitByIds[0] = removeThoseWithoutProducts(sbSplitByIds[0]);
    	sbSplitByIds[1] = removeThoseWithoutProducts(sbSplitByIds[1]);
    	
    	final boolean needTwoBBs =
    		(sbSplitByIds[0].size() > 0  &&  sbSplitByIds[1].size() > 0);

    	final BaseBand[] vciBB = new BaseBand[ needTwoBBs ? 2 : 1];

    	vciBB[0] = new BaseBand();

    	if (needTwoBBs)
			vciBB[1] = new BaseBand();
    		
    	for (int i = 0; i < vciBB.length; ++i) {
	    	if (delayModelsValid != null)
	    		vciBB[i].setDelayModelsValid(delayModelsValid.toUnits(TimeUnits.SECOND).intValue());
	    	
	    	vciBB[i].setSinglePhaseCenter(singlePhaseCenter ? YesNoType.YES : YesNoType.NO);    	
	    	vciBB[i].setPulsarGating(VciJaxbUtil.clone(pulsarGating));
	    
	    	if(wideBandCorrelator != null)	// Override RCI default?
	    		vciBB[i].getWpp().addAll(VciJaxbUtil.clone(wideBandCorrelator).getWpp());
	    	else
	    	{
		    	// Without an override, only 3-bit input gets explicit Wpp entries (A_A and B_B, 64
		    	// channels, integration factor 25); other depths send none.
		    	if(getInitialQuantization() == 3)
		    	{
		    		// Explicit wide band settings for 3-bit input.
		    		Wpp wpp0 = new Wpp();
		    		wpp0.setId(0);
		    		wpp0.setCorrelation(CorrelationType.A_A);
		    		wpp0.setSpectralChannels(64);
		    		wpp0.setIntegFactor(25);
		    		
		    		Wpp wpp1 = new Wpp();
		    		wpp1.setId(1);
		    		wpp1.setCorrelation(CorrelationType.B_B);
		    		wpp1.setSpectralChannels(64);
		    		wpp1.setIntegFactor(25);
		    		
		    		vciBB[i].getWpp().add(wpp0);
		    		vciBB[i].getWpp().add(wpp1);
	    		}
	    	}
	
	    	// Plain hertz with no exponent or trailing zeros, e.g. 128 MHz becomes "128000000".
	    	vciBB[i].setBw(getBandwidth().toUnits(FrequencyUnits.HERTZ).stripTrailingZeros().toPlainString());
	    	vciBB[i].setInQuant(getInitialQuantization());
	    	vciBB[i].setName(getName());
	    	vciBB[i].setSwbbName(getSwBbType());
	    	setWidarBbIds(vciBB[i],(i == 0));
    	}

    	/*
    	 * With only one VCI baseBand, it gets the subbands with products from
    	 * whichever list is not empty.
    	 */
    	if(!needTwoBBs) {
    		final int index = (sbSplitByIds[0].size() > 0) ? 0 : 1;
    		
        	for (WidarSubband sb : sbSplitByIds[index])
        		vciBB[0].getSubBand().add(sb.toVci());
    	}
    	else
    	{
		/*
		 * With two VCI baseBands, the low-ID subbands go to the first and the
		 * high-ID subbands go to the second.
		 */
	    	
	    	for (WidarSubband sb : sbSplitByIds[0])
	    		vciBB[0].getSubBand().add(sb.toVci());

	    	for (WidarSubband sb : sbSplitByIds[1])
	    		vciBB[1].getSubBand().add(sb.toVci());
    	}
    	
    	return vciBB;
    }

    List<WidarSubband> removeThoseWithoutProducts(final List<WidarSubband> src) {
    	final ArrayList<WidarSubband> dest = new ArrayList<WidarSubband>();

    	for(final WidarSubband sb : src)
    		if(sb.hasProducts())
    			dest.add(sb);
    	
    	return dest;
	}

	abstract SwBbType getSwBbType();
   
    abstract String getWidarBbIdText(boolean first);
    abstract void setWidarBbIds(BaseBand vciBB, boolean isFirstBb);
    
    abstract void addBbParams(List<BbParams> bbParamList);
    
    // A signal named with a trailing 0 maps to two VCI BB IDs and gets a second, cloned BbParams
    // that differs only in its ID. The sideband is lower when the proxied range is reversed.
    void addBbParams(final List<BbParams> bbParamList, final DigitalSignal thisInputSignal) {
        final String signalName = thisInputSignal.getName();
    	final int[] bbIds = getVciBbIds(signalName);
    	
		final BbParams bbParams1 = new BbParams();
		bbParams1.setBbid(bbIds[0]);
		
		bbParams1.setPolarization(VciJaxbUtil.getPolarization(thisInputSignal.getPolarization()));
		
		bbParams1.setSideband(proxiedRangeIsReversed() ? UpperLowerType.LOWER : UpperLowerType.UPPER);
		bbParams1.setSourceId(getVciBbParamSrcId(signalName));
		bbParams1.setSourceType(StbSourceType.FORM); 

		bbParamList.add(bbParams1);
		
		if(bbIds.length == 2) { // Repeat for the second VCI BB ID.
			final BbParams bbParams2 = VciJaxbUtil.clone(bbParams1);
			bbParams2.setBbid(bbIds[1]);
			bbParamList.add(bbParams2);
		}
    }

	// Each "0" signal covers two VCI BB IDs; every other name covers exactly one of them.
	// getSignalNameFromVciBbId is the inverse and must be kept in step.
	int[] getVciBbIds(final String signalName) {
		if      (signalName.equals("A0"))	return new int[] { 0, 1 };
		else if (signalName.equals("C0"))	return new int[] { 2, 3 };
		else if (signalName.equals("B0"))	return new int[] { 4, 5 };
		else if (signalName.equals("D0"))	return new int[] { 6, 7 };
		else if (signalName.equals("A1"))	return new int[] { 0 };
		else if (signalName.equals("C1"))	return new int[] { 1 };
		else if (signalName.equals("A2"))	return new int[] { 2 };
		else if (signalName.equals("C2"))	return new int[] { 3 };
		else if (signalName.equals("B1"))	return new int[] { 4 };
		else if (signalName.equals("D1"))	return new int[] { 5 };
		else if (signalName.equals("B2"))	return new int[] { 6 };
		else if (signalName.equals("D2"))	return new int[] { 7 };
		else
			throw new RuntimeException("Cannot map unexpected signal name, '"
					+ signalName + "' to a WIDAR BB ID.");
	}

	// The first or the last VCI BB ID of a signal; a 3-bit signal has only one.
	int getVciBbId(final String signalName, final boolean first) {
		final int[] ids = getVciBbIds(signalName);
		return first ? ids[0] : ids[ids.length - 1];
	}

	// Needed for synthesizing signal/polarization for VI/SDM
	String[] getSignalNameFromVciBbId(final int vciBbId) {
		// Each ID maps to its two-ID signal first and its single-ID signal second.
		switch(vciBbId) {				
			case 0:		return new String[]{ "A0", "A1"};
			case 1:		return new String[]{ "A0", "C1"};
			case 2:		return new String[]{ "C0", "A2"}; 
			case 3:		return new String[]{ "C0", "C2"}; 
			case 4:		return new String[]{ "B0", "B1"};
			case 5:		return new String[]{ "B0", "D1"};
			case 6:		return new String[]{ "D0", "B2"}; 
			case 7:		return new String[]{ "D0", "D2"}; 
		}
		
		throw new RuntimeException("vciBbId of '" + vciBbId
				+ "' is not valid.  Legal values are 0 through 7.");
	}

	// The trailing-0 test comes first, so C0 and D0 give 0 despite their letters. Otherwise A and
	// B give 0, and C and D give 1.
	private int getVciBbParamSrcId(final String signalName) {
		if      (signalName.endsWith("0"))	return 0; 
		else if (signalName.startsWith("A"))return 0; 
		else if (signalName.startsWith("B"))return 0;
		else if (signalName.startsWith("C"))return 1;
		else if (signalName.startsWith("D"))return 1;
		
		throw new RuntimeException("Cannot map unexpected signal name, '"
			+ signalName + "' to a WIDAR BB Source ID.");
	}

	// Orders by sky low frequency, then width, then more spectral channels first, then ascending
	// SB ID. Each subband needs at least one correlation product group, because the channel
	// tie-break reads the first one.
	private class SubbandSpectralWindowComparator implements Comparator<WidarSubband> {
		@Override
		public int compare(final WidarSubband sb1, final WidarSubband sb2) {
			final FrequencyRange	skyRange1 = sb1.getProxiedRange();
			final FrequencyRange	skyRange2 = sb2.getProxiedRange();
			final Frequency 		lowFreq1 = skyRange1.getLowFrequency();
			final Frequency 		lowFreq2 = skyRange2.getLowFrequency();
			int						result = lowFreq1.compareTo(lowFreq2);
			
			if(result == 0) {
				final Frequency 	bw1 = skyRange1.getWidth();
				final Frequency 	bw2 = skyRange2.getWidth();
				result = bw1.compareTo(bw2);
				
				if(result == 0) {
					final int ch1 = sb1.getCorrelationProductGroups().get(0).getSpectralChannels();
					final int ch2 = sb2.getCorrelationProductGroups().get(0).getSpectralChannels();
					result = ch2 - ch1; // More spectral channels first.
					
					if(result == 0)
						result = sb1.getSbId() - sb2.getSbId();	// Ascending SB ID.
				}
			}
			
			return result;
		}	
	}
	
	private void setSubbandSpectralWindowIndices() {
		final List<WidarSubband>		sbList = new ArrayList<WidarSubband>();
		
		for(final CorrelatorSubband sb : getSubbandList())
			sbList.add((WidarSubband)sb);
			
		Collections.sort(sbList, new SubbandSpectralWindowComparator());
		
		for(int i= sbList.size()-1; i >= 0; --i){
			sbList.get(i).vciSwIndex = 1+i;	// 1-based spectral window index.
		}
	}
		
	// Same pattern for all three overrides. When on, the active field holds the value written to
	// VCI; when off, the active field is null and a copy of the last value waits in the cache.
	// Turning on hands over the cache object itself, not a copy. Repeating the current setting
	// changes nothing.
	public PulsarGating overrideDefaultPulsarGating(final boolean override) {
		if(override != overridePulsarGating) {
			overridePulsarGating = override;
			
			if(override)
				pulsarGating = pulsarGatingCache;
			else {
				pulsarGatingCache = VciJaxbUtil.clone(pulsarGating);
				pulsarGating = null;
			}
		}
		
		return pulsarGating;
	}

	@XmlElement(namespace = "http://www.nrc.ca/namespaces/widar")
	public PulsarGating getPulsarGating() {
		return pulsarGating;
	}
	
	// Override state follows the loaded value: non-null means on, null means off.
	private void setPulsarGating(final PulsarGating newCfg) {
		pulsarGating = newCfg;
		overridePulsarGating = (newCfg != null);
	}

	public WideBandCorrelator overrideDefaultWideBandCorrelator(final boolean override) {
		if(override != overrideWideBandCorr) {
			overrideWideBandCorr = override;
			
			if(override)
				wideBandCorrelator = wideBandCorrCache;
			else {
				wideBandCorrCache = VciJaxbUtil.clone(wideBandCorrelator);
				wideBandCorrelator = null;
			}
		}
		
		return wideBandCorrelator;
	}
	
	@XmlElement(namespace = "http://www.nrc.ca/namespaces/widar")
	public WideBandCorrelator getWideBandCorrelator() {
		return wideBandCorrelator;
	}

	private void setWideBandCorrelator(final WideBandCorrelator newCfg) {
		wideBandCorrelator = newCfg;
		overrideWideBandCorr = (newCfg != null);
	}

	// While overrideDelayModels is true, delayModelsValid must not be null, since turning the
	// override off clones it.
	public TimeDuration overrideDefaultDelayModelLifespan(final boolean override) {
		if(override != overrideDelayModels) {
			overrideDelayModels = override;
			
			if(override)
				delayModelsValid = delayModelsCache;
			else {
				delayModelsCache = delayModelsValid.clone();
				delayModelsValid = null;
			}
		}
		
    	return delayModelsValid;
	}

	@XmlElement
	public TimeDuration getDelayModelLifespan() {
		return delayModelsValid;
	}

	private void setDelayModelLifespan(TimeDuration newSpan) {
		delayModelsValid = newSpan;
		overrideDelayModels = (newSpan != null);
	}

	public void setSinglePhaseCenter(final boolean singleCenter) {
		singlePhaseCenter = singleCenter;
	}
		
	public boolean getSinglePhaseCenter() {
		return singlePhaseCenter;
	}

    public String toXml() throws XmlSerializationException {
        try {
            return ModelUtility
                .getSharedInstance().getJaxbUtility().objectToXmlString(this);
        }
        catch(final JAXBException ex) {
            throw new XmlSerializationException(ex);
        }
    }

    public void writeAsXmlTo(final Writer writer) throws JAXBException {
        ModelUtility.getSharedInstance().getJaxbUtility()
            .writeObjectAsXmlTo(writer, this, null);
    }
    
    
	void notifyCreatedFromXml() {
		// Fits the tracker, created with 32 slots, to the maximum count for the loaded
		// quantization.
		resizeSbIdTracker();
	}
    
    @Override
    public WidarBaseband clone() {
        WidarBaseband clone = null;

        try {
            clone = (WidarBaseband)super.clone();
            // Do not copy the container.
            clone.setContainer(null);
            
	    	// The tracker is copied so the clone's ID bookkeeping is independent of this
	    	// baseband's.
	    	if(sbIdInUse != null)
	    		clone.sbIdInUse = Arrays.copyOf(sbIdInUse,sbIdInUse.length);
	    	
	    	copyVciElementsInto(clone);
        }
        catch(final Exception ex) {
            throw new RuntimeException(ex);
        }

        return clone;
    }

    // Compares only the active VCI values. Override flags and caches do not take part, matching
    // hashCode.
    @Override
    public boolean equals(final Object o) {
    	if(!super.equals(o))
        	  return false;
        
    	final WidarBaseband other = (WidarBaseband)o;
    	return
    		other.singlePhaseCenter == singlePhaseCenter					&&
    		ObjectUtility.objectsAreEqual(other.delayModelsValid,delayModelsValid)	&&
			VciJaxbUtil.testEquality(other.pulsarGating,pulsarGating)	&&
    		VciJaxbUtil.testEquality(other.wideBandCorrelator,wideBandCorrelator);
    }
    
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 37 * result + (singlePhaseCenter ? 37 : 17);
        
        // A null lifespan adds nothing to the hash.
        if(delayModelsValid != null)
        	  result = 37 * result + delayModelsValid.hashCode();
        
        result = 37 * result + VciJaxbUtil.makeHashCode(pulsarGating);
		result = 37 * result + VciJaxbUtil.makeHashCode(wideBandCorrelator);

        return result;
    }

}
