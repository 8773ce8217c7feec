package edu.lorvero.sss.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A managing class that instantiates and uses the appropriate validator to
 * ensure that defined criteria are met.
 */
public class ValidationManager {

  /**
   * Both maps are keyed by the exact target class. getValidator walks superclasses to find
   * inherited entries.
   */
  private Map<Class<?>, Class<? extends Validator>>              validatorClassMap    = new HashMap<Class<?>, Class<? extends Validator>>();
  private Map<Class<?>, Validator>                               validatorMap         = new HashMap<Class<?>, Validator>();
  private Object                                                 validationTarget;
  private List<ValidationFailure>                                failures             = new ArrayList<ValidationFailure>();
  private List<ValidationFailure>                                nonDisplayableFailures = new ArrayList<ValidationFailure>();
  /**
   * getValidator records a not-found failure only while this is true. Outside validate, a miss
   * just returns null.
   */
  private boolean                                                validationInProgress = false;

  /**
   * Validates the target using the appropriate Validator class.
   * @param target The object being validated.
   * @param purpose The reason for the validations.
   * @return True if there are no failures.
   */
  public boolean validate(Object target, ValidationPurpose purpose) {
    // These are set before the lookup because a not-found failure reads validationTarget and goes
    // into failures. A null target throws NullPointerException at getClass().
    validationInProgress    = true;
    validationTarget        = target;
    failures.clear();
    nonDisplayableFailures.clear();

    Validator validator = getValidator(target.getClass());

    if (validator != null) {
      ValidationManager oldManager = validator.getManager();

      if ((oldManager != null) && (oldManager != this)) {
        throw new IllegalStateException("PROGRAMMER ERROR: Somehow the validator class '" + validator.getClass().getName() + "', which was to be used to validate an instance of '"
                                        + target.getClass().getName() + "', has a manager that is not this instance.  " + "The manager/validator relationship should be a two-way link.");
      }

      // Instances registered directly have no manager yet and are attached at first use.
      if (oldManager == null) {
        validator.setManager(this);
      }

      failures.addAll(validator.validate(target, purpose));
    }

    // This is computed before non-displayable failures are moved out. Those failures, including a
    // missing validator, still make the result false.
    boolean success = (failures.size() == 0);

    reapportionFailures();
    validationInProgress = false;

    return success;
  }

  private void reapportionFailures() {
    for (ValidationFailure failure : failures) {
      if (!failure.isDisplayable()) {
        nonDisplayableFailures.add(failure);
      }
    }

    failures.removeAll(nonDisplayableFailures);
  }

  /**
   * Registering an instance does not set its manager. The class is also recorded, so the same type
   * is rebuilt if the instance is dropped.
   */
  public void registerValidator (Validator validator, Class<?> targetClass) {
    if ((validator != null) && (targetClass != null)) {
        validatorMap.put(targetClass, validator);
        validatorClassMap.put(targetClass, validator.getClass());
    }
  }

  /**
   * Puts the mapping to the specified pair of Class instances.
   * @param validatorClass The class of Validator to use for the target class.
   * @param targetClass The class being validated.
   */
  public void registerValidator(Class<? extends Validator> validatorClass, Class<?> targetClass) {
    if ((validatorClass != null) && (targetClass != null)) {

      // Drop any cached instance so the new class is used.
      validatorMap.remove(targetClass);
      validatorClassMap.put(targetClass, validatorClass);
    }
  }

  /**
   * Un-maps the indicated {@link Validator}.
   * @param targetClass The class being validated.
   * @return The validator that was removed.
   */
  public Validator unregisterValidator(Class<?> targetClass) {
    // When no instance is cached, one is built from the class mapping or the naming rule. The
    // result may still be null.
    Validator oldValidator = validatorMap.remove(targetClass);

    if (oldValidator == null) {
      oldValidator = instantiateValidator(targetClass);
      validatorMap.remove(targetClass);
    }

    validatorClassMap.remove(targetClass);

    return oldValidator;
  }

