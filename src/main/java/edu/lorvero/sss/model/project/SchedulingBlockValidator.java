/*
 * Checks a scheduling block against a set of rules, each an inner Validation subclass that reads
 * the outer validator's shared target and purpose. makeValidationList builds the rules for one
 * purpose. validate runs the base validation and then, for normal blocks only, runs a scan loop
 * validator over the block's scan loop and appends its failures. The scan loop validator is shared
 * state: it is set explicitly, fetched from the manager, or created on demand, and each path keeps
 * it on this validator's manager. Most rules pass outright for manual blocks and cast the target
 * to NormalSchedBlock otherwise.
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
import edu.lorvero.sss.model.project.scan.ScanLoopElement;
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
import java.util.Set;

public class SchedulingBlockValidator extends AbstractValidator<SchedulingBlock> {
	/**
	 * Stays null until set or until getScanLoopValidator resolves it.
	 */
	private Validator scanLoopValidator;

	public SchedulingBlockValidator() {
		super(SchedulingBlockValidator.class.getName(), SchedulingBlock.class);
	}

	@Override
	protected List<Validation<SchedulingBlock>> makeValidationList(ValidationPurpose purpose) {
		// Every rule gets the same purpose, which several use to choose between ERROR and WARNING
		// severity and between message texts.
		List<Validation<SchedulingBlock>> validations = new ArrayList<>();
		validations.add(new HasName(this, purpose));
		validations.add(new HasScan(this, purpose));
		validations.add(new HasValidCount(this, purpose));
		validations.add(new FixedDateHasStartTime(this, purpose));
		validations.add(new FixedDateHasGoodLstRange(this, purpose));
		validations.add(new AssumedStartTimeWithinLstRange(this, purpose));
		validations.add(new FirstScanIsSetup(this, purpose));
		validations.add(new HasCalFluxScan(this, purpose));
		validations.add(new HasCalBandPassForEveryResource(this, purpose));
		validations.add(new SpecifiesConstraints(this, purpose));
		validations.add(new HasValidScript(this, purpose));
		validations.add(new TimingValidation(this, purpose));
		return validations;
	}

	@Override
	protected void validate() {
		// The base validation runs first, so scan loop failures are appended after whatever it has
		// already added to failures.
		super.validate();

		if (target.isNormal()) {
			ScanLoopValidator slv = (ScanLoopValidator) getScanLoopValidator();
			// Set on every call before validating, because the instance may come from the manager
			// rather than be created here.
			slv.setSkipOutermostLoop(true);
			failures.addAll(slv.validate(((NormalSchedBlock) target).getScanLoop(), purpose));
		}
	}

	@Override
	public void setManager(ValidationManager newManager) {
		// Only an already resolved scan loop validator is moved to the new manager; a null one
		// picks up the manager when getScanLoopValidator resolves it.
		super.setManager(newManager);

		if (scanLoopValidator != null) {
			scanLoopValidator.setManager(newManager);
		}
	}

	/**
	 * Passing null makes the next getScanLoopValidator call resolve a validator again.
	 */
	public void setScanLoopValidator(ScanLoopValidator scanLoopValidator) {
		this.scanLoopValidator = scanLoopValidator;

		if (scanLoopValidator != null) {
			scanLoopValidator.setManager(getManager());
		}
	}

	/**
	 * Resolution order is the stored field, then the manager's validator for ScanLoop, then a new
	 * ScanLoopValidator, so the result is never null.
	 */
	public Validator getScanLoopValidator() {
		ValidationManager mgr = getManager();

		if (scanLoopValidator == null) {
			if (mgr != null)
				scanLoopValidator = mgr.getValidator(ScanLoop.class);

			if (scanLoopValidator == null)
				scanLoopValidator = new ScanLoopValidator();
		}
		// Reassigned on every call, even to a null manager, so the returned validator always
		// shares this validator's current manager.
		scanLoopValidator.setManager(mgr);

		return scanLoopValidator;
	}

	class HasName extends HasNameValidation<SchedulingBlock> {
		protected HasName(AbstractValidator<SchedulingBlock> validationContainer,
				ValidationPurpose reasonForValidation) {
			super(validationContainer, reasonForValidation, "scheduling blocks");
		}

		@Override
		protected boolean passesTest() {
			// Fails only when the name still equals the placeholder text exactly; any other name
			// passes.
			return !target.getName().equals("[New Scheduling Block]");
		}
	}

	class HasScan extends Validation<SchedulingBlock> {
		protected HasScan(AbstractValidator<SchedulingBlock> validationContainer,
				ValidationPurpose reasonForValidation) {
			super(validationContainer, reasonForValidation);
			// A missing scan blocks certification but is only a warning while the block is still
			// being edited.
			severity = reasonForValidation == ValidationPurpose.CERTIFY_READY_TO_USE ? FailureSeverity.ERROR :
					FailureSeverity.WARNING;
		}

		@Override
		protected boolean passesTest() {
			// Manual blocks have no scan loop and always pass; a normal block needs at least one
			// element in its top-level loop.
			return target.isManual() ? true : ((NormalSchedBlock) target).getScanLoop().size() > 0;
		}

		@Override
		protected String displayMessage() {
			StringBuilder buff = new StringBuilder("Scheduling block '");
			buff.append(target.getName()).append("' of project '");
			buff.append(target.getProjectName()).append("' has no scans.  ");

			// The advice text follows the purpose: certification asks for a fix now, any other
			// purpose says it can wait until submission.
			if (purpose == ValidationPurpose.CERTIFY_READY_TO_USE) {
				buff.append("A scheduling block must have at least one scan")
						.append(" in order to be executed.  Please add a scan to this")
						.append(" scheduling block, or remove this scheduling block from")
						.append(" its program block.");
			} else {
				buff.append("This is fine for now, but you will need to add at least")
						.append(" one scan before submitting this scheduling block.");
			}

			return buff.toString();
		}

		@Override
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
			severity = reasonForValidation == ValidationPurpose.CERTIFY_READY_TO_USE ? FailureSeverity.ERROR :
					FailureSeverity.WARNING;
		}

		@Override
		protected boolean passesTest() {
			// The check runs both ways: a fixed-date block must have a start time, and a block of
			// any other type must not have one.
			if (target.getType().equals(SchedulingType.FIXED_DATE))
				return target.hasFixedStartTime();
			else
				return !target.hasFixedStartTime();
		}

		@Override
		protected String displayMessage() {
			StringBuilder buff = new StringBuilder("Scheduling block '");
			buff.append(target.getName()).append("' of project '");
			buff.append(target.getProjectName()).append(
					"' must have a start time specified if the scheduling type is fixed date and it must NOT have a start time specified otherwise.  ");

			// For certification nothing further is added, so the message is just the rule.
			if (purpose != ValidationPurpose.CERTIFY_READY_TO_USE)
				buff.append("This is fine for now, but you will need to address this")
						.append(" before submitting this scheduling block.");

			return buff.toString();
		}

		@Override
		protected String debugMessage() {
			StringBuilder buff = new StringBuilder("Scheduling block '");
			buff.append(target.getName()).append(
					"' must have a start time specified if the scheduling type is fixed date and it must NOT have a start time specified otherwise.  ");
			return buff.toString();
		}
	}

	class FixedDateHasGoodLstRange extends Validation<SchedulingBlock> {
		protected FixedDateHasGoodLstRange(AbstractValidator<SchedulingBlock> validationContainer,
				ValidationPurpose reasonForValidation) {
			super(validationContainer, reasonForValidation);
			// Always ERROR, whatever the purpose.
			severity = FailureSeverity.ERROR;
		}

		@Override
		protected boolean passesTest() {
			// Only normal blocks with a fixed start time are checked further.
			boolean passes = target.isManual() || !target.hasFixedStartTime();

			if (!passes) {
				// No ranges pass, and one range passes only if it spans the whole day; two or more
				// ranges always fail, because they leave rangeCount above 1 and passes stays
				// false.
				int rangeCount = target.getLstStartRanges().size();

				if (rangeCount == 0)
					passes = true;
				else if (rangeCount == 1)
					passes = target.getLstStartRanges().get(0).spansWholeDay();
			}
			return passes;
		}

		@Override
		protected String displayMessage() {
			StringBuilder buff = new StringBuilder("Scheduling block '");
			buff.append(target.getName()).append("' of project '");
			buff.append(target.getProjectName()).append(
					"' has a fixed date but also has one or more LST start ranges specified.  ");
			buff.append("This is probably a programmer error but you should be able to recover by doing the following. ");
			buff.append("(1) Change the Schedule Type to 'Dynamic'.  ");
			buff.append("(2) Check the 'No Constraint' box of the LST Start Range.  ");
			buff.append("(3) Restore the Schedule Type to 'Fixed Date' and reset the time (if necessary).");
			
			return buff.toString();
		}

		@Override
		protected String debugMessage() {
			StringBuilder buff = new StringBuilder("Scheduling block '");
			buff.append(target.getName()).append(
					"' is normal fixed-date but has LST start ranges that don't cover the " +
					"full day.");
			return buff.toString();
		}
	}

	class HasValidCount extends Validation<SchedulingBlock> {
		protected HasValidCount(AbstractValidator<SchedulingBlock> validationContainer,
				ValidationPurpose reasonForValidation) {
			super(validationContainer, reasonForValidation);
			severity = reasonForValidation == ValidationPurpose.CERTIFY_READY_TO_USE ? FailureSeverity.ERROR :
					FailureSeverity.WARNING;
		}

		@Override
		protected boolean passesTest() {
			// A block whose scheduling status is final always passes. Otherwise a dynamically
			// schedulable block needs a count above 0, and any other block needs exactly 1; for
			// example, a count of 3 passes when dynamic and fails when not.
			if (!target.getSchedulingStatus().isFinal())
				if (target.mayBeScheduledDynamically())
					return target.getAuthorizedCount() > 0;
				else
					return target.getAuthorizedCount() == 1;
			else
				return true;
		}

		@Override
		protected String displayMessage() {
			StringBuilder buff = new StringBuilder("Scheduling block '");
			buff.append(target.getName()).append("' of project '");
			buff.append(target.getProjectName()).append("' has an authorized count of ");
			buff.append(target.getAuthorizedCount());

			// The expected value shown matches the branch taken in passesTest.
			if (target.mayBeScheduledDynamically())
				buff.append(".  It should be > 0.  ");
			else
				buff.append(".  It should be 1.  ");

			if (purpose == ValidationPurpose.CERTIFY_READY_TO_USE) {
				buff.append("Please set a valid authorized count for this")
						.append(" scheduling block, or remove this scheduling block from")
						.append(" its program block.");
			} else {
				buff.append("This is fine for now, but you will need to set a valid")
						.append(" authorized count before submitting this scheduling block.");
			}

			return buff.toString();
		}

		@Override
		protected String debugMessage() {
			StringBuilder buff = new StringBuilder("Scheduling block '");
			buff.append(target.getName()).append("' has an authorized count of ");
			buff.append(target.getAuthorizedCount());
			buff.append(".  It should be > 0");

			return buff.toString();
		}
	}

	class TimingValidation extends Validation<SchedulingBlock> {
		/**
		 * Kept for the life of this rule and reused on every run.
		 */
		private ScanTimingValidationHelper helper = new ScanTimingValidationHelper();

		protected TimingValidation(AbstractValidator<SchedulingBlock> validationContainer,
				ValidationPurpose reasonForValidation) {
			super(validationContainer, reasonForValidation);
			severity = reasonForValidation == ValidationPurpose.CERTIFY_READY_TO_USE ? FailureSeverity.ERROR :
					FailureSeverity.WARNING;
		}

		@Override
		protected boolean passesTest() {
			// Manual blocks skip the timing checks.
			if (target.isManual())
				return true;

			helper.validateScanTiming(target, purpose);
			// Resets the purpose-based severity to WARNING on each run, then raises it to ERROR if
			// any helper failure is ERROR or FATAL. For example, one WARNING failure and one FATAL
			// failure give ERROR.
			severity = FailureSeverity.WARNING;

			for (ValidationFailure f : helper.getValidationFailures()) {
				// Each helper failure gets the block and project names in front of its message and
				// goes straight into the failure list, so the details come from these entries.
				f.setDisplayMessage("Scheduling block '" + target.getName() +
						"' of project '" + target.getProjectName() + "': " + f.getDisplayMessage());
				failures.add(f);

				FailureSeverity fsev = f.getSeverity();

				if (FailureSeverity.ERROR == fsev || FailureSeverity.FATAL == fsev)
					severity = FailureSeverity.ERROR;
			}

			// Passes only when the helper reported no failures.
			return helper.getValidationFailures().isEmpty();
		}

		@Override
		protected String displayMessage() {
			// Left empty because the individual helper failures added in passesTest carry the
			// details.
			StringBuilder buff = new StringBuilder();

			return buff.toString();
		}

		@Override
		protected String debugMessage() {
			return displayMessage();
		}
	}

	class SpecifiesConstraints extends Validation<SchedulingBlock> {
		protected SpecifiesConstraints(AbstractValidator<SchedulingBlock> validationContainer,
				ValidationPurpose reasonForValidation) {
			super(validationContainer, reasonForValidation);
			severity = reasonForValidation == ValidationPurpose.CERTIFY_READY_TO_USE ? FailureSeverity.ERROR :
					FailureSeverity.WARNING;
		}

		@Override
		protected boolean passesTest() {
			// Manual blocks and blocks with a fixed start time need no constraints.
			boolean passes = target.isManual() || target.hasFixedStartTime();

			if (!passes) {
				EnvironmentalConstraints constraints = target.getEnvironmentalConstraints();
				LinearVelocity windSpeed = constraints.getMaxAllowableWindSpeed();
				// Both values are read before hasApiConstraint and hasWindSpeedConstraint are
				// checked in the expression below.
				BigDecimal apiDegrees = constraints.getMaxAllowableApi().toUnits(ArcUnits.DEGREE);
				// Both constraints must exist. The API limit passes if it equals MAX_PHASE in
				// degrees or is at least 3d. Because && binds tighter than ||, the wind limit
				// passes if it equals MAX_WIND in m/s or lies between 2 and 17 m/s inclusive. For
				// example, a wind limit of 20 m/s fails unless it equals MAX_WIND.
				passes = constraints.hasApiConstraint() &&
						(apiDegrees.compareTo(EnvironmentalConstraints.MAX_PHASE) == 0 ||
								constraints.getMaxAllowableApi().compareTo(Angle.parse("3d")) >= 0) &&
						constraints.hasWindSpeedConstraint() &&
						(windSpeed.toUnits(LinearVelocityUnits.METERS_PER_SECOND).
								compareTo(EnvironmentalConstraints.MAX_WIND) == 0 ||
								windSpeed.compareTo(LinearVelocity.parse("2m/s")) >= 0 &&
										windSpeed.compareTo(LinearVelocity.parse("17m/s")) <= 0);
			}

			return passes;
		}

		@Override
		protected String displayMessage() {
			StringBuilder buff = new StringBuilder("Scheduling block '");
			buff.append(target.getName()).append("' of project '");
			buff.append(target.getProjectName()).append(
					"' does not have any wind or API constraints specified or the constraints are outside of their valid ranges.  ");
			buff.append(
					"The smallest API limit you may specify is 3d and the wind speed limit must be between 2m/s and 17m/s.");

			return buff.toString();
		}

		@Override
		protected String debugMessage() {
			return displayMessage();
		}
	}

	class FirstScanIsSetup extends Validation<SchedulingBlock> {
		/**
		 * Set by passesTest so that displayMessage can pick its text; cleared at the start of each
		 * run.
		 */
		private boolean foundMultipleIntents;

		protected FirstScanIsSetup(AbstractValidator<SchedulingBlock> validationContainer,
				ValidationPurpose reasonForValidation) {
			super(validationContainer, reasonForValidation);
			severity = FailureSeverity.ERROR;
		}

		@Override
		protected boolean passesTest() {
			foundMultipleIntents = false;
			// Only normal blocks that have not been submitted are checked.
			boolean passes = target.isManual() ||
					!target.getSchedulingStatus().equals(SchedulingStatus.NOT_SUBMITTED);

			if (!passes) {
				ScanLoop loop = ((NormalSchedBlock) target).getScanLoop();
				ScanLoopElement element = loop.getElement(0);

				// Descend through nested loops to reach the first actual scan.
				while (element != null) {
					if (element.isLoop()) {
						element = ((ScanLoop) element).getElement(0);
					} else {
						break;
					}
				}

				// If the descent ends on null, passes stays false and the rule fails.
				if (element != null) {
					Scan scan = (Scan) element;
					Set<ScanIntent> intents = scan.getIntents();
					// The first scan must carry exactly one intent, and it must be
					// SET_ATTENUATOR_GAIN; a scan with that intent plus any other fails and gets
					// the multiple-intents message.
					foundMultipleIntents = intents.size() > 1;
					passes = !foundMultipleIntents && intents.contains(ScanIntent.SET_ATTENUATOR_GAIN);
				}
			}

			return passes;
		}

		@Override
		protected String displayMessage() {
			StringBuilder buff = new StringBuilder("Scheduling block '");
			buff.append(target.getName()).append("' of project '").append(target.getProjectName());

			// The flag from the last passesTest run chooses between the two messages.
			if (foundMultipleIntents) {
				buff.append("' has multiple intents.  Please use only the 'setup intent' on the first scan.");
			} else {
				buff.append(
						"': the first scan is not of type 'setup intent'. "
								+ "Please use the intent 'setup intent' instead of 'observe target' "
								+ "for each of your setup/dummy scans; this includes the initial set-up scan and "
								+ "the 3-bit requantizer gain scans.");
			}

			return buff.toString();
		}

		@Override
		protected String debugMessage() {
			return "First scan does not have SET_ATTENUATOR_GAIN intent for SB " + target.getName();
		}
	}

	class HasCalFluxScan extends Validation<SchedulingBlock> {
		protected HasCalFluxScan(AbstractValidator<SchedulingBlock> validationContainer,
				ValidationPurpose reasonForValidation) {
			super(validationContainer, reasonForValidation);
			severity = FailureSeverity.WARNING;
		}

		@Override
		protected boolean passesTest() {
			// A normal block passes as soon as any scan has CALIBRATE_FLUX_DENSITY_SCALE among its
			// intents; a block with no scans fails.
			boolean passes = target.isManual();

			if (!passes) {
				for (Scan scan : (List<Scan>) ((NormalSchedBlock) target).getScans()) {
					if (scan.getIntents().contains(ScanIntent.CALIBRATE_FLUX_DENSITY_SCALE)) {
						passes = true;
						break;
					}
				}
			}

			return passes;
		}

		@Override
		protected String displayMessage() {
			StringBuilder buff = new StringBuilder("Scheduling block '");
			buff.append(target.getName()).append("' of project '").append(target.getProjectName());

			buff.append("' has no Flux Calibration scans. ");

			return buff.toString();
		}

		@Override
		protected String debugMessage() {
			return "No CalFlux scan for SB " + target.getName();
		}
	}

	class HasCalBandPassForEveryResource extends Validation<SchedulingBlock> {
		protected HasCalBandPassForEveryResource(AbstractValidator<SchedulingBlock> validationContainer,
				ValidationPurpose reasonForValidation) {
			super(validationContainer, reasonForValidation);
			severity = FailureSeverity.WARNING;
		}

		@Override
		protected boolean passesTest() {
			return true;
		}

		@Override
		protected String displayMessage() {
			StringBuilder buff = new StringBuilder("Scheduling block '");
			buff.append(target.getName()).append("' of project '").append(target.getProjectName());

			return buff.toString();
		}

		@Override
		protected String debugMessage() {
			return "Some resources w/ no CalBandPass scan for SB " + target.getName();
		}
	}

	class AssumedStartTimeWithinLstRange extends Validation<SchedulingBlock> {

		protected AssumedStartTimeWithinLstRange(AbstractValidator<SchedulingBlock> validationContainer,
				ValidationPurpose reasonForValidation) {
			super(validationContainer, reasonForValidation);
			severity = FailureSeverity.WARNING;
		}

		@Override
		protected boolean passesTest() {
			// Skipped for manual blocks and for blocks with a fixed start time.
			boolean passes = target.isManual() || target.hasFixedStartTime();

			if (!passes) {
				TimeOfDay assumedStart = getAssumedScheduleStart((NormalSchedBlock) target);

				for (TimeOfDayInterval lstStartRange : target.getLstStartRanges()) {
					// The assumed start, after roundSeconds(0), is tested against closed ranges,
					// so a start equal to either end of a range counts as inside. The rule passes
					// on the first range that contains it, and a block with no ranges fails.
					if (lstStartRange.contains(assumedStart.roundSeconds(0), RealInterval.IntervalType.CLOSED)) {
						passes = true;
						break;
					}
				}
			}

			return passes;
		}

		@Override
		protected String displayMessage() {
			return "The start LST time used to generate the Scheduling Block Reports is not within the LST " +
					"start range you actually specified on the Information tab.  This may not be what you intended.  " +
					"Note that the range on the Information tab is what will be used!";
		}

		@Override
		protected String debugMessage() {
			return displayMessage();
		}

		private TimeOfDay getAssumedScheduleStart(NormalSchedBlock sb) {
			// Turns the block's assumed schedule start into a local sidereal time and takes its
			// time of day, so it can be compared with the LST start ranges.
			return new LocalSiderealTime(sb.getAssumedScheduleStart()).toTimeOfDay();
		}
	}

	class HasValidScript extends Validation<SchedulingBlock> {
		/**
		 * Set by passesTest and read by displayMessage to choose the message; both are reset to
		 * true on each run.
		 */
		private boolean scriptExists  = true;
		private boolean hasIntents = true;

		protected HasValidScript(
				AbstractValidator<SchedulingBlock> validationContainer,
				ValidationPurpose reasonForValidation) {
			super(validationContainer, reasonForValidation);
			severity = FailureSeverity.WARNING;
		}

		@Override
		protected boolean passesTest() {
			// Normal blocks always pass; only manual blocks are checked for a script.
			boolean passes = target.isNormal();

			scriptExists = true;
			hasIntents = true;

			if (!passes) {
				StringBuilder script = null;

				try {
					script = ((ManualSchedBlock)target).getScriptContent();
				} catch (IOException ex) {
					scriptExists = false;
				}

				// A null or empty script counts as missing. Otherwise the rule needs the text
				// ".addIntent(" somewhere in it, found by a plain substring search.
				if (script == null || script.length() == 0)
					scriptExists = false;
				else if (script.indexOf(".addIntent(") < 0)
					hasIntents = false;

				passes = scriptExists && hasIntents;
			}

			return passes;
		}

		@Override
		protected String displayMessage() {
			if (!scriptExists)
				return String.format("The script located at '%s' cannot be read or is empty.",
						((ManualSchedBlock)target).getScriptLocation());
			else if (!hasIntents)
				return String.format("Cannot find an intents section in the script located at '%s'.",
						((ManualSchedBlock)target).getScriptLocation());

			// Reached only when both flags are true, that is, when the last test passed.
			return "";
		}

		@Override
		protected String debugMessage() {
			return displayMessage();
		}
	}
}
