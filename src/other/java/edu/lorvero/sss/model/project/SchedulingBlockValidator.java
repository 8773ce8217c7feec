/*
 * Checks a scheduling block for readiness by running a fixed list of inner checks built for one
 * validation purpose, then, for normal blocks only, handing the block's scan loop to a scan-loop
 * validator and adding its failures to the same list. Many checks choose ERROR when the purpose is
 * CERTIFY_READY_TO_USE and WARNING otherwise, and their messages change wording in the same way.
 * The scan-loop validator is resolved lazily: one set through the setter, else one from the
 * manager, else a new one. It is kept on this validator's manager whenever either changes. The
 * inner checks read the block under test and the purpose from their enclosing context.
 */
package edu.lorvero.sss.model.project;

import edu.lorvero.sss.math.RealInterval;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.measure.LinearVelocityUnits;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.TimeOfDay;
import edu.lorvero.sss.measure.TimeOfDayInterval;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanIntent;
import edu.lorvero.sss.model.project.scan.ScanLoop;
import edu.lorvero.sss.model.project.scan.ScanLoopValidator;
import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationFailure;
import edu.lorvero.sss.validation.ValidationManager;
import edu.lorvero.sss.validation.ValidationPurpose;
import edu.lorvero.sss.validation.Validator;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Validates SchedulingBlocks
 */
public class SchedulingBlockValidator extends AbstractValidator<SchedulingBlock> {
	/**
	 * Null until set or first requested; getScanLoopValidator fills it, and both setters keep its
	 * manager equal to this validator's.
	 */
	private Validator scanLoopValidator;
	
	public SchedulingBlockValidator() {
		// Gives the base validator this class's name and SchedulingBlock as the type being
		// validated.
		super(SchedulingBlockValidator.class.getName(), SchedulingBlock.class);
	}
	
	@Override
	protected List<Validation<SchedulingBlock>> makeValidationList(ValidationPurpose purpose) {
		// A new list is built per call, so each check captures the given purpose, which several
		// use to pick their severity.
		List<Validation<SchedulingBlock>> validations = new ArrayList<Validation<SchedulingBlock>>();
		
		validations.add(new HasName(this, purpose));
		validations.add(new HasScan(this, purpose));
		validations.add(new HasValidCount(this, purpose));
		validations.add(new FixedDateHasStartTime(this, purpose));
		validations.add(new FixedDateHasGoodLstRange(this, purpose));
		validations.add(new AssumedStartTimeWithinLstRange(this, purpose));
		validations.add(new HasCalFluxScan(this, purpose));
		validations.add(new HasCalBandPassForEveryResource(this, purpose));
		validations.add(new SpecifiesConstraints(this, purpose));
		validations.add(new HasValidScript(this, purpose));
		return validations;
	}

	@Override
	protected void validate() {
		// The list-based checks run first; scan-loop failures are appended after them.
		super.validate();
		// Only normal blocks have a scan loop; the cast to NormalSchedBlock below relies on this
		// test.
		if (target.isNormal()) {
			ScanLoopValidator slv = (ScanLoopValidator)getScanLoopValidator();
			// The flag is set before every run, so it holds even when the delegate came from the
			// manager or the setter.
			slv.setSkipOutermostLoop(true);
			// The delegate validates with this validator's purpose, and its failures join this
			// validator's failure list.
			failures.addAll(slv.validate(((NormalSchedBlock)target).getScanLoop(), purpose));
		}

	}

	@Override
	public void setManager(ValidationManager newManager) {		
		super.setManager(newManager);
		// With no delegate yet, nothing is pushed here; getScanLoopValidator applies the manager
		// when it creates or fetches one.
		if (scanLoopValidator != null) {
			scanLoopValidator.setManager(newManager);
		}
	}

	/**
	 * Sets the validator used to test ScanLoops within SchedulingBlocks.
	 *
	 * @param scanLoopValidator the validator to use for ScanLoops
	 */
	public void setScanLoopValidator(ScanLoopValidator scanLoopValidator) {
		// Passing null clears the delegate, so the next getScanLoopValidator call looks one up or
		// creates one again.
		this.scanLoopValidator = scanLoopValidator;
		if (this.scanLoopValidator != null) {
			this.scanLoopValidator.setManager(getManager());
		}
	}

