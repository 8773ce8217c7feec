package edu.lorvero.sss.model.project;

import ca.nrc.widar.jaxb.vci.ActivationTrigger;
import ca.nrc.widar.jaxb.vci.BaseBand;
import ca.nrc.widar.jaxb.vci.StationInputOutput;
import ca.nrc.widar.jaxb.vci.SubArray;
import ca.nrc.widar.jaxb.vci.SubBand;
import ca.nrc.widar.jaxb.vci.VciRequest;

import edu.lorvero.evla.widar.blbpStatus.BlbpQuality;
import edu.lorvero.evla.widar.blbpStatus.BlbpStatusAllGoodProvider;
import edu.lorvero.evla.widar.blbpStatus.BlbpStatusFileBasedProvider;
import edu.lorvero.evla.widar.blbpStatus.BlbpStatusProvider;
import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.DopplerTracker;
import edu.lorvero.sss.astronomy.EphemerisTable;
import edu.lorvero.sss.astronomy.EphemerisTableEntry;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.PolynomialPosition;
import edu.lorvero.sss.astronomy.PolynomialPositionTable;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.astronomy.SkyPositionType;
import edu.lorvero.sss.astronomy.SolarSystemBodyPosition;
import edu.lorvero.sss.astronomy.VelocityConvention;
import edu.lorvero.sss.astronomy.VelocityFrame;
import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.math.Polynomial;
import edu.lorvero.sss.math.PolynomialTerm;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.AngularVelocityUnits;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.DistanceUnits;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.measure.JulianDate;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LinearVelocityUnits;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeOfDay;
import edu.lorvero.sss.measure.TimeOfDayInterval;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.author.ProjectAuthor;
import edu.lorvero.sss.model.project.scan.AntennaWrap;
import edu.lorvero.sss.model.project.scan.HolographyGrid;
import edu.lorvero.sss.model.project.scan.HolographyGridLineAz;
import edu.lorvero.sss.model.project.scan.HolographyGridLineEl;
import edu.lorvero.sss.model.project.scan.HolographyScan;
import edu.lorvero.sss.model.project.scan.OtfMosaicScan;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanIntent;
import edu.lorvero.sss.model.project.scan.ScanLoop;
import edu.lorvero.sss.model.project.scan.ScanMode;
import edu.lorvero.sss.model.project.scan.StationaryScan;
import edu.lorvero.sss.model.project.scan.TippingOrder;
import edu.lorvero.sss.model.project.scan.TippingScan;
import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.TelescopeBackend;
import edu.lorvero.sss.model.resource.TelescopeType;
import edu.lorvero.sss.model.resource.TuningSpecification;
import edu.lorvero.sss.model.resource.evla.BlbpPool;
import edu.lorvero.sss.model.resource.evla.EvlaAntennaElectronics;
import edu.lorvero.sss.model.resource.evla.EvlaWidarConfiguration;
import edu.lorvero.sss.model.resource.evla.VciJaxbUtil;
import edu.lorvero.sss.model.resource.evla.WidarBaseband;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.util.CollectionsUtility;
import edu.lorvero.sss.util.DateUtility;
import edu.lorvero.sss.util.JaxbUtility;
import edu.lorvero.sss.util.StringUtil;
import edu.lorvero.user.User;
import edu.lorvero.user.UserProvider;
import edu.lorvero.user.UserType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.validation.Schema;

import org.apache.log4j.Logger;

/**
 * Builds an EVLA observing script (plus its VCI messages) out of a scheduling block.
 */
public class EvlaScriptBuilder extends ScheduleIteratorListenerAdapter<ObservationIteratorState> {

    private static final Logger LOG = Logger.getLogger(EvlaScriptBuilder.class);
    private static final StringUtil sUtil = StringUtil.getInstance();
    private static final String BLOCK_SEPARATOR = "#############################" + StringUtil.EOL;
    private static final boolean REAL  = false;
    private static final boolean BOGUS = true;
    private static final EarthPosition EVLA_LOCATION = TelescopeType.EVLA.getLocation();
    private static final String DIR_SEP = System.getProperty("file.separator", "/");
    private static final String INCLUDE_FILE_DIR = "/home/mchost/evla/include/";
    private static final String VCI_FILE_DIR = "./";
    private static final String CHAR_ENCODING = "UTF-8";

    // objects affecting the entire schedule block
    private StringBuilder script;
    private Project project;
    private ProgramBlock pb;
    private SchedulingBlock sb;
    private Long execBlockId;
    private String nameOfCallingProgram;
    private String versionOfCallingProgram;
    private Angle initAzimuth;
    private Angle initElevation;
    private String includeFileDirName;
    private boolean writeFiles;
    private boolean isDynamic;
    private String projectCode;
    private Long sbId;
    private int sbCompletedCount;
    private UserProvider userProvider;
    private User principalInvestigator;
    private User contactAuthor;
    private List<User> interestedCoauthors;
    
    // user lookup counters
    private int failedUserLookups;
    private int goodUserLookups;
    
    private int scanNumber;
    private String scanNumberText;
    private int scanCountDigits;
    /** Count is reset each time we iterate.  Take care with how this is used. */
    private int manufacturedScanCount;
    private boolean foundTippingScan;
    private boolean foundPtgScan;
    private boolean foundHoloScan;
    private boolean foundOtfmScan;
    private boolean foundStationaryScan;
    private boolean updatedRefPtgResultsAvailable;
    private boolean refPtgResultsAvailable;
    private boolean refPtgInUse;
    private boolean prevScanWasStationary;
    private boolean currScanIsStationary;
    private boolean prevScanWasHolo;
    private boolean currScanIsHolo;
    private String prevScanIntents;
    private SortedSet<String> prevDopplerIntents;
    private SortedSet<String> currDopplerIntents;
    private String prevSourceVar;
    
    // objects affecting pointing
    private Source prevPtgSrc;
    
    // planet, polynomial and ephemeris tracking
    private boolean foundPlanet;
    private boolean foundPolynomial;
    private boolean foundEphemeris;
    private boolean prevSrcWasPlanet;
    private boolean currSrcIsPlanet;
    private boolean prevSrcWasPoly;
    private boolean currSrcIsPoly;
    private boolean prevSrcWasEphem;
    private boolean currSrcIsEphem;
    private SortedMap<String, String> srcNames;
    private SortedMap<String, String> srcDefs; // has "= Source(ra, dec)"
    /** A map of "name+ra+dec" to variable name. */
    private Map<String, String> srcNameRaDec;
    private SortedMap<String, String> planetModelVars;
    private Map<String, String> polyPosRaDecDist;
    private SortedMap<String, EphemerisTable> ephemTables;
    private Map<EphemerisTable, String> ephemTableRvrsMap;
    
    // objects affecting LO/IF setups
    private String mostRecentLoIfVar;
    private String mostRecentHoloPtgLoIfVar;
    private EvlaWidarConfiguration widar;
    private int blbpsAvailable;
    private BlbpStatusProvider blbpStatusProvider;
    
    // objects affecting antenna wrap
    private Resource prevPtgResrc;
    private boolean previousAllowOverTop;
    private AntennaWrap previousWrap;

    // objects affecting 3-bit
    private boolean found4BandResource;
    private boolean found3BitResource;
    private boolean currScanHas3Bit;
    
    // objects affecting recorder
    private boolean sbUsesRecorder;
    private boolean phasingIsRegistered;
    private boolean usePhasingIsOn;
    private boolean recorderIsOn;
    private List<SacrificedSubband> sacrifiedSubbands;
    private Map<String, String> loIfVars;
    private SortedMap<String, BigDecimal> m5RecordDurs;
    
    private List<VciRequest> vciRequests;
    private String vciFileDirName;
    private String mostRecentVciFileVar;
    private String mostRecectHoloPtgVciFileVar;
    /** Maps variable name to VCI file name (NOT path + name). */
    private SortedMap<String, String> vciFileNames;
    private String currSubarrayName;
    
    private boolean holdOntoSchedBlock;
    // scratch storage, avoids creating new objects every iteration
    private JulianDate tempJd;
    /** Used for converting solar times and durations to sidereal ones. */
    private LocalSiderealTime tempLst;
    /** Used for holding sidereal durations of scans and slews. */
    private TimeDuration tempTimeDur;

    /** Creates a script builder with no default directories and no UserProvider. */
    public EvlaScriptBuilder()  {
        this(null, null, null, null, null, null);
    }
    
    /**
     * Creates a script builder with the given values.
     * 
     * @param execBlockId  DB ID of the Execution Block that will be traced to this one.  Value
     *                     is allowed to be NULL.
     * @param userProvider
     * @param programName
     * @param programVersion
     * @param includeFileDirectoryName  The directory where the include files are located in the
     *                                 target system.  Used to make paths for "execfile" calls.
     *                                 Value is allowed to be NULL, in which case
     *                                 "/home/mchost/evla/include/" will be used.
     * @param vciFileDirectoryName The directory where the VCI files are located in the target
     *                             system.  Used to make paths for file references.  Value is
     *                             allowed to be NULL, in which case the current working
     *                             directory ("./") is used.
     */
    public EvlaScriptBuilder(Long execBlockId, 
                             UserProvider userProvider, 
                             String programName, String programVersion,
                             String includeFileDirectoryName, String vciFileDirectoryName) {
        
        // init must come first: it creates the collections that clearIntermediateValues clears.
        init();
        configure(execBlockId, userProvider, programName, programVersion, 
                  includeFileDirectoryName, vciFileDirectoryName);
        clearIntermediateValues();
    }
    
    /** Performs basic initialization of object. */
    private void init() {
        
        // what we are building
        script = new StringBuilder();
        
        // behaviors and properties
        writeFiles = false;
        isDynamic = true;
        
        projectCode = "None";
        sbId = -1L;
        sbCompletedCount = 0;
        
        interestedCoauthors = new ArrayList<User>();
        
        prevDopplerIntents = new TreeSet<String>();
        currDopplerIntents = new TreeSet<String>();
        
        srcNames = new TreeMap<String, String>();
        srcDefs  = new TreeMap<String, String>();
        srcNameRaDec = new HashMap<String, String>();
        planetModelVars = new TreeMap<String, String>();
        polyPosRaDecDist = new HashMap<String, String>();
        ephemTables = new TreeMap<String, EphemerisTable>();
        ephemTableRvrsMap = new HashMap<EphemerisTable, String>();
        
        loIfVars = new HashMap<String, String>();
        m5RecordDurs = new TreeMap<String, BigDecimal>();
        
        vciRequests = new ArrayList<VciRequest>();
        vciFileNames = new TreeMap<String, String>();
        
        blbpStatusProvider = new BlbpStatusFileBasedProvider();
        
        sacrifiedSubbands = new ArrayList<SacrificedSubband>();
        
        holdOntoSchedBlock = false;
        tempJd  = new JulianDate();
        tempLst = new LocalSiderealTime();
        tempTimeDur = new TimeDuration();
    }
    
    /** Clears accessible results (but does not change user configuration). */
    private void clearResults() {
    	
    	if (script.length() > 0) {
            script.delete(0, script.length());
    	}
    	vciRequests.clear();
        vciFileNames.clear();
        // The BlBP count is read once per block, here. A provider set after iteration starts only
        // takes effect for the next block.
        updateAvailableBlbps();
    }
    
    /** Clears the variables that are only used while processing events for a schedule block. */
    private void clearIntermediateValues() {
        
        // high level objects cleared 
        project = null;
        pb = null;
        // With caching on, the last block stays reachable after afterIterating. The script and VCI
        // results are only cleared at the next beforeIterating.
        if (!holdOntoSchedBlock) {
            sb = null;
        }
        principalInvestigator = null;
        contactAuthor         = null;
        
        interestedCoauthors.clear();
        
        scanNumber          = 0;
        scanNumberText      = "0";
        scanCountDigits     = 1;
        manufacturedScanCount  = 0;
        foundTippingScan    = false;
        foundPtgScan        = false;
        foundHoloScan       = false;
        foundOtfmScan       = false;
        foundStationaryScan = false;
        updatedRefPtgResultsAvailable = false;
        refPtgResultsAvailable = false;
        refPtgInUse = false;
        prevScanWasHolo     = false;
        currScanIsHolo      = false;
        prevScanWasStationary = false;
        currScanIsStationary  = false;
        prevScanIntents       = "";
        prevDopplerIntents.clear();
        currDopplerIntents.clear();
        prevSourceVar       = "";
        
        // pointing
        prevPtgSrc = null;
        
        // planet tracking
        foundPlanet     = false;
        foundPolynomial = false;
        foundEphemeris  = false;
        prevSrcWasPlanet = false;
        currSrcIsPlanet  = false;
        prevSrcWasPoly   = false;
        currSrcIsPoly    = false;
        prevSrcWasEphem  = false;
        currSrcIsEphem   = false;
        
        srcNames.clear();
        srcDefs.clear();
        srcNameRaDec.clear();
        planetModelVars.clear();
        polyPosRaDecDist.clear();
        ephemTables.clear();
        ephemTableRvrsMap.clear();
        
        initAzimuth   = null;
        initElevation = null;
        
        // LO/IF setups cleared
        mostRecentLoIfVar = "";
        mostRecentHoloPtgLoIfVar = "";
        widar = null;
        
        // antenna wrap cleared
        prevPtgResrc = null;
        previousAllowOverTop = false;
        previousWrap         = null;

        // 3-bit tracking cleared
        found4BandResource = false;
        found3BitResource  = false;
        currScanHas3Bit    = false;
        sbUsesRecorder     = false;
        phasingIsRegistered       = false;
        usePhasingIsOn     = false;
        recorderIsOn       = false;
        loIfVars.clear();
        m5RecordDurs.clear();
        sacrifiedSubbands.clear();
        
        // more objects cleared
        mostRecentVciFileVar = "";
        mostRecectHoloPtgVciFileVar = "";
        currSubarrayName   = "";
    }
    
    /**
     * Sets the parameters of this object.
     * 
     * @param execBlockId  DB ID of the Execution Block that will be traced to this one.  Value
     *                     is allowed to be NULL.
     * @param userProvider
     * @param programName
     * @param programVersion
     * @param includeFileDirectoryName  The directory where the include files are located in the
     *                                 target system.  Used to make paths for "execfile" calls.
     *                                 Value is allowed to be NULL, in which case
     *                                 "/home/mchost/evla/include/" will be used.
     * @param vciFileDirectoryName The directory where the VCI files are located in the target
     *                             system.  Used to make paths for file references.  Value is
     *                             allowed to be NULL, in which case the current working
     *                             directory ("./") is used.
     */
    public void configure(Long execBlockId, UserProvider userProvider, 
                          String programName, String programVersion,
                          String includeFileDirectoryName, String vciFileDirectoryName) {
        setExecBlockId(execBlockId);
        setUserProvider(userProvider);
        setProgram(programName, programVersion);
        setDirectoryNames(includeFileDirectoryName, vciFileDirectoryName);
    }
    
    /**
     * Sets whether to keep a reference to the schedule block object for the last processed block.
     * This is exists as a convenience for methods that want access to the block in addition to 
     * the generated script.
     */
    public void setSchedBlockCaching(boolean cachingOn) {
        holdOntoSchedBlock = cachingOn;
    }
    
    /**
     * Sets the execution block that this generated script will be tied to.
     * 
     * @param execBlockId DB ID of the Execution Block that will be traced to this one.  Value
     *                    is allowed to be NULL.
     */
    public void setExecBlockId(Long execBlockId) {
        this.execBlockId = execBlockId;
    }
    
    /**
     * Sets the provider used to look up contact information of the project's users.
     * 
     * @param newProvider Value is allowed to be NULL, in which case no user lookups are made.
     */
    public void setUserProvider(UserProvider newProvider) {
        userProvider = newProvider;
    }
    
    /**
     * The program name and version are used in the script to describe the creating software.
     * 
     * @param programName Value is allowed to be NULL or empty; default is "Unknown"
     * @param programVersion Value is allowed to be NULL or empty; default is "Unknown"
     */
    public void setProgram(String programName, String programVersion) {
        // Null and empty both become "Unknown". The normal header later writes "SSS" as
        // programName for any name equal to "unknown" in any case.
        nameOfCallingProgram = (programName == null || programName.isEmpty() ? "Unknown" : programName);
        versionOfCallingProgram = (programVersion == null || programVersion.isEmpty() ? "Unknown" : programVersion);
    }
    
    /**
     * Sets the directories to use in the script.
     * 
     * @param includeFileDirectoryName  Value is allowed to be NULL; default is "/home/mchost/evla/include/".
     *                                  If does not end with the system's directory separator, then
     *                                  it will be appended.
     * @param vciFileDirectoryName  Value is allowed to be NULL; default is "./" (the current
     *                              working directory in the target system).  If does not end with
     *                              the system's directory separator, then it will be appended.
     */
    public void setDirectoryNames(String includeFileDirectoryName, String vciFileDirectoryName) {
        includeFileDirName = getDirName(includeFileDirectoryName, INCLUDE_FILE_DIR);
        vciFileDirName = getDirName(vciFileDirectoryName, VCI_FILE_DIR);
    }
    
    /**
     * Returns the directory name to use in the file.  If the value is NULL, it is replaced with
     * the default value.  Otherwise, if it does not end with the system's directory separator,
     * the separator is appended.
     */
    private String getDirName(String inputName, String defaultName) {
        
        String dirName;
        if (inputName == null) {
            dirName = defaultName;
        } else {
            dirName = inputName; 
            // The separator is the local system's. An empty name becomes just the separator, "/"
            // on Unix.
            if (!dirName.endsWith(DIR_SEP)) {
                dirName += DIR_SEP;
            }
        }
        return dirName;
    }
    
    /**
     * Returns the user-set directory for the VCI files.  May end with the system's
     * directory separator (it should).
     */
    public String getVciDirectoryName() {
        return vciFileDirName;
    }
    
    /** Returns a string builder that has the script. */
    public StringBuilder getScript() {
        return new StringBuilder(script);
    }
    
    /** Returns the name of the '*.evla' file that has the script. */
    public String getScriptFileName() {
        return makeFileNamePref() + ".evla".intern();
    }
    
    /**
     * Creates and returns a prefix for generating file names, made of the project code, the
     * scheduling block ID and the number of the upcoming successful execution.
     */
    private String makeFileNamePref() {
        // For example, project "P1", SB ID 42 with 3 completed executions gives "P1_sb42_4". The
        // count is the execution this script is for, not the ones already done.
        StringBuilder buff = new StringBuilder(projectCode);
        buff.append("_sb").append(sbId);
        buff.append('_').append(sbCompletedCount + 1);
        return buff.toString();
    }
    
    
    /** 
     * Returns a sorted map of file names to the XML text of the VCI messages required by 
     * this script.
     */
    public SortedMap<String, StringBuilder> getVciMessages() {
        TreeMap<String, StringBuilder> msgs = new TreeMap<String, StringBuilder>();
        JaxbUtility ju = JaxbUtility.getSharedInstance();
    	Schema schema = VciJaxbUtil.getVciRequestSchema();

        // File names are matched to requests by position. The sorted order of the vciFileNames
        // keys must equal the order in which requests were added to vciRequests. Zero-padded scan
        // numbers keep "vciFile0009" before "vciFile0010", and for one scan "vciFile0003" sorts
        // before "vciFile0003HoloPtg", which matches the main-then-pointing add order in
        // appendScanResource.
        ArrayList<String> fileNames = new ArrayList<String>(vciFileNames.values());
        int i = 0;
        for (VciRequest msg : vciRequests) {
            StringWriter writer = new StringWriter(8192);
            String fileName = fileNames.get(i++);
            try {
                ju.writeObjectAsXmlTo(writer, msg, schema);
                msgs.put(fileName, new StringBuilder(writer.getBuffer()));
            } catch (JAXBException ex) {
                LOG.error("Problem turning a VciRequest object to XML: ", ex);
            }
        }
        return msgs;
    }

