/*
 * Runs one scheduling block through the schedule iterator and collects validation failures. Before
 * iterating, it certifies the block with a ValidationManager and checks the block's LST window
 * against sunrise and sunset avoidance. Before each scan, it checks resource reuse, stop times,
 * mixed sidereal and universal timing, reference pointing and phase application. After each scan,
 * it checks on-source durations and updates the flags that later scans' checks read, so the
 * before-scan checks for scan n see only what was recorded for earlier scans. Warnings are only
 * recorded; errors go through addFatalFailure, which also calls stopTalkingToListeners.
 */
package edu.lorvero.sss.model.project;

import edu.lorvero.sss.measure.JulianDate;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.project.scan.OtfMosaicScan;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanIntent;
import edu.lorvero.sss.model.project.scan.ScanMode;
import edu.lorvero.sss.model.project.scan.ScanTimeSpecification;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.ValidationFailure;
import edu.lorvero.sss.validation.ValidationManager;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

public class SchedulingBlockSubmissionValidator extends ScheduleIteratorListenerGuardian<ObservationIteratorState>
{
	/**
	 * Pointing scans whose time on source (scan span minus slew) is below 149.5 seconds are
	 * flagged as too short in doAfterScan.
	 */
	private static final TimeDuration MIN_PTG_ON_SRC = 
		new TimeDuration("149.5", TimeUnits.SECOND);
	
    /**
     * Holds failures of every severity, including shadowing warnings, and is cleared at the start
     * of each run.
     */
    private List<ValidationFailure> failures = new ArrayList<ValidationFailure>();
    /**
     * Holds only failures passed to addShadowingWarning, each of which is also copied into
     * failures.
     */
    private List<ValidationFailure> shadowingWarnings = new ArrayList<ValidationFailure>();
    /**
     * Boxed so that null means no non-tipping scan has been seen yet; the first such scan sets it
     * and later scans are compared against it.
     */
    private Boolean foundScanWithSiderealTiming;
    private boolean foundPtgScan;
    private boolean foundDeterminePhaseScan;
    private boolean foundResrc;
    /**
     * True when the most recently finished scan was not STANDARD_OBSERVING; the next scan's
     * resource-reuse check reads it.
     */
    private boolean previousScanIsNonStandard;
    
    private ValidationManager validator;
    
    public SchedulingBlockSubmissionValidator() {
    	this(null);
    }
    
    public SchedulingBlockSubmissionValidator(ValidationManager validator) {
        // A null manager is replaced with a new one, so validateAndReport can always call
        // validator.
        this.validator = validator == null ? new ValidationManager() : validator;
    }
    
    @Override
    void doBeforeIterating(ObservationIteratorState iteratorState) throws ScheduleIteratorException {
        // reset the state left over from any previous run
        failures.clear();
        shadowingWarnings.clear();
        // Turns listener notification back on, since a fatal failure in an earlier run may have
        // turned it off.
        resumeTalkingToListeners();		// start it off...
        foundScanWithSiderealTiming = null;
        previousScanIsNonStandard = false;
        foundPtgScan = false;
        foundDeterminePhaseScan = false;
        foundResrc = false;
        boolean valid = true;
        SchedulingBlock sb = iteratorState.getSchedulingBlock();
        // validate this SB
        if (valid) {
            // Errors found here stop listener notification but not this method, so the sun checks
            // below still run and record their failures before the exception.
            valid = validateAndReport(sb);   // run validation
        }
        
        // validator for sun avoidance
        LocalSiderealTime lstStartTime = new LocalSiderealTime(iteratorState.getSchedBlockStart());
        TimeDuration cachedTimePerExecution = sb.getCachedTimePerExecution();
        // The end of the window is a clone of the start advanced by the cached per-execution
        // duration, which leaves lstStartTime unchanged for both sun checks.
        LocalSiderealTime lstEndTime = lstStartTime.clone().addSolar(cachedTimePerExecution);
        
        if (!sb.getEnvironmentalConstraints().avoidSunriseFits(lstStartTime, lstEndTime)) {
        	String msg = "Scheduling Block overlapped with sunrise.";
        	// Sun overlaps are ERROR severity but are added with addFailure, so they neither stop
        	// listener notification nor trigger the exception below.
        	addFailure(new ValidationFailure(msg, msg, FailureSeverity.ERROR, sb, "", sb.getName()));
        }
        
        if (!sb.getEnvironmentalConstraints().avoidSunsetFits(lstStartTime, lstEndTime)) {
        	String msg = "Scheduling Block overlapped with sunset.";
        	addFailure(new ValidationFailure(msg, msg, FailureSeverity.ERROR, sb, "", sb.getName()));
        }
        
        if (!valid) {
            // Thrown only when certification found an ERROR or FATAL failure, and only after every
            // failure has been recorded, so getValidationFailures still returns them.
            throw new ScheduleIteratorException("Scheduling Block has validation errors.", iteratorState);
        }
    }
    