	/**
	 * Resolution order is: the stored delegate, then the manager's validator for ScanLoop, then a
	 * new ScanLoopValidator. The result is cached in the field.
	 */
	public Validator getScanLoopValidator() {		
		ValidationManager mgr = getManager();
		if (scanLoopValidator == null) {
			if (mgr != null) {
				scanLoopValidator = mgr.getValidator(ScanLoop.class);
			}

			// Also covers a manager that has no validator registered for ScanLoop.
			if (scanLoopValidator == null) {
				scanLoopValidator = new ScanLoopValidator();
			}
		}
		
		// Runs on every call, even when the manager is null, so the returned delegate always
		// reports to the current manager.
		scanLoopValidator.setManager(mgr);
		return scanLoopValidator;
	}

	class HasName extends HasNameValidation<SchedulingBlock> {
		protected HasName(AbstractValidator<SchedulingBlock> validationContainer,
				ValidationPurpose reasonForValidation) {
			super(validationContainer, reasonForValidation, "scheduling blocks");
		}
		
		protected boolean passesTest() {			
			// Fails only while the block still has the placeholder name it gets when created.
			return !target.getName().equals("[New Scheduling Block]");
		}
	}
	
	class HasScan extends Validation<SchedulingBlock> {
		protected HasScan(AbstractValidator<SchedulingBlock> validationContainer,
				ValidationPurpose reasonForValidation) {
			super(validationContainer, reasonForValidation);
            severity = reasonForValidation == ValidationPurpose.CERTIFY_READY_TO_USE ? 
                            FailureSeverity.ERROR : FailureSeverity.WARNING;
		}
		
		protected boolean passesTest() {
		    // Manual blocks always pass; a normal block needs at least one entry in its scan loop.
		    return target.isManual() ? true : ((NormalSchedBlock)target).getScanLoop().size() > 0;
		}
		protected String displayMessage() {
			StringBuilder buff = new StringBuilder("Scheduling block '");
			buff.append(target.getName()).append("' of project '");
			buff.append(target.getProjectName()).append("' has no scans.  ");
			
			// The advice matches the severity: certification asks for a fix now, other purposes
			// say it can wait.
			if (purpose == ValidationPurpose.CERTIFY_READY_TO_USE) {
				buff.append("A scheduling block must have at least one scan")
				.append(" in order to be executed.  Please add a scan to this")
				.append(" scheduling block, or remove this scheduling block from")
				.append(" its program block.");
			}
			else {
				buff.append("This is fine for now, but you will need to add at least")
				.append(" one scan before submitting this scheduling block.");
			}
			
			return buff.toString();
		}
		
		protected String debugMessage() {
			StringBuilder buff = new StringBuilder("SchedBlock '");
			buff.append(target.getName()).append("' has no scans.");
			return buff.toString();
		}		
	}
	
	class FixedDateHasStartTime extends Validation<SchedulingBlock> {
		protected FixedDateHasStartTime(AbstractValidator<SchedulingBlock> validationContainer,
				ValidationPurpose reasonForValidation) {
			super(validationContainer, reasonForValidation);
            severity = reasonForValidation == ValidationPurpose.CERTIFY_READY_TO_USE ? 
                            FailureSeverity.ERROR : FailureSeverity.WARNING;
		}
		
		protected boolean passesTest() {
		    boolean result = true;
		    // The start time and the type must agree in both directions. A FIXED_DATE block
		    // without a start time fails, and so does a dynamic block with one.
		    if (target.getType().equals(SchedulingType.FIXED_DATE)) {
		        result = target.hasFixedStartTime();
		    }
		    else {
		        result = !target.hasFixedStartTime();
		    }
		    return result;
		}
		protected String displayMessage() {
			StringBuilder buff = new StringBuilder("Scheduling block '");
			buff.append(target.getName()).append("' of project '");
			buff.append(target.getProjectName()).append("' ");
			buff.append("must have a start time specified if the scheduling type is ");
            buff.append("fixed date and it must NOT have a start time specified otherwise.  ");
			
			// Under certification the base sentence stands alone; other purposes add that it can
			// be fixed before submission.
			if (purpose != ValidationPurpose.CERTIFY_READY_TO_USE) {
				buff.append("This is fine for now, but you will need to address this")
				.append(" before submitting this scheduling block.");
			}
			
			return buff.toString();
		}
		