    /** Returns the number of VCI messages that will be needed by this script, or -1 if inconsistent. */
    public int getVciMessageCount() {
        int c1 = vciFileNames.size();
        int c2 = vciRequests.size();
        
        // VCI requests and file names must have 1:1 mapping
        return (c1 != c2 ? -1 : c1);
    }

    
    // --------------------
    // SCHEDULER LISTENERS
    // --------------------

    /** Does nothing unless the scan is a special kind of scan. */
    @Override
    public void beforeScan(ObservationIteratorState s) throws ScheduleIteratorException {
        // The setup scan is written here, before processScan writes the stripe itself, so both
        // share the same iterator state.
        if (s.getCurrentScan().getMode().equals(ScanMode.ON_THE_FLY_MOSAICKING)) {
    		prepareForOtfMosaicScan(s, (OtfMosaicScan) s.getCurrentScan());
    	}
    }
    
    /**
     * Write a comment explaining what is going to happen, then insert a setup scan that
     * prepares for the OTF mosaic scan.
     */
    private void prepareForOtfMosaicScan(ObservationIteratorState s, OtfMosaicScan scan)
      throws ScheduleIteratorException {
        
        foundOtfmScan = true;
        script.append(StringUtil.EOL).append(StringUtil.EOL);
        script.append("# The following code is for the next TWO scans.").append(StringUtil.EOL);
    	script.append("# The first of these was created by model-to-script,").append(StringUtil.EOL);
    	script.append("# the second of these is an on-the-fly mosaic scan created by a user.").append(StringUtil.EOL);
    	
		// append the useful OTF-related duration variables:
    	script.append(StringUtil.EOL);
        TimeDuration siderealDur = LocalSiderealTime.solarToSidereal(s.getScanDuration());
        String siderealSec = sUtil.formatNoScientificNotation(siderealDur.toUnits(TimeUnits.SECOND), 0, 3);
		// Same sidereal-to-solar conversion as ordinary scans. setupDur is whatever remains of the
		// combined duration after the stripe.
		script.append("summedScanDur = ").append(siderealSec).append(" * SIDEREAL2SOLAR / SEC_PER_DAY").append(StringUtil.EOL);
		script.append("tInt          = ").append(sUtil.formatNoScientificNotation(scan.getIntegrationTime().toUnits(TimeUnits.SECOND))).append(StringUtil.EOL);
		script.append("intCount      = ").append(scan.getIntegrationsPerStep()).append(StringUtil.EOL);
		script.append("phaseCtrs     = ").append(scan.getNumberOfSteps()).append(StringUtil.EOL);
		// For example, tInt 0.5 s, intCount 4 and phaseCtrs 9 give 0.5 × 4 × 10 = 20 s for the
		// stripe.
		script.append("stripeDur     = tInt * intCount * (phaseCtrs + 1) / SEC_PER_DAY").append(StringUtil.EOL); 
		script.append("setupDur      = summedScanDur - stripeDur").append(StringUtil.EOL);
		
		// prepare the slew scan
		script.append(StringUtil.EOL);
		manufactureOtfMosaicSlewScan(s, scan);

    }
    
    /**
     * Pretend there is another scan (just before the current one), whose sole purpose is to get
     * the source/hardware ready for the current scan.
     */
    private void manufactureOtfMosaicSlewScan(ObservationIteratorState s, OtfMosaicScan scan)
      throws ScheduleIteratorException {
    	
    	// Get some necessary information ready.
        scanNumber     = s.getCurrentScanNumber() + manufacturedScanCount;
        scanNumberText = scanNumToText();
        widar = fetchWidar(s, null);
        setHas3BitVar();
    	
        script.append(StringUtil.EOL);
		script.append("# Scan num. ").append(scanNumber).append(" - created by m2s to prepare for OTF MosaicScan").append(StringUtil.EOL);
		script.append("# Approx duration = ").append(scan.calculateSetupDuration().toUnits(TimeUnits.SECOND).doubleValue()).append("s (SI units)").append(StringUtil.EOL);

		appendScanIntents(Collections.singleton(ScanIntent.SET_ATTENUATOR_GAIN));
		appendScanSource(s);
		appendScanResource(s);
		appendScanOverTop(s);
		appendScanAntennaWrap(s);
		appendScanUseReferencePointing(s);
		appendScanUseRecorder(s);
		toggleRegisterPhasing(s);
		toggleApplyPhasing(s);
		// Runs for setupDur and then advances startTime, so the stripe that follows starts right
		// after it.
		script.append("scanDur = setupDur").append(StringUtil.EOL);
	    script.append("printTime('startTime=',startTime)").append(StringUtil.EOL);
		finishSimpleScan(s);
		script.append("startTime += scanDur").append(StringUtil.EOL);
		manufacturedScanCount++;
    }
    
    /** Processes the scan contained in the state object. */
    @Override
    public void processScan(ObservationIteratorState s) throws ScheduleIteratorException {
        
        scanNumber     = s.getCurrentScanNumber() + manufacturedScanCount;
        scanNumberText = scanNumToText();
        widar = fetchWidar(s, null);
        setHas3BitVar();
        
        appendScanComments(s);
        appendScanIntents(s);
        appendScanSource(s);
        appendScanResource(s);
        appendScanOverTop(s);
        appendScanAntennaWrap(s);
        appendScanUseReferencePointing(s);
        appendScanUseRecorder(s);
        toggleRegisterPhasing(s);
        toggleApplyPhasing(s);
        appendScanStartTime(s);
        finishScan(s);
        
        // The last scan leaves startTime at its own start. The termination scan appended inside
        // its run block adds scanDur itself.
        if (!s.isOnLastScan()) {
            script.append("startTime += scanDur").append(StringUtil.EOL);
        }
    }
    
    /**
     * Finds and returns the WIDAR correlator to use with the given scan.
     * 
     * @param s  Scan with current source and resource settings. 
     * @param rsrcOverride Resource to use instead of iterator state resource; may be NULL.
     * 
     * @throws ScheduleIteratorException If there is a problem with the resource.  This exception
     *         can be thrown if the resource has something other than a WIDAR correlator. 
     */
    private EvlaWidarConfiguration fetchWidar(ObservationIteratorState s, Resource rsrcOverride) 
      throws ScheduleIteratorException {
        
        EvlaWidarConfiguration correlator = null;
        TelescopeBackend backend = null;
        Resource currResource    = rsrcOverride;
        if (rsrcOverride == null && s != null) {
            currResource = s.getCurrentResource();
        }
        
        if (currResource != null) {
            List<TelescopeBackend> backends = currResource.getBackends();
            // Only the first backend is considered, and it must be WIDAR. A null resource yields a
            // null correlator, which setHas3BitVar treats as having no 3-bit baseband.
            if (backends != null && !backends.isEmpty() && backends.get(0) != null) {
                backend = backends.get(0);
                if (backend.getName().equals(CorrelatorName.WIDAR)) {
                    correlator = (EvlaWidarConfiguration) backend;
                } else {
                    throw new ScheduleIteratorException("The '" + backend.getName() + "' is not supported -- only WIDAR is.", s);
                }
            } else {
                 throw new ScheduleIteratorException("There are is no backend assigned to resource '" + currResource.getName() + "'.", s);                
            }
        }
        return correlator;
    }
    
    private void setHas3BitVar() {
    	currScanHas3Bit = (widar == null ? false : widar.hasThreeBitBaseband());
    	if (currScanHas3Bit && !found3BitResource) {
    		found3BitResource = true;
    	}
    }
    
    private void appendScanComments(ObservationIteratorState s) {
        
        Scan scan = s.getCurrentScan();
        script.append(StringUtil.EOL).append(StringUtil.EOL);
        script.append("# Scan num. ").append(scanNumber);
        script.append(", '").append(scan.getName());
        script.append("', DB ID ").append(scan.getId());
        script.append(StringUtil.EOL);
        
        if (scan.getMode().equals(ScanMode.ON_THE_FLY_MOSAICKING)) {
        	OtfMosaicScan otfmScan = (OtfMosaicScan) scan;
        	script.append("# OTF Mosaic Stripe. Duration = ").append(otfmScan.calculateStripeDuration().toUnits(TimeUnits.SECOND).doubleValue()).append("s (SI units)");
        } else {
	        tempTimeDur = LocalSiderealTime.solarToSidereal(s.getScanDuration());
	        // Math.rint rounds half to even, so 12.5 s prints as 12 s.
	        int totalSeconds = (int) Math.rint(tempTimeDur.toUnits(TimeUnits.SECOND).doubleValue());
	        script.append("# Approx sidereal time: total = ").append(totalSeconds).append('s');
	        // The slew and on-source split is only shown when the start time is fixed, since slews
	        // computed for a dynamic start may not match the real LST.
	        if (!isDynamic) {
	            tempTimeDur = LocalSiderealTime.solarToSidereal(s.getSlewDuration());
	            int slewSeconds = (int) Math.rint(tempTimeDur.toUnits(TimeUnits.SECOND).doubleValue());
	            script.append(", slew = ").append(slewSeconds).append('s');
	            script.append(", on source = ").append(totalSeconds - slewSeconds).append('s');
	        }
        }
        script.append(StringUtil.EOL);
    }
    
    /** Appends the list of scan intents to the script.  Is idempotent per scan. */
    private void appendScanIntents(ObservationIteratorState s) throws ScheduleIteratorException {
    	
    	Scan scan = s.getCurrentScan();
    	if (scan instanceof TippingScan) {
    		if (!"SKYDIP".equals(prevScanIntents)) {
	            script.append("intents.addIntent('ScanIntent=\"SKYDIP\"')").append(StringUtil.EOL);
	            prevScanIntents = "SKYDIP";
    		}
    	} else {
    		appendScanIntents(s.getCurrentScan().getIntents());
            // Doppler intents are only recomputed when the scan brings its own resource. A scan
            // that reuses the prior resource keeps whatever Doppler intents are in place.
            if (!scan.getUseResourceOfPriorScan()) {
                appendDopplerIntents(s);
            }
    	}
    }
    
    /** Appends the list of scan intents to the script.  Is idempotent per scan. */
    private void appendScanIntents(Set<ScanIntent> intents) {
        
        // An empty intent set writes nothing and leaves prevScanIntents as it was.
        if (!intents.isEmpty()) {
            
            HashSet<ScanIntent> localSet = new HashSet<ScanIntent>(intents);
            
            // complex gain calibration is written as separate phase and amplitude calibrations
            if (intents.contains(ScanIntent.CALIBRATE_COMPLEX_GAIN)) {
                localSet.add(ScanIntent.CALIBRATE_PHASE);
                localSet.add(ScanIntent.CALIBRATE_AMPLITUDE);
                localSet.remove(ScanIntent.CALIBRATE_COMPLEX_GAIN);
            }
            
            StringBuilder scanIntents = new StringBuilder();
            for (ScanIntent intent : localSet) {
                scanIntents.append(intent.getSdmText());
                scanIntents.append(" ");     // delimited list must have spaces
            }
            scanIntents.deleteCharAt(scanIntents.length() - 1);  // remove trailing space
            String scText = scanIntents.toString();
            // Intents are only written when the text differs from the last one written, so
            // repeated scans stay quiet.
            if (!scText.equals(prevScanIntents)) {
                script.append("intents.addIntent('ScanIntent=\"").append(scText).append("\"')").append(StringUtil.EOL);
                prevScanIntents = scText;
            }
            
        }
    }
    
    /**
     * Creates and appends Doppler intents and sets related intents.
     * Modifies the sets of current and previous Doppler intents as a side-effect.
     * 
     * @throws ScheduleIteratorException  if a velocity frame is not supported
     */
    private void appendDopplerIntents(ObservationIteratorState s) throws ScheduleIteratorException {
        
        char[] restFrame = {'L', 'L', 'L', 'L'};
        char[] velocConv = {'V', 'V', 'V', 'V'};
        
        // Saves the intents of the previous resource-bearing scan before building the new set; the
        // removal loop below needs both.
        prevDopplerIntents.clear();
        prevDopplerIntents.addAll(currDopplerIntents);
        currDopplerIntents.clear();
        
        for (TuningSpecification ts : s.getTuningSpecifications().values()) {
            
            if (ts.isForRestFrequency()) {
                
                String bbName = ts.getName();
                // "A0/C0" gives "A0" + "C0" = "A0C0", so the intents become RestFreqA0C0 and
                // VelocityA0C0.
                String suffix  = bbName.substring(0, 2) + bbName.substring(3);

                String name    = "RestFreq" + suffix;
                BigDecimal value = ts.getFrequency().toUnits(FrequencyUnits.HERTZ);
                script.append("intents.addIntent('").append(name).append("=");
                script.append(sUtil.formatNoScientificNotation(value, 0, 8));
                script.append("')").append(StringUtil.EOL);
                currDopplerIntents.add(name);
                
                DopplerTracker dt = ts.makeDopplerTracker();
                name  = "Velocity" + suffix;
                value = dt.getSourceVelocity().toUnits(LinearVelocityUnits.METERS_PER_SECOND);
                script.append("intents.addIntent('").append(name).append("=");
                script.append(sUtil.formatNoScientificNotation(value, 0, 8));
                script.append("')").append(StringUtil.EOL);
                currDopplerIntents.add(name);
                
                int index = BB_NAME_TO_INDEX.get(ts.getName());
                try {
                    restFrame[index] = getCodeFor(dt.getVelocityFrame());
                } catch (IllegalArgumentException ex) {
                    throw new ScheduleIteratorException(ex, s);
                }
                velocConv[index] = freqVelSwitch(dt.getVelocityConvention());
            }
        }
        
        // if we generated Doppler intents,then handle the flags that accompany them
        if (!currDopplerIntents.isEmpty()) {
            
            currDopplerIntents.add("RestFrame");
            currDopplerIntents.add("FreqVelSwitch");
            script.append("intents.addIntent('RestFrame=\"");
            // StringBuilder.append(char[]) writes the characters themselves. For example, a
            // barycentric radio first slot gives "BLLL" and "VVVV". Slots with no rest-frequency
            // tuning keep 'L' and 'V'.
            script.append(restFrame).append("\"')").append(StringUtil.EOL);
            script.append("intents.addIntent('FreqVelSwitch=\"");
            script.append(velocConv).append("\"')").append(StringUtil.EOL);
        } 
        
        // remove the Doppler intents of the previous scan that this scan does not use
        for (String prevIntent : prevDopplerIntents) {
            if (!currDopplerIntents.contains(prevIntent)) {
                script.append("intents.removeIntent('").append(prevIntent).append("')").append(StringUtil.EOL);
            }
        }
    }
    
    /** Used to automate getting the proper index for a given baseband name. */
    private static final HashMap<String, Integer> BB_NAME_TO_INDEX;
    static {
        BB_NAME_TO_INDEX = new HashMap<String, Integer>();
        // Indexes into the 4-character RestFrame and FreqVelSwitch strings. The first and second
        // baseband of a pair share a slot: A0/C0 and A1/C1 use 0, B0/D0 and B1/D1 use 1, A2/C2
        // uses 2, and B2/D2 uses 3.
        BB_NAME_TO_INDEX.put("A0/C0", 0);
        BB_NAME_TO_INDEX.put("A1/C1", 0);
        BB_NAME_TO_INDEX.put("A2/C2", 2);
        BB_NAME_TO_INDEX.put("B0/D0", 1);
        BB_NAME_TO_INDEX.put("B1/D1", 1);
        BB_NAME_TO_INDEX.put("B2/D2", 3);
    }
    
    /** The default angular velocity unit. */
    private static final AngularVelocityUnits RADIANS_PER_DAY = 
        AngularVelocityUnits.from(ArcUnits.RADIAN, TimeUnits.DAY);

    /** The default linear velocity unit. */
    private static final LinearVelocityUnits AU_PER_DAY = 
        LinearVelocityUnits.from(DistanceUnits.ASTRONOMICAL_UNIT, TimeUnits.DAY);

    /** This is the suffix for the variable names used to set up the pointing part of holography scans. */
    private static final String HOLO_PTG_VAR_NAME_SUFFIX = "HoloPtg";
    
    /** Used to convert a VelocityFrame enum to a char used by the script. */
    private char getCodeFor(VelocityFrame frame) {
    
        switch (frame) {
            
            case TOPOCENTRIC:   return 'T';
            case GEOCENTRIC:    return 'G';
            case BARYCENTRIC:   return 'B';
            case LSR_KINEMATIC: return 'L';
            default:
                throw new IllegalArgumentException("We do not support the rest frame: " + frame);
        }
    }
    
    /** Used to convert a VelocityConvention enum to a char used by the script. */
    private char freqVelSwitch(VelocityConvention vc) {
        return vc.equals(VelocityConvention.RADIO) ? 'V' : 'Z';
    }
    
    /** 
     * Appends the source assigned to the scan, doing whatever is needed to make the source exist.
     * Is idempotent per scan.
     */
    private void appendScanSource(ObservationIteratorState s) throws ScheduleIteratorException {
        
        String sourceVar  = createSource(s, REAL);
        boolean changeOfSource = !sourceVar.equals(prevSourceVar);
        // After a holography scan setSource is always written again. The interferometer model is
        // only written when the source variable itself changed.
        if (changeOfSource || prevScanWasHolo) {
            script.append("subarray.setSource(").append(sourceVar).append(')').append(StringUtil.EOL);
            if (changeOfSource) {
                appendInterferometerModel(s);
                prevSourceVar  = sourceVar;
            }
        }
    }
    
