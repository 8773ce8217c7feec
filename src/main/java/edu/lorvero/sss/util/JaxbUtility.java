package edu.lorvero.sss.util;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Brokers access to the JAXB tool.
 * Client classes should generally do their interaction with the instance returned
 * from getSharedInstance().
 */
public class JaxbUtility {

    /** The log. */
    private static final Logger log = Logger.getLogger(JaxbUtility.class);
    
    /** The Constant DEFAULT_BASE_URL. */
    private static final String DEFAULT_BASE_URL;
    static {
        // Reads the schema base URL from jaxbUtility.properties next to this class. A missing file
        // makes props.load fail, so the built-in default is used instead.
        String url;
        try {
            Properties props = new Properties();
            InputStream file =
                    JaxbUtility.class.getResourceAsStream("jaxbUtility.properties");
            try {
                props.load(file);
            } finally {
                IOUtils.closeQuietly(file);
            }
            url = props.getProperty("schemaLocation", "https://e2e.lorvero.edu/schemas/sss/");
        } catch (Exception ex) {
            url = "https://e2e.lorvero.edu/schemas/sss/";
        }
        DEFAULT_BASE_URL = url;        
    }
    
    
    /** The shared instance. */
    private static final JaxbUtility sharedInstance = new JaxbUtility();
    
    /** Returns the shared instance of the class. */
    public static JaxbUtility getSharedInstance() { return sharedInstance; }
    
    
    /** The schema factory. */
    private SchemaFactory schemaFactory;
    
    /** The schema base url. */
    private URL schemaBaseUrl;
    
    /** The look for default schema. */
    private boolean lookForDefaultSchema = true;
    
    /** The fail if default schema not found. */
    private boolean failIfDefaultSchemaNotFound = true;

    /**
     * Instantiates a new jAXB utility.
     */
    public JaxbUtility() {
        schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        try {
            // A malformed URL leaves the base null, which makes getSchema fall back to the
            // classpath.
            schemaBaseUrl = new URL(DEFAULT_BASE_URL);
        } catch (MalformedURLException ex) {
            schemaBaseUrl = null;
        }
    }
    
    /**
     * Sets the look for default schema.
     *
     * @param look the new look for default schema
     */
    public void setLookForDefaultSchema(boolean look) {
        lookForDefaultSchema = look;
    }
    
    /**
     * Sets the fail if default schema not found.
     *
     * @param fail the new fail if default schema not found
     */
    public void setFailIfDefaultSchemaNotFound(boolean fail) {
        failIfDefaultSchemaNotFound = fail;
    }

    /**
     * Sets the base url for schema files.
     *
     * @param baseUrl the new base url for schema files
     */
    public void setBaseUrlForSchemaFiles(URL baseUrl) {
        // Passing null switches schema lookup to the classpath of the class given to getSchema. A
        // base without a trailing slash loses its last path segment when file names are resolved
        // against it.
        schemaBaseUrl = baseUrl;
    }

    /**
     * Gets the base url for schema files.
     *
     * @return the base url for schema files
     */
    public URL getBaseUrlForSchemaFiles() {
        return schemaBaseUrl;
    }
    
    /**
     * Gets the default schema for the specified class.
     *
     * @param c the class
     * @return the schema, or null if none was found
     * @throws JAXBException if a schema file could not be read.
     */
    public Schema getSchemaFor(Class<?> c) throws JAXBException {
        // Lookup order is the class's simple name, then its package names from innermost outward;
        // for edu.lorvero.sss.util.Foo that is Foo.xsd, util.xsd, sss.xsd, nrao.xsd, edu.xsd.
        if (c == null) return null;
        
        Schema schema = null;
        
        String fileName = c.getSimpleName() + ".xsd";
        
        try {
            schema = getSchema(fileName, c);
        } catch (FileNotFoundException ex1) {
            // Only a missing file moves on to the package names. Any other failure, such as a
            // schema that does not parse, is rethrown and ends the search.
            schema = getSchemaFor(c.getPackage().getName(), c);
        } catch (Exception ex2) {
            throw new JAXBException(ex2);
        }

        return schema;
    }

