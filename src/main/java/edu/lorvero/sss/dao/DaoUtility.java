/*
 * Reports the build version from the daoUtility.properties resource, which a single shared
 * instance loads when the class initializes. getVersion retries the load while it has not
 * succeeded and falls back to "unknown". The other getters pass through to the model and utility
 * libraries.
 */
package edu.lorvero.sss.dao;

import edu.lorvero.sss.SssUtility;
import edu.lorvero.sss.model.ModelUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DaoUtility {
    
    private static final Logger LOG = Logger.getLogger(DaoUtility.class);
    
    /**
     * This shared instance is created during static initialization, so the file is read on first
     * use of the class rather than once per call.
     */
    private static DaoUtility SHARED_INST = new DaoUtility();
    
    
    private Properties properties = new Properties();
    private boolean successfulPropertiesLoad = false;
    
    public DaoUtility(){
        loadPropertiesFile();
    }
    
    private void loadPropertiesFile(){
        // The resource name is relative to this class's package, so the file is looked up in
        // edu/lorvero/sss/dao on the classpath.
        InputStream file = DaoUtility.class.getResourceAsStream("daoUtility.properties");
        if (file == null) {
            this.successfulPropertiesLoad = false;
            LOG.warn("Problem finding file 'daoUtility.properties'.");
            return;
        }
        try {
            this.properties.load(file);
            // The flag is set only after a complete load, so any failure leaves it false and
            // causes a retry later.
            this.successfulPropertiesLoad = true;
        } catch (IOException ex) {
            this.successfulPropertiesLoad = false;
            LOG.warn("Problem finding file 'daoUtility.properties'.", ex);
        } finally {
            try {
                // The stream is closed on both the success and failure paths, and a failure to
                // close is only logged.
                file.close();
            } catch (IOException ex) {
                LOG.warn("Problem closing file 'daoUtility.properties'.", ex);
            }
        }
    }
    
    /**
     * Retrieves the current build version.
     */
    public static String getVersion(){
        // While the flag is false, every call searches for and reads the file again.
        if(!SHARED_INST.successfulPropertiesLoad)
            SHARED_INST.loadPropertiesFile();
        
        return SHARED_INST.properties.getProperty("sss.data-access-layers.version", "unknown");
    }
    
    public static String getSssModelVersion(){
        return ModelUtility.getVersion();
    }
    
    public static String getWidarVersion(){
        return ModelUtility.getWidarVersion();
    }
    
    public static String getSssUtilVersion(){
        return SssUtility.getVersion();
    }

}