    /**
     * Creates, saves and returns the source used for the given scan.  Doesn't use scan objects,
     * but rather uses information from the iterator state.
     * 
     * @param s  Scan whose source will be put into variable.
     * @param bogusFinishScan  Whether this is the special "finish" scan at the end of it all.
     */
    private String createSource(ObservationIteratorState s, boolean bogusFinishScan)
      throws ScheduleIteratorException {
        
        Scan scan = s.getCurrentScan();

        prevSrcWasPlanet = currSrcIsPlanet;
        currSrcIsPlanet = false;
        prevSrcWasPoly = currSrcIsPoly;
        currSrcIsPoly = false;
        prevSrcWasEphem = currSrcIsEphem;
        currSrcIsEphem = false;
        
        prevScanWasHolo = currScanIsHolo;
        currScanIsHolo = scan.getMode().equals(ScanMode.HOLOGRAPHY);
        
        prevScanWasStationary = currScanIsStationary;
        currScanIsStationary  = scan.getMode().equals(ScanMode.STATIONARY); 
        
        if (scan.getMode().equals(ScanMode.TIPPING)) {
           return createSource((TippingScan)scan, bogusFinishScan);
           
        } else if (currScanIsStationary) {
            return createSource((StationaryScan) scan, bogusFinishScan);
        }
        
        String srcName = s.getCurrentSource().getName();
        SkyPosition sourcePosScanStart  = s.getSourcePosScanStart();
        Longitude lon = new Longitude();
        Latitude  lat = new Latitude();
        
        boolean isTable = false;
        switch (sourcePosScanStart.getType()) {
            // For planets, polynomials and ephemerides lon and lat stay at the no-argument values,
            // so the source variable is keyed by name only. The interferometer model supplies the
            // real position.
            case INTERNAL_EPHEMERIS:
                currSrcIsPlanet = true;
                foundPlanet = true;
                String key = ((SolarSystemBodyPosition) sourcePosScanStart).getBodyName().toUpperCase();
                planetModelVars.put(key, "planetModel_" + key);
                break;
                
            case POLYNOMIAL_TABLE:
                // Falls through on purpose: a table is first resolved to the polynomial valid at
                // the scan start, then handled as a POLYNOMIAL.
                isTable = true;
            case POLYNOMIAL:
                currSrcIsPoly = true;
                foundPolynomial = true;
                if (isTable) {
                    sourcePosScanStart = 
                        ((PolynomialPositionTable) sourcePosScanStart).get(s.getScanStart());
                }
                // Called to register the model's data text under a variable name.
                // appendInterferometerModel rebuilds the same text later to look that name up.
                makePolyPosVarName((PolynomialPosition) sourcePosScanStart);
                break;
                
            case EPHEMERIS_TABLE:
                currSrcIsEphem = true;
                foundEphemeris = true;
                EphemerisTable et = (EphemerisTable) sourcePosScanStart;
                // reuse the existing index for a table that was already seen
                if (!ephemTableRvrsMap.keySet().contains(et)) {
                    ephemTables.put(scanNumberText, et);
                    ephemTableRvrsMap.put(et, scanNumberText);
                }
                break;
                
            default:      
                fillLonLat(s, sourcePosScanStart, srcName, lon, lat);
                break;
        }
        
        return makeSrcVarName(lon, lat, srcName, bogusFinishScan);
    }
    
    /** Finds or creates the source for the given tipping scan, and returns the variable name. */
    private String createSource(TippingScan scan, boolean bogusFinishScan) {
        
        // Tipping sources are written through the RA/Dec path: the azimuth and the start elevation
        // go out in radians with no pi/180 factor.
        Longitude lon = new Longitude(scan.getAzimuth());
        Latitude  lat;
        String srcName;
        if (scan.getOrder().equals(TippingOrder.LOW_TO_HIGH)) {
            lat = new Latitude(TippingScan.MINIMUM_ELEVATION);
            srcName = "TIPUP";
        } else {
            lat = new Latitude(TippingScan.MAXIMUM_ELEVATION);
            srcName = "TIPDOWN";
        }
        return makeSrcVarName(lon, lat, srcName, bogusFinishScan);
    }
    
    /** Finds or creates the source for the given stationary scan, and returns the variable name. */
    private String createSource(StationaryScan scan, boolean bogusFinishScan) {
        return makeSrcVarNameAzEl(scan.getAzimuth(), scan.getElevation(), scan.getName(), bogusFinishScan);
    }
    
    /**
     * Fills the passed longitude and latitude with the J2000 equatorial position of the
     * source at the start of the scan.
     */
    private void fillLonLat(ObservationIteratorState s, SkyPosition skyPos, String srcName,
                            Longitude lonResult, Latitude latResult) 
      throws ScheduleIteratorException {

        Date scanStart = s.getScanStart();
        try {
            // The conversion needs the sidereal time at the scan start, so the shared scratch LST
            // is set first.
            tempLst.setSolarTime(scanStart);
            skyPos = skyPos.toPosition(CelestialCoordinateSystem.EQUATORIAL, Epoch.J2000, 
                                       EVLA_LOCATION, tempLst);
        } catch (CoordinateConversionException cce) {
            LOG.error(cce);
            throw new ScheduleIteratorException(cce, s);
        }
                
        // A position that cannot be evaluated at the scan start stops the whole script, since no
        // source can be written.
        if (skyPos.isValidFor(scanStart)) {
            Longitude lon = skyPos.getLongitude(scanStart);
            Latitude lat  = skyPos.getLatitude(scanStart);
            lonResult.set(lon.getValue(), lon.getUnits());
            latResult.set(lat.getValue(), lat.getUnits());  
            
        } else {
            String msg = "Could not get position information for source '" + srcName + "' at time " +
                         scanStart + "." + " SkyPosition class = " + skyPos.getClass().getCanonicalName();
            LOG.error(msg);
            throw new ScheduleIteratorException(msg, s);
        }
    }
    
    /**
     * Creates, saves and returns a unique source variable name based on the scan number, source
     * name, and target position.
     * 
     * @param lon Right ascension; written to the script in radians
     * @param lat Declination; written to the script in radians
     */
    private String makeSrcVarName(Longitude lon, Latitude lat, String srcName, boolean bogusFinishScan) {
        
        String ra  = sUtil.formatNoScientificNotation(lon.toUnits(ArcUnits.RADIAN), 1, 10);
        String dec = sUtil.formatNoScientificNotation(lat.toUnits(ArcUnits.RADIAN), 1, 10);
        String name = (bogusFinishScan ? "FINISH" : srcName);
        String nameRaDec = name + ra + dec;
        String varName;
        // Sources with the same name and the same position, to 10 decimal radians, share one
        // variable. The variable is named after the first scan that used it, for example
        // "src0003", or "srcLAST" for the termination scan.
        if (srcNameRaDec.containsKey(nameRaDec)) {
            varName = srcNameRaDec.get(nameRaDec);
        } else {
            varName = "src" + (bogusFinishScan ? "LAST" : scanNumberText);
            srcNameRaDec.put(nameRaDec, varName);
            srcNames.put(varName, name);
            srcDefs.put(varName, " = Source(" + ra + ", " + dec + ")" + StringUtil.EOL);
        }
        return varName;
    }
    
    /**
     * Creates, saves and returns a unique source variable name based on the scan number, scan
     * name, and azimuth/elevation position.
     * 
     * @param lon Azimuth; written to the script in degrees converted to radians
     * @param lat Elevation; written to the script in degrees converted to radians
     */
    private String makeSrcVarNameAzEl(Longitude lon, Latitude lat, String scanName, boolean bogusFinishScan) {
        
        String az = sUtil.formatNoScientificNotation(lon.toUnits(ArcUnits.DEGREE), 1, 10);
        String el = sUtil.formatNoScientificNotation(lat.toUnits(ArcUnits.DEGREE), 1, 10);
        String name = (bogusFinishScan ? "FINISH" : scanName);
        String nameRaDec = name + az + el;
        String varName;
        if (srcNameRaDec.containsKey(nameRaDec)) {
            varName = srcNameRaDec.get(nameRaDec);
        } else {
            varName = "src" + (bogusFinishScan ? "LAST" : scanNumberText);
            srcNameRaDec.put(nameRaDec, varName);
            srcNames.put(varName, name);

            StringBuilder srcDef = new StringBuilder(" = Source(");
            // Azimuth and elevation are kept in degrees in the text and converted to radians by
            // the script's own pi/180 factor.
            srcDef.append(az).append("*pi/180.0, ").append(el).append("*pi/180.0)").append(StringUtil.EOL);
            srcDefs.put(varName, srcDef.toString());
        }
        return varName;
    }
    
    /**
     * Returns the variable name assigned to the given polynomial model, creating one if it
     * does not yet exist.
     */
    private String makePolyPosVarName(PolynomialPosition polyPos) {
        
        String dataText = makePolyPosData(polyPos);
        String varName;
        if (polyPosRaDecDist.containsKey(dataText)) {
            varName = polyPosRaDecDist.get(dataText);
        } else {
            varName = "polynomialModel" + scanNumberText;
            polyPosRaDecDist.put(dataText, varName);
        }
        return varName;
    }
    
    /**
     * Converts the given PolynomialPosition object to the script text that assigns its
     * ra, dec, dist and refTime variables.
     */
    private String makePolyPosData(PolynomialPosition polyPos) {
        
        // clone since the original object must remain untouched
        PolynomialPosition pos = (PolynomialPosition) polyPos.clone();
        pos.convertLongitudeVelocityTo(RADIANS_PER_DAY);
        pos.convertLatitudeVelocityTo(RADIANS_PER_DAY);
        pos.convertRadialVelocityTo(AU_PER_DAY);

        String raName   = "ra     ";
        String decName  = "dec    ";
        String distName = "dist   ";
        StringBuilder buff = new StringBuilder();
        appendCoeffArray(buff, raName, pos.getLongitudeAtTimeZero().toUnits(ArcUnits.RADIAN), 
                         pos.getLongitudeMotion());
        appendCoeffArray(buff, decName, pos.getLatitudeAtTimeZero().toUnits(ArcUnits.RADIAN), 
                         pos.getLatitudeMotion());
        appendCoeffArray(buff, distName, pos.getDistanceAtTimeZero().toUnits(DistanceUnits.ASTRONOMICAL_UNIT), 
                         pos.getRadialMotion());
        
        // reference time as a modified Julian date
        JulianDate jd = new JulianDate(pos.getReferenceTime());
        // The reference time is written as a modified Julian date, matching the MJD times used
        // elsewhere in the script.
        buff.append("refTime = ").append(jd.modifiedValue().doubleValue()).append(StringUtil.EOL);
        return buff.toString();
    }
    
    /** Appends a line of python code that assigns the polynomial terms to the given variable. */
    private void appendCoeffArray(StringBuilder dest, String varName, BigDecimal coeff0, 
                                  Polynomial motionTerms) {
        
        dest.append(varName); 
        dest.append(" = [").append(coeff0.doubleValue());
        
        // Writes [c0, c1, ..., cN] for a polynomial of order N. For example, order 2 gives three
        // values, with c0 the value at time zero.
        int lastTerm = motionTerms.order();
        for (int i = 1; i <= lastTerm; i++) {
            PolynomialTerm t = motionTerms.getNonNullTerm(i);
            dest.append(", ").append(t.getCoefficient());
        }
        
        dest.append(']').append(StringUtil.EOL);
    }
    
    /**
     * Appends the correct interferometer model, using knowledge of whether a model is
     * already in place.
     * 
     * @param s The iterator state, which must already have the current source in it.
     */
    private void appendInterferometerModel(ObservationIteratorState s) {
        
        SkyPosition srcPos = s.getSourcePosScanStart();
        if (currSrcIsPlanet) {
            
            String key = ((SolarSystemBodyPosition)srcPos).getBodyName().toUpperCase();
            script.append("subarray.setInterferometerModel(");
            script.append(planetModelVars.get(key)).append(')').append(StringUtil.EOL);
            
        } else if (currSrcIsPoly) {

            PolynomialPosition polyPos = (PolynomialPosition) (srcPos.getType().equals(SkyPositionType.POLYNOMIAL_TABLE) ?
                    ((PolynomialPositionTable)srcPos).get(s.getScanStart()) : srcPos);
            // The lookup only works because makePolyPosData gives the same text for the same
            // position each time it is called.
            String key = makePolyPosData(polyPos);
            script.append("subarray.setInterferometerModel(");
            script.append(polyPosRaDecDist.get(key)).append(')').append(StringUtil.EOL);
            
        } else if (currSrcIsEphem) {
            
            EphemerisTable et = (EphemerisTable) srcPos;
            script.append("subarray.setInterferometerModel(polyFromEphem");
            script.append(ephemTableRvrsMap.get(et)).append(')').append(StringUtil.EOL);
            
        } else if (currScanIsStationary) {
            
            // Consecutive stationary scans keep the az/el model already set.
            if (!prevScanWasStationary) {
                script.append("subarray.setInterferometerModel(azElInterferometerModel)").append(StringUtil.EOL);                               
            }
            
        } else if (prevSrcWasPlanet || prevSrcWasPoly || prevSrcWasEphem || prevScanWasStationary) {
            script.append("subarray.restoreInterferometerModel()").append(StringUtil.EOL);
        }
    }
    
    /** Appends the resource assigned to the scan.  Is idempotent per scan. */
    private void appendScanResource(ObservationIteratorState s) throws ScheduleIteratorException {
        
        if (!s.getCurrentScan().getUseResourceOfPriorScan()) {
        	
        	String loifVarName = createAndSaveLoIfSetup(s, null, null, "");
            // After a holography scan the LO/IF setup is always written again, even when its
            // variable name has not changed.
            if (prevScanWasHolo || !loifVarName.equals(mostRecentLoIfVar)) { 
                script.append("subarray.setLoIfSetup(").append(loifVarName).append(')').append(StringUtil.EOL);
                mostRecentLoIfVar = loifVarName;
            }
            
        	VciRequest newRequest = createAndSaveNewVciMessage(s, null, null);
        	if (newRequest != null) {
                String varName  = makeVciFileVarName("");
                String fileName = makeVciFileName(newRequest, "");
                vciFileNames.put(varName, fileName);
                script.append("subarray.setWidarSetup(vciDirectory + ").append(varName).append(')').append(StringUtil.EOL);
                mostRecentVciFileVar = varName;
            }
        }
        
        // holography scans also need the setups of their pointing resource
        if (currScanIsHolo) {
        	HolographyScan scan = (HolographyScan) s.getCurrentScan();
            Resource ptgRsrc = scan.getPointingResource();
            EvlaWidarConfiguration ptgWidar = fetchWidar(s, ptgRsrc);
            // The pointing setup uses the first active receiver of the pointing resource.
            ReceiverBand ptgBand = ptgRsrc.getAntennaElectronics().getActiveReceivers().first();
            
            mostRecentHoloPtgLoIfVar = createAndSaveLoIfSetup(s, ptgWidar, ptgBand, HOLO_PTG_VAR_NAME_SUFFIX);
            VciRequest ptgVci = createAndSaveNewVciMessage(s, ptgWidar, ptgBand);
            if (ptgVci != null) {
                mostRecectHoloPtgVciFileVar = makeVciFileVarName(HOLO_PTG_VAR_NAME_SUFFIX);
                String fileName = makeVciFileName(ptgVci, HOLO_PTG_VAR_NAME_SUFFIX);
                vciFileNames.put(mostRecectHoloPtgVciFileVar, fileName);
            } else {
                // When the pointing setup needs no new VCI message, the holography pointing part
                // reuses the most recent main VCI file variable.
                mostRecectHoloPtgVciFileVar = mostRecentVciFileVar; 
            }
        }
    }
    
    /**
     * Finds or creates the LO/IF setup variable for the given configuration and returns its name.
     * 
     * @param widarParam   The current technical system's backend.  May be NULL, in which case the
     *                     backend of the current scan is used.
     * @param bandParam    The desired receiver band.  May be NULL, in which case it is fetched from
     *                     the iterator state.
     * @param varNameSuffix   This string is added to the variable name that is based on the scan
     *                     number.
     */
    private String createAndSaveLoIfSetup(ObservationIteratorState s, EvlaWidarConfiguration widarParam,
    		                               ReceiverBand bandParam, String varNameSuffix)
      throws ScheduleIteratorException {
        
    	EvlaWidarConfiguration localWidar = (widarParam == null ? widar : widarParam);
        String constructor = createLoIfSetupRHS(s, localWidar, bandParam);
        String setOffset   = createLoIfOffset(s, localWidar);
        // Both parts are joined with ':' so that identical setups share one variable.
        // insertLoIfSetups later splits on ':' and takes parts 0 and 1, so neither part may itself
        // contain a colon.
        String key         = constructor + ":" + setOffset;
        String varName;
        if (loIfVars.containsKey(key)) {
            varName = loIfVars.get(key);
        } else {
            varName = makeLoIfVarName(varNameSuffix);
            loIfVars.put(key, varName);
        }
        return varName;
     }
    
    /** 
     * Creates and returns the name to use for a VCI file in the script, for a variable.
     * 
     * @param suffix   This string is added to the variable name that is based on the scan number.
     */
	private String makeVciFileVarName(String suffix) {
		return "vciFile" + scanNumberText + suffix;
	}
    
    /** 
     * Creates and returns the name to use for an LO/IF setup in the script, for a variable.
     * 
     * @param suffix   This string is added to the variable name that is based on the scan number.
     */
	private String makeLoIfVarName(String suffix) {
		return "loif" + scanNumberText + suffix;
	}
    
    /**
     * Creates the call to setWidarOffsetFreq() for the given WIDAR configuration.
     */
    private String createLoIfOffset(ObservationIteratorState s, EvlaWidarConfiguration localWidar)
      throws ScheduleIteratorException {
        
        String offL302_1 = "0.0";
        String offL302_2 = "0.0";
        String offL302_3 = "0.0";
        String offL302_4 = "0.0";
        for (WidarBaseband baseband : localWidar.getWidarBasebands())  {
            
            BigDecimal offMHz = baseband.getAntennaTuningOffset().toUnits(FrequencyUnits.MEGAHERTZ);
            offMHz = MathUtil.setSignificantDigits(offMHz, 16);
            // toPlainString keeps the text free of exponents: 100.000 strips to 1E+2 but prints as
            // "100". 16 significant digits are kept before stripping.
            String offsetFreq = offMHz.stripTrailingZeros().toPlainString();

            String sigName = baseband.getName();
            if (sigName.equals("A0/C0")) {
                // A0/C0 and A1/C1 both fill slot 1, and B0/D0 and B1/D1 both fill slot 2. If both
                // members of a pair are present, the one met last wins. Slot order here is (A/C
                // first, B/D first, A/C second, B/D second), which differs from the ac1, ac2, bd1,
                // bd2 order of createLoIfSetupRHS.
                offL302_1 = offsetFreq;
            } else if (sigName.equals("B0/D0")) {
                offL302_2 = offsetFreq;
            } else if (sigName.equals("A1/C1")) {
                offL302_1 = offsetFreq;
            } else if (sigName.equals("A2/C2")) {
                offL302_3 = offsetFreq;
            } else if (sigName.equals("B1/D1")) {
                offL302_2 = offsetFreq;
            } else if (sigName.equals("B2/D2")) {
                offL302_4 = offsetFreq;
            } else {
                // unknown baseband name
                throw new ScheduleIteratorException("unknown signal type: '" + sigName + "'.", s);
            }
        }
        
        StringBuilder buff = new StringBuilder("setWidarOffsetFreq(");
        buff.append(offL302_1).append(',');
        buff.append(offL302_2).append(',');
        buff.append(offL302_3).append(',');
        buff.append(offL302_4).append(')').append(StringUtil.EOL);
        return buff.toString();
    }
            