    /**
     * Helper function that looks for a schema file based on the package name of the class
     * passed in.
     * 
     * @param packageName String
     * @param c Class<?>
     * @return the schema, or null if none was found
     * @throws JAXBException
     */
    private Schema getSchemaFor(String packageName, Class<?> c) 
            throws JAXBException {

        Schema schema = null;
                
        String[] pkgComponent = packageName.split("\\.");
        
        // try the innermost package component first, then work outwards
        for (int i = pkgComponent.length - 1; i >= 0; --i) {
            String fileName = pkgComponent[i] + ".xsd";
            try {
                schema = getSchema(fileName, c);
                // The first schema found wins.
                break;
            } catch (FileNotFoundException exA) {
                // Warned once, after the outermost name fails; the method then returns null.
                if (i == 0) {
                    log.warn("Could find no schema for class " + c.getName());
                }
            } catch (Exception exB) {
                throw new JAXBException(exB);
            }
        }

        return schema;       
    }
    
    /**
     * Returns the schema for the specified .xsd file.  This method will check baseUrl,
     * if non-null, and use it as base url for the schema, plus the specified .xsd
     * file name.  If baseUrl is null, the schema will be searched for in the classpath
     * on the c class parameter.
     *
     * @param relativeUrl the name of the schema file.  If baseUrl is supplied, it will be used
     * as a relative path to be used in combination with baseUrl.  If baseUrl is not supplied,
     * this will be interpreted as a classpath reference (i.e. relative to c.getResource()).
     * @param c the class used for classpath look up
     * @return the schema
     * @throws FileNotFoundException if the schema file could not be found
     * @throws SAXException the sAX exception
     */
    public Schema getSchema(String relativeUrl, Class<?> c) 
            throws FileNotFoundException, SAXException {
        
        URL schemaUrl = null;
        try {
            // Class.getResource resolves a name without a leading slash against the class's
            // package.
            schemaUrl = (schemaBaseUrl == null) ? c.getResource(relativeUrl) :
                new URL(schemaBaseUrl, relativeUrl);
            log.debug("Looking for XML schema: " + schemaUrl.toString());
            // Opening the content only checks that the schema exists. Any failure here, including
            // a null URL from a missing resource, is reported as FileNotFoundException so callers
            // try the next candidate.
            schemaUrl.openStream().close();
        } catch (Exception ex1) {
            throw new FileNotFoundException(
                    "Could not find schema file " + 
                    ((schemaBaseUrl == null) ? "CLASSPATH:" : 
                            schemaBaseUrl.toExternalForm()) +
                    relativeUrl);
        }
         
        log.debug("  Reading XML schema: " + 
                ((schemaUrl == null) ? "NULL" : 
                    schemaUrl.toString()));

        // Parse errors in the schema surface as SAXException, not FileNotFoundException.
        return schemaFactory.newSchema(schemaUrl);    
    }
    
    /**
     * Write object as xml to writer.
     *
     * @param writer the writer
     * @param o the o
     * @param schema the schema to apply to output. If schema is null, then a schema
     * will be determined using getSchemaFor() method.  In that case, if
     * lookForDefaultSchema is true and failIfDefaultSchemaNotFound is true, 
     * then if a schema could not be found, no object will be written to the
     * writer and an exception will be raised.
     * 
     * @throws JAXBException the jAXB exception
     */
    public void writeObjectAsXmlTo(Writer writer, Object o, Schema schema) throws JAXBException {
        // A null writer or object writes nothing and raises no error.
        if ((writer == null) || (o == null)) return;

        log.debug("Write XML for class " + o.getClass().getName() + " to writer.");
        JAXBContext jaxb = JAXBContext.newInstance(o.getClass());
        // An explicit schema wins. Otherwise the default is looked up if enabled. If there is
        // still none and failing is enabled, the exception comes before anything is written. With
        // lookup off, output is not validated.
        if (schema == null && lookForDefaultSchema) {
            schema = getSchemaFor(o.getClass());
            if (schema == null && failIfDefaultSchemaNotFound) {
                    throw new JAXBException(schemaNotFoundMessage(o.getClass()));
            }
        }
        
        Marshaller xmlConverter = this.createAndConfigureMarshaller(jaxb, schema);
        
        xmlConverter.marshal(o, writer);
    }
    
