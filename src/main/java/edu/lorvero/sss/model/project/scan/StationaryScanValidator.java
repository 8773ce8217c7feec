/*
 * Checks a stationary scan by building, for each validation purpose, a list of validations that
 * each test one property of the target scan and supply a message when the test fails. The azimuth
 * and elevation checks are defined here. Their severity depends on the purpose, so a missing or
 * low value blocks a scan only when certifying it ready to use and is a warning otherwise. The
 * elevation check records why it failed inside passesTest and reads that record in displayMessage,
 * so its message must be asked for after the test has run on the same target.
 */
package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for validating {@link StationaryScan}s.
 *
 * NOTE: This class is not intended to be thread safe, because the Validations
 * are not thread safe.  Any subclass of this class should also not be thread
 * safe.
 *
 */
public class StationaryScanValidator extends ScanValidator<StationaryScan> {

   /**
     * Constructs a new {@link StationaryScanValidator} object.
     */
    public StationaryScanValidator() {
        super(StationaryScanValidator.class.getName(), StationaryScan.class);
    }

    /**
     * The <code>AbstractValidator</code> instantiates any validations
     * that it might need.
     */
    @Override
    protected List<Validation<StationaryScan>>
                                   makeValidationList(ValidationPurpose purpose) {
        // A new list is built on each call, and every validation receives the same purpose, which
        // fixes its severity for this run.
        List<Validation<StationaryScan>> validations =
                new ArrayList<Validation<StationaryScan>>();

        validations.add(new HasName(this, purpose));
        validations.add(new HasIntent(this, purpose));
        validations.add(new HasResource(this, purpose));
        validations.add(new HasValidTimeType(this, purpose));
        validations.add(new HasDurationOrTime(this, purpose));
        validations.add(new HasValidAzimuth(this, purpose));
        validations.add(new HasValidElevation(this, purpose));

        return validations;
    }

    // nested classes

    /**
     * Class <code>HasValidAzimuth</code> checks that the target StationaryScan
     * has an Azimuth (tests for null).
     */
    class HasValidAzimuth extends Validation<StationaryScan> {
        protected HasValidAzimuth(AbstractValidator<StationaryScan>
                                                               targetValidator,
                                  ValidationPurpose reasonForValidation) {
            super(targetValidator, reasonForValidation);
            // Only CERTIFY_READY_TO_USE makes a missing azimuth an ERROR; any other purpose yields
            // a WARNING.
            severity = (reasonForValidation ==
                    ValidationPurpose.CERTIFY_READY_TO_USE ?
                            FailureSeverity.ERROR : FailureSeverity.WARNING);
        }

        @Override
        public boolean passesTest() {
            // Only presence is tested: any non-null azimuth passes, whatever its value.
            return target.getAzimuth() != null;
        }

        @Override
        public String debugMessage() {
            // The debug text is the same text the user sees.
            return displayMessage();
        }

        @Override
        public String displayMessage() {
            StringBuilder msg = new StringBuilder("Stationary scan: ");
            msg.append(target.getName());
            msg.append(" has no azimuth.");
            // Warnings get an extra note that the configuration is acceptable for now but cannot
            // be observed with, which separates them from certifying errors.
            if (severity != FailureSeverity.ERROR) {
                msg.append("  This is ok for now, but you will not be able ");
                msg.append("to observe with this configuration.");
            }
            return msg.toString();
        }
    }

    /**
     * Lowest elevation allowed for a stationary scan.
     */
    private static final Latitude EVLA_MIN_ELEVATION  = 
        new Latitude("8.0");
    
    /**
     * Class <code>HasValidElevation</code> checks that the target StationaryScan
     * has an elevation that is not below {@link #EVLA_MIN_ELEVATION}.
     */
    class HasValidElevation extends Validation<StationaryScan> {
        /**
         * These are written by passesTest and read by displayMessage. Both start false, so a
         * message built before any test run names the scan but gives no reason.
         */
        private boolean isNull,isTooLow;
        
        protected HasValidElevation(AbstractValidator<StationaryScan>
                                                               targetValidator,
                                  ValidationPurpose reasonForValidation) {
            super(targetValidator, reasonForValidation);
            severity = (reasonForValidation ==
                    ValidationPurpose.CERTIFY_READY_TO_USE ?
                            FailureSeverity.ERROR : FailureSeverity.WARNING);
        }

        @Override
        public boolean passesTest() {
            Latitude scanElev = target.getElevation();
            isNull = (scanElev == null);
            // The null check comes first so that compareTo is never called on a missing elevation,
            // and a null elevation counts as missing rather than too low. For example, 7.5 against
            // the 8.0 minimum compares below zero and fails, while exactly 8.0 compares equal and
            // passes.
            isTooLow = isNull ? false : 
                       (scanElev.compareTo(EVLA_MIN_ELEVATION) < 0);
            return !isNull && !isTooLow;
        }

        @Override
        public String debugMessage() {
            return displayMessage();
        }

        @Override
        public String displayMessage() {
            StringBuilder msg = new StringBuilder("Stationary scan: ");
            msg.append(target.getName());
            if (isNull) {
                msg.append(" has no elevation.");
            } else if (isTooLow) {
                // The scan's elevation is converted to degrees for display, while the minimum is
                // appended in its own string form.
                msg.append(" has an elevation of ")
                   .append(target.getElevation().toUnits(ArcUnits.DEGREE))
                   .append(" which is below the minimum elevation of ")
                   .append(EVLA_MIN_ELEVATION)
                   .append('.');
            }
            // This note is added after either reason, and also when neither flag is set.
            if (severity != FailureSeverity.ERROR) {
                msg.append("  This is ok for now, but you will not be able ");
                msg.append("to observe with this configuration.");
            }
            return msg.toString();
        }
    }
}
