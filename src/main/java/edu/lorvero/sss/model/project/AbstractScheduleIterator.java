package edu.lorvero.sss.model.project;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.JulianDate;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanLoop;
import edu.lorvero.sss.model.project.scan.ScanLoopElement;
import edu.lorvero.sss.model.project.scan.ScanTimeSpecification;
import edu.lorvero.sss.model.project.scan.TippingOrder;
import edu.lorvero.sss.model.project.scan.TippingScan;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.TelescopeType;
import edu.lorvero.sss.model.resource.evla.EvlaPointingPosition;
import edu.lorvero.sss.model.resource.evla.EvlaTelescopeMotionSimulator;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.util.SourceNotFoundException;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.ValidationFailure;
import edu.lorvero.sss.validation.ValidationManager;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A class that allows a developer to concentrate on processing Scans in a
 * SchedulingBlock.  The developer must add code to the protected action methods
 * if the default behavior is not sufficient.
 *
 * <p>
 * beforeIteratingAction is called once before the first Scan.  For each Scan
 * the call order is:
 * </p>
 *
 * <ul>
 *   <li> beforeFirstScanAction (first Scan only) </li>
 *   <li> beforeLastScanAction (last Scan only) </li>
 *   <li> beforeScanAction </li>
 *   <li> scanAction </li>
 *   <li> afterScanAction </li>
 *   <li> afterLastScanAction (last Scan only) </li>
 *   <li> afterFirstScanAction (first Scan only) </li>
 * </ul>
 *
 * <p>
 * Nested ScanLoops are wrapped by beforeScanLoopAction and afterScanLoopAction.
 * </p>
 */
@Deprecated
public class AbstractScheduleIterator {
    // keeps one object overall:
    protected static final EarthPosition EVLA_LOCATION =
        TelescopeType.EVLA.getLocation();
    /**
     * Shared by every instance. Each conversion first calls setSolarTime on it, so its value
     * between calls means nothing and it must be set immediately before any use.
     */
    protected static final LocalSiderealTime EVLA_LST = new LocalSiderealTime();
    
    // "elevation range and rate" time for subreflector
    // Approximate time to slew sub-reflector is 20 s (take a conservative value in case
    // of larger elevation range: 90 -> 20 -> 90
    protected static final TimeDuration SUBREFLECTOR_SLEW = new TimeDuration("20.0", TimeUnits.SECOND);
    
    /** The telescope motion simulator use by this iterator. */
    protected EvlaTelescopeMotionSimulator sim = new EvlaTelescopeMotionSimulator();
    
    /** The current Scan number as scans are iterated over. */
    protected int currentScanNumber = 1;
    
    /** The total number of Scans in a SchedulingBlock. */
    protected int scanCount = 0;

    /** The scheduling block's guess/recommended start time. */
    protected Date sbStart = null;

    /** The current Scan's start time as scans are iterated over. */
    protected JulianDate startMjd = null;

    /** The current Scan's end time as scans are iterated over. */
    protected JulianDate endMjd = null;

    /** The total time of a scheduling block from start to finish. */
    protected TimeDuration totalDuration = null;

    /** Time taken to slew between scans. */
    protected TimeDuration slewTime = null;

    /** Previous receiver band observed with */
    private ReceiverBand prevScanBand = null;

    /** Whether this is a dynamically scheduled SB */
    protected boolean dynamicSched;

    /**
     * Set once any ON_SOURCE_UT or ON_SOURCE_SIDEREAL scan is processed, and cleared at the start
     * of each iteration over a normal block.
     */
    protected boolean foundTimeOnSourceScan = false; 

    /** Object that performs our validation checks. */
    private ValidationManager validator = new ValidationManager();

    /** List of validation fail’s encountered during the iteration process. */
    private List<ValidationFailure> validationFailures = new ArrayList<ValidationFailure>();

    /** Purpose of validation. */
    private ValidationPurpose validationPurpose = ValidationPurpose.CERTIFY_READY_TO_USE;

    /**
     * True when validation reported any ERROR or FATAL failure, in which case no scans are
     * iterated.
     */
    protected boolean errorsExist = false;

