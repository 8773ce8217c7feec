package edu.lorvero.sss.model.project;

import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationPurpose;

/**
 * Validation for a given object that uniquely identifies that object by
 * name, and for which names serve more of a descriptive than functional
 * purpose.
 * NOTE: This class is NOT AVAILABLE to extending classes other than from
 * within the domain model.  If your object needs to validate on name
 * (descriptive only, not functional), then add a @ValidationTemplate
 * annotation to the field that specifies this class as its model
 * validation template (specifying the type of the object being validated,
 * and the name of the constructor to call).
 *
 * @param <T> Type of object being validated must be a descendant of
 * AbstractValidationContainer.
 */
@SuppressWarnings("serial")
abstract class HasNameValidation<T>
    extends Validation<T> {

    /**
     * Name describing the object being validated.
     */
	private String objectName;

    /**
     * Constructor.
     *
     * @param validationContainer AbstractValidationContainer which contains
     * the object that is being validated.
     * @param reasonForValidation ValidationPurpose indicating the reason for
     * validating.
     * @param nameOfObject String name of the object being validated.
     */
	protected HasNameValidation(AbstractValidator<T> validationContainer,
    		                    ValidationPurpose     reasonForValidation,
    		                    String                nameOfObject) {

		super(validationContainer, reasonForValidation);
		objectName = nameOfObject;
		// Set after the super call so this severity is the one that stands; a missing name is only
		// a concern, and the message below tells the user it won't block use.
		severity   = FailureSeverity.CONCERN;
	}

    /**
     * Form a message inteded for the SSS user based upon the failed
     * validation.
     *
     * @return String user-directed message.
     */
    protected String displayMessage() {

        StringBuilder buff = new StringBuilder("No name has been entered for one or more ");
        // The name is inserted as given, so callers pass a plural noun, e.g. "scans" gives "No
        // name has been entered for one or more scans.".
        buff.append(objectName);
        buff.append(". While this will not prevent you from using")
            .append(" these items, we suggest entering descriptive names.");

        return buff.toString();
    }

    /**
     * Form a message intended for the administrator to easy diagnosis of
     * the problem.
     *
     * @return String administrator-oriented message.
     */
    protected String debugMessage() {

        StringBuilder buff = new StringBuilder("Fields ");
        // The field names longName and shortName are fixed text here, so renaming those fields
        // means updating this message.
        buff.append("longName and/or shortName of one or more ")
            .append(objectName)
            .append(" are either null, empty, or in a default state.");

        return buff.toString();
    }
}
