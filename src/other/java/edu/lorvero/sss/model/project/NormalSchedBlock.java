package edu.lorvero.sss.model.project;

import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.JulianDate;
import edu.lorvero.sss.measure.LinearVelocityUnits;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeOfDayInterval;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanListener;
import edu.lorvero.sss.model.project.scan.ScanLoop;
import edu.lorvero.sss.model.project.scan.ScanLoopElement;
import edu.lorvero.sss.model.project.scan.ScanLoopElementVisitor;
import edu.lorvero.sss.model.project.scan.ScanLoopListener;
import edu.lorvero.sss.model.project.scan.ScanMode;
import edu.lorvero.sss.model.project.scan.SwitchingScan;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.ResourceGroup;
import edu.lorvero.sss.model.resource.ResourceProvider;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;
import edu.lorvero.sss.model.resource.evla.EvlaPointingPosition;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceCatalogEntry;
import edu.lorvero.sss.model.source.SourceGroup;
import edu.lorvero.sss.model.source.SourceProvider;
import edu.lorvero.sss.util.EqualityMethod;
import edu.lorvero.sss.util.ObjectUtility;
import edu.lorvero.sss.util.SourceNotFoundException;
import edu.lorvero.sss.util.StringUtil;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.ValidationException;
import edu.lorvero.sss.validation.ValidationFailure;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

@XmlRootElement( name = "schedulingBlock" )
@XmlType( name = "schedulingBlock", 
		  propOrder = { "assumedStart", "assumedTelescopePointing", "antennaShadowThreshold",
				        "antennaShadowConfigurationChoice", "scanBoundaryDopplerTracking",
				        "commentsToOperator", "scanSequence" } )
public class NormalSchedBlock extends SchedulingBlock implements ScanLoopListener, ScanListener {

    private static final Logger LOG = Logger.getLogger(NormalSchedBlock.class);

    private RootScanLoop scanSequence;
    private Date assumedStart;
    
    // this can be null and by default is null -- when null, the getter below returns
    // a default pointing position
    @XmlElement
    private EvlaPointingPosition assumedTelescopePointing = null;

    private double shadowThresholdInMeters;
    private TelescopeConfiguration shadowConfiguration;
    private boolean scanBoundaryDopplerTracking;
    private String commentsToOperator;
        
    public NormalSchedBlock() {
    	scanSequence = new RootScanLoop(this);
    	initialize();
    }
    
    /**
     * Initialize the fields of this class to default values, excluding scan loop additions.
     */
    private void initialize() {
    	// set default values for various fields
    	shadowThresholdInMeters  = 0.0;
    	shadowConfiguration      = null;
    	scanBoundaryDopplerTracking = false;
    	// The private setter is used so the field stays null and the default start is computed at
    	// read time.
    	setAssumedStart(null);
    	setCommentsToOperator(null);  // null automatically converted to "" in the method below
    }
    
    @Override
    public void reset() {
    	super.reset();
    	initialize();
    	// initialize leaves the pointing and the scan loop alone, so both are reset separately
    	// here, after prerequisites are removed.
    	removeAllPrerequisites();
    	scanSequence.reset();
    	scanSequence.setBracketed(false);
    	assumedTelescopePointing = null;
    }

    @Override
    public void clearId() {
        super.clearId();
        // Clearing the id cascades into every scan and loop of the sequence.
        getScanSequence().clearId();
    }

	@Override
	public boolean isManual() {
		return false;
	}

	@Override
	public boolean isNormal() {
		return true;
	}

	/**
     * Factory method to create 'blank' scans.
     * @param scanMode the mode of the scan, from which a blank suitable parameters object is created
     */
    public Scan createScan(ScanMode scanMode) {
        return Scan.createFor(scanMode);
    }

    /**
     * Return a single-iteration list of the Scans of this sched block.
     */
	public Collection<Scan> getScans() {
		// Each scan appears once, however many iterations the enclosing loops have.
		return scanSequence.toSingleIterationScanList();
	}
	
	public int getScanCount() {
		return scanSequence.getScanCount();
	}

    private void setScanSequence(RootScanLoop sequence) {
        if (sequence == null) scanSequence = new RootScanLoop(this);
        else {
            scanSequence = sequence;
            // A loop handed in, including one read from XML, is pointed back at this block. A null
            // loop is replaced by an empty one, so scanSequence is never null.
            scanSequence.simplySetSchedBlock(this);
        }
    }

    @XmlElement private RootScanLoop getScanSequence() {
        return scanSequence;
    }

	public ScanLoop getScanLoop() {
		return scanSequence;
	}