    /**
     * True when validation reported a failure of any other severity. Warnings never stop
     * iteration.
     */
    protected boolean warningsExist = false;
    
    /** Should the SchedulingBlock this object iterates over be validated? */
    private boolean validateSB = true;

    /**
     * Reflects the most recent iterateOverSchedulingBlock call that got past the null and manual
     * check. It is always false when validation is turned off.
     */
    public boolean hasValidationErrors() {
        return errorsExist;
    }
    
    public boolean hasValidationWarnings() {
        return warningsExist;
    }
    
    /**
     * This is the live list, not a copy. It is cleared at the start of each iteration, so a caller
     * holding it sees it change.
     */
    public List<ValidationFailure> getValidationFailures() {
        return validationFailures;
    }
    
    public boolean getValidatesSchedulingBlock() {
        return validateSB;
    }
    
    /**
     * With false, no validation runs, errorsExist stays false, and scans are iterated even for a
     * block that would fail validation.
     */
    public void setValidatesSchedulingBlock(boolean v) {
        validateSB = v;
    }
    
    public ValidationPurpose getValidationPurpose() {
        return validationPurpose;
    }

    /**
     * Null is rejected so that validate always receives a purpose.
     */
    public void setValidationPurpose(ValidationPurpose validationPurpose) {
        if(validationPurpose == null)
            throw new IllegalArgumentException("Cannot use a null ValidationPurpose.");
        this.validationPurpose = validationPurpose;
    }

    public ValidationManager getValidationManager() {
        return validator;
    }
    
    /**
     * Returns a clone so callers cannot alter the running total. Before any iteration an empty
     * duration is returned.
     */
    public TimeDuration getScheduleDuration() {
        return (totalDuration != null ? totalDuration.clone() : new TimeDuration());
    }
    
    /**
     * Iterate over the the Scans in the provided SchedulingBlocks using the
     * assumption that the current JulianDate is the requested start of the
     * schedule.
     *
     * @param sb The SchedulingBlock who's Scans will be iterated over.
     *
     * @throws IllegalArgumentException If a Scan does not have a coordinate
     * position set for it.
     * @throws CoordinateConversionException If coordinate information for a
     * scan cannot be converted to horizontal coordinates.
     * @throws SourceNotFoundException If this method can't find a source
     * for a given scan.
     */
    public void iterateOverSchedulingBlock(SchedulingBlock sb)
    throws IllegalArgumentException, CoordinateConversionException, SourceNotFoundException {
        // Use the current time for a start time.
        iterateOverSchedulingBlock(sb, new JulianDate());
    }