		protected String debugMessage() {
			StringBuilder buff = new StringBuilder("Scheduling block '");
			buff.append(target.getName()).append("' ");
			buff.append("must have a start time specified if the scheduling type is ");
            buff.append("fixed date and it must NOT have a start time specified otherwise.  ");
			return buff.toString();
		}		
	}
	
    class FixedDateHasGoodLstRange extends Validation<SchedulingBlock> {
        protected FixedDateHasGoodLstRange(AbstractValidator<SchedulingBlock> validationContainer,
                ValidationPurpose reasonForValidation) {
            super(validationContainer, reasonForValidation);
            // ERROR for every purpose, unlike the neighbouring checks.
            severity = FailureSeverity.ERROR;
        }

        protected boolean passesTest() {
            // Only normal blocks with a fixed start time go on to the range test; all others pass
            // here.
            boolean result = target.isManual() || !target.hasFixedStartTime();
            if (!result) {
                // No ranges passes. A single range passes only when it spans the whole day. Two or
                // more ranges leave result false, so the check fails.
                int rangeCount = target.getLstStartRanges().size();
                if (rangeCount == 0) result = true;
                else if (rangeCount == 1) {
                    TimeOfDayInterval rangeOfTheDay = (TimeOfDayInterval)target.getLstStartRanges().get(0);
                    result = rangeOfTheDay.spansWholeDay();
                }
            }
            return result;
        }
        protected String displayMessage() {
            StringBuilder buff = new StringBuilder("Scheduling block '");
            buff.append(target.getName()).append("' of project '");
            buff.append(target.getProjectName()).append("' ");
            buff.append("has a fixed date but also has one or more LST start ranges specified.  ");
            buff.append("This is probably a programmer error but you should be able to recover by doing the following. ");
            buff.append("(1) Change the Schedule Type to 'Dynamic'.  ");
            buff.append("(2) Check the 'No Constraint' box of the LST Start Range.  ");
            buff.append("(3) Restore the Schedule Type to 'Fixed Date' and reset the time (if necessary).");
            return buff.toString();
        }
        
        protected String debugMessage() {
            StringBuilder buff = new StringBuilder("Scheduling block '");
            buff.append(target.getName()).append("' ");
            buff.append("is normal fixed-date but has LST start ranges that ");
            buff.append("don't cover the full day.");
            return buff.toString();
        }       
    }
	
	class HasValidCount extends Validation<SchedulingBlock> {
		protected HasValidCount(AbstractValidator<SchedulingBlock> validationContainer,
				ValidationPurpose reasonForValidation) {
			super(validationContainer, reasonForValidation);
            severity = reasonForValidation == ValidationPurpose.CERTIFY_READY_TO_USE ? 
                            FailureSeverity.ERROR : FailureSeverity.WARNING;
		}
		