    @Override
    void doBeforeScan(ObservationIteratorState iteratorState) throws ScheduleIteratorException {
    	Scan s = iteratorState.getCurrentScan();
    	int currentScanNumber = iteratorState.getCurrentScanNumber();
        // if the scan wants to use old resources, validate that it
    	// can
    	if (s.getUseResourceOfPriorScan()) {
    		// foundResrc is set only after a scan that has its own resource, so the first scan of
    		// a block can never reuse one.
    		if (! foundResrc) {
                String msg = "Scan '" + s.getName() + "' (" + currentScanNumber + ")" +
        		" has opted to use a previous scan's hardware configuration, " +
                "however there is no previous scan with a hardware configuration.";
                addFatalFailure(new ValidationFailure(msg, msg, 
            		FailureSeverity.ERROR, s, "", s.getName()));
    		}
    		else if (previousScanIsNonStandard) {
                String msg = "Scan '" + s.getName() + "' (" + currentScanNumber + ")" +
        		" has opted to use a previous scan's hardware configuration, " +
                "however the previous scan is not a Standard Observing scan.";
                addFatalFailure(new ValidationFailure(msg, msg, 
            		FailureSeverity.ERROR, s, "", s.getName()));
    		}
    	}
		// Stop time checks
    	ScanTimeSpecification spec = s.getTimeSpec();
    	if (spec.isStopTime()) {
    		Date start = iteratorState.getScanStart();
    		Date end = iteratorState.getScanEnd();
    		// Equal start and end also fail, for example when a stop time falls exactly at the
    		// scan start and gives zero length.
    		if (start.compareTo(end) >= 0) {
                String msg = "Scan '" + s.getName() + "' (" + currentScanNumber + ")" +
        		" has specified a stop time that will be before its start time.";
                addFatalFailure(new ValidationFailure(msg, msg, 
            		FailureSeverity.ERROR, s, "", s.getName()));
    		}
    		if (iteratorState.getNormalSchedBlock().getType().equals(SchedulingType.DYNAMIC)) {
    			String msg = "Scan '" + s.getName() + "' (" + currentScanNumber + ")" +
        		" has specified a stop time. Stop times are not allowed in " +
        		"dynamically scheduled Scheduling Blocks.";
                addFatalFailure(new ValidationFailure(msg, msg, 
            		FailureSeverity.ERROR, s, "", s.getName()));
    		}
    	}
    	// Tipping scans are skipped by the timing and reference pointing checks.
    	ScanMode mode = s.getMode();
    	if (mode != ScanMode.TIPPING) {
        	// Warn when scans mix sidereal and universal timing.
        	if (foundScanWithSiderealTiming == null) {
        		// False here means "not sidereal", so a later sidereal scan triggers the warning,
        		// and so does a later universal scan when this value is true.
        		foundScanWithSiderealTiming = spec.isSiderealTime();
        	} else if ((foundScanWithSiderealTiming && spec.isUniversalTime()) ||
        		(! foundScanWithSiderealTiming && spec.isSiderealTime())) {
                // The second choice names the opposite kind of time as the one the previous scans
                // used.
                String msg = "Scan '" + s.getName() + "' (" + currentScanNumber + ")" +
                    " has specified its timing information in " + 
                    (spec.isSiderealTime() ? "sidereal" : "universal") + 
                    " time while previous scans used " + 
                    (spec.isUniversalTime() ? "sidereal" : "universal") +
                    " time.  This is fine, but it may not be " +
                    "what you intended.";
                addFailure(new ValidationFailure(msg, msg, FailureSeverity.WARNING, s, "", s.getName()));
        	}
        	// Reference pointing checks
        	if (foundPtgScan && ! s.getApplyLastReferencePointing()) {
        		if (! s.getMode().equals(ScanMode.INTERFEROMETRIC_POINTING)) {
            		// warn unless the lowest active band is X or below (based on resource)
            		boolean warn = true;
            		
            		Resource r = s.getResource();
            		if (r != null) { // the resource may be missing
                		SortedSet<ReceiverBand> bands = r.getAntennaElectronics().getActiveReceivers();
                		if (! bands.isEmpty()) {
                			// warn stays true when there is no resource or no active band;
                			// otherwise it is true only if the lowest active band sorts above
                			// EVLA_X, so a lowest band of X or below gives a compare result of 0
                			// or less and no warning.
                			warn = (ReceiverBand.LOW_TO_HIGH_COMPARATOR.compare(bands.first(), ReceiverBand.EVLA_X) > 0);
                		}	
            		}

            		if(warn) {
                        String msg = "Scan '" + s.getName() + "' (" + currentScanNumber + ")" + 
                            " is not using previously calculated reference pointing results.  " + 
                            "This is fine, but it may not be what you intended.";
                        addFailure(new ValidationFailure(msg, msg, FailureSeverity.WARNING, s, "", s.getName()));
            		}	
        		}
        	} else if (! foundPtgScan && s.getApplyLastReferencePointing()) {
                // Applying reference pointing before any pointing scan has finished is fatal.
                String msg = "Scan '" + s.getName() + "' (" + currentScanNumber + ")" + 
                " is trying to use reference pointing results, but none have " + 
                "been calculated yet.";  
                addFatalFailure(new ValidationFailure(msg, msg, 
            		FailureSeverity.ERROR, s, "", s.getName()));
        	}
    	}
        // phase recovery check
        if (s.getApplyLastPhase() && ! foundDeterminePhaseScan) {
            String msg = "Scan '" + s.getName() + "' (" + currentScanNumber + ")" +
	            " wants to apply the last phase but no scan preceding it " +
	            "has the DETERMINE AUTOPHASE intent checked."; 
            addFatalFailure(new ValidationFailure(msg, msg, 
        		FailureSeverity.ERROR, s, "", s.getName()));
        }
    }
    
