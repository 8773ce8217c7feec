package edu.lorvero.sss.validation;

/**
 * This Validation always succeeds or always fails according to 
 * whether the {@link #alwaysPasses} flag was set as a 
 * constructor argument.
 */
public class NullValidation<T> extends Validation<T> {

    private String  testName;
    private boolean alwaysPasses;

    public NullValidation(AbstractValidator<T>   validationContainer,
                          ValidationPurpose      reasonForValidation,
                          String                 testName,
                          boolean                alwaysPasses) {
        super(validationContainer, reasonForValidation);
        this.alwaysPasses      = alwaysPasses;
        // CERTIFY_READY_TO_USE failures are errors and all other purposes are concerns. A null
        // purpose throws NullPointerException here.
        severity               = reasonForValidation.equals(ValidationPurpose.CERTIFY_READY_TO_USE)
                                     ? FailureSeverity.ERROR : FailureSeverity.CONCERN;
        this.testName          = testName;
        // A passing validation may reach passesTest without a container; a failing one needs it.
        this.allowNullContainer = alwaysPasses;
    }
    
    /**
     * This replaces the severity that the constructor derived from the purpose.
     */
    public void setFailureSeverity(FailureSeverity severity){
        this.severity = severity;
    }

    @Override
    protected String getName() {
        return testName;
    }

    @Override
    protected boolean passesTest() {
        return alwaysPasses;
    }

    @Override
    protected String displayMessage() {
        // The message is empty when passing. run() builds a failure only when the test fails.
        return alwaysPasses ? "" : (testName + " failed.");
    }

    @Override
    protected String debugMessage() {
        return alwaysPasses ? "" : (getClass().getName() + " - " + testName + " failed.");
    }

}
