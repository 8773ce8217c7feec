package edu.lorvero.sss.validation;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * How serious a {@link ValidationFailure} is, from least to most severe.
 */
public enum FailureSeverity {
    /** Worth a look, but no action is required. */
    CONCERN,

    /** The object can be used, but probably not as intended. */
    WARNING,

    /** The object cannot be used until the problem is fixed. */
    ERROR,

    /** Processing cannot go on. */
    FATAL;

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static FailureSeverity fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(FailureSeverity.class, text);
    }
}