    /**
     * Iterate over the the Scans in the provided SchedulingBlocks using the
     * assumption that the specified JulianDate is the requested start of the
     * schedule.
     *
     * @param sb The SchedulingBlock who's Scans will be iterated over.
     * @param startTime The time to assume as the requested start time of the
     * SchedulingBlock if it is not fixed.
     *
     * @throws IllegalArgumentException If a Scan does not have a coordinate
     * position set for it.
     * @throws CoordinateConversionException If coordinate information for a
     * scan cannot be converted to horizontal coordinates.
     * @throws SourceNotFoundException If this method can't find a source
     * for a given scan.
     */
    public void iterateOverSchedulingBlock(
        SchedulingBlock sb, JulianDate startTime)
    throws IllegalArgumentException, CoordinateConversionException, SourceNotFoundException {
        // oddly, we don't do anything with manual SBs.
        if(sb == null || sb.isManual()) {
            // Returning here leaves the flags and failure list from any previous call untouched.
            return;
        }
        
        // We probably won't get a lot of re-use, but reset these just in case.
        warningsExist = false;
        // Reset before validating so that results from a previously iterated block do not leak
        // into this one.
        errorsExist = false;
        validationFailures.clear();
        
        if (getValidatesSchedulingBlock()) {
            // Validate the SchedulingBlock
            validator.validate(sb, validationPurpose);

            // Every failure is kept. Only ERROR and FATAL block iteration; all other severities,
            // including null, count as warnings.
            for(ValidationFailure f : validator.getFailures()) {
                FailureSeverity severity = f.getSeverity();
                if(FailureSeverity.ERROR.equals(severity) || FailureSeverity.FATAL.equals(severity)) {
                    errorsExist = true;
                    
                } else {
                    warningsExist = true;
                }
    
                validationFailures.add(f);
            }
        }

        // Past this check the block is cast to NormalSchedBlock, and any other type throws
        // ClassCastException.
        if(!errorsExist) {
            //
            // We only support NORMAL SBs in this class.
            //
            NormalSchedBlock sbNorm = (NormalSchedBlock) sb;

            // Initialize settings for this iteration.  Note we're building a
            // simulator each iteration.  If we run into problems maybe we
            // should be storing off the initial telescope state and then using
            // that as a starting point for iteration.  Something to consider.
    
            ScanLoop loop = sbNorm.getScanLoop();
            currentScanNumber = 1;
            // The total must be known up front so iterateOverScan can tell which scan is last.
            // countScans must therefore walk loops exactly as iterateOverScanLoop does.
            scanCount = countScans(loop);
            
            // presumably, if dynamic, we were provided with a start time. So
            // just reset this in case we're being reused to iterate over a differnet
            // SchedulingBlock
            dynamicSched = sb.mayBeScheduledDynamically();
            endMjd = null;
            totalDuration = new TimeDuration();
            slewTime = null;
            // Null makes the first scan count as a band change, so its slew time is raised to at
            // least SUBREFLECTOR_SLEW.
            prevScanBand = null;
            
            // A fresh simulator per call, so antenna state from a previous block does not carry
            // over.
            sim = new EvlaTelescopeMotionSimulator();
            
            foundTimeOnSourceScan = false;
            
            // Only a dynamically schedulable block uses startTime. A fixed block always starts at
            // its fixed start time and ignores the argument.
            if (dynamicSched) {
                if (startTime != null) {
                    startMjd = startTime.clone();
                } else {
                    // the "default" start time is the scheduling blocks
                    // calculation + any prior executions:
                    startMjd = new JulianDate(sb.calculateDefaultStartTime());
                }
            } else {
                // use it's fixed start time:
                startMjd = new JulianDate(sb.getFixedStartTime());
            }
            // sbStart keeps the block's start, while startMjd is advanced scan by scan.
            sbStart = startMjd.toDate();
    
            EvlaPointingPosition initialAntennaPos = sbNorm.getAssumedTelescopePointing();
    
            // these are expected to be in horizontal coordinates!
            Angle az = initialAntennaPos.getLongitude();
            // In horizontal coordinates longitude is azimuth and latitude is elevation. Other
            // systems are converted below.
            Angle el = initialAntennaPos.getLatitude();

            // check if we need to do a conversion.
            if(initialAntennaPos.getCoordinateSystem() != CelestialCoordinateSystem.HORIZONTAL) {
                // Go from whatever coordinate system to horizontal.
                Date startDate = startMjd.toDate();
                // The shared LST must be set to the block start before the conversion reads it.
                EVLA_LST.setSolarTime(startDate);
    
                SkyPosition horPos = initialAntennaPos.toSkyPosition().toPosition(
                    CelestialCoordinateSystem.HORIZONTAL, Epoch.J2000,
                    EVLA_LOCATION, EVLA_LST);
    
                // convert horizontal to azimuth and elevation!
                az = horPos.getLongitude(startDate).toAngle();
                el = horPos.getLatitude(startDate).toAngle();
            }
    
            // prime the telescope motion simulator with the first scan's
            // starting position.
            sim.setCurrentAntennaAzimuth(az);
            // Every slew is measured from the simulator's current pointing, so it must begin at
            // the assumed telescope pointing.
            sim.setCurrentAntennaElevation(el);
            
            // Called once per block, after all iteration state is reset and only when validation
            // found no errors.
            beforeIteratingAction();
            
            iterateOverScanLoop(loop);
        }
    }
  