		protected boolean passesTest() {
            boolean result = true;
		    // Blocks with a final scheduling status are exempt. Otherwise a dynamically
		    // schedulable block needs a count above 0, and any other block needs exactly 1. A
		    // fixed block with count 3 fails.
		    if (!target.getSchedulingStatus().isFinal()) { // final sb may have count = 0
		        if (target.mayBeScheduledDynamically()) {
		            result = target.getAuthorizedCount() > 0;
		        }
		        else {
		            result = target.getAuthorizedCount() == 1;  
		        }
		    }
		    return result;
		}
		protected String displayMessage() {
			StringBuilder buff = new StringBuilder("Scheduling block '");
			buff.append(target.getName()).append("' of project '");
			buff.append(target.getProjectName()).append("' ");
			buff.append("has an authorized count of ");
			buff.append(target.getAuthorizedCount());
			// Repeats the branch from passesTest so the stated expected value matches the rule
			// that failed.
			if (target.mayBeScheduledDynamically()) {
			    buff.append(".  It should be > 0.  ");
			}
			else {
			    buff.append(".  It should be 1.  ");
			}
				
			if (purpose == ValidationPurpose.CERTIFY_READY_TO_USE) {
				buff.append("Please set a valid authorized count for this")
				.append(" scheduling block, or remove this scheduling block from")
				.append(" its program block.");
			}
			else {
				buff.append("This is fine for now, but you will need to set a valid")
				.append(" authorized count before submitting this scheduling block.");
			}
			
			return buff.toString();
		}
		
		protected String debugMessage() {
			StringBuilder buff = new StringBuilder("Scheduling block '");
			buff.append(target.getName()).append("' ");
			buff.append("has an authorized count of ");
			buff.append(target.getAuthorizedCount());			
		    buff.append(".  It should be > 0");
			return buff.toString();
		}		
	}
	
	/**
	 * Validation based on ScanTimingValidationHelper.
	 * @see edu.lorvero.sss.model.project.ScanTimingValidationHelper
	 */
	class TimingValidation extends Validation<SchedulingBlock> {
		/**
		 * Created once for each TimingValidation and reused on every run, so its failure list is
		 * read right after each validateScanTiming call.
		 */
		private ScanTimingValidationHelper helper;
		
		protected TimingValidation(AbstractValidator<SchedulingBlock> validationContainer,
				ValidationPurpose reasonForValidation) {
			super(validationContainer, reasonForValidation);
            severity = reasonForValidation == ValidationPurpose.CERTIFY_READY_TO_USE ? 
                            FailureSeverity.ERROR : FailureSeverity.WARNING;		
            helper = new ScanTimingValidationHelper();
		}
		
		protected boolean passesTest() {
            boolean passed = true;
            // Manual blocks skip the timing helper and pass.
            if (!target.isManual()) {
                helper.validateScanTiming(target, purpose);
                // every failure found by the helper is added to the validator's
                // failure list; if any of them is ERROR or FATAL, this
                // validation's severity is raised to ERROR.
                severity = FailureSeverity.WARNING;
                for (ValidationFailure f : helper.getValidationFailures()) {
                    // Each helper failure is prefixed with the block and project names before it
                    // joins the validator's list.
                    f.setDisplayMessage("Scheduling block '" + target.getName() +
                                        "' of project '" + target.getProjectName() +
                                        "': " + f.getDisplayMessage());
                    failures.add(f);

                    FailureSeverity fsev = f.getSeverity();
                    if (FailureSeverity.ERROR == fsev || FailureSeverity.FATAL == fsev) {
                        severity = FailureSeverity.ERROR;
                    }
                }
                // Passes only when the helper reported nothing, even if every failure was only a
                // warning.
                passed = helper.getValidationFailures().isEmpty();
            }
		    return passed;
		}
		
		protected String displayMessage() {
		    
			// Returns an empty string; the detail is in the helper failures already added to the
			// list.
			StringBuilder buff = new StringBuilder();
			return buff.toString();
		}
		
		protected String debugMessage() {
		    return displayMessage();
		}		
	}

    class SpecifiesConstraints extends Validation<SchedulingBlock> {
        protected SpecifiesConstraints(AbstractValidator<SchedulingBlock> validationContainer,
                ValidationPurpose reasonForValidation) {
            super(validationContainer, reasonForValidation);
            severity = reasonForValidation == ValidationPurpose.CERTIFY_READY_TO_USE ? 
                            FailureSeverity.ERROR : FailureSeverity.WARNING;            
        }
        
