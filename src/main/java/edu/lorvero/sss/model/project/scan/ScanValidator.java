/*
 * Builds, for each validation purpose, a list of six checks on a scan. The list covers its name,
 * intent count, resource, source, timing type and duration or time. The four data checks return a
 * scan value as text and give the value that means nothing was entered. The timing-type check is a
 * plain pass or fail test with error severity. Subclass validators reuse this list through the
 * protected constructor.
 */
package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.source.SourceCatalogEntry;
import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.DataNotEnteredValidation;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates what every {@link Scan} needs: a name, an intent, a resource, a source and a timing
 * that can be scheduled. It is also the validator of scans whose class has none of its own.
 * Validators of the scan subclasses build on these checks.
 */
public class ScanValidator<T extends Scan> extends AbstractValidator<T> {

    @SuppressWarnings("unchecked")
    public ScanValidator() {
        // The cast is unchecked because T is erased at run time, so the public constructor targets
        // Scan itself.
        this(ScanValidator.class.getName(), (Class<T>) Scan.class);
    }

    /**
     * Subclass validators pass their own name and scan class here.
     */
    protected ScanValidator(String validatorName, Class<? extends T> targetClass) {
        super(validatorName, targetClass);
    }

    @Override
    protected List<Validation<T>> makeValidationList(ValidationPurpose purpose) {
        // The checks are added in this order, and the two timing checks split the work: a start
        // type fails the type check, while a missing time spec fails the duration-or-time check.
        List<Validation<T>> validations = new ArrayList<Validation<T>>();
        validations.add(new HasName(this, purpose));
        validations.add(new HasIntent(this, purpose));
        validations.add(new HasResource(this, purpose));
        validations.add(new HasSource(this, purpose));
        validations.add(new HasValidTimeType(this, purpose));
        validations.add(new HasDurationOrTime(this, purpose));
        return validations;
    }

    /** The default name counts as no name. */
    class HasName extends DataNotEnteredValidation<T> {
        protected HasName(AbstractValidator<T> validationContainer, ValidationPurpose reasonForValidation) {
            super(validationContainer, reasonForValidation, "scan", "name", Scan.DEFAULT_NAME);
        }

        protected String getCurrentValue() {
            return target.getName();
        }
    }

    class HasIntent extends DataNotEnteredValidation<T> {
        protected HasIntent(AbstractValidator<T> validationContainer, ValidationPurpose reasonForValidation) {
            // Intents are counted, so "0" marks them as not entered: a scan with no intents gives
            // "0" and fails.
            super(validationContainer, reasonForValidation, "scan", "intent", "0");
        }

        protected String getCurrentValue() {
            // Records the scan's name so that failure messages can name the scan.
            specificTargetName = target.getName();
            return Integer.toString(target.getIntents().size());
        }
    }

    /** A scan that uses the resource of its prior scan needs none of its own. */
    class HasResource extends DataNotEnteredValidation<T> {
        protected HasResource(AbstractValidator<T> validationContainer, ValidationPurpose reasonForValidation) {
            // Null is the not-entered value, and so is the result of getCurrentValue when neither
            // a prior-scan resource nor an own resource applies.
            super(validationContainer, reasonForValidation, "scan", "resource", null);
        }

        protected String getCurrentValue() {
            specificTargetName = target.getName();
            Resource rsrc = target.getResource();
            // For a scan using the prior scan's resource, a fixed non-null text is returned, so
            // the check passes even with a null resource.
            return target.getUseResourceOfPriorScan() ? "resource of prior scan" : (rsrc == null ? null : rsrc.getName());
        }
    }

    class HasSource extends DataNotEnteredValidation<T> {
        protected HasSource(AbstractValidator<T> validationContainer, ValidationPurpose reasonForValidation) {
            super(validationContainer, reasonForValidation, "scan", "source", null);
        }

        protected String getCurrentValue() {
            specificTargetName = target.getName();
            SourceCatalogEntry sce = target.getSourceCatalogEntry();
            return sce == null ? null : sce.getName();
        }
    }

    /** Start times cannot be scheduled; a missing time spec is left to HasDurationOrTime. */
    class HasValidTimeType extends Validation<T> {
        protected HasValidTimeType(AbstractValidator<T> validationContainer, ValidationPurpose reasonForValidation) {
            super(validationContainer, reasonForValidation);
            // Error severity applies because a start-timed scan cannot be scheduled at all.
            severity = FailureSeverity.ERROR;
        }

        protected boolean passesTest() {
            ScanTimeSpecification timeSpec = target.getTimeSpec();
            return timeSpec == null || !timeSpec.getTimeType().isStartTime();
        }

        protected String displayMessage() {
            return "Scan '" + target.getName() + "' is timed by a start time, which cannot be scheduled."
                + "  Please select a different timing option for this scan.";
        }

        protected String debugMessage() {
            return displayMessage();
        }
    }

    /** A duration type needs a positive duration, a stop or start type its UT time or LST. */
    class HasDurationOrTime extends DataNotEnteredValidation<T> {
        protected HasDurationOrTime(AbstractValidator<T> validationContainer, ValidationPurpose reasonForValidation) {
            super(validationContainer, reasonForValidation, "scan", "duration or time", null);
        }

        protected String getCurrentValue() {
            specificTargetName = target.getName();
            ScanTimeSpecification timeSpec = target.getTimeSpec();
            if (timeSpec == null) {
                return null;
            }
            if (timeSpec.getTimeType().isDuration()) {
                // A duration of zero, such as the one reset() leaves, returns null and so counts
                // as not entered; only a positive duration passes.
                return timeSpec.getDuration().isPositive() ? timeSpec.getDuration().toString() : null;
            }
            // Types that are not durations pick the value by sidereality: STOP_LST reads the LST,
            // STOP_UT the UT time. Start types also reach this line, although the type check
            // already flags them.
            Object time = timeSpec.isSiderealTime() ? timeSpec.getLst() : timeSpec.getTime();
            return time == null ? null : time.toString();
        }
    }
}
