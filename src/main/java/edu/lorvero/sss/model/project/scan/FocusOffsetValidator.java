package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.DataNotEnteredValidation;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.ArrayList;
import java.util.List;

/**
 * FocusOffsetValidator defines a means to validate whether FocusOffset data has
 * been entered by the astronomer. 
 */
public class FocusOffsetValidator extends AbstractValidator<FocusOffset> {

    /**
     * Constructor that sets the validation container name and target class.
     */
    public FocusOffsetValidator() {
        // The validator's class name serves as the container name, and FocusOffset is the class it
        // accepts as a target.
        super(FocusOffsetValidator.class.getName(), FocusOffset.class);
    }

    /**
     * Sets up focus offset validations.
     * Focus offsets must have a non-zero time at offset.
     * 
     * @return a list of the particular validations that will be run when 
     *     validation of some purpose is requested
     * @see edu.lorvero.sss.model.project.scan.FocusOffsetValidator#HasTime
     */
    @Override
    protected List<Validation<FocusOffset>> makeValidationList(
            ValidationPurpose purpose) {

        // A new list is built on each call, so a caller may add to it without affecting other
        // purposes.
        List <Validation<FocusOffset>> validations = new ArrayList<Validation<FocusOffset>>();
        validations.add(new HasTime(this, purpose));

        return validations;
    }


    /**
     * HasTime defines a validation rule that produces an error if non-zero
     * time for a FocusOffset has not been specified by an astronomer.
     */
    class HasTime extends DataNotEnteredValidation<FocusOffset> {

        // for use in creating a default validation objects and tracking validation information
        protected HasTime(AbstractValidator<FocusOffset> validationContainer, ValidationPurpose reasonForValidation) {
            // The trailing argument is the text treated as "not entered". It is matched against
            // the string from getCurrentValue.
            super(validationContainer, reasonForValidation, "focus offset", "time at offset", "0.0");
        }

        protected String getCurrentValue() {
            // This reads the container's current target, so it must run only while a FocusOffset
            // is being validated.
            return FocusOffsetValidator.this.target.getTimeAtOffset().getValue().toString();
        }
    }
}
