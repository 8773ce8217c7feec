/*
 * Loads a Cbe status object from XML by trying a configured file, then a configured backup file,
 * then an XML resource bundled on the classpath, stopping at the first that yields a non-null
 * result. fetch drives this fallback chain. fetchFromFile checks the name and the file's existence
 * before opening it, and both paths hand a Reader to fromXml. fromXml unmarshals through JAXB
 * against the schema from PackageProperties, and logs and returns null on any parse or validation
 * failure, which is what sends fetch on to the next source. The JAXBContext is kept in a field
 * across calls.
 */
package edu.lorvero.evla.widar.cbeStatus;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class CbeStatusProviderFile implements CbeStatusProvider {

    private static final Logger LOG = Logger
            .getLogger(CbeStatusProviderFile.class);
    private JAXBContext jaxb;

    @Override
    public Cbe fetch() {
        String fileName = PackageProperties.getInstance()
                .getCbeStatusFileName();
        LOG.info("Reading from file: " + fileName);
        Cbe cbe = fetchFromFile(fileName);
        // A null here covers a blank or absent name, a missing file, and an unreadable or
        // schema-invalid document alike.
        if (cbe == null) {
            String backupFileName = PackageProperties.getInstance()
                    .getCbeStatusFileNameBackup();
            LOG.info("Using backup file: " + backupFileName);
            cbe = fetchFromFile(backupFileName);
            // The bundled resource is the last resort; if it also fails to parse, fetch returns
            // null.
            if (cbe == null) {
                LOG.info("Using local file");
                try (BufferedReader buff = new BufferedReader(
                        new InputStreamReader(getClass()
                                .getClassLoader()
                                .getResourceAsStream(
                                        "edu/lorvero/evla/widar/cbeStatus/cbeStatusReport.xml")))) {
                    cbe = fromXml(buff);
                } catch (IOException e) {
                    // Only a close failure reaches here, since parse errors are caught and logged
                    // inside fromXml.
                    LOG.warn("Problem closing local file: " + e.getMessage());
                }
            }
        }

        return cbe;
    }

    public Cbe fetchFromFile(String name) {
        Cbe cbe = null;

        // Null or whitespace-only names are skipped without any log message, and null is returned.
        if (null != name && !name.trim().isEmpty()) {
            Path path = Paths.get(name);
            if (Files.exists(path)) {

                try (FileReader reader = new FileReader(name)) {
                    cbe = fromXml(reader);
                } catch (IOException e) {
                    LOG.warn("Problem generating cbe from file: "
                            + e.getMessage());
                    LOG.warn("File: " + path.getFileName());
                    LOG.warn("Name: " + name);
                }
            } else {
                LOG.warn("File did not exist: " + path.getFileName());
            }
        }
        return cbe;
    }

    private Cbe fromXml(Reader reader) {
        Cbe cbe = null;
        XMLStreamReader xmlReader = null;
        try {
            if (jaxb == null) {
                // Created lazily and reused for later reads.
                jaxb = JAXBContext.newInstance(Cbe.class);
            }

            // A fresh Unmarshaller is made for each read; only the context is reused.
            Unmarshaller xmlInterpreter = jaxb.createUnmarshaller();
            // Set schema, so deserialization is strict.
            xmlInterpreter.setSchema(PackageProperties.getInstance()
                    .getCbeStatusSchema());

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // This stops the parser from fetching or expanding entities that point outside the
            // document.
            inputFactory.setProperty(
                    XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlReader = inputFactory.createXMLStreamReader(reader);

            // Unmarshalling by declared type accepts any root element name and wraps the result in
            // a JAXBElement.
            JAXBElement<Cbe> cbeElem = xmlInterpreter.unmarshal(xmlReader,
                    Cbe.class);
            cbe = cbeElem.getValue();
        } catch (JAXBException | XMLStreamException ex) {
            LOG.info("Problem converting XML to Cbe Status object: "
                    + ex.getMessage());
        } finally {
            // Closing the stream reader does not close the underlying Reader; the callers'
            // try-with-resources blocks do that.
            if (xmlReader != null) {
                try {
                    xmlReader.close();
                } catch (XMLStreamException e) {
                    // Failed to close the reader, if it is open.  Ignored here.
                }
            }
        }
        return cbe;
    }
}