    /**
     * Iterate over the Scans, and ScanLoop's, of a ScanLoop in a depth-first manner.
     *
     * @param loop A ScanLoop who's Scans will be iterated over.
     *
     * @throws IllegalArgumentException If a Scan does not have a coordinate
     * position set for it.
     * @throws CoordinateConversionException If coordinate information for a
     * scan cannot be converted to horizontal coordinates.
     */
    private void iterateOverScanLoop(ScanLoop loop)
    throws IllegalArgumentException, CoordinateConversionException, SourceNotFoundException {
        List<ScanLoopElement> elements = loop.getElements();
        int i=0;

        // An empty loop yields no scans and no hooks, which matches countScans.
        if(!elements.isEmpty()) {
            // Interate over each loop iteration:
            for(i=0; i<loop.getIterationCount(); i++) {
                // iterate over each element in this loop:
                for(ScanLoopElement e : elements) {
                    // Nested loops are walked depth-first. Their hooks receive the enclosing
                    // loop's iteration index.
                    if(e instanceof ScanLoop) {
                        beforeScanLoopAction((ScanLoop) e, i);
                        iterateOverScanLoop((ScanLoop) e);
                        afterScanLoopAction((ScanLoop) e, i);
        
                    } else {
                        iterateOverScan((Scan) e, i);
                    }
                }
            }
            
            //
            // Here we need to deal with the fact than a balance scan begins
            // an Scan Loop it this is thus the starting Scan was bracketed by
            // the Scan Loop (therefore this Scan simply gets iterated upon
            // once.
            //
            if(loop.getBracketed()) {
                // Balanced scan, iterate over the first element alone.
                ScanLoopElement e = elements.get(0);
                // After the loop above, i equals getIterationCount(), so the bracketing pass hands
                // that value to the hooks. With 3 iterations they see 0, 1, 2 and then 3.
                if(e instanceof ScanLoop) {
                    beforeScanLoopAction((ScanLoop) e, i);
                    iterateOverScanLoop((ScanLoop) e);
                    afterScanLoopAction((ScanLoop) e, i);
                } else {
                    iterateOverScan((Scan) e, i);
                }
            }
        }

    }

