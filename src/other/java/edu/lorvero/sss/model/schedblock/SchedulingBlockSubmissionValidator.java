/*
 * Validates a scheduling block for submission by listening to the events of a schedule iterator
 * that walks its scans, and relays each event to a list of downstream listeners. Each public
 * listener method first runs a package-private do* check, then forwards the same event unless a
 * fatal failure has been recorded. After a fatal failure, forwarding stops but the checks keep
 * collecting. A run starts with beforeIterating, which resets all failures and per-run flags and
 * checks the block as a whole; beforeScan for a scan reads flags that afterScan set for earlier
 * scans, so the checks rely on the iterator calling beforeScan and afterScan in order for every
 * scan. afterIterating adds a program-block time concern, and results are read through the two
 * failure-list getters once iteration is done.
 */
package edu.lorvero.sss.model.schedblock;

import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.JulianDate;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.project.ProgramBlock;
import edu.lorvero.sss.model.project.SchedulingBlock;
import edu.lorvero.sss.model.project.SchedulingStatus;
import edu.lorvero.sss.model.project.SchedulingType;
import edu.lorvero.sss.model.project.scan.OtfMosaicScan;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanIntent;
import edu.lorvero.sss.model.project.scan.ScanMode;
import edu.lorvero.sss.model.project.scan.ScanTimeSpecification;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.evla.EvlaTelescopeMotionSimulator;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.ValidationFailure;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

/**
 * A schedule iterator listener that validates a scheduling block for submission,
 * gathering the results as a series of ValidationFailures and passing each
 * iterator event on to its own listeners.
 */
