package edu.lorvero.sss.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Unchecked exception that carries the validation failures which stopped
 * an operation.
 */
@SuppressWarnings("serial")
public class ValidationException extends RuntimeException {

    private final List<ValidationFailure> failures = new ArrayList<ValidationFailure>();

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(Throwable cause) {
        super(cause);
    }

    /** @return the live list of failures; callers add to it. */
    public List<ValidationFailure> getFailures() {
        return failures;
    }
}
