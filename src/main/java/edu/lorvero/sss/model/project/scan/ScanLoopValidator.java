package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.DataNotEnteredValidation;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationManager;
import edu.lorvero.sss.validation.ValidationPurpose;
import edu.lorvero.sss.validation.Validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates a scan loop and, recursively, every loop and scan in it. Each scan is validated by
 * the validator that the manager finds for its class (a default manager when there is none).
 */
public class ScanLoopValidator extends AbstractValidator<ScanLoop> {

    private boolean skipOutermostLoop = false;
    private ValidationManager defaultManager;

    public ScanLoopValidator() {
        super(ScanLoopValidator.class.getName(), ScanLoop.class);
    }

    /**
     * With true, the checks of the validated loop itself are skipped, e.g. for the root loop of a
     * scheduling block, whose emptiness the block's own validator reports. Its elements are still
     * validated, nested loops with their own checks.
     */
    public void setSkipOutermostLoop(boolean skip) {
        skipOutermostLoop = skip;
    }

    @Override
    protected List<Validation<ScanLoop>> makeValidationList(ValidationPurpose purpose) {
        List<Validation<ScanLoop>> validations = new ArrayList<Validation<ScanLoop>>();
        validations.add(new HasElement(this, purpose));
        return validations;
    }

    @Override
    protected void validate() {
        if (!skipOutermostLoop) {
            super.validate();
        }
        for (ScanLoopElement element : target.getElements()) {
            failures.addAll(getElementValidator(element).validate(element, purpose));
        }
    }

    // A nested loop gets a validator of its own, so its run cannot clear this one's failures.
    private Validator getElementValidator(ScanLoopElement element) {
        ValidationManager mgr = getManager();
        if (element.isLoop()) {
            Validator loopValidator = new ScanLoopValidator();
            loopValidator.setManager(mgr);
            return loopValidator;
        }
        if (mgr == null) {
            if (defaultManager == null) {
                defaultManager = new ValidationManager();
            }
            mgr = defaultManager;
        }
        return mgr.getValidator(element.getClass());
    }

    class HasElement extends DataNotEnteredValidation<ScanLoop> {
        protected HasElement(AbstractValidator<ScanLoop> validationContainer, ValidationPurpose reasonForValidation) {
            super(validationContainer, reasonForValidation, "scan loop", "scan", "0");
        }

        protected String getCurrentValue() {
            specificTargetName = target.getName();
            return Integer.toString(target.size());
        }
    }
}