	/**
	 * Return true if the provided element is contained within this Scheduling Block.
	 * Supports either identical (equality operator ==) or equivalent (method equals) criteria,
	 * as specified by the second argument.
	 * @param scanOrScanLoop a Scan or ScanLoop object
	 * @param equalityMethod IDENTITY or EQUIVALENCE
	 * @return true if the element is present, otherwise false
	 */
	public boolean contains(ScanLoopElement scanOrScanLoop, EqualityMethod equalityMethod) {
		return scanSequence.contains(scanOrScanLoop, equalityMethod);
	}

    /**
     * Sets the assumed date and time that the session (schedule) will start.
     * <p/>
     * If given null, then the default time from {@link #calculateDefaultStartTime()} is used:
     * the fixed start time if there is one; otherwise the current LST advanced to the center
     * of the first LST start range, if any LST start ranges are set.
     *
     * @param schedStart an instant in time; null to set to default
     * @see java.util.Date
     */
    @XmlTransient
    public void setAssumedScheduleStart(Date schedStart) {
        // A null argument stores the default computed now, which freezes it. When the field itself
        // is null, getAssumedScheduleStart computes a new default on every call.
        setAssumedStart(schedStart != null? schedStart : calculateDefaultStartTime());
    }

    /**
     * Returns the assumed date and time for the start of the session (schedule). This
     * is usually set by calling {@link #setAssumedScheduleStart(Date)}; if that is not
     * done, the default start time is returned.
     * For more information, see {@link #setAssumedScheduleStart(Date)}.
     *
     * @return a Date object encapsulating the session's time
     */
    public Date getAssumedScheduleStart() {
        Date d = getAssumedStart();
        return d != null? d : calculateDefaultStartTime();
    }

    @XmlElement private void setAssumedStart(Date schedStart) {
        assumedStart = schedStart;
    }

    private Date getAssumedStart() {
        return assumedStart;
    }
    
    /**
     * This sets the assumed pointing position of the telescope. A copy of the given position is kept.
     * @param newPosition the position; null to use the default
     */
    @XmlTransient
    public void setAssumedTelescopePointing(EvlaPointingPosition newPosition) {
    	// Positions are cloned on the way in and on the way out, so callers can never change the
    	// stored position. When none is set, every call returns a new default position.
    	assumedTelescopePointing = (newPosition != null) ? newPosition.clone() : null;
    }
    
    public EvlaPointingPosition getAssumedTelescopePointing() {
    	if ( assumedTelescopePointing != null ) return assumedTelescopePointing.clone();
    	else return new EvlaPointingPosition();
    }
    
    /**
     * Returns true if no assumed telescope pointing has been set, in which case
     * getAssumedTelescopePointing() returns a default position.
     */
    public boolean useDefaultAssumedTelescopePointing() {
    	return (assumedTelescopePointing == null);
    }

    /**
     * Returns the fixed start time if there is one; otherwise the current LST,
     * advanced to the center of the first LST start range when such ranges exist.
     */
    @Override
    public Date calculateDefaultStartTime() {
        Date startTime;
        if (hasFixedStartTime()) {
            startTime = getFixedStartTime();
        }
        else {
            LocalSiderealTime lst = new LocalSiderealTime();
            // Only the first LST start range is used. For example, a first range of 10:00-12:00
            // moves the current LST to 11:00.
            if (getLstStartRanges().size() > 0) {
                lst.advanceTo(getLstStartRanges().get(0).getCenterTime());
            }
            startTime = lst.toDate();
        }
        return startTime;
    }

    /**
	 * Calculates the approximate time per execution by stepping through the
	 * scheduling block, starting at the given date. The result, in hours, is
	 * cached via setCachedHoursPerIteration.
	 * @return the duration of one execution of the scheduling block
	 * @throws ValidationException if the iteration fails
	 */
	@Override
	public TimeDuration calculateTimePerExecution(JulianDate startMjd) {
		// run through the scheduleblock without validating it
		AbstractScheduleIterator iter = new AbstractScheduleIterator();
		// Validation is switched off so the block is only stepped through to measure its length.
		// Coordinate, argument and missing-source errors come back as a ValidationException
		// carrying one ERROR failure.
		iter.setValidatesSchedulingBlock(false);
		try {
			iter.iterateOverSchedulingBlock(this, startMjd);
		}
		catch(CoordinateConversionException cce) {
			ValidationException ve = new ValidationException(cce);
			ve.getFailures().add(new ValidationFailure("There has been an internal error trying to convert coordinate systems.",
					"There has been an internal error trying to convert coordinate systems." + cce.getMessage(),
					FailureSeverity.ERROR, this, "", ""));
			throw ve;
		}
		catch(IllegalArgumentException iae) {
			ValidationException ve = new ValidationException(iae);
			ve.getFailures().add(new ValidationFailure(iae.getMessage(), iae.getMessage(), FailureSeverity.ERROR, this, "", ""));
			throw ve;
		} 
		catch (SourceNotFoundException snf) {
			ValidationException ve = new ValidationException(snf);
			ve.getFailures().add(
					new ValidationFailure(snf.getMessage(),
							snf.getMessage(), FailureSeverity.ERROR, this, "", ""));
			throw ve;
		}
		TimeDuration duration = iter.getScheduleDuration();
		// The duration is cached in hours as a side effect of the calculation.
		setCachedHoursPerIteration(duration.toUnits(TimeUnits.HOUR).doubleValue());
		return duration;
	}
	
