/*
 * Turns one scheduling block into Python observing scripts plus VCI XML setup messages by
 * listening to a schedule iterator. beforeIterating resets results and captures the project,
 * program block and scheduling block, and the per-scan hooks append scan code to the `script`
 * buffer. While they do so they record the declarations that code needs in maps: sources, LO/IF
 * setups, VCI file names, interferometer models, ephemeris tables and Mark5 record durations.
 * afterIterating turns those maps into header sections, each placed at the front with insert(0,
 * …), so the sections are added in the reverse of their final order. That header is then prefixed
 * to every per-subarray script body, and the files can be written. Manual scheduling blocks take
 * another path: the user's own script is loaded, its VCI references are renamed and database-ID
 * intents are injected after each Intention. Many prev/curr field pairs carry state from scan to
 * scan so that unchanged settings are not emitted twice.
 */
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
import edu.lorvero.sss.model.resource.CorrelatorSubband;
import edu.lorvero.sss.model.resource.CorrelatorSubbandVisitor;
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
import edu.lorvero.sss.model.schedblock.ObservationIteratorState;
import edu.lorvero.sss.model.schedblock.ScheduleIteratorException;
import edu.lorvero.sss.model.schedblock.ScheduleIteratorListenerAdapter;
import edu.lorvero.sss.model.schedblock.ScheduleIteratorState;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.util.CollectionsUtility;
import edu.lorvero.sss.util.DateUtility;
import edu.lorvero.sss.util.JaxbUtility;
import edu.lorvero.sss.util.StringUtil;
import edu.lorvero.user.User;
import edu.lorvero.user.UserProvider;
import edu.lorvero.user.UserProviderException;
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
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.security.auth.login.LoginException;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.validation.Schema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every piece of build state lives in instance fields that are reset between runs, so one instance
 * builds one scheduling block at a time and can be reused for the next.
 */
public class EvlaScriptBuilder extends ScheduleIteratorListenerAdapter<ObservationIteratorState> {

    private static final Logger LOG = LoggerFactory.getLogger(EvlaScriptBuilder.class);
    private static final StringUtil sUtil = StringUtil.getInstance();

    /**
     * Written above and below each section title in the generated header, e.g. "# SOURCES".
     */
    private static final String BLOCK_SEPARATOR = "#############################" + StringUtil.EOL;
    private static final boolean REAL  = false;
    /**
     * Passed as bogusFinishScan by appendBogusScan, so the termination scan's source is named
     * FINISH and its variable becomes srcLAST.
     */
    private static final boolean BOGUS = true;
    /**
     * Site location used with the scan's LST whenever a sky position is converted to J2000
     * equatorial coordinates.
     */
    private static final EarthPosition EVLA_LOCATION = TelescopeType.EVLA.getLocation();

    /**
     * Appended by getDirName to caller-given directories that lack it; "/" is used when the system
     * property is absent.
     */
    private static final String DIR_SEP = System.getProperty("file.separator", "/");

    /**
     * Defaults are returned unchanged by getDirName, so they must already end with a separator.
     */
    private static final String INCLUDE_FILE_DIR = "/home/mchost/evla/include/";
    private static final String VCI_FILE_DIR     = "./";

    private static final String DUMMY_SLEW = "Slew";
    private static final String CHAR_ENCODING = "UTF-8";

    /**
     * One entry per subarray script body; afterIteratingNormal later prefixes the shared header to
     * each entry.
     */
    List<String> scripts;

    
    /**
     * Buffer for the body currently being built. afterSubarrayLoop replaces it with a fresh
     * buffer, and at the end of a normal run it holds only the header.
     */
    private StringBuilder script;
    private Project project;
    private ProgramBlock pb;
    private SchedulingBlock sb;
    /**
     * Optional; when null, makeDbIdIntents omits the ExecBlockID intent.
     */
    private Long execBlockId;
    private String nameOfCallingProgram;
    private String versionOfCallingProgram;
    private Angle initAzimuth; // of this iteration of the user's   script
    private Angle initElevation; // of this iteration of the user's script
    private String includeFileDirName; // dir of python include files HAS TRAILING DIR SEPARATOR
    private boolean writeFiles;
    /**
     * True when the start time is decided at run time. Such scripts read schedBlockStart from
     * array.time() and may get the slew warning for the operator.
     */
    private boolean isDynamic;
    private String projectCode;
    private Long sbId;
    /**
     * makeFileNamePref adds one to this count, so file names carry the number of the execution
     * being prepared.
     */
    private int sbCompletedCount;

    private UserProvider userProvider;
    private User principalInvestigator;
    private User contactAuthor;
    /**
     * Filled only with coauthors whose receivesEmail flag is set.
     */
    private List<User> interestedCoauthors;

    /**
     * Iterator scan number plus manufacturedScanCount, so scans after a manufactured OTF slew scan
     * are numbered one higher per slew.
     */
    private int scanNumber;
    /**
     * Zero-padded to scanCountDigits, e.g. "007" when there are 120 scans; this text goes into
     * every generated variable name.
     */
    private String scanNumberText;
    private int scanCountDigits;
    private int manufacturedScanCount;
    /**
     * Set as scan kinds are met; afterIterating reads them to choose the imports and include
     * files.
     */
    private boolean foundTippingScan, foundPtgScan, foundHoloScan, foundOtfmScan, foundStationaryScan;
    /**
     * Track whether refPtg holds results, whether the subarray is applying them, and whether a
     * newer pointing scan has produced results that must be applied again.
     */
    private boolean updatedRefPtgResultsAvailable, refPtgResultsAvailable, refPtgInUse;
    private boolean prevScanWasStationary, currScanIsStationary;
    private boolean prevScanWasHolo, currScanIsHolo;
    /**
     * Text of the last ScanIntent emitted; an identical intent set produces no new addIntent line.
     */
    private String prevScanIntents;
    /**
     * Names of the Doppler intents added for the previous and the current scan; names that
     * disappear are removed from the intents object.
     */
    private SortedSet<String> prevDopplerIntents, currDopplerIntents;
    /**
     * Variable of the last source passed to setSource; a change triggers setSource and an
     * interferometer-model update.
     */
    private String prevSourceVar;
    private Source prevPtgSrc; // used to determine if old pointing model can be re-used

    /**
     * Set for the whole run when any planet, polynomial or ephemeris source is met; used to choose
     * imports and model sections.
     */
    private boolean foundPlanet, foundPolynomial, foundEphemeris;
    private boolean prevSrcWasPlanet, currSrcIsPlanet;
    private boolean prevSrcWasPoly, currSrcIsPoly;
    private boolean prevSrcWasEphem, currSrcIsEphem;

    private SortedMap<String,String> srcNames; // key = var name, value = source name
    private SortedMap<String,String> srcDefs; // key = var name, value = creation code
    private Map<String,String> srcNameRaDec; // key = nameRaDec, value = var name
    private SortedMap<String,String> planetModelVars; // key = clean body name (caps) var name is VALUE
    private Map<String,String> polyPosRaDecDist; // key = polyPosData() (see code), value = var name ("polynomialModel012")
    private SortedMap<String,EphemerisTable> ephemTables; // key is scan number text (so sorts by scan number)
    private Map<EphemerisTable,String> ephemTableRvrsMap; // key = EphemerisTable, value is scan number text.

    /**
     * The script references this variable in setLoIfSetup, the run/skip test and holography setup.
     */
    private String mostRecentLoIfVar; // used to reduce redundant code
    private String mostRecentHoloPtgLoIfVar;
    private EvlaWidarConfiguration widar; // WIDAR configuration of the current scan
    /**
     * Number of GOOD baseline board pairs reported by blbpStatusProvider, refreshed by
     * clearResults at the start of each run.
     */
    private int blbpsAvailable;
    private BlbpStatusProvider blbpStatusProvider;
    private Resource prevPtgResrc; // used to determine if pointing results can be re-used
    private boolean previousAllowOverTop;
    private AntennaWrap previousWrap;
    /**
     * found4BandResource makes the header declare tuningOffsetMHz; found3BitResource records that
     * some scan used a 3-bit baseband.
     */
    private boolean found4BandResource, found3BitResource;
    private boolean currScanHas3Bit;
    private boolean sbUsesRecorder;
    /**
     * Whether autophase registration lines and usePhasing lines are currently in effect in the
     * script.
     */
    private boolean phasingIsRegistered, usePhasingIsOn;
    private boolean recorderIsOn;

    /**
     * One entry per VCI message for which subbands had to be dropped; listed for the operator in
     * the comments section.
     */
    private List<SacrificedSubband> sacrifiedSubbands;

    private Map<String,String> loIfVars; // key is declaration rhs (used to reduce + to remove duplicates)
                                         // value is the variable name (which is what we want for the final SB script)
    private SortedMap<String,BigDecimal> m5RecordDurs; // key=variable name, value=record durs (in days)
    /**
     * getVciMessages pairs the i-th request with the i-th value of vciFileNames in key order, so
     * the keys must sort in creation order. Zero-padded scan numbers give that order.
     */
    private List<VciRequest> vciRequests;
    private String vciFileDirName; // HAS TRAILING DIR SEPARATOR
    private String mostRecentVciFileVar, mostRecectHoloPtgVciFileVar;
    private SortedMap<String,String> vciFileNames; // key = variable name (ie vciFile1_1), value = file name (ie abc_sb123_1_scan1_1.vci)

    /**
     * Starts at 1 and is incremented by afterSubarrayLoop; it is part of VCI variable names, file
     * names and descriptions.
     */
    private int currSubarrayNumber;
    private String currSubarrayName;

    /**
     * When true, clearIntermediateValues keeps sb between runs.
     */
    private boolean holdOntoSchedBlock;
    /**
     * Scratch objects whose values are overwritten on each use; they carry no state between calls.
     */
    private JulianDate         tempJd;
    private LocalSiderealTime  tempLst;
    private TimeDuration       tempTimeDur;
    /**
     * Optional second listener that receives the processScan, beforeIterating and afterIterating
     * calls; its toString output is embedded in the scheduling-block comments.
     */
    private Optional<ScheduleIteratorListenerAdapter<ObservationIteratorState>> resourceReport;

    /**
     * All nulls give "Unknown" program name and version, the default include and VCI directories,
     * and no user provider.
     */
    public EvlaScriptBuilder() {
        this(null, null, null, null, null, null);
    }

    public EvlaScriptBuilder(final Long anExecBlockId,
                             final UserProvider aUserProvider,
                             final String nameOfProgram,
                             final String versionOfProgram,
                             final String includeDirName,
                             final String vciDirName) {
        // init must run first because clearIntermediateValues clears collections that init
        // creates.
        init();
        configure(anExecBlockId, aUserProvider, nameOfProgram, versionOfProgram, includeDirName,
                  vciDirName);
        clearIntermediateValues();
    }

    /**
     * Creates every collection and sets the file-based BlBP status provider as the default.
     */
    private void init() {
        script                 = new StringBuilder(); 
        scripts                = new ArrayList<>();
        writeFiles             = false;
        isDynamic              = true;
        projectCode            = "None";
        sbId                   = -1L;
        sbCompletedCount       = 0;
        interestedCoauthors    = new ArrayList<User>();
        prevDopplerIntents     = new TreeSet<String>();
        currDopplerIntents     = new TreeSet<String>();
        srcNames               = new TreeMap<String,String>();
        srcDefs                = new TreeMap<String,String>();
        srcNameRaDec           = new HashMap<String,String>();
        planetModelVars        = new TreeMap<String,String>();
        polyPosRaDecDist       = new HashMap<String,String>();
        ephemTables            = new TreeMap<String,EphemerisTable>();
        ephemTableRvrsMap      = new HashMap<EphemerisTable,String>();
        loIfVars               = new HashMap<String,String>();
        m5RecordDurs           = new TreeMap<String,BigDecimal>();
        vciRequests            = new ArrayList<VciRequest>();
        vciFileNames           = new TreeMap<String,String>();
        blbpStatusProvider     = new BlbpStatusFileBasedProvider();
        sacrifiedSubbands      = new ArrayList<SacrificedSubband>();
        holdOntoSchedBlock     = false;
        tempJd                 = new JulianDate();
        tempLst                = new LocalSiderealTime();
        tempTimeDur            = new TimeDuration(); 
        resourceReport         = Optional.empty();
    }

    /**
     * Each setter applies its own null handling: missing names become "Unknown" and missing
     * directories become defaults.
     */
    public void configure(final Long anExecBlockId,
                          final UserProvider aUserProvider,
                          final String nameOfProgram,
                          final String versionOfProgram,
                          final String includeDirName,
                          final String vciDirName) {

        setExecBlockId(anExecBlockId);
        setUserProvider(aUserProvider);
        setProgram(nameOfProgram, versionOfProgram);
        setDirectoryNames(includeDirName, vciDirName);

    }

    /**
     * Clears the outputs of a previous run at the start of a new one and takes a fresh GOOD BlBP
     * count for the VCI messages of this run.
     */
    private void clearResults() {

        if (script.length() > 0)
            script.delete(0, script.length());
        vciRequests.clear();
        vciFileNames.clear();
        scripts.clear();

        updateAvailableBlbps();

    }

    /**
     * Runs after construction and at the end of afterIterating. The outputs (scripts, script,
     * vciRequests, vciFileNames) are left alone, so the getters and writeFiles still work after
     * iteration; projectCode and sbId are also kept, so file names stay valid.
     */
    private void clearIntermediateValues() {

        project                = null;
        pb                     = null;
        // Kept only when scheduling-block caching is switched on.
        if (!holdOntoSchedBlock)
            sb                 = null; // kept when schedBlock caching is on
        principalInvestigator  = null;
        contactAuthor          = null;
        interestedCoauthors.clear();
        scanNumber             = 0;
        scanNumberText         = "0";
        // One digit until beforeIterating computes the real width from the total scan count.
        scanCountDigits        = 1;
        manufacturedScanCount  = 0;
        foundTippingScan       = false;
        foundPtgScan           = false;
        foundHoloScan          = false;
        foundOtfmScan          = false;
        foundStationaryScan    = false;
        updatedRefPtgResultsAvailable = false;
        refPtgResultsAvailable = false;
        refPtgInUse            = false;
        prevScanWasHolo        = false;
        currScanIsHolo         = false;
        prevScanWasStationary  = false;
        currScanIsStationary   = false;
        prevScanIntents        = "";
        prevDopplerIntents.clear();
        currDopplerIntents.clear();
        prevSourceVar          = "";
        prevPtgSrc             = null;
        foundPlanet            = false;
        foundPolynomial        = false;
        foundEphemeris         = false;
        prevSrcWasPlanet       = false;
        currSrcIsPlanet        = false;
        prevSrcWasPoly         = false;
        currSrcIsPoly          = false;
        prevSrcWasEphem        = false;
        currSrcIsEphem         = false;
        srcNames.clear();
        srcDefs.clear();
        srcNameRaDec.clear();
        planetModelVars.clear();
        polyPosRaDecDist.clear();
        ephemTables.clear();
        ephemTableRvrsMap.clear();
        initAzimuth            = null;
        initElevation          = null;
        mostRecentLoIfVar      = "";
        mostRecentHoloPtgLoIfVar = "";
        widar                  = null;
        prevPtgResrc           = null;
        previousAllowOverTop   = false;
        previousWrap           = null;
        found4BandResource     = false;
        found3BitResource      = false;
        currScanHas3Bit        = false;
        sbUsesRecorder         = false;
        phasingIsRegistered    = false;
        usePhasingIsOn         = false;
        recorderIsOn           = false;
        loIfVars.clear();
        m5RecordDurs.clear();
        sacrifiedSubbands.clear();
        mostRecentVciFileVar   = "";
        mostRecectHoloPtgVciFileVar = "";
        // Subarray numbering restarts at 1 for each run.
        currSubarrayNumber     = 1;
        currSubarrayName       = "";
    }

    /**
     * Turns on keeping the scheduling block reference between runs.
     */
    public void setSchedBlockCaching(final boolean newStatus) {
        holdOntoSchedBlock = newStatus;
    }

    public void setExecBlockId(final Long id) {
        execBlockId = id;
    }

    /**
     * Passing Optional.empty() turns forwarding off.
     */
    public void setResourceReportGenerator(final Optional<ScheduleIteratorListenerAdapter<ObservationIteratorState>> generator)
        {
            resourceReport = generator;
        }

    public void setUserProvider(final UserProvider newProvider) {
        userProvider = newProvider;
    }

    /**
     * Null or empty values become "Unknown"; afterIteratingNormal then writes programName 'SSS'
     * into the script.
     */
    public void setProgram(final String programName,
                           final String programVersion)
    {
        nameOfCallingProgram = programName == null || programName.isEmpty()
            ? "Unknown" : programName;
        versionOfCallingProgram = programVersion == null || programVersion.isEmpty()
            ? "Unknown" : programVersion;
    }

    /**
     * Both names get a trailing separator when given; a null keeps the built-in default.
     */
    public void setDirectoryNames(final String includeFileDirectoryName,
                                  final String vciFileDirectoryName)
    {
        includeFileDirName = getDirName(includeFileDirectoryName, INCLUDE_FILE_DIR);
        vciFileDirName     = getDirName(vciFileDirectoryName,     VCI_FILE_DIR);
    }

    /**
     * Example: "out" becomes "out/" when the separator is "/", while "out/" is kept as is. A null
     * input returns defaultName unchanged.
     */
    private String getDirName(final String inputName, final String defaultName) {

        String dirName;

        if (inputName == null) {
            dirName = defaultName;
        }
        else {
            dirName = inputName;
            if (!dirName.endsWith(DIR_SEP))
                dirName += DIR_SEP;
        }

        return dirName;

    }

    public String getVciDirectoryName() {
        return vciFileDirName;
    }

    /**
     * Returns a copy, so callers cannot change the buffer being built.
     */
    public StringBuilder getScript() {
        return new StringBuilder(script);
    }

    /**
     * Used when no subarray script was collected, as for manual blocks: the current buffer is
     * added as the only entry. Later calls return the same list.
     */
    public List<String> getScripts() {
        if (!scripts.isEmpty())
            return scripts;
        
        scripts.add(script.toString());
        return scripts;
    }

    /**
     * Example: project "ABC", SB 42, two completed executions gives "ABC_sb42_3.evla".
     */
    public String getScriptFileName() {
        return makeFileNamePref() + ".evla";
    }
    
    /**
     * The "%d" placeholder is filled by writeScripts with the 1-based script index, e.g.
     * "ABC_sb42_3_%d.evla" becomes "ABC_sb42_3_1.evla".
     */
    public String getSubarrayScriptFileName() {

    	StringBuilder buff = new StringBuilder(makeFileNamePref());
    	buff.append("_%d").append(".evla");

        return buff.toString();
    }

    
    /**
     * Before beforeIterating has run, the init values give "None_sb-1_1".
     */
    public String makeFileNamePref() {

        StringBuilder buff = new StringBuilder(projectCode);
        buff.append("_sb").append(sbId);
        buff.append('_').append(sbCompletedCount + 1);

        return buff.toString();

    }

    // Map keys are VCI file names, values are the XML text of the messages.
    public SortedMap<String,StringBuilder> getVciMessages() {

        // Sorted by file name. A request that fails to marshal is logged and left out, so the map
        // can be smaller than vciRequests; writeVci detects that through checkVciMsgCount.
        TreeMap<String,StringBuilder> msgs = new TreeMap<String,StringBuilder>();

        JaxbUtility ju = JaxbUtility.getSharedInstance();
        Schema schema = VciJaxbUtil.getVciRequestSchema();
        // File names are taken in the key order of vciFileNames and matched to requests by
        // position; there must be at least as many names as requests.
        final ArrayList<String> fileNames = new ArrayList<String>(vciFileNames.values());
        int i = 0;
        for (final VciRequest msg : vciRequests) {
            StringWriter writer = new StringWriter(8192);
            final String fileName = fileNames.get(i++);
            try {
                ju.writeObjectAsXmlTo(writer, msg, schema);
                msgs.put(fileName, new StringBuilder(writer.getBuffer()));
            }
            catch (JAXBException ex) {
                LOG.error("Problem turning a VciRequest object to XML: ", ex);
            }
        }

        return msgs;

    }

    // Returns -1 if number of VCI messages is not the same as number of files to write them to.
    public int getVciMessageCount() {
        final int c1 = vciFileNames.size();
        final int c2 = vciRequests.size();
        return (c1 != c2) ? -1 : c1;
    }