    /** 
     * Creates and returns an LO/IF Setup creation statement for the current scan.
     * 
     * @param widarParam   The backend whose basebands are used.
     * @param bandParam    The desired receiver band.  May be NULL, in which case it is fetched from
     *                     the iterator state.
     */
    private String createLoIfSetupRHS(ObservationIteratorState s, EvlaWidarConfiguration widarParam,
    		                          ReceiverBand bandParam)
      throws ScheduleIteratorException {
        
        if (s == null && bandParam == null) {
            throw new RuntimeException("PROGRAMMER ERROR: receiver band & iterator state params may not both be NULL.");
        }
        
        String ac1 = "";
        String ac2 = "";
        String bd1 = "";
        String bd2 = "";
        
        for (WidarBaseband baseband : widarParam.getWidarBasebands()) {
            
            BigDecimal MHz = baseband.getProxiedRange().getCenterFrequency().toUnits(FrequencyUnits.MEGAHERTZ);
            MHz = MathUtil.setSignificantDigits(MHz, 16);
            String centerFreq = MHz.stripTrailingZeros().toPlainString();
            
            String sigName = baseband.getName();
            if (sigName.equals("A0/C0")) {
                // A0/C0 also resets ac2 to "0.0". A2/C2 therefore keeps its value only if it comes
                // after A0/C0 in the baseband list; the same holds for B0/D0 and B2/D2.
                ac1 = centerFreq;
                ac2 = "0.0";
            } else if (sigName.equals("B0/D0")) {
                bd1 = centerFreq;
                bd2 = "0.0";
            } else if (sigName.equals("A1/C1")) {
                ac1 = centerFreq;
            } else if (sigName.equals("A2/C2")) {
                ac2 = centerFreq;
            } else if (sigName.equals("B1/D1")) {
                bd1 = centerFreq;
            } else if (sigName.equals("B2/D2")) {
                bd2 = centerFreq;
                
            // unknown baseband name
            } else {
                throw new ScheduleIteratorException("unknown signal type: '" + sigName + "'.", s);
            }
        }
        
        // The T303 parameter is only used for the K, Ka and Q bands; it is 0 for everything else
        ReceiverBand currReceiver = bandParam;
        if (currReceiver == null) {
            currReceiver = s.getCurrentReceiverBand();
        }
        int t303 = 0;
        // The T303 value is taken from the antenna electronics only for K, Ka and Q. Every other
        // band writes 0.
        if (currReceiver.equals(ReceiverBand.EVLA_K)  ||
            currReceiver.equals(ReceiverBand.EVLA_Ka) ||
            currReceiver.equals(ReceiverBand.EVLA_Q)) {
            t303 = ((EvlaAntennaElectronics) widarParam.getSignalSource()).getT303ParameterForLoIfSetup();
        }
        // Resulting text has the form LoIfSetup(True,"<band>",ac1,ac2,bd1,bd2,t303) followed by
        // EOL.
        StringBuilder buff = new StringBuilder("LoIfSetup(True,");
        buff.append("\"").append(currReceiver.getFrequencyName()).append("\",");
        
        if (!currReceiver.equals(ReceiverBand.EVLA_4)) {
            buff.append(ac1).append(",");
            buff.append(ac2).append(",");
            buff.append(bd1).append(",");
            buff.append(bd2).append(",");
            
        // 4-band frequencies are shifted by the tuning offset variable, except for unused ones
        } else {
            found4BandResource = true;
            
            // "0.0" is the placeholder written for an unused baseband, so those entries are left
            // without the "-tuningOffsetMHz" shift. Every other 4-band frequency is lowered by
            // that script variable, which insertLoIfSetups defines as 384.0.
            buff.append(ac1).append(ac1.equals("0.0") ? "," : "-" + BB_OFFSET_4_BAND_VAR_NAME + ",");
            buff.append(ac2).append(ac2.equals("0.0") ? "," : "-" + BB_OFFSET_4_BAND_VAR_NAME + ",");
            buff.append(bd1).append(bd1.equals("0.0") ? "," : "-" + BB_OFFSET_4_BAND_VAR_NAME + ",");
            buff.append(bd2).append(bd2.equals("0.0") ? "," : "-" + BB_OFFSET_4_BAND_VAR_NAME + ",");
        }
        buff.append(t303).append(')').append(StringUtil.EOL);
        return buff.toString();
        
    }       
    
    private static final String ZERO = "0.0";
    
    private static final String BB_OFFSET_4_BAND_VAR_NAME = "tuningOffsetMHz";
    private static final String BB_OFFSET_4_BAND_MHz_TEXT = "384.0";
    private static final BigDecimal BB_OFFSET_4_BAND_MHz  = new BigDecimal(BB_OFFSET_4_BAND_MHz_TEXT);

    
    /**
     * Creates a VCI message and stores it, returning it if it was stored.  The message is
     * always stored if the previous scan was a holography scan.
     * 
     * @param ptgBand  non-null only if this message is to be used for pointing in holography
     */
    private VciRequest createAndSaveNewVciMessage(ObservationIteratorState s,
    		                                      EvlaWidarConfiguration widarParam, ReceiverBand ptgBand)
      throws ScheduleIteratorException {
        
        EvlaWidarConfiguration localWidar = (widarParam == null ? widar : widarParam);
    	VciRequest newRequest = createVciMessage(s, localWidar, ptgBand);
        
        // After a holography scan the message is always stored, even when it matches the last
        // stored request. Otherwise only a request that needNewVciMessage finds different from the
        // most recently stored one is kept.
        if (prevScanWasHolo || needNewVciMessage(newRequest)) {
            vciRequests.add(newRequest);
        } else {
            newRequest = null;  // new message is same as existing message in list
        }
        return newRequest;
    }
    
    /** Creates a new VciRequest object using the scan information. */
    private VciRequest createVciMessage(ObservationIteratorState s, 
    		                            EvlaWidarConfiguration widarParam, ReceiverBand ptgBand)
      throws ScheduleIteratorException {
        
        // The configuration has to know how many BlBPs are available so that it can remove
        // subbands if needed.  A clone is used so that the original object stays untouched.
        EvlaWidarConfiguration   localWidar = widarParam.cloneBackend();
        // The pool is taken from the clone, so liveWith may remove subbands without touching the
        // scan's own configuration.
        BlbpPool blbpPool   = localWidar.getBaselineBoardPool();
        int subbandsRemoved = localWidar.liveWith(blbpsAvailable);
        if (subbandsRemoved != 0) {
            sacrifiedSubbands.add(new SacrificedSubband(s, subbandsRemoved));
        }
        
        VciRequest newRequest;
        try {
            
            // this check has to occur *after* the liveWith()
            if (blbpPool.getBlbpsOwned() > blbpsAvailable) {
                throw new TooFewBlbpsException(widarParam.getBaselineBoardPool().getBlbpsOwned(), 
                                               blbpsAvailable);
                
            } else {
                blbpPool.setBlbpStatusProvider(blbpStatusProvider);
                newRequest = localWidar.toVciRequest();
                fillVciMessage(newRequest, s, ptgBand);
            }

        } catch (DatatypeConfigurationException dce) {
            
            Scan scan = s.getCurrentScan();
            StringBuilder errBuff = new StringBuilder("Could not create VCI message for scan ");
            errBuff.append(scan.getName()).append(" (ID ").append(scan.getId());
            errBuff.append("). There has been an internal error trying to create an XMLGregorianDate: ");
            errBuff.append(dce.getMessage());
            LOG.error(dce);
            throw new ScheduleIteratorException(errBuff.toString(), s);
            
        } catch (TooFewBlbpsException tfbe) {
            
            Scan scan = s.getCurrentScan();
            StringBuilder errBuff = new StringBuilder("Could not create VCI message for scan ");
            errBuff.append(scan.getName()).append(" (ID ").append(scan.getId());
            errBuff.append("). The configuration requires ").append(tfbe.requested);
            errBuff.append(" BlBPs but only ").append(tfbe.available).append(" are available.");
            LOG.error(tfbe);
            throw new ScheduleIteratorException(errBuff.toString(), s);
        }
        return newRequest;
    }
    
    /** Tiny class used to count how many subbands where sacrificed at a given scan. */
    private class SacrificedSubband {
        
        ScheduleIteratorState iterState;
        int count;
        
        SacrificedSubband(ObservationIteratorState s, int c) {
            // A shallow copy is kept because the iterator state moves on. The scan number and name
            // are read from it when the operator comments are written.
            iterState = s.makeShallowCopy();
            count = c;
        }
    }
    
    /** Returns whether the given VciRequest has enough differences to warrant using it. */
    private boolean needNewVciMessage(VciRequest candidate) {
        
        int prevIndex = vciRequests.size() - 1;
        SubArray prevSubArray = (prevIndex < 0 ? null : vciRequests.get(prevIndex).getSubArray());
        SubArray currSubArray = candidate.getSubArray();
        return VciJaxbUtil.needsNewMessage(prevSubArray, currSubArray);        
    }
    
    /** 
     * Sets VciRequest fields that are derived from given state.  Assumes incoming request is 
     * default and not yet filled in.
     * 
     * @param receiverOverride  receiver band to use instead of the current one; may be NULL
     */
    private void fillVciMessage(VciRequest newRequest, ObservationIteratorState s, 
    		                    ReceiverBand receiverOverride)
      throws DatatypeConfigurationException {
        
        int msgId = newRequest.getMsgId();
        String activationId = makeActivationId();
        SubArray subarray = newRequest.getSubArray();
        // The activation ID doubles as the config ID. For example, project "P1", SB 42 with 3
        // completed runs, at scan 0007, gives "P1_sb42_4_scan0007".
        subarray.setActivationId(activationId);
        subarray.setConfigId(activationId);
        subarray.setMappingOrder(5);
        // The request, the subarray and the trigger use three consecutive message IDs: msgId,
        // msgId+1 and msgId+2.
        subarray.setMsgId(msgId + 1);
        subarray.setName(currSubarrayName);
        subarray.setScanId("" + s.getCurrentScan().getId());
        
        ReceiverBand localReceiver = receiverOverride;
        if (localReceiver == null) {
            localReceiver = s.getCurrentReceiverBand();
        }
        
        // 4-band subbands are shifted by the tuning offset
        if (localReceiver.equals(ReceiverBand.EVLA_4)) {
            // The VCI subbands are moved up by the same 384 MHz that the LO/IF frequencies are
            // lowered by in createLoIfSetupRHS. The two shifts must change together.
            moveSubbands(subarray, BB_OFFSET_4_BAND_MHz);
        }
        
        ActivationTrigger trigger = new ActivationTrigger();
        trigger.setActivationId(activationId);
        // The message activates at the scan's start time.
        trigger.setActivationTime(DateUtility.createXmlGregorianFor(s.getScanStart()));
        trigger.setMsgId(msgId + 2);
        trigger.setTimeStamp(DateUtility.createXmlGregorianFor(new Date()));
        newRequest.getActivationTrigger().add(trigger);
        
        newRequest.setDesc(makeVciDescription(s));
        newRequest.setMsgId(msgId);
    }
    
    /** Adds the given frequency to every subband. */
    private void moveSubbands(SubArray subarray, BigDecimal MHz) {
        
        // Only whole MHz survive intValue(), and the product is an int. 384 gives 384,000,000 Hz.
        // Offsets of 2148 MHz or more would not fit in an int.
        int hz = MHz.intValue() * 1000000;
        for (StationInputOutput sio : subarray.getStationInputOutput()) {
            for (BaseBand bb : sio.getBaseBand()) {
                for (SubBand sb : bb.getSubBand()) {
                    sb.setCentralFreq(sb.getCentralFreq() + hz);
                }
            }
        }
    }
    
    /** 
     * Creates and returns a useful and unique activation ID for use on a new VCI message,
     * based on the file name prefix and the current scan number.
     */
    private String makeActivationId() {
    
        StringBuilder buff = new StringBuilder(makeFileNamePref());
        buff.append("_scan").append(scanNumberText);
        return buff.toString();
    }
    
    /** Creates and returns a useful description for use in a new VCI message. */
    private String makeVciDescription(ObservationIteratorState s) {
        
        StringBuilder buff = new StringBuilder("Project ");
        buff.append(projectCode);
        buff.append(", SB ID ").append(sbId);
        buff.append(", Scan ID ").append(s.getCurrentScan().getId());
        return buff.toString();
    }
    
    /** Appends code to set the over-the-top switch, doing so or not as appropriate. */
    private void appendScanOverTop(ObservationIteratorState s) {
 
        boolean allowOverTop = s.getCurrentScan().getAllowOverTheTop();
        // The setting starts as false, so the first scan writes setOverTheTop only when it allows
        // going over the top.
        if (allowOverTop != previousAllowOverTop) {
            script.append("subarray.setOverTheTop(");
            script.append(allowOverTop ? "1" : "0");
            script.append(')').append(StringUtil.EOL);
            previousAllowOverTop = allowOverTop;
        }
    }
    
    /** Appends code to set the antenna wrap, doing so or not as appropriate. */
    private void appendScanAntennaWrap(ObservationIteratorState s) {
        
        AntennaWrap wrap = s.getCurrentScan().getAntennaWrap();
        // previousWrap starts as null, so the first scan always writes a wrap command.
        if (!wrap.equals(previousWrap)) {
            
            // setWrap(-1) - counter clockwise
            // setWrap(1)  - clockwise
            // setWrap(0)  - anything else
                
            switch (wrap) {
                case COUNTERCLOCKWISE: 
                    script.append("subarray.setWrap(-1)").append(StringUtil.EOL);
                    break;
                case CLOCKWISE: 
                    script.append("subarray.setWrap(1)").append(StringUtil.EOL);
                    break;
                default:
                    script.append("subarray.setWrap(0)").append(StringUtil.EOL);            
                    break;
            }
            previousWrap = wrap;
        }
    }
    
    /** Appends the command to use or not use a ref pointing table. */
    private void appendScanUseReferencePointing(ObservationIteratorState s) 
      throws ScheduleIteratorException {
        
        Scan scan = s.getCurrentScan();
        if (scan.getApplyLastReferencePointing()) {
            
            // The command is rewritten while pointing is already in use only when a later pointing
            // scan produced new results.
            if (!refPtgInUse || updatedRefPtgResultsAvailable) {
                script.append("subarray.useRefPointing(refPtg)").append(StringUtil.EOL);
                refPtgInUse = true;
                updatedRefPtgResultsAvailable = false;
            }

        } else if (refPtgInUse) {
            script.append("subarray.noRefPointing()").append(StringUtil.EOL);
            refPtgInUse = false;
        }
    }    
    
    /** Appends the command to use or not use the data recorder. */
    private void appendScanUseRecorder(ObservationIteratorState s) 
      throws ScheduleIteratorException {
        
        final String EXPERIMENT_NAME = "vlbiExperimentName";
        final String antenna         = "vlbiAntennaName";
        
        Scan scan = s.getCurrentScan();
        boolean recorderShouldBeOn = scan.getRecordOnMark5();
        if (recorderShouldBeOn) {
        	
        	// set duration of recorded data file
        	BigDecimal durationOfThisScan = s.getScanDuration().toUnits(TimeUnits.DAY);
        	// Back-to-back recording scans share one recording. The duration variable of the first
        	// scan (the last key, thanks to zero padding) grows by each later scan's length in
        	// days. For example, two 300 s scans give 600 s, which is 0.00694444 days.
        	if (recorderIsOn) {
        		String lastKey = m5RecordDurs.lastKey();
        		
        		// extend the recording that is already in progress
        		BigDecimal newDur = m5RecordDurs.get(lastKey).add(durationOfThisScan);
        		m5RecordDurs.put(lastKey, newDur);
        	
        	} else {
	        	script.append("recorder0.setPacket(0, 0, mark5cPacketOffset, evlaVdifPacketLength)").append(StringUtil.EOL);
	        	String varName = "mark5DurScan" + scanNumberText;
	        	String st = "startTime";
	            script.append("recorder0.setRecord(");
	            script.append(st).append("+recordDelay, ");
	            script.append(st).append('+').append(varName).append(", ");

	            String fileName;
	            fileName = "'".intern() + "Scan".intern() + scanNumberText + "'".intern();
	            script.append(fileName).append(", ");
	            script.append(EXPERIMENT_NAME).append(", ").append(antenna).append(')').append(StringUtil.EOL);
	            m5RecordDurs.put(varName, durationOfThisScan);
	            recorderIsOn = recorderShouldBeOn;
        	}
        	sbUsesRecorder = true;
        	
        } else {
        	// Any scan that does not record ends the current recording run, so the next recording
        	// scan starts a new setRecord.
        	recorderIsOn = false;
        }
    }
    
    /** Appends the command to register/disconnect phasing as appropriate. */
    private void toggleRegisterPhasing(ObservationIteratorState s) {
        
        Scan scan = s.getCurrentScan();
        // Phasing stays registered across consecutive autophase scans and is disconnected by the
        // first scan without that intent.
        if (scan.getIntents().contains(ScanIntent.DETERMINE_AUTOPHASE)) {
            if (!phasingIsRegistered) {
                script.append("autoph0 = subarray.registerPhasing('A-0')").append(StringUtil.EOL);
                script.append("autoph1 = subarray.registerPhasing('B-0')").append(StringUtil.EOL);
                script.append("autoph2 = subarray.registerPhasing('C-0')").append(StringUtil.EOL);
                script.append("autoph3 = subarray.registerPhasing('D-0')").append(StringUtil.EOL);
                phasingIsRegistered = true;
            }
        } else if (phasingIsRegistered) {
            script.append("subarray.disconnectPhasing(autoph0, 'A-0')").append(StringUtil.EOL);
            script.append("subarray.disconnectPhasing(autoph1, 'B-0')").append(StringUtil.EOL);
            script.append("subarray.disconnectPhasing(autoph2, 'C-0')").append(StringUtil.EOL);
            script.append("subarray.disconnectPhasing(autoph3, 'D-0')").append(StringUtil.EOL);
            phasingIsRegistered = false;
        }
    }
    
    /** Appends the command to use/not-use phasing as appropriate. */
    private void toggleApplyPhasing(ObservationIteratorState s) throws ScheduleIteratorException {
        
        Scan scan = s.getCurrentScan();
        if (scan.getApplyLastPhase()) { 
            // The usePhasing calls refer to autoph0 to autoph3, which only exist once a scan with
            // the autophase intent has registered phasing earlier in the script.
            if (!usePhasingIsOn) {
                script.append("subarray.usePhasing(autoph0)").append(StringUtil.EOL);
                script.append("subarray.usePhasing(autoph1)").append(StringUtil.EOL);
                script.append("subarray.usePhasing(autoph2)").append(StringUtil.EOL);
                script.append("subarray.usePhasing(autoph3)").append(StringUtil.EOL);
                usePhasingIsOn = true;
            }
        } else {
            if (usePhasingIsOn) {
                script.append("subarray.noPhasing(autoph0)").append(StringUtil.EOL);
                script.append("subarray.noPhasing(autoph1)").append(StringUtil.EOL);
                script.append("subarray.noPhasing(autoph2)").append(StringUtil.EOL);
                script.append("subarray.noPhasing(autoph3)").append(StringUtil.EOL);
                usePhasingIsOn = false;
            }
        }
    }    
    
    /** Appends the scan duration for the scan's mode and prints the start time. */
    private void appendScanStartTime(ObservationIteratorState s) {
        
        ScanMode scanMode = s.getCurrentScan().getMode();
        if (scanMode.equals(ScanMode.HOLOGRAPHY)) {
            // Holography durations are written in SI seconds with no sidereal conversion.
            String siSec = sUtil.formatNoScientificNotation(s.getScanDuration().toUnits(TimeUnits.SECOND), 0, 3);
            script.append("scanDur = ").append(siSec).append(" / SEC_PER_DAY").append(StringUtil.EOL);
        } else if (scanMode.equals(ScanMode.ON_THE_FLY_MOSAICKING)) {
        	script.append("scanDur = stripeDur").append(StringUtil.EOL);
        } else {
            // Sidereal seconds times SIDEREAL2SOLAR give solar seconds again. For example, 3600 s
            // solar becomes about 3609.86 s sidereal, and ×0.99726956633 gives 3600 s, so scanDur
            // is 3600/86400 = 0.0416667 days.
            TimeDuration siderealDur = LocalSiderealTime.solarToSidereal(s.getScanDuration());
            String siderealSec = sUtil.formatNoScientificNotation(siderealDur.toUnits(TimeUnits.SECOND), 0, 3);
            script.append("scanDur = ").append(siderealSec).append(" * SIDEREAL2SOLAR / SEC_PER_DAY").append(StringUtil.EOL);
        }
		script.append("printTime('startTime=',startTime)").append(StringUtil.EOL);
    }
    