	/**
	 * Returns a set of the various sources in the scheduling block, for the current
	 * date and time.  Note that this is <b>not</b> a direct reference to an internal
	 * set object, so modifying the returned set will not have any persistent effect.
	 * See {@link #getSources(Date)} for an alternate method.
	 * @return the set of sources in this block
	 */
	public Set<Source> getSources() {
		return getSources(new Date());
	}

    /**
	 * Returns a set of the various sources in the scheduling block.  Note that
	 * this is <b>not</b> a direct reference to an internal set object, so modifying the
	 * returned set will not have any persistent effect.  To affect the schedulingBlock,
	 * the individual sources would need to be directly modified, or the scans replaced.
	 * @param dateTime the Date/time object specifying date and time for the desired sources
	 * @return the set of sources in this block
	 */
	public Set<Source> getSources(Date dateTime) {
		Set<Source> sources = new HashSet<Source>();
		for (Scan scan : scanSequence.toSingleIterationScanList()) {
			// A switching scan contributes all of its sources. The set drops duplicates by equals,
			// so a source shared by several scans appears once.
			if (scan instanceof SwitchingScan)
				sources.addAll((((SwitchingScan) scan).getSources(dateTime)));
			else
				sources.add(scan.getSource(dateTime));
		}
		return sources;
	}
	
	public SourceProvider getSourceProvider() {
        SourceGroup repository = new SourceGroup();
        for (Scan scan : scanSequence.toSingleIterationScanList()) {
            if (scan instanceof SwitchingScan) {
                for (SourceCatalogEntry sce : ((SwitchingScan) scan).getSourceCatalogEntries())
                    if ( sce != null ) repository.add(sce.cloneItem());
            }
            else {
                SourceCatalogEntry sce = scan.getSourceCatalogEntry();
                if ( sce != null ) repository.add( sce.cloneItem() );
            }
        }
        return repository;		
	}

	public Map<Source, Angle> getAngularSeparationsFrom(SkyPosition origin, Date time) {
		HashMap<Source, Angle> separations = new HashMap<Source, Angle>();
		for (Source source : getSources(time)) {
			separations.put(source, origin.getAngularSeparation(source.getPosition(), time));
		}
		return separations;
	}

	/**
	 * Returns the angular separation between the given position and <b>closest</b> source in the block.
	 * @param origin The reference position for separation measure (typically representing a
	 *               boresight position)
	 * @return the minimum angular separation of the given reference position and any
	 *         of the sources in this scheduling block
	 */
	public Angle getMinimumAngularSeparationFrom(SkyPosition origin, Date time) {
		// 180 degrees is the largest possible angular separation, so any real source replaces it.
		// With no sources, 180 degrees is returned.
		Angle minSep = new Angle("180.0");  // use largest value first time through, as a stand-in

		for (Source source : getSources(time)) {
			Angle a = origin.getAngularSeparation(source.getPosition(), time);
			if (a.compareTo(minSep) < 0) minSep = a;
		}
		return minSep;
	}
	
	public ResourceProvider getResourceProvider() {
		ResourceGroup repository = new ResourceGroup();
		for (Scan scan : scanSequence.toSingleIterationScanList()) {
			// Scans that reuse the prior scan's resource add nothing, so each resource comes from
			// a scan that owns it. The same rule is used for the receivers needed.
			if (scan.getUseResourceOfPriorScan())
				continue;
			if (scan instanceof SwitchingScan) {
				for (Resource r : ((SwitchingScan) scan).getResources())
					if ( r != null ) repository.add(r.cloneItem());
			} else {
				Resource r = scan.getResource();
				if (r != null)
					repository.add(r.cloneItem());
			}
		}
		return repository;
	}
	
	/**
	 * This method rebuilds/refreshes the internal list of receivers needed for the sched block.
	 * Should only be needed when the scan loop is modified in any way, or the receiver bands
	 * inside of a resource are changed.
	 */
	@Override
	public List<ReceiverBand> refreshReceiversNeeded() {
		new ReceiverUpdater().refresh();
		return getReceiversNeeded();
	}
	