    /**
     * Determines the start, end and slew time of a single Scan and then calls
     * the scan actions for it.
     *
     * @param scan The Scan to process.
     * @param i The iteration count of the enclosing ScanLoop.
     */
    private void iterateOverScan(Scan scan, int i)
    throws IllegalArgumentException, CoordinateConversionException, SourceNotFoundException {
        endMjd = null;
        // True for the first scan of a block because no band has been seen yet.
        boolean bandsChanged = prevScanBand == null;
        
        Resource r = scan.getResource();
        Set<ReceiverBand> bands = null;
        if (r != null)
            bands = r.getAntennaElectronics().getActiveReceivers();

        // Only the first band the set's iterator yields is compared. A scan with no resource or no
        // active receivers leaves prevScanBand unchanged, and counts as a change only if no band
        // was seen before.
        if (bands != null && !bands.isEmpty()) {
            ReceiverBand band = bands.iterator().next();
            bandsChanged = !band.equals(prevScanBand);
            prevScanBand = band;
        }
        
        // Get the new position Inorder to perform the subsequent validation.
        Date startDate = startMjd.toDate();
        
        // The position is taken at the scan's start time. getStartPosition throws for a missing
        // source or a position not valid at that time.
        SkyPosition pos = getStartPosition(scan, startDate);
        if (pos == null) {
            throw new IllegalArgumentException("Scan '" + scan.getName()
                    + "' does not have a source position specified.");
        }
        if (!pos.isValidFor(startDate)) {
            throw new IllegalArgumentException("Scan '" + scan.getName()
                    + "' has position information that is not valid at its start time of " + startDate + ".");
        }

        // Stays null unless the scan has a fixed duration; only then is the slew capped.
        TimeDuration maxSlewTime = null;
        ScanTimeSpecification timeSpec = scan.getTimeSpec();
        switch(timeSpec.getTimeType()) {
        // The end comes straight from the specification, and the scan's start plays no part in it.
        case STOP_UT:
            // Stop ut...
            endMjd = new JulianDate(timeSpec.getTime());
            break;

        case STOP_LST:
            // Stop lst...
            LocalSiderealTime lstDateTime = new LocalSiderealTime(startMjd);
            // The end is when the sidereal clock, counting from this scan's start, reaches the
            // requested LST.
            lstDateTime.advanceTo(timeSpec.getLst());
            endMjd = lstDateTime.toJulianDate();
            break;

        case DURATION_SIDEREAL:
        case DURATION_UT:
            // Duration...
            TimeDuration dur = timeSpec.getDuration();
            if(timeSpec.isSiderealTime()) {
                // Sidereal durations are turned into solar time before being added to a solar
                // JulianDate.
                dur = LocalSiderealTime.siderealToSolar(dur);
            }
            // For a fixed duration the slew happens inside the scan, so the duration also caps the
            // slew time passed to moveTo.
            endMjd = startMjd.clone().add(dur);
            // if we're doing a fixed time scan, then this also serves as a max
            // slew time:
            maxSlewTime = dur;
            break;

        case ON_SOURCE_SIDEREAL:
        case ON_SOURCE_UT:
            foundTimeOnSourceScan = true;

            TimeDuration onSrc = timeSpec.getDuration();
            
            if(timeSpec.isSiderealTime()) {
                onSrc = LocalSiderealTime.siderealToSolar(onSrc);
            }
            
            // need to calculate slew time in order to determine end time.  But this
            // is a fib at this point.  And to determine slew time I need to have current
            // posn.  just grab it, calc duration, and reset it before calling
            // sim.moveTo below.
            Angle currAz = sim.getCurrentAntennaAzimuth();
            // The slew here only serves to fix the end time. Pointing is saved now and restored
            // after the probe, so the real moveTo below starts from the same place.
            Angle currEl = sim.getCurrentAntennaElevation();
            
            // get the new begin position - before the slew time is added
            EVLA_LST.setSolarTime(startDate);
            SkyPosition horPos = pos.toPosition(
                CelestialCoordinateSystem.HORIZONTAL, Epoch.J2000,
                EVLA_LOCATION, EVLA_LST);
            
            Longitude az = horPos.getLongitude(startDate);
            Latitude el = horPos.getLatitude(startDate);
            
            // Start and end are the same point, so the result is the time needed to reach the
            // source from the current pointing.
            slewTime = sim.moveTo(az, el, az, el, scan.getAntennaWrap(),
                    scan.getAllowOverTheTop());
            
            // After a band change the slew takes at least SUBREFLECTOR_SLEW. With 10 min on source
            // and a 12 s slew, the end becomes start plus 10 min 20 s; a 45 s slew stays 45 s.
            if ( bandsChanged && slewTime.compareTo(SUBREFLECTOR_SLEW) < 0 ) {
                slewTime = SUBREFLECTOR_SLEW.clone();
            }
            
            // set the new end time by adding the specfied time (min on source time for this
            // scan) and the slew time 
            endMjd = startMjd.clone().add(onSrc).add(slewTime);
            
            // Restore the saved pointing, since only the end time uses the probe's result.
            sim.setCurrentAntennaAzimuth(currAz);
            sim.setCurrentAntennaElevation(currEl);
            
            break;
            
        default:
            // START times are not supported.
            throw new UnsupportedOperationException(
                    "This class does not support START times for scans!");
        }
        
        // get the new end position. hopefully after the end time is added -- this
        // will be the new sim's starting position
        Date endDate = endMjd.toDate();
        // The shared LST is reset to the scan start because the start position is converted at
        // startDate.
        EVLA_LST.setSolarTime(startDate);
        SkyPosition horPos = pos.toPosition(
            CelestialCoordinateSystem.HORIZONTAL, Epoch.J2000,
            EVLA_LOCATION, EVLA_LST);
        
        Longitude az = horPos.getLongitude(startDate);
        // The end position below is converted with its own LST built from endMjd, not with the
        // shared one.
        Latitude el = horPos.getLatitude(startDate);
        
        // First find the subsequent position
        SkyPosition horPosEnd = getEndPosition(scan, endDate)
                .toPosition(CelestialCoordinateSystem.HORIZONTAL, Epoch.J2000,
                EVLA_LOCATION, new LocalSiderealTime(endMjd));

        // This move leaves the simulator at the end position, which the next scan slews from. The
        // slewTime left here is what the hooks see.
        slewTime = sim.moveTo(az, el,
                horPosEnd.getLongitude(endDate),
                horPosEnd.getLatitude(endDate), scan.getAntennaWrap(),
                scan.getAllowOverTheTop(), maxSlewTime);

        // The same floor as above, applied again because moveTo returned a fresh value.
        if ( bandsChanged && slewTime.compareTo(SUBREFLECTOR_SLEW) < 0 ) {
            slewTime = SUBREFLECTOR_SLEW.clone();
        }
            

        // For on-source scans the interval includes the slew, since their end already contains it.
        // For duration and stop scans the slew lies inside the interval.
        totalDuration.add(startMjd.timeBetween(endMjd));

        // Take apporpriate actions!
        if(currentScanNumber == 1) {
            beforeFirstScanAction(scan);
        }

        if(currentScanNumber == scanCount) {
            beforeLastScanAction(scan);
        }

        beforeScanAction(scan, i);
        scanAction(scan, i);
        afterScanAction(scan, i);

        if(currentScanNumber == scanCount) {
            afterLastScanAction(scan);
        }

        if(currentScanNumber == 1) {
            afterFirstScanAction(scan);
        }

        // move time along
        startMjd = endMjd;
        currentScanNumber++;
    }