    /** Finishes a normal scan, or call another method to finish a scan of a special type. */
    private void finishScan(ObservationIteratorState s) throws ScheduleIteratorException {
        
        switch (s.getCurrentScan().getMode()) {
            case REFERENCE_FOCUSING:
                finishFocusingScan(s);
                break;
            case STATIONARY: 
                finishStationaryScan(s);
                break;
            case TIPPING: 
                finishTippingScan(s);
                break;
            case HOLOGRAPHY:
                finishHolographyScan(s);
                break;
            case MOSAICKING:
                finishMosaickingScan(s);
                break;
            case ON_THE_FLY_MOSAICKING:
                finishOtfMosaicScan(s);
                break;
            case SINGLE_DISH_POINTING:
                finishSingleDishPointingScan(s);
                break;
            case INTERFEROMETRIC_POINTING:
                finishPointingScan(s);
                break;
            default:
                finishSimpleScan(s);
                break;
        }
    }
    
    /** Appends only the code necessary for slewing and running the scan. */
    private void finishSimpleScan(ObservationIteratorState s) throws ScheduleIteratorException {
    	appendRunSkipTest(s, "subarray.execute(startTime)" + StringUtil.EOL);
    }
    
    /** Finishes a pointing scan, running it and assigning the resulting pointing object. */
    private void finishPointingScan(ObservationIteratorState s) 
      throws ScheduleIteratorException {
        
        foundPtgScan = true;
        String varName = "refPtg";
        StringBuilder execText = new StringBuilder();
        
        execText.append(varName).append(" = vlaPointing(startTime, startTime + scanDur, 20.0, 2, []");
        // The previous pointing result is passed in only when this pointing scan has the same
        // source and resource as the previous pointing scan.
        if (reusePointingResults(s)) {
            execText.append(", ").append(varName);
        }
        execText.append(')').append(StringUtil.EOL);
        execText.append("subarray.setSubScanNumber(1)").append(StringUtil.EOL);
        
        appendRunSkipTest(s, execText.toString());
        
        // A newer result counts as an update only if an earlier result existed and reference
        // pointing is in use. That makes the next scan that applies pointing send useRefPointing
        // again.
        updatedRefPtgResultsAvailable = refPtgResultsAvailable && refPtgInUse;
        refPtgResultsAvailable = true;
    }
    
    /** Returns true if the previous pointing scan had the same source and resource as this one. */
    private boolean reusePointingResults(ObservationIteratorState s) {
        
        boolean okToReuse  = false;
        Source currPtgSrc  = s.getCurrentSource();
        Resource currPtgResrc = s.getCurrentResource();
        if (prevPtgSrc != null && prevPtgResrc != null && currPtgSrc.equals(prevPtgSrc) &&
            currPtgResrc.equals(prevPtgResrc)) {
            okToReuse = true;
        }
        // The previous pointing source and resource are replaced on every call, whether or not
        // reuse was allowed.
        prevPtgSrc   = currPtgSrc;
        prevPtgResrc = currPtgResrc;
        return okToReuse;
    }
    
    /** Appends the code necessary for slewing, acquiring and running the OtfMosaic scan. */
    private void finishOtfMosaicScan(ObservationIteratorState s) 
      throws ScheduleIteratorException {
        
    	// Get starting and ending RA/Dec equatorial coordinates
    	OtfMosaicScan scan = (OtfMosaicScan) s.getCurrentScan();
    	Date scanEndTime = s.getScanEnd();
    	SkyPosition endPos = scan.getSourceEnd().getPosition();
    	StringBuilder execText = new StringBuilder(1000);
    	
    	execText.append(StringUtil.EOL);
    	// The start point comes from the source variable just set by appendScanSource. The end
    	// point is computed in radians at the scan's end time.
    	execText.append("raStart  = ").append(prevSourceVar).append(".getRa()").append(StringUtil.EOL);
		execText.append("raEnd    = ").append(endPos.getLongitude(scanEndTime).toUnits(ArcUnits.RADIAN).doubleValue()).append(StringUtil.EOL);
		execText.append("decStart = ").append(prevSourceVar).append(".getDec()").append(StringUtil.EOL);
		execText.append("decEnd   = ").append(endPos.getLatitude(scanEndTime).toUnits(ArcUnits.RADIAN).doubleValue()).append(StringUtil.EOL);

		// add final command and run the scan
		execText.append(StringUtil.EOL);
		execText.append("otfl(tInt, intCount, phaseCtrs, startTime, startTime+stripeDur, [raStart, decStart], [raEnd, decEnd])").append(StringUtil.EOL);
		execText.append(StringUtil.EOL);
		
    	appendRunSkipTest(s, execText.toString());
    }

    /** Appends the code necessary for slewing, acquiring and running the tipping scan. */
    private void finishTippingScan(ObservationIteratorState s) 
      throws ScheduleIteratorException {
        
        foundTippingScan = true;
        StringBuilder execText = new StringBuilder();
        
        execText.append("vlaTip(7, 0, startTime, startTime + scanDur)").append(StringUtil.EOL);
        execText.append("subarray.setSubScanNumber(1)").append(StringUtil.EOL);
        
        appendRunSkipTest(s, execText.toString());
    }
        
    /** Appends the code necessary for slewing, acquiring and running the holography scan. */
    private void finishHolographyScan(ObservationIteratorState s)
      throws ScheduleIteratorException {
        
        foundHoloScan = true;
        
        HolographyScan  scan    = (HolographyScan) s.getCurrentScan();
        HolographyGrid  grid    = scan.getGrid();
        HolographyGridLineAz azLine = grid.getAzimuthLine();
        HolographyGridLineEl elLine = grid.getElevationLine();
        String srcName = s.getCurrentSource().getName(); 
        
        StringBuilder execText = new StringBuilder(StringUtil.EOL);
        
        execText.append(StringUtil.EOL);
        
        // frequency setups for the holography and pointing parts
        execText.append("holoFreq  = HoloFreqSetup('");
        execText.append(s.getCurrentResource().getName()).append("', ");
        execText.append(mostRecentLoIfVar).append(", ");
        execText.append("vciDirectory + ").append(mostRecentVciFileVar).append(")");
        execText.append(StringUtil.EOL);
        execText.append("ptgFreq   = HoloFreqSetup('");
        execText.append(scan.getPointingResource().getName()).append("', ");
        execText.append(mostRecentHoloPtgLoIfVar).append(", ");
        execText.append("vciDirectory + ").append(mostRecectHoloPtgVciFileVar).append(")");
        execText.append(StringUtil.EOL);
        
        // grid lines and grid
        String azDir = azLine.getInitialDirection().name();
        execText.append("azLine    = HoloGridLine(").append(azLine.getPointsPerLine()).append(", ");
        execText.append(azLine.getOversamplingFactor()).append(", '").append(azDir.toLowerCase()).append("ward'");
        execText.append(", ").append(azLine.getOffset()).append(")").append(StringUtil.EOL);
        String elDir = elLine.getInitialDirection().name();
        execText.append("elLine    = HoloGridLine(").append(elLine.getPointsPerLine()).append(", ");
        execText.append(elLine.getOversamplingFactor()).append(", '").append(elDir.toLowerCase()).append("ward'");
        execText.append(", ").append(elLine.getOffset()).append(")").append(StringUtil.EOL);
        execText.append("holoGrid  = HoloGrid(azLine, elLine, ");
        execText.append(grid.isToMoveInAzimuthFirst() ? "'azimuth')" : "'elevation')").append(StringUtil.EOL);
        
        // scan specifications
        execText.append("holoScans = HoloScanSpec('HOLORASTER', holoFreq, ").append(grid.getDwellTimeInSeconds());
        execText.append(" / SEC_PER_DAY)").append(StringUtil.EOL);
        execText.append("calScans  = HoloScanSpec('").append(srcName).append("', ").append("holoFreq, ");
        execText.append(scan.getSecondsPerCalibration()).append(" / SEC_PER_DAY").append(", ");
        execText.append(scan.getRasterLinesBetweenCalibrations()).append(")").append(StringUtil.EOL);
        execText.append("ptgScans  = HoloScanSpec('").append(srcName).append("', ").append("ptgFreq, ");
        execText.append(scan.getSecondsPerPointing()).append(" / SEC_PER_DAY").append(", ");
        execText.append(scan.getRasterLinesBetweenPointings()).append(")").append(StringUtil.EOL);
        execText.append("holoExec  = HoloExecutor(array, subarray, printTime, myPrint, vlaPointing, holoFreq)");
        execText.append(StringUtil.EOL);
        execText.append(StringUtil.EOL);
        
        execText.append("refAnts   = ").append(makePythonArray(scan.getReferenceAntennas())).append(StringUtil.EOL);
        execText.append("maxDur    = ").append(scan.getMaximumHours()).append(" * 60 * 60 / SEC_PER_DAY");
        execText.append(StringUtil.EOL);
        execText.append(StringUtil.EOL);
        
        execText.append("startTime = holography(holoExec, holoGrid, refAnts, holoScans, calScans, ptgScans, startTime, startTime+maxDur)");
        execText.append(StringUtil.EOL);
        execText.append(StringUtil.EOL);
        execText.append("#The startTime line is from an example from A.Sample.  The scanDur line exists because of generic scan-ending code that follows.");
        execText.append(StringUtil.EOL);
        execText.append("startTime = max(startTime, array.time() + calScans.duration)").append(StringUtil.EOL);
        execText.append("scanDur   = 0").append(StringUtil.EOL);
        execText.append(StringUtil.EOL);
        execText.append("subarray.setSubScanNumber(1)").append(StringUtil.EOL);
        execText.append(StringUtil.EOL);
        
        appendRunSkipTest(s, execText.toString());
    }
            
    /** Appends the code necessary for slewing, acquiring and running the stationary scan. */
    private void finishStationaryScan(ObservationIteratorState s)
      throws ScheduleIteratorException {
        
    	foundStationaryScan = true;
    	appendRunSkipTest(s, "subarray.execute(startTime)" + StringUtil.EOL);
    }
    
    /** Focusing scans are not supported. */
    private void finishFocusingScan(ObservationIteratorState s) throws ScheduleIteratorException {
    	throw new ScheduleIteratorException("EvlaScriptBuilder is not prepared for FOCUS scans.", s);
    }
    
    /** Mosaicking scans are not supported. */
    private void finishMosaickingScan(ObservationIteratorState s) throws ScheduleIteratorException {
    	throw new ScheduleIteratorException("EvlaScriptBuilder is not prepared for MOSAICKING scans.", s);
    }
    
    /** Single dish pointing scans are not supported. */
    private void finishSingleDishPointingScan(ObservationIteratorState s) throws ScheduleIteratorException {
    	throw new ScheduleIteratorException("EvlaScriptBuilder is not prepared for SINGLE_DISH_POINTING scans.", s);
    }

    /** Appends a comment block about a new schedule loop iteration. */
    @Override
    public void beforeScanLoopIteration(ObservationIteratorState s) {
        
        appendLoopHead();
        // The breadcrumbs skip path entry 0 and stop before the last entry, which is named in the
        // text that follows. For example, "Outer 2/3 | Inner 1/4 | ".
        appendLoopBreadcrumbs(s, s.getLoopPath().size() - 2);
        script.append("Start iteration ").append(s.getCurrentScanLoopIteration()).append(" of ");
        script.append(s.getCurrentLoop().getIterationCount()).append(" for loop ");
        script.append(s.getCurrentLoop().getName()).append(StringUtil.EOL);
    }    
    
    /**
     * Appends a comment block noting we are running the first element of a "bracketed" loop
     * one additional time.
     */
    @Override
    public void beforeBracketedElement(ObservationIteratorState s) {
        
        appendLoopHead();
        appendLoopBreadcrumbs(s, s.getLoopPath().size() - 2);
        script.append("*** Running first element of 'bracketed' loop ").append(s.getCurrentLoop().getName()).
               append(" one additional time ***").append(StringUtil.EOL);
    }
    
    /** Appends a comment block noting the completion of a scan loop. */
    @Override
    public void afterScanLoop(ObservationIteratorState s) {
        
        appendLoopHead();
        appendLoopBreadcrumbs(s, s.getLoopPath().size() - 1);
        script.append("End Loop ").append(s.getMostRecentlyCompletedLoop().getName()).append(StringUtil.EOL);
    }
    
    /** Appends the start of a comment block to the script. */
    private void appendLoopHead() {
        script.append(StringUtil.EOL).append(StringUtil.EOL).append("# ==========| ");
    }
    
    /** Used to write the "breadcrumbs" portion of the comment block that is for loops. */
    private void appendLoopBreadcrumbs(ObservationIteratorState s, int lastLoopIndex) {
        
        List<ScanLoop> loops = s.getLoopPath();
        List<Integer> iters = s.getLoopPathIterations();
        for (int i = 1; i <= lastLoopIndex; i++) {
            
            script.append(loops.get(i).getName()).append(' ');
            script.append(iters.get(i)).append('/').append(loops.get(i).getIterationCount());
            script.append(" | ");
        }
    }

    /** Sets initial state of lots of variables and processes manual schedule blocks. */
    @Override
    public void beforeIterating(ObservationIteratorState s) throws ScheduleIteratorException {
        
        // clear things that might hang around from a previous iteration that
        // caused an exception or some other problem
    	clearResults();
        
        // Simple assignments for the most important, commonly-used stuff.
        sb   = s.getSchedulingBlock();
        pb   = sb.getProgramBlock();
        project = pb.getProject();
        projectCode = project.getProjectCode();
        sbId   = sb.getId();
        sbCompletedCount = sb.getCompletedCount();
        
        initAzimuth      = s.getAntAzScanStart();
        initElevation    = s.getAntElScanStart();
        // The number of digits in the total scan count sets the width of every zero-padded scan
        // number used in variable names. For example, 120 scans gives log10 = 2.08, so 3 digits,
        // and scan 7 becomes "007". The formula assumes a total of at least 1.
        scanCountDigits = 1 + (int) Math.log10(s.getTotalScanCount());
        // The subarray name is the project code plus ".1". It goes into every VCI message of this
        // block.
        currSubarrayName = projectCode + ".1";
        isDynamic = s.isDynamic();
        
        // handle manual scheduling blocks
        if (sb.isManual()) {
            ManualSchedBlock msb = (ManualSchedBlock) sb;
            if (msb.hasDefaultScriptLocation()) {
                throw new ScheduleIteratorException(
                    "Manual scheduling block '" + msb.getName() + "' has no script.", s);
            }
            try {
                // The manual script replaces the generated one entirely. Its VCI references are
                // then read and renamed.
                script = msb.getScriptContent();
            } catch (IOException ex)  {
                throw new ScheduleIteratorException(ex, s);
            }
            fetchVciMsgsFromScriptAndRenameThem(s);
        } else {
            updateUsers();
        }
    }
    
    /**
     * Uses the current script to create and store a VciRequest instance for every VCI file
     * referenced in the script.  For each file so recorded, the 'vciFileNames' map takes
     * on a new name and the script is modified to refer to it instead of the original name.  The
     * new name is the file name prefix followed by "_" and the original file name.
     */
    private void fetchVciMsgsFromScriptAndRenameThem(ObservationIteratorState s) 
      throws ScheduleIteratorException {
        
        StringWriter modifiedScript = new StringWriter(script.length());
        BufferedReader python = new BufferedReader(new StringReader(script.toString()));

        int filesFound = 0;
        try {
            JaxbUtility ju = JaxbUtility.getSharedInstance();
        	Schema schema = VciJaxbUtil.getVciRequestSchema();
            String vciFileName;
            String line;
            while ((line = python.readLine()) != null) {
                
                String[] vciFileLine = extractVciFileName(line, s);
                
                if (vciFileLine != null) {
                    
                    vciFileName = vciFileLine[1];
                    // The file is read from the path as written in the manual script, resolved
                    // against this process's working directory.
                    VciRequest vciMsg = ju.xmlFileToObject(vciFileName, VciRequest.class, schema);
                    vciRequests.add(vciMsg);
                    
                    // handle renaming of VCI file
                    String newVciFileName = renameVciFile(vciFileName);
                    // Keys here are "0001", "0002", ... in file order, so the TreeMap order
                    // matches the vciRequests list. The 4-digit width keeps that true up to 9999
                    // referenced files.
                    vciFileNames.put(numToText(++filesFound, 4), newVciFileName);
                    modifiedScript.write(StringUtil.EOL);
                    modifiedScript.write("# VCI FILE RENAMED.  NEXT LINE SHOWS ORIGINAL FORM.");
                    modifiedScript.write(StringUtil.EOL);
                    modifiedScript.write("# ");
                    modifiedScript.write(line);
                    modifiedScript.write(StringUtil.EOL);
                    modifiedScript.write(getLeadingWhitespace(line));
                    modifiedScript.write(vciFileLine[0]);
                    modifiedScript.write("'");
                    modifiedScript.write(getVciDirectoryName());
                    modifiedScript.write(newVciFileName);
                    modifiedScript.write("'");
                    if (vciFileLine.length > 2) {
                        modifiedScript.write(vciFileLine[2]);
                    }
                    modifiedScript.write(StringUtil.EOL);
                    
                } else {
                    modifiedScript.write(line);
                    modifiedScript.write(StringUtil.EOL);
                }
            }
            script = new StringBuilder(modifiedScript.getBuffer());
      
        } catch (IOException ioEx) {
            LOG.error("Trying to find refs to VCI files but could not read script.", ioEx);
            throw new ScheduleIteratorException(ioEx, s);
        } catch (Exception ex) {
            LOG.error("Trying to find refs to VCI files but had problems.", ex);
            throw new ScheduleIteratorException(ex, s);
        } finally {
            try {
                python.close();
            } catch (Exception ex) {
                LOG.warn("Trouble closing script reader.", ex);
            }
        }
    }
    
    /**
     * Looks for "<something>.vci\"" or "<something>.vci'", and if found, splits the string on that
     * quote character.  Returns NULL if the line has no such reference.
     * @throws ScheduleIteratorException if the split does not produce 2 or 3 parts
     */
    private String[] extractVciFileName(String scriptLine, ObservationIteratorState s) 
      throws ScheduleIteratorException {
        
        String[] results = null;

        int index = scriptLine.lastIndexOf(".vci");
        if (index == -1) {
            index = scriptLine.lastIndexOf(".VCI");
        }
        // Requires at least one character after ".vci" so the quote that ends the name can be
        // read. The lower-case form is searched first, and ".VCI" only if there is no lower-case
        // match.
        if (index != -1 && index + (".vci").length() < scriptLine.length()) {
            char nextChar = scriptLine.charAt(index + (".vci").length());
            if (nextChar == '\'' || nextChar == '"') {
                
                // String.split drops trailing empty strings. "f = 'd/a.vci'" gives 2 pieces ("f =
                // ", "d/a.vci"), and "setup('d/a.vci')" gives 3, with ")" last. Piece 1 is always
                // the file path. Any other quote of the same kind on the line changes the count
                // and is rejected.
                String[] pieces = scriptLine.split(Character.toString(nextChar));
                if (pieces.length != 3 && pieces.length != 2) {
                    String msg = "Expected 2 or 3 parts after tokenizing VCI file line: " + scriptLine;
                    LOG.error(msg);
                    throw new ScheduleIteratorException(msg, s);
                }
                results = pieces;
            }
        }
        return results;
    }
    
