package edu.lorvero.sss.xml;

import java.io.Writer;

import javax.xml.bind.JAXBException;

/**
 * An object that can write itself as XML.
 */
public interface XmlSerializable {

    /** Returns this object as an XML document. */
    String toXml() throws XmlSerializationException;

    /** Writes this object as an XML document to the writer. */
    void writeAsXmlTo(Writer writer) throws JAXBException;
}