    /**
     * Must count exactly the scans iterateOverScanLoop visits. For 2 iterations over a scan and a
     * nested loop of 3 iterations with 2 scans, bracketed, the count is 2 + 6*2 + 1 = 15.
     */
    private int countScans(ScanLoop loop) {
        int count = 0;
        int iterations = loop.getIterationCount();
        List<ScanLoopElement> loopElements = loop.getElements();

        if(loopElements.size() > 0) {
            // For every scan within the loop, multiply it's count with the
            // loop's iteration count.
            for(ScanLoopElement e : loopElements) {
                count += (e instanceof ScanLoop ?
                        countScans((ScanLoop) e) * iterations : iterations);
            }

            // Need to deal with the fact than a balance scan begins an Scan
            // Loop it this is thus the starting Scan was bracketed by the Scan
            // Loop (therefore this Scan simply gets iterated upon once.
            if(loop.getBracketed()) {
                ScanLoopElement firstElement = loopElements.get(0);
                count += (firstElement instanceof ScanLoop ?
                        countScans((ScanLoop) firstElement) : 1);
            }
        }

        return count;
    }
    
    /**
     * For TIPPING scans the position is horizontal, with azimuth from the scan and elevation 55.0
     * for HIGH_TO_LOW, otherwise 19.5. Other modes use the source at dateTime. A missing source
     * throws SourceNotFoundException, and a position not valid then throws
     * IllegalArgumentException.
     */
    protected SkyPosition getStartPosition(Scan scan, Date dateTime)
            throws SourceNotFoundException {
        SkyPosition pos = null;
        switch (scan.getMode()) {
            case TIPPING:
                // A scan in TIPPING mode must be a TippingScan, otherwise this cast fails.
                TippingScan tip = (TippingScan) scan;
                pos = new SimpleSkyPosition(
                        CelestialCoordinateSystem.HORIZONTAL, Epoch.J2000);
                // start position of a tip is based on the order:
                ((SimpleSkyPosition) pos).setLatitude(
                        new Latitude(
                        tip.getOrder().equals(TippingOrder.HIGH_TO_LOW) ? "55.0" : "19.5"));
                ((SimpleSkyPosition) pos).setLongitude(
                        new Longitude(tip.getAzimuth()));
                break;
            default:
                Source src = scan.getSource(dateTime);
                if (src == null) {
                    throw new SourceNotFoundException("Scan '"
                            + scan.getName() + "' does not have a source specified.");
                }
                pos = src.getPosition();
                if (!pos.isValidFor(dateTime)) {
                    throw new IllegalArgumentException("Scan '" + scan.getName()
                            + "' does not have valid position information for time: "
                            + dateTime);
                }
                break;
        }
        return pos;
    }
    