    /**
     * Returns the new name for the given VCI file: the file name prefix, "_" and the
     * original file name without its directory.  The file itself is not touched.
     */
    private String renameVciFile(String oldName) {
        
        File f = new File(oldName);
        // The directory is dropped. For example, "d/setup.vci" becomes "P1_sb42_4_setup.vci".
        return makeFileNamePref() + "_" + f.getName();
    }
    
    /**
     * Fills the user-related member variables with User objects retrieved from the user 
     * provider.
     */
    private void updateUsers() {
        
        if (userProvider == null) {
            LOG.warn("Project " + projectCode + ", SB " + sbId + ": " + 
                         "EvlaScriptBuilder has a NULL UserProvider so the script will contain no user contact information.");
        }
        
        failedUserLookups = 0;
        goodUserLookups   = 0;
        
        principalInvestigator = getUser(project.getPrincipalInvestigator());
        contactAuthor = getUser(project.getContactAuthor());
        
        // Null coauthors are logged and skipped. Only coauthors who receive email are looked up.
        for (ProjectAuthor pa : project.getCoauthors()) {
            if (pa == null) {
                LOG.error("Project " + projectCode + " has a NULL coauthor.");
            } else if (pa.getReceivesEmail()) {
                interestedCoauthors.add(getUser(pa));
            }
        }
    }
    
    /**
     * Returns the User for the given author, or NULL if the author is NULL.  If the user cannot
     * be found, a partial User with only the global ID and a placeholder name is returned.
     */
    private User getUser(ProjectAuthor pa) {
        
        User user    = null;
        Exception exception = null;
        
        if (pa != null) {
            
            Long userId = pa.getGlobalId();
            try {
                
                // stop trying after too many failures without any success
                if (userProvider != null && (goodUserLookups > 0 || failedUserLookups <= 2)) {
                    user = userProvider.getUserByGlobalId(userId);
                }
            } catch (Exception ex) {
                exception = ex;
            }
            
            if (user == null) {
                if (userProvider != null) {
                    failedUserLookups++;
                }
                user = makePartialUser(userId, exception);
            } else {
                goodUserLookups++;
            }
        }
        return user;
    }
    
    /**
     * Creates and returns a User that has only a name and global ID.  This is returned when
     * the real user could not be found.
     */
    private User makePartialUser(Long globalId, Exception ex) {
        
        User u = new User();
        u.setGlobalId(Long.toString(globalId));
        
        UserType.Name userName = new UserType.Name();
        userName.setFirstName("Could");
        userName.setLastName("Not Find");
        u.setName(userName);
        
        if (userProvider != null) {
            String msg = "Project " + projectCode + ", SB " + sbId + ": " + 
                         "Could not find user with global ID " + globalId;
            if (ex == null) {
                LOG.warn(msg);
            } else {
                LOG.warn(msg, ex);
            }
        }

        return u;
    }

    /** Finishes the script and writes it to a file, if requested to do so. */
    @Override
    public void afterIterating(ObservationIteratorState s) throws ScheduleIteratorException {
        
        if (sb.isNormal()) {
            afterIteratingNormal(s);
        } else {
            afterIteratingManual(s);
        }
        
        if (writeFiles) {
            if (!writeFiles()) {
            	throw new ScheduleIteratorException(
            			"Problem writing files.  Call getFileWritingProblems() for details.", s);
            }
        } else {
            // Clearing when nothing is written keeps getFileWritingProblems from reporting an
            // earlier run.
            fileWritingProblems.clear();
        }
        
        clearIntermediateValues();
    }
    
    /** Performs the final code generation tasks for the normal algorithm. */
    private void afterIteratingNormal(ObservationIteratorState s) throws ScheduleIteratorException {

        // Every insert* call below puts its text at position 0, so the finished script reads in
        // the reverse of this call order. The result is: encoding line, project, program block,
        // scheduling block, operator comments, users, software info, imports, include files,
        // programName, general header, intents, LO/IF setups, VCI files, Mark 5, sources,
        // ephemeris tables, interferometer models, scan header, then the scans. Later sections use
        // names defined in earlier ones: polyFromEphem uses ephemNNNN, setIntention uses intents,
        // and the ephemeris fits use schedBlockStart. Reordering these calls therefore changes
        // what the generated script can reference.
        insertScanHeader();
        insertInterferometerModels();
        insertEphemerisTables();
        insertSrcVars();
        insertMark5Vars();
        insertVciFileVars();
        insertLoIfSetups();
        insertSchedBlockHeader(s);

        String progName = "SSS";
        if (!nameOfCallingProgram.equalsIgnoreCase("Unknown")) {
            progName = nameOfCallingProgram;
        }
        script.insert(0, StringUtil.EOL + "programName = '" + progName + "'" + StringUtil.EOL);
        
        insertIncludeFiles();
        insertImports();
        insertSoftwareInfo(s);
        insertUserInfo();
        insertCommentsToOperator(s);
        insertSchedBlockInfo(s);
        insertProgBlockInfo();
        insertProjectInfo();
        // Inserted last so it becomes the very first line of the file, where Python looks for a
        // coding declaration.
        insertEncoding();
    }

    /** Performs the final code generation tasks for the manual algorithm. */
    private void afterIteratingManual(ObservationIteratorState s) throws ScheduleIteratorException {
        
        injectIntents(s);
        // Manual blocks get their headers stacked the same way, in reverse. The result is: manual
        // header, project, program block, scheduling block, this marker line, then the original
        // script with injected intents.
        script.insert(0, StringUtil.EOL +
            "# ***** ORIGINAL SCRIPT (with some code injection) BEGINS AFTER THIS LINE *****" + StringUtil.EOL +
            StringUtil.EOL + StringUtil.EOL);
        insertSchedBlockInfo(s);
        insertProgBlockInfo();
        insertProjectInfo();
        insertManualHeader();
    }
    
    /**
     * Appends the code of a termination scan that slews the telescope to a final position,
     * so that the user's last scan gets its full time.
     * 
     * @param indent The indentation placed before every line.
     */
    private void appendBogusScan(ObservationIteratorState s, String indent) 
      throws ScheduleIteratorException {

        if (s.getCurrentScan() == null) {
            return;
        }
         
        script.append(indent).append("# Bogus Termination Scan (to ensure the user's last scan gets its full time).");
        script.append(StringUtil.EOL);
        script.append(indent).append("myPrint('Setting up termination source.')").append(StringUtil.EOL);
        script.append(indent).append("intentionEnd = Intention()").append(StringUtil.EOL);
        script.append(makeDbIdIntents(indent, "intentionEnd"));
        script.append(indent).append("intentionEnd.addIntent('suppressData=\"true\"')").append(StringUtil.EOL);
        // createSource shifts the current-scan flags into the prev* flags. After this call,
        // prevSrcWas*, prevScanWasStationary and prevScanWasHolo describe the user's real last
        // scan, which the two checks below depend on.
        String srcVar = createSource(s, BOGUS);
        script.append(indent).append(srcVar).append(".setIntention(intentionEnd)").append(StringUtil.EOL);
        script.append(indent).append("subarray.setSource(").append(srcVar).append(')').append(StringUtil.EOL);
        if (prevSrcWasPlanet || prevSrcWasPoly || prevSrcWasEphem || prevScanWasStationary) {
        	script.append(indent).append("subarray.restoreInterferometerModel()").append(StringUtil.EOL);
        }
        // A holography run has already moved startTime to its own end with scanDur = 0. After any
        // other scan, startTime still points at that scan's start, because processScan does not
        // advance it for the last scan.
        String execEnd = (prevScanWasHolo ? ")" : " + scanDur)");	
        script.append(indent).append("subarray.execute(startTime").append(execEnd).append(StringUtil.EOL);
    }
    
    /**
     * Inserts PI, contact author and interested coauthor contact information.
     */
    private void insertUserInfo() {
    
        StringBuilder buff = new StringBuilder();
        buff.append(StringUtil.EOL);
        
        buff.append("# PRINCIPAL INVESTIGATOR").append(StringUtil.EOL);
        if (principalInvestigator != null) {
            appendContactInfo(buff, principalInvestigator);
        } else {
            buff.append("#   [None Provided]").append(StringUtil.EOL);
        }
        buff.append(StringUtil.EOL);
        
        buff.append("# CONTACT AUTHOR").append(StringUtil.EOL);
        if (contactAuthor != null) {
            appendContactInfo(buff, contactAuthor);
        } else {
            buff.append("#   [None Provided]").append(StringUtil.EOL);
        }
        buff.append(StringUtil.EOL);
        
        buff.append("# INTERESTED COAUTHORS").append(StringUtil.EOL);
        int coauthCount = interestedCoauthors.size();
        if (coauthCount > 0) {
            
            String[] ids    = new String[coauthCount];
            String[] names  = new String[coauthCount];
            String[] phones = new String[coauthCount];
            String[] emails = new String[coauthCount];
            
            // First, find the longest value of each column.
            int idLong    = 0;
            int nameLong  = 0;
            int phoneLong = 0;
            for (int i = 0; i < coauthCount; i++) {
                User ca = interestedCoauthors.get(i);
                // Two trailing spaces keep the right-aligned IDs apart from the name column.
                String id = ca.getGlobalId().toString() + "  ";
                String name  = ca.getFormalName();
                String phone = ca.getDefaultPhoneNumber();
                String email = ca.getDefaultEmail();

                if (id.length() > idLong) {
                    idLong = id.length();
                }
                if (name.length() > nameLong) {
                    nameLong = name.length();
                }
                if (phone.length() > phoneLong) {
                    phoneLong = phone.length();
                }
                
                ids[i] = id;
                names[i] = name;
                phones[i] = phone;
                emails[i] = email;
            }
            
            // Then go through the list again and print padded values; IDs are right-aligned.
            for (int i = 0; i < coauthCount; i++) {
                buff.append("#   ");
                padBegAndAppend(buff, ids[i], idLong);
                // appendAndPadEnd writes width - length + 1 spaces. With names "Ann" and "Bobby",
                // nameLong is 5 and width is 6, so "Ann" gets 4 spaces and "Bobby" gets 2, and the
                // phone column starts at the same place.
                appendAndPadEnd(buff, names[i], nameLong + 1);
                appendAndPadEnd(buff, phones[i], phoneLong + 1);
                buff.append(emails[i]).append(StringUtil.EOL);
            }
        } else {
            buff.append("#   [None Provided]").append(StringUtil.EOL);
        }

        script.insert(0, buff.toString());
    }

    private void padBegAndAppend(StringBuilder buff, String s, int width) {
        for (int p = s.length(); p < width; p++ ){
            buff.append(' ');
        }
        buff.append(s);
    }
    
    private void appendAndPadEnd(StringBuilder buff, String s, int width) {
        buff.append(s);
        for (int p = s.length(); p <= width; p++ ){
            buff.append(' ');
        }
    }
    
    private void appendContactInfo(StringBuilder buff, User user) {
        
        buff.append("#   ").append(user.getFormalName()).append(StringUtil.EOL);
        if (user.getAffiliationInfo() != null && user.getAffiliationInfo().getDefaultAffiliation() != null) {
            buff.append("#   ").append(user.getAffiliationInfo().getDefaultAffiliation().getFormalName()).
                 append(StringUtil.EOL);
        }
        buff.append("#   ").append(user.getDefaultPhoneNumber()).append(StringUtil.EOL);
        buff.append("#   ").append(user.getDefaultEmail()).append(StringUtil.EOL);
        buff.append("#   Global ID ").append(user.getGlobalId()).append(StringUtil.EOL);
    }
    
    /**
     * After every non-comment line of the script that creates an Intention, inserts code that
     * adds the database IDs of the project, this SB and -- if set -- the execution block as
     * intents.
     * 
     * @throws ScheduleIteratorException if no Intention is found
     */
    private void injectIntents(ObservationIteratorState s) throws ScheduleIteratorException {
        
        StringWriter modifiedScript = new StringWriter(script.length());
        BufferedReader python = new BufferedReader(new StringReader(script.toString()));

        boolean foundIntention = false;
        try {
            
            String line;
            while ((line = python.readLine()) != null) {
                
                modifiedScript.write(line);
                modifiedScript.write(StringUtil.EOL);
                
                // Comment lines are ignored. For "  intents = Intention()" the injected lines use
                // "  " as indentation and "intents" as the variable.
                if (!line.startsWith("#") && (line.contains("Intention()") || line.contains("new Intention"))) {
                    
                    foundIntention = true;
                    String indentation = getLeadingWhitespace(line);
                    String varName = line.split("=")[0].trim();
                    modifiedScript.write("# CODE INJECTION BEGIN" + StringUtil.EOL);
                    modifiedScript.write(makeDbIdIntents(indentation, varName));
                    modifiedScript.write("# CODE INJECTION END" + StringUtil.EOL);
                    modifiedScript.write(StringUtil.EOL);
                }
            }
            script = new StringBuilder(modifiedScript.getBuffer());
            
        } catch (Exception ex) {
            LOG.error("Problem injecting database IDs as intents.", ex);
            throw new ScheduleIteratorException(ex, s);
            
        } finally {
            try {
                modifiedScript.close();
                python.close();
            } catch (IOException ioEx) {
                LOG.warn("Problem closing reader or writer.", ioEx);
            }
        }
        
        // A manual script with no Intention at all would carry no database IDs, so it is rejected.
        if (!foundIntention) {
            LOG.error("Could not find Intention() object");
            throw new ScheduleIteratorException("Could not find Intention() object", s);
        }
    }
    
    /** Returns whatever whitespace occurs at the start of the given string. */
    private String getLeadingWhitespace(String line) {
        
        int i = 0;
        // Precondition: the line holds at least one non-whitespace character. Callers only pass
        // lines containing ".vci" or "Intention", which meet it.
        while (Character.isWhitespace(line.charAt(i))) {
            i++;
        }
        return (i == 0 ? "" : line.substring(0, i));
    }
    
    /**
     * Returns a string of Intention.addIntent() calls with the DB IDs of the project, the
     * sched block and -- if set -- the exec block, e.g. 
     * <pre>
     *   something.addIntent('ProjectID',    '<pid>')
     *   something.addIntent('SBID',         '<sid>')
     *   something.addIntent('ExecBlockID',  '<eid>')
     * </pre>
     * 
     * @param pad  this will precede every line -- normally as blanks 
     * @param varName  the name of the variable that holds the Intention 
     */
    private String makeDbIdIntents(String pad, String varName) {
    	
        StringBuilder buff = new StringBuilder();
        buff.append(pad).append(varName).append(".addIntent('ProjectID',    '").append(project.getId()).append("')").append(StringUtil.EOL);
        buff.append(pad).append(varName).append(".addIntent('SBID',         '").append(sbId).append("')").append(StringUtil.EOL);
        if (execBlockId != null) {
        buff.append(pad).append(varName).append(".addIntent('ExecBlockID',  '").append(execBlockId).append("')").append(StringUtil.EOL);
        }
        return buff.toString();
	}

	/**
     * Inserts header stuff only used for manual scripts.
     */
    private void insertManualHeader() {
        
        StringBuilder buff = new StringBuilder("# AUGMENTED MANUAL SCRIPT" + StringUtil.EOL);
        buff.append(StringUtil.EOL);
        buff.append("#   This script was created by hand then augmented by").append(StringUtil.EOL);
        buff.append("#   ").append(nameOfCallingProgram).append(" version ").append(versionOfCallingProgram).
             append(StringUtil.EOL);
        buff.append("#   at ").append(formatDateComment(new Date())).append(StringUtil.EOL);
        buff.append("#   This manual script was contained in").append(StringUtil.EOL);
        buff.append("#   ").append(((ManualSchedBlock)sb).getScriptLocation()).append(StringUtil.EOL);
        buff.append(StringUtil.EOL);
        script.insert(0, buff.toString());
    }
    
    /**
     * Inserts "# -*- coding: <encoding> -*-" at the front of the script (also a blank line).
     */
    private void insertEncoding() {
        
        StringBuilder buff = new StringBuilder("# -*- coding: ");
        buff.append(CHAR_ENCODING.toLowerCase());
        buff.append(" -*-");
        buff.append(StringUtil.EOL).append(StringUtil.EOL);
        script.insert(0, buff.toString());
    }

    /**
     * Inserts project information.
     */
    private void insertProjectInfo() {
    
        StringBuilder buff = new StringBuilder("# EVLA PROJECT ");
        buff.append(projectCode).append(", DB ID ").append(project.getId()).append(StringUtil.EOL);
        buff.append("#   Title: ").append(project.getTitle()).append(StringUtil.EOL);
        script.insert(0, buff.toString());
    }
    
    /**
     * Inserts program block information.
     */
    private void insertProgBlockInfo() {
        
        StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append("# PROGRAM BLOCK ").append(pb.getName()).append(", DB ID ").append(pb.getId()).
             append(StringUtil.EOL);
        buff.append("#   Observation Type:     ").append(pb.getObservationType()).append(StringUtil.EOL);
        buff.append("#   Allocated Hours:      ").append(sUtil.formatNoScientificNotation(pb.getSiderealTimeAllocated().toUnits(TimeUnits.HOUR), 1, 1)).
             append(StringUtil.EOL);
        buff.append("#   Array Configurations: ").
             append(CollectionsUtility.toString(pb.getAcceptableConfigurations(), "", "", ", ", "getHistoricalCode")).
             append(StringUtil.EOL);
        script.insert(0, buff.toString());
    }
    
    /**
     * Inserts scheduling block information.
     */
    private void insertSchedBlockInfo(ObservationIteratorState s) {
        
        StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append("# SCHEDULING BLOCK ").append(sb.getName()).append(", DB ID ").append(sbId).append(StringUtil.EOL);
        EnvironmentalConstraints constraint = sb.getEnvironmentalConstraints();
        TimeDuration lstDur = LocalSiderealTime.solarToSidereal(s.getSchedBlockDuration());
        
        // normal block stuff
        if (s.hasNormalSchedBlock()) {
	        buff.append("#   Iteration:             ").append(sbCompletedCount + 1);
	        buff.append(" of ").append(sb.getAuthorizedCount()).append(StringUtil.EOL);
        }   
        
        buff.append("#   Successful Executions: ").append(sbCompletedCount).append(StringUtil.EOL);
        buff.append("#   Failed Executions:     ").append(sb.getAbortedCount()).append(StringUtil.EOL);
        
        // normal block stuff
        if (s.hasNormalSchedBlock()) {
	        if (sb.getType().equals(SchedulingType.FIXED_DATE)) {
	            // Fixed-date blocks show their start time. All others list their LST start ranges
	            // instead.
	            buff.append("#   Fixed Date:            ").append(formatDateComment(sb.getFixedStartTime())).
	                 append(StringUtil.EOL);
	        } else {
	            buff.append("#   LST Start Range:     ");
	            for (TimeOfDayInterval lstStartRange : sb.getLstStartRanges()) {
	                buff.append("  ").append(lstStartRange);
	            }
	            buff.append(StringUtil.EOL);
	        }
	        buff.append("#   Approx LST Duration:   ").append(lstDur.convertTo(TimeUnits.HOUR).toString(1, 1)).
	             append(StringUtil.EOL);
	        buff.append("#   API Max:               ").append(constraint.getMaxAllowableApi()).append(StringUtil.EOL);
	        buff.append("#   Wind Max:              ").append(constraint.getMaxAllowableWindSpeed()).append(StringUtil.EOL);
	        // Receiver bands are only listed once the block has been submitted.
	        if (sb.getSchedulingStatus().equals(SchedulingStatus.NOT_SUBMITTED)) {
	            buff.append("#   Receiver Bands Used:   [not tabulated until this block is submitted]").append(StringUtil.EOL);
	        } else {
	            buff.append("#   Receiver Bands Used:   ").
	                 append(CollectionsUtility.toString(sb.getReceiversNeeded(), "", "", ", ", "getDisplayName")).
	                 append(StringUtil.EOL);
	        }
        }
        script.insert(0, buff.toString());
    }
    