    @Override
    void doAfterScan(ObservationIteratorState iteratorState) throws ScheduleIteratorException {
    	Scan s = iteratorState.getCurrentScan();
		JulianDate startMjd = new JulianDate(iteratorState.getScanStart());
		JulianDate endMjd = new JulianDate(iteratorState.getScanEnd());
		TimeDuration slewTime = iteratorState.getSlewDuration();
    	String msg = null;
    	int currentScanNumber = iteratorState.getCurrentScanNumber();
    	
    	ScanMode mode = s.getMode();
    	// Set after this scan's own before-scan checks, so it describes this scan to the next one.
    	previousScanIsNonStandard = (mode != ScanMode.STANDARD_OBSERVING); 
    	
        // track when resources are used for reuse checks 
    	if (! s.getUseResourceOfPriorScan() && s.getResource() != null) {
    		foundResrc = true;
    	}
        // track reference pointing
        if (mode.equals(ScanMode.INTERFEROMETRIC_POINTING)) {
        	// Set after this scan's checks have run, so a pointing scan never counts as prior
        	// pointing for itself.
        	foundPtgScan = true;
        	// flag pointing scans of unsubmitted SBs whose time on source
        	// is below the recommended minimum
    		TimeDuration onSrc = endMjd.timeBetween(startMjd).subtract(slewTime);
			if (onSrc.compareTo(MIN_PTG_ON_SRC) < 0) {
				// Only blocks that are not yet submitted get the message; for other blocks msg
				// stays null and nothing is reported.
				if (s.getSchedulingBlock().getSchedulingStatus().equals(SchedulingStatus.NOT_SUBMITTED)) {
					msg = "Pointing Scan '" + s.getName() + "' (" + currentScanNumber + ")" + 
						" is too short.  NRAO recommends a minimum of" +
						" 00:02:30 on source for pointing scans.";
					// The calculated duration is appended only when the scan's time type is not an
					// on-source duration.
					if (! s.getTimeSpec().getTimeType().isOnSourceDuration()) {
						msg += " The system calculated an on source duration of " + onSrc.toString(":", 1, 1) + ".";
					}	
				} 
			}
        } else if (mode.equals(ScanMode.ON_THE_FLY_MOSAICKING)) {
			// check the on source time.  The slew time is not spent
			// on source, so it is taken off.
    		TimeDuration onSrc = endMjd.timeBetween(startMjd).subtract(slewTime);
			// An ON_THE_FLY_MOSAICKING scan that is not an OtfMosaicScan makes this cast throw
			// ClassCastException.
			OtfMosaicScan otfmScan = (OtfMosaicScan) s;
			TimeDuration onSrcMin = otfmScan.calculateStripeDuration();
			// Fatal when the time on source is shorter than the duration of one stripe.
			if (onSrc.compareTo(onSrcMin) < 0) {
				StringBuilder b = new StringBuilder("OTF Mosaic Scan '");
				b.append(s.getName()).append("' (").append(currentScanNumber);
				b.append(") needs ").append(onSrcMin.toString(":", 1, 1));
				b.append(" time for its stripe but the system calculated a time on source value of ");
				b.append(onSrc.toString(":", 1, 1)).append('.');
				msg = b.toString();
			}
        }
        // Works as a sticky OR: once any finished scan has had the intent, every later scan may
        // apply the last phase.
        foundDeterminePhaseScan |= s.getIntents().contains(ScanIntent.DETERMINE_AUTOPHASE);
        if (msg != null) {
            // The pointing and OTF checks share msg; the modes are exclusive, so at most one of
            // them sets it.
            addFatalFailure(new ValidationFailure(msg, msg, FailureSeverity.ERROR, s, "", s.getName()));
        }    	
    }
    