    /**
     * Read object as xml from a reader.
     * 
     * @param reader the reader
     * @param c the class
     * @param schema the schema to apply to input. If schema is null, then a schema
     * will be determined using getSchemaFor() method.  In that case, if
     * lookForDefaultSchema is true and failIfDefaultSchemaNotFound is true, 
     * then if a schema could not be found, no object will be read
     * and an exception will be raised.
     * 
     * @return the object from xml
     * 
     * @throws JAXBException the jAXB exception
     */
    public <T> T readObjectAsXmlFrom(Reader reader, Class<T> c, Schema schema) 
            throws JAXBException, XMLStreamException {
        
        // A null reader or class gives null rather than an exception.
        if ((reader == null) || (c == null)) return null;

        log.debug("Read XML for class " + c.getName() + " from reader.");
        JAXBContext jaxb = JAXBContext.newInstance(c);
        if (schema == null && lookForDefaultSchema) {
            schema = getSchemaFor(c);
            if (schema == null && failIfDefaultSchemaNotFound) {
                    throw new JAXBException(schemaNotFoundMessage(c));
            }
        }
        
        Unmarshaller xmlInterpreter = this.createAndConfigureUnmarshaller(jaxb, schema);
        
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // External entities are left unresolved while reading.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(reader);
        // An abstract class has no instances of its own, so its subclass is the one that the root
        // element names.
        if (Modifier.isAbstract(c.getModifiers()))
            return c.cast(JAXBIntrospector.getValue(xmlInterpreter.unmarshal(xmlReader)));
        // Unmarshalling with the declared type binds the root element to c even when c has no
        // root-element mapping.
        return xmlInterpreter.unmarshal(xmlReader, c).getValue();
    }
    
    /**
     * Read an object as xml instance from a stream.
     * 
     * @param stream the byte stream source
     * @param c the class
     * @param schema the schema to apply to the input. If schema is null, then a schema
     * will be determined using getSchemaFor() method.  In that case, if
     * lookForDefaultSchema is true and failIfDefaultSchemaNotFound is true, 
     * then if a schema could not be found, no object will be read
     * and an exception will be raised.
     * 
     * @return the object from xml
     * 
     * @throws JAXBException the jAXB exception
     */
    public <T> T readObjectAsXmlFrom(InputStream stream, Class<T> c, Schema schema) 
            throws JAXBException, XMLStreamException {
        
        // Same rules as the Reader overload; the parser takes the encoding from the byte stream.
        if ((stream == null) || (c == null)) return null;
        
        log.debug("Read XML for class " + c.getName() + " from stream.");
        JAXBContext jaxb = JAXBContext.newInstance(c);
        if (schema == null && lookForDefaultSchema) {
            schema = getSchemaFor(c);
            if (schema == null && failIfDefaultSchemaNotFound) {
                    throw new JAXBException(schemaNotFoundMessage(c));
            }
        }
            
        Unmarshaller xmlInterpreter = this.createAndConfigureUnmarshaller(jaxb, schema);

        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xmlReader = 
            inputFactory.createXMLStreamReader(stream);
        if (Modifier.isAbstract(c.getModifiers()))
            return c.cast(JAXBIntrospector.getValue(xmlInterpreter.unmarshal(xmlReader)));
        return xmlInterpreter.unmarshal(xmlReader, c).getValue();
    }
    
    private String schemaNotFoundMessage(Class<?> c) {
        return "Could not find a default schema file for " + c; 
    }
    
    /**
     * Object to xml string.  This is a convenience wrapper around writeObjectAsXmlTo()
     * that uses a StringWriter and returns the written String.
     *
     * @param o the o
     * @return the string
     * @throws JAXBException the jAXB exception
     */
    public String objectToXmlString(Object o, Schema schema) throws JAXBException {
        StringWriter writer = new StringWriter();
        writeObjectAsXmlTo(writer, o, schema);
        return writer.toString();
    }
    
    public String objectToXmlString(Object o) throws JAXBException {
        // The cast picks this overload. A bare null would match both the Schema and String
        // versions and not compile.
        return objectToXmlString(o, (Schema)null);
    }
    
    
    /**
     * Object to xml string.  This is a convenience wrapper around writeObjectAsXmlTo()
     * that uses a StringWriter and returns the written String.
     *
     * @param o the o
     * @param schemaFileName - the schema file to apply to the output.  It is looked up
     * as in getSchema(), using the class o.getClass().
     * @return the string
     * @throws JAXBException the jAXB exception
     */
    public String objectToXmlString(Object o, String schemaFileName)
             throws JAXBException, FileNotFoundException {
        
        // o must be non-null here, unlike the Schema overload. A missing schema file propagates as
        // FileNotFoundException, and a schema that fails to parse is wrapped in JAXBException.
        try {
            Schema schema = getSchema(schemaFileName, o.getClass());
            return objectToXmlString(o, schema);
        } catch (SAXException ex) {
            throw new JAXBException(ex);
        }
    }
    
