/*
 * Holds settings read from a properties resource beside this class and a JaxbUtility pointed at a
 * schema base URL, and checks names against a fixed character set. The constructor loads the
 * properties first and then configures the JaxbUtility, because the schema URL may come from those
 * properties. Two flags record whether each step worked; the static version getters and
 * getJaxbUtility retry a failed step on later calls instead of failing. The static getters all
 * read through one shared instance created when the class is initialized.
 */
package edu.lorvero.sss.model;

import edu.lorvero.sss.SssUtility;
import edu.lorvero.sss.util.JaxbUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ModelUtility {

    private static final Logger LOG = Logger.getLogger(ModelUtility.class);
    /**
     * Built during class initialization, so the properties resource is read as soon as the class
     * is first used.
     */
    private static ModelUtility SHARED_INST = new ModelUtility();
    private Properties properties;
    private boolean successfulPropertiesLoad;
    private JaxbUtility jaxbUtility;
    private boolean successfulJaxbConfiguration;

    public ModelUtility() {
        properties = new Properties();
        successfulPropertiesLoad = false;
        jaxbUtility = new JaxbUtility();
        successfulJaxbConfiguration = false;
        loadPropertiesFile();
        configureJaxbUtility();
    }

    private void loadPropertiesFile() {
        // A null stream means the resource was not found beside this class; it is turned into an
        // IOException so that the same catch clears the flag and logs it.
        InputStream file = ModelUtility.class.getResourceAsStream("modelUtility.properties");
        try {
            if(file == null)
                throw new IOException("Resource 'modelUtility.properties' not found.");
            properties.load(file);
            successfulPropertiesLoad = true;
        } catch(IOException ex) {
            successfulPropertiesLoad = false;
            LOG.warn("Problem finding file 'modelUtility.properties'.", ex);
        } finally {
            if(file != null) {
                try {
                    file.close();
                } catch(IOException ex) {
                    LOG.warn("Problem closing file 'modelUtility.properties'.", ex);
                }
            }
        }
    }

    private void configureJaxbUtility() {
        String defaultSchemaUrl = "https://models.example/schemas/sss-model/1.00.00/";
        // Falls back to the built-in URL when the property is absent, including when the resource
        // failed to load and the properties are empty.
        String schemaUrl = properties.getProperty("schemaLocation", defaultSchemaUrl);
        try {
            jaxbUtility.setBaseUrlForSchemaFiles(new URL(schemaUrl));
            // Configuration counts as successful only if the properties also loaded, so a URL
            // taken from the fallback after a failed load is tried again by getJaxbUtility.
            successfulJaxbConfiguration = successfulPropertiesLoad;
        } catch(MalformedURLException ex) {
            successfulJaxbConfiguration = false;
            LOG.warn("Could not make model schema URL from text '" + schemaUrl + "'.", ex);
        }
    }

    public static ModelUtility getSharedInstance() {
        return SHARED_INST;
    }

    public static String getVersion() {
        // Retries the load on each call while earlier loads have failed; if it still fails, the
        // getter returns "unknown". The next two getters follow the same rule.
        if(!SHARED_INST.successfulPropertiesLoad)
            SHARED_INST.loadPropertiesFile();
        return SHARED_INST.properties.getProperty("sss.data-models.version", "unknown");
    }

    public static String getWidarVersion() {
        if(!SHARED_INST.successfulPropertiesLoad)
            SHARED_INST.loadPropertiesFile();
        return SHARED_INST.properties.getProperty("nrao.widar-schema.version", "unknown");
    }

    public static String getVciProtocolVersion() {
        if(!SHARED_INST.successfulPropertiesLoad)
            SHARED_INST.loadPropertiesFile();
        return SHARED_INST.properties.getProperty("vci.protocol.version", "unknown");
    }

    public static String getSssUtilVersion() {
        return SssUtility.getVersion();
    }

    public JaxbUtility getJaxbUtility() {
        // Reloads the properties only if needed, then rebuilds the URL, so a resource that becomes
        // readable later can still supply the schema location.
        if(!successfulJaxbConfiguration) {
            if(!successfulPropertiesLoad)
                loadPropertiesFile();
            configureJaxbUtility();
        }
        return jaxbUtility;
    }

    /**
     * The trailing * allows any run of these characters, so the empty string is legal.
     */
    private static final String LEGAL_NAME_REGEX = "[a-zA-Z0-9 #_=()\\[\\]/\\.\\-\\+\\*]*";

    public boolean isLegalName(String name) {
        // name must not be null, since matches is called on it.
        return name.matches(LEGAL_NAME_REGEX);
    }

    public List<String> getIllegalNameCharacters(String name) {
        ArrayList<String> illegal = new ArrayList<String>();
        if( ! isLegalName(name)) {
            // Walks from the end and inserts each offending character at the front, so the list
            // keeps the order of the name and repeats a character each time it occurs; for "a$b$"
            // it returns ["$", "$"]. Each single character is tested with the same pattern.
            for(int i=name.length() - 1; i >= 0; i--) {
                String charString = name.substring(i, i + 1);
                if( ! isLegalName(charString))
                    illegal.add(0, charString);
            }
        }
        return illegal;
    }

    public IllegalArgumentException illegalNameException(String name) {
        List<String> badChars = getIllegalNameCharacters(name);
        // Returns null for a legal name, so callers must check the result before throwing it.
        if(badChars.isEmpty())
            return null;
        StringBuilder msg = new StringBuilder("The following illegal characters were found in \"");
        msg.append(name).append("\":");
        for(String badChar : badChars)
            msg.append(" '").append(badChar).append("'");
        return new IllegalArgumentException(msg.toString());
    }
}
