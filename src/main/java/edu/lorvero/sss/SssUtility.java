package edu.lorvero.sss;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Tells the version of the sss utility classes, read from sssUtility.properties beside this class.
 */
public class SssUtility {

    private static final Logger LOG = Logger.getLogger(SssUtility.class);

    public static String getVersion() {
        Properties properties = new Properties();
        InputStream file = SssUtility.class.getResourceAsStream("sssUtility.properties");
        try {
            if (file != null)
                properties.load(file);
            else
                LOG.warn("Problem finding file 'sssUtility.properties'.");
        } catch (IOException ex) {
            LOG.warn("Problem reading file 'sssUtility.properties'.", ex);
        } finally {
            IOUtils.closeQuietly(file);
        }
        return properties.getProperty("sss.utilities.version", "unknown");
    }
}