        protected boolean passesTest() {
            // Manual blocks and blocks with a fixed start time are exempt from the constraint
            // limits.
            boolean passes = target.isManual() || target.hasFixedStartTime();
            if (!passes) {
                EnvironmentalConstraints constraints = target.getEnvironmentalConstraints();
                LinearVelocity windSpeed = constraints.getMaxAllowableWindSpeed();
                // The API limit is converted to degrees so it can be compared exactly with
                // MAX_PHASE.
                BigDecimal api = constraints.getMaxAllowableApi().toUnits(ArcUnits.DEGREE);

                // Both constraints must be present. The API limit must equal MAX_PHASE or be at
                // least 3d. The wind limit must equal MAX_WIND in m/s, or lie in 2 to 17 m/s
                // inclusive, because && binds tighter than ||. For example, 5d with 10 m/s passes,
                // while 5d with 20 m/s fails unless 20 m/s is MAX_WIND.
                passes = constraints.hasApiConstraint() && 
                         (api.compareTo(EnvironmentalConstraints.MAX_PHASE) == 0 ||
                          constraints.getMaxAllowableApi().compareTo(Angle.parse("3d")) >= 0) &&
                         constraints.hasWindSpeedConstraint() &&
                         (windSpeed.toUnits(LinearVelocityUnits.METERS_PER_SECOND).compareTo(EnvironmentalConstraints.MAX_WIND) == 0 ||
                          windSpeed.compareTo(LinearVelocity.parse("2m/s")) >= 0 && windSpeed.compareTo(LinearVelocity.parse("17m/s")) <= 0);
            }            
            
            return passes;
        }
        
        protected String displayMessage() {
            StringBuilder buff = new StringBuilder("Scheduling block '");
            buff.append(target.getName()).append("' of project '");
            buff.append(target.getProjectName()).append("' ");
            buff.append("does not have any wind or API constraints specified or the ");
            buff.append("constraints are outside of their valid ranges.  ");
            buff.append("The smallest API limit you may specify is 3d and the ");
            buff.append("wind speed limit must be between 2m/s and 17m/s.");            
            return buff.toString();            
        }

        protected String debugMessage() {
            return displayMessage();
        }       
    }

    class HasCalFluxScan extends Validation<SchedulingBlock> {
        protected HasCalFluxScan(AbstractValidator<SchedulingBlock> validationContainer,
                ValidationPurpose reasonForValidation) {
            super(validationContainer, reasonForValidation);
            // Always WARNING, whatever the purpose.
            severity = FailureSeverity.WARNING;            
        }
        
        protected boolean passesTest() {
            // Manual blocks pass. A normal block passes once any scan carries the flux-density
            // intent, so a block with no scans fails.
            boolean passes = target.isManual();
            if (!passes) {
                NormalSchedBlock sb = (NormalSchedBlock)target;
                for (Scan s : sb.getScans()) {
                    if (s.getIntents().contains(ScanIntent.CALIBRATE_FLUX_DENSITY_SCALE)) {
                        passes = true;
                        break;
                    }
                }
            }            
            
            return passes;
        }
        protected String displayMessage() {
            StringBuilder buff = new StringBuilder("Scheduling block '");
            buff.append(target.getName()).append("' of project '");
            buff.append(target.getProjectName());
            buff.append("' has no Flux Calibration scans. ");
            
            return buff.toString();
        }
        
        protected String debugMessage() {
            return "No CalFlux scan for SB " + target.getName();
        }

    }

    class HasCalBandPassForEveryResource extends Validation<SchedulingBlock> {
        protected HasCalBandPassForEveryResource(AbstractValidator<SchedulingBlock> validationContainer,
                ValidationPurpose reasonForValidation) {
            super(validationContainer, reasonForValidation);
            // Always WARNING, whatever the purpose.
            severity = FailureSeverity.WARNING;
        }

        // This check is currently disabled and always passes.
        protected boolean passesTest() {
            return true;
        }
        protected String displayMessage() {
            StringBuilder buff = new StringBuilder("Scheduling block '");
            buff.append(target.getName()).append("' of project '");
            buff.append(target.getProjectName());
            
            return buff.toString();
        }
        
        protected String debugMessage() {
            return "Some resources w/ no CalBandPass scan for SB " + target.getName();
        }

    }

