package edu.lorvero.sss.model.parameter;

import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.ArrayList;
import java.util.List;

/**
 * Validator subclass for RASCL parameter validation.
 *
 *
 */

public class ParameterValidator
extends AbstractValidator<Parameter> {

    /**
     * Registers under this class's name, for Parameter targets.
     */
    public ParameterValidator() {
        super(ParameterValidator.class.getName(), Parameter.class);
    }

    /**
     * Return a list of validations associated to a validators target. The
     * validations are appropriate for the purpose supplied.
     * <p>
     * When a new type of validation is added, this is the place where the
     * list of validations needs to be maintained.
     *
     * @param purpose the purpose of the validation
     * @return a list of validations
     *
     */

    protected List<Validation<Parameter>> makeValidationList(ValidationPurpose purpose) {

        List<Validation<Parameter>> validations =
                        new ArrayList<Validation<Parameter>>();

        // One validation carries every parameter check. It receives the purpose, so the failure
        // severity follows it.
        validations.add(new ParameterValidation(this, purpose));

        return validations;
    }
}