	/**
	 * receiverUpdater visits all scans and loops, accumulating the receivers needed by
	 * the schedblock. Scans that use the resource of a prior scan are skipped.
	 */
	private class ReceiverUpdater implements ScanLoopElementVisitor {
		
		private boolean doAdd = true;
		
		/**
		 * Flushes any current receivers needed and visits the scan loop,
		 * to rebuild the entire internal list.
		 */
		void refresh() {
			// The visitor is put into add mode explicitly before it traverses the loop.
			setToAdd();  // ensure the next host() call will add the new element's receivers to the set
			// The map must be emptied before the traversal. Otherwise every refresh would add each
			// scan's bands on top of the old counts.
			getReceiversNeededMap().clear();  // get rid of all the old stuff before we rebuild it
			// The updater's isDone always returns false, so the whole sequence is visited.
			scanSequence.host(this);
		}
		
		ReceiverUpdater setToAdd() {
			doAdd = true;
			return this;
		}
		
		ReceiverUpdater setToRemove() {
			doAdd = false;
			return this;
		}
		
		@Override
		public void visit(Scan scan) {
			// The same skip rule is used in getResourceProvider, so both views agree on which
			// resources count.
			if (scan.getUseResourceOfPriorScan())
				return;
			if ( doAdd )
				addReceiversOf(scan.getResource());
			else
				removeReceiversOf(scan.getResource());
		}
		
		// we don't do anything with loops here, just visit the core scans, that's all we care about
		@Override
		public void visit(ScanLoop loop) { }
		
		@Override
		public boolean isDone() { return false; }
	}
	
	/**
	 * Accumulates all the receivers from the provided resource into the map of needed
	 * receivers.
	 * @param resource 
	 */
	private void addReceiversOf(Resource resource) {
		if ( resource != null ) {
			Map<ReceiverBand, Integer> map = getReceiversNeededMap();
			for ( ReceiverBand band : resource.getAntennaElectronics().getActiveReceivers() ) {
				// The map holds a reference count per band: the number of counted scans whose
				// resource has that band active. For example, two scans that both use one band
				// give that band a count of 2.
				Integer count = map.get(band);
				if ( count == null ) count = 0;
				map.put(band, ++count);
			}
		}
	}
		
	/**
	 * Subtracts all the receivers from the provided resource from the map of needed
	 * receivers.
	 * @param resource
	 */
	private void removeReceiversOf(Resource resource) {
		if ( resource != null ) {
			Map<ReceiverBand, Integer> map = getReceiversNeededMap();
			for ( ReceiverBand band : resource.getAntennaElectronics().getActiveReceivers() ) {
				Integer count = map.get(band);
				if ( count != null ) {
					// A count of 1 removes the key, so the map only ever holds positive counts. A
					// band that is not in the map is ignored and never goes negative.
					if ( count > 1 ) {
						map.put(band, --count);
					}
					else {
						map.remove(band);
					}
				}
			}
		}
	}
	
	/**
	 * Resets the current comments to operator to the new provided value.
	 * @param replacementComments 
	 */
	public void setCommentsToOperator(String replacementComments) {
		// Null is stored as "", so getCommentsToOperator never returns null.
		// hasCommentsToOperator, equals and hashCode all rely on this.
		commentsToOperator = (replacementComments != null) ? replacementComments : "";
	}
	
	/**
	 * Appends the given comments to the existing comments. If there are already comments, adds a newline
	 * before it...
	 * @param additionalComments
	 */
	public void appendCommentsToOperator(String additionalComments) {
		// Null or empty additions leave the comments unchanged.
		if ( (additionalComments != null) && (additionalComments.length() > 0) ) {
			String currentComments = getCommentsToOperator();
			// The separator is the platform line.separator, not StringUtil.EOL. For example,
			// appending "b" to "a" gives "a\nb" on Unix.
			if ( !currentComments.equals("") ) currentComments += System.getProperty("line.separator");
			setCommentsToOperator(currentComments + additionalComments);
		}
	}
	
	/**
	 * Returns the comments to operator.
	 * @return
	 */
	@Override
	@XmlElement
	public String getCommentsToOperator() {
		return commentsToOperator;
	}
	
	@Override
	public boolean hasCommentsToOperator() {
		return ! getCommentsToOperator().isEmpty();
	}
	
	/**
	 * Returns the scan sequence of this sched block as a string, not including the
	 * header. See {@link #toScanString(boolean)} below for a full version.
	 */
	public String toScanString() {
		return toScanString(false);
	}

	public String toScanString(boolean includeHeader) {
		String body = scanSequence.toString(true);
		return includeHeader? makeScanTextFileHeader().append(body).toString() : body;
	}
	