    // An OTF mosaic scan is preceded by a manufactured setup (slew) scan.
    @Override
    public void beforeScan(final ObservationIteratorState s)
        throws ScheduleIteratorException
    {
        if(s.getCurrentScan().getMode().equals(ScanMode.ON_THE_FLY_MOSAICKING)) {
            prepareForOtfMosaicScan(s,(OtfMosaicScan) s.getCurrentScan());
        }
    }

    /**
     * Writes Python variables shared by the manufactured slew scan and the stripe. Example: 100
     * sidereal s total with tInt 1, intCount 2 and phaseCtrs 10 gives stripeDur = 22/86400 days.
     * setupDur is the remaining ≈77.7 s, because summedScanDur converts the total back to 99.727
     * solar s.
     */
    private void prepareForOtfMosaicScan(final ObservationIteratorState s, final OtfMosaicScan scan)
        throws ScheduleIteratorException
    {

        foundOtfmScan     = true;
        script.append(StringUtil.EOL).append(StringUtil.EOL);
        script.append("# The following code is for the next TWO scans.").append(StringUtil.EOL);
        script.append("# The first of these was created by model-to-script,").append(StringUtil.EOL);
        script.append("# the second of these is an on-the-fly mosaic scan created by a user.").append(StringUtil.EOL);
        script.append(StringUtil.EOL);

        // The model duration is turned into sidereal seconds here, and the script multiplies by
        // SIDEREAL2SOLAR to get back to solar days.
        final TimeDuration siderealDur = LocalSiderealTime.solarToSidereal(s.getScanDuration());
        final String siderealSec = sUtil.formatNoScientificNotation(siderealDur.toUnits(TimeUnits.SECOND), 0, 3);
        script.append("summedScanDur = ").append(siderealSec).append(" * SIDEREAL2SOLAR / SEC_PER_DAY").append(StringUtil.EOL);
        script.append("tInt          = ").append(sUtil.formatNoScientificNotation(scan.getIntegrationTime().toUnits(TimeUnits.SECOND))).append(StringUtil.EOL);
        script.append("intCount      = ").append(scan.getIntegrationsPerStep()).append(StringUtil.EOL);
        script.append("phaseCtrs     = ").append(scan.getNumberOfSteps()).append(StringUtil.EOL);
        script.append("stripeDur     = tInt * intCount * (phaseCtrs + 1) / SEC_PER_DAY").append(StringUtil.EOL);
        script.append("setupDur      = summedScanDur - stripeDur").append(StringUtil.EOL);
        script.append(StringUtil.EOL);

        manufactureOtfMosaicSlewScan(s,scan);

    }

    // Writes the manufactured slew scan that precedes an OTF mosaic stripe.
    private void manufactureOtfMosaicSlewScan(final ObservationIteratorState s,final OtfMosaicScan scan)
        throws ScheduleIteratorException
    {

        scanNumber     = s.getCurrentScanNumber() + manufacturedScanCount;
        scanNumberText = scanNumToText();
        // Uses the stripe's own resource, so the slew scan sets up the same LO/IF and WIDAR
        // configuration.
        widar          = fetchWidar(s, null);
        setHas3BitVar();

        script.append(StringUtil.EOL);
        script.append("# Scan num. ").append(scanNumber).append(" - created by m2s to prepare for OTF MosaicScan").append(StringUtil.EOL);
        script.append("# Approx duration = ").append(scan.calculateSetupDuration().toUnits(TimeUnits.SECOND).doubleValue()).append("s (SI units)").append(StringUtil.EOL);
        // The slew scan gets only the attenuator/gain intent, not the user's intents.
        appendScanIntents(Collections.singleton(ScanIntent.SET_ATTENUATOR_GAIN));
        // This records prevSourceVar as the stripe's source. The following processScan therefore
        // emits no setSource of its own unless the previous scan was holography, and
        // finishOtfMosaicScan reads raStart and decStart from that variable.
        appendSlewScanSource(s);
        // When processScan calls this again for the stripe, the same LO/IF key is found in
        // loIfVars and its variable name is reused.
        appendScanResource(s);
        appendScanOverTop(s);
        appendScanAntennaWrap(s);
        appendScanUseReferencePointing(s);
        appendScanUseRecorder(s);
        toggleRegisterPhasing(s);
        toggleApplyPhasing(s);
        script.append("scanDur = setupDur").append(StringUtil.EOL);
        script.append("printTime('startTime=',startTime)").append(StringUtil.EOL);

        // slewSource true keeps the termination scan away from the slew scan and gives the
        // operator message its slew wording.
        finishSimpleScan(s,true);

        // Moves the script clock past the slew so the stripe starts when the setup ends.
        script.append("startTime += scanDur").append(StringUtil.EOL);
        ++manufacturedScanCount;
    }

    @Override
    public void processScan(final ObservationIteratorState curStatus)
        throws ScheduleIteratorException
    {

        // The optional report sees every user scan; manufactured slew scans are not forwarded.
        if (resourceReport.isPresent()) {
            resourceReport.get().processScan(curStatus);
        }

        // Same numbering rule as for manufactured scans, so numbers stay unique after OTF slews.
        scanNumber     = curStatus.getCurrentScanNumber() + manufacturedScanCount;
        scanNumberText = scanNumToText();

        // Null when the scan has no resource; setHas3BitVar then treats the scan as not 3-bit.
        widar = fetchWidar(curStatus,null);
        setHas3BitVar();

        appendScanComments(curStatus);
        appendScanIntents(curStatus);
        appendScanSource(curStatus);
        appendScanResource(curStatus);
        appendScanOverTop(curStatus);
        appendScanAntennaWrap(curStatus);
        appendScanUseReferencePointing(curStatus);
        appendScanUseRecorder(curStatus);
        toggleRegisterPhasing(curStatus);
        toggleApplyPhasing(curStatus);
        appendScanStartTime(curStatus);
        finishScan(curStatus);

        // The last scan does not advance startTime; the termination scan added in
        // appendRunSkipTest runs at startTime + scanDur instead.
        if (!curStatus.isOnLastScan())
            script.append("startTime += scanDur").append(StringUtil.EOL);
    }

    // The given iter state may be null
    // An overriding Resource may be null
    private EvlaWidarConfiguration fetchWidar(final ObservationIteratorState iterState,
                                              final Resource overridingResource)
        throws ScheduleIteratorException
    {

        TelescopeBackend backend = null;
        Resource currResource = overridingResource;

        if (currResource == null && iterState != null)
            currResource = iterState.getCurrentResource();

        if (currResource != null) {
        
            List<TelescopeBackend> backends = currResource.getBackends();

            if (backends == null || backends.isEmpty() || backends.get(0) == null)
                throw new ScheduleIteratorException("There are is no backend assigned to resource '" + currResource.getName() + "'.", iterState);
        
            backend = backends.get(0);

            if (!backend.getName().equals(CorrelatorName.WIDAR))
                throw new ScheduleIteratorException("The '" + backend.getName() + "' is not supported -- only WIDAR is.", iterState);
        
        }

        // The cast assumes a backend named WIDAR is an EvlaWidarConfiguration.
        return (EvlaWidarConfiguration) backend;

    }

    /**
     * found3BitResource latches true once any scan has a 3-bit baseband.
     */
    private void setHas3BitVar() {

        this.currScanHas3Bit = (widar == null) ? false : widar.hasThreeBitBaseband();
        if(currScanHas3Bit && !found3BitResource)
            found3BitResource = true;
    }

    /**
     * Writes the scan header comment. Non-OTF scans show the duration rounded to whole sidereal
     * seconds, with the slew and on-source split added only when the start time is fixed.
     */
    private void appendScanComments(final ObservationIteratorState curStatus) {

        final Scan scan = curStatus.getCurrentScan();
        script.append(StringUtil.EOL).append(StringUtil.EOL);
        script.append("# Scan num. ").append(scanNumber);
        script.append(", '").append(toCommentText(scan.getName()));
        script.append("', DB ID ").append(scan.getId());
        script.append(StringUtil.EOL);

        if (scan.getMode().equals(ScanMode.ON_THE_FLY_MOSAICKING)) {
        	
            OtfMosaicScan otfmScan = (OtfMosaicScan) scan;
            // OTF stripes show the stripe duration in SI seconds instead of the sidereal total,
            // since the setup part went to the manufactured scan.
            script.append("# OTF Mosaic Stripe. Duration = ").append(otfmScan.calculateStripeDuration().toUnits(TimeUnits.SECOND).doubleValue()).append("s (SI units)");

        }
        else {

        	tempTimeDur = LocalSiderealTime.solarToSidereal(curStatus.getScanDuration());
            int totalSeconds = (int) Math.rint(tempTimeDur.toUnits(TimeUnits.SECOND).doubleValue());
            script.append("# Approx sidereal time: total = ").append(totalSeconds).append('s');

            if (!isDynamic) {

            	tempTimeDur = LocalSiderealTime.solarToSidereal(curStatus.getSlewDuration());
                final int slewSeconds = (int) Math.rint(tempTimeDur.toUnits(TimeUnits.SECOND).doubleValue());
                script.append(", slew = ").append(slewSeconds).append('s');
                script.append(", on source = ").append(totalSeconds-slewSeconds).append('s');
            }

        }

        script.append(StringUtil.EOL);

    }

    /**
     * Tipping scans emit the SKYDIP intent once per run of tipping scans. Other scans emit their
     * own intents, plus Doppler intents unless they reuse the prior scan's resource. Every scan
     * sets VLITE_OFF, 1 for P band and 0 otherwise.
     */
    private void appendScanIntents(final ObservationIteratorState curStatus)
        throws ScheduleIteratorException
    {

        final Scan scan = curStatus.getCurrentScan();
        if (scan instanceof TippingScan) {

            if (!"SKYDIP".equals(prevScanIntents)) {
                script.append("intents.addIntent('ScanIntent=\"SKYDIP\"')").append(StringUtil.EOL);
                prevScanIntents = "SKYDIP";
            }

        }
        else {

            appendScanIntents(curStatus.getCurrentScan().getIntents());

            if (!scan.getUseResourceOfPriorScan())
                appendDopplerIntents(curStatus);

        }

        if (curStatus.getCurrentReceiverBand().equals(ReceiverBand.EVLA_P)) {
            script.append("intents.addIntent('VLITE_OFF=1')").append(StringUtil.EOL);
        }
        else {
            script.append("intents.addIntent('VLITE_OFF=0')").append(StringUtil.EOL);
        }

    }

    /**
     * An empty set emits nothing and leaves prevScanIntents unchanged. A complex-gain intent is
     * replaced by separate phase and amplitude intents before the SDM texts are joined with
     * spaces.
     */
    private void appendScanIntents(final Set<ScanIntent> intents) {

        if (!intents.isEmpty()) {

        	// Translate certain intents
        	
            final HashSet<ScanIntent> localSet = new HashSet<ScanIntent>(intents);

            if (intents.contains(ScanIntent.CALIBRATE_COMPLEX_GAIN)) {
                localSet.add(ScanIntent.CALIBRATE_PHASE);
                localSet.add(ScanIntent.CALIBRATE_AMPLITUDE);
                localSet.remove(ScanIntent.CALIBRATE_COMPLEX_GAIN);
            }

            final StringBuilder scanIntents = new StringBuilder();
            for (final ScanIntent intent : localSet) {
                scanIntents.append(intent.getSdmText());
                scanIntents.append(" ");
            }

            // Drops the trailing space; safe because the set is non-empty here.
            scanIntents.deleteCharAt(scanIntents.length()-1);

            final String scText = scanIntents.toString();
            if (!scText.equals(prevScanIntents)) {
                script.append("intents.addIntent('ScanIntent=\"").append(scText).append("\"')").append(StringUtil.EOL);
                prevScanIntents = scText;
            }

        }

    }

    /**
     * For each tuning with a rest frequency, emits RestFreq and Velocity intents named from the
     * baseband, e.g. "A1/C1" gives "RestFreqA1C1". It then sets that baseband's slot in the
     * four-character RestFrame and FreqVelSwitch codes and removes the previous scan's Doppler
     * intents that are no longer set.
     */
    private void appendDopplerIntents(final ObservationIteratorState iterState) throws ScheduleIteratorException {

        // Slots that no tuning touches keep 'L' and 'V', so the codes always have four characters.
        final char[] restFrame   = {'L','L','L','L'}; // defaults for basebands without a rest frequency
        final char[] velocConv   = {'V', 'V', 'V', 'V'};

        prevDopplerIntents.clear();
        prevDopplerIntents.addAll(currDopplerIntents);
        currDopplerIntents.clear();

        for (final TuningSpecification ts : iterState.getTuningSpecifications().values()) {

            if (ts.isForRestFrequency()) {

                // RestFreqA1C1,
                // VelocityA1C1
                final String bbName = ts.getName();
                final String suffix = bbName.substring(0,2) + bbName.substring(3);
                String name = "RestFreq" + suffix;
                BigDecimal value = ts.getFrequency().toUnits(FrequencyUnits.HERTZ);
                script.append("intents.addIntent('").append(name).append("=");
                script.append(sUtil.formatNoScientificNotation(value, 0, 8));
                script.append("')").append(StringUtil.EOL);
                currDopplerIntents.add(name);

                DopplerTracker dt = ts.makeDopplerTracker();
                name = "Velocity" + suffix;
                value = dt.getSourceVelocity().toUnits(LinearVelocityUnits.METERS_PER_SECOND);
                script.append("intents.addIntent('").append(name).append("=");
                script.append(sUtil.formatNoScientificNotation(value, 0, 8));
                script.append("')").append(StringUtil.EOL);
                currDopplerIntents.add(name);

                // Baseband names map to slots 0–3, e.g. "B2/D2" writes the fourth character; a
                // name missing from BB_NAME_TO_INDEX fails here.
                final int index = BB_NAME_TO_INDEX.get(ts.getName()).intValue();
                try {
                    // An unsupported velocity frame aborts the iteration through the wrapped
                    // exception.
                    restFrame[index] = getCodeFor(dt.getVelocityFrame());
                }
                catch (IllegalArgumentException ex) {
                    throw new ScheduleIteratorException(ex, iterState);
                }
                velocConv[index] = freqVelSwitch(dt.getVelocityConvention());

            }

        }

        // RestFrame and FreqVelSwitch are emitted only when at least one rest-frequency tuning
        // exists; they are tracked like the other names so they are removed once no tuning needs
        // them.
        if (!(currDopplerIntents.isEmpty())) {

            // e.g. RestFrame="TGBL"
            currDopplerIntents.add("RestFrame");
            currDopplerIntents.add("FreqVelSwitch");
            script.append("intents.addIntent('RestFrame=\"");
            // StringBuilder.append(char[]) appends the characters themselves, e.g. "TLBL".
            script.append(restFrame).append("\"')").append(StringUtil.EOL);
            script.append("intents.addIntent('FreqVelSwitch=\"");
            script.append(velocConv).append("\"')").append(StringUtil.EOL);
            
        }

        // Names present for the previous scan but not this one are removed from the intents
        // object, so stale Doppler settings do not carry over.
        for (final String prevIntent : prevDopplerIntents) {
            if (!currDopplerIntents.contains(prevIntent))
                script.append("intents.removeIntent('").append(prevIntent).append("')").append(StringUtil.EOL);
        }

    }

    /**
     * Maps baseband names to the four slots of the Doppler codes. The slot order matches the four
     * setWidarOffsetFreq arguments in createLoIfOffset: the 0 and 1 basebands share a slot per
     * side, and the 2 basebands take the last two.
     */
    private static final HashMap<String,Integer> BB_NAME_TO_INDEX = new HashMap<String,Integer>();

    static {
        BB_NAME_TO_INDEX.put("A0/C0", 0);
        BB_NAME_TO_INDEX.put("A1/C1", 0);
        BB_NAME_TO_INDEX.put("A2/C2", 2);
        BB_NAME_TO_INDEX.put("B0/D0", 1);
        BB_NAME_TO_INDEX.put("B1/D1", 1);
        BB_NAME_TO_INDEX.put("B2/D2", 3);
    };

    /**
     * Units that polynomial motion terms are converted into before they are written as Python
     * coefficients.
     */
    private static final AngularVelocityUnits RADIANS_PER_DAY = AngularVelocityUnits.from(ArcUnits.RADIAN, TimeUnits.DAY);
    private static final LinearVelocityUnits AU_PER_DAY = LinearVelocityUnits.from(DistanceUnits.ASTRONOMICAL_UNIT, TimeUnits.DAY);

    /**
     * Only topocentric, geocentric, barycentric and LSR-kinematic frames have a letter; any other
     * frame throws, and appendDopplerIntents converts that into an iteration failure.
     */
    private char getCodeFor(final VelocityFrame frame) {

        switch(frame) {
        case TOPOCENTRIC: return 'T';
        case GEOCENTRIC:  return 'G';
        case BARYCENTRIC: return 'B';
        case LSR_KINEMATIC: return 'L';
        default: throw new IllegalArgumentException("We do not support the rest frame: " + frame); 
        }

    }

    /**
     * The radio convention is 'V'; every other convention is 'Z'.
     */
    private char freqVelSwitch(final VelocityConvention vc) {
        return vc.equals(VelocityConvention.RADIO)
            ? 'V'
            : 'Z';
    }

    /**
     * Computes the manufactured slew position 1.5 steps before the stripe's start along the
     * start-to-end line. Example: start RA 1.00 rad, end 1.10 rad, 11 steps gives divisor 10, step
     * 0.01, and a slew RA of 0.985.
     */
    private void initSlewSource(
                                final ObservationIteratorState iterState,
                                final String srcName,
                                final Longitude lonResult,
                                final Latitude latResult) throws ScheduleIteratorException
    {

        Date scanStart = iterState.getScanStart();
        Date scanEnd = iterState.getScanEnd();
        SkyPosition skyPos = iterState.getSourcePosScanStart();
        SkyPosition skyPosEnd = iterState.getSourcePosScanEnd();

        // convert skyPos/skyPosEnd to EQ and J2000
        try {
            // Separate LST objects are used for the start and end conversions because the two
            // positions are evaluated at different times.
            LocalSiderealTime scanStartLST = new LocalSiderealTime();
            scanStartLST.setSolarTime(scanStart);
            LocalSiderealTime scanEndLST = new LocalSiderealTime();
            scanEndLST.setSolarTime(scanEnd);
            skyPos = skyPos.toPosition(CelestialCoordinateSystem.EQUATORIAL,
                                       Epoch.J2000,
                                       EVLA_LOCATION,
                                       scanStartLST);
            
            skyPosEnd = skyPosEnd.toPosition(CelestialCoordinateSystem.EQUATORIAL,
                                             Epoch.J2000,
                                             EVLA_LOCATION,
                                             scanEndLST);
        } catch (CoordinateConversionException cce) {
            LOG.error("error in calculating location of skew scan", cce);
            throw new ScheduleIteratorException(cce, iterState);
        }

        // Both ends must be valid for their times; otherwise the iteration fails with the start
        // position's class in the message.
        if (skyPos.isValidFor(scanStart) && skyPosEnd.isValidFor(scanEnd)) {

            Longitude lon = skyPos.getLongitude(scanStart);
            
            Latitude lat = skyPos.getLatitude(scanStart);

            OtfMosaicScan mosaicScan = (OtfMosaicScan) iterState.getCurrentScan();
            
            // The number of gaps between steps; a non-positive value is logged and treated as 1 to
            // avoid dividing by zero.
            int divisor = mosaicScan.getNumberOfSteps() - 1;
            if (divisor <= 0) {
                LOG.warn("Unexpected scan count="+divisor);
                divisor = 1;
            }
            
            // The slew source lies 1.5 steps before the stripe's start position.
            Longitude lonEnd = skyPosEnd.getLongitude(scanEnd);
            double startRA = lon.toUnits(ArcUnits.RADIAN).doubleValue();
            double endRA = lonEnd.toUnits(ArcUnits.RADIAN).doubleValue();
            double dummyRA = startRA - 1.5*(endRA - startRA)/divisor;
            lonResult.set(new BigDecimal(dummyRA), ArcUnits.RADIAN);

            Latitude latEnd = skyPosEnd.getLatitude(scanEnd);
            double startDEC = lat.toUnits(ArcUnits.RADIAN).doubleValue();
            double endDEC = latEnd.toUnits(ArcUnits.RADIAN).doubleValue();
            double dummyDEC = startDEC - 1.5*(endDEC - startDEC)/divisor;
            latResult.set(new BigDecimal(dummyDEC), ArcUnits.RADIAN);
            return;

        }

        final String msg =
            new StringBuilder()
            .append("Could not get position information for slew source '").append(srcName)
            .append("' at time ").append(scanStart).append(".")
            .append(" SkyPosition class = ").append(skyPos.getClass().getCanonicalName())
            .toString();
        LOG.error(msg);
        throw new ScheduleIteratorException(msg, iterState);
    }

