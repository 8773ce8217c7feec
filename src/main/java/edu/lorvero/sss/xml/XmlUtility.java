/*
 * Provides a single shared instance for XML helpers. The static block first initializes the Apache
 * XML Security library and then loads the strip-ids.xsl stylesheet text from the classpath.
 * simplifyXml applies that stylesheet to an XML string. canonicalize turns XML text, or an
 * XmlSerializable's XML, into C14N form without comments, and compareCanonicalXml compares two
 * inputs by the equality of their canonical strings. Serialization errors are rethrown as
 * XMLSecurityException, while parser errors during canonicalization are logged and rethrown
 * unchecked.
 */
package edu.lorvero.sss.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.xml.sax.SAXException;

/**
 * This class contains utility functions that cannot be found in Marshaller 
 * or Unmarshaller.
 */
public class XmlUtility {

    private final static Logger log = Logger.getLogger(XmlUtility.class);
    private final static XmlUtility sharedInstance;
    private static String REMOVE_IDS_XSLT;

    static {
        // Init.init must run before Canonicalizer.getInstance is used in canonicalize. Doing it
        // here runs it once, when the class loads.
        Init.init();
        try (InputStream stream = XmlUtility.class.getResourceAsStream("strip-ids.xsl")) {
            // If reading fails with an IOException, the error is logged, REMOVE_IDS_XSLT stays
            // null, and initialization still goes on to create sharedInstance.
            XmlUtility.REMOVE_IDS_XSLT = IOUtils.toString(stream, "UTF-8");
        }
        catch (IOException ex) {
            log.error("Unable to find strip-ids.xsl; TestUtility cannot initialize!", ex);
        }
        sharedInstance = new XmlUtility();
    }

    public static XmlUtility getSharedInstance() {
        return XmlUtility.sharedInstance;
    }

    private XmlUtility() {
        super();
    }

    /**
     * Removes IDs from the XML using the strip-ids.xsl stylesheet.
     * 
     * @param xmlString The string of XML to use remove IDs from.
     * @return A simplified version of this XML.
     * @throws TransformerException If the specified string is not valid XML
     */
    public String simplifyXml(String xmlString) throws TransformerException {
        // The stylesheet is parsed again from the cached text on every call; no Transformer is
        // kept between calls.
        StreamSource xslt = new StreamSource(new StringReader(XmlUtility.REMOVE_IDS_XSLT));

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // This asks the factory to apply the JAXP secure-processing limits to this stylesheet and
        // its transformation.
        transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Transformer transformer = transformerFactory.newTransformer(xslt);
        StreamSource xml = new StreamSource(new StringReader(xmlString));

        // The initial capacity is the input length; the writer grows if the output is longer.
        StringWriter output = new StringWriter(xmlString.length());
        StreamResult result = new StreamResult(output);
        transformer.transform(xml, result);

        return output.toString();
    }

    public String canonicalize(String xml)
            throws XMLSecurityException {
        try {
            Canonicalizer canonicalizer = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
            // Both the conversion to bytes and the conversion back to a String use the platform
            // default charset.
            return new String(canonicalizer.canonicalize(xml.getBytes()));
        }
        catch (IOException | ParserConfigurationException | SAXException ex) {
            log.error("Unable to canonicalize xml: " + xml, ex);
            // The checked parser exceptions are logged along with the full XML and rethrown
            // unchecked. XMLSecurityException from getInstance or canonicalize is not caught and
            // propagates as declared.
            throw new RuntimeException("Unable to canonicalize XML: " + xml, ex);
        }
    }

    public String canonicalize(XmlSerializable object)
            throws XMLSecurityException {
        try {
            return this.canonicalize(object.toXml());
        }
        catch (XmlSerializationException ex) {
            // Wrapping the serialization error means callers handle a single checked exception
            // type.
            throw new XMLSecurityException(ex);
        }
    }

    public boolean compareCanonicalXml(String left, String right)
            throws XMLSecurityException {
        // Inputs that differ only in ways C14N normalizes compare equal. For example, <a y="2"
        // x="1"/> and <a x="1" y="2"></a> both become <a x="1" y="2"></a>.
        return this.canonicalize(left).equals(this.canonicalize(right));
    }

    public boolean compareCanonicalXml(XmlSerializable left, XmlSerializable right)
            throws XMLSecurityException {
        try {
            // Each object is serialized first and then compared through the String overload.
            return this.compareCanonicalXml(left.toXml(), right.toXml());
        }
        catch (XmlSerializationException ex) {
            throw new XMLSecurityException(ex);
        }
    }

}
