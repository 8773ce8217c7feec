package edu.lorvero.sss.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A base class for concrete Validator subclasses.
 */
public abstract class AbstractValidator<T> implements Validator {

    private String                             name;
    private Class<? extends T>                 expectedClass;
    /**
     * Validation lists are cached per purpose. Each list is built once by makeValidationList on
     * its first use and then reused.
     */
    private Map<ValidationPurpose,List<Validation<T>>>
                                               validationMap;
    /**
     * target, purpose and failures hold the state of the latest validate call and are overwritten
     * by the next one.
     */
    protected T                                target;
    protected ValidationPurpose                purpose;
    protected List<ValidationFailure>          failures;
    private ValidationManager                  manager;
    protected boolean                          failFast;

    /**
     * Instantiation restricted to subclasses.
     * @param validatorName The name of this validator.
     * @param targetClass The class that this validator can validate.
     */
    protected AbstractValidator(String validatorName, Class<? extends T> targetClass) {
        // targetClass is checked first because the message for a bad name uses
        // targetClass.getName().
        if (targetClass == null) {
            throw new IllegalArgumentException("Cannot use '" + validatorName + "' to validate NULL targetClass.");
        }
        if (validatorName == null || validatorName.length() == 0) {
            throw new IllegalArgumentException("Cannot have a null or empty validatorName for use with " +
                                               targetClass.getName() + " instance.");
        }
        name          = validatorName;
        expectedClass = targetClass;
        target        = null;
        // This default purpose applies until validate supplies one.
        purpose       = ValidationPurpose.CERTIFY_READY_TO_USE;
        failFast      = false;
        failures      = new ArrayList<ValidationFailure>();
        manager       = null;
        validationMap = new HashMap<ValidationPurpose,List<Validation<T>>>();
    }

    /* (non-Javadoc)
     * @see edu.lorvero.sss.validation.Validator#getName()
     */
    public String getName() {
        return name;
    }

    /* (non-Javadoc)
     * @see edu.lorvero.sss.validation.Validator#getTarget()
     */
    public T getTarget() {
        return target;
    }

    /* (non-Javadoc)
     * @see edu.lorvero.sss.validation.Validator#getPurpose()
     */
    public ValidationPurpose getPurpose() {
        return purpose;
    }

    /* (non-Javadoc)
     * @see edu.lorvero.sss.validation.Validator#getManager()
     */
    public ValidationManager getManager() {
        return manager;
    }

    /* (non-Javadoc)
     * @see edu.lorvero.sss.validation.Validator#setManager(edu.lorvero.sss.validation.ValidationManager)
     */
    public void setManager(ValidationManager newManager) {
        // The identity check keeps a re-set of the same manager from unlinking this validator. The
        // old manager drops its cached reference before the new one is stored.
        if (manager != newManager) {
            if (manager != null) {
                manager.removeValidator(this);
            }
            simplySetManager(newManager);
        }
    }

    /**
     * Sets <code>this.manager</code> to the specified value.
     * @param newManager The new manager.
     */
    protected void simplySetManager(ValidationManager newManager) {
        // This does not notify either manager. The two-way link is left to the caller.
        this.manager = newManager;
    }

    /* (non-Javadoc)
     * @see edu.lorvero.sss.validation.Validator#stopTestingAfterFirstFailure(boolean)
     */
    public void stopTestingAfterFirstFailure(boolean stop) {
        failFast = stop;
    }

    /* (non-Javadoc)
     * @see edu.lorvero.sss.validation.Validator#validate(java.lang.Object, edu.lorvero.sss.validation.ValidationPurpose)
     */
    public List<ValidationFailure> validate(Object target, ValidationPurpose purpose) {
        // The same list is cleared and returned on every call. A list returned earlier is emptied
        // by the next validate, so callers must copy it, as ValidationManager does with addAll.
        failures.clear();
        // isInstance is false for null, so a null target yields a wrong-type failure and
        // target/purpose keep their previous values. The cast below is guarded by this check.
        if (expectedClass.isInstance(target)) {
            this.target  = (T) target;
            this.purpose = purpose;
            validate();
        }
        else {
            failures.add(ValidationFailure.wrongObjectType(name, target, expectedClass.getName()));
        }
        return failures;
    }

    /**
     * Runs all the Validation instances specified by
     * {@link #getValidations()} until the first test fails
     * (if the {@link #failFast} flag is set)
     * or all the Validation tests have been run.
     */
    protected void validate() {
        if (failFast) {
            validateUntilFailure();
        }
        else {
            validateAll();
        }
    }

    /**
     * Runs all the Validation instances specified by
     * {@link #getValidations()}.
     */
    protected void validateAll() {
        for (Validation<T> test : getValidations()) {
            test.run(failures);
        }
    }

    /**
     * Runs all the Validation instances specified by
     * {@link #getValidations()} until the first test fails.
     */
    protected void validateUntilFailure() {
        for (Validation<T> test : getValidations()) {
            // A failing run has already appended its failure, so breaking leaves exactly one
            // failure in the list.
            if (! test.run(failures)) {
                break;
            }
        }
    }

    /**
     * Gets or creates the appropriate validations list.
     * @return The list of validations to be used for the current
     *         {@link #purpose}.
     */
    protected List<Validation<T>> getValidations() {
        List<Validation<T>> validations = validationMap.get(purpose);
        if (validations == null) {
            // The list is stored under purpose, so later calls with the same purpose skip
            // makeValidationList.
            validations = makeValidationList(purpose);
            validationMap.put(purpose, validations);
        }
        return validations;
    }

    /**
     * Abstract method used to create a list of Validation
     * instances according to the specified purpose.
     * The list is cached per purpose.
     * @param purpose The type of validation that is to be performed.
     * @return The list of Validation instances.
     */
    protected abstract List<Validation<T>> makeValidationList(ValidationPurpose purpose);

}