    /**
     * Emits an inline slew source named after the stripe's source variable, e.g. "src006Slew". Its
     * assignment is written at this point rather than in the sources section, and it reuses the
     * shared intents object. The interferometer model is updated only when the stripe's source
     * differs from the last one.
     */
    private void appendSlewScanSource(final ObservationIteratorState iterState) throws ScheduleIteratorException {

        final String sourceVar = createSource(iterState,false);
        Longitude longitudeResult = new Longitude();
        Latitude latitudeResult = new Latitude();
        initSlewSource(iterState,sourceVar,longitudeResult,latitudeResult);
        // Compared before prevSourceVar is updated, so it reflects the source of the scan before
        // the stripe.
        final boolean changeOfSource = !sourceVar.equals( prevSourceVar );

        final String slewName = sourceVar + DUMMY_SLEW;
        // skewDummy true makes makeSrcVarName return the whole "name = Source(ra, dec)" line
        // instead of a variable name.
        final String slewInitialization = makeSrcVarName(longitudeResult,latitudeResult,slewName,false,true);
        script.append(slewInitialization);
        script.append(slewName).append(".setName(\"").append(slewName).append("\")").append(StringUtil.EOL);
        script.append(slewName).append(".setIntention(intents)").append(StringUtil.EOL);
        script.append("subarray.setSource(").append(slewName).append(')').append(StringUtil.EOL);
        if (changeOfSource) {
            appendInterferometerModel(iterState);
            prevSourceVar = sourceVar;
        }
    }

    /**
     * setSource is emitted on a change of source, and also after a holography scan even when the
     * source is the same; the interferometer model is updated only on an actual change.
     */
    private void appendScanSource(final ObservationIteratorState iterState) throws ScheduleIteratorException {

        final String sourceVar = createSource(iterState,false);
        final boolean changeOfSource = !sourceVar.equals(prevSourceVar);

        if (changeOfSource || prevScanWasHolo) {

            script.append("subarray.setSource(").append(sourceVar).append(')').append(StringUtil.EOL);

            if (changeOfSource) {
                appendInterferometerModel(iterState);
                prevSourceVar = sourceVar;
            }

        }

    }

    /**
     * Each call moves the current-source and scan-kind flags into their prev* fields, so it must
     * run once per script scan. For an OTF stripe it runs twice, and on the second call prev
     * equals curr. Returns the Python variable of the scan's source.
     */
    private String createSource(final ObservationIteratorState iterState, final boolean bogusFinishScan)
        throws ScheduleIteratorException
    {

        final Scan scan = iterState.getCurrentScan();

        prevSrcWasPlanet = currSrcIsPlanet;
        currSrcIsPlanet = false;
        prevSrcWasPoly = currSrcIsPoly;
        currSrcIsPoly = false;
        prevSrcWasEphem = currSrcIsEphem;
        currSrcIsEphem = false;

        prevScanWasHolo = currScanIsHolo;
        currScanIsHolo = scan.getMode().equals(ScanMode.HOLOGRAPHY);

        prevScanWasStationary = currScanIsStationary;
        currScanIsStationary = scan.getMode().equals(ScanMode.STATIONARY);

        // Tipping and stationary scans return before the position-type flags are set, so those
        // flags stay false for them.
        if (scan.getMode().equals(ScanMode.TIPPING)) {
            return createSource((TippingScan)scan, bogusFinishScan);
        }
        
        if (currScanIsStationary) {
            return createSource((StationaryScan)scan, bogusFinishScan);
        }

        final String srcName = iterState.getCurrentSource().getName();
        SkyPosition pos = iterState.getSourcePosScanStart();
        final Longitude lon = new Longitude();
        final Latitude lat = new Latitude();

        boolean isTable = false;
        
        // Only SIMPLE positions fill lon and lat. For the other types the values stay freshly
        // constructed, so their variable keys differ only by source name.
        switch(pos.getType()) {
                
        case SIMPLE:
            fillLonLat(iterState,pos,srcName,lon,lat);
            break;
                
        case NEAR_SOURCE:
        case POLYNOMIAL_TABLE:
            // Falls through on purpose: table types are polynomial sources whose polynomial is
            // first chosen for the scan start time.
            isTable = true;
                    
        case DISTANT_SOURCE:
        case POLYNOMIAL:
            currSrcIsPoly = true;
            foundPolynomial = true;
                    
            if (isTable) {
                pos = ((PolynomialPositionTable)pos).get(iterState.getScanStart());
            }
                    
            // Only the map entry made here matters; appendInterferometerModel and
            // insertInterferometerModels read it later.
            makePolyPosVarName((PolynomialPosition)pos);
            break;
                    
        case SOLAR_SYSTEM_BODY:
            currSrcIsPlanet = true;
            foundPlanet = true;
                    
            // Upper-cased body name is the key and the model variable suffix, e.g. "Jupiter" gives
            // planetModel_JUPITER.
            final String key = ((SolarSystemBodyPosition)pos).getBodyName().toUpperCase();
            planetModelVars.put(key, "planetModel_"+key);
            break;
                    
        case EPHEMERIS_TABLE:
            currSrcIsEphem = true;
            foundEphemeris = true;
                         
            final EphemerisTable et = (EphemerisTable)pos;
            // A table seen before keeps the scan number of its first use, so its ephemNNN and
            // polyFromEphemNNN variables are shared.
            if(!ephemTableRvrsMap.keySet().contains(et)) {
                ephemTables.put(scanNumberText, et);
                ephemTableRvrsMap.put(et, scanNumberText);
            }

            break;
                    
        default:
            break;
        }

        return makeSrcVarName(lon,lat,srcName,bogusFinishScan,false);

    }

    /**
     * Azimuth comes from the scan, and elevation is the minimum for low-to-high tips and the
     * maximum otherwise; the names TIPUP and TIPDOWN keep the two directions as separate sources.
     */
    private String createSource(final TippingScan scan, final boolean bogusFinishScan) {

        final Longitude lon = new Longitude(scan.getAzimuth());
        final Latitude lat;
        final String TIP_UP_SRC   = "TIPUP";
        final String TIP_DOWN_SRC = "TIPDOWN";
        final String srcName;

        if (scan.getOrder().equals(TippingOrder.LOW_TO_HIGH)) {
            lat = new Latitude(TippingScan.MINIMUM_ELEVATION);
            srcName = TIP_UP_SRC;
        }
        else {
            lat = new Latitude(TippingScan.MAXIMUM_ELEVATION );
            srcName = TIP_DOWN_SRC;
        }

        return makeSrcVarName(lon,lat,srcName,bogusFinishScan,false);

    }

    /**
     * Stationary scans are keyed by scan name and azimuth/elevation in degrees rather than RA/Dec.
     */
    private String createSource(final StationaryScan scan, final boolean bogusFinishScan) {

        return makeSrcVarNameAzEl(scan.getAzimuth(), scan.getElevation(), scan.getName(), bogusFinishScan);
        
    }

    /**
     * Converts to J2000 equatorial at the scan start's LST and copies the values into the caller's
     * objects; the parameter itself is rebound only locally.
     */
    private void fillLonLat(final ObservationIteratorState iterState,
                            SkyPosition skyPos,
                            final String srcName,
                            final Longitude lonResult,
                            final Latitude latResult) throws ScheduleIteratorException {

        Date scanStart = iterState.getScanStart();

        try {
            tempLst.setSolarTime(scanStart);
            skyPos = skyPos.toPosition(CelestialCoordinateSystem.EQUATORIAL,
                                       Epoch.J2000,
                                       EVLA_LOCATION,
                                       tempLst);
        }
        catch (CoordinateConversionException cce) {
            LOG.error("error in fillLonLat: {}", cce);
            throw new ScheduleIteratorException(cce, iterState);
        }
        
        if (skyPos.isValidFor(scanStart)) {

            final Longitude lon = skyPos.getLongitude(scanStart);
            final Latitude lat = skyPos.getLatitude(scanStart);
            lonResult.set(lon.getValue(), lon.getUnits());
            latResult.set(lat.getValue(), lat.getUnits());
            return;

        }

        final String msg =
            new StringBuilder()
            .append("Could not get position information for source '").append(srcName)
            .append("' at time ").append(scanStart).append(".")
            .append(" SkyPosition class = ").append(skyPos.getClass().getCanonicalName())
            .toString();
        LOG.error(msg);
        throw new ScheduleIteratorException(msg, iterState);
    }

    /**
     * Sources are shared by name plus formatted radian coordinates. A new one gets "src" plus the
     * scan number text, e.g. "src007", or "srcLAST" for the termination source. With skewDummy the
     * full assignment is returned and nothing is recorded.
     */
    private String makeSrcVarName(final Longitude   lon,
                                  final Latitude    lat,
                                  final String      srcName,
                                  final boolean     bogusFinishScan,
                                  final boolean     skewDummy)
    {

        final String ra = sUtil.formatNoScientificNotation(lon.toUnits(ArcUnits.RADIAN), 1, 10);
        final String dec = sUtil.formatNoScientificNotation(lat.toUnits(ArcUnits.RADIAN), 1, 10);
        final String name = bogusFinishScan ? "FINISH" : srcName;
        final String nameRaDec = name+ra+dec;
        
        final String varName;
        if (srcNameRaDec.containsKey(nameRaDec)) {
        	// Repeated Source.
            varName = srcNameRaDec.get(nameRaDec);
        }
        else {
        	
            final String CONSTRUCTOR = " = Source(" + ra + ", " + dec + ")" + StringUtil.EOL;
            
            if (!skewDummy) {
            	
        	    // The first scan that uses a name/position pair fixes its variable, so later scans
        	    // reuse "src007" from scan 7.
        	    varName = "src" + (bogusFinishScan ? "LAST" : scanNumberText);
                srcNameRaDec.put(nameRaDec,varName);
                srcNames.put(varName,name);
                srcDefs.put(varName,CONSTRUCTOR);
            }
            else {
            	// Used for slew Scan dummy source.
            	
                varName = name + CONSTRUCTOR;
            }
        }

        return varName;

    }

    /**
     * Same sharing rule as makeSrcVarName, but keyed on degrees. The Source is built from degree
     * values that the script multiplies by pi/180.0, e.g. "srcNNN = Source(180.0*pi/180.0,
     * 45.0*pi/180.0)".
     */
    private String makeSrcVarNameAzEl(final Longitude   lon,
                                      final Latitude    lat,
                                      final String      scanName,
                                      final boolean     bogusFinishScan)
    {

        final String az = sUtil.formatNoScientificNotation(lon.toUnits(ArcUnits.DEGREE), 1, 10);
        final String el = sUtil.formatNoScientificNotation(lat.toUnits(ArcUnits.DEGREE), 1, 10);
        final String name = bogusFinishScan ? "FINISH" : scanName;
        final String nameRaDec = name+az+el;
        
        final String varName;
        if (srcNameRaDec.containsKey(nameRaDec)) {
            varName = srcNameRaDec.get(nameRaDec);
        }
        else {
        	
            varName = "src" + (bogusFinishScan ? "LAST" : scanNumberText);
            srcNameRaDec.put(nameRaDec,varName);
            srcNames.put(varName,name);

            final StringBuilder srcDef = new StringBuilder(" = Source(");
            srcDef.append(az).append("*pi/180.0, ");
            srcDef.append(el).append("*pi/180.0)").append(StringUtil.EOL);
            
            srcDefs.put(varName,srcDef.toString());

        }

        return varName;

    }

    /**
     * The generated coefficient text is the key, so identical polynomials share one model variable
     * named after the first scan, e.g. "polynomialModel012".
     */
    private String makePolyPosVarName(final PolynomialPosition polyPos) {

        final String data = makePolyPosData(polyPos);
        final String varName;
        
        if (polyPosRaDecDist.containsKey(data)) {
            varName = polyPosRaDecDist.get(data);
        }
        else {
            varName = "polynomialModel" + scanNumberText;
            polyPosRaDecDist.put(data,varName);
        }

        return varName;

    }

    /**
     * Works on a clone so that converting velocity units does not change the caller's position.
     * The returned text is both the sharing key and the Python code written before the model
     * constructor, shaped like the example in insertInterferometerModels.
     */
    private String makePolyPosData(final PolynomialPosition polyPos) {

        final PolynomialPosition pos = (PolynomialPosition)polyPos.clone();
        pos.convertLongitudeVelocityTo(RADIANS_PER_DAY);
        pos.convertLatitudeVelocityTo(RADIANS_PER_DAY);
        pos.convertRadialVelocityTo(AU_PER_DAY);

        final String raName   = "ra     ";
        final String decName  = "dec    ";
        final String distName = "dist   ";

        final StringBuilder buff = new StringBuilder();

        appendCoeffArray(buff, raName, pos.getLongitudeAtTimeZero().toUnits(ArcUnits.RADIAN), pos.getLongitudeMotion());
        appendCoeffArray(buff, decName, pos.getLatitudeAtTimeZero().toUnits(ArcUnits.RADIAN), pos.getLatitudeMotion());
        appendCoeffArray(buff, distName, pos.getDistanceAtTimeZero().toUnits(DistanceUnits.ASTRONOMICAL_UNIT), pos.getRadialMotion());
        // Reference time is written as a Modified Julian Date in days.
        buff.append("refTime = ").append(new JulianDate(pos.getReferenceTime()).modifiedValue().doubleValue()).append(StringUtil.EOL);

        return buff.toString();

    }

    /**
     * Writes "name = [c0, c1, …]", with the value at time zero followed by the motion coefficients
     * for orders 1 through motionTerms.order(); order 3 gives four numbers.
     */
    private void appendCoeffArray(final StringBuilder dest,
                                  final String varName,
                                  final BigDecimal coeff0,
                                  final Polynomial motionTerms)
    {

        dest.append(varName).append(" = [").append(coeff0.doubleValue());

        final int lastTerm = motionTerms.order();
        for (int i = 1; i <= lastTerm; ++i) {
            final PolynomialTerm t = motionTerms.getNonNullTerm(i);
            dest.append(", ").append(t.getCoefficient().doubleValue());
        }

        dest.append(']').append(StringUtil.EOL);

    }

    /**
     * Called only when the source changes. Planets, polynomials and ephemerides each select their
     * model variable. Entering a stationary run selects the az/el model once. Leaving any of these
     * special models for an ordinary source restores the default model.
     */
    private void appendInterferometerModel(final ObservationIteratorState iterState) {

        final SkyPosition srcPos = iterState.getSourcePosScanStart();

        // InterferometerModel
        if (currSrcIsPlanet) {

            final String key = ((SolarSystemBodyPosition)srcPos).getBodyName().toUpperCase();
            script.append("subarray.setInterferometerModel(");
            script.append(planetModelVars.get(key)).append(')').append(StringUtil.EOL);

        }
        else if (currSrcIsPoly) {

            // Polynomial tables are resolved at the scan start again, so the key matches the one
            // built by createSource.
            final PolynomialPosition polyPos 
                = (PolynomialPosition)(srcPos.getType().equals(SkyPositionType.POLYNOMIAL_TABLE)
                        ? ((PolynomialPositionTable)srcPos).get(iterState.getScanStart()) : srcPos);

            final String key = makePolyPosData(polyPos);
            script.append("subarray.setInterferometerModel(");
            script.append(polyPosRaDecDist.get(key)).append(')').append(StringUtil.EOL);

        }
        else if (currSrcIsEphem) {

            final EphemerisTable et = (EphemerisTable)srcPos;
            script.append("subarray.setInterferometerModel(polyFromEphem");
            script.append(ephemTableRvrsMap.get(et)).append(')').append(StringUtil.EOL);

        }
        else {

            if (currScanIsStationary) {

                if (!prevScanWasStationary)
                    script.append("subarray.setInterferometerModel(azElInterferometerModel)").append(StringUtil.EOL);

            }
            else if (prevSrcWasPlanet || prevSrcWasPoly || prevSrcWasEphem || prevScanWasStationary) {
                script.append("subarray.restoreInterferometerModel()").append(StringUtil.EOL);
            }

        }

    }

    /**
     * Unless the scan reuses the prior resource, builds or reuses an LO/IF variable and a VCI
     * message. setLoIfSetup is emitted when the variable changed, when a new VCI message was made,
     * or after holography. Holography scans also prepare LO/IF and VCI setups for their pointing
     * resource.
     */
    private void appendScanResource(final ObservationIteratorState iterState) throws ScheduleIteratorException {

        if (!iterState.getCurrentScan().getUseResourceOfPriorScan()) {

            final String loifVarName
                = createAndSaveLoIfSetup(iterState, null, null, "");
            // Returns null when the WIDAR subarray matches the last saved request, unless the
            // previous scan was holography.
            final VciRequest newRequest = createAndSaveNewVciMessage(iterState,null,null);

            // After a holography scan the setup must be applied again.
            if (prevScanWasHolo || !loifVarName.equals(mostRecentLoIfVar) || newRequest != null) {

                script.append("subarray.setLoIfSetup(").append(loifVarName).append(')').append(StringUtil.EOL);
                mostRecentLoIfVar = loifVarName;

            }

            // Record the new VCI file and tell the subarray to use it.
            if (newRequest != null) {

                // Example names: "vciFile012_1" for the variable and "ABC_sb42_3_scan012_1.vci"
                // for the file of scan 12 in subarray 1.
                final String varName  = makeVciFileVarName("");
                final String fileName = makeVciFileName(newRequest, currSubarrayNumber, "");
                vciFileNames.put(varName, fileName);
                script.append("subarray.setWidarSetup(vciDirectory + ");
                script.append(varName).append(')').append(StringUtil.EOL);
                mostRecentVciFileVar = varName;

            }

        }

        // Holography scans also need the setup of their pointing resource.
        if(currScanIsHolo) {

            // The pointing part uses the first active receiver of the pointing resource instead of
            // the scan's band.
            final HolographyScan scan = (HolographyScan)iterState.getCurrentScan();
            final Resource ptgRsrc = scan.getPointingResource();
            final EvlaWidarConfiguration ptgWidar = fetchWidar(iterState,ptgRsrc); 
            final ReceiverBand ptgBand = (ReceiverBand)ptgRsrc.getAntennaElectronics().getActiveReceivers().first();
            // The HoloPtg suffix keeps the pointing LO/IF variable separate, e.g.
            // "loif012HoloPtg".
            mostRecentHoloPtgLoIfVar = createAndSaveLoIfSetup(iterState, ptgWidar, ptgBand, HOLO_PTG_VAR_NAME_SUFFIX);

            final VciRequest ptgVci = createAndSaveNewVciMessage(iterState, ptgWidar, ptgBand);
            if (ptgVci != null) {

                mostRecectHoloPtgVciFileVar = makeVciFileVarName(HOLO_PTG_VAR_NAME_SUFFIX);
                String fileName = makeVciFileName(ptgVci, currSubarrayNumber, HOLO_PTG_VAR_NAME_SUFFIX);
                vciFileNames.put(mostRecectHoloPtgVciFileVar, fileName);

            }
            else {

                // There was no new VCI Message for this resource, so the pointing
                // part reuses the VCI file of the source resource.

                mostRecectHoloPtgVciFileVar = mostRecentVciFileVar;

            }

        }

    }

    /**
     * The key joins the LoIfSetup constructor and the offset call with ":". insertLoIfSetups
     * splits on that colon, so neither part may contain one. A repeated key returns the earlier
     * variable, otherwise "loif" plus scan number text plus suffix.
     */
    private String createAndSaveLoIfSetup(final ObservationIteratorState iterState,
                                          final EvlaWidarConfiguration widarOverride,
                                          final ReceiverBand receiverOverride,
                                          final String varNameSuffix)
        throws ScheduleIteratorException
    {

        final String varName;
        final EvlaWidarConfiguration localWidar = (widarOverride == null) ? widar : widarOverride;

        final String constructor = createLoIfSetupRHS(iterState, localWidar, receiverOverride);

        final String setOffset = createLoIfOffset(iterState, localWidar);

        final String key = constructor + ":" + setOffset;

        if (loIfVars.containsKey(key)) {
            //  We already have seen this key.
            varName = loIfVars.get(key);
        }
        else {

            // This key is a new one so we create a new var name
            varName = makeLoIfVarName(varNameSuffix);

            // Map the new key to the new varName
            loIfVars.put(key, varName);

        }

        return varName;

    }