	/**
	 * Assembles the scan text file header block. This block is typically near the top
	 * of the file.
	 * @return a partially-filled StringBuilder, to which Scan- and Loop-based information can be added
	 */
	private StringBuilder makeScanTextFileHeader() {
		// This uses the cached time per execution, so the printed length is only as current as the
		// last calculation.
		double hours = getCachedTimePerExecution().toUnits(TimeUnits.HOUR).doubleValue();
		// round to the nearest tenth
		hours = Math.rint(hours * 10.0) / 10.0;
		EnvironmentalConstraints constraint = getEnvironmentalConstraints();
		StringBuilder h = new StringBuilder();
		
		h.append("# Scans for SB ID ").append(getId()).append(StringUtil.EOL);
		h.append(StringUtil.EOL);
		h.append("# Output created on ").append(new Date()).append(StringUtil.EOL);
		h.append(StringUtil.EOL);
		h.append("#               PI - ").append(getProject().getPrincipalInvestigator().getGlobalId()).append(StringUtil.EOL);
		h.append("#          Project - ").append(getProjectName()).append(StringUtil.EOL);
		h.append("#    Program Block - ").append(getProgramName()).append(StringUtil.EOL);
		h.append("# Scheduling Block - ").append(getName()).append(StringUtil.EOL);
		h.append("#           Status - ").append(getSchedulingStatus()).append(StringUtil.EOL);
		h.append("#    Approx Length - ").append(hours).append(" hours");
		h.append(StringUtil.EOL);
		
		h.append("# LST Start Ranges - ");
		for (TimeOfDayInterval range : getLstStartRanges()) {
			// Every range, including the last, is followed by ", ", so a non-empty list ends with
			// a trailing separator.
			h.append(range.toString("-")).append(", ");
		}
		h.append(StringUtil.EOL);
		h.append("#          API Max - ").append(constraint.getMaxAllowableApi()).append(StringUtil.EOL);
		h.append("#         Wind Max - ").append(constraint.getMaxAllowableWindSpeed()).append(StringUtil.EOL);
		h.append(StringUtil.EOL);
		h.append("VERSION; ").append(2).append(';').append(StringUtil.EOL);
		h.append(StringUtil.EOL);
		h.append(" SRC-CAT; [put list of catalogs here, eg: My Catalog, VLA];").append(StringUtil.EOL);
		h.append("HDWR-CAT; [put list of catalogs here, eg: Favorite Lines, NRAO Defaults];").append(StringUtil.EOL);
		h.append(StringUtil.EOL);
		appendSchedBlockLine(h);
		h.append(StringUtil.EOL);
		return h;
	}
	
	private void appendSchedBlockLine(StringBuilder s) {
		final String DELIM = "; ";
		// Any type other than DYNAMIC is written as Fixed and takes its date and time from the
		// fixed start time.
		boolean isDynamic = getType().equals(SchedulingType.DYNAMIC);
		EvlaPointingPosition telePtg = getAssumedTelescopePointing();
		EnvironmentalConstraints env = getEnvironmentalConstraints();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss.SSS");
		// Both formatters use UTC so the date and time fields do not depend on the host's time
		// zone.
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Dynamic blocks use the preferred date range start and the LST start ranges;
		// fixed blocks use the fixed start time
		Date startDate = isDynamic ? getPreferredDateRange().getStart() : getFixedStartTime();
		String timeOfDayText;
		if (isDynamic) {
			StringBuilder b = new StringBuilder();
			// In the dynamic case the time field lists the sorted and compressed LST ranges, each
			// followed by ", ".
			for (TimeOfDayInterval lstStartRange : getLstStartRangesSortedAndCompressed()) {
				b.append(lstStartRange.toString("-")).append(", ");
			}
			timeOfDayText = b.toString();
		}
		else {
			timeOfDayText = timeFormatter.format(startDate);
		}
		
		s.append("SCHED-BLOCK").append(DELIM);
		s.append(getName()).append(DELIM);
		s.append(isDynamic ? "Dynamic" : "Fixed").append(DELIM);
		s.append(getAuthorizedCount()).append(DELIM);
		s.append(dateFormatter.format(startDate)).append(DELIM);
		s.append(timeOfDayText).append(DELIM);
		s.append(getAntennaShadowThreshold()).append(DELIM);
		// getAntennaShadowConfiguration never returns null, so getCode is always called on a
		// configuration.
		s.append(getAntennaShadowConfiguration().getCode()).append(DELIM);
		// When no pointing is set, these are the coordinates of the default position, in degrees.
		s.append(telePtg.getLongitude().toUnits(ArcUnits.DEGREE).doubleValue()).append(DELIM);
		s.append(telePtg.getLatitude().toUnits(ArcUnits.DEGREE).doubleValue()).append(DELIM);
		s.append(env.getAvoidSunrise() ? "Y" : "N").append(DELIM);
		s.append(env.getAvoidSunset() ? "Y" : "N").append(DELIM);
		// Wind speed in m/s and API in degrees share one field, joined by a comma, for example
		// "w=5.0,p=10.0".
		s.append("w=").append(env.getMaxAllowableWindSpeed().toUnits(LinearVelocityUnits.METERS_PER_SECOND).doubleValue()).append(',');
		s.append("p=").append(env.getMaxAllowableApi().toUnits(ArcUnits.DEGREE).doubleValue()).append(DELIM);
		s.append(getCommentsToOperator()).append(DELIM);
		s.append(StringUtil.EOL);
	}