    class AssumedStartTimeWithinLstRange extends Validation<SchedulingBlock> {
        protected AssumedStartTimeWithinLstRange(AbstractValidator<SchedulingBlock> validationContainer,
                ValidationPurpose reasonForValidation) {
            super(validationContainer, reasonForValidation);
            // Always WARNING, whatever the purpose.
            severity = FailureSeverity.WARNING;
        }
                
        protected boolean passesTest() {
            // Manual and fixed-start blocks pass. Otherwise the assumed start must fall inside at
            // least one LST start range, so a block with no ranges fails.
            boolean passes = target.isManual() || target.hasFixedStartTime();
            if (!passes) {
                TimeOfDay assumedStart = getAssumedScheduleStart((NormalSchedBlock)target);
                for (TimeOfDayInterval lstStartRange : target.getLstStartRanges()) {
                    // The assumed start goes through roundSeconds(0) before the test, and the
                    // CLOSED interval type counts a start exactly on either endpoint as inside.
                    if (lstStartRange.contains(assumedStart.roundSeconds(0), RealInterval.IntervalType.CLOSED)) {
                        passes = true;
                        break;
                    }
                }
            }

            return passes;
        }
        
        protected String displayMessage() {
            return "The start LST time used to generate the Scheduling Block Reports is not " +
                   "within the LST start range you actually specified on the Information tab.  " +
                   "This may not be what you intended.  " +
                   "Note that the range on the Information tab is what will be used!";
        }
        
        protected String debugMessage() {
            return displayMessage();
        }
        
        private TimeOfDay getAssumedScheduleStart(NormalSchedBlock sb) {
            // Reads the block's assumed schedule start as a sidereal time and reduces it to a time
            // of day, so it can be compared with the LST ranges.
            return new LocalSiderealTime(sb.getAssumedScheduleStart()).toTimeOfDay();
        }       
    }
    
    class HasValidScript extends Validation<SchedulingBlock> {
        /**
         * Both flags hold the outcome of the last passesTest so displayMessage can say which part
         * failed.
         */
        private boolean scriptExists = true;
        private boolean hasIntents = true;
        
        protected HasValidScript(AbstractValidator<SchedulingBlock> validationContainer,
                                 ValidationPurpose reasonForValidation) {
            super(validationContainer, reasonForValidation);              
            severity = FailureSeverity.WARNING;
        }
                
        protected boolean passesTest() {
            // Normal blocks pass at once. Any block that is not normal is cast to ManualSchedBlock
            // and its script is inspected.
            boolean passes = target.isNormal();
            // Reset on every run so flags from an earlier target do not leak into this message.
            scriptExists = true;
            hasIntents = true;
            if (!passes) {
                ManualSchedBlock msb = ((ManualSchedBlock)target);
                StringBuilder script = null;
                try {
                    // A read failure is treated the same as a missing script.
                    script = msb.getScriptContent();
                } catch (IOException ex) {
                    scriptExists = false;
                }
                // A null or zero-length script counts as missing, and the intent search is
                // skipped.
                if (script == null || script.length() == 0) {
                    scriptExists = false;
                }
                else {
                    // Look for at least one ".addIntent(" call
                    String scriptMarker = ".addIntent(";
                    // This is a plain text search, so any occurrence of the marker counts,
                    // wherever it appears in the script.
                    int marker = script.indexOf(scriptMarker);
                    if (marker < 0) hasIntents = false;
                }
                passes = scriptExists && hasIntents;
            }
            
            return passes;
        }
        
        protected String displayMessage() {
            String msg = "";
            // The missing-script case takes priority; when both flags are true the message is an
            // empty string.
            if (!scriptExists) {
                msg = String.format("The script located at '%s' cannot be read or is empty.",
                                    ((ManualSchedBlock)target).getScriptLocation());
            }
            else if (!hasIntents) {
                msg = String.format("Cannot find an intents section in the script located " +
                                    "at '%s'.", ((ManualSchedBlock)target).getScriptLocation());
            }
            return msg;
        }
        
        protected String debugMessage() {
            return displayMessage();
        }
    }
}
