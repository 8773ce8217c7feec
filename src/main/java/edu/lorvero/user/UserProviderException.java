package edu.lorvero.user;

/**
 * Thrown when a UserProvider cannot carry out a lookup (no connection, bad reply).
 */
public class UserProviderException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserProviderException(String message) {
        super(message);
    }

    public UserProviderException(Throwable cause) {
        super(cause);
    }
}
