package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.DataNotEnteredValidation;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationManager;
import edu.lorvero.sss.validation.ValidationPurpose;
import edu.lorvero.sss.validation.Validator;

import java.util.List;

/**
 * FocusScanValidator defines a means to validate whether FocusScan data is in a 
 * valid state.
 */
public class FocusScanValidator extends ScanValidator<FocusScan> {

    /**
     * This stays null until it is set or first resolved by getFocusOffsetValidator, and is cached
     * after that.
     */
    private Validator focusOffsetValidator;

    /**
     * Constructor that sets the validation container name and target class.
     */
    public FocusScanValidator() {
        super(FocusScanValidator.class.getName(), FocusScan.class);
    }

    /**
     * Sets up focus scan specific validations in addition
     * to the more general ones found in the superclass.
     * Focus scans must have at least one offset.
     * 
     * @return a list of the particular validations that will be run when 
     *     validation of some purpose is requested
     * @see edu.lorvero.sss.model.project.scan.FocusScanValidator#HasOffset
     */
    @Override
    protected List<Validation<FocusScan>> makeValidationList(ValidationPurpose purpose) {
        // get the more general requirements for the supertype of this type of scan
        List<Validation<FocusScan>> validations = super.makeValidationList(purpose);

        // add requirements at this level
        validations.add(new HasOffset(this, purpose));

        // The superclass rules run first, and HasOffset is appended after them.
        return validations;
    }

    /**
     * Validates the scan and then each of its focus offsets,
     * adding any failures to the list of failures.
     */
    @Override
    protected void validate() {
        // Scan-level checks run first. Failures for each offset are appended after them, in list
        // order.
        super.validate();
        
        // now validate the offsets
        Validator foVal = getFocusOffsetValidator();
        for (FocusOffset fo : target.getOffsets()) {
            // Each offset is validated for the same purpose as the scan, and its failures are
            // collected into this validator's list.
            failures.addAll(foVal.validate(fo, purpose));
        }
    }
    
    @Override
    public void setManager(ValidationManager newManager) {
        super.setManager(newManager);
        
        // keep the focus offset validator's manager in step with this one
        if (focusOffsetValidator != null) {
            // This only updates a validator that already exists. The getter resets the manager on
            // every call anyway.
            focusOffsetValidator.setManager(newManager);
        }
    }
    
    /**
     * Sets the focus offset validator to use for each offset in this scan.
     * Note: defaulting occurs when <code>null</code> is set.
     * @param newValidator the validator to use for each offset.
     */
    public void setFocusOffsetValidator(Validator newValidator) {
        // Setting null makes the next getter call resolve a validator again, from the manager or
        // the default.
        focusOffsetValidator = newValidator;
        
        if (focusOffsetValidator != null) {
            focusOffsetValidator.setManager(getManager());
        }
    }

    /**
     * Gets the offset validator to use for any offsets given to this
     * scan. If a focus offset validator has not been explicitly 
     * set with {@link #setFocusOffsetValidator(Validator)}, the validator 
     * is retrieved from the manager that is set for this validation context (scan 
     * validator). If no focus offset validator could be retrieved from the manager, 
     * a default one is used.
     * @return the validator to use for each offset in this scan.
     */
    public Validator getFocusOffsetValidator() {
        ValidationManager mgr = getManager();
        
        if (focusOffsetValidator == null) {
            if (mgr != null) {
                // The manager is asked for a validator by target class, and it may return null.
                focusOffsetValidator = mgr.getValidator(FocusOffset.class);
            }
            if (focusOffsetValidator == null) {
                focusOffsetValidator = new FocusOffsetValidator();
            }
        }
        // The manager is reset on every call, even to null, so a validator shared through the
        // manager follows whichever scan validator fetched it last.
        focusOffsetValidator.setManager(mgr);
        
        return focusOffsetValidator;
    }

    /**
     * HasOffset defines a validation rule that results in an error if 
     * a focus scan has no focus offsets.
     */
    class HasOffset extends DataNotEnteredValidation<FocusScan> {

        // for use in creating a default validation objects and tracking validation information
        protected HasOffset(AbstractValidator<FocusScan> validationContainer, ValidationPurpose reasonForValidation) {
            // "0" is the not-entered value, matched against the offset count text from
            // getCurrentValue.
            super(validationContainer, reasonForValidation, "focus scan", "focus offset", "0");
        }

        protected String getCurrentValue() {
            // As a side effect, this sets the scan's name for messages before returning the count.
            specificTargetName = FocusScanValidator.this.target.getName();
            return Integer.toString(FocusScanValidator.this.target.getOffsets().size());
        }
    }
}