	public static NormalSchedBlock fromXml(String xmlFile) throws JAXBException, XMLStreamException, FileNotFoundException {
		// JAXB fills the fields directly, so listeners, receiver counts and time used are set up
		// only by updateAfterCreatedFromXml.
		NormalSchedBlock newBlock = ModelUtility.getSharedInstance().getJaxbUtility().xmlFileToObject(xmlFile, NormalSchedBlock.class);
		newBlock.updateAfterCreatedFromXml();
		return newBlock;
	}
	
	public static NormalSchedBlock fromXml(Reader reader) throws JAXBException, XMLStreamException {
		NormalSchedBlock newBlock = ModelUtility.getSharedInstance().getJaxbUtility().readObjectAsXmlFrom(reader, NormalSchedBlock.class, null);
		newBlock.updateAfterCreatedFromXml();
		return newBlock;
	}
	
	/**
	 * This method needs to be called after the scan loop is complete, in order to check
	 * the scans' resources, recompute time used, start listening to the scans and
	 * refresh the receivers needed.
	 * @throws JAXBException 
     */
	private void updateAfterCreatedFromXml() throws JAXBException {
		// Resources are checked first, so that the time and receiver steps work on scans whose
		// resources have been tested. refreshReceiversNeeded clears the map and recounts, so its
		// result does not depend on the events seen while listeners were attached.
		testScansForResourceFromJaxb();
		recomputeTimeUsed();
		listenToScans();
		refreshReceiversNeeded();
	}
	
	void testScansForResourceFromJaxb() throws JAXBException {
		scanSequence.testScansForResourceFromJaxb();
	}
	

	public void setScanBoundaryDopplerTracking(boolean trackOnScanBoundaries) {
		this.scanBoundaryDopplerTracking = trackOnScanBoundaries;
	}


	public boolean getScanBoundaryDopplerTracking() {
		return this.scanBoundaryDopplerTracking;
	}


	public void setAntennaShadowThreshold(double shadowInMeters) {
		this.shadowThresholdInMeters = shadowInMeters;
	}


	public double getAntennaShadowThreshold() {
		return this.shadowThresholdInMeters;
	}


	public void setAntennaShadowConfigurationChoice(TelescopeConfiguration newCfg) {
		this.shadowConfiguration = newCfg;
	}


	public TelescopeConfiguration getAntennaShadowConfigurationChoice() {
		return this.shadowConfiguration;
	}
	
	/**
	 * Returns the telescope configuration that will be used in computing antenna shadowing. If
	 * there is no value set for the antenna shadow configuration, then the following rules are
	 * applied:
	 * 1) If this sched block is part of a program block, and there are 1 or more acceptable
	 *    configurations set for the program block, examine the list. If there is only one,
	 *    return that one. If there is more than one, return the one with the lowest
	 *    shadowing quality value.
	 * 2) If this sched block is not part of a program block or there are no acceptable configurations
	 *    in the (parent) program block, return D.
	 * 
	 * ANY is never returned; D is returned in its place.
	 * @return one of the elements of the enum TelescopeConfiguration
	 */
	public TelescopeConfiguration getAntennaShadowConfiguration() {
		TelescopeConfiguration tc = getAntennaShadowConfigurationChoice();
		if ( tc == null ) {
			// get the program block. if there isn't one, or there are no choices set, we exit the
			// block and then drop into the final line, which returns D
			ProgramBlock pb = getProgramBlock();
			if ( pb != null ) {
				List<TelescopeConfiguration> pbCfgs = pb.getAcceptableConfigurations();
				int pbCfgCount = pbCfgs.size();
				if ( pbCfgCount == 1 ) {
					tc = pbCfgs.get(0);
				}
				else if ( pbCfgCount > 1 ) {
					// sort the choices and take the first one
					ArrayList<TelescopeConfiguration> sortedCfgs = new ArrayList<TelescopeConfiguration>(pbCfgs);
					Collections.sort(sortedCfgs, new ShadowingProblemMagnitudeComparator());
					tc = sortedCfgs.get(0);
				}
			}
		}
		// If we got a value that is not null and not ANY, return it; otherwise, D.
		return ((tc != null) && !TelescopeConfiguration.ANY.equals(tc)) ?
			   	tc : TelescopeConfiguration.VLA_D;
	}
	
