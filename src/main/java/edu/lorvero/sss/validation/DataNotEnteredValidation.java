package edu.lorvero.sss.validation;

/**
 * A validation that fails when a required value has not been entered, that
 * is, when the value is null, empty or equal to the value that stands for
 * "nothing entered" (e.g. "0" positions, "0.0" seconds).
 */
public abstract class DataNotEnteredValidation<T> extends Validation<T> {

    private String targetDescription;
    private String fieldDescription;
    private String noEntryValue;
    private String currentValue;

    /** Name of the tested object, named in the message when a subclass sets it. */
    protected String specificTargetName;

    /**
     * @param targetDescription kind of object tested, e.g. "switch setting".
     * @param fieldDescription  the value that must be entered, e.g. "resource".
     * @param noEntryValue      text of a value that counts as not entered; may be null.
     */
    protected DataNotEnteredValidation(AbstractValidator<T> validationContainer,
                                       ValidationPurpose    reasonForValidation,
                                       String               targetDescription,
                                       String               fieldDescription,
                                       String               noEntryValue) {
        super(validationContainer, reasonForValidation);
        // Missing data stops use, but not saving.
        severity = ValidationPurpose.CERTIFY_READY_TO_USE.equals(reasonForValidation)
                       ? FailureSeverity.ERROR : FailureSeverity.CONCERN;
        this.targetDescription = targetDescription;
        this.fieldDescription  = fieldDescription;
        this.noEntryValue      = noEntryValue;
    }

    /** @return the entered value as text, or null if there is none. */
    protected abstract String getCurrentValue();

    @Override
    protected boolean passesTest() {
        currentValue = getCurrentValue();
        return currentValue != null && currentValue.length() > 0 && !currentValue.equals(noEntryValue);
    }

    @Override
    protected String displayMessage() {
        StringBuilder buff = new StringBuilder("No ").append(fieldDescription)
                             .append(" has been entered for the ").append(targetDescription);
        if (specificTargetName != null) {
            buff.append(" '").append(specificTargetName).append('\'');
        }
        return buff.append('.').toString();
    }

    @Override
    protected String debugMessage() {
        return getClass().getName() + " - " + fieldDescription + " of " + targetDescription +
               " is '" + currentValue + "'.";
    }
}
