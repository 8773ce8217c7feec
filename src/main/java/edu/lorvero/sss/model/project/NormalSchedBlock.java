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
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.ResourceGroup;
import edu.lorvero.sss.model.resource.ResourceProvider;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;
import edu.lorvero.sss.model.resource.evla.EvlaPointingPosition;
import edu.lorvero.sss.model.source.Source;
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
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Defines a sequence of scans executed as a single unit, and the conditions
 * which must be met in order to execute the block.
 */
@XmlRootElement(name = "schedulingBlock")
@XmlType(name = "schedulingBlock", propOrder = {
    "assumedStart",
    "assumedTelescopePointing",
    "antennaShadowThreshold", "antennaShadowConfigurationChoice",
    "scanBoundaryDopplerTracking",
    "commentsToOperator",
    "sourceList", "resourceList",
    "scanSequence"
})
public class NormalSchedBlock extends SchedulingBlock
implements ScanLoopListener, ScanListener {

    private final static Logger LOG = Logger.getLogger(NormalSchedBlock.class);

    // Never null: set in the constructor, and replaced with an empty loop when null is passed to
    // setScanSequence.
    private RootScanLoop scanSequence;

    // Null means the default start is computed on each read.
    private Date assumedStart;

    @XmlElement
    private EvlaPointingPosition assumedTelescopePointing;

    private List<Source> sources;

    private List<Resource> resources;

    private double shadowThresholdInMeters;

    // Null means the configuration is taken from the program block.
    private TelescopeConfiguration shadowConfiguration;

    private boolean scanBoundaryDopplerTracking;

    private String commentsToOperator;

    /**
     * Creates a new, empty scheduling block object.
     */
    public NormalSchedBlock() {
        // The lists must exist before anything else, because the sync methods clear them in place.
        setSourceList(new ArrayList<Source>());
        setResourceList(new ArrayList<Resource>());

        initialize();

        // Created last, bound to this block as its owner.
        scanSequence = new RootScanLoop(this);
    }

    private void initialize() {
        setAssumedTelescopePointing(null);
        // Null means the configuration is derived from the program block when read.
        setAntennaShadowConfigurationChoice(null); // programBlock-determined.
        setAntennaShadowThreshold(0.0);
        setScanBoundaryDopplerTracking(false);
        setAssumedStart(null);
        setCommentsToOperator(null);
    }

    /**
     * Clears all properties of this scheduling block to default
     * no-value states.
     * This call is similar to creating a new, empty scheduling block but
     * without having to re-create any collections or sub-objects.
     */
    public void reset() {
        super.reset();

        initialize();

        removeAllPrerequisites();

        // The root loop is reset in place and unbracketed, so its listeners and owner are kept.
        scanSequence.reset();
        scanSequence.setBracketed(false);

        getSourceList().clear();
        getResourceList().clear();
    }

    /**
     * {@inheritDoc}
     */
    public void clearId() {
        super.clearId();

        // Clears the ids of the contained scans and loops as well.
        getScanSequence().clearId();
    }

    /**
     * Returns false to indicate that this is not a manually executed
     * scheduling block.
     */
    public boolean isManual() {
        return false;
    }

    /**
     * Returns true.
     */
    public boolean isNormal() {
        return true;
    }

    /**
     * Updates contained sources, resources and needed receivers upon
     * submission.
     */
    protected void onSubmit() {
        // Sources and resources are synced before the receiver counts are rebuilt from the scans.
        syncSourcesAndResourcesWithScans();
        refreshReceiversNeeded();
    }

    @XmlElementWrapper(name = "sources")
    @XmlElement(name = "source")
    private void setSourceList(List<Source> newList) {
        sources = newList;
    }

    private List<Source> getSourceList() {
        return sources;
    }

    /**
     * Returns the list of sources of scans contained within this block.
     * @return NOT NULL, possibly empty
     * @see #syncSourcesWithScans
     */
    public List<Source> getSources() {
        // A copy, so changes to the returned list do not change this block.
        return new ArrayList<Source>(getSourceList());
    }

    public Source addSource(Source newSource) {
        Source s = newSource;

        if (newSource != null) {
            // Duplicates are detected with equals. The instance already held is returned, so
            // callers share one object per distinct source. Null is returned unchanged and is not
            // added.
            int i = getSourceList().indexOf(newSource);
            if (i < 0) {
                getSourceList().add(newSource);
            } else {
                s = getSourceList().get(i);
            }
        }

        return s;
    }

    /**
     * Updates the contained lists of sources to match those used by the
     * contained scans.  Use this whenever sources are
     * added or removed to or from scans.
     *
     * @return the updated source list
     */
    public List<Source> syncSourcesWithScans() {
        // Clearing first drops sources no scan uses any longer. The scan sequence call is relied
        // on to add back the rest.
        getSourceList().clear();
        getScanSequence().syncSourcesWithSchedBlock();
        return getSources();
    }

    /**
     * Get all scans with this source.
     */
    public List<Scan> getScansUsing(Source source) {
        ArrayList<Scan> scans = new ArrayList<Scan>();
        for (Scan scan : getScanSequence().toSingleIterationScanList()) {
            if (scan.isUsing(source)) {
                scans.add(scan);
            }
        }
        return scans;
    }

    /**
     * Gets a source repository containing copies of all sources used by this
     * scheduling block.
     * @return NOT NULL, not null but may be empty.
     * @see #getSources
     */
    public SourceProvider getSourceProvider() {
        SourceGroup repository = new SourceGroup();
        for (Source source : getSourceList()) {
            // The provider holds clones, so changes made through it do not reach this block's
            // sources.
            repository.add(source.cloneItem());
        }
        return repository;
    }

    /**
     * Gets a map of angular separations between each source contained within
     * this scheduling block and a specified position.
     * @param origin the origin of separation
     * @param time the time of observation
     * @return NOT NULL, possibly empty
     */
    public Map<Source, Angle> getAngularSeparationsFrom(SkyPosition origin, Date time) {
        HashMap<Source,Angle> separations = new HashMap<Source,Angle>();
        for (Source source : getSourceList()) {
            // The map is keyed by Source, so equal sources share one entry. The origin must be
            // non-null when any source exists.
            separations.put(source, origin.getAngularSeparation(source.getPosition(), time));
        }
        return separations;
    }

    /**
     * Gets the smallest angular separation between this scheduling block and a
     * specified position.
     * @param origin NOT NULL, origin of separation
     * @param time NOT NULL, the time of observation
     * @return NOT NULL, the minimum angular separation
     */
    public Angle getMinimumAngularSeparationFrom(SkyPosition origin, Date time) {
        // Starts at 180, the largest possible separation. With no sources this value is returned
        // unchanged.
        Angle minSep = new Angle("180.0");
        for (Source source : getSourceList()) {
            Angle a = origin.getAngularSeparation(source.getPosition(), time);
            if (a.compareTo(minSep) < 0) {
                minSep = a;
            }
        }
        return minSep;
    }

    /**
     * Synchronizes the contained lists of sources and resources with those used
     * in the scan sequence of this scheduling block.
     * You must call this method whenever
     * scans are added and/or removed from this scheduling block.
     */
    public void syncSourcesAndResourcesWithScans() {
        // Both lists are cleared before the scan sequence repopulates them, so removed scans leave
        // nothing behind.
        getSourceList().clear();
        getResourceList().clear();

        getScanSequence().syncSourcesAndResourcesWithSchedBlock();
    }

    @XmlElementWrapper(name = "resources")
    @XmlElement(name = "resource")
    private void setResourceList(List<Resource> newList) {
        resources = newList;
    }

    private List<Resource> getResourceList() {
        return resources;
    }

    /**
     * Returns the list of resources of scans contained within this block.
     * @return NOT NULL, possibly empty
     * @see #syncResourcesWithScans
     */
    public List<Resource> getResources() {
        // A copy, so changes to the returned list do not change this block.
        return new ArrayList<Resource>(getResourceList());
    }

    public Resource addResource(Resource newResource) {
        Resource r = newResource;

        if (newResource != null) {
            // Same rule as addSource: equal resources collapse to the held instance, and null is
            // ignored.
            int i = getResourceList().indexOf(newResource);
            if (i < 0) {
                getResourceList().add(newResource);
            } else {
                r = getResourceList().get(i);
            }
        }

        return r;
    }

    /**
     * Updates the contained list of resources to match those used by the
     * contained scans.
     *
     * @return the updated resources list
     */
    public List<Resource> syncResourcesWithScans() {
        getResourceList().clear();
        getScanSequence().syncResourcesWithSchedBlock();
        return getResources();
    }

    /**
     * Get all scans with this resource.
     */
    public List<Scan> getScansUsing(Resource resource) {
        ArrayList<Scan> scans = new ArrayList<Scan>();
        for (Scan scan : getScanSequence().toSingleIterationScanList()) {
            if (scan.isUsing(resource)) {
                scans.add(scan);
            }
        }
        return scans;
    }

    /**
     * Gets a resource repository containing copies of all resources used by
     * this scheduling block.
     * @return NOT NULL, not null but may be empty.
     * @see #getResources
     */
    public ResourceProvider getResourceProvider() {
        ResourceGroup repository = new ResourceGroup();
        for (Resource resource : getResourceList()) {
            repository.add(resource.cloneItem());
        }
        return repository;
    }

    /**
     * Gets a scan object initialized for this type of scheduling block.
     */
    public Scan createScan(ScanMode scanMode) {
        return Scan.createFor(scanMode);
    }

    /**
     * Get all scans of the scan sequence of this scheduling block.
     */
    public Collection<Scan> getScans() {
        return scanSequence.toSingleIterationScanList();
    }

    public int getScanCount() {
        return scanSequence.getScanCount();
    }

    private void setScanSequence(RootScanLoop sequence) {
        // A missing sequence, such as one absent from XML, is replaced with an empty root loop, so
        // scanSequence is never null. A supplied one is re-pointed at this block.
        if (sequence == null) {
            scanSequence = new RootScanLoop(this);
        } else {
            scanSequence = sequence;
            scanSequence.simplySetSchedBlock(this);
        }
    }

    @XmlElement
    private RootScanLoop getScanSequence() {
        return scanSequence;
    }

    /**
     * @return the root scan loop for the scans of this scheduling block
     */
    public ScanLoop getScanLoop() {
        return scanSequence;
    }

    /**
     * Searches the scan sequence for scan or scan loop objects using the
     * specified equality method.
     * @param scanOrScanLoop a scan or scan loop
     * @param equalityMethod the method to be used to test object equality
     * @return true if contained, else false
     * @see EqualityMethod
     */
    public boolean contains(ScanLoopElement scanOrScanLoop, EqualityMethod equalityMethod) {
        return scanSequence.contains(scanOrScanLoop, equalityMethod);
    }

    /**
     * Defines the time at which this scheduling block is assumed to start.
     * If the start time is null then the default start time calculated by
     * {@link #calculateDefaultStartTime} is used.
     * @param schedStart the assumed schedule start
     */
    @XmlTransient
    public void setAssumedScheduleStart(Date schedStart) {
        // A null argument is resolved to the default start at call time and stored. Later changes
        // to the fixed start or LST ranges do not move it, unlike a null stored through
        // setAssumedStart, which getAssumedScheduleStart recomputes on every call.
        setAssumedStart((schedStart != null) ? schedStart : calculateDefaultStartTime());
    }

    /**
     * Gets the assumed schedule start for this scheduling block.
     * @return NOT NULL, the assumed schedule start
     */
    public Date getAssumedScheduleStart() {
        Date d = getAssumedStart();
        return (d != null) ? d : calculateDefaultStartTime();
    }

    @XmlElement
    private void setAssumedStart(Date schedStart) {
        assumedStart = schedStart;
    }

    private Date getAssumedStart() {
        return assumedStart;
    }

    /**
     * Defines the assumed telescope pointing for this scheduling block, or
     * does not define a specific telescope pointing.
     * @param newPosition the pointing position
     */
    @XmlTransient
    public void setAssumedTelescopePointing(EvlaPointingPosition newPosition) {
        // Stores a copy, so later changes to the caller's object do not affect this block. Null
        // means the default pointing is used.
        assumedTelescopePointing = (newPosition != null) ? newPosition.clone() : null;
    }

    /**
     * Gets the assumed telescope pointing for this scheduling block.
     * If a specific telescope pointing is not defined then a new default
     * pointing position is returned.
     * @return NOT NULL, the assumed telescope pointing
     */
    public EvlaPointingPosition getAssumedTelescopePointing() {
        // Returns a copy or a fresh default each call, so changing the result never alters this
        // block.
        return (assumedTelescopePointing != null) ?
            assumedTelescopePointing.clone() : new EvlaPointingPosition();
    }

    /**
     * Returns true only if no assumed telescope pointing is defined for this
     * scheduling block.
     * @return true if the default telescope pointing is used, else false
     */
    public boolean useDefaultAssumedTelescopePointing() {
        return (assumedTelescopePointing == null);
    }

    public Date calculateDefaultStartTime() {
        Date startTime;

        if (hasFixedStartTime()) {
            // Use the defined fixed start time.
            startTime = getFixedStartTime();
        } else {
            // Otherwise base the start time on the first defined LST range, or zero hour.
            LocalSiderealTime lst = new LocalSiderealTime();
            if (getLstStartRanges().size() > 0) {
                // Only the first stored LST range is used, not the earliest one. The start becomes
                // that range's center time.
                lst.advanceTo(getLstStartRanges().get(0).getCenterTime());
            }
            startTime = lst.toDate();
        }

        return startTime;
    }

    /**
    * Simulates an execution of this SB to determine how much time is
    * needed per iteration.  Does <i>not</i> validate the SB.
    * The hours per iteration are cached in this scheduling block.
    *
    * @param startMjd the fixed time of observation in mjd, or null if
    * not a fixed schedule block
    * @return NOT NULL, time duration for each SB iteration
    * @throws ValidationException if the simulation cannot be carried out.
    */
    public TimeDuration calculateTimePerExecution(JulianDate startMjd) {
        AbstractScheduleIterator iter = new AbstractScheduleIterator();
        iter.setValidatesSchedulingBlock( false );
        try {
            iter.iterateOverSchedulingBlock(this, startMjd );
        } catch (CoordinateConversionException cce) {
            ValidationException ve = new ValidationException(cce);
            ve.getFailures().add(new ValidationFailure(
                 "There has been an internal error trying to convert coordinate systems.",
                 "There has been an internal error trying to convert coordinate systems."
                 + cce.getMessage(),
                 edu.lorvero.sss.validation.FailureSeverity.ERROR, this, "", ""));
            throw ve;
        } catch (IllegalArgumentException iae){
           ValidationException ve = new ValidationException(iae);
           ve.getFailures().add(new ValidationFailure(
                iae.getMessage(),
                iae.getMessage(), FailureSeverity.ERROR, this, "", ""));
           throw ve;
        } catch (SourceNotFoundException snf) {
           ValidationException ve = new ValidationException(snf);
           ve.getFailures().add(new ValidationFailure(
                snf.getMessage(),
                snf.getMessage(), FailureSeverity.ERROR, this, "", ""));
           throw ve;
        }

        TimeDuration duration = iter.getScheduleDuration();
        // The cache holds hours. For example, a 90-minute duration is stored as 1.5.
        setCachedHoursPerIteration(duration.toUnits(TimeUnits.HOUR).doubleValue());
        return duration;
    }

    /**
     * Re-creates the map of receivers needed by this scheduling block
     * using the scans currently contained within this scheduling block.
     * You must call this after making changes to scans contained by this
     * scheduling block.
     */
    public List<ReceiverBand> refreshReceiversNeeded() {
        new ReceiverUpdater().refresh();
        return getReceiversNeeded();
    }

    /**
     * Applies itself to scan loop objects in order to determine the number of
     * scans needing a specific receiver band.
     * Ignore scans using the resource of an earlier scan.
     */
    private class ReceiverUpdater implements ScanLoopElementVisitor {

        /**
         * When false, the visitor subtracts receivers instead of adding them.
         */
        private boolean doAdd = true;

        ReceiverUpdater() {}

        void refresh() {
            setToAdd();
            // Clearing before the walk rebuilds the counts from scratch. Without it a second
            // refresh would double every count.
            getReceiversNeededMap().clear();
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

        public void visit(Scan scan) {
            // Scans that reuse the prior scan's resource add nothing, so a band is counted once
            // for each scan that supplies its own resource. The listener callbacks below follow
            // the same rule, which keeps the incremental counts equal to those from a full
            // refresh.
            if (! scan.getUseResourceOfPriorScan()) {
                if (doAdd) {
                    addReceiversOf(scan.getResource());
                } else {
                    removeReceiversOf(scan.getResource());
                }
            }
        }
        /**
         * Loops carry no resource, and returning false from isDone walks the whole tree.
         */
        public void visit(ScanLoop loop) {}
        public boolean isDone() { return false; }
    }

    private void addReceiversOf(Resource resource) {
        if (resource != null) {
            Map<ReceiverBand,Integer> map = getReceiversNeededMap();

            // Each active band of the resource adds one to its count. For example, two scans whose
            // resources both activate the same band leave that band at 2.
            for (ReceiverBand band : resource.getAntennaElectronics().getActiveReceivers()) {

                Integer count = map.get(band);
                if (count == null) {
                    count = 0;
                }

                map.put(band, ++count);
            }
        }
    }

    private void removeReceiversOf(Resource resource) {
        if (resource != null) {
            Map<ReceiverBand,Integer> map = getReceiversNeededMap();

            for (ReceiverBand band : resource.getAntennaElectronics().getActiveReceivers()) {

                Integer count = map.get(band);
                // A count of 1 or less removes the band instead of storing 0, so the map never
                // holds zero or negative counts and holds only bands some scan still needs. A
                // count of 3 becomes 2, a count of 1 disappears, and a band that is absent stays
                // absent.
                if ((count != null) && (count > 1)) {
                    map.put(band, --count);
                } else {
                    map.remove(band);
                }
            }
        }
    }

    /**
     * Sets the current comments to the operator as specified.
     * @param replacementComments the new comments to operator, or null/empty if
     * no comments are applicable.
     */
    public void setCommentsToOperator(String replacementComments) {
        // Null is stored as "", so getCommentsToOperator never returns null.
        // hasCommentsToOperator, equals and hashCode rely on this.
        commentsToOperator = (replacementComments != null)
            ? replacementComments : "";
    }

    /**
     * Appends the comments to operator as specified to the existing comments
     * to operator, if any.  If there were existing comments to operator,
     * they are separated from the new comments by a line separator.
     * @param additionalComments the comments to operator to append.
     */
    public void appendCommentsToOperator(String additionalComments) {
        if ((additionalComments != null) && (additionalComments.length() > 0)) {
            String currentComments = getCommentsToOperator();
            // The platform line separator is inserted only between non-empty parts. For example,
            // "a" then "b" gives "a\nb" on Unix.
            if (! currentComments.equals("")) {
                currentComments += System.getProperty("line.separator");
            }
            setCommentsToOperator(currentComments + additionalComments);
        }
    }

    @Override
    @XmlElement
    public String getCommentsToOperator() {
        return commentsToOperator;
    }

    @Override
    public boolean hasCommentsToOperator() {
        return ! getCommentsToOperator().isEmpty();
    }

    public String toScanString(){
       return toScanString(false);
    }


    public String toScanString(boolean includeHeader){

       String body = scanSequence.toString( true );
       return includeHeader //
             ? makeScanTextFileHeader().append(body).toString() //
             : body;
    }

    private StringBuilder makeScanTextFileHeader(){

       double hours = getCachedTimePerExecution().toUnits( TimeUnits.HOUR ).doubleValue();
       // Rounds to one decimal place. Math.rint rounds halves to even, so 2.46 gives 2.5 and 2.25
       // gives 2.2.
       hours = Math.rint( hours * 10 ) / 10;
       EnvironmentalConstraints constraint = getEnvironmentalConstraints();

       StringBuilder h = new StringBuilder();
       h.append( "# Scans for SB ID " ).append( getId() ).append( StringUtil.EOL );
       h.append( StringUtil.EOL );
       h.append( "# Output created on " ).append( new Date() ).append( StringUtil.EOL );
       h.append( StringUtil.EOL );
       h.append( "#               PI - " ).append( getProject().getPrincipalInvestigator().getGlobalId() ).append( StringUtil.EOL );
       h.append( "#          Project - " ).append( getProjectName() ).append( StringUtil.EOL );
       h.append( "#    Program Block - " ).append( getProgramName() ).append( StringUtil.EOL );
       h.append( "# Scheduling Block - " ).append( getName() ).append( StringUtil.EOL );
       h.append( "#           Status - " ).append( getSchedulingStatus() ).append( StringUtil.EOL );
       h.append( "#    Approx Length - " ).append( hours ).append( " hours" ).append( StringUtil.EOL );
       h.append( "# LST Start Ranges - " );

       for (TimeOfDayInterval range : getLstStartRanges()){
          // Every range, including the last, is followed by ", ".
          h.append( range.toString( "-" )).append( ", " );
       }
       h.append( StringUtil.EOL );
       h.append( "#          API Max - " ).append( constraint.getMaxAllowableApi() ).append( StringUtil.EOL );
       h.append( "#         Wind Max - " ).append( constraint.getMaxAllowableWindSpeed() ).append( StringUtil.EOL );
       h.append( StringUtil.EOL );

       h.append( "VERSION; " ).append( 3 ).append( ';' ).append( StringUtil.EOL );
       h.append( StringUtil.EOL );
       h.append(  " SRC-CAT; [put list of catalogs here, eg: My Catalog, VLA];").append( StringUtil.EOL );
       h.append( "HDWR-CAT; [put list of catalogs here, eg: Favorite Lines, NRAO Defaults];").append( StringUtil.EOL );
       h.append( StringUtil.EOL );
       appendSchedBlockLine( h );
       h.append( StringUtil.EOL );

       return h;
    }

    private void appendSchedBlockLine(StringBuilder s) {
       final String DELIM = "; ";

       // Any type other than DYNAMIC is written as Fixed and uses the fixed start time.
       boolean isDynamic = getType().equals( SchedulingType.DYNAMIC );

       EvlaPointingPosition telePtg = getAssumedTelescopePointing();
       EnvironmentalConstraints env = getEnvironmentalConstraints();
       SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
       SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss.SSS");
       // Both formatters use UTC, so the output does not depend on the JVM's default time zone.
       dateFormatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
       timeFormatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

       final Date startDate = isDynamic ? getPreferredDateRange().getStart() : getFixedStartTime();
       String timeOfDayText;
       if (isDynamic) {
           StringBuilder b = new StringBuilder();
           for (TimeOfDayInterval lstStartRange :
                getLstStartRangesSortedAndCompressed()) {
               b.append( lstStartRange.toString( "-" ) ).append( ", " );
           }
           timeOfDayText = b.toString();
       } else {
           timeOfDayText = timeFormatter.format( startDate );
       }
       s.append( "SCHED-BLOCK" ).append( DELIM );
       s.append( getName() ).append( DELIM );
       s.append( isDynamic ? "Dynamic" : "Fixed" ).append( DELIM );
       s.append( getAuthorizedCount() ).append( DELIM );
       s.append( dateFormatter.format( startDate ) ).append( DELIM );
       s.append( timeOfDayText ).append( DELIM );
       s.append( getAntennaShadowThreshold() ).append( DELIM );
       // Uses the derived configuration, which is never null because it falls back to VLA_D.
       s.append( getAntennaShadowConfiguration().getCode() ).append( DELIM );
       // The getter returns a default position when none is set, so this is never null.
       s.append( telePtg.getLongitude().toUnits( ArcUnits.DEGREE ).doubleValue() ).append( DELIM );
       s.append( telePtg.getLatitude().toUnits( ArcUnits.DEGREE ).doubleValue() ).append( DELIM );
       s.append( env.getAvoidSunrise() ? "Y" : "N" ).append( DELIM );
       s.append( env.getAvoidSunset() ? "Y" : "N" ).append( DELIM );
       // Wind in m/s and API in degrees share one field, separated by a comma, for example
       // "w=5.0,p=10.0".
       s.append( "w=" ).append( env.getMaxAllowableWindSpeed().toUnits( LinearVelocityUnits.METERS_PER_SECOND ).doubleValue() ).append( ',' );
       s.append( "p=" ).append( env.getMaxAllowableApi().toUnits( ArcUnits.DEGREE ).doubleValue() ).append( DELIM );
       s.append( getCommentsToOperator() ).append( DELIM );
       s.append( StringUtil.EOL );
    }

    /**
     * Creates a new scheduling block populated with data from
     * the specified XML file.
     *
     * @param xmlFile the name of the text file containing XML
     * @return a new scheduling block containing data from the specified file
     * @throws JAXBException if the XML cannot be parsed
     * @throws XMLStreamException if the XML stream contains errors
     * @throws FileNotFoundException if the specified filename cannot be found
     */
    public static NormalSchedBlock fromXml(String xmlFile)
    throws JAXBException, XMLStreamException, FileNotFoundException {
        NormalSchedBlock newBlock = ModelUtility.getSharedInstance().getJaxbUtility()
                .xmlFileToObject(xmlFile, NormalSchedBlock.class);
        newBlock.updateAfterCreatedFromXml();
        return newBlock;
    }

    /**
     * Creates a new scheduling block populated with data from
     * the specified XML reader, typically an XML file.
     *
     * @param reader the reader that will deliver XML
     * @return a new scheduling block containing data from the specified input
     * @throws JAXBException if the XML cannot be parsed
     * @throws XMLStreamException if the XML stream contains errors
     */
    public static NormalSchedBlock fromXml(Reader reader)
    throws JAXBException, XMLStreamException {
        NormalSchedBlock newBlock = ModelUtility.getSharedInstance().getJaxbUtility()
                .readObjectAsXmlFrom(reader, NormalSchedBlock.class, null);
        newBlock.updateAfterCreatedFromXml();
        return newBlock;
    }

    private void updateAfterCreatedFromXml() throws JAXBException {
        // The order matters: scan resources are set up before refreshReceiversNeeded reads each
        // scan's resource. Listeners are attached before the counts are rebuilt, so the map and
        // the listeners start out consistent.
        testScansForResourceFromJaxb();
        recomputeTimeUsed();
        listenToScans();
        refreshReceiversNeeded();
    }

    /**
     * Sets up all scans with their resources when the resources are
     * defined by scan objects loaded from XML.
     * This method should be called after loading XML data from which
     * this scheduling block was created.
     *
     * @throws JAXBException
     */
    void testScansForResourceFromJaxb() throws JAXBException {
        scanSequence.testScansForResourceFromJaxb();
    }

    /**
     * Defines whether this scheduling block should track on scan boundaries.
     * @param trackOnScanBoundaries true to track on scan boundaries, false for
     * normal instrumental behavior
     */
    public void setScanBoundaryDopplerTracking(boolean trackOnScanBoundaries) {
        this.scanBoundaryDopplerTracking = trackOnScanBoundaries;
    }

    /**
     * Returns true if this sceduling block will track on scan boundaries.
     * @return true if doppler tracking between scans is enabled, else false
     */
    public boolean getScanBoundaryDopplerTracking() {
        return this.scanBoundaryDopplerTracking;
    }

    /**
     * Sets the minimum antenna shadow threshold to consider for execution.
     * The default is zero meters, i.e. no minimum.
     * @param shadowInMeters the amount of shadowing in meters
     */
    public void setAntennaShadowThreshold(double shadowInMeters) {
        this.shadowThresholdInMeters = shadowInMeters;
    }

    /**
     * Returns the current minimum acceptable antenna shadow threshold setting.
     * @return the threshold in meters
     */
    public double getAntennaShadowThreshold() {
        return this.shadowThresholdInMeters;
    }

    /**
     * Sets the antenna shadow configuration to use for this scheduling block.
     * If this is not set (is null), the antenna shadow configuration will be
     * taken from the program block.
     * @param newCfg the desired antenna shadow configuration
     */
    public void setAntennaShadowConfigurationChoice(TelescopeConfiguration newCfg) {
        this.shadowConfiguration = newCfg;
    }

    /**
     * Returns the antenna shadow configuration set for the scheduling block,
     * or null if it is not set.
     * @return null or the shadowing configuration
     */
    public TelescopeConfiguration getAntennaShadowConfigurationChoice() {
        return this.shadowConfiguration;
    }

    /**
     * Returns the antenna shadow configuration determined for this
     * scheduling block.
     * If this is not set, the antenna shadow configuration will be taken from
     * the associated program block's single selected configuration or
     * acceptable configuration that causes least impact. If there is no
     * configuration found, or the found configuration is of the ANY type,
     * the default TelescopeConfiguration.VLA_D will be returned.
     */
    public TelescopeConfiguration getAntennaShadowConfiguration() {
        // Picks the configuration in this order: an explicit choice, then the program block's only
        // acceptable configuration, then the lowest-scoring one after sorting. ANY or no result
        // becomes VLA_D. For example, with [VLA_C, VLA_CnB] the scores are 4 and 2, so VLA_CnB is
        // returned; an empty list gives VLA_D.
        TelescopeConfiguration tc = getAntennaShadowConfigurationChoice();
        if (null == tc) {
            ProgramBlock pb = getProgramBlock();
            if (null != pb) {
                List<TelescopeConfiguration> pbCfgs = pb.getAcceptableConfigurations();
                int pbCfgCount = pbCfgs.size();
                if (1 == pbCfgCount) {
                    tc = pbCfgs.get(0);
                } else if (pbCfgCount > 1) {
                    ArrayList<TelescopeConfiguration> sortedCfgs =
                            new ArrayList<TelescopeConfiguration>(pbCfgs);
                    Collections.sort(sortedCfgs, new ShadowingProblemMagnitudeComparator());
                    tc = sortedCfgs.get(0);
                }
            }
        }
        return ((null != tc) && !TelescopeConfiguration.ANY.equals(tc))
                ? tc : TelescopeConfiguration.VLA_D;
    }

    private static class ShadowingProblemMagnitudeComparator
    implements Comparator<TelescopeConfiguration> {
        public int compare(TelescopeConfiguration o1, TelescopeConfiguration o2) {
            // Subtraction cannot overflow because scores lie in 0..9. Sorting is ascending, so the
            // lowest score comes first.
            return quality(o1) - quality(o2);
        }
        private int quality(TelescopeConfiguration tc) {
            switch (tc) {
                case ANY : return 9;
                case VLA_D : return 9;
                case VLA_DtoA : return 8;
                case VLA_DnCtoD : return 7;
                case VLA_DnC : return 6;
                case VLA_CtoDnC : return 5;
                case VLA_C : return 4;
                case VLA_CtoCnB : return 3;
                case VLA_CnB : return 2;
                case VLA_CnBtoB : return 1;
                // Configurations not listed score 0 and therefore sort ahead of every listed one.
                default : return 0;
            }
        }
    }

    /**
     * Adds a listener for changes to the scan sequence.
     * This can be useful in following a cloned scheduling block.
     */
    public void addScanLoopListener(ScanLoopListener list) {
        scanSequence.addScanLoopListener(list);
    }

    /**
     * Removes the listener for changes to the scan sequence, previously added
     * via a call to {@link #addScanLoopListener}.
     * @param list the listener to be removed
     */
    public void removeScanLoopListener(ScanLoopListener list) {
        scanSequence.removeScanLoopListener(list);
    }

    /**
     * Removes all scan loop listeners.
     */
    public void clearScanLoopListeners() {
        scanSequence.clearScanLoopListeners();
    }

    /**
     * When a new element is added, tells this scheduling block to notice
     * the change.
     */
    public void elementAdded(
            SchedulingBlock parent,
            ScanLoop parentLoop, ScanLoopElement newElement, int idx) {
        // Counts the receivers of the whole added subtree first and then listens to it, so later
        // resource changes in that subtree reach this block.
        newElement.host(new ReceiverUpdater().setToAdd()); // Adjust the receiver band requirement counts.
        startListeningTo(newElement); // Listen to, and update on behalf of, the new element.
    }

    /**
     * Removes itself as a listener to the removed element.
     */
    public void elementRemoved(
            SchedulingBlock parent,
            ScanLoop parentLoop, ScanLoopElement formerElement, int idx) {
        // Subtracts the removed subtree's receivers and then detaches from it, so the removed
        // elements no longer change this block's counts.
        formerElement.host(new ReceiverUpdater().setToRemove()); // Adjust the receiver band requirement counts.
        stopListeningTo(formerElement); // No longer listening to, nor updating on behalf of, the element that was removed.
    }

    public void scanResourceReplaced(Scan scan, Resource oldResource, Resource newResource) {
        // The old resource's bands are removed before the new ones are added. When both resources
        // use the same band with a count of 1, the key is dropped and then restored to 1.
        removeReceiversOf(oldResource);
        addReceiversOf(newResource);
    }

    public void scanNowUsingResourceOfPriorScan(Scan scan) {
        // The scan's own resource no longer counts once it reuses the prior scan's resource,
        // matching the skip in ReceiverUpdater.
        removeReceiversOf(scan.getResource());
    }

    public void scanNowUsingOwnResource(Scan scan) {
        addReceiversOf(scan.getResource());
    }

    /**
     * Starts to listen to all scan loop elements contained within this
     * normal scheduling block, notifying itself of the need
     * for an update whenever any object changes in any way.
     */
    public void listenToScans() {
        // Hosting the visitor on the root registers this block on the root loop and on every
        // nested loop and scan.
        startListeningTo(scanSequence);
    }

    /**
     * Stops listening to each scan and scan loop contained within this
     * normal scheduling block, while still listening to the root scan loop.
     * This method is for use when changes need to be made as a group
     * in order to avoid update storms.
     */
    public void stopListeningToScans() {
        // Detaching walks the whole tree, including the root. Re-adding this block to the root
        // alone keeps add and remove events from the root loop while nested elements stay silent
        // until listenToScans is called.
        stopListeningTo(scanSequence); // Stop listening to contained objects.
        scanSequence.addScanLoopListener(this);
    }

    /**
     * Initiates listening to an element subtree including possibly itself.
     * @param sle
     */
    private void startListeningTo(ScanLoopElement sle) {
        if (sle != null) {
            sle.host(new ListenerUpdater().startListening());
        }
    }

    /**
     * Stops listening to an element subtree including possibly itself.
     * @param sle
     */
    private void stopListeningTo(ScanLoopElement sle) {
        if (sle != null) {
            sle.host(new ListenerUpdater().stopListening());
        }
    }

    /**
     * Listens to or stops listening to scan loop element objects depending
     * on whether startListening or stopListening was called last.
     */
    private class ListenerUpdater implements ScanLoopElementVisitor {

        private boolean doListen = true;

        ListenerUpdater() {}

        ListenerUpdater startListening() {
            doListen = true;
            return this;
        }

        ListenerUpdater stopListening() {
            doListen = false;
            return this;
        }

        public void visit(Scan scan) {
            if (doListen) {
                scan.addScanListener(NormalSchedBlock.this);
                LOG.debug("SB " + getId() + ": now listening to scan '"
                    + scan.getName() + "' " + scan.getId());
            } else {
                scan.removeScanListener(NormalSchedBlock.this);
                LOG.debug("SB " + getId() + ": stopped listening to scan '"
                    + scan.getName() + "' " + scan.getId());
            }
        }
        public void visit(ScanLoop loop) {
            if (doListen) {
                loop.addScanLoopListener(NormalSchedBlock.this);
                LOG.debug("SB " + getId() + ": now listening to loop '"
                    + loop.getName() + "' " + loop.getId());
            } else {
                loop.removeScanLoopListener(NormalSchedBlock.this);
                LOG.debug("SB " + getId() + ": stopped listening to loop '"
                    + loop.getName() + "' " + loop.getId());
            }
        }
        public boolean isDone() { return false; }
    }

    public void host(SchedulingBlockVisitor visitor) {
        visitor.visitNormalSchedBlock(this);
    }

    public void host(ScanLoopElementVisitor visitor) {
        scanSequence.host(visitor);
    }

    @Override
    public NormalSchedBlock clone() {
        return (NormalSchedBlock) super.clone();
    }

    /**
     * {@inheritDoc}
     */
    public NormalSchedBlock cloneWithoutPrerequisites() {
        NormalSchedBlock clone = null;

        try {
            clone = (NormalSchedBlock) super.cloneWithoutPrerequisites();

            // The clone gets its own empty lists, so it shares no list with this block. They stay
            // empty until a sync is run on the clone.
            clone.setSourceList(new ArrayList<Source>());
            clone.setResourceList(new ArrayList<Resource>());

            // The scan sequence is cloned for, and attached to, the new block rather than shared.
            clone.scanSequence = scanSequence.cloneFor(clone);

            clone.setAssumedStart(this.getAssumedStart());
            
            if (assumedTelescopePointing != null) {
                clone.assumedTelescopePointing = assumedTelescopePointing.clone();
            }

            return clone;
        } catch (Exception ex) {
            // Any checked failure during cloning surfaces as an unchecked RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Checks for sameness to another object, returning true only if the
     * parent class considers them equal and they have the same comments,
     * shadow settings, assumed start, assumed pointing and scan sequence.
     * @param o another object
     * @return true if equal, else false
     * @see #hashCode
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (! super.equals(o)) return false;
        // The cast relies on super.equals returning false for objects of other classes.
        NormalSchedBlock other = (NormalSchedBlock) o;

        // Comments are never null because the setter stores "" in place of null. Sources,
        // resources and Doppler tracking are not compared, and hashCode uses the same field set.
        if (!other.getCommentsToOperator().equals(this.getCommentsToOperator())) {
            return false;
        }
        if (other.getAntennaShadowThreshold() != this.getAntennaShadowThreshold()) {
            return false;
        }
        if (! ObjectUtility.objectsAreEqual(other.getAssumedStart(), this.getAssumedStart())) {
            return false;
        }
        // Compares the raw fields, so an unset pointing is not equal to an explicitly set default
        // position, even though both getters return equal values.
        if (! ObjectUtility.objectsAreEqual(this.assumedTelescopePointing, other.assumedTelescopePointing)) {
            return false;
        }
        if (! ObjectUtility.objectsAreEqual(this.getAntennaShadowConfigurationChoice(), other.getAntennaShadowConfigurationChoice())) {
            return false;
        }
        if (! other.scanSequence.equals(this.scanSequence)) {
            return false;
        }

        return true;
    }

    /**
     * Calculates a hash value that is consistent with the {@link #equals}
     * test.
     * In theory, if two objects have the same hash value, but fail the
     * equals test, and if they are used as keys within a hashing scheme
     * the algorithm should call the equals test to distiguish between the
     * two objects.
     * @return this object's hash value
     * @see #equals
     */
    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, each step multiplied by 37, so equal blocks
        // hash alike.
        int result = 37 * super.hashCode();
        result = 37 * result + getCommentsToOperator().hashCode();
        result = 37 * result + (new Double(getAntennaShadowThreshold()).hashCode());
        result = 37 * result + ObjectUtility.hashCode(getAssumedStart());
        result = 37 * result + ObjectUtility.hashCode(this.assumedTelescopePointing);
        result = 37 * result + ObjectUtility.hashCode(this.getAntennaShadowConfigurationChoice());
        result = 37 * result + scanSequence.hashCode();
        return result;
    }
}