	/**
	 * A comparator object for use by shadow configuration sorting, above.
	 */
	private static class ShadowingProblemMagnitudeComparator implements Comparator<TelescopeConfiguration> {
		
		@Override
		public int compare(TelescopeConfiguration o1, TelescopeConfiguration o2) {
			// Quality values lie between 0 and 9, so this subtraction cannot overflow. A lower
			// quality sorts first. For example, with [VLA_C, VLA_CnB] the order becomes VLA_CnB
			// (2) then VLA_C (4), and VLA_CnB is chosen.
			return quality(o1) - quality(o2);
		}
		
		private int quality(TelescopeConfiguration tc) {
			switch ( tc ) {
			case ANY:          return 9;
			case VLA_D:        return 9;
			case VLA_DtoA:     return 8;
			case VLA_DnCtoD:   return 7;
			case VLA_DnC:      return 6;
			case VLA_CtoDnC:   return 5;
			case VLA_C:        return 4;
			case VLA_CtoCnB:   return 3;
			case VLA_CnB:      return 2;
			case VLA_CnBtoB:   return 1;
			default:           return 0;
			}
		}
	}
	
	public void addScanLoopListener(ScanLoopListener list) {
		scanSequence.addScanLoopListener(list);
	}
	
	public void removeScanLoopListener(ScanLoopListener list) {
		scanSequence.removeScanLoopListener(list);
	}
	
	public void clearScanLoopListeners() {
		scanSequence.clearScanLoopListeners();
	}
	
	@Override
	public void elementAdded(SchedulingBlock parent, ScanLoop parentLoop, ScanLoopElement newElement, int idx) {
		// The receivers of the whole new subtree are counted before this block starts listening to
		// it. ReceiverUpdater skips scans that use the resource of a prior scan, so the same rule
		// applies as in refreshReceiversNeeded.
		newElement.host(new ReceiverUpdater().setToAdd());
		startListeningTo(newElement);
	}
	
	@Override
	public void elementRemoved(SchedulingBlock parent, ScanLoop parentLoop, ScanLoopElement formerElement, int idx) {
		// This mirrors elementAdded. The subtree's receivers are subtracted before this block
		// stops listening to it, so no later resource change in the removed subtree can alter the
		// counts.
		formerElement.host(new ReceiverUpdater().setToRemove());
		stopListeningTo(formerElement);
	}
	
	@Override
	public void scanResourceReplaced(Scan scan, Resource oldResource, Resource newResource) {
		// Removing before adding keeps a band shared by the old and new resource from briefly
		// reaching zero and being dropped from the map.
		if (scan.getUseResourceOfPriorScan())
			return;
		removeReceiversOf(oldResource);
		addReceiversOf(newResource);
	}
	
	@Override
	public void scanNowUsingResourceOfPriorScan(Scan scan) {
		// The scan's own resource no longer counts toward needed receivers. This matches
		// ReceiverUpdater, which skips such scans.
		removeReceiversOf(scan.getResource());
	}
	
	@Override
	public void scanNowUsingOwnResource(Scan scan) {
		// The scan owns its resource again, so its receivers are counted once more.
		addReceiversOf(scan.getResource());
	}
	
	/**
	 * Tells this scheduling block to start listening to the scans and loops in its
	 * scan sequence, including nested ones. Elements added later are listened to
	 * through the loop notifications; removed elements stop being listened to.
	 */
	public void listenToScans() {
		startListeningTo(scanSequence);
	}
	
	/**
	 * Tells this scheduling block to stop listening to the scans of its
	 * scan sequence; it stays registered as a listener of the root loop.
	 */
	public void stopListeningToScans() {
		stopListeningTo(scanSequence);
		// stopListeningTo also unregisters this block from the root loop, so it is registered
		// again here. That way additions and removals at the top level still reach elementAdded
		// and elementRemoved, and the receiver counts stay in step with the scan sequence.
		scanSequence.addScanLoopListener(this);
	}
	
	/**
	 * Does a full traversal of the scan loop and other scan loop elements branching
	 * out from the provided element, and adds this scheduling block as a listener to
	 * each scan and loop encountered.
	 * @param sle a scan loop element, which may be a scan or a loop
	 */
	private void startListeningTo(ScanLoopElement sle) {
		if ( sle != null ) sle.host(new ListenerUpdater().startListening());
	}
	