    /**
     * Convenience method that reads an xml file from the local system and converts
     * it to an instance of clas c.
     * 
     * @param fileName the name of the xml file.  This may be a path on the local
     * file system or it could represent a resource in the class path of the supplied
     * class parameter c (see Class.getResource). 
     * @param schema the schema to apply to the input. If schema is null, then a schema
     * will be determined using getSchemaFor() method.  In that case, if
     * lookForDefaultSchema is true and failIfDefaultSchemaNotFound is true, 
     * then if a schema could not be found, no object will be read
     * and an exception will be raised.
     * @param c the class of the instance to be created
     * @return the instance represented by the data in the specified xml file or null if
     * the instance could not be otherwise created.
     * @throws JAXBException
     * @throws XMLStreamException
     * @throws FileNotFoundException
     */
    public <T> T xmlFileToObject(String fileName, Class<T> c, Schema schema) 
            throws JAXBException, XMLStreamException, FileNotFoundException {
        
        InputStream localInput = null;
        try {
            // The local file system is tried first; only a missing local file falls through to a
            // resource lookup relative to c's package.
            localInput = new FileInputStream(fileName);
        } catch (FileNotFoundException ex) {
            // try again with a resource look up
        }
        if (localInput != null) {
            try {
                return this.readObjectAsXmlFrom(localInput, c, schema);
            } finally {
                IOUtils.closeQuietly(localInput);
            }
        }
        
        //  if we get here, then we couldn't find a local file with the supplied
        // name, so try again using resource look up.
        InputStream xmlInput = c.getResourceAsStream(fileName);
        // Resource lookup returns null rather than throwing when nothing matches.
        if (xmlInput == null){
            throw new FileNotFoundException("Could not find file '" + fileName + "'.");
        }
        try {
            return this.readObjectAsXmlFrom(xmlInput, c, schema);
        } finally {
            IOUtils.closeQuietly(xmlInput);
        }
    }
    
    public <T> T xmlFileToObject(String fileName, Class<T> c) 
                throws JAXBException, XMLStreamException, FileNotFoundException {
        // A null result here is passed on, so the three-argument path searches again and may throw
        // if failing is enabled.
        Schema schema = null;
        if (lookForDefaultSchema) 
            schema = getSchemaFor(c);
        
        return xmlFileToObject(fileName, c, schema);
    }
    
    
    private Marshaller createAndConfigureMarshaller(JAXBContext jaxb, Schema schema) throws JAXBException {
        
        Marshaller xmlConverter = jaxb.createMarshaller();

        if (schema != null) xmlConverter.setSchema(schema);

        // A rejected property skips those after it, but the marshaller is still returned.
        try {
            xmlConverter.setProperty("jaxb.formatted.output", true);
            xmlConverter.setProperty("com.sun.xml.bind.namespacePrefixMapper", new PrefixMapper());
        } catch (PropertyException ex) {
            // unsupported properties are ignored
        }
        return xmlConverter;
    }

    /**
     * Maps known namespace URIs to preferred prefixes.
     */
    private class PrefixMapper extends NamespacePrefixMapper {
    
        /**
         * Three known namespace URIs get fixed prefixes; any other namespace keeps the prefix JAXB
         * suggested.
         */
        @Override
        public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) { 
            if ("http://www.lorvero.edu/namespaces/sss".equals(namespaceUri)) {
                return "sss";
            } else if ("http://www.nrc.ca/namespaces/widar".equals(namespaceUri)) {
                return "widar";
            } else if ("http://www.lorvero.edu/namespaces/nrao".equals(namespaceUri)) {
                return "nrao";
            }
            
            return suggestion;
        }
    }

    private Unmarshaller createAndConfigureUnmarshaller(JAXBContext jaxb, Schema schema) throws JAXBException {
        
        Unmarshaller xmlInterpreter = jaxb.createUnmarshaller();
        
        // With no schema the unmarshaller does not validate input.
        if (schema != null) xmlInterpreter.setSchema(schema);

        return xmlInterpreter;

    }

}
