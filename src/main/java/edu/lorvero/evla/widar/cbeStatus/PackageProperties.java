package edu.lorvero.evla.widar.cbeStatus;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Settings of this package: the CBE status file names come from the system properties
 * <code>cbeStatus.fileName</code> and <code>cbeStatus.fileNameBackup</code>; the schema is the
 * cbeStatus.xsd bundled with this class.
 */
class PackageProperties {

    private static final Logger LOG = Logger.getLogger(PackageProperties.class);
    private static final PackageProperties INSTANCE = new PackageProperties();

    private Schema cbeStatusSchema;

    static PackageProperties getInstance() {
        return INSTANCE;
    }

    String getCbeStatusFileName() {
        return System.getProperty("cbeStatus.fileName");
    }

    String getCbeStatusFileNameBackup() {
        return System.getProperty("cbeStatus.fileNameBackup");
    }

    /** Returns the CBE status schema, or null (no validation) if it cannot be loaded. */
    synchronized Schema getCbeStatusSchema() {
        if (cbeStatusSchema == null) {
            try {
                cbeStatusSchema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                        .newSchema(PackageProperties.class.getResource("cbeStatus.xsd"));
            } catch (SAXException | RuntimeException ex) {
                LOG.warn("Could not load the CBE status schema: " + ex.getMessage());
            }
        }
        return cbeStatusSchema;
    }
}