    // ==============================================================================================
    
    public List<ValidationFailure> getValidationFailures()
    {
    	// Returns the live list rather than a copy, so callers see later additions and the
    	// clearing at the next run.
    	return failures;
    }
    
    public void addFailure(ValidationFailure f)
    {
    	// Null failures are silently ignored.
    	if (f != null) {
    		getValidationFailures().add(f);
    	}
    }
    
    /**
     * Add a failure to the list and notify the listeners that the
     * processing should be stopped.
     */
    public void addFatalFailure(ValidationFailure f) {
    	addFailure(f);
    	// Notification stays off until the next doBeforeIterating turns it back on.
    	stopTalkingToListeners();
    }
    
    /**
     * Takes an Object to validate and writes any issues into the failure list.
     * 
     * @param o - Object to validate
     * @return - true if no error or fatal failures were found
     */
    private boolean validateAndReport(Object o) {
        boolean valid = true;
        
        // first, run the validation on the object
        validator.validate(o, ValidationPurpose.CERTIFY_READY_TO_USE);
        // Each reported failure is copied into failures; ERROR or FATAL ones make the result false
        // and go through addFatalFailure.
        List<ValidationFailure> failureses = validator.getFailures();
        
        for (ValidationFailure f : failureses) {
            // errors and fatal failures stop processing, the rest are just recorded
            FailureSeverity sev = f.getSeverity();
            if (FailureSeverity.ERROR.equals(sev) || FailureSeverity.FATAL.equals(sev)) {
                valid = false;
                addFatalFailure(f);
            } else {
            	addFailure(f);
            }
        }
        return valid;
    }
    
    public void addShadowingWarning(ValidationFailure validationFailure)
    {
    	
        // This list takes the value with no null check, while addFailure skips null, so a null
        // reaches only shadowingWarnings.
        getShadowingWarnings().add(validationFailure);
        addFailure(validationFailure);
	}
    
    public List<ValidationFailure> getShadowingWarnings() {
        return shadowingWarnings;
    }

}
