package edu.lorvero.sss.astronomy;

/**
 * Thrown when a sky position cannot be converted to another coordinate
 * system or epoch.
 */
public class CoordinateConversionException extends Exception {
    private static final long serialVersionUID = 1L;

    public CoordinateConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