    /**
     * Includes the subarray number, so the same scan number in different subarrays gives different
     * variables.
     */
    private String makeVciFileVarName(final String suffix) {
        return "vciFile" + scanNumberText + "_" + currSubarrayNumber + suffix;
    }

    private String makeLoIfVarName(final String suffix) {
        return "loif" + scanNumberText + suffix;
    }

    /**
     * Fills four offset slots in MHz, trimmed to 16 significant digits with trailing zeros
     * dropped. Slots with no baseband keep "0.0". Example: only "A1/C1" with 128 MHz gives
     * "setWidarOffsetFreq(128,0.0,0.0,0.0)".
     */
    private String createLoIfOffset(final ObservationIteratorState iterState,
                                    final EvlaWidarConfiguration widarParam)
        throws ScheduleIteratorException
    {

        String offL302_1 = ZERO;
        String offL302_2 = ZERO;
        String offL302_3 = ZERO;
        String offL302_4 = ZERO;

        for (final WidarBaseband baseband : widarParam.getWidarBasebands()) {

            final BigDecimal offMHz = baseband.getAntennaTuningOffset().toUnits(FrequencyUnits.MEGAHERTZ);
            final String sigName    = baseband.getName();

            final String offsetFreq;
            final BigDecimal setOffsetFreq = MathUtil.setSignificantDigits(offMHz,16);
            offsetFreq = setOffsetFreq.stripTrailingZeros().toPlainString();
            
            switch (sigName) {
            case "A0/C0": offL302_1 = offsetFreq; break;
            case "A1/C1": offL302_1 = offsetFreq; break;
            case "A2/C2": offL302_3 = offsetFreq; break;
            case "B0/D0": offL302_2 = offsetFreq; break;
            case "B1/D1": offL302_2 = offsetFreq; break;
            case "B2/D2": offL302_4 = offsetFreq; break;
            default:
                throw new ScheduleIteratorException("unknown signal type: '" + sigName + "'.", iterState);
            }

        }

        final StringBuilder buff = new StringBuilder("setWidarOffsetFreq(");
        buff.append(offL302_1).append(',');
        buff.append(offL302_2).append(',');
        buff.append(offL302_3).append(',');
        buff.append(offL302_4).append(')').append(StringUtil.EOL);

        return buff.toString();

    }

    /**
     * Builds "LoIfSetup(True,"band",ac1,ac2,bd1,bd2,t303)" from the baseband centre frequencies in
     * MHz. The receiver comes from bandParam or, when that is null, the iteration state. An
     * unknown baseband name aborts the iteration.
     */
    private String createLoIfSetupRHS(final ObservationIteratorState iterState,
                                      final EvlaWidarConfiguration widarParam,
                                      final ReceiverBand bandParam)
        throws ScheduleIteratorException
    {

        // At least one source of the receiver band is needed, since the band is read from
        // iterState only when bandParam is null.
        if (iterState == null && bandParam == null)
            throw new RuntimeException("PROGRAMMER ERROR: receiver band & iterator state params may not both be NULL.");

        String ac1 = "";
        String ac2 = "";
        String bd1 = "";
        String bd2 = "";

        for (WidarBaseband baseband : widarParam.getWidarBasebands()) {

            BigDecimal MHz = baseband.getProxiedRange().getCenterFrequency().toUnits(FrequencyUnits.MEGAHERTZ);
            String sigName = baseband.getName();

            final String centerFreq;
            final BigDecimal setCtrFreq = MathUtil.setSignificantDigits(MHz,16);
            centerFreq = setCtrFreq.stripTrailingZeros().toPlainString();
            
            switch (sigName) {

            // A 0 baseband also writes "0.0" into the second slot of its side, which an A2/C2 or
            // B2/D2 entry later in the loop can overwrite.
            case "A0/C0": ac1 = centerFreq; ac2 = "0.0"; break;
            case "A1/C1": ac1 = centerFreq; break;
            case "A2/C2": ac2 = centerFreq; break;
            case "B0/D0": bd1 = centerFreq; bd2 = "0.0"; break;
            case "B1/D1": bd1 = centerFreq; break;
            case "B2/D2": bd2 = centerFreq; break;
            default:
                throw new ScheduleIteratorException("unknown signal type: '" + sigName + "'.", iterState);
            }

        }

        ReceiverBand currReceiver = bandParam;
        if (currReceiver == null)
            currReceiver = iterState.getCurrentReceiverBand();
        // K, Ka and Q take the value from the antenna electronics, Ku uses 2, and every other band
        // uses 0.
        int t303 = 0;

        if (currReceiver.equals(ReceiverBand.EVLA_K)) {
            t303 = ((EvlaAntennaElectronics)widarParam.getSignalSource()).getT303ParameterForLoIfSetup();
        }
        else if (currReceiver.equals(ReceiverBand.EVLA_Ka)) {
            t303 = ((EvlaAntennaElectronics)widarParam.getSignalSource()).getT303ParameterForLoIfSetup();
        }
        else if (currReceiver.equals(ReceiverBand.EVLA_Q)) {
            t303 = ((EvlaAntennaElectronics)widarParam.getSignalSource()).getT303ParameterForLoIfSetup();
        }
        else if (currReceiver.equals(ReceiverBand.EVLA_Ku)) {
            t303 = 2;
        }

        final StringBuilder buff = new StringBuilder("LoIfSetup(True,");
        buff.append("\"").append(currReceiver.getFrequencyName()).append("\",");

        // For 4 band, each non-zero frequency is written as an expression, e.g.
        // "1000-tuningOffsetMHz,", and the header declares tuningOffsetMHz; the VCI side is
        // shifted the other way in fillVciMessage.
        if (!currReceiver.equals(ReceiverBand.EVLA_4)) {
            buff.append(ac1).append(",");
            buff.append(ac2).append(",");
            buff.append(bd1).append(",");
            buff.append(bd2).append(",");
        }
        else {
            found4BandResource = true; // tell the program to declare the necessary variable.
            buff.append(ac1).append(ac1.equals(ZERO) ? "," : "-" + BB_OFFSET_4_BAND_VAR_NAME + ",");
            buff.append(ac2).append(ac2.equals(ZERO) ? "," : "-" + BB_OFFSET_4_BAND_VAR_NAME + ",");
            buff.append(bd1).append(bd1.equals(ZERO) ? "," : "-" + BB_OFFSET_4_BAND_VAR_NAME + ",");
            buff.append(bd2).append(bd2.equals(ZERO) ? "," : "-" + BB_OFFSET_4_BAND_VAR_NAME + ",");
        }

        buff.append(t303).append(')').append(StringUtil.EOL);

        return buff.toString();
        
    }

    private static final String HOLO_PTG_VAR_NAME_SUFFIX = "HoloPtg";
    
    /**
     * Default offset and 4-band frequency text; a slot equal to it is written without the tuning
     * offset.
     */
    private static final String ZERO = "0.0";
    private static final String BB_OFFSET_4_BAND_VAR_NAME = "tuningOffsetMHz";
    private static final String BB_OFFSET_4_BAND_MHz_TEXT = "384.0";
    /**
     * 384 MHz offset used both as the Python tuningOffsetMHz value and to raise VCI subband
     * frequencies for 4-band scans.
     */
    private static final BigDecimal BB_OFFSET_4_BAND_MHz = new BigDecimal(BB_OFFSET_4_BAND_MHz_TEXT);

    /**
     * Snapshot of the iteration state (shallow copy) and the number of dropped subbands; the
     * operator comment later reads the scan number and name from it.
     */
    private class SacrificedSubband {

        ScheduleIteratorState iterState;
        int count;

        SacrificedSubband(final ObservationIteratorState s, final int c) {
            iterState = s.makeShallowCopy();
            count = c;
        }

    }

    /**
     * A message is always built, so sacrificed subbands are recorded even when the message is then
     * dropped as a duplicate. It is kept and returned only if it differs from the last saved
     * request or the previous scan was holography; otherwise null.
     */
    private VciRequest createAndSaveNewVciMessage(final ObservationIteratorState iterState,
                                                  final EvlaWidarConfiguration widarOverride,
                                                  final ReceiverBand receiverOverride)
        throws ScheduleIteratorException
    {

        final EvlaWidarConfiguration localWidar = (widarOverride == null) ? widar : widarOverride;
        VciRequest newRequest = createVciMessage(iterState, localWidar, receiverOverride);

        if (!prevScanWasHolo && !needNewVciMessage(newRequest)) {
            newRequest = null;
        }
        else {
            // Save the Message on the list of messages generated.
            vciRequests.add(newRequest);
        }

        return newRequest;
    }

    /**
     * Works on a clone trimmed by liveWith to the available BlBPs, recording how many subbands
     * were dropped. A pool still larger than the supply aborts the iteration. Otherwise the clone
     * is converted to a VciRequest and completed by fillVciMessage.
     */
    private VciRequest createVciMessage(final ObservationIteratorState iterState,
                                        final EvlaWidarConfiguration widarParam,
                                        final ReceiverBand bandParam)
        throws ScheduleIteratorException
    {

        VciRequest newRequest = null;

        // Work on a copy of the configuration so that the original is not
        // changed when subbands are sacrificed for lack of BlBPs.
        final EvlaWidarConfiguration localWidar = widarParam.cloneBackend();

        final BlbpPool blbpPool = localWidar.getBaselineBoardPool();
        final int subbandsRemoved = localWidar.liveWith(blbpsAvailable);

        if (subbandsRemoved != 0) {
            sacrifiedSubbands.add(new SacrificedSubband(iterState, subbandsRemoved));
        }

        try {

            if (blbpPool.getBlbpsOwned() > blbpsAvailable)
                throw new TooFewBlbpsException(widarParam.getBaselineBoardPool().getBlbpsOwned(), blbpsAvailable);

            // Set a provider of BlBP status information, then
            // convert the configuration into a VciRequest object.
            blbpPool.setBlbpStatusProvider(blbpStatusProvider);
            newRequest = localWidar.toVciRequest();

            // Finish message creation.
            fillVciMessage(newRequest,iterState, bandParam);

        }
        catch (DatatypeConfigurationException dce) {

            final Scan scan = iterState.getCurrentScan();
            final StringBuilder errBuff = new StringBuilder("Could not create VCI message for scan ");
            errBuff.append(scan.getName()).append(" (ID ").append(scan.getId());
            errBuff.append("). There has been an internal error trying to create an XMLGregorianDate: ");
            errBuff.append(dce.getMessage());
            LOG.error(errBuff.toString(), dce);
            throw new ScheduleIteratorException(errBuff.toString(), iterState);

        }
        catch (TooFewBlbpsException tfbe) {


            final Scan scan = iterState.getCurrentScan();
            final StringBuilder errBuff = new StringBuilder("Could not create VCI message for scan ");
            errBuff.append(scan.getName()).append(" (ID ").append(scan.getId());
            errBuff.append("). The configuration requires ").append(tfbe.requested).append(" BlBPs but only ");
            errBuff.append(tfbe.available).append(" are available.");
            LOG.error(errBuff.toString(), tfbe);
            throw new ScheduleIteratorException(errBuff.toString(), iterState);

        }

        return newRequest;

    }

    // Compares the candidate's subarray with that of the most recent request.
    private boolean needNewVciMessage(final VciRequest candidate) {

        final int prevIndex = vciRequests.size()-1;
        final SubArray prevSubArray = prevIndex < 0 ? null : vciRequests.get(prevIndex).getSubArray();
        final SubArray currSubArray = candidate.getSubArray();

        return VciJaxbUtil.needsNewMessage(prevSubArray, currSubArray);

    }

    /**
     * Uses the generated message ID for the request, ID+1 for the subarray and ID+2 for the
     * trigger. Activation and configuration IDs both equal the file prefix plus "_scan" plus scan
     * number text. The trigger fires at the scan start and is time-stamped with the current time.
     */
    private void fillVciMessage(final VciRequest newRequest, final ObservationIteratorState iterState, final ReceiverBand bandParam)
        throws DatatypeConfigurationException
    {

        // Message ID
        final int msgId = newRequest.getMsgId();
        final String activationId = makeActivationId();

        // SubArray
        final SubArray subarray = newRequest.getSubArray();
        subarray.setActivationId(activationId);
        subarray.setConfigId(activationId);
        subarray.setMappingOrder(5);
        subarray.setMsgId(msgId+1);
        subarray.setName(currSubarrayName);
        subarray.setSubarrayId(currSubarrayName);
        subarray.setScanId("" + iterState.getCurrentScan().getId());

        ReceiverBand localReceiver = bandParam;
        if (localReceiver == null)
            localReceiver = iterState.getCurrentReceiverBand();
        // 4-band subband frequencies are raised by 384 MHz to balance the tuningOffsetMHz
        // subtracted in the LO/IF setup.
        if (localReceiver.equals(ReceiverBand.EVLA_4))
            moveSubbands(subarray, BB_OFFSET_4_BAND_MHz);

        // ActivationTrigger
        final ActivationTrigger trigger = new ActivationTrigger();
        trigger.setActivationId(activationId);
        trigger.setActivationTime(DateUtility.createXmlGregorianFor(iterState.getScanStart()));
        trigger.setMsgId(msgId+2);
        trigger.setTimeStamp(DateUtility.createXmlGregorianFor(new Date()));
        newRequest.getActivationTrigger().add(trigger);

        // Desc
        newRequest.setDesc(makeVciDescription(iterState));

        // Message ID of the request itself
        newRequest.setMsgId(msgId);

    }

    // Shifts the central frequency of every subband by the given number of MHz.
    private void moveSubbands(final SubArray subarray, final BigDecimal MHz) {

    	// We need the frequency in Hz.
        final BigDecimal hz = MHz.multiply(new BigDecimal(1000000));

        for (StationInputOutput sio : subarray.getStationInputOutput()) {
            for (BaseBand bb : sio.getBaseBand()) {
                for (SubBand subband : bb.getSubBand()) {
                    subband.setCentralFreq(subband.getCentralFreq().add(hz));
                }
            }
        }
    }

    /**
     * Example: "ABC_sb42_3_scan012"; makeVciFileName builds file names from it.
     */
    private String makeActivationId() {

        final StringBuilder buff = new StringBuilder(makeFileNamePref());
        buff.append("_scan").append(scanNumberText);
        return buff.toString();

    }

    /**
     * Example: "Project ABC, SB ID 42, Scan ID 987, Subarray 1".
     */
    private String makeVciDescription(final ObservationIteratorState iterState) {

        final StringBuilder buff = new StringBuilder("Project ");
        buff.append(projectCode);
        buff.append(", SB ID ").append(sbId);
        buff.append(", Scan ID ").append(iterState.getCurrentScan().getId());
        buff.append(", Subarray ").append(currSubarrayNumber);

        return buff.toString();

    }
    
    /**
     * The setting starts as false for each run, so nothing is emitted until a scan allows
     * over-the-top; afterwards only changes are emitted.
     */
    private void appendScanOverTop(final ObservationIteratorState iterState) {

        final boolean allowOverTop = iterState.getCurrentScan().getAllowOverTheTop();

        if (allowOverTop != previousAllowOverTop) {
            script.append("subarray.setOverTheTop(");
            script.append(allowOverTop ? "1" : "0");
            script.append(')').append(StringUtil.EOL);
            previousAllowOverTop = allowOverTop;
        }

    }

    /**
     * previousWrap starts as null, so the first scan always emits setWrap; later scans emit only
     * on a change. Counterclockwise is -1, clockwise 1, anything else 0.
     */
    private void appendScanAntennaWrap(final ObservationIteratorState iterState)
    {

        final AntennaWrap wrap = iterState.getCurrentScan().getAntennaWrap();

        if (!wrap.equals(previousWrap)) {

            switch(wrap) {
            case COUNTERCLOCKWISE:
                script.append("subarray.setWrap(-1)").append(StringUtil.EOL);
                break;
            case CLOCKWISE:
                script.append("subarray.setWrap(1)").append(StringUtil.EOL);
                break;
            default:
                script.append("subarray.setWrap(0)").append(StringUtil.EOL);
            }

            previousWrap = wrap;

        }

    }

