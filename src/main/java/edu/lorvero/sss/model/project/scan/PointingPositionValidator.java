package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.DataNotEnteredValidation;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.ArrayList;
import java.util.List;

/**
 * Verifies that a &lt;PointingPosition&gt; object is complete and ok
 * to be used in a scan.  Intended to be referenced in a 
 * PointingScanValidator.
 * 
 * @see AbstractValidator, PointingScanValidator
 */
public class PointingPositionValidator extends AbstractValidator<PointingPosition> {

    public PointingPositionValidator() {
        super(PointingPositionValidator.class.getName(), PointingPosition.class);
    }
    
    protected List<Validation<PointingPosition>> makeValidationList(ValidationPurpose purpose) {
        List<Validation<PointingPosition>> validations = new ArrayList<Validation<PointingPosition>>();
        validations.add(new HasPosition(this, purpose));
        // TODO: more? add them here.
        return validations;
    }

    // INNER CLASSES

    /**
     * Verifies that this position has a non-zero duration.
     */
    class HasPosition extends DataNotEnteredValidation<PointingPosition> {
        
        protected HasPosition(AbstractValidator<PointingPosition> validationContainer, ValidationPurpose reasonForValidation) {
            // The last argument is the text meaning nothing was entered. It has to match how
            // getCurrentValue renders a zero duration.
            super(validationContainer, reasonForValidation, "pointing position", "time at position", "0.0");
        }
        
        protected String getCurrentValue() {
            // Renders the duration's value with toString. That text is what gets compared with
            // "0.0".
            return PointingPositionValidator.this.target.getTimeAtPosition().getValue().toString();
        }        
    }
}