    /**
     * Mirrors getStartPosition with the tipping elevations swapped. The source is looked up at the
     * end time and may differ from the one used at the start.
     */
    protected SkyPosition getEndPosition(Scan scan, Date dateTime)
            throws SourceNotFoundException {
        SkyPosition pos = null;
        switch (scan.getMode()) {
            case TIPPING:
                TippingScan tip = (TippingScan) scan;
                pos = new SimpleSkyPosition(
                        CelestialCoordinateSystem.HORIZONTAL, Epoch.J2000);
                // end position of a tip is based on the order (opposite of the start):
                ((SimpleSkyPosition) pos).setLatitude(
                        new Latitude(
                        tip.getOrder().equals(TippingOrder.HIGH_TO_LOW) ? "19.5" : "55.0"));
                ((SimpleSkyPosition) pos).setLongitude(
                        new Longitude(tip.getAzimuth()));
                break;
            default:
                Source src = scan.getSource(dateTime);
                if (src == null) {
                    throw new SourceNotFoundException("Scan '"
                            + scan.getName() + "' does not have a source specified.");
                }
                pos = src.getPosition();
                if (!pos.isValidFor(dateTime)) {
                    throw new IllegalArgumentException("Scan '" + scan.getName()
                            + "' does not have valid position information for time: "
                            + dateTime);
                }
                break;
        }
        return pos;
    }

    //
    // The following methods get called during iteration.  The variants with an
    // iteration argument delegate to the variants without one.
    //

    /**
     * Method called before a nested ScanLoop is iterated over.
     *
     * @param scan the new ScanLoop
     * @param iteration The iteration count of the enclosing ScanLoop
     */
    protected void beforeScanLoopAction(ScanLoop scan, int iteration) {
        // Call the specific iteration method.
        beforeScanLoopAction(scan);
    }

    /**
     * Method called after the last ScanLoop element of a nested ScanLoop
     * is iterated over.
     *
     * @param scan the new ScanLoop.
     * @param iteration The iteration count of the enclosing ScanLoop
     */
    protected void afterScanLoopAction(ScanLoop scan, int iteration) {
        // Call the specific iteration method.
        afterScanLoopAction(scan);
    }

    /**
     * Method called before a new Scan has been encountered.  The order of
     * this method is also defined before scanAction is called.
     *
     * @param scan the Scan about to be iterated to.
     * @param iteration the current iteration count for Scan.
     */
    protected void beforeScanAction(Scan scan, int iteration) {
        // Call the specific iteration method.
        beforeScanAction(scan);
    }

    /**
     * Method called after a Scan's start and end time have been determined.
     *
     * @param scan The Scan that's be reached.
     * @param iteration The iteration count of the Scan
     */
    protected void scanAction(Scan scan, int iteration) {
        // Call the specific iteration method.
        scanAction(scan);
    }

    /**
     * Method called after scanAction for a Scan.
     *
     * @param scan The Scan that's be reached.
     * @param iteration The iteration count of the Scan
     */
    protected void afterScanAction(Scan scan, int iteration) {
        // Call the specific iteration method.
        afterScanAction(scan);
    }

    //
    // The following are simply equivalent methods of the preceding action
    // methods with out the iteration arguments since, depending on the given
    // situation, they may not be needed.
    //

    /**
     * @see #beforeScanLoopAction(ScanLoop, int)
     */
    protected void beforeScanLoopAction(ScanLoop scan) {}

    /**
     * @see #afterScanLoopAction(ScanLoop, int)
     */
    protected void afterScanLoopAction(ScanLoop scan) {}

    /**
     * Called once per block before any scan, after the simulator is primed with the initial
     * pointing.
     */
    protected void beforeIteratingAction() {}
    
    protected void beforeFirstScanAction(Scan scan) {}

    protected void afterFirstScanAction(Scan scan) {}

    protected void beforeLastScanAction(Scan scan) {}

    protected void afterLastScanAction(Scan scan) {}

    /**
     * @see #beforeScanAction(Scan, int)
     */
    protected void beforeScanAction(Scan scan) {}

    /**
     * @see #scanAction(Scan, int)
     */
    protected void scanAction(Scan scan) {}

    /**
     * @see #afterScanAction(Scan, int)
     */
    protected void afterScanAction(Scan scan) {}

}