    /**
     * useRefPointing is emitted when a scan first applies pointing or when newer results exist;
     * noRefPointing is emitted once when a scan stops applying them.
     */
    private void appendScanUseReferencePointing(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {

        final Scan scan = iterState.getCurrentScan();
        if (scan.getApplyLastReferencePointing()) {
            if (!refPtgInUse || updatedRefPtgResultsAvailable) {
                script.append("subarray.useRefPointing(refPtg)").append(StringUtil.EOL);
                refPtgInUse = true;
                updatedRefPtgResultsAvailable = false;
            }
        }
        else if (refPtgInUse) {
            script.append("subarray.noRefPointing()").append(StringUtil.EOL);
            refPtgInUse = false;
        }
    }

    /**
     * Consecutive recording scans share one recording started by the first scan of the run; later
     * scans add their duration in days to that entry. Example: scans 3 and 4 of 0.01 and 0.02 days
     * give mark5DurScan003 = 0.03. A non-recording scan ends the run.
     */
    private void appendScanUseRecorder(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {

        final Scan scan = iterState.getCurrentScan();
        final boolean recorderShouldBeOn = scan.getRecordOnMark5();

        if (recorderShouldBeOn) {
            // Consecutive recording scans share one recording; its duration (in days) is summed up.

            BigDecimal durationOfThisScan = iterState.getScanDuration().toUnits(TimeUnits.DAY);

            if (recorderIsOn) {
                // lastKey is the most recent recording because zero-padded scan numbers sort in
                // scan order.
                final String lastKey = m5RecordDurs.lastKey();
                final BigDecimal newDur = m5RecordDurs.get(lastKey).add(durationOfThisScan);
                m5RecordDurs.put(lastKey, newDur);
            }
            else {

                script.append("recorder0.setPacket(0, 0, mark5cPacketOffset, evlaVdifPacketLength)").append(StringUtil.EOL);
                final String varName = "mark5DurScan" + scanNumberText;
                final String st = "startTime";
                script.append("recorder0.setRecord(");
                script.append(st).append("+recordDelay, ");
                script.append(st).append('+').append(varName).append(", ");
                script.append("\'").append("Scan").append(scanNumberText).append("\', ");
                script.append("vlbiExperimentName, vlbiAntennaName)").append(StringUtil.EOL);
                m5RecordDurs.put(varName, durationOfThisScan);
                recorderIsOn = recorderShouldBeOn;

            }

            sbUsesRecorder = true;

        }
        else {
            recorderIsOn = false;
        }

    }

    /**
     * On the first autophase scan of a run, creates the autoph list and registers phasing for
     * every subband of the current WIDAR configuration. When a later scan lacks the intent, the
     * visitor emits disconnect lines instead.
     */
    private void toggleRegisterPhasing(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {

        final Scan scan                    = iterState.getCurrentScan();
        final EvlaWidarConfiguration config
            = (EvlaWidarConfiguration)iterState.getCurrentResource().getBackend(CorrelatorName.WIDAR);

        if (scan.getIntents().contains(ScanIntent.DETERMINE_AUTOPHASE)) {
            if (!phasingIsRegistered) {
                script.append("autoph = []").append(StringUtil.EOL);
                config.host(new RegisterPhasingVisitor(true));
                phasingIsRegistered = true;
            }
        }
        else if (phasingIsRegistered) {
            config.host(new RegisterPhasingVisitor(false));
            phasingIsRegistered = false;
        }

    }

    /**
     * For each subband, emits two lines, one per side of its baseband name, numbered per baseband
     * from 0. Example: the second subband of "A1/C1" gives "A1-1" and "C1-1", and "A0/C0" gives
     * "A-0" and "C-0". Disconnect lines use autoph indices in visit order, which only match when
     * the subbands are visited in the same order as at registration.
     */
    private class RegisterPhasingVisitor implements CorrelatorSubbandVisitor {

        private final Map<String, Integer> counter = new HashMap<>();
        private final boolean enableMode;
        private int disableCounter = 0;

        private RegisterPhasingVisitor(boolean enableMode) {
            this.enableMode = enableMode;
        }

        /**
         * Returning false makes the host visit every subband.
         */
        public boolean isDone() {
            return false;
        }

        public void visit(final CorrelatorSubband subband) {

            String basebandName = subband.getBaseband().getName();
            if (!counter.containsKey(basebandName))
                counter.put(basebandName, -1);
            
            int idx = counter.get(basebandName) + 1;
            counter.put(basebandName, idx);
            if (enableMode) {

                script.append("autoph.append(subarray.registerPhasing(\"")
                      .append(basebandName.charAt(0));
                if (basebandName.charAt(1) != '0')
                    script.append(basebandName.charAt(1));
                script.append("-").append(idx).append("\"))").append(StringUtil.EOL);

                script.append("autoph.append(subarray.registerPhasing(\"")
                      .append(basebandName.charAt(3));
                if (basebandName.charAt(4) != '0')
                    script.append(basebandName.charAt(4));
                script.append("-").append(idx).append("\"))").append(StringUtil.EOL);
            }
            else {

                script.append("subarray.disconnectPhasing(autoph[")
                      .append(disableCounter++).append("], \"")
                      .append(basebandName.charAt(0));
                if (basebandName.charAt(1) != '0')
                    script.append(basebandName.charAt(1));
                script.append("-").append(idx).append("\")").append(StringUtil.EOL);

                script.append("subarray.disconnectPhasing(autoph[")
                      .append(disableCounter++).append("], \"")
                      .append(basebandName.charAt(3));
                if (basebandName.charAt(4) != '0')
                    script.append(basebandName.charAt(4));
                script.append("-").append(idx).append("\")").append(StringUtil.EOL);

            }

        }

    }

    /**
     * Emits a loop applying every registered phasing when a scan starts applying the last phase,
     * and a loop removing them when a scan stops; repeated states emit nothing.
     */
    private void toggleApplyPhasing(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {

        final Scan scan = iterState.getCurrentScan();
        if (scan.getApplyLastPhase()) {
            if (!usePhasingIsOn) {

                script.append("for ph in autoph:").append(StringUtil.EOL);
                script.append("    subarray.usePhasing(ph)").append(StringUtil.EOL);
                usePhasingIsOn = true;

            }
        }
        else if (usePhasingIsOn) {

            script.append("for ph in autoph:").append(StringUtil.EOL);
            script.append("    subarray.noPhasing(ph)").append(StringUtil.EOL);
            usePhasingIsOn = false;

        }

    }

    /**
     * Holography durations are written in SI seconds and OTF stripes use stripeDur. Other scans
     * use sidereal seconds scaled by SIDEREAL2SOLAR, e.g. 60 sidereal s gives
     * 60*0.99726956633/86400 days.
     */
    private void appendScanStartTime(final ObservationIteratorState iterState) {

        final ScanMode scanMode = iterState.getCurrentScan().getMode();

        if (scanMode.equals(ScanMode.HOLOGRAPHY)) {
            final String siSec = sUtil.formatNoScientificNotation(iterState.getScanDuration().toUnits(TimeUnits.SECOND), 0, 3);
            script.append("scanDur = ").append(siSec).append(" / SEC_PER_DAY").append(StringUtil.EOL);
        }
        else if (scanMode.equals(ScanMode.ON_THE_FLY_MOSAICKING)) {
            script.append("scanDur = stripeDur").append(StringUtil.EOL);
        }
        else { // Pretty much everything else

            final TimeDuration siderealDur = LocalSiderealTime.solarToSidereal(iterState.getScanDuration());
            final String siderealSec = sUtil.formatNoScientificNotation(siderealDur.toUnits(TimeUnits.SECOND), 0, 3);
            script.append("scanDur = ").append(siderealSec).append(" * SIDEREAL2SOLAR / SEC_PER_DAY").append(StringUtil.EOL);
        }

        script.append("printTime('startTime=',startTime)").append(StringUtil.EOL);
        
    }

    /**
     * Focusing, mosaicking and single-dish pointing scans abort the iteration; modes without a
     * case run the simple execute form.
     */
    private void finishScan(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {

        switch(iterState.getCurrentScan().getMode()) {
        case REFERENCE_FOCUSING:
            finishFocusingScan(iterState);
            break;
        case STATIONARY:
            finishStationaryScan(iterState);
            break;
        case TIPPING:
            finishTippingScan(iterState);
            break;
        case HOLOGRAPHY:
            finishHolographyScan(iterState);
            break;
        case MOSAICKING:
            finishMosaickingScan(iterState);
            break;
        case ON_THE_FLY_MOSAICKING:
            finishOtfMosaicScan(iterState);
            break;
        case SINGLE_DISH_POINTING:
            finishSingleDishPointingScan(iterState);
            break;
        case INTERFEROMETRIC_POINTING:
            finishPointingScan(iterState);
            break;
        default:
            finishSimpleScan(iterState,false);
        }

    }

    private void finishSimpleScan(final ObservationIteratorState iterState,
                                  final boolean slewSource)
        throws ScheduleIteratorException
    {
        // Neither of the two last-scan flags is set, so on the last scan the termination scan goes
        // inside the run branch.
        appendRunSkipTest(iterState,slewSource,false,"subarray.execute(startTime)" + StringUtil.EOL);
    }

    /**
     * Emits a vlaPointing call storing results in refPtg and passes the previous refPtg when
     * source and resource repeat. If results already existed and are in use, the next applying
     * scan re-emits useRefPointing.
     */
    private void finishPointingScan(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {
      
        foundPtgScan = true;
        final String varName                   = "refPtg";
        final StringBuilder execText = new StringBuilder();
        
        execText.append(varName).append(" = vlaPointing(startTime, startTime + scanDur, 20.0, 2, []");        
        if (reusePointingResults(iterState)) {
            execText.append(", ").append(varName);
        }
        execText.append(')').append(StringUtil.EOL);
        execText.append("subarray.setSubScanNumber(1)").append(StringUtil.EOL);

        appendRunSkipTest(iterState,false,false,execText.toString());

        updatedRefPtgResultsAvailable = refPtgResultsAvailable && refPtgInUse;
        refPtgResultsAvailable        = true;

    }

    /**
     * Reuse needs the same source and resource as the previous pointing scan. The previous values
     * are updated on every call, so the comparison is always with the last pointing scan.
     */
    private boolean reusePointingResults(final ObservationIteratorState iterState) {

        boolean okToReuse = false;
        final Source currPtgSrc = iterState.getCurrentSource();
        final Resource currPtgResrc = iterState.getCurrentResource();

        if (prevPtgSrc != null && prevPtgResrc  != null
                && currPtgSrc.equals(prevPtgSrc) && currPtgResrc.equals(prevPtgResrc)) {
            okToReuse = true;
        }

        prevPtgSrc = currPtgSrc;
        prevPtgResrc = currPtgResrc;

        return okToReuse;

    }

    /**
     * Builds the otfl call. The stripe's end is converted to J2000 at the scan end's LST, and its
     * start is read from the source variable set for the stripe. On the last scan the termination
     * scan is placed after the skip branch rather than inside the run branch.
     */
    private void finishOtfMosaicScan(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {

        final OtfMosaicScan scan = (OtfMosaicScan)iterState.getCurrentScan();

        final Date scanEndTime = iterState.getScanEnd();
        final LocalSiderealTime scanEndLST = new LocalSiderealTime(scanEndTime);
        final StringBuilder execText = new StringBuilder(1000);
        execText.append(StringUtil.EOL);

        SkyPosition endPos;
        try {
            endPos
                = scan.getSourceEnd().getPosition().toPosition(CelestialCoordinateSystem.EQUATORIAL,
                                                               Epoch.J2000,
                                                               EVLA_LOCATION,
                                                               scanEndLST);
        }
        catch (CoordinateConversionException cce) {
            LOG.error("error in finishOtfMosaicScan: {}", cce);
            throw new ScheduleIteratorException(cce, iterState);
        }

        execText.append("raDirection = ").append("\'").append(scan.checkRaConverted(scan.getRaDirection())).append("\'").append(StringUtil.EOL);
        execText.append("raStart  = ").append(prevSourceVar).append(".getRa()").append(StringUtil.EOL);
        execText.append("raEnd    = ").append(endPos.getLongitude(scanEndTime).toUnits(ArcUnits.RADIAN).doubleValue()).append(StringUtil.EOL);
        execText.append("decStart = ").append(prevSourceVar).append(".getDec()").append(StringUtil.EOL);
        execText.append("decEnd   = ").append(endPos.getLatitude(scanEndTime).toUnits(ArcUnits.RADIAN).doubleValue()).append(StringUtil.EOL);
        execText.append(StringUtil.EOL);
        execText.append("otfl(tInt, intCount, phaseCtrs, startTime, startTime+stripeDur, [raStart, decStart], [raEnd, decEnd], raDirection)").append(StringUtil.EOL);
        execText.append(StringUtil.EOL);

        boolean lastScanOTF = false;

        if(iterState.isOnLastScan())
            lastScanOTF = true;
		
        appendRunSkipTest(iterState,false,lastScanOTF,execText.toString());
        
    }

    /**
     * Emits a tip over the scan's time window and marks tip.py for inclusion.
     */
    private void finishTippingScan(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {

        foundTippingScan = true;
        final StringBuilder execText = new StringBuilder();
        execText.append("vlaTip(2, 0, startTime, startTime + scanDur)").append(StringUtil.EOL);
        execText.append("subarray.setSubScanNumber(1)").append(StringUtil.EOL);
        appendRunSkipTest(iterState,false,false,execText.toString());

    }

    /**
     * Emits the holography setup: frequency setups for the main and pointing resources built from
     * the LO/IF and VCI variables chosen in appendScanResource, then the grid, scan specifications
     * and the holography call. A direction enum is written as its lower-cased name plus "ward".
     */
    private void finishHolographyScan(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {
        
        foundHoloScan = true;
        final HolographyScan scan = (HolographyScan)iterState.getCurrentScan();
        final HolographyGrid grid = scan.getGrid();
        final HolographyGridLineAz azLine = grid.getAzimuthLine();
        final HolographyGridLineEl elLine = grid.getElevationLine();
        final String srcName = toPyText(iterState.getCurrentSource().getName());
        final StringBuilder execText = new StringBuilder(StringUtil.EOL);

        execText.append(StringUtil.EOL);
        execText.append("holoFreq  = HoloFreqSetup('").append(toPyText(iterState.getCurrentResource().getName())).append("', ").append(mostRecentLoIfVar).append(", ").append("vciDirectory + ").append(mostRecentVciFileVar).append(')').append(StringUtil.EOL);
        execText.append("ptgFreq   = HoloFreqSetup('").append(toPyText(scan.getPointingResource().getName())).append("', ").append(mostRecentHoloPtgLoIfVar).append(", ").append("vciDirectory + ").append(mostRecectHoloPtgVciFileVar).append(')').append(StringUtil.EOL);

        final String azDir = azLine.getInitialDirection().name();
        execText.append("azLine    = HoloGridLine(").append(azLine.getPointsPerLine()).append(", ").append(azLine.getOversamplingFactor()).append(", '").append(azDir.toLowerCase()).append("ward'").append(", ").append(azLine.getOffset()).append(')').append(StringUtil.EOL);

        final String elDir = elLine.getInitialDirection().name();
        execText.append("elLine    = HoloGridLine(").append(elLine.getPointsPerLine()).append(", ").append(elLine.getOversamplingFactor()).append(", '").append(elDir.toLowerCase()).append("ward'").append(", ").append(elLine.getOffset()).append(')').append(StringUtil.EOL);

        execText.append("holoGrid  = HoloGrid(azLine, elLine, ").append(grid.isToMoveInAzimuthFirst() ? "'azimuth')" : "'elevation')").append(StringUtil.EOL);
        execText.append("holoScans = HoloScanSpec('HOLORASTER', holoFreq, ").append(grid.getDwellTimeInSeconds()).append(" / SEC_PER_DAY)").append(StringUtil.EOL);
        execText.append("calScans  = HoloScanSpec('").append(srcName).append("', ").append("holoFreq, ").append(scan.getSecondsPerCalibration()).append(" / SEC_PER_DAY").append(", ").append(scan.getRasterLinesBetweenCalibrations()).append(')').append(StringUtil.EOL);
        execText.append("ptgScans  = HoloScanSpec('").append(srcName).append("', ").append("ptgFreq, ").append(scan.getSecondsPerPointing()).append(" / SEC_PER_DAY").append(", ").append(scan.getRasterLinesBetweenPointings()).append(')').append(StringUtil.EOL);

        execText.append("holoExec  = HoloExecutor(array, subarray, printTime, myPrint, vlaPointing, holoFreq)").append(StringUtil.EOL);

        execText.append(StringUtil.EOL);
        execText.append("refAnts   = ").append(makePythonArray(scan.getReferenceAntennas())).append(StringUtil.EOL);
        execText.append("maxDur    = ").append(scan.getMaximumHours()).append(" * 60 * 60 / SEC_PER_DAY").append(StringUtil.EOL);

        execText.append(StringUtil.EOL);
        // holography() returns the next start time. The script keeps the later of that and the
        // current time plus one calibration, and sets scanDur to 0 so the generic "startTime +=
        // scanDur" adds nothing.
        execText.append("startTime = holography(holoExec, holoGrid, refAnts, holoScans, calScans, ptgScans, startTime, startTime+maxDur)").append(StringUtil.EOL);
        execText.append(StringUtil.EOL);

        execText.append("#The startTime line is from an example from T.Halvorsen.  The scanDur line exists because of generic scan-ending code that follows.").append(StringUtil.EOL);
        execText.append("startTime = max(startTime, array.time() + calScans.duration)").append(StringUtil.EOL);
        execText.append("scanDur   = 0").append(StringUtil.EOL);
        execText.append(StringUtil.EOL);
        execText.append("subarray.setSubScanNumber(1)").append(StringUtil.EOL);
        execText.append(StringUtil.EOL);

        appendRunSkipTest(iterState,false,false,execText.toString());

    }

    private void finishStationaryScan(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {

        foundStationaryScan = true;
        appendRunSkipTest(iterState,false,false,"subarray.execute(startTime)" + StringUtil.EOL);

    }

    /**
     * Focus scans are rejected, which aborts the whole iteration.
     */
    private void finishFocusingScan(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {

        throw new ScheduleIteratorException("EvlaScriptBuilder is not prepared for FOCUS scans.",
                                            iterState);

    }

    private void finishMosaickingScan(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {

        throw new ScheduleIteratorException("EvlaScriptBuilder is not prepared for "
                                            + ScanMode.MOSAICKING.name() + " scans.",
                                            iterState);

    }

    private void finishSingleDishPointingScan(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {

        throw new ScheduleIteratorException("EvlaScriptBuilder is not prepared for "
                                            + ScanMode.SINGLE_DISH_POINTING.name() + " scans.",
                                            iterState);

    }

    @Override
    public void beforeScanLoopIteration(final ObservationIteratorState iterState) {
        appendLoopHead();
        appendLoopBreadcrumbs(iterState,iterState.getLoopPath().size()-2); // skip current loop and root
        script.append("Start iteration ").append(iterState.getCurrentScanLoopIteration())
            .append(" of ").append(iterState.getCurrentLoop().getIterationCount())
            .append(" for loop ").append(toCommentText(iterState.getCurrentLoop().getName()))
            .append(StringUtil.EOL);
    }

    // The first element of a "bracketed" loop is run one additional time; we only note it in the script.
    @Override
    public void beforeBracketedElement(final ObservationIteratorState iterState) {

        appendLoopHead();
        appendLoopBreadcrumbs(iterState,iterState.getLoopPath().size()-2); // skip current loop and root
        script.append("*** Running first element of 'bracketed' loop ").append(toCommentText(iterState.getCurrentLoop().getName()))
            .append(" one additional time ***")
            .append(StringUtil.EOL);

    }

    @Override
    public void afterScanLoop(final ObservationIteratorState iterState) {
        appendLoopHead();
        appendLoopBreadcrumbs(iterState,iterState.getLoopPath().size()-1); // skip root loop
        script.append("End Loop ").append(toCommentText(iterState.getMostRecentlyCompletedLoop().getName()))
            .append(StringUtil.EOL);
    }

    @Override
    public void afterSubarrayLoop(final ObservationIteratorState iterState) {

        appendLoopHead();
        appendLoopBreadcrumbs(iterState,iterState.getLoopPath().size()-1); // skip root loop
        script.append("End Subarray Loop ").append(toCommentText(iterState.getMostRecentlyCompletedLoop().getName()))
        .append(StringUtil.EOL);

        scripts.add(script.toString());
        script = new StringBuilder();
        // Move on to the next subarray
        currSubarrayNumber++;
        currSubarrayName = projectCode + "." + currSubarrayNumber;
        
        prevSourceVar = "";

    }

    /**
     * Starts a loop marker comment of the form "# ==========| ".
     */
    private void appendLoopHead() {
        script.append(StringUtil.EOL).append(StringUtil.EOL)
        .append("# ==========| ");
    }

    /**
     * Index 0, the root loop, is always skipped; lastLoopIndex sets how many nested loops are
     * shown.
     */
    private void appendLoopBreadcrumbs(final ObservationIteratorState iterState, final int lastLoopIndex) {

        final List<ScanLoop> loops = iterState.getLoopPath();
        final List<Integer> iters = iterState.getLoopPathIterations();

        for (int i = 1; i <= lastLoopIndex; ++i) {
            script.append(toCommentText(loops.get(i).getName())).append(' ');
            script.append(iters.get(i)).append('/').append(loops.get(i).getIterationCount());
            script.append(" | ");
        }

    }

    @Override
    public void beforeIterating(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {

        clearResults();

        if (resourceReport.isPresent()) {
            resourceReport.get().beforeIterating(iterState);
        }

        sb = iterState.getSchedulingBlock();
        pb = sb.getProgramBlock();
        project = pb.getProject();
        projectCode = project.getProjectCode();
        sbId = sb.getId();
        sbCompletedCount = sb.getCompletedCount();
        initAzimuth = iterState.getAntAzScanStart();
        initElevation = iterState.getAntElScanStart();

        // Digit width for scan numbers: 9 scans give 1, 10 give 2, 120 give 3.
        scanCountDigits = 1 + (int)Math.log10(iterState.getTotalScanCount());

        currSubarrayNumber = 1;
        currSubarrayName = projectCode + "." + currSubarrayNumber;

        isDynamic = iterState.isDynamic();

        if (sb.isManual()) {

            final ManualSchedBlock msb = (ManualSchedBlock)sb;
            // Fails when the manual block points at the default location, which is taken to mean
            // no script was supplied.
            if (msb.hasDefaultScriptLocation()) {
                throw new ScheduleIteratorException("Manual scheduling block '"
                                                    + msb.getName() + "' has no script.",
                                                    iterState);
            }

            try {
                script = msb.getScriptContent();
            }
            catch (IOException ex) {
                throw new ScheduleIteratorException(ex, iterState);
            }

            // Manual scripts supply their own VCI files; they are loaded here and renamed so they
            // can be written next to the script.
            fetchVciMsgsFromScriptAndRenameThem(iterState);

        }
        else {
            updateUsers();
        }

    }

    /**
     * Copies the script line by line. Each line that references a quoted .vci file has the file
     * loaded as a VciRequest (path as written), is kept as a comment, and is rewritten to point at
     * the renamed copy in the VCI directory. Example: setWidar('setups/x.vci') becomes
     * setWidar('<vci dir>ABC_sb42_3_x.vci').
     */
    private void fetchVciMsgsFromScriptAndRenameThem(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {

        final StringWriter modifiedScript = new StringWriter(script.length());
        final BufferedReader python = new BufferedReader(new StringReader(script.toString()));
        String line;
        int filesFound = 0;

        try {

            JaxbUtility ju = JaxbUtility.getSharedInstance();
            Schema schema = VciJaxbUtil.getVciRequestSchema();
            while ((line=python.readLine()) != null) {

                final String[] vciFileLine = extractVciFileName(line, iterState);
                if (vciFileLine != null) {

                    final String vciFileName = vciFileLine[1];
                    VciRequest vciMsg = ju.xmlFileToObject(vciFileName, VciRequest.class, schema);
                    vciRequests.add(vciMsg);

                    final String newVciFileName = renameVciFile(vciFileName);
                    // Keys are running numbers such as "0001", so file names sort in the order the
                    // requests were added.
                    vciFileNames.put(numToText(++filesFound,4), newVciFileName);

                    modifiedScript.write(StringUtil.EOL);
                    modifiedScript.write("# VCI FILE RENAMED.  NEXT LINE SHOWS ORIGINAL FORM.");
                    modifiedScript.write(StringUtil.EOL);
                    modifiedScript.write("# ");
                    modifiedScript.write(line);
                    modifiedScript.write(StringUtil.EOL);
                    modifiedScript.write(getLeadingWhitespace(line));
                    modifiedScript.write(vciFileLine[0]);
                    modifiedScript.write("\'");
                    modifiedScript.write(getVciDirectoryName());
                    modifiedScript.write(newVciFileName);
                    modifiedScript.write("\'");

                    // A third piece holds the text after the closing quote, such as ")".
                    if (vciFileLine.length > 2)
                        modifiedScript.write(vciFileLine[2]);

                    modifiedScript.write(StringUtil.EOL);

                }
                else {
                    modifiedScript.write(line);
                    modifiedScript.write(StringUtil.EOL);
                }

            }

            script = new StringBuilder(modifiedScript.getBuffer());

        }
        catch(IOException ioEx) {
            LOG.error("Trying to find refs to VCI files but could not read script.", ioEx);
            throw new ScheduleIteratorException(ioEx, iterState);

        }
        catch(ScheduleIteratorException | JAXBException | XMLStreamException ex) {
            LOG.error("Trying to find refs to VCI files but had problems.", ex);
            throw new ScheduleIteratorException(ex, iterState);

        }
        finally {
            try { python.close(); } catch (IOException ex) { LOG.warn("Trouble closing script reader.", ex); }
        }

    }

    // Returns null if no VCI file reference exists on this line.  The text that
    // precedes the opening quote is returned in the first String.
    private String[] extractVciFileName(final String scriptLine, final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {

        String[] results = null;

        int index            = scriptLine.lastIndexOf(".vci");
        if (index == -1)
            index            = scriptLine.lastIndexOf(".VCI");

        if (index != -1 && index + ".vci".length() < scriptLine.length()) {

            final char nextChar = scriptLine.charAt(index+".vci".length());

            if (nextChar == '\'' || nextChar == '\"') {

                final String[] pieces = scriptLine.split(Character.toString(nextChar));

                if (pieces.length == 3 || pieces.length == 2) {
                    results = pieces;
                }
                else {
                    final String msg = "Expected 2 or 3 parts after tokenizing VCI file line: " + scriptLine;
                    LOG.error(msg);
                    throw new ScheduleIteratorException(msg, iterState);
                }
                
            }
        }

        return results;

    }

    /**
     * Keeps only the base name, so "setups/x.vci" becomes "ABC_sb42_3_x.vci".
     */
    private String renameVciFile(final String oldName) {

        final File f = new File(oldName);
        return makeFileNamePref() + "_" + f.getName();

    }

    /**
     * Resets the lookup counters, then resolves the PI, the contact author and every coauthor who
     * receives e-mail. A null coauthor is logged and skipped.
     */
    private void updateUsers() {

        // Null user provider means no user information can be read.
        if (userProvider == null) {
            LOG.warn(new StringBuilder("Project ").append(projectCode).append(", SB ").append(sbId).append(": ")
                     .append("EvlaScriptBuilder has a NULL UserProvider so the script will contain no user contact information.")
                     .toString());
        }

        failedUserLookups = 0;
        goodUserLookups   = 0;
        principalInvestigator = getUser(project.getPrincipalInvestigator());
        contactAuthor = getUser(project.getContactAuthor());

        // Add the interested CoAuthors (if any).
        for (final ProjectAuthor pa : project.getCoauthors()) {

            if (pa != null) {

                if (pa.getReceivesEmail())
                    interestedCoauthors.add(getUser(pa));

            }
            else {
                LOG.error("Project " + projectCode + " has a NULL coauthor.");
            }

        }

    }

    /**
     * Shared by getUser to stop asking the provider after repeated failures, and read by
     * insertCommentsToOperator to explain missing user data.
     */
    private int failedUserLookups;
    private int goodUserLookups;

    /**
     * Returns null for a null author. Lookups continue while any has succeeded or at most two have
     * failed: after three failures with no success, later authors get placeholders without asking
     * the provider. Those still count as failures when a provider exists.
     */
    private User getUser(final ProjectAuthor pa) {

        User user = null;

        if (pa != null) {

            Exception exception = null;
            final Long userId = pa.getGlobalId();

            try {
                if (userProvider != null
                    && (goodUserLookups > 0 || failedUserLookups <= 2)) // stop looking up after repeated failures
                    user = userProvider.getUserByGlobalId(userId);
            }
            catch (UserProviderException | LoginException ex) {
                exception = ex;
            }

            if (user == null) {

                if (userProvider != null)
                    ++failedUserLookups;

                user = makePartialUser(userId, exception);
            }
            else
                ++goodUserLookups;

        }

        return user;

    }

    private User makePartialUser(final Long globalId, final Exception ex) {

        final User u = new User();
        u.setGlobalId(Long.toString(globalId));

        final UserType.Name userName = new UserType.Name();
        userName.setFirstName("Could");
        userName.setLastName("Not Find");
        u.setName(userName);

        if (userProvider != null) {
            final String msg = new StringBuilder()
                .append("Project ").append(projectCode).append(", SB ").append(sbId).append(": ")
                .append("Could not find user with global ID ").append(globalId)
                .toString();
            if (ex == null)
                LOG.warn(msg);
            else
                LOG.warn(msg, ex);
        }

        return u;
    }

    /**
     * Must be the last call of a run. Finished output is assembled for the block type, files are
     * written only when writeFiles is set (a failure aborts the run), and per-run data is cleared
     * afterwards.
     */
    @Override
    public void afterIterating(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {


        if (resourceReport.isPresent()) {
            resourceReport.get().afterIterating(iterState);
        }

        if (sb.isNormal()) {
            afterIteratingNormal(iterState);
        }
        else {
            afterIteratingManual(iterState);
        }

        if (writeFiles) {
            if(!writeFiles())
                throw new ScheduleIteratorException("Problem writing files.  Call getFileWritingProblems() for details.", iterState);
        }  else {
            fileWritingProblems.clear();
        }

        // Runs after any writing, because writing needs the finished scripts; the file name fields
        // survive the clear.
        clearIntermediateValues(); // clear references to transient data

    }

    /**
     * Text left after the last subarray loop, or the whole body when there is none, becomes the
     * last entry. The header is then built with insert(0, …) calls, so it reads from encoding line
     * and project info down through GENERAL, intents, LO/IF, VCI, Mark5, sources, ephemerides and
     * models to the scan header. Every subarray body gets the same header.
     */
    private void afterIteratingNormal(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {

        if (!(script.toString().isEmpty())) {
            scripts.add(script.toString());
            script = new StringBuilder();
        }
        
        insertScanHeader();
        insertInterferometerModels();
        insertEphemerisTables();
        insertSrcVars();
        insertMark5Vars();
        insertVciFileVars();
        insertLoIfSetups();
        insertSchedBlockHeader(iterState);

        String progName = "SSS";
        if (!nameOfCallingProgram.equalsIgnoreCase("Unknown"))
          progName = nameOfCallingProgram;
        // Written between the include files and GENERAL because sections inserted later land above
        // it.
        script.insert(0, StringUtil.EOL + "programName = \'" + progName + "\'" + StringUtil.EOL);
    
        insertIncludeFiles();
        insertImports();
        insertSoftwareInfo(iterState);
        insertUserInfo();
        insertCommentsToOperator(iterState);
        insertSchedBlockInfo(iterState);
        insertProgBlockInfo();
        insertProjectInfo();
        insertEncoding();

        for (int i = 0; i < scripts.size(); ++i) {
            scripts.set(i, script+scripts.get(i));
        }

    }

    /**
     * Adds the DB-ID intents, a marker line, and the SB, PB and project info, with the manual
     * header on top; no other sections are built for manual scripts.
     */
    private void afterIteratingManual(final ObservationIteratorState iterState)
        throws ScheduleIteratorException
    {

        injectIntents(iterState);
        script.insert(0, StringUtil.EOL
                      + "# ***** ORIGINAL SCRIPT (with some code injection) BEGINS AFTER THIS LINE *****"
                      + StringUtil.EOL + StringUtil.EOL + StringUtil.EOL);
        insertSchedBlockInfo(iterState);
        insertProgBlockInfo();
        insertProjectInfo();
        insertManualHeader();

    }

    /**
     * Adds a termination scan so the user's last scan runs its full time. Its source is marked as
     * srcLAST with a suppressData intention. Because createSource shifts the flags, the prev*
     * values now describe the user's last scan, which decides whether the default model must be
     * restored first.
     */
    private void appendBogusScan(final ObservationIteratorState iterState, final String indent)
            throws ScheduleIteratorException
        {

            if(iterState.getCurrentScan() == null)
                return;

            script.append(indent).append("# Bogus Termination Scan (to ensure the user's last scan gets its full time).").append(StringUtil.EOL);
            script.append(indent).append("myPrint('Setting up termination source.')").append(StringUtil.EOL);
            script.append(indent).append("intentionEnd = Intention()").append(StringUtil.EOL);
            script.append(makeDbIdIntents(indent,"intentionEnd"));
            script.append(indent).append("intentionEnd.addIntent('suppressData=\"true\"')").append(StringUtil.EOL);
            
            final String srcVar = createSource(iterState,BOGUS);

            script.append(indent).append(srcVar).append(".setIntention(intentionEnd)").append(StringUtil.EOL);
            script.append(indent).append("subarray.setSource(").append(srcVar).append(')').append(StringUtil.EOL);
            
            if (prevSrcWasPlanet || prevSrcWasPoly || prevSrcWasEphem || prevScanWasStationary) {
                script.append(indent).append("subarray.restoreInterferometerModel()").append(StringUtil.EOL);
            }

            // After holography, startTime has already been advanced by holography(), so the
            // termination scan is executed at startTime alone.
            final String execEnd = prevScanWasHolo ? ")"  // fixed duration Scan
                                                   : " + scanDur)"; // simple (duration-embedded) Scan

            script.append(indent).append("subarray.execute(startTime").append(execEnd).append(StringUtil.EOL);

        }
    
    /**
     * Writes the PI, the contact author and a coauthor table whose ID column is right-aligned,
     * with at least two spaces between the ID, name and phone columns.
     */
    private void insertUserInfo() {

        final StringBuilder buff = new StringBuilder();

        buff.append(StringUtil.EOL);
        buff.append("# PRINCIPAL INVESTIGATOR").append(StringUtil.EOL);
        if (principalInvestigator != null) { 
            appendContactInfo(buff,principalInvestigator);
        }
        else {
            buff.append("#   [None Provided]").append(StringUtil.EOL);
        }

        buff.append(StringUtil.EOL);
        buff.append("# CONTACT AUTHOR").append(StringUtil.EOL);
        if (contactAuthor != null) { 
            appendContactInfo(buff,contactAuthor);
        }
        else {
            buff.append("#   [None Provided]").append(StringUtil.EOL);
        }

        buff.append(StringUtil.EOL);
        buff.append("# INTERESTED COAUTHORS").append(StringUtil.EOL);

        int coauthCount = interestedCoauthors.size();
        if (coauthCount > 0) {

            final String[] ids    = new String[coauthCount];
            final String[] names  = new String[coauthCount];
            final String[] phones = new String[coauthCount];
            final String[] emails = new String[coauthCount];
            int idLong    = 0;
            int nameLong  = 0;
            int phoneLong = 0;

            for (int i = 0; i < coauthCount; ++i) {

                final User   ca    = interestedCoauthors.get(i); 
                final String id    = toCommentText(ca.getGlobalId()) + "  ";
                final String name  = toCommentText(ca.getFormalName());
                final String phone = toCommentText(ca.getDefaultPhoneNumber());
                final String email = toCommentText(ca.getDefaultEmail());

                if (id.length()    > idLong)    idLong    = id.length();
                if (name.length()  > nameLong)  nameLong  = name.length();
                if (phone.length() > phoneLong) phoneLong = phone.length();

                ids[i] = id;
                names[i] = name;
                phones[i] = phone;
                emails[i] = email;

            }

            for (int i = 0; i < coauthCount; ++i) {

                buff.append("#   ");
                padBegAndAppend(buff, ids[i], idLong);
                appendAndPadEnd(buff, names[i], nameLong + 1);
                appendAndPadEnd(buff, phones[i], phoneLong + 1);
                buff.append(emails[i]).append(StringUtil.EOL);

            }

        }
        else
            buff.append("#   [None Provided]").append(StringUtil.EOL);

        script.insert(0,buff.toString());

    }

    /**
     * Adds width minus length spaces before s, so shorter IDs line up on the right.
     */
    private void padBegAndAppend(final StringBuilder buff, final String s, final int width) {
        for (int p = s.length(); p < width; ++p) buff.append(' ');
        buff.append(s);
    }

    /**
     * The loop runs through width inclusive, so with width = longest+1 the longest entry is
     * followed by two spaces.
     */
    private void appendAndPadEnd(final StringBuilder buff, final String s, final int width) {
        buff.append(s);
        for (int p = s.length(); p <= width; ++p) buff.append(' ');
    }

    /**
     * The affiliation line is written only when a default affiliation exists; the name, phone,
     * e-mail and global ID lines are always written.
     */
    private void appendContactInfo(final StringBuilder buff, final User user) {

        buff.append("#   ").append(toCommentText(user.getFormalName())).append(StringUtil.EOL);
        if (user.getAffiliationInfo() != null
            && user.getAffiliationInfo().getDefaultAffiliation() != null)
        {
            buff.append("#   ").append(toCommentText(user.getAffiliationInfo().getDefaultAffiliation().getFormalName())).append(StringUtil.EOL);
        }
        buff.append("#   ").append(toCommentText(user.getDefaultPhoneNumber())).append(StringUtil.EOL);
        buff.append("#   ").append(toCommentText(user.getDefaultEmail())).append(StringUtil.EOL);
        buff.append("#   Global ID ").append(toCommentText(user.getGlobalId())).append(StringUtil.EOL);
        
    }

    // For every occurence of a line with an "Intention", add the ID's after the line.
    private void injectIntents(final ObservationIteratorState iterState) throws ScheduleIteratorException {

        final StringWriter modifiedScript = new StringWriter(script.length());
        final BufferedReader python = new BufferedReader(new StringReader(script.toString()));
        String line;
        boolean foundIntention = false;

        try {

            while ((line=python.readLine()) != null) {

                modifiedScript.write(line);
                modifiedScript.write(StringUtil.EOL);

                if (!line.startsWith("#") && (line.contains("Intention()") || line.contains("new Intention"))) {
                    foundIntention = true;
                    String indentation = getLeadingWhitespace(line);
                    String varName = line.split("=")[0].trim();
                    modifiedScript.write("# CODE INJECTION BEGIN" + StringUtil.EOL);
                    modifiedScript.write(makeDbIdIntents(indentation,varName));
                    modifiedScript.write("# CODE INJECTION END" + StringUtil.EOL);
                    modifiedScript.write(StringUtil.EOL);
                }

            }

            script = new StringBuilder(modifiedScript.getBuffer());

        }
        catch(IOException ex) {
            LOG.error("Problem injecting database IDs as intents.", ex);
            throw new ScheduleIteratorException(ex, iterState);
        }
        finally {
            try {
                modifiedScript.close();
                python.close();
            }
            catch (IOException ioEx) {
                LOG.warn("Problem closing reader or writer.", ioEx);
            }
        }

        if (!foundIntention) {
            LOG.error("Could not find Intention() object");
            throw new ScheduleIteratorException("Could not find Intention() object", iterState);
        }

    }

    // Return the chars that precede the first non-whitespace char
    private String getLeadingWhitespace(final String line) {
        int i = 0;
        while (Character.isWhitespace(line.charAt(i))) ++i;
        return (i == 0) ? "" : line.substring(0,i);
    }

    /**
     * Project and SB IDs are always written; the ExecBlockID only when an ID was configured.
     */
    private String makeDbIdIntents(final String pad, final String varName) {
        
        StringBuilder buff = new StringBuilder();
                
        buff.append(pad).append(varName).append(".addIntent('ProjectID',    '").append(project.getId()).append("')").append(StringUtil.EOL);
        buff.append(pad).append(varName).append(".addIntent('SBID',         '").append(sbId).append("')").append(StringUtil.EOL);
        if(execBlockId != null) {
          buff.append(pad).append(varName).append(".addIntent('ExecBlockID',  '").append(execBlockId).append("')").append(StringUtil.EOL);
        }
        
        return buff.toString();

    }

    /**
     * Records the program, its version, the creation time and the location the manual script came
     * from.
     */
    private void insertManualHeader() {

        final StringBuilder buff = new StringBuilder("# AUGMENTED MANUAL SCRIPT" + StringUtil.EOL);
        buff.append(StringUtil.EOL);
        buff.append("#   This script was created by hand then augmented by").append(StringUtil.EOL);
        buff.append("#   ").append(nameOfCallingProgram)
            .append(" version ").append(versionOfCallingProgram)
            .append(StringUtil.EOL);
        buff.append("#   at ").append(formatDateComment(new Date())).append(StringUtil.EOL);
        buff.append("#   This manual script was contained in").append(StringUtil.EOL);
        buff.append("#   ").append(((ManualSchedBlock)sb).getScriptLocation()).append(StringUtil.EOL);
        buff.append(StringUtil.EOL);

        script.insert(0,buff.toString());

    }

    /**
     * Inserted last so the coding declaration sits on the first line, where Python reads it.
     */
    private void insertEncoding() {

        final StringBuilder buff = new StringBuilder("# -*- coding: ");
        buff.append(CHAR_ENCODING.toLowerCase());
        buff.append(" -*-");
        buff.append(StringUtil.EOL).append(StringUtil.EOL);

        script.insert(0,buff.toString());

    }
    
    /**
     * Project code, database ID and title, with line breaks flattened by toCommentText.
     */
    private void insertProjectInfo() {
    	
        final StringBuilder buff = new StringBuilder("# EVLA PROJECT ");
        buff.append(toCommentText(projectCode)).append(", DB ID ").append(project.getId()).append(StringUtil.EOL);
        buff.append("#   Title: ").append(toCommentText(project.getTitle())).append(StringUtil.EOL);
        
        script.insert(0,buff.toString());
        
    }

    /**
     * Lists the observation type, allocated sidereal hours to one decimal, and acceptable array
     * configurations.
     */
    private void insertProgBlockInfo() {
    	
        final StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append("# PROGRAM BLOCK ").append(toCommentText(pb.getName())).append(", DB ID ").append(pb.getId()).append(StringUtil.EOL);
        buff.append("#   Observation Type:     ").append(pb.getObservationType()).append(StringUtil.EOL);
        buff.append("#   Allocated Hours:      ").append(sUtil.formatNoScientificNotation(pb.getSiderealTimeAllocated().toUnits(TimeUnits.HOUR), 1, 1)).append(StringUtil.EOL);
        buff.append("#   Array Configurations: ").append(CollectionsUtility.toString(pb.getAcceptableConfigurations(),"","",", ","getHistoricalCode")).append(StringUtil.EOL);
        
        script.insert(0,buff.toString());
        
    }

    /**
     * Iteration number, date or LST constraints, duration, weather limits and receiver bands are
     * shown only for normal blocks; success and failure counts are shown for both kinds.
     */
    private void insertSchedBlockInfo(final ObservationIteratorState iterState) {

        final StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append("# SCHEDULING BLOCK ").append(toCommentText(sb.getName())).append(", DB ID ").append(sbId).append(StringUtil.EOL);

        final EnvironmentalConstraints constraint = sb.getEnvironmentalConstraints();
        final TimeDuration lstDur = LocalSiderealTime.solarToSidereal(iterState.getSchedBlockDuration());

        if(iterState.hasNormalSchedBlock()) {
            buff.append("#   Iteration:             ").append((sbCompletedCount + 1) + " of " + sb.getAuthorizedCount()).append(StringUtil.EOL);
        }

        buff.append("#   Successful Executions: ").append(sbCompletedCount).append(StringUtil.EOL);
        buff.append("#   Failed Executions:     ").append(sb.getAbortedCount()).append(StringUtil.EOL);

        if(iterState.hasNormalSchedBlock()) {
        	
            if (sb.getType().equals(SchedulingType.FIXED_DATE)) {
                buff.append("#   Fixed Date:            ").append(formatDateComment(sb.getFixedStartTime())).append(StringUtil.EOL);

            }
            else {

                buff.append("#   LST Start Range:     ");
                for (final TimeOfDayInterval lstStartRange : sb.getLstStartRanges()) {
                    buff.append("  ").append(lstStartRange);
                }
                buff.append(StringUtil.EOL);

            }

            buff.append("#   Approx LST Duration:   ").append(lstDur.convertTo(TimeUnits.HOUR).toString(1, 1)).append(StringUtil.EOL);
            buff.append("#   API Max:               ").append(constraint.getMaxAllowableApi()).append(StringUtil.EOL);
            buff.append("#   Wind Max:              ").append(constraint.getMaxAllowableWindSpeed()).append(StringUtil.EOL);
            
            final List<ReceiverBand> bands = sb.getReceiversNeeded();
            
            if(bands != null && bands.size() > 0) {
                buff.append("#   Receiver Bands Used:   ").append(CollectionsUtility.toString(bands,"","",", ","getDisplayName")).append(StringUtil.EOL);
            }
            
            if (resourceReport.isPresent()) {

                String resourceDetails = resourceReport.get().toString();
                final String COMMENT = "#   ";
                buff.append("#   ");
                String lineReturnThenComment = StringUtil.EOL + "#   " + INDENT;
                // Each line break in the report is followed by a comment prefix and two extra
                // spaces, keeping the multi-line report inside the comment block.
                resourceDetails = resourceDetails.replaceAll(StringUtil.EOL, lineReturnThenComment);
                buff.append(resourceDetails);

            }
            else if (bands == null || bands.size() == 0) {
                buff.append("#   Reciever Bands Used:   [not available]").append(StringUtil.EOL);
            }
            

        }

        script.insert(0,buff.toString());

    }

    /**
     * Reached only for normal blocks, since it reads the normal scheduling block. Up to four
     * messages are written: user comments, the slew warning, missing user data and sacrificed
     * subbands. A lone "#" line separates each from the one before, and "[None Provided]" appears
     * when none applies.
     */
    private void insertCommentsToOperator(final ObservationIteratorState iterState) {

        final StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append("# COMMENTS TO OPERATOR").append(StringUtil.EOL);

        String userComments = formatComments(iterState.getNormalSchedBlock().getCommentsToOperator());
        final boolean haveUserComments  = userComments != null && !userComments.isEmpty();
        final boolean needSlewComment   = iterState.foundTimeOnSourceScan() && isDynamic;
        final boolean needUserProviderComment
            = userProvider == null || failedUserLookups > 2;
        final boolean sacrifiedSubband  = sacrifiedSubbands.size() > 0;

        int commentCount = 0;

        if (haveUserComments) {
            buff.append(userComments);
            ++commentCount;
        }

        if (needSlewComment) {
            appendBadSlewComments(buff, commentCount++ > 0);
        }

        if (needUserProviderComment) {
            appendNoUserInfo(buff, commentCount++ > 0);
        }

        if (sacrifiedSubband) {
            appendSacrificedSubbandMsg(buff, commentCount++ > 0);
        }

        if (commentCount == 0)
            buff.append("#   [None Provided]").append(StringUtil.EOL);

        script.insert(0, buff.toString());

    }

    // Appends '#   ' after each line break
    private String formatComments(String comments) {

        if (!comments.isEmpty()) {
            comments = comments.replaceAll("\r\n|\r|\n", StringUtil.EOL + "#   ");
            if (comments.endsWith("#"))
                comments = comments.substring(0, comments.length() - 1);
            comments = "#   " + comments;
            if (!comments.endsWith(StringUtil.EOL))
                comments += StringUtil.EOL;
        }

        return comments;

    }

    private void appendBadSlewComments(final StringBuilder buff, final boolean putNewLine) {

        if (putNewLine) {
            buff.append('#').append(StringUtil.EOL);
        }

        buff.append("#  FROM SYSTEM: This script has one or more scans with a time-on-source duration")
            .append(StringUtil.EOL)
            .append("#               but was configured to start an unspecified time.  This means the")
            .append(StringUtil.EOL)
            .append("#               calculated slew times may not be appropriate for the current LST.")
            .append(StringUtil.EOL);

    }

    /**
     * The provider case quotes the PI's global ID so the operator has at least that.
     */
    private void appendNoUserInfo(final StringBuilder buff, final boolean putNewLine) {

        if (putNewLine) {
            buff.append('#').append(StringUtil.EOL);
        }

        if (userProvider == null) {

            buff.append("#  FROM SYSTEM: The software did not furnish a 'UserProvider' to the script generation")
                .append(StringUtil.EOL)
                .append("#               logic.  This means there will be no contact information for the PI and")
                .append(StringUtil.EOL)
                .append("#               coauthors in this script.  The PI's Global User ID is ")
                .append(project.getPrincipalInvestigator().getGlobalId())
                .append('.')
                .append(StringUtil.EOL);

        }
        else if (failedUserLookups > 2) {

            buff.append("#  FROM SYSTEM: There were several failures looking up users.").append(StringUtil.EOL)
                .append("#               This could mean the users.observatory.example site is down.").append(StringUtil.EOL)
                .append("#               This script should at least show the global IDs of these users.").append(StringUtil.EOL)
                .append("#               You may use this script without the user information.").append(StringUtil.EOL);

        }

    }

    /**
     * Indent unit for the run/skip blocks and the report re-indentation; indentEphemData uses its
     * own local copy.
     */
    private static final String INDENT = "  "; // two spaces

    /**
     * Lists every scan whose VCI message lost subbands, with the BlBP count available when the
     * script was built. The scan number shown is the iterator's, which does not include
     * manufactured slew scans.
     */
    private void appendSacrificedSubbandMsg(final StringBuilder buff,
                                            final boolean putNewLine)
    {

        if (putNewLine) {
            buff.append('#').append(StringUtil.EOL);
        }

        final String indent = "#               ";
        buff.append("#  FROM SYSTEM: This script has one or more scans that requested more baseline board pairs")
            .append(StringUtil.EOL)
            .append(indent).append("(BlBPs) than were available (").append(blbpsAvailable)
            .append(") at the time.").append(StringUtil.EOL)
            .append(indent).append("The following is a list of those scans and the number of subbands sacrificed.")
            .append(StringUtil.EOL);

        for (final SacrificedSubband ss : sacrifiedSubbands) {

            buff.append(indent)
                .append(numToText(ss.iterState.getCurrentScanNumber(),scanCountDigits))
                .append(" (").append(toCommentText(ss.iterState.getCurrentScan().getName())).append(")")
                .append(" - ").append(ss.count)
                .append(StringUtil.EOL);

        }

    }

    /**
     * Records program and library versions, the BlBP data source, the assumed starting az/el
     * rounded to whole degrees, the assumed start time and the creation time.
     */
    private void insertSoftwareInfo(final ObservationIteratorState iterState) {

        final StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append("# SOFTWARE INFORMATION").append(StringUtil.EOL);
        buff.append("#   Created by Program:           ").append(nameOfCallingProgram);
        buff.append(" version ").append(versionOfCallingProgram).append(StringUtil.EOL);
        buff.append("#   SSS Model Version:            ").append(ModelUtility.getVersion()).append(StringUtil.EOL);
        buff.append("#   WIDAR Library Version:        ").append(ModelUtility.getWidarVersion()).append(StringUtil.EOL);
        buff.append("#   WIDAR BlBP Status Provider:   ").append(blbpStatusProvider.getDataSource()).append(StringUtil.EOL);
        buff.append(StringUtil.EOL);
        buff.append("# MODEL-TO-SCRIPT INITIAL CONDITIONS").append(StringUtil.EOL);
        buff.append("#   Assumed Telescope Pointing (degrees):")
            .append("  AZ ").append(sUtil.formatNoScientificNotation(initAzimuth.toUnits(ArcUnits.DEGREE), 0, 0))
            .append(", EL ").append(sUtil.formatNoScientificNotation(initElevation.toUnits(ArcUnits.DEGREE), 0, 0))
            .append(StringUtil.EOL);
        buff.append("#   Assumed Script Start: ").append(formatDateComment(iterState.getSchedBlockStart())).append(StringUtil.EOL);
        buff.append("#   This File Created at: ").append(formatDateComment(new Date())).append(StringUtil.EOL);
        
        script.insert(0,buff.toString());

    }

    /**
     * Formats in the JVM's default time zone, with "zzz" printing the zone's short name.
     */
    private final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");

    // Format is yyyy-MM-dd HH:mm:ss [TIME ZONE] (<Day #> LST <LST>, MJD <MJD(days)>)
    private String formatDateComment(final Date d) {

        if (d == null)
            return "NULL";

        StringBuilder buff = new StringBuilder();

        buff.append(DATE_FORMATTER.format(d)).append(" (");

        tempLst.setSolarTime(d);

        buff.append(tempLst.getDayNumber()).append(" LST ");
        buff.append(tempLst.toTimeOfDay().toString(0, 0));

        // MJD(days) shows the Modified Julian Date in days.
        buff
            .append(", MJD ")
            .append(sUtil.formatNoScientificNotation(tempJd.set(d).modifiedValue(), 8, 8));

        buff.append(')');

        return buff.toString();

    }

    /**
     * @param s the iteration state whose iteration duration is written into the script
     */
    public void insertCreationDuration(final ScheduleIteratorState s) {

        final String newLine = "#   Approx Time to Create Script: "
            + s.getIterationDuration().toString(":", 0, 0)
            + StringUtil.EOL;

        int i = script.indexOf("WIDAR Library Version");
        i = script.indexOf(StringUtil.EOL, i);
        script.insert(i + StringUtil.EOL.length(), newLine);

    }

    /**
     * The math import is always written; the others are added when the matching feature was used
     * anywhere in the run.
     */
    private void insertImports() {
    	
        final StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append("from math import cos, sin, asin, pi, fabs").append(StringUtil.EOL);
        
        if (sbUsesRecorder)
            buff.append("from edu.lorvero.evla.observe import Mark5C").append(StringUtil.EOL);
        
        if (foundPtgScan)
            buff.append("from edu.lorvero.evla.observe import RefPointingAgent").append(StringUtil.EOL);
        
        if (foundStationaryScan)
            buff.append("from edu.lorvero.evla.observe import AzElInterferometerModel").append(StringUtil.EOL);
        
        if (foundPlanet)
            buff.append("from edu.lorvero.evla.observe.calc import PlanetInterferometerModel").append(StringUtil.EOL);
        
        if (foundPolynomial || foundEphemeris)
            buff.append("from edu.lorvero.evla.observe.calc import PolynomialInterferometerModel").append(StringUtil.EOL);

        script.insert(0,buff.toString());

    }

    /**
     * printers.py and 3bit-support.py are always included. Pointing and holography share the
     * raster and pointing helpers, and ephemeris sources add the position-fitting helper.
     */
    private void insertIncludeFiles() {

        final StringBuilder buff = new StringBuilder(StringUtil.EOL);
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

        buff.append("execfile('").append(includeFileDirName).append("3bit-support.py')").append(StringUtil.EOL);

        
        if (foundEphemeris) {
        buff.append("execfile('").append(includeFileDirName).append("fit_planet_position.py')").append(StringUtil.EOL);
          
        }
        

        script.insert(0,buff.toString());

    }
    
    /**
     * For each table, in scan-number order, writes time (MJD), ra, dec (radians) and dist (AU)
     * lists, five values per line. It then fits them into ephemNNN over the scheduling block.
     * Example: seven entries start new lines before the first and sixth values.
     */
    private void insertEphemerisTables() {

        if (foundEphemeris) {

            final StringBuilder buff = new StringBuilder(StringUtil.EOL);

            buff.append(StringUtil.EOL);
            buff.append(BLOCK_SEPARATOR).append("# EPHEMERIS TABLES").append(StringUtil.EOL).append(BLOCK_SEPARATOR);
            buff.append(StringUtil.EOL);
            // Passed as the fit tolerance to fit_planet_positions.
            buff.append("ephemArcSecTolerance = 0.01").append(StringUtil.EOL);

            final JulianDate jd = new JulianDate();

            for (final Map.Entry<String,EphemerisTable> mapEntry : ephemTables.entrySet()) {

                final StringBuilder timeBuff = new StringBuilder("time = [");
                final StringBuilder raBuff   = new StringBuilder("ra = [");
                final StringBuilder decBuff  = new StringBuilder("dec = [");
                final StringBuilder distBuff = new StringBuilder("dist = [");

                int i = 0;
                for (EphemerisTableEntry etEntry : mapEntry.getValue().getEntries()) {

                    if (i++ % 5 == 0) {
                        indentEphemData(timeBuff, raBuff, decBuff, distBuff);
                    }

                    jd.set(etEntry.getTime());
                    appendEphemData(timeBuff, jd.modifiedValue());
                    appendEphemData(raBuff, etEntry.getLongitude().toUnits(ArcUnits.RADIAN));
                    appendEphemData(decBuff, etEntry.getLatitude().toUnits(ArcUnits.RADIAN));
                    appendEphemData(distBuff, etEntry.getDistance().toUnits(DistanceUnits.ASTRONOMICAL_UNIT));

                }

                finishEphemData(timeBuff, raBuff, decBuff, distBuff);

                buff.append(StringUtil.EOL);
                buff.append(timeBuff).append(raBuff).append(decBuff).append(distBuff);
                buff.append(StringUtil.EOL);
                buff.append("ephem").append(mapEntry.getKey())
                    .append(" = fit_planet_positions(time, ra, dec, dist, schedBlockStart, schedBlockEnd, ephemArcSecTolerance)")
                    .append(StringUtil.EOL);
                buff.append(StringUtil.EOL);

            }

            script.insert(0,buff.toString());
        }

    }

    /**
     * Each value is written with 16 significant digits and a trailing ", ", which finishEphemData
     * trims.
     */
    private void appendEphemData(final StringBuilder buffer, final BigDecimal value) {
        final String SEP = ", ";
        buffer.append(MathUtil.setSignificantDigits(value, 16)).append(SEP);
    }
    
    private void indentEphemData(final StringBuilder... buffer) {

        final String INDENT = "  ";
        for (final StringBuilder b : buffer)
            b.append(StringUtil.EOL).append(INDENT);

    }

    /**
     * Removes the comma left by the last value and closes the list; each buffer must hold at least
     * one value.
     */
    private void finishEphemData(final StringBuilder... buffer) {

        for (final StringBuilder b : buffer) {
            final int lastCommaIndex = b.lastIndexOf(",");
            b.delete(lastCommaIndex,lastCommaIndex+1);
            b.append("]").append(StringUtil.EOL);
        }

    }

    /**
     * Model definitions are written only when some scan needed them. Each polynomial model is
     * preceded by its own ra/dec/dist/refTime assignments, so those Python names are redefined
     * before every constructor. Ephemeris models take elements 1 to 4 of the fitted ephemNNN
     * result.
     */
    private void insertInterferometerModels() {
        
        if (foundPlanet || foundPolynomial || foundEphemeris || foundStationaryScan ) {
        	
            final StringBuilder buff = new StringBuilder(StringUtil.EOL);
            
            buff.append(StringUtil.EOL);
            buff.append(BLOCK_SEPARATOR).append("# INTERFEROMETER MODELS").append(StringUtil.EOL).append(BLOCK_SEPARATOR);
            buff.append(StringUtil.EOL);
            
            if (foundPlanet) {
                for (final String key : planetModelVars.keySet()) {
                    buff.append(planetModelVars.get(key)).append(" = PlanetInterferometerModel(\"").append(key).append("\")").append(StringUtil.EOL);
                }
                buff.append(StringUtil.EOL);
            }

            if (foundPolynomial) {

        		// The data was made to look like this:
                // ra = [-1.4507176587623807, 0.000103121853560695, 0.0, 0.0]
                // dec = [0.012145201114269883, -9.487144865501321e-06, 0.0, 0.0]
                // dist = [1.015926353928358, 1.5612769221746995e-09, 0.0, 0.0]
                // refTime = 56393.0
        		//
        		// The data are the keys and the var names the values, so reverse
        		// the mapping to sort on the var names.
                final SortedMap<String,String> variables = new TreeMap<String,String>();
                // Swaps key and value so the models are written in variable-name order, which is
                // scan order.
                for (final Map.Entry<String,String> entry : polyPosRaDecDist.entrySet()) {
                    variables.put(entry.getValue(),entry.getKey());
                }

                for (final Map.Entry<String,String> scriptVar : variables.entrySet()) {
                    
                    buff.append(scriptVar.getValue());
                    buff.append(scriptVar.getKey());
                    buff.append(" = PolynomialInterferometerModel(refTime, ra, dec, dist)").append(StringUtil.EOL);
                    buff.append(StringUtil.EOL);
                }

            }

            if (foundEphemeris) {

                for (final String scanNum : ephemTables.keySet()) {

                    buff.append("polyFromEphem").append(scanNum);
                    buff.append(" = PolynomialInterferometerModel(");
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

            script.insert(0,buff.toString());

        }
        
    }

    /**
     * Builds the shared intents object with project code, observer name, SB type, DB IDs and the
     * block's start and end as Date.toString text. Names go in triple quotes after toPyText
     * escaping.
     */
    private void insertIntents(final Date blockStart, final Date blockEnd) {

        final StringBuilder buff = new StringBuilder(StringUtil.EOL);
        
        buff.append("intents = Intention()").append(StringUtil.EOL);
        buff.append("intents.addIntent('ObsCode',      \"\"\"").append(toPyText(projectCode)).append("\"\"\")").append(StringUtil.EOL);
        final String observerName = principalInvestigator != null ? principalInvestigator.getFormalName() : "unknown";
        buff.append("intents.addIntent('ObserverName', \"\"\"").append(toPyText(observerName)).append("\"\"\")").append(StringUtil.EOL);
        buff.append("intents.addIntent('SBTYPE',       '").append(pb.getObservationType().getSdmText()).append("')").append(StringUtil.EOL);
        buff.append(makeDbIdIntents("","intents"));
        
    	buff.append("intents.addIntent('schedBlockStart','");
    	buff.append(blockStart.toString());
    	buff.append("')");
    	buff.append(StringUtil.EOL);
    	buff.append("intents.addIntent('schedBlockEnd','");
    	buff.append(blockEnd.toString());
    	buff.append("')");
    	buff.append(StringUtil.EOL);
    	
        script.insert(0,buff.toString());
        
    }

    /**
     * Writes each recorded source in variable order in three passes: constructor, name, then
     * intention. Names longer than 14 characters are cut, with the full name in a trailing
     * comment. srcLAST is skipped in the last pass because appendBogusScan gives it intentionEnd.
     */
    private void insertSrcVars() {
    	
        final StringBuilder buff = new StringBuilder(StringUtil.EOL);
        
        buff.append(StringUtil.EOL);
        buff.append(BLOCK_SEPARATOR).append("# SOURCES").append(StringUtil.EOL).append(BLOCK_SEPARATOR);
        buff.append(StringUtil.EOL);
        
        for (final String varName : srcNames.keySet()) {
            buff.append(varName).append(srcDefs.get(varName));
        }
        
        buff.append(StringUtil.EOL);
        
        for (final String varName : srcNames.keySet()) {
            String srcName = srcNames.get(varName);
            final boolean tooLong = srcName.length() > 14;
            
            if (tooLong)
                srcName = srcName.substring(0,14);
            
            buff.append(varName).append(".setName(\"").append(toPyText(srcName)).append("\")");
            if (tooLong)
                buff.append("   # Truncated from ").append(toCommentText(srcNames.get(varName)));
            buff.append(StringUtil.EOL);
        }
        
        buff.append(StringUtil.EOL);
        
        for (final String varName : srcNames.keySet()) {
            if (!varName.equals("srcLAST"))
                buff.append(varName).append(".setIntention(intents)").append(StringUtil.EOL);
        }
        
        script.insert(0,buff.toString());
        
    }

    /**
     * Splits each loIfVars key back into constructor and offset call. Both are written per
     * variable in sorted order, e.g. "loif003 = LoIfSetup(…)" then
     * "loif003.setWidarOffsetFreq(…)". It also writes the Count variables and loifPrev that the
     * run/skip test reads.
     */
    private void insertLoIfSetups() {

        final StringBuilder buff = new StringBuilder(StringUtil.EOL);
        
        buff.append(StringUtil.EOL);
        buff.append(BLOCK_SEPARATOR).append("# LO/IF SETUPS").append(StringUtil.EOL).append(BLOCK_SEPARATOR);

        if (found4BandResource) {
        	buff.append(StringUtil.EOL);
            buff.append(BB_OFFSET_4_BAND_VAR_NAME).append('=').append(BB_OFFSET_4_BAND_MHz_TEXT);
            buff.append(StringUtil.EOL);
        }

        final TreeMap<String,String> constructors = new TreeMap<String,String>();
        final TreeMap<String,String> widarOffsets = new TreeMap<String,String>();

        for (final Map.Entry<String,String> loifPieces : loIfVars.entrySet()) {
            final String[] rhs = loifPieces.getKey().split(":");
            constructors.put(loifPieces.getValue(), rhs[0]);
            widarOffsets.put(loifPieces.getValue(), rhs[1]);
        }

        List<String> varNames = new ArrayList<String>(loIfVars.values());
        Collections.sort(varNames);

        buff.append(StringUtil.EOL);
        for (final String varName : varNames) {
            buff.append(varName).append(" = ").append(constructors.get(varName));
        }
        
        buff.append(StringUtil.EOL);
        for (final String varName : varNames) {
            buff.append(varName).append('.').append(widarOffsets.get(varName));
        }
        
        buff.append(StringUtil.EOL);
        for (final String varName : varNames) {
            buff.append(varName).append("Count = 0").append(StringUtil.EOL);
        }
        
        buff.append(StringUtil.EOL);
        buff.append("loifPrev = None").append(StringUtil.EOL);
        
        script.insert(0,buff.toString());
        
    }

    /**
     * Written only when some scan records. Each duration is written in days with an approximate
     * second count, e.g. 0.03 days shows as 2592 s.
     */
    private void insertMark5Vars() {

        if (sbUsesRecorder) {
        	
            final StringBuilder buff = new StringBuilder(StringUtil.EOL);
            
            buff.append(StringUtil.EOL);
            buff.append(BLOCK_SEPARATOR).append("# VLBI MARK 5").append(StringUtil.EOL).append(BLOCK_SEPARATOR);
            buff.append(StringUtil.EOL);
            buff.append("recordDelaySeconds   = 5.0").append(StringUtil.EOL);
            buff.append("recordDelay          = recordDelaySeconds / 86400.0").append(StringUtil.EOL);
            buff.append("evlaVdifPacketLength = 5032").append(StringUtil.EOL);
            buff.append("mark5cPacketOffset   =   28").append(StringUtil.EOL);
            buff.append("vlbiAntennaName      = 'EA'").append(StringUtil.EOL);
            buff.append("vlbiExperimentName   = '").append(toPyText(projectCode)).append("'").append(StringUtil.EOL);

            buff.append(StringUtil.EOL);
            buff.append("recorder0 = Mark5C('1')").append(StringUtil.EOL);
            buff.append(StringUtil.EOL);

            buff.append("recorder0.setMode('Mark5B')").append(StringUtil.EOL);
            buff.append("recorder0.setPSNMode(0)").append(StringUtil.EOL);
            buff.append(StringUtil.EOL);

            final TimeDuration days = new TimeDuration("1", TimeUnits.DAY);
            for (final Map.Entry<String,BigDecimal> m5Duration : m5RecordDurs.entrySet()) {

                final BigDecimal mjdDur = m5Duration.getValue();
                days.setValue(mjdDur);
                buff.append(m5Duration.getKey()).append(" = ");
                buff.append(sUtil.formatNoScientificNotation(mjdDur, 1, 8));
                buff.append("   # Approx ");
                buff.append(sUtil.formatNoScientificNotation(days.toUnits(TimeUnits.SECOND), 0, 0));
                buff.append("s").append(StringUtil.EOL);

            }

            script.insert(0,buff.toString());

        }

    }

    /**
     * Writes the VCI directory and one quoted file name per variable. vciFilePrev starts empty so
     * the first run/skip test sees a change.
     */
    private void insertVciFileVars() {
    	
        final StringBuilder buff = new StringBuilder(StringUtil.EOL);
        
        buff.append(StringUtil.EOL);
        buff.append(BLOCK_SEPARATOR).append("# VCI FILES").append(StringUtil.EOL).append(BLOCK_SEPARATOR);
        buff.append(StringUtil.EOL);
        buff.append("vciDirectory = '").append(vciFileDirName).append("'").append(StringUtil.EOL);
        
        for (final String varName : vciFileNames.keySet()) {
            buff.append(StringUtil.EOL).append(varName).append(" = '").append(toPyText(vciFileNames.get(varName))).append("'");
        }
        
        buff.append(StringUtil.EOL).append(StringUtil.EOL);
        buff.append("vciFilePrev = ''").append(StringUtil.EOL);
        
        script.insert(0,buff.toString());
        
    }

    // Writes the general constants, the schedBlock start/end variables and the intents.
    private void insertSchedBlockHeader(final ObservationIteratorState iterState) {

        final StringBuilder buff = new StringBuilder(StringUtil.EOL);
        
        buff.append(StringUtil.EOL);
        buff.append(BLOCK_SEPARATOR).append("# GENERAL").append(StringUtil.EOL).append(BLOCK_SEPARATOR);
        buff.append(StringUtil.EOL);
        buff.append("SEC_PER_DAY    = 86400.0").append(StringUtil.EOL);
        buff.append("SIDEREAL2SOLAR = 0.99726956633").append(StringUtil.EOL);
        buff.append(StringUtil.EOL);
    	
    	if(isDynamic)
    	{
            buff.append("schedBlockStart    = array.time()").append(StringUtil.EOL);
            
    	} else {
    	
    		tempJd.set(iterState.getSchedBlockStart());
    		TimeOfDay utToD = tempJd.toTimeOfDayUtc();
    		
    	    buff.append("mjDay = ").append(tempJd.modifiedDayNumber()).append(StringUtil.EOL);
    		buff.append("utHr  = ").append(utToD.getHourOfDay()).append(StringUtil.EOL);
    		buff.append("utMin = ").append(utToD.getMinuteOfHour()).append(StringUtil.EOL);
    		buff.append("utSec = ").append(utToD.getSecondOfMinute().doubleValue()).append(StringUtil.EOL);
    	    buff.append(StringUtil.EOL);
    	    buff.append("mjFrac = (utSec + 60.0 * (utMin + 60.0 * utHr)) / SEC_PER_DAY").append(StringUtil.EOL);
    	    buff.append(StringUtil.EOL);
            buff.append("schedBlockStart    = mjDay + mjFrac").append(StringUtil.EOL);
    		
    	}

        buff.append("schedBlockDuration = ")
        	.append(MathUtil.setDecimalPlaces(iterState.getSchedBlockDuration().toUnits(TimeUnits.DAY), 11))
        	.append(StringUtil.EOL);
        buff.append("schedBlockEnd      = schedBlockStart + schedBlockDuration").append(StringUtil.EOL);

        // The intents are inserted first, so the GENERAL block inserted next lands above them.
        insertIntents(iterState.getSchedBlockStart(), iterState.getSchedBlockEnd());
        
        script.insert(0,buff.toString());
        
    }

    /**
     * refPtg is set to None only when a pointing scan exists. The recorder is attached before the
     * scan state and number are reset, and startTime begins at schedBlockStart.
     */
    private void insertScanHeader() {

        final StringBuilder buff = new StringBuilder(StringUtil.EOL);
        buff.append(StringUtil.EOL);
        buff.append(BLOCK_SEPARATOR).append("# SCANS").append(StringUtil.EOL).append(BLOCK_SEPARATOR);
        buff.append(StringUtil.EOL);
        
        if (foundPtgScan) {
            buff.append("refPtg = None").append(StringUtil.EOL).append(StringUtil.EOL);
        }

        if (sbUsesRecorder) {
            buff.append("subarray.setRecorder(recorder0)").append(StringUtil.EOL);
        }
        
        buff.append("subarray.useState(0)").append(StringUtil.EOL);
        buff.append("subarray.setScanNumber(0)").append(StringUtil.EOL);
        buff.append(StringUtil.EOL);
        buff.append("startTime = schedBlockStart").append(StringUtil.EOL);
        
        script.insert(0,buff.toString());
        
    }

    /**
     * Declare if any VCI messages and the python script should be written to disk.
     * @param write <code>true</code> to write <code>false</code> otherwise
     */
    public void setWriteFiles(final boolean write) {
        writeFiles = write;
    }

    /**
     * Keys are absolute file paths, or "[all vci files]" when the message count does not match.
     */
    private final TreeMap<String,Exception> fileWritingProblems = new TreeMap<String,Exception>();
    
    /**
     * @return a <i>clone</i> of the writing problems map.
     */
    public SortedMap<String,Exception> getFileWritingProblems() {
        return new TreeMap<String,Exception>(fileWritingProblems);
    }

    /**
     * May be called regardless of whether VCI messages and the python scripts
     * are being written automatically.<br/>
     * The file writing problems map is cleared before attempting the write operation.
     * 
     * @return <code>true</code> if VCI messages and the python script were 
     * successfully written to disk, <code>false</code> otherwise
     * (@see {@link #getFileWritingProblems()}.
     */
    public boolean writeFiles() {
        fileWritingProblems.clear();
        writeScripts();
        writeVci();
        return fileWritingProblems.isEmpty();
    }
    /**
     * Scripts are written into the VCI directory as "<prefix>_1.evla", "<prefix>_2.evla" and so
     * on, one per entry. getScripts adds the single buffer first when no subarray entries exist.
     */
    private void writeScripts() {
    	 for(int i = 0; i < getScripts().size(); i++) {
    		int index = i + 1;
            final File f = new File(getVciDirectoryName(), String.format(getSubarrayScriptFileName(), index));
            try (BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f),CHAR_ENCODING))) {
                fw.write(scripts.get(i));
            }
            catch (IOException ex) { // catch, log, and note the failed attempt
                fileWritingProblems.put(f.getAbsolutePath(), ex);
                LOG.error("Failed to write EVLA script " + f.getAbsolutePath(), ex);
            }
        }
    }
    /**
     * Each message goes to the VCI directory plus its sorted file name, in the configured
     * encoding.
     */
    private void writeVci() {
        SortedMap<String,StringBuilder> vciMsgs = getVciMessages();
        checkVciMsgCount(vciMsgs.size(), "getVciMessages().size()");
        
        // Write VCI files
        for (final Map.Entry<String,StringBuilder> e : vciMsgs.entrySet()) {
        	
        	File f = null;
        	
            // Write each file.

            f = new File(getVciDirectoryName()+e.getKey());
            try (BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f),CHAR_ENCODING))) {
                fw.write(e.getValue().toString());
            }
            catch (IOException ex) { // catch, log, and note the failed attempt
                fileWritingProblems.put(f.getAbsolutePath(), ex);
                LOG.error("Failed to write VCI file " + f.getAbsolutePath(), ex);
            }

        }

    } 

    
    /**
     * A mismatch between files and messages is recorded as a problem under "[all vci files]",
     * making writeFiles return false, but the files that exist are still written.
     */
    private void checkVciMsgCount(final int myCount, final String myMethod) {

        if (getVciMessageCount() != myCount) {

            final StringBuilder errMsg
                = new StringBuilder("Internal problem with EvlaScriptBuilder: ");
            errMsg.append("Conflicting information regarding VCI message count.  ");
            errMsg.append("getVciMessageCount() = ").append(getVciMessageCount());
            errMsg.append(", ").append(myMethod).append(" = ").append(myCount);
            fileWritingProblems.put("[all vci files]",
                                    new IllegalStateException(errMsg.toString()));
            LOG.error(errMsg.toString());
        }

    }

    public void setBlbpStatusProvider(final BlbpStatusProvider newProvider) {
        blbpStatusProvider = newProvider;
    }

    public void useIdealBlbpStatus() {
        setBlbpStatusProvider(new BlbpStatusAllGoodProvider());
    }

    public void useActualBlbpStatus() {
        setBlbpStatusProvider(new BlbpStatusFileBasedProvider());
    }

    private void updateAvailableBlbps() {
        // Only GOOD boards count toward the supply that createVciMessage trims configurations
        // against.
        blbpsAvailable = blbpStatusProvider.countBlbps(BlbpQuality.GOOD);
    }

    // Returns the current scan number, zero-padded to scanCountDigits digits.
    private String scanNumToText() {
        return numToText(scanNumber, scanCountDigits);
    }

    /**
     * The digit count comes from log10 (42 has 2), and zeros fill up to length, so 42 with length
     * 4 gives "0042". Numbers longer than length are not padded.
     */
    private static String numToText(final int num, final int length) {
        int digits = (1 + (int)Math.log10(num));
        final StringBuilder buff = new StringBuilder();
        for (int padding = (length - digits); padding > 0; --padding) {
            buff.append('0');
        }
        buff.append(num);
        return buff.toString();
    }

    // Escapes text for use inside a quoted python string literal.
    private static String toPyText(final String text) {
        return String.valueOf(text)
            .replace("\\", "\\\\")
            .replace("\'", "\\\'")
            .replace("\"", "\\\"")
            .replace("\r", "\\r")
            .replace("\n", "\\n");
    }

    // Keeps text on a single python comment line.
    private static String toCommentText(final Object text) {
        return String.valueOf(text).replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Example: [ea01, ea02] gives "['ea01', 'ea02']", and an empty list gives "[]".
     */
    private static String makePythonArray(final List<?> things) {

        final StringBuilder py = new StringBuilder("[");
        for (final Object thing : things) {
            py.append("\'").append(toPyText(thing.toString())).append("\', ");
        }

        final int len = py.length();
        if (len > 1)
            py.delete(py.length()-2,len);

        py.append(']');

        return py.toString();

    }

    /**
     * There can be two VCI requests for each Resource: one for the primary
     * backend and one for the pointing part of a holography scan.
     * @return the file name built from the activation ID, the subarray number and the optional suffix
     */
    private static String makeVciFileName(final VciRequest vciRequest, final int subarray, final String suffix) {
        return vciRequest.getSubArray().getActivationId() + "_" + subarray
            + (suffix.isEmpty() ? "" : "_" + suffix)
            + ".vci";
    }

    /**
     * Creates the python line that prints an operator message for the current scan.
     * 
     * @param slewSource <code>true</code> if the scan is the manufactured slew scan of an OTF mosaic
     * @return the myPrint(...) line
     */
    private static String createOperatorMessage(final ObservationIteratorState iterState, final boolean slewSource) {
        final Scan scan = iterState.getCurrentScan();

        String operatorMessage = "";

        if (!slewSource) {
            operatorMessage = (scan instanceof TippingScan)
                ? "Setting up tipping scan "
                : "Setting up source " + toPyText(iterState.getCurrentSource().getName()).replace("%", "%%") + " ";
        }
        else {
            operatorMessage = "Setting up slew source for following OTF line ";
        }

        if (!scan.getUseResourceOfPriorScan())
            operatorMessage += "at " + iterState.getCurrentReceiverBand().getDisplayName() + "-band ";
        else
            operatorMessage += "using previous hardware configuration ";

        operatorMessage += " [scan #%d].\' % (subarray.getScanNumber())";

        return "myPrint(\'" + operatorMessage + ")" + StringUtil.EOL;
    }

    // This method is used to write out the main scan or source-execution-logic part of the script.
    // If the current time is past the stop time, we skip the Scan.
    // No bogus termination scan follows the manufactured slew scan of an OTF mosaic.
    private void appendRunSkipTest(final ObservationIteratorState iterState, final boolean slewSource,
                                   final boolean lastScanOTF, final String executionText)
        throws ScheduleIteratorException
    {
    	

    	final String indent1 = INDENT;
    	final String indent2 = INDENT + INDENT;

        // Execute the line if we haven't passed the scan's stop time.
        script.append("if (startTime + scanDur > array.time()):").append(StringUtil.EOL);
        
        // The scan number is incremented only when the scan actually runs.
        script.append(indent1).append("subarray.scanNumberPlusPlus()").append(StringUtil.EOL);
        script.append(indent1).append(createOperatorMessage(iterState,slewSource));
        
        if(this.currScanHas3Bit) {
            final String loIfCountVar = mostRecentLoIfVar + "Count"; 

            // 3-bit scans set up the 3-bit samplers the first time an LO/IF setup is used.
            script.append(indent1).append("if (").append(loIfCountVar).append(" == 0):").append(StringUtil.EOL);
            script.append(indent2).append("setUp3bit(startTime, scanDur)").append(StringUtil.EOL);
            script.append(indent1).append("elif (").append('(').append(mostRecentLoIfVar).append(" is not loifPrev)")
                                  .append(" or ").append('(').append(mostRecentVciFileVar).append(" != vciFilePrev)")
                                  .append(" or ").append('(').append(loIfCountVar).append(" == 1)")
                                  .append("):").append(StringUtil.EOL);
            // Each line of the execution text is moved to the inner level, and the indent left
            // after its final line break is then deleted. The text must end with a line break for
            // this to work.
            script.append(indent2).append(executionText.replace(StringUtil.EOL, StringUtil.EOL+indent2));
            // Remove the indentation left after the last line
            script.delete(script.lastIndexOf(indent2), script.length());
            script.append(indent2).append("setUpRequantizers(startTime)").append(StringUtil.EOL);
            script.append(indent1).append("else: #repeated LoIf").append(StringUtil.EOL);
            script.append(indent2).append(executionText.replace(StringUtil.EOL, StringUtil.EOL+indent2));
            // Remove the indentation left after the last line
            script.delete(script.lastIndexOf(indent2), script.length());
        } else {
            final String loIfCountVar = mostRecentLoIfVar + "Count"; 

            // The requantizers are set up when the LO/IF setup or the VCI file changes.
            script.append(indent1).append("if (").append(loIfCountVar).append(" and ").append('(')
                                      .append('(').append(mostRecentLoIfVar).append(" is not loifPrev)")
                                      .append(" or ").append('(').append(mostRecentVciFileVar).append(" != vciFilePrev)")
                                      .append(" or ").append('(').append(loIfCountVar).append(" == 1)")
                                      .append(')')
                                   .append("):").append(StringUtil.EOL);

            script.append(indent2).append(executionText.replace(StringUtil.EOL, StringUtil.EOL+indent2));
            // Remove the indentation left after the last line
            script.delete(script.lastIndexOf(indent2), script.length());
            script.append(indent2).append("setUpRequantizers(startTime)").append(StringUtil.EOL);
            script.append(indent1).append("else: #repeated LoIf").append(StringUtil.EOL);
            script.append(indent2).append(executionText.replace(StringUtil.EOL, StringUtil.EOL+indent2));
            // Remove the indentation left after the last line
            script.delete(script.lastIndexOf(indent2), script.length());
        }

        // Counting uses and recording the previous LO/IF and VCI file lets the next scan's test
        // detect changes at run time.
        script.append(indent1).append(mostRecentLoIfVar).append("Count += 1").append(StringUtil.EOL);

		script.append(indent1).append("loifPrev    = ").append(mostRecentLoIfVar).append(StringUtil.EOL);
		script.append(indent1).append("vciFilePrev = ").append(mostRecentVciFileVar).append(StringUtil.EOL);

        // For the last scan the termination scan runs only if the scan itself ran. An OTF stripe
        // instead gets it after the skip branch, and a manufactured slew scan never gets one.
        if (iterState.isOnLastScan() && !lastScanOTF && !slewSource) {
        	
        	appendBogusScan(iterState, indent1);
        }

        script.append("else:").append(StringUtil.EOL);
        script.append(indent1).append("myPrint(\'*** Skipping scan (current time is after its stop time) ***\')").append(StringUtil.EOL);
        
        if(iterState.isOnLastScan() && lastScanOTF && !slewSource) {
        	
        	appendBogusScan(iterState, "");
        }
    }

    // Given a resource, use this visitor to count the subbands
    private static class SubbandCounter implements CorrelatorSubbandVisitor {

            private int count = 0;

            public boolean isDone() { return false; }

            public void visit(final CorrelatorSubband subband) { ++count; }

            public static int countSubbands(final Resource resource) {

                final TelescopeBackend backend = resource.getBackend(CorrelatorName.WIDAR);

                if (backend != null && backend instanceof EvlaWidarConfiguration) {

                    final SubbandCounter counter = new SubbandCounter();
                    ((EvlaWidarConfiguration)backend).host(counter);

                    return counter.count;

                }

                return 0;

            }

    }

}