	/**
	 * Does a full traversal of the scan loop and other scan loop elements branching
	 * out from the provided element, and removes this scheduling block as a listener
	 * from each scan and loop encountered.
	 * @param sle a scan loop element, which may be a scan or a loop
	 */
	private void stopListeningTo(ScanLoopElement sle) {
		if ( sle != null ) sle.host(new ListenerUpdater().stopListening());
	}
	
	private class ListenerUpdater implements ScanLoopElementVisitor {
		private boolean doListen = true;
		
		ListenerUpdater startListening() {
			doListen = true;
			return this;
		}
		
		ListenerUpdater stopListening() {
			doListen = false;
			return this;
		}
		
		@Override
		public void visit(Scan scan) {
			if ( doListen ) {
				scan.addScanListener(NormalSchedBlock.this);
				LOG.debug("SB " + getId() + ": now listening to scan '" + scan.getName() + "' " + scan.getId());
			}
			else {
				scan.removeScanListener(NormalSchedBlock.this);
				LOG.debug("SB " + getId() + ": stopped listening to scan '" + scan.getName() + "' " + scan.getId());
			}
		}
		
		@Override
		public void visit(ScanLoop loop) {
			if ( doListen ) { 
				loop.addScanLoopListener(NormalSchedBlock.this);
				LOG.debug("SB " + getId() + ": now listening to loop '" + loop.getName() + "' " + loop.getId());
			}
			else {
				loop.removeScanLoopListener(NormalSchedBlock.this);
				LOG.debug("SB " + getId() + ": stopped listening to loop '" + loop.getName() + "' " + loop.getId());
			}
		}

		@Override
		public boolean isDone() { return false; }
	}

	/**
     * Lets the given visitor visit this scheduling block.
     */
    @Override
    public void host(SchedulingBlockVisitor visitor) {
	    visitor.visitNormalSchedBlock(this);
    }
    
    public void host(ScanLoopElementVisitor visitor) {
    	// Visitors are passed to the scan sequence, not to the block itself. Use
    	// host(SchedulingBlockVisitor) to visit the block.
    	scanSequence.host(visitor);
    }
	
	@Override
	public NormalSchedBlock clone() {
		return (NormalSchedBlock) super.clone();
	}
	
	@Override 
	public NormalSchedBlock cloneWithoutPrerequisites() {
		NormalSchedBlock clone = null;
		try {
			clone = (NormalSchedBlock) super.cloneWithoutPrerequisites();
			// The clone gets its own scan loop bound to the clone, and its own copy of the
			// pointing. Any failure is rethrown unchecked.
			clone.scanSequence = scanSequence.cloneFor(clone);
			clone.setAssumedStart(getAssumedStart());
			if ( assumedTelescopePointing != null ) clone.assumedTelescopePointing = assumedTelescopePointing.clone();
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return clone;
	}

	
	/**
	 * Returns true if every data element is the same as the other.
	 * @return true if every parameter value is the same.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if ( !super.equals(o) ) return false;
		
		// we know it is not null and the right class
		NormalSchedBlock other = (NormalSchedBlock) o;
		
		// test the simple types first
		if ( ! other.getCommentsToOperator().equals(getCommentsToOperator()) ) return false;
		if ( other.getAntennaShadowThreshold() != getAntennaShadowThreshold() )  return false;
		if ( !ObjectUtility.objectsAreEqual(other.getAssumedStart(), getAssumedStart()) ) return false;
		// The raw pointing field is compared, so an unset pointing differs from one explicitly set
		// to the default position.
		if ( !ObjectUtility.objectsAreEqual(assumedTelescopePointing, other.assumedTelescopePointing) ||
			 !ObjectUtility.objectsAreEqual(getAntennaShadowConfigurationChoice(), other.getAntennaShadowConfigurationChoice()) )
			return false;
		
		// now run through the loop...
		if ( ! other.scanSequence.equals(scanSequence) ) return false;
		
		return true;
	}
	
	/**
	 * Computes and returns the hash code.
	 * @return the hash code
	 */
	@Override
	public int hashCode() {
		// The hash uses the same fields as equals. The shadow configuration choice is hashed
		// rather than the derived configuration, so a null choice and an inherited one do not
		// compare equal.
		int result = 37 * super.hashCode();
		result = 37 * result + getCommentsToOperator().hashCode();
		result = 37 * result + (new Double(getAntennaShadowThreshold())).hashCode();
		result = 37 * result + ObjectUtility.hashCode(getAssumedStart());
		result = 37 * result + ObjectUtility.hashCode(assumedTelescopePointing);
		result = 37 * result + ObjectUtility.hashCode(getAntennaShadowConfigurationChoice());
		result = 37 * result + scanSequence.hashCode();
		return result;
	}
}
