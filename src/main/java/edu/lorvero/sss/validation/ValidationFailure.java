package edu.lorvero.sss.validation;

/**
 * The result of one failed validation test.  A failure with an empty
 * display message is meant for support staff only and is not shown to users.
 */
public class ValidationFailure {

    private String          displayMessage;
    private String          debugMessage;
    private FailureSeverity severity;
    private Object          target;
    private String          validatorName;
    private String          validationName;

    /**
     * @param displayMessage text for the user; empty for a failure users should not see.
     * @param debugMessage   text for developers and support.
     * @param severity       how serious the failure is.
     * @param target         the object that failed the test.
     * @param validatorName  name of the validator that ran the test.
     * @param validationName name of the test.
     */
    public ValidationFailure(String displayMessage, String debugMessage, FailureSeverity severity,
                             Object target, String validatorName, String validationName) {
        this.displayMessage = displayMessage;
        this.debugMessage   = debugMessage;
        this.severity       = severity;
        this.target         = target;
        this.validatorName  = validatorName;
        this.validationName = validationName;
    }

    /**
     * Makes the failure for a validator that was given an object it cannot test.
     */
    public static ValidationFailure wrongObjectType(String validatorName, Object target,
                                                    String expectedClassName) {
        String actual = (target == null) ? "null" : target.getClass().getName();
        return new ValidationFailure("",
                                     "PROGRAMMER ERROR: Validator '" + validatorName + "' expected an instance of " +
                                     expectedClassName + " but was given " + actual + ".",
                                     FailureSeverity.ERROR, target, validatorName, "wrong object type");
    }

    public String getDisplayMessage() {
        return displayMessage;
    }

    public void setDisplayMessage(String newMessage) {
        displayMessage = newMessage;
    }

    public FailureSeverity getSeverity() {
        return severity;
    }

    /** @return true if the display message is meant to be shown to users. */
    public boolean isDisplayable() {
        return displayMessage != null && displayMessage.length() > 0;
    }

    @Override
    public String toString() {
        return severity + " [" + validatorName + ": " + validationName + "] " + debugMessage +
               " (target: " + target + ")";
    }
}