    /**
     * Inserts any comments that are intended for the operator: the user's comments and
     * system messages about slew times, missing user information and sacrificed subbands.
     * 
     * @param s The scheduler state, which is used to get the user's comments and to determine
     *          whether time-on-source scans were found.
     */
    private void insertCommentsToOperator(ObservationIteratorState s) {
        
        StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append("# COMMENTS TO OPERATOR").append(StringUtil.EOL);
        
        String userComments = formatComments(s.getNormalSchedBlock().getCommentsToOperator());
        boolean haveUserComments = userComments != null && !userComments.isEmpty();
        boolean needSlewComment  = s.foundTimeOnSourceScan() && isDynamic;
        // More than 2 failures means the provider stopped being asked, which is worth telling the
        // operator.
        boolean needUserProviderComment =  userProvider == null || failedUserLookups > 2;
        boolean sacrifiedSubband = sacrifiedSubbands.size() > 0;
        int commentCount = 0;
        
        if (haveUserComments) {
            buff.append(userComments);
            commentCount++;
        }
        
        if (needSlewComment) {
            // A lone "#" separator line goes before the second and later system messages, never
            // before the first.
            appendBadSlewComments(buff, commentCount++ > 0);
        }
        
        if (needUserProviderComment) {
            appendNoUserInfo(buff, commentCount++ > 0);
        }
        
        if (sacrifiedSubband) {
        	appendSacrificedSubbandMsg(buff, commentCount++ > 0);
        }
        
        if (commentCount == 0) {
            buff.append("#   [None Provided]").append(StringUtil.EOL);
        }
        
        script.insert(0, buff.toString());
    }
    
    /** Puts a comment prefix before each line and a trailing newline. */
    private String formatComments(String comments) {
        
        if (!comments.isEmpty()) {
            // Each line gets the "#   " prefix. For example, "Use L\nCheck wind" becomes "#   Use
            // L\n#   Check wind\n".
            comments  = comments.replaceAll(StringUtil.EOL, StringUtil.EOL + "#   ");
            if (comments.endsWith("#")) {
                comments = comments.substring(0, comments.length() - 1);
            }
            comments = "#   " + comments;
            if (!comments.endsWith(StringUtil.EOL)) {
                comments += StringUtil.EOL;
            }
        }
        return comments;
    }
    
    /** Appends message stating a block had at least one time-on-source scan and a dynamic start. */
    private void appendBadSlewComments(StringBuilder buff, boolean putNewLine) {
        
        if (putNewLine) {
            buff.append('#').append(StringUtil.EOL);
        }
        buff.append("#  FROM SYSTEM: This script has one or more scans with a time-on-source duration").append(StringUtil.EOL);
        buff.append("#               but was configured to start an unspecified time.  This means the").append(StringUtil.EOL);
        buff.append("#               calculated slew times may not be appropriate for the current LST.").append(StringUtil.EOL);
    }
    
    /** Appends message stating that user information is missing or incomplete. */
    private void appendNoUserInfo(StringBuilder buff, boolean putNewLine) {
        
        if (putNewLine) {
            buff.append('#').append(StringUtil.EOL);
        }
        
        if (userProvider == null) {
            buff.append("#  FROM SYSTEM: The software did not furnish a 'UserProvider' to the script generation").append(StringUtil.EOL);
            buff.append("#               logic.  This means there will be no contact information for the PI and").append(StringUtil.EOL);
            buff.append("#               coauthors in this script.  The PI's Global User ID is ").append(project.getPrincipalInvestigator().getGlobalId()).append('.').append(StringUtil.EOL);
        } else if (failedUserLookups > 2) {
            buff.append("#  FROM SYSTEM: There were several failures looking up users.").append(StringUtil.EOL);
            buff.append("#               This could mean the user-portal.example site is down.").append(StringUtil.EOL);
            buff.append("#               This script should at least show the global IDs of these users.").append(StringUtil.EOL);
            buff.append("#               You may use this script without the user information.").append(StringUtil.EOL);
        }
    }
    
    /** Appends message stating a block had at least one scan with more BlBPs than available. */
    private void appendSacrificedSubbandMsg(StringBuilder buff, boolean putNewLine) {
        
        if (putNewLine) {
            buff.append('#').append(StringUtil.EOL);
        }
        String indent = "#               ";
        buff.append("#  FROM SYSTEM: This script has one or more scans that requested more baseline board pairs").append(StringUtil.EOL);
        // The count shown is the one read from the BlBP provider at the start of this block.
        buff.append(indent).append("(BlBPs) than were available (").append(blbpsAvailable).append(") at the time.").append(StringUtil.EOL);
        buff.append(indent).append("The following is a list of those scans and the number of subbands sacrificed.").append(StringUtil.EOL);
        
        for (SacrificedSubband ss : sacrifiedSubbands) {
            buff.append(indent);
            buff.append(numToText(ss.iterState.getCurrentScanNumber(), scanCountDigits));
            buff.append(" (").append(ss.iterState.getCurrentScan().getName()).append(") - ");
            buff.append(ss.count).append(StringUtil.EOL);
        }
    }
    
    /**
     * Inserts details on the version of the software used to make this script, who/what called it,
     * and what inputs were furnished to model-to-script.
     */
    private void insertSoftwareInfo(ObservationIteratorState s) {
        
        StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append("# SOFTWARE INFORMATION").append(StringUtil.EOL);
        buff.append("#   Created by Program:           ").append(nameOfCallingProgram);
        buff.append(" version ").append(versionOfCallingProgram).append(StringUtil.EOL);
        buff.append("#   SSS Model Version:            ").append(ModelUtility.getVersion()).
                         append(StringUtil.EOL);
        buff.append("#   WIDAR Library Version:        ").append(ModelUtility.getWidarVersion()).
                         append(StringUtil.EOL);
        buff.append("#   WIDAR BlBP Status Provider:   ").append(blbpStatusProvider.getDataSource()).
                         append(StringUtil.EOL);
        buff.append(StringUtil.EOL);               
        buff.append("# MODEL-TO-SCRIPT INITIAL CONDITIONS").append(StringUtil.EOL);
        buff.append("#   Assumed Telescope Pointing (degrees):").append("  AZ ").
            append(sUtil.formatNoScientificNotation(initAzimuth.toUnits(ArcUnits.DEGREE), 0, 0)).
            append(", EL ").append(sUtil.formatNoScientificNotation(initElevation.toUnits(ArcUnits.DEGREE), 0, 0)).
            append(StringUtil.EOL);
        buff.append("#   Assumed Script Start: ").append(formatDateComment(s.getSchedBlockStart())).
                         append(StringUtil.EOL);
        buff.append("#   This File Created at: ").append(formatDateComment(new Date())).append(StringUtil.EOL);
        script.insert(0, buff.toString());
    }
    
    // used for human readability
    private final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
    
    /** 
     * Returns a string representation of the given date, with its LST and MJD, that is suitable
     * for use in script comments.
     */
    private String formatDateComment(Date d) {
        
        if (d == null) return "NULL";
        StringBuilder buff = new StringBuilder();
        // This formatter, tempLst and tempJd are shared scratch objects, so one builder must not
        // be used by several threads at once.
        buff.append(DATE_FORMATTER.format(d)).append(" (");
        tempLst.setSolarTime(d);
        buff.append(tempLst.getDayNumber()).append(" LST ");
        buff.append(tempLst.toTimeOfDay().toString(0, 0));
        buff.append(", MJD ").append(sUtil.formatNoScientificNotation(tempJd.set(d).modifiedValue(), 8, 8));
        buff.append(')');    
        return buff.toString();
    }
    
    /**
     * Inserts a line of text that states the amount of time needed to create the script,
     * located just after the WIDAR library version line.
     */
    public void insertCreationDuration(ScheduleIteratorState s) {
        
        String newLine = "#   Approx Time to Create Script: " +
                         s.getIterationDuration().toString(":", 0, 0) + StringUtil.EOL;
        // Relies on the software-info block written by the normal path. If the marker is missing,
        // indexOf returns -1, the EOL search starts at 0, and the line lands after the script's
        // first line.
        int i = script.indexOf("WIDAR Library Version");
        i     = script.indexOf(StringUtil.EOL, i);
        script.insert(i + StringUtil.EOL.length(), newLine);
    }
    
    /**
     * Inserts the import statements for the script: from math and, as needed, from the observe
     * packages.
     */
    private void insertImports() {
        
        StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append("from math import cos, sin, asin, pi, fabs").append(StringUtil.EOL);
        
        if (sbUsesRecorder) {
            buff.append("from edu.lorvero.evla.observe import Mark5C").append(StringUtil.EOL);
        }
        
        if (foundPtgScan) {
            buff.append("from edu.lorvero.evla.observe import RefPointingAgent").append(StringUtil.EOL);
        }
        
        if (foundStationaryScan) {
            buff.append("from edu.lorvero.evla.observe import AzElInterferometerModel").append(StringUtil.EOL);
        }
        
        if (foundPlanet) {
            buff.append("from edu.lorvero.evla.observe.calc import PlanetInterferometerModel").append(StringUtil.EOL);
        }
        
        if (foundPolynomial || foundEphemeris) {
            buff.append("from edu.lorvero.evla.observe.calc import PolynomialInterferometerModel").append(StringUtil.EOL);
        }
        
        script.insert(0, buff.toString());
    }
    
    /**
     * Inserts the python (.py) include files that we plan to use.
     */
    private void insertIncludeFiles() {
    
        StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append("execfile('").append(includeFileDirName).append("printers.py')").append(StringUtil.EOL);
        if (foundPtgScan || foundHoloScan) {
            buff.append("execfile('").append(includeFileDirName).append("raster.py')").append(StringUtil.EOL);
            buff.append("execfile('").append(includeFileDirName).append("point.py')").append(StringUtil.EOL);
            buff.append("execfile('").append(includeFileDirName).append("vlapoint.py')").append(StringUtil.EOL);
        }
        if (foundHoloScan) {
            buff.append("execfile('").append(includeFileDirName).append("holography.py')").append(StringUtil.EOL);
        }
        if (foundOtfmScan) {
        	buff.append("execfile('").append(includeFileDirName).append("otf.py')").append(StringUtil.EOL);
        }
        if (foundTippingScan) {
            buff.append("execfile('").append(includeFileDirName).append("tip.py')").append(StringUtil.EOL);
        }
        if (found3BitResource) {
        	buff.append("execfile('").append(includeFileDirName).append("3bit-support.py')").append(StringUtil.EOL);
        }
        if (foundEphemeris) {
            buff.append("execfile('").append(includeFileDirName).append("fit_planet_position.py')").append(StringUtil.EOL);
        }
        
        script.insert(0, buff.toString());
    }

    /**
     * Inserts the ephemeris tables (MJD time, ra, dec in radians and distance in AU) and the
     * calls that fit polynomials to them.
     */
    private void insertEphemerisTables() {
        
        if (foundEphemeris) {
            
            StringBuilder buff = new StringBuilder(StringUtil.EOL);
            buff.append(StringUtil.EOL);
            buff.append(BLOCK_SEPARATOR);
            buff.append("# EPHEMERIS TABLES").append(StringUtil.EOL);
            buff.append(BLOCK_SEPARATOR);
            buff.append(StringUtil.EOL);
            buff.append("ephemArcSecTolerance = 0.01").append(StringUtil.EOL);
            
    	    JulianDate jd = new JulianDate();
            for (Map.Entry<String, EphemerisTable> mapEntry : ephemTables.entrySet()) {
                
                StringBuilder timeBuff = new StringBuilder("time = [");
                StringBuilder raBuff   = new StringBuilder("ra = [");
                StringBuilder decBuff  = new StringBuilder("dec = [");
                StringBuilder distBuff = new StringBuilder("dist = [");
                int i = 0;
                for (EphemerisTableEntry etEntry : mapEntry.getValue().getEntries()) {
                    
                    // five values per line
                    if (i++ % 5 == 0) {
                        indentEphemData(timeBuff, raBuff, decBuff, distBuff);
                    }
                    
                    jd.set(etEntry.getTime());
                    appendEphemData(timeBuff, jd.modifiedValue());
                    appendEphemData(raBuff,   etEntry.getLongitude().toUnits(ArcUnits.RADIAN));
                    appendEphemData(decBuff,  etEntry.getLatitude().toUnits(ArcUnits.RADIAN));
                    appendEphemData(distBuff, etEntry.getDistance().toUnits(DistanceUnits.ASTRONOMICAL_UNIT));
                }
                
                finishEphemData(timeBuff, raBuff, decBuff, distBuff);
                buff.append(StringUtil.EOL);
                buff.append(timeBuff).append(raBuff).append(decBuff).append(distBuff);
                buff.append(StringUtil.EOL);
                buff.append("ephem").append(mapEntry.getKey()).
                     append(" = fit_planet_positions(time, ra, dec, dist, schedBlockStart, schedBlockEnd, ephemArcSecTolerance)").
                     append(StringUtil.EOL);
                buff.append(StringUtil.EOL);
            }
            script.insert(0, buff.toString());
        }
    }
    
   /** Appends the number with a trailing comma and space. */
    private void appendEphemData(StringBuilder buffer, BigDecimal value) {
        
        String SEP = ", ";
        buffer.append(MathUtil.setSignificantDigits(value, 16)).append(SEP);
    }
    
    /** Appends a newline and an indentation to each buffer. */
    private void indentEphemData(StringBuilder... buffer) {
        
        String INDENT = "  ";
        for (StringBuilder b : buffer) {
            b.append(StringUtil.EOL).append(INDENT);
        }
    }
    
    /** Removes the trailing comma and closes each list with a bracket and newline. */
    private void finishEphemData(StringBuilder... buffer) {

        for (StringBuilder b : buffer) {
            // Removes the comma after the last value; the space before "]" stays. Expects at least
            // one value in each buffer.
            int lastCommaIndex = b.lastIndexOf(",");
            b.delete(lastCommaIndex, lastCommaIndex + 1);
            b.append("]").append(StringUtil.EOL);
        }
    }

    
    /** 
     * Inserts variables for the interferometer models used by the script.
     */
    private void insertInterferometerModels() {
        
        if (foundPlanet || foundPolynomial || foundEphemeris || foundStationaryScan) {
            
            StringBuilder buff = new StringBuilder(StringUtil.EOL);
            buff.append(StringUtil.EOL);
            buff.append(BLOCK_SEPARATOR);
            buff.append("# INTERFEROMETER MODELS").append(StringUtil.EOL);
            buff.append(BLOCK_SEPARATOR);
            buff.append(StringUtil.EOL);
            
            if (foundPlanet) {
                for (String key : planetModelVars.keySet()) {
                    buff.append(planetModelVars.get(key)).append(" = PlanetInterferometerModel(\"").append(key).append("\")").
                         append(StringUtil.EOL);
                }
                buff.append(StringUtil.EOL);
            }
        
            if (foundPolynomial) {
                
                SortedMap<String, String> variables = new TreeMap<String, String>();
                for (Map.Entry<String, String> entry : polyPosRaDecDist.entrySet()) {
                    variables.put(entry.getValue(), entry.getKey());
                }
                
                // Each model's ra, dec, dist and refTime lines are written just before the model
                // that uses them. These script variables are reused, so each data text must stay
                // directly ahead of its constructor. Sorting by variable name puts the models in
                // scan order.
                for (Map.Entry<String, String> scriptVar : variables.entrySet()) {
                    buff.append(scriptVar.getValue());
                    buff.append(scriptVar.getKey());
                    buff.append(" = PolynomialInterferometerModel(refTime, ra, dec, dist)").
                         append(StringUtil.EOL);
                    buff.append(StringUtil.EOL);
                }
            }
            
            if (foundEphemeris) {
                for (String scanNum : ephemTables.keySet()) {
                    buff.append("polyFromEphem").append(scanNum);
                    buff.append(" = PolynomialInterferometerModel(");
                    // Elements 1 to 4 of the fit_planet_positions result are passed as refTime,
                    // ra, dec and dist.
                    buff.append("ephem").append(scanNum).append("[1], ");
                    buff.append("ephem").append(scanNum).append("[2], ");
                    buff.append("ephem").append(scanNum).append("[3], ");
                    buff.append("ephem").append(scanNum).append("[4])").append(StringUtil.EOL);
                }
                buff.append(StringUtil.EOL);
            }
            
            if (foundStationaryScan) {
                buff.append("azElInterferometerModel = AzElInterferometerModel()").append(StringUtil.EOL);
            }

            script.insert(0, buff.toString());
        }
    }
    
    /**
     * Inserts the creation of the "intents" Intention with the project and observer information.
     */
    private void insertIntents() {
    	
        StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append("intents = Intention()").append(StringUtil.EOL);
        buff.append("intents.addIntent('ObsCode',      \"\"\"").append(projectCode).append("\"\"\")").append(StringUtil.EOL);
        String observerName = (principalInvestigator != null ? principalInvestigator.getFormalName() : "unknown");
        buff.append("intents.addIntent('ObserverName', \"\"\"").append(observerName).append("\"\"\")").append(StringUtil.EOL);
        buff.append("intents.addIntent('SBTYPE',       '").append(pb.getObservationType().getSdmText()).append("')").append(StringUtil.EOL);
        buff.append(makeDbIdIntents("", "intents"));
        script.insert(0, buff.toString());
    }

