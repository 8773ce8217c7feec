package edu.lorvero.sss.validation;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The reason for which an object is validated; validators choose their
 * tests and severities by it.
 */
public enum ValidationPurpose {
    /** The object is about to be stored; only what prevents storing it is an error. */
    SAVE_IN_REPOSITORY,

    /** The object is about to be used (e.g. submitted or observed); it must be complete. */
    CERTIFY_READY_TO_USE;

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static ValidationPurpose fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(ValidationPurpose.class, text);
    }
}
