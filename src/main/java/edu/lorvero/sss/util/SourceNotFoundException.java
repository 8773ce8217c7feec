package edu.lorvero.sss.util;

/**
 * Thrown when a source cannot be found or resolved.
 */
public class SourceNotFoundException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SourceNotFoundException(String message)
    {
        super(message);
    }

    public SourceNotFoundException(Throwable cause)
    {
        super(cause);
    }

    public SourceNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
