/*
 * Contract for an object that checks a target against a ValidationPurpose, returns the failures
 * found, and keeps a link to its ValidationManager.
 */
package edu.lorvero.sss.validation;

import java.util.List;

/**
 * An object that can test another object.
 */
public interface Validator {
    List<ValidationFailure> validate(Object target, ValidationPurpose purpose);
    ValidationManager       getManager();
    void                    setManager(ValidationManager manager);
    void                    stopTestingAfterFirstFailure(boolean stop);
    String                  getName();
    Object                  getTarget();
    ValidationPurpose       getPurpose();
}
