package edu.lorvero.sss.xml;

/**
 * Thrown when an object cannot be turned into XML.
 */
public class XmlSerializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public XmlSerializationException(Throwable cause) {
        super(cause);
    }
}