  /**
   * Removes the mapping of the specified Validator instance.  Leaves the mapping
   * of any Class instance to its respective Validator class.
   * @param validator The {@link Validator} to be removed.
   * @return True if the specified Validator was in the {@link #validatorMap map}.
   */
  boolean removeValidator(Validator validator) {
    boolean removed = false;

    // The loop breaks right after removing because continuing to iterate a modified HashMap throws
    // ConcurrentModificationException. Only the first entry holding this validator is removed.
    for (Map.Entry<Class<?>, Validator> entry : validatorMap.entrySet()) {
      if (entry.getValue() == validator) {
        validatorMap.remove(entry.getKey());
        removed = true;

        break;
      }
    }

    return removed;
  }

  /**
   * Returns a copy of the displayable failures of the last validation.
   * @return the failures
   */
  public List<ValidationFailure> getFailures() {
    // The copy survives the clear at the start of the next validate.
    return new ArrayList<ValidationFailure>(failures);
  }

  /**
   * Return the non displayable failures that should be logged for support.
   * @return the nonDisplayableFailures
   */
  public List<ValidationFailure> getNonDisplayableFailures() {
    return new ArrayList<ValidationFailure>(nonDisplayableFailures);
  }

  /**
   * Retrieves the Validator that can test targetClass, searching up
   * its superclasses.
   * @param targetClass The class that is being validated.
   * @return The requested Validator.
   */
  public Validator getValidator(Class<?> targetClass) {
    Validator validator = null;

    // Stops at the first class that yields a validator. Interfaces are never searched, and
    // java.lang.Object is tried last.
    while ((validator == null) && (targetClass != null)) {
      validator = fetchOrMakeValidator(targetClass);

      Class<?> superclass = targetClass.getSuperclass();

      targetClass = superclass;
    }

    if ((validator == null) && validationInProgress) {
      failures.add(validatorNotFoundFailure());
    }

    return validator;
  }

  private Validator fetchOrMakeValidator(Class<?> targetClass) {
    Validator validator = validatorMap.get(targetClass);

    if (validator == null) {
      // Misses are not cached, so each lookup repeats the class search for every superclass.
      validator = instantiateValidator(targetClass);
    }

    return validator;
  }

  /**
   * Uses reflection to build a Validator instance.
   * @param target The type to be validated.
   * @return The (possibly null) Validator instance.
   */
  private Validator instantiateValidator(Class<?> target) {
    Validator validator = null;
    Class<? extends Validator> validatorClass = validatorClassMap.get(target);

    if (validatorClass == null) {
      validatorClass = makeValidatorClass(target);
    }

    if (validatorClass != null) {
      try {
        // This needs an accessible no-arg constructor. Any exception leaves null, and the
        // superclass is tried next.
        validator = validatorClass.newInstance();
        // The manager is linked before caching, matching the two-way link checked in validate.
        validator.setManager(this);
        validatorMap.put(target, validator);
      }
      catch (Exception ex) {

        // Let validator stay null.
      }
    }

    return validator;
  }

  private Class<? extends Validator> makeValidatorClass(Class<?> target) {
    Class<? extends Validator> validatorClass = null;

    try {
      // The validator is named by appending "Validator" to the binary name. For example, a.b.Foo
      // maps to a.b.FooValidator and a.b.Outer$Inner maps to a.b.Outer$InnerValidator. A found
      // class that is not a Validator makes asSubclass throw ClassCastException, which is not
      // caught here.
      String validatorName = target.getName() + "Validator";

      validatorClass = Class.forName(validatorName).asSubclass(Validator.class);
      validatorClassMap.put(target, validatorClass);
    }
    catch (ClassNotFoundException ex) {

      // Let validatorClass stay null.
    }

    return validatorClass;
  }

    /**
     * Called only during validate, when validationTarget is set.
     */
    private ValidationFailure validatorNotFoundFailure() {
        StringBuilder buff = new StringBuilder()
                             .append("Could not find validator for class ")
                             .append(validationTarget.getClass().getName());
        return new ValidationFailure("", buff.toString(),
                                     FailureSeverity.WARNING, validationTarget,
                                     "", "no validator");
    }
}
