package edu.lorvero.sss.model.project;

import edu.lorvero.sss.measure.JulianDate;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.util.ObjectUtility;
import edu.lorvero.sss.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Entity representing a block of an observation is that is to be manually
 * invoked by staff.
 */
@XmlRootElement(name = "manualSchedBlock")
public class ManualSchedBlock
    extends SchedulingBlock {

    private static final String DEFAULT_SCRIPT_LOCATION = "file:///home/mchost/evla/scripts/operations/";

	private static final Logger LOG = Logger.getLogger(ManualSchedBlock.class);

    private URL scriptLocation;

    /**
     * Constructor.
     */
    public ManualSchedBlock() {
        //because persistence provider must instantiate a bean in order to use
    	//it as a data transfer object.(i.e. JAX-B just won't unmarshall without
    	//a default constructor and non-null fields)
    	setAuthorizedCount(999999); // will default to infinite observings.
    	// Starting from the default means the setters never leave scriptLocation null, which
    	// hasDefaultScriptLocation and getScriptContent depend on.
    	setScriptLocation(DEFAULT_SCRIPT_LOCATION);
    }

    /**
     * Sets field values to acceptable defaults.
     */
    @Override
    public void reset() {

    	super.reset();
    	// Applied after the parent reset so the default location is the last value written.
    	setScriptLocation(DEFAULT_SCRIPT_LOCATION);
    }

    /**
     * Find out if this is a manual scheduling block.
     * 
     * @return boolean true if manual, false otherwise
     */
    @Override
    public boolean isManual() {
        return true;
    }
    
    /**
     * Find out if this is a normal scheduling block??
     * 
     * @return boolean false since manual is not normal.
     */
    @Override
    public boolean isNormal() {
        return false;
    }
    
    /**
     * Set the location of the verified quick-look script.
     *
     * @param url File name or location
     */
    public void setScriptLocation(String url) {
    	
    	// Null goes to the URL overload, which swaps in the default location.
    	if (url == null) {
    		this.setScriptLocation((URL)null);
    	}
    	else {
	   		try {
	   			// Parsing through URI means a relative or malformed string fails; every failure
	   			// surfaces as IllegalArgumentException that quotes the offending text.
	   			URI uri = new URI(url);
	   			setScriptLocation(uri.toURL());
	   		}
	   		catch (Exception ex) {
	   			throw new IllegalArgumentException("Problem with script location '" + url + "': ", ex);
	   		}
    	}
    }
    
    /**
     * @param newLocation must be in URI-compliant form rooted in an acceptable shared mount point.
     */
    @XmlAttribute(required=true)
    public void setScriptLocation(URL newLocation) {
    	
    	// The reference check is only a shortcut; distinct but equal URLs are caught by the
    	// equality check below.
    	if (scriptLocation != newLocation) {
    		
    		if (newLocation == null) {
    			try {
    				// Null means "back to default", so this setter never stores null.
    				newLocation = new URI(DEFAULT_SCRIPT_LOCATION).toURL();
    			}
    			catch (Exception ex) {
    				throw new RuntimeException("PROGRAMMER ERROR: default script uri is invalid!", ex);
    			}
    		}
    			
	    	if (!ObjectUtility.objectsAreEqual(newLocation, scriptLocation)) {
	    		
	    		// The old file name has to be taken before the field changes, or the rename rule
	    		// below would compare against the new script.
	    		String oldFile = getScriptFileName();
	    		
	    		scriptLocation = newLocation;
	    		
	    		String newFile = getScriptFileName();
	    		    		
	    		// The block name follows the script only while the user hasn't renamed it: the
	    		// name still matches the old file name or the new-block placeholder. An empty new
	    		// file name, as with the default directory, leaves the name alone.
	    		if (oldFile.equals(getName()) ||
	    				"[New Scheduling Block]".equals(getName())
	                ) {
	    			
	    			if (newFile.length() > 0) {
	    				setName(newFile);
	    			}
	    		}
	    	}
    	}
    }

    /*
     * Utility method to return the file name of the currently set script 
     * location
     */
    private String getScriptFileName() {
    	
		if (scriptLocation != null) {
    		String path = scriptLocation.getPath();
    		// With no separator found, -1 + 1 gives 0 and the whole path is used.
    		int i = path.lastIndexOf('/') + 1;
    		// Every ".evla" is removed, not just a suffix, e.g. ".../ops/setup.evla" gives
    		// "setup"; the default location ends in a separator and gives "".
    		return path.substring(i).replaceAll("\\.evla", "").trim();
    	}
		else {
			return "";
		}
    }
    
    /**
     * Get the URL of the veified script.
     *
     * @return URL
     */
    public URL getScriptLocation() {
    	return scriptLocation;
    }

    /**
     * Find out if script location is still at default value;
     * 
     * @return boolean
     */
    public boolean hasDefaultScriptLocation() {
    	
    	// Compares string forms, so an equivalent URL spelled differently counts as non-default.
    	return DEFAULT_SCRIPT_LOCATION.equals(getScriptLocation().toString());
    }
    
    /**
     * Fetch the content of the observing script as defined by script location.
     * 
     * @return StringBuilder Actual content of observing script.  String will be
     * empty (zero length) when script location is manual scheduling default.
     * @throws IOException (for misc IO errors, plus FileNotFoundException, 
     * MalformedURLException, etc).
     */
    public StringBuilder getScriptContent() throws IOException {
    	
    	StringBuilder script = new StringBuilder();
    	    	
    	// The default is a directory, so nothing is read and an empty builder comes back.
    	if (!hasDefaultScriptLocation()) {
    	
	    	BufferedReader file = null;
	    	String         line;
	    	
	    	try {
	    		file = new BufferedReader(new InputStreamReader(getScriptLocation().openStream()));
	    		while ((line = file.readLine()) != null) {
	    			// Each line gets StringUtil.EOL, so line endings are unified and the content
	    			// always ends with one.
	    			script.append(line).append(StringUtil.EOL);
	    		}
	    	}
	    	catch (IOException ioEx) {
	            LOG.error("Problem reading script from URL " + getScriptLocation(), ioEx);
	            // Logged here, then rethrown so the caller still sees the failure.
	            throw ioEx;
	    	}
	    	finally {
	    		// A close failure is only logged and never replaces the read result or the read
	    		// exception.
	    		if (file != null) {
	    			try {
		    			file.close();
	    			}
	    			catch (IOException ex) {
	    	            LOG.error("Problem closing buffered reader for " + getScriptLocation(), ex);
	    			}
	    		}
	    	}
    	}
    	return script;
    }

    @Override
    protected void onSubmit() {
    	
    	//None, since there is nothing additional to be done upon submission of this kind
    	//of scheduling block.
    }

    @Override
    public List<ReceiverBand> refreshReceiversNeeded() {
    	
    	// Returns the stored list unchanged; nothing is recomputed for manual blocks.
    	return this.getReceiversNeeded();
    }

    
    /**
     * Start dates are optional for manually invoked executions--any caller
     * needing a non-null default thus needs to substitute one.  For this
     * case, set the start date to execute at Now.
     * @return Date (simply NOW).
     */
    @Override
    public Date calculateDefaultStartTime() {
    	
    	// A fresh Date on every call, so two calls give different times.
    	return new Date();
    }
    
    /**
     * Calculate how long this block is expected to take--typically invoked by
     * logic used to generate schedules.
     * 
     * @param startMjd JulianDate when execution will start
     * @return TimeDuration of scheduling block execution, from start
     * to finish inclusive.
     */
    @Override
    public TimeDuration calculateTimePerExecution(JulianDate startMjd) {
    	
    	Double hrs = this.getCachedHoursPerIteration();
    	// No cached value gives a zero-length duration; 2.5 cached hours gives exactly 2.5 hours.
    	BigDecimal hours = (hrs != null) ? BigDecimal.valueOf(hrs.doubleValue()) : BigDecimal.ZERO;
    	return new TimeDuration(hours, TimeUnits.HOUR);
    }
    
    
    /**
     * Calling the visitor's appropriate method from its API.
     *
     * @param visitor SchedulingBlockVisitor
     */
	@Override
	public void host(SchedulingBlockVisitor visitor) {
		
		visitor.visitManualSchedBlock(this);
	}
	
    /**
     * Static instantiation mechanism.
     *
     * @param xmlFile String name of xml file.
     * @return the resulting instance.
     * @throws JAXBException
     * @throws XMLStreamException
     * @throws FileNotFoundException
     */    
    public static ManualSchedBlock fromXml(String xmlFile)
        throws JAXBException, XMLStreamException, FileNotFoundException {
        
        ManualSchedBlock newBlock;
        
        newBlock = ModelUtility.getSharedInstance().getJaxbUtility().xmlFileToObject(xmlFile, ManualSchedBlock.class);
        
        return newBlock;
    }


    /**
     * Static instantiation mechanism.
     *
     * @param reader Reader supplying the xml.
     * @return the resulting instance.
     * @throws JAXBException
     * @throws XMLStreamException
     */    
    public static ManualSchedBlock fromXml(Reader reader)
        throws JAXBException, XMLStreamException
    {
        return ModelUtility.getSharedInstance().getJaxbUtility()
            .readObjectAsXmlFrom(reader, ManualSchedBlock.class, null);
    }
    
    
    /**
     * Returns a detached copy of itself, and is used typically by the
     * persistence provider.
     * 
     * @return newly instantiated object that is a detached copy of this one.
     */
    @Override
    public ManualSchedBlock clone() {

    	return (ManualSchedBlock)super.clone();
    }
    
    /**
     * Returns a detached copy of itself with all prerequisites removed.
     * 
     * @return newly instantiated object that is a detached copy of this one.
     */
    @Override
    public ManualSchedBlock cloneWithoutPrerequisites() {
    	
    	return (ManualSchedBlock)super.cloneWithoutPrerequisites();
    }
    

    /**
     * Check for equality of the given object against this one.
     *
     * @param o Object to be checked for equality.
     * @return boolean true if the objects are equal.
     */
    @Override
    public boolean equals(Object o) {

    	//check for self-comparison
        if (o == this) {
            return true;
        }

        if (!super.equals(o)) {
            return false;
        }

        // This cast relies on super.equals having returned false for null or for any object that
        // isn't a ManualSchedBlock.
        ManualSchedBlock other = (ManualSchedBlock)o;

        URL thisUrl = this.getScriptLocation();
        URL thatUrl = other.getScriptLocation();
        
        if (thisUrl != null &&
            thatUrl != null) {
        	
        	// Compared by string form rather than URL.equals, which may resolve host names.
        	return thisUrl.toString().equals(thatUrl.toString());
        }
        else {
        	return thisUrl == thatUrl;
        }
    }

    /**
     * Returns a hash code for this <code>ManualSchedBlock</code> object.
     *
     * @return int hash code value for this object.
     */
    @Override
    public int hashCode() {

        int result = 37 * super.hashCode();
        
        if (getScriptLocation() != null) {
        	// Hashes the same string form that equals compares, keeping the two consistent.
        	result += 17 * getScriptLocation().toString().hashCode();
        }
        return result;
    }    
}