    /** 
     * Inserts variables that correspond to Source objects, their names (truncated to 14
     * characters) and their intentions.
     */
    private void insertSrcVars() {
        
        StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append(StringUtil.EOL);
        buff.append(BLOCK_SEPARATOR);
        buff.append("# SOURCES").append(StringUtil.EOL);
        buff.append(BLOCK_SEPARATOR);
        buff.append(StringUtil.EOL);
        
        for (String varName : srcNames.keySet()) {
            buff.append(varName).append(srcDefs.get(varName));
        }
        buff.append(StringUtil.EOL);
        
        for (String varName : srcNames.keySet()) {
            String srcName = srcNames.get(varName);
            // Names over 14 characters are cut. For example, a 20-character name keeps its first
            // 14 characters, and the full name follows as a comment.
            boolean tooLong = srcName.length() > 14;
            if (tooLong) {
                srcName = srcName.substring(0, 14);
            }
            buff.append(varName).append(".setName(\"").append(srcName).append("\")");
            if (tooLong) {
                buff.append("   # Truncated from ").append(srcNames.get(varName));
            }
            buff.append(StringUtil.EOL);
        }
        buff.append(StringUtil.EOL);
        
        // the termination source gets its own intention
        for (String varName : srcNames.keySet()) {
            // srcLAST gets its own Intention in the termination scan, with data suppression,
            // instead of the shared intents.
            if (!varName.equals("srcLAST")) {
            	buff.append(varName).append(".setIntention(intents)").append(StringUtil.EOL);
            }
        }
        
        script.insert(0, buff.toString());
    }

    /**
     * Inserts variables that correspond to LoIfSetup objects.
     */
    private void insertLoIfSetups() {
        
        StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append(StringUtil.EOL);
        buff.append(BLOCK_SEPARATOR);
        buff.append("# LO/IF SETUPS").append(StringUtil.EOL);
        buff.append(BLOCK_SEPARATOR);
        
        if (found4BandResource) {
            buff.append(StringUtil.EOL);
            buff.append(BB_OFFSET_4_BAND_VAR_NAME).append('=').append(BB_OFFSET_4_BAND_MHz_TEXT).append(StringUtil.EOL);
        }
        
        // split each "constructor:offset" key into its parts, by variable name
        TreeMap<String, String> constructors = new TreeMap<String, String>();
        TreeMap<String, String> widarOffsets = new TreeMap<String, String>();
                
        for (Map.Entry<String, String> loifPieces : loIfVars.entrySet()) {
            // Part 0 is the LoIfSetup(...) constructor text and part 1 is the
            // setWidarOffsetFreq(...) call. Both already end with EOL, which is why the loops
            // below add none.
            String[] rhs = loifPieces.getKey().split(":");
            constructors.put(loifPieces.getValue(), rhs[0]);
            widarOffsets.put(loifPieces.getValue(), rhs[1]);
        }
        List<String> varNames = new ArrayList<String>(loIfVars.values());
        Collections.sort(varNames);
        
        // print the constructors
        buff.append(StringUtil.EOL);
        for (String varName : varNames) {
            buff.append(varName).append(" = ").append(constructors.get(varName));
        }
        
        // set the offsets
        buff.append(StringUtil.EOL);
        for (String varName : varNames) {
            buff.append(varName).append('.').append(widarOffsets.get(varName));
        }
        
        // initialize the usage counters
        buff.append(StringUtil.EOL);
        for (String varName : varNames) {
            buff.append(varName).append("Count = 0").append(StringUtil.EOL);
        }
        
        buff.append(StringUtil.EOL);
        buff.append("loifPrev = None").append(StringUtil.EOL);
        script.insert(0, buff.toString());
    } 
     
    /** Inserts VLBI data recorder variables for the script. */
    private void insertMark5Vars() {
        
        if (sbUsesRecorder){
            
            StringBuilder buff = new StringBuilder(StringUtil.EOL);
            buff.append(StringUtil.EOL);
            buff.append(BLOCK_SEPARATOR);
            buff.append("# VLBI MARK 5").append(StringUtil.EOL);
            buff.append(BLOCK_SEPARATOR);

            buff.append(StringUtil.EOL);
            buff.append("recordDelaySeconds   = 5.0").append(StringUtil.EOL);
            // Script times are in days (MJD), so the 5 s delay is stored as 5/86400 of a day.
            buff.append("recordDelay          = recordDelaySeconds / 86400.0").append(StringUtil.EOL);				
            buff.append("evlaVdifPacketLength = 5032").append(StringUtil.EOL);
            buff.append("mark5cPacketOffset   =   28").append(StringUtil.EOL);				
            buff.append("vlbiAntennaName      = 'EA'").append(StringUtil.EOL);				
            buff.append("vlbiExperimentName   = '").append(projectCode).append("'").append(StringUtil.EOL);
            buff.append(StringUtil.EOL);

            buff.append("recorder0 = Mark5C('1')").append(StringUtil.EOL);
            buff.append(StringUtil.EOL);
            buff.append("recorder0.setMode('Mark5B')").append(StringUtil.EOL);
            buff.append("recorder0.setPSNMode(0)").append(StringUtil.EOL);
            buff.append(StringUtil.EOL);
            
            TimeDuration days = new TimeDuration("1", TimeUnits.DAY);
            for (Map.Entry<String, BigDecimal> m5Duration : m5RecordDurs.entrySet()) {
                BigDecimal mjdDur = m5Duration.getValue();
                days.setValue(mjdDur);
                buff.append(m5Duration.getKey()).append(" = ");
                buff.append(sUtil.formatNoScientificNotation(mjdDur, 1, 8));
                buff.append("   # Approx ").append(sUtil.formatNoScientificNotation(days.toUnits(TimeUnits.SECOND), 0, 0));
                buff.append("s").append(StringUtil.EOL);
            }

            script.insert(0, buff.toString());
        }
    }       
     
    /** Inserts variables that have the names of VCI files. */
     private void insertVciFileVars() {
           
         StringBuilder buff = new StringBuilder(StringUtil.EOL);
         buff.append(StringUtil.EOL);
         buff.append(BLOCK_SEPARATOR);
         buff.append("# VCI FILES").append(StringUtil.EOL);
         buff.append(BLOCK_SEPARATOR);
         buff.append(StringUtil.EOL);
         
         buff.append("vciDirectory = '").append(vciFileDirName).append("'").append(StringUtil.EOL);         
         for (String varName : vciFileNames.keySet()) {
             buff.append(StringUtil.EOL).append(varName).append(" = '").append(vciFileNames.get(varName)).append("'");
         }
         
         buff.append(StringUtil.EOL).append(StringUtil.EOL);
         buff.append("vciFilePrev = ''").append(StringUtil.EOL);

         script.insert(0, buff.toString());
    }   
    
    /** Inserts the header that is for a normal SchedBlock. */
    private void insertSchedBlockHeader(ObservationIteratorState s) {
        
        StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append(StringUtil.EOL);
        buff.append(BLOCK_SEPARATOR);
        buff.append("# GENERAL").append(StringUtil.EOL);
        buff.append(BLOCK_SEPARATOR);
        buff.append(StringUtil.EOL);
        
        buff.append("SEC_PER_DAY    = 86400.0").append(StringUtil.EOL);
        buff.append("SIDEREAL2SOLAR = 0.99726956633").append(StringUtil.EOL);
        buff.append(StringUtil.EOL);
        
        if (isDynamic) {
            // For a dynamic start the script takes the array's clock when it runs, not the time
            // assumed here.
            buff.append("schedBlockStart    = array.time()").append(StringUtil.EOL);
        } else {
            tempJd.set(s.getSchedBlockStart());
            TimeOfDay utToD = tempJd.toTimeOfDayUtc();
            // For example, 06:30:15 UT gives mjFrac = (15 + 60 × (30 + 60 × 6)) / 86400 = 23415 /
            // 86400 = 0.27100694.
            buff.append("mjDay = ").append(tempJd.modifiedDayNumber()).append(StringUtil.EOL);
            buff.append("utHr  = ").append(utToD.getHourOfDay()).append(StringUtil.EOL);
            buff.append("utMin = ").append(utToD.getMinuteOfHour()).append(StringUtil.EOL);
            buff.append("utSec = ").append(utToD.getSecondOfMinute().doubleValue()).append(StringUtil.EOL);
            buff.append(StringUtil.EOL);
            buff.append("mjFrac = (utSec + 60.0 * (utMin + 60.0 * utHr)) / SEC_PER_DAY").append(StringUtil.EOL);
            buff.append(StringUtil.EOL);
            buff.append("schedBlockStart    = mjDay + mjFrac").append(StringUtil.EOL);
        }
        buff.append("schedBlockDuration = ");
        // For example, 2 hours gives 0.08333333333 days.
        buff.append(MathUtil.setDecimalPlaces(s.getSchedBlockDuration().toUnits(TimeUnits.DAY), 11)).append(StringUtil.EOL);
        
        buff.append("schedBlockEnd      = schedBlockStart + schedBlockDuration").append(StringUtil.EOL);
        
        // The intents block goes in first so that the general header, inserted next at position 0,
        // lands above it. schedBlockStart and SEC_PER_DAY are then defined before the Intention is
        // built.
        insertIntents();
        script.insert(0, buff.toString());
    }
    
    /** Inserts the subarray setup and some stuff that comes before the scans. */
    private void insertScanHeader() {
        
        StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append(StringUtil.EOL);
        buff.append(BLOCK_SEPARATOR);
        buff.append("# SCANS").append(StringUtil.EOL);
        buff.append(BLOCK_SEPARATOR);
        buff.append(StringUtil.EOL);

        if (foundPtgScan) {
            buff.append("refPtg = None").append(StringUtil.EOL).append(StringUtil.EOL);
        }        
        
        // Configure the Mark5
        if (sbUsesRecorder) {
            buff.append("subarray.setRecorder(recorder0)").append(StringUtil.EOL);
        }
        
        buff.append("subarray.useState(0)").append(StringUtil.EOL);
        buff.append("subarray.setScanNumber(0)").append(StringUtil.EOL);
        buff.append(StringUtil.EOL);
        buff.append("startTime = schedBlockStart").append(StringUtil.EOL);
        script.insert(0, buff.toString());
    }
    
    
    // -------------------------
    // ACCESS AND MISC. METHODS
    // -------------------------    

    /** Sets whether the builder automatically writes the script and associated files. */
	public void setWriteFiles(boolean write) {
        writeFiles = write;
	}

    private TreeMap<String, Exception> fileWritingProblems = new TreeMap<String, Exception>();
    
    /** Returns a copy of the problems, by file path, found during the last file writing. */
    public SortedMap<String, Exception> getFileWritingProblems() {
        return new TreeMap<String, Exception>(fileWritingProblems);
    }
    
    /** Writes the script and associated VCI files.  Returns whether there were no problems. */
    public boolean writeFiles() {
        fileWritingProblems.clear();
        writeScript();
        writeVci();
        return fileWritingProblems.isEmpty();
    }
    
    /** Writes the script file, recording any problem. */
    private void writeScript() {
        
        // The script file is written into the VCI directory, resolved on this machine.
        File f = new File(getVciDirectoryName(), getScriptFileName());
        try (BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), CHAR_ENCODING))) {
            fw.write(script.toString());
            
        } catch (IOException ex) {
            fileWritingProblems.put(f.getAbsolutePath(), ex);
            LOG.error("Failed to write EVLA script " + f.getAbsolutePath(), ex);
        }
    }
    
    /** Writes the VCI files, recording any problems. */
    private void writeVci() {
        
        SortedMap<String, StringBuilder> vciMsgs = getVciMessages();
        // If some VCI messages failed to turn into XML, fewer entries come back than file names
        // exist. The mismatch is recorded under "[all vci files]".
        checkVciMsgCount(vciMsgs.size(), "getVciMessages().size()");
        for (Map.Entry<String, StringBuilder> e : vciMsgs.entrySet()) {
            // Plain concatenation, so the directory must end with a separator. getDirName adds
            // one to any supplied name, and the default "./" already has one.
            File f = new File(getVciDirectoryName() + e.getKey());
            try (BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), CHAR_ENCODING))) {
                fw.write(e.getValue().toString());
                
            } catch (IOException ex) {
                fileWritingProblems.put(f.getAbsolutePath(), ex);
                LOG.error("Failed to write VCI file " + f.getAbsolutePath(), ex);
            }
        }
    }
    
    /** Records and logs a problem if the given count is not consistent with getVciMessageCount(). */
    private void checkVciMsgCount(int myCount, String myMethod) {
        
        if (getVciMessageCount() != myCount) {
            StringBuilder errMsg = new StringBuilder("Internal problem with EvlaScriptBuilder: ");
            errMsg.append("Conflicting information regarding VCI message count.  ");
            errMsg.append("getVciMessageCount() = ").append(getVciMessageCount());
            errMsg.append(", ").append(myMethod).append(" = ").append(myCount);
            fileWritingProblems.put("[all vci files]", new IllegalStateException(errMsg.toString()));
            LOG.error(errMsg.toString());
        }
    }
        
    /**
     * Sets the object that is asked for the current BlBP status.  By default, the file based
     * provider is used.
     */
    public void setBlbpStatusProvider(BlbpStatusProvider newProvider) {
        blbpStatusProvider = newProvider;
    }

    /**
     * Sets the provider so that it always reports that all BlBPs are good.
     */
    public void useIdealBlbpStatus() {
        setBlbpStatusProvider(new BlbpStatusAllGoodProvider());
    }

    /** Sets the BlBP provider to read the actual BlBP status file. */
    public void useActualBlbpStatus() {
        setBlbpStatusProvider(new BlbpStatusFileBasedProvider());
    }
    
    /** Updates the count of good BlBPs from the BlBP status provider. */
    private void updateAvailableBlbps() {
        blbpsAvailable = blbpStatusProvider.countBlbps(BlbpQuality.GOOD);
    }
    
    /**
     * Returns the text that is used when the current scan number is added to a string to create
     * a larger variable name (i.e. 2 -> "0002").
     */
    private String scanNumToText() {
        return numToText(scanNumber, scanCountDigits);
    }

    /** Creates and returns a string that has the given integer and leading zeros as needed. */
    private static String numToText(int num, int length) {
      
        // Pads with leading zeros up to length. For example, num 2 with length 4 gives "0002". A
        // number already wider than length is written in full, not cut: 12345 with length 4 gives
        // "12345". Expects num of at least 1.
        int digits = 1 + (int) Math.log10(num);
        StringBuilder buff = new StringBuilder();
        for (int padding = length - digits; padding > 0; padding--) {
            buff.append('0');
        }
        buff.append(num);
        return buff.toString();
    }
    
    /** Creates and returns a python list of the quoted string forms of the given things. */
    private static String makePythonArray(List<?> things) {
        
        StringBuilder py = new StringBuilder("[");
        for (Object thing : things) {
            py.append("'").append(thing.toString()).append("', ");
        }
        
        int len = py.length();
        if (len > 1) {
            // Removes the trailing ", ". For example, two antennas give "['ea01', 'ea02']", and
            // none gives "[]".
            py.delete(py.length() - 2, len);
        }
        py.append(']');
        return py.toString();
    }
    
    /** Creates and returns the name of the VCI file that would be associated with the given msg. */
    private static String makeVciFileName(VciRequest vciRequest, String suffix) {
        // For example, "P1_sb42_4_scan0007" with an empty suffix gives "P1_sb42_4_scan0007_.vci",
        // and with "HoloPtg" gives "P1_sb42_4_scan0007_HoloPtg.vci".
        return vciRequest.getSubArray().getActivationId() + "_" + suffix + ".vci";
    }
    
    /**
     * Builds a string that is the template that will become the operator message for a user scan.
     * 
     * The actual string looks like this:
     * <pre>
     * myPrint('Setting up source X-D [scan #%d].' % (subarray.getScanNumber())
     *                                               ^
     * </pre>
     * 'source X-D' can be replaced with 'tipping scan' or 'using previous hardware configuration'.
     */
    private static String createOperatorMessage(ObservationIteratorState s) {
        
        Scan scan = s.getCurrentScan();
        String operatorMessage = (scan instanceof TippingScan ? 
                                      "Setting up tipping scan " : 
                                      "Setting up source " + s.getCurrentSource().getName() + " ");
        if (!scan.getUseResourceOfPriorScan()) {
            operatorMessage = operatorMessage + "at " + s.getCurrentReceiverBand().getDisplayName() + "-band ";
        } else {
        	operatorMessage = operatorMessage + "using previous hardware configuration ";
        }
        // The scan number is filled in by Python % formatting when the script runs.
        operatorMessage = operatorMessage + " [scan #%d].' % (subarray.getScanNumber())";
        return "myPrint('" + operatorMessage + ")" + StringUtil.EOL;
    }
     
    /** Wraps the scan execution code in an if-else block that skips the scan if it is too late. */
    private void appendRunSkipTest(ObservationIteratorState s, String executionText) 
      throws ScheduleIteratorException {

    	String indent1 = "  ";
    	String indent2 = "    ";

        // A scan runs only if its end, startTime + scanDur in days, is still later than the
        // array's current time. Otherwise it is skipped with a message.
        script.append("if (startTime + scanDur > array.time()):").append(StringUtil.EOL);
        script.append(indent1).append("subarray.scanNumberPlusPlus()").append(StringUtil.EOL);
        script.append(indent1).append(createOperatorMessage(s));
        
        // With 3-bit data the script branches on how often this LO/IF variable has been used. On
        // first use (Count == 0) only setUp3bit runs. If the setup or VCI file differs from the
        // previous scan, or on the second use, the scan runs and then setUpRequantizers. Otherwise
        // the scan just runs.
        if (currScanHas3Bit) {
            String loIfCountVar = mostRecentLoIfVar + "Count";
            script.append(indent1).append("if (").append(loIfCountVar).append(" == 0):").append(StringUtil.EOL);
            script.append(indent2).append("setUp3bit(startTime, scanDur)").append(StringUtil.EOL);
            script.append(indent1).append("elif (").append('(').append(mostRecentLoIfVar).append(" is not loifPrev)");
            script.append(" or ").append('(').append(mostRecentVciFileVar).append(" != vciFilePrev)").append(" or ").append('(').append(loIfCountVar).append(" == 1)").append("):").append(StringUtil.EOL);
            script.append(indent2).append(executionText.replace(StringUtil.EOL, StringUtil.EOL + indent2));
            // The replace above also indents after the final EOL of executionText, and this delete
            // removes that trailing indent. executionText must therefore end with EOL, or real
            // text would be cut.
            script.delete(script.lastIndexOf(indent2), script.length());
            script.append(indent2).append("setUpRequantizers(startTime)").append(StringUtil.EOL);
            script.append(indent1).append("else: #repeated LoIf").append(StringUtil.EOL);
            script.append(indent2).append(executionText.replace(StringUtil.EOL, StringUtil.EOL + indent2));
            script.delete(script.lastIndexOf(indent2), script.length());
            
        // without 3-bit data the scan is simply executed
        } else {
            script.append(indent1).append(executionText.replace(StringUtil.EOL, StringUtil.EOL + indent1));
            script.delete(script.lastIndexOf(indent1), script.length());
        }
        // The counters and the loifPrev / vciFilePrev names used above are initialized by
        // insertLoIfSetups and insertVciFileVars. They are updated after every executed scan,
        // including manufactured ones.
        script.append(indent1).append(mostRecentLoIfVar).append("Count += 1").append(StringUtil.EOL);
        script.append(indent1).append("loifPrev    = ").append(mostRecentLoIfVar).append(StringUtil.EOL);
        script.append(indent1).append("vciFilePrev = ").append(mostRecentVciFileVar).append(StringUtil.EOL);
        
        // The termination scan is written inside the last scan's if-branch, so it only runs when
        // that scan was not skipped.
        if (s.isOnLastScan()) {
            appendBogusScan(s, indent1);
        }
        
        script.append("else:").append(StringUtil.EOL);
        script.append(indent1).append("myPrint('*** Skipping scan (current time is after its stop time) ***')").append(StringUtil.EOL);
    }

}