public class 
    SchedulingBlockSubmissionValidator
    implements
          ScheduleIteratorListener<ObservationIteratorState>
{
    // Minimum recommended on-source time for pointing scans.
    private static final TimeDuration MIN_PTG_ON_SRC = new TimeDuration( "149.5", TimeUnits.SECOND );

    //
    // Instance variables
    //
    
    private final List<ValidationFailure> failures = new ArrayList<ValidationFailure>( );
    /**
     * Holds only the failures passed to addShadowingWarning; each of them is also in the main
     * failures list, so the two lists overlap.
     */
    private final List<ValidationFailure> shadowingWarnings = new ArrayList<ValidationFailure>( );
    /**
     * Three-state record of the timing kind of the first non-TIPPING scan: null until doBeforeScan
     * sees such a scan, then true if its timing is sidereal and false otherwise; later scans are
     * compared against it.
     */
    private Boolean foundScanWithSiderealTiming;

    /**
     * Set in doAfterScan once any INTERFEROMETRIC_POINTING scan finishes and never cleared within
     * a run, so every later scan counts as having reference pointing results available.
     */
    private boolean foundPtgScan;
    /**
     * Becomes true in doAfterScan after a scan carrying the DETERMINE_AUTOPHASE intent and stays
     * true for the rest of the run.
     */
    private boolean foundDeterminePhaseScan;
    /**
     * True once some finished scan carried its own non-null resource rather than reusing a prior
     * one; later scans that reuse a configuration do not clear it.
     */
    private boolean foundResrc;
    /**
     * Describes only the most recently finished scan: doAfterScan overwrites it for every scan, so
     * beforeScan of scan N sees the mode of scan N-1.
     */
    private boolean previousScanIsNonStandard;

    /** The list of listeners to notify of iterator events. */
    private final List<ScheduleIteratorListener<ObservationIteratorState>> 
        listeners = new ArrayList<ScheduleIteratorListener<ObservationIteratorState>>( );

    /** 
     * Determines if this listener will keep notifying listeners.  Starts out true and
     * is set to false by {@link #addFatalFailure(ValidationFailure)}; it is reset at the
     * start of {@link #beforeIterating(ObservationIteratorState)}.
     */
    private boolean soFarSoGood = true;
    
    
    //
    // Constructors
    //
    public SchedulingBlockSubmissionValidator( ) {
    }

    //
    // Instance methods
    //
    
    public void addFailure( final ValidationFailure f ) {
        // Null failures are dropped without any record.
        if (f != null) {
            getValidationFailures( ).add( f );
        }
    }

    /**
     * Adds the failure and stops notifying listeners of further iterator events.
     *
     * @param f the ValidationFailure to add.
     */
    public void addFatalFailure( final ValidationFailure f ) {
        // The failure is recorded before forwarding stops. The do* checks keep running afterwards,
        // so later failures are still collected, but no further event reaches downstream listeners
        // until the next beforeIterating.
        addFailure( f );
        stopTalkingToListeners( );
    }

    /**
     * The warning goes into both the shadowing list and, through addFailure, the main list.
     */
    public void addShadowingWarning( final ValidationFailure validationFailure ) {
        getShadowingWarnings( ).add( validationFailure );
        addFailure( validationFailure );
    }
    
    /**
     * @return a list of ValidationFailures that are warnings about shadowing.
     */
    public List<ValidationFailure> getShadowingWarnings( ) {
        return shadowingWarnings;
    }

    /**
     * @return the list of ValidationFailures
     */
    public List<ValidationFailure> getValidationFailures( ) {
        // The live list is returned, so callers see additions made by later events.
        return failures;
    }

    // 
    // Bridges to do each of the things
    //
    
    void doBeforeIterating( final ObservationIteratorState iteratorState ) throws ScheduleIteratorException {
        // first make sure things are fresh
        failures.clear( );
        // Clearing both lists and every flag lets one validator instance serve several runs;
        // results of an earlier run are discarded here, so callers must read them before the next
        // beforeIterating.
        shadowingWarnings.clear( );      
        // Forwarding is re-enabled only here, so a fatal failure from a previous run does not
        // silence listeners for this one.
        resumeTalkingToListeners( );

        // Null means no non-TIPPING scan has been seen yet, so the first such scan sets the
        // reference timing instead of being compared against it.
        foundScanWithSiderealTiming = null;
        previousScanIsNonStandard = false;
        foundPtgScan = false;
        foundDeterminePhaseScan = false;
        foundResrc = false;

        SchedulingBlock sb = iteratorState.getSchedulingBlock( );

        // can't have the scheduling block overlap with sunrise or sunset
        LocalSiderealTime lstStartTime = new LocalSiderealTime( iteratorState.getSchedBlockStart() );
        // The sunrise and sunset checks cover a single execution: the window starts at the block's
        // start LST and lasts for the block's cached time per execution.
        TimeDuration cachedTimePerExecution = sb.getCachedTimePerExecution();
        // The end is computed on a clone, so lstStartTime keeps the window's start while the
        // cached solar duration is added through addSolar.
        LocalSiderealTime lstEndTime = lstStartTime.clone().addSolar( cachedTimePerExecution );

        // The sunrise and sunset tests are independent, so a block touching both gets two ERROR
        // failures; neither is fatal, so listeners are still notified.
        if( ! sb.getEnvironmentalConstraints().avoidSunriseFits( lstStartTime, lstEndTime ) ) {
            String msg = "Scheduling Block overlapped with sunrise.";
            addFailure( new ValidationFailure( msg, msg, FailureSeverity.ERROR, sb, "", sb.getName( ) ) );
        }
        if( ! sb.getEnvironmentalConstraints().avoidSunsetFits( lstStartTime, lstEndTime ) ) {
            String msg = "Scheduling Block overlapped with sunset.";
            addFailure( new ValidationFailure( msg, msg, FailureSeverity.ERROR, sb, "", sb.getName( ) ) );
        }

        //
        // Also run the general scheduling block validation.
        //
        
        SchedulingBlockValidator sbv = new SchedulingBlockValidator( );
        // Results from the general validator are appended straight to the list, bypassing
        // addFailure and addFatalFailure, so none of them stop forwarding, whatever their
        // severity.
        failures.addAll( sbv.validate( sb, ValidationPurpose.CERTIFY_READY_TO_USE ) );
    }

   
    /**
     * Runs before each scan and reads the flags that doAfterScan left from earlier scans, so a
     * scan's own mode, resource and intents never satisfy its own requirements; for example, a
     * first scan that applies the last phase fails even if it carries the DETERMINE_AUTOPHASE
     * intent itself.
     */
    void doBeforeScan( final ObservationIteratorState iteratorState ) 
        throws ScheduleIteratorException 
    {
        Scan scan = iteratorState.getCurrentScan( );
        int currentScanNumber = iteratorState.getCurrentScanNumber( );

        //
        // A scan reusing a prior scan's hardware configuration needs a suitable prior scan.
        //
        if( scan.getUseResourceOfPriorScan( ) ) {
            // With no earlier scan having its own resource, which is always true for the first
            // scan, reusing a prior configuration is fatal.
            if( ! foundResrc ) {
                String msg =
                    new StringBuilder( ).append( "Scan '" ).
                                         append( scan.getName( ) ).
                                         append( "' (" ).
                                         append( currentScanNumber ).
                                         append( ")" ).       
                                         append( " has opted to use a previous scan's " ).
                                         append( "hardware configuration, however there is no " ).
                                         append( "previous scan with a hardware configuration." ).
                                         toString( );

                addFatalFailure( new ValidationFailure( msg, msg, FailureSeverity.ERROR, scan, "", scan.getName( ) ) );
            }
            else if( previousScanIsNonStandard ) {
                // Reached only when some earlier scan had a resource; here only the mode of the
                // immediately preceding scan decides.
                String msg =
                    new StringBuilder( ).append( "Scan '" ).
                                         append( scan.getName( ) ).
                                         append( "' (" ).
                                         append( currentScanNumber ).
                                         append( ")" ).
                                         append( " has opted to use a previous scan's " ).
                                         append( "hardware configuration, however the previous scan " ).
                                         append( "is not a Standard Observing scan." ).
                                         toString( );
                addFatalFailure( new ValidationFailure( msg, msg, FailureSeverity.ERROR, scan, "", scan.getName( ) ) );
            }
        }

        //
        // Stop time checks
        //
        ScanTimeSpecification spec = scan.getTimeSpec( );
        // Both stop-time checks below apply only when the scan's timing is given as a stop time,
        // and each can add its own fatal failure for the same scan.
        if( spec.isStopTime( ) ) {
            Date start = iteratorState.getScanStart( );
            Date end   = iteratorState.getScanEnd( );
            // Equal start and end times also fail, because the comparison uses >= 0.
            if( start.compareTo( end ) >= 0 ) {
                String msg =
                    "Scan '" + scan.getName( ) + "' (" + currentScanNumber + ")" +
                    " has specified a stop time that will be before its start time.";
                addFatalFailure( new ValidationFailure( msg, msg, FailureSeverity.ERROR, scan, "", scan.getName( ) ) );
             }

            //
            // Stop times are not allowed in dynamic scheduling blocks.
            //
            if( iteratorState.getNormalSchedBlock( ).
                              getType( ).
                              equals( SchedulingType.DYNAMIC ) ) 
            {
                // Checked independently of the ordering test above, so a dynamic block whose stop
                // time also precedes its start gets two fatal failures.
                String msg = 
                    new StringBuilder( ).append( "Scan '" ).
                                         append( scan.getName( ) ).
                                         append( "' (" ).
                                         append( currentScanNumber ).
                                         append( ")" ).
                                         append( " has specified a stop time. Stop times are not allowed " ).
                                         append( "in dynamically scheduled Scheduling Blocks." ).
                                         toString( );
                addFatalFailure( new ValidationFailure( msg, msg, FailureSeverity.ERROR, scan, "", scan.getName( ) ) );
            }
        }

        //
        // Warn when non-TIPPING scans mix sidereal and universal timing.
        //
        ScanMode mode = scan.getMode( );
        // TIPPING scans neither set nor get compared against the timing reference, and they also
        // skip the reference-pointing checks below.
        if( mode != ScanMode.TIPPING ) {
            // The first non-TIPPING scan only records its timing kind; it is stored as false
            // whenever its spec is not sidereal.
            if( foundScanWithSiderealTiming == null ) {
                foundScanWithSiderealTiming = spec.isSiderealTime( );
            }
            else if( ( foundScanWithSiderealTiming && spec.isUniversalTime( ) ) ||
                     ( ! foundScanWithSiderealTiming && spec.isSiderealTime( ) ) ) 
            {
                // For example, if the first non-TIPPING scan used sidereal timing, the reference
                // is true, and a later scan with universal timing gets this WARNING. The reference
                // is not updated, so every later universal scan warns again.
                String msg =
                    new StringBuilder( ).append( "Scan '" ).
                                         append( scan.getName( ) ).
                                         append( "' (" ).
                                         append( currentScanNumber ).
                                         append( ")" ).
                                         append( " has specified its timing information in " ).
                                         append( spec.isSiderealTime( ) ? "sidereal" : "universal" ).
                                         append( " time while previous scans used " ).
                                         append( spec.isUniversalTime( ) ? "sidereal" : "universal" ).
                                         append( " time.  This is fine, but it may not be what you intended." ).
                                         toString( );
                addFailure( new ValidationFailure( msg, msg, FailureSeverity.WARNING, scan, "", scan.getName( ) ) );
            }

            //
            // If a reference pointing scan came earlier but this scan doesn't apply its
            // results, warn the user.
            //
            if( foundPtgScan == true &&
                scan.getApplyLastReferencePointing( ) == false &&
                !scan.getMode( ).equals( ScanMode.INTERFEROMETRIC_POINTING ) ) 
            {
                // Starts true, so scans without a resource, or with no active receivers, are
                // always warned about.
                boolean warn = true;
                Resource r = scan.getResource( );
                if( r != null ) {
                    SortedSet<ReceiverBand> bands = r.getAntennaElectronics( ).getActiveReceivers( );
                    // For example, if the lowest active band is EVLA_X itself, the comparison
                    // gives 0 and no warning is made; only a lowest band that
                    // LOW_TO_HIGH_COMPARATOR orders above EVLA_X keeps the warning.
                    if( ! bands.isEmpty( ) ) {
                        // only warn if lowest active receiver band is above X
                        warn = ( ReceiverBand.LOW_TO_HIGH_COMPARATOR.compare( bands.first( ), 
                                                                              ReceiverBand.EVLA_X ) > 0 );
                    }
                }
                if( warn ) {
                    String msg =
                        new StringBuilder( ).
                            append( "Scan '" ).
                            append( scan.getName( ) ).
                            append( "' (" ).
                            append( currentScanNumber ).
                            append( ") is not using previously calculated reference pointing results.  " ).
                            append( "This is fine, but it may not be what you intended." ).
                            toString( );
                    addFailure( new ValidationFailure( msg, msg, FailureSeverity.WARNING, scan, "", scan.getName( ) ) );
                }
            }
            else if( foundPtgScan == false && scan.getApplyLastReferencePointing( ) == true ) {
                // Reached only when no pointing scan has finished yet; applying pointing results
                // at that point is fatal rather than a warning.
                String msg =
                    "Scan '" + scan.getName( ) + "' (" + currentScanNumber + ")" +
                    " is trying to use reference pointing results, but none have been calculated yet.";

                addFatalFailure( new ValidationFailure( msg, msg, FailureSeverity.ERROR, scan, "", scan.getName( ) ) );
            }
        }

        //
        // Applying the last phase requires an earlier DETERMINE_AUTOPHASE scan.
        //
        if( scan.getApplyLastPhase( ) && !foundDeterminePhaseScan ) {
            // This check runs for every mode, TIPPING included, and counts only scans whose
            // afterScan has already run.
            String msg =
                new StringBuilder( ).append( "Scan '" ).
                                     append( scan.getName( ) ).
                                     append( "' (" ).
                                     append( currentScanNumber ).
                                     append( ")" ).
                                     append( " wants to apply the last phase but no scan preceding it " ).
                                     append( "has the DETERMINE AUTOPHASE intent checked." ). 
                                     toString( );
            addFatalFailure( new ValidationFailure( msg, msg, FailureSeverity.ERROR, scan, "", scan.getName( ) ) );
        }

        //
        // Tell the user they're pointing too high.
        //
        Angle VLA_MAX_ACCEPTABLE_ELEVATION = new Angle( "80.0" );
        // The antenna elevations at scan start and end are sorted into a max and a min; the max
        // drives the high-elevation warning and the min drives the low-elevation checks at the end
        // of this method.
        Angle vlaElevationStart = iteratorState.getAntElScanStart( );
        Angle vlaElevationEnd   = iteratorState.getAntElScanEnd( );
        Angle vlaElevationMax;
        Angle vlaElevationMin;
        if( vlaElevationStart.compareTo( vlaElevationEnd ) > 0 ) {
            vlaElevationMax = vlaElevationStart;
            vlaElevationMin = vlaElevationEnd;
        }
        else {
            vlaElevationMax = vlaElevationEnd;
            vlaElevationMin = vlaElevationStart;
        }

        boolean exceedsMaxElevation = false;
        // A max above 80 degrees at either end warns at once. Otherwise the source may still peak
        // above 80 mid-scan, which the transit test below covers: with a start at 70 and an end at
        // 75 degrees this test passes, but a transit between them at 83 degrees still warns.
        if( VLA_MAX_ACCEPTABLE_ELEVATION.compareTo( vlaElevationMax ) < 0 ) {
            exceedsMaxElevation = true;
        }
        else {
            // The scan's start and end instants are turned into LSTs and compared with the
            // source's approximate transit LST at EarthPosition.VLA(); only a transit strictly
            // inside the scan triggers the peak-elevation check.
            LocalSiderealTime scanStartLST = new LocalSiderealTime( iteratorState.getScanStart( ) ); 
            LocalSiderealTime scanEndLST = new LocalSiderealTime( iteratorState.getScanEnd( ) ); 
            SkyPosition sourcePosition = iteratorState.getSourcePosOnSrcStart( );
            LocalSiderealTime transitTimeLST = 
                sourcePosition.getApproxTimeTransit( EarthPosition.VLA( ), iteratorState.getScanStart( ) );
            // The source transits during the scan, so check its maximum elevation.
            if( scanStartLST.isBefore( transitTimeLST ) && scanEndLST.isAfter( transitTimeLST ) ) {
                Angle maxElevation = 
                    sourcePosition.getMaximumElevation( EarthPosition.VLA( ), 
                                                        iteratorState.getScanStart( ) ).
                                   toAngle( );
                // Only the source's maximum elevation is tested here, taken from its position at
                // on-source start, not from antenna elevations.
                if( VLA_MAX_ACCEPTABLE_ELEVATION.compareTo( maxElevation ) < 0 ) {
                    exceedsMaxElevation = true;
                }
            }
        }
        // A high elevation is only ever a WARNING and never stops forwarding.
        if( exceedsMaxElevation ) {
            String msg =
                new StringBuilder( ).
                    append( scan.getName( ) ).
                    append( " points at an elevation greater than 80 degrees. " ).
                    append( "Poorly performing antennas may degrade the data, especially at higher frequencies." ).
                    toString( );
            addFailure( new ValidationFailure( msg, msg, FailureSeverity.WARNING, scan, "", scan.getName( ) ) );
        }

        //
        // Check that all scans are above the elevation limit that the telescope motion simulator uses
        // which is 8 degrees.
        //
        List<EvlaTelescopeMotionSimulator.Error> simulatorErrors = 
            iteratorState.getEvlaTelescopeMotionSimulator( ).getErrors( );
        // Either simulator elevation error gives a non-fatal ERROR, and the user's minimum
        // elevation is then not checked, so a scan gets at most one low-elevation failure.
        if( simulatorErrors.contains( EvlaTelescopeMotionSimulator.Error.ELEVATION_OUT_OF_RANGE ) || 
            simulatorErrors.contains( EvlaTelescopeMotionSimulator.Error.SCAN_END_ELEVATION_OUT_OF_RANGE ) ) 
        {
            String msg = scan.getName( ) + " points below the elevation limit of 8 degrees.";
            addFailure( new ValidationFailure( msg, msg, FailureSeverity.ERROR, scan, "", scan.getName( ) ) );
        }
        // the specified minimum elevation is violated: emit a warning
        else if ( vlaElevationMin.compareTo( 
                iteratorState.getSchedulingBlock( ).
                    getEnvironmentalConstraints( ).
                    getMinAllowableElevation( ) ) < 0) 
        {
            // Compares the lower of the start and end elevations with the block's minimum
            // allowable elevation; for example, a minimum of 15 degrees with a scan running from
            // 12 to 20 degrees warns, because 12 is below 15.
            String msg = scan.getName( ) + " points below your specified minimum elevation of " +
                iteratorState.getSchedulingBlock( ).
                    getEnvironmentalConstraints( ).
                    getMinAllowableElevation( ).toString( ) + ".";
            addFailure( new ValidationFailure( msg, msg, FailureSeverity.WARNING, scan, "", scan.getName( ) ) );
        }
    }
    
    /**
     * Runs after each scan to update the flags that doBeforeScan reads for later scans, and checks
     * the on-source time of pointing and on-the-fly mosaic scans.
     */
    void doAfterScan( ObservationIteratorState iteratorState ) throws ScheduleIteratorException {
        Scan s = iteratorState.getCurrentScan( );
        JulianDate startMjd = new JulianDate( iteratorState.getScanStart( ) );
        JulianDate endMjd   = new JulianDate( iteratorState.getScanEnd( ) );
        TimeDuration slewTime = iteratorState.getSlewDuration( );
        int currentScanNumber = iteratorState.getCurrentScanNumber( );

        ScanMode mode = s.getMode( );
        
        // Overwritten for every scan, so the flag reflects only this scan when the next scan's
        // beforeScan runs.
        previousScanIsNonStandard = ( mode != ScanMode.STANDARD_OBSERVING );
        
        // Scans that reuse a prior configuration do not count, even if they return a resource.
        if( ! s.getUseResourceOfPriorScan( ) && s.getResource( ) != null ) {
            foundResrc = true;
        }

        String msg = null;

        if( mode.equals( ScanMode.INTERFEROMETRIC_POINTING ) ) {
            foundPtgScan = true;
            
            // On-source time is the span from scan start to end minus the slew; for example, a
            // 3-minute scan with 40 s of slew gives 140 s, which is below the 149.5 s minimum.
            TimeDuration onSrc = endMjd.timeBetween( startMjd ).subtract( slewTime );
            if( onSrc.compareTo( MIN_PTG_ON_SRC ) < 0 ) {
                // The too-short pointing error is raised only while the block's status is
                // NOT_SUBMITTED; for any other status a short pointing scan adds nothing.
                if( s.getSchedulingBlock( ).
                      getSchedulingStatus( ).
                      equals( SchedulingStatus.NOT_SUBMITTED ) ) 
                {
                    msg =
                        new StringBuilder( ).append( "Pointing Scan '" ).
                                             append( s.getName( ) ).
                                             append( "' (" ).
                                             append( currentScanNumber ).
                                             append( ")" ).
                                             append( " is too short.  NRAO recommends a minimum" ).
                                             append( " of 00:02:30 on source for pointing scans." ). 
                                             toString( );
                    // The computed on-source time is appended only when the time spec's type is
                    // not an on-source duration.
                    if( !s.getTimeSpec( ).getTimeType( ).isOnSourceDuration( ) ) {
                        msg +=
                            " The system calculated an on source duration of " +
                            onSrc.toString( ":", 1, 1 ) + ".";
                    }
                }
            }
        }
        else if( mode.equals( ScanMode.ON_THE_FLY_MOSAICKING ) ) {
            //
            // Calculate the time on source and check it against the stripe duration.
            //
            TimeDuration onSrc = endMjd.timeBetween( startMjd ).subtract( slewTime );
    
            // The cast assumes that a scan in ON_THE_FLY_MOSAICKING mode is an OtfMosaicScan.
            OtfMosaicScan otfmScan = (OtfMosaicScan)s;
            TimeDuration onSrcMin = otfmScan.calculateStripeDuration( );
            // The on-source time must cover at least one stripe's duration; for example, a stripe
            // of 00:05:00 with 00:04:30 on source gives the fatal failure.
            if( onSrc.compareTo( onSrcMin ) < 0 ) {
                StringBuilder b = new StringBuilder( "OTF Mosaic Scan '" );
                b.append( s.getName( ) ).
                  append( "' (" ).
                  append( currentScanNumber ).
                  append( ") needs " ).
                  append( onSrcMin.toString( ":", 1, 1 ) );
                b.append( " time for its stripe but the system calculated a time on source value of " );
                b.append( onSrc.toString( ":", 1, 1 ) ).
                  append( '.' );
    
                msg = b.toString( );
            }
        }

        // Pointing and mosaic problems share one message variable, so each scan adds at most one
        // fatal failure here, after which listeners hear no more events this run.
        if( msg != null ) {
            addFatalFailure( new ValidationFailure( msg, msg, FailureSeverity.ERROR, s, "", s.getName( ) ) );
        }

        // Updated last, after this scan's own checks, so the scan's intent counts only for later
        // scans; the |= keeps the flag set once it is true.
        foundDeterminePhaseScan |= s.getIntents( ).contains( ScanIntent.DETERMINE_AUTOPHASE );
    }

    /**
     * Runs once at the end of a run and adds a non-fatal CONCERN when the program block's sidereal
     * allocation minus the time planned by all its scheduling blocks, this one included, is under
     * 60 minutes.
     */
    void doAfterIterating( ObservationIteratorState iteratorState ) throws ScheduleIteratorException {
        //
        // Warn when little allocated, unplanned time remains in the program block.
        //
        SchedulingBlock schedBlock = iteratorState.getSchedulingBlock( );
        ProgramBlock parentProgramBlock = schedBlock.getProgramBlock( );
        TimeDuration durationOfSchedulingBlocks = new TimeDuration( );
        durationOfSchedulingBlocks.set( "0" );
        // The cached total times of every scheduling block in the parent program block are summed
        // from zero, then converted from solar to sidereal time so they can be compared with the
        // sidereal allocation.
        for( SchedulingBlock sb : parentProgramBlock.getSchedulingBlocks( ) ) {
            durationOfSchedulingBlocks.add( sb.getCachedTotalTime( ) );
        }
        durationOfSchedulingBlocks =
            LocalSiderealTime.solarToSidereal( durationOfSchedulingBlocks );
        TimeDuration timeAllocated = parentProgramBlock.getSiderealTimeAllocated( );
        // When the planned time exceeds the allocation, this check reports nothing, so only
        // non-negative remainders reach the minute comparison.
        if( durationOfSchedulingBlocks.compareTo( timeAllocated ) <= 0 ) {
            // For example, 10 h allocated is 600 minutes; blocks totalling 9 h 20 min sidereal
            // give 560, leaving 40 minutes and so a CONCERN. Exactly equal totals leave 0 minutes
            // and also raise the concern.
            long unplannedTime =
                timeAllocated.toWholeUnits( TimeUnits.MINUTE ) -
                durationOfSchedulingBlocks.toWholeUnits( TimeUnits.MINUTE );
            if( unplannedTime < 60 ) {
                String msg = 
                    "You have only " +
                    unplannedTime +
                    " minutes of allocated, unplanned time remaining in this program block.";
                addFailure(
                        new ValidationFailure(
                            msg,
                            msg,
                            FailureSeverity.CONCERN,
                            schedBlock,
                            "",
                            schedBlock.getName( ) ) );
            }
        }

    }

    /**
     * These events carry no checks; the public wrappers below still forward them to listeners
     * while forwarding is enabled.
     */
    void doBeforeScanLoop( ObservationIteratorState iteratorState ) throws ScheduleIteratorException {}
    void doAfterScanLoop( ObservationIteratorState iteratorState ) throws ScheduleIteratorException {}
    void doBeforeScanLoopIteration( ObservationIteratorState iteratorState ) throws ScheduleIteratorException {}
    void doAfterScanLoopIteration( ObservationIteratorState iteratorState ) throws ScheduleIteratorException {}
    void doBeforeBracketedElement( ObservationIteratorState iteratorState ) throws ScheduleIteratorException {}
    void doAfterBracketedElement( ObservationIteratorState iteratorState ) throws ScheduleIteratorException {}
    void doProcessScan( ObservationIteratorState iteratorState ) throws ScheduleIteratorException {}

    
    //
    // Listener management.
    //
    
    /**
     * Adds a listener to this thing.
     * 
     * @param newListener
     *        the listener to add.
     */
    public void 
        addListener( final ScheduleIteratorListener<ObservationIteratorState> newListener )
    {
        // Null listeners are ignored; the same listener can be added more than once and then gets
        // each event once per addition.
        if( newListener != null ) {
            listeners.add( newListener );
        }
    }

    /**
     * Answers whether the provided listener has already been added or not.
     *
     * @param potentialListener
     *        the thing to examine to see if it's been added yet or not.
     * @return true if potentialListener has been added already, false otherwise.
     */
    public boolean
        hasListener( final ScheduleIteratorListener<ObservationIteratorState> potentialListener )
    {
        // Membership is tested with the listener's equals method through List.contains.
        return listeners.contains( potentialListener );
    }

    /**
     * Removes a listener from this thing, if it has already been added.
     *
     * @param oldListener
     *        the listener to remove.
     */
    public void
        removeListener( final ScheduleIteratorListener<ObservationIteratorState> oldListener )
    {
        // List.remove drops only the first matching entry, so a listener added twice stays
        // registered once.
        listeners.remove( oldListener );
    }

    /**
     * Removes all listeners from this thing.
     */
    public void removeAllListeners( )
    {
        listeners.clear( );
    }

    /**
     * Help set a listener to answer 'yes' to any question of 'stillTalkingToListeners( )'.
     */
    protected void resumeTalkingToListeners( ) {
        soFarSoGood = true;
    }
    
    /**
     * Help set a listener to answer 'no' to any question of 'stillTalkingToListeners( )'.
     */
    protected void stopTalkingToListeners( ) {
        soFarSoGood = false;
    }

    /**
     * Reports whether events are currently forwarded; it is false after any fatal failure until
     * the next beforeIterating.
     */
    protected boolean stillTalkingToListeners( ) {
        return soFarSoGood;
    }

    //
    // ScheduleIteratorListener implementation
    //
    
    @Override
    public final void beforeIterating( final ObservationIteratorState iteratorState )
        throws ScheduleIteratorException
    {
        // doBeforeIterating resets forwarding and adds no fatal failures, so this event always
        // reaches the listeners.
        doBeforeIterating( iteratorState );
        if( soFarSoGood ) {
             for( ScheduleIteratorListener<ObservationIteratorState> listener : listeners ) {
                listener.beforeIterating( iteratorState );
            }
        }
    }

    /**
     * Forwarded only if no fatal failure occurred anywhere in the run, because the flag is not
     * reset between scans.
     */
    @Override
    public final void afterIterating( final ObservationIteratorState iteratorState )
        throws ScheduleIteratorException
    {
        // doAfterIterating still runs after a fatal failure, so the program-block concern is
        // collected even when listeners are no longer told.
        doAfterIterating( iteratorState );
        if( soFarSoGood ) {
             for( ScheduleIteratorListener<ObservationIteratorState> listener : listeners ) {
                listener.afterIterating( iteratorState );
            }
        }
    }

    @Override
    public final void beforeScanLoop( final ObservationIteratorState iteratorState )
        throws ScheduleIteratorException
    {
        doBeforeScanLoop( iteratorState );
        if( soFarSoGood ) {
             for( ScheduleIteratorListener<ObservationIteratorState> listener : listeners ) {
                listener.beforeScanLoop( iteratorState );
            }
        }
    }

    @Override
    public final void afterScanLoop( final ObservationIteratorState iteratorState )
        throws ScheduleIteratorException
    {
        doAfterScanLoop( iteratorState );
        if( soFarSoGood ) {
             for( ScheduleIteratorListener<ObservationIteratorState> listener : listeners ) {
                listener.afterScanLoop( iteratorState );
            }
        }
    }

    /**
     * Loop events carry no checks of their own, so whether they are forwarded depends only on
     * fatal failures raised by earlier events.
     */
    @Override
    public final void beforeScanLoopIteration( final ObservationIteratorState iteratorState )
        throws ScheduleIteratorException
    {
        doBeforeScanLoopIteration( iteratorState );
        if( soFarSoGood ) {
             for( ScheduleIteratorListener<ObservationIteratorState> listener : listeners ) {
                listener.beforeScanLoopIteration( iteratorState );
            }
        }
    }

    @Override
    public final void afterScanLoopIteration( final ObservationIteratorState iteratorState )
        throws ScheduleIteratorException
    {
        doAfterScanLoopIteration( iteratorState );
        if( soFarSoGood ) {
             for( ScheduleIteratorListener<ObservationIteratorState> listener : listeners ) {
                listener.afterScanLoopIteration( iteratorState );
            }
        }
    }

    @Override
    public final void beforeBracketedElement( final ObservationIteratorState iteratorState )
        throws ScheduleIteratorException
    {
        doBeforeBracketedElement( iteratorState );
        if( soFarSoGood ) {
             for( ScheduleIteratorListener<ObservationIteratorState> listener : listeners ) {
                listener.beforeBracketedElement( iteratorState );
            }
        }
    }

    @Override
    public final void afterBracketedElement( final ObservationIteratorState iteratorState )
        throws ScheduleIteratorException
    {
        doAfterBracketedElement( iteratorState );
        if( soFarSoGood ) {
             for( ScheduleIteratorListener<ObservationIteratorState> listener : listeners ) {
                listener.afterBracketedElement( iteratorState );
            }
        }
    }

    @Override
    public final void beforeScan( final ObservationIteratorState iteratorState )
        throws ScheduleIteratorException
    {
        // A fatal failure raised inside doBeforeScan already suppresses this same beforeScan
        // event, because the flag is tested after the check.
        doBeforeScan( iteratorState );
        if( soFarSoGood ) {
            for( ScheduleIteratorListener<ObservationIteratorState> listener : listeners ) {
                listener.beforeScan( iteratorState );
            }
        }
    }

    @Override
    public final void processScan( final ObservationIteratorState iteratorState )
        throws ScheduleIteratorException
    {
        doProcessScan( iteratorState );
        if( soFarSoGood ) {
             for( ScheduleIteratorListener<ObservationIteratorState> listener : listeners ) {
                listener.processScan( iteratorState );
            }
        }
    }

    @Override
    public final void afterScan( final ObservationIteratorState iteratorState )
        throws ScheduleIteratorException
    {
        // A fatal on-source failure from doAfterScan likewise means listeners do not receive this
        // scan's afterScan, even when they received its beforeScan.
        doAfterScan( iteratorState );
        if( soFarSoGood ) {
             for( ScheduleIteratorListener<ObservationIteratorState> listener : listeners ) {
                listener.afterScan( iteratorState );
            }
        }
    }
}
