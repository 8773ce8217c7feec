/*
 * Represents one condition that an AbstractValidator checks. run adds a single ValidationFailure
 * to the caller's list and returns false when the condition fails, or when there is no container
 * and allowNullContainer is false. Otherwise it returns true and leaves the list unchanged.
 * Subclasses supply passesTest and the two messages, and failure() takes the target and validator
 * name from the container.
 */
package edu.lorvero.sss.validation;

import java.util.List;

/**
 * This class represents a single condition that can be checked 
 * by a {@link Validator}.
 */
public abstract class Validation<T> {

    protected AbstractValidator<T> container;
    protected boolean              allowNullContainer;
    protected FailureSeverity      severity;
    protected ValidationPurpose    purpose;

    protected Validation(AbstractValidator<T>    validationContainer,
                         ValidationPurpose       reasonForValidation) {
        container           = validationContainer;
        purpose             = reasonForValidation;
        // CONCERN is only the default; subclass constructors may overwrite this field before run
        // is called.
        severity            = FailureSeverity.CONCERN;
        allowNullContainer = false;
    }

    public boolean run(List<ValidationFailure> failures) {
        boolean success = true;
        // The container check runs first, so a validation without a permitted container reports
        // noContainer without calling passesTest.
        if (container == null && ! allowNullContainer) {
            failures.add(noContainer());
            success = false;
        }
        else if (! passesTest()) {
            failures.add(failure());
            success = false;
        }
        return success;
    }

    protected String getName() {
        return getClass().getName();
    }

    private ValidationFailure failure() {
        return new ValidationFailure(displayMessage(),
                                     debugMessage(),
                                     severity,
                                     container.getTarget(),
                                     container.getName(),
                                     getName());
    }

    /**
     * This failure always has ERROR severity and a null target, whatever the severity field holds.
     */
    private ValidationFailure noContainer() {
        return new ValidationFailure("",
                                     "PROGRAMMER ERROR: Validation '" + getClass().getName() + "' has no container.",
                                     FailureSeverity.ERROR,
                                     null,
                                     "",
                                     "no container");
    }

    protected abstract boolean passesTest();
    protected abstract String  displayMessage();
    protected abstract String  debugMessage();

}
