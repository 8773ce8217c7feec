package edu.lorvero.sss.model;

/**
 * Thrown when a repository of model objects (a database, a file or another service) fails.
 */
public class RepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public RepositoryException(Throwable cause) {
        super(cause);
    }
}
