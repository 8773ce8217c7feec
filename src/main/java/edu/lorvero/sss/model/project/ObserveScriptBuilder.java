/*
 * Turns a non-manual scheduling block into a Python-style execution script for the WIDAR
 * correlator, and collects one VCI request per distinct WIDAR configuration. The base iterator
 * drives the work through its hooks. beforeIteratingAction resets all per-run state,
 * beforeScanAction and scanAction append each scan's setup and execution lines, and
 * afterLastScanAction appends a termination scan. Because each header section is inserted at the
 * front of the buffer, the section inserted last ends up at the top of the file. Sources, LO/IF
 * setups, interferometer models, Mark 5 durations and VCI file names are gathered in maps while
 * scans are processed, so their definition blocks can be written above the scans that use them.
 * writeTo checks the output directory, generates the script and writes the .evla file and the .vci
 * files only when no ERROR or FATAL validation failure was recorded.
 */
package edu.lorvero.sss.model.project;

import ca.nrc.widar.jaxb.vci.ActivationTrigger;
import ca.nrc.widar.jaxb.vci.BaseBand;
import ca.nrc.widar.jaxb.vci.StationInputOutput;
import ca.nrc.widar.jaxb.vci.SubArray;
import ca.nrc.widar.jaxb.vci.SubBand;
import ca.nrc.widar.jaxb.vci.VciRequest;

import edu.lorvero.evla.widar.blbpStatus.BlbpQuality;
import edu.lorvero.evla.widar.blbpStatus.BlbpStatusFileBasedProvider;
import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.DopplerTracker;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.PolynomialPosition;
import edu.lorvero.sss.astronomy.PolynomialPositionTable;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.astronomy.SkyPositionType;
import edu.lorvero.sss.astronomy.SolarSystemBodyPosition;
import edu.lorvero.sss.astronomy.VelocityConvention;
import edu.lorvero.sss.astronomy.VelocityFrame;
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
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.measure.TimeOfDayInterval;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.author.ProjectAuthor;
import edu.lorvero.sss.model.project.scan.AntennaWrap;
import edu.lorvero.sss.model.project.scan.FocusScan;
import edu.lorvero.sss.model.project.scan.PointingScan;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanIntent;
import edu.lorvero.sss.model.project.scan.SimpleScan;
import edu.lorvero.sss.model.project.scan.TippingOrder;
import edu.lorvero.sss.model.project.scan.TippingScan;
import edu.lorvero.sss.model.resource.AntennaElectronics;
import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.TelescopeBackend;
import edu.lorvero.sss.model.resource.TuningSpecification;
import edu.lorvero.sss.model.resource.evla.EvlaAntennaElectronics;
import edu.lorvero.sss.model.resource.evla.EvlaWidarConfiguration;
import edu.lorvero.sss.model.resource.evla.VciJaxbUtil;
import edu.lorvero.sss.model.resource.evla.WidarBaseband;
import edu.lorvero.sss.model.resource.evla.WidarSubband;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.util.CollectionsUtility;
import edu.lorvero.sss.util.DateUtility;
import edu.lorvero.sss.util.JaxbUtility;
import edu.lorvero.sss.util.SourceNotFoundException;
import edu.lorvero.sss.util.StringUtil;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.ValidationFailure;
import edu.lorvero.user.User;
import edu.lorvero.user.UserProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
 ** This is the old script builder for the OBSERVE software.  It has 
 ** functionality for WIDAR resources only.  Besides the OBSERVE (.evla)
 ** script, it writes the .vci files for the WIDAR configurations used by
 ** the scans.
 **/
@Deprecated
public class ObserveScriptBuilder extends AbstractScheduleIterator 
{
   // ========================================================== CONSTANTS ==
   private static final Logger log
      = Logger.getLogger(ObserveScriptBuilder.class);

   /**
    * Shared number formatter; nearly every MJD and angle written into the script goes through
    * formatNoScientificNotation, so the script never holds exponent notation.
    */
   private static final StringUtil sUtil = StringUtil.getInstance();

   // ================================================ STATIC CONSTANTS ==
   private static final Map<Integer,String> CAL_CODE_MAP;
   /**
    * Banner line written above and below each section heading (SOURCES, LO/IF SETUPS, VCI FILES
    * and so on) in the generated script.
    */
   private static final String BLOCK_SEPARATOR 
      = "#############################\n";
   /**
    * Flag values for the bogusFinishScan argument of createSource: REAL for user scans, BOGUS for
    * the appended termination scan, which names its source FINISH and its variable srcLAST.
    */
   private static final boolean REAL = false;
   private static final boolean BOGUS = true;

   // ==================================================== FIELD MEMBERS ==
   private StringBuilder script = null;
   /**
    * Prefix for generated script lines. It starts empty in generateScript and nothing here adds to
    * it, so lines are written at the left margin except for the two-space nesting that
    * appendRunSkipTest adds.
    */
   private StringBuilder indentString = null;
   private String projectCode = null;
   /**
    * Start time given by the caller; when set, beforeIteratingAction uses it as the block start
    * and turns dynamic scheduling off, so absolute MJD times are written.
    */
   private Date overrideStart = null;
   private Angle overrideStartAz = null;
   private Angle overrideStartEl = null;
   /**
    * Set by beforeLastScanAction so afterScanAction stops advancing startTime after the final user
    * scan; the termination scan works out its own end from startTime.
    */
   private boolean onLastScan = false;
   /**
    * Set while scans are processed. These flags decide which include files and imports are added
    * after iteration, so those sections can only be built once every scan has been seen.
    */
   private boolean foundTippingScan = false;
   private boolean foundPtgScan = false;
   private boolean foundPlanet = false;
   private boolean foundPolynomial = false;
   private boolean dopplerTracking = false;
   private AntennaWrap previousWrap = null;
   private Source prevPtgSrc = null;
   private Resource prevPtgResrc = null;
   private Angle initAzimuth, initElevation;
   /**
    * VCI requests kept in scan order. createVciMessage compares each new request only against the
    * last one held here, so the order is needed for the de-duplication.
    */
   private List<VciRequest> vciRequests = new ArrayList<VciRequest>();
   /**
    * Subarray name written into every VCI request; set on scan 1 as "<project name>.1" and kept
    * for the rest of the run.
    */
   private String currSubarrayName = "";
   /**
    * Width used to zero-pad scan numbers in variable names; computed once from scanCount so names
    * sort in scan order.
    */
   private int scanCountDigits;
   private SchedulingBlock schedBlock = null;
   private ExecutionBlock execBlock = null;
   private UserProvider userProvider = null;
   private User principalInvestigator = null;
   /**
    * Key is "<LoIfSetup constructor>:<setWidarOffsetFreq call>", value is the loif variable name.
    * The same setup on later scans reuses the variable from its first scan.
    */
   private Map<String,String> loIfVars = new HashMap<String,String>();
   /**
    * Mark 5 recording variable name mapped to its duration in MJD days. The keys are zero-padded
    * scan numbers, so lastKey() is the most recent recording.
    */
   private SortedMap<String,BigDecimal> m5RecordDurs 
         = new TreeMap<String,BigDecimal>();
   /**
    * Source name concatenated with formatted RA and Dec, mapped to the source variable. It lets
    * scans at the same name and position share one Source definition.
    */
   private Map<String,String> srcNameRaDec = new HashMap<String,String>();
   /**
    * Both keyed by source variable name: srcNames holds the display name and srcDefs holds the " =
    * Source(ra, dec)" tail. Sorted keys keep the SOURCES block in variable order.
    */
   private SortedMap<String,String> srcNames = new TreeMap<String,String>();
   private SortedMap<String,String> srcDefs = new TreeMap<String,String>();
   /**
    * Upper-cased solar-system body name mapped to its "planetModel_<NAME>" variable, one
    * PlanetInterferometerModel per body.
    */
   private SortedMap<String,String> planetModelVars 
         = new TreeMap<String,String>();
   /**
    * Text of the ra/dec/dist/refTime assignments built by makePolyPosData, mapped to its
    * polynomialModel variable. Identical polynomial data therefore shares one model.
    */
   private Map<String,String> polyPosRaDecDist = new HashMap<String,String>();
   private Resource currResource = null;
   private TelescopeBackend currBackend = null;
   private ReceiverBand currReceiver = null;
   /**
    * Planet and polynomial flags for the previous and current source. createSource shifts current
    * into previous each time, and createInterferometerModel and appendBogusScan read them to
    * decide whether to restore the default model.
    */
   private boolean prevSrcWasPlanet = false;
   private boolean currSrcIsPlanet = false;
   private boolean prevSrcWasPoly = true;
   private boolean currSrcIsPoly = true;
   /**
    * Set when a 4-band receiver is seen; adds the tuningOffsetMHz variable and the downconverter
    * level code to the LO/IF section.
    */
   private boolean found4BandResource = false;
   private boolean foundSummedArrayResource = false;
   /**
    * Track what the generated script has already switched on (phasing in use, recorder running,
    * phasing registered), so on/off lines are emitted only when the state changes.
    */
   private boolean usePhasingIsOn = false;
   private boolean recorderIsOn = false;
   private boolean phasingIsRegistered = false;
   /**
    * Names of the Doppler intents set for the previous and current tuned scan. Names present
    * before but absent now are removed from the script's intents.
    */
   private SortedSet<String> prevDopplerIntents = new TreeSet<String>();
   private SortedSet<String> currDopplerIntents = new TreeSet<String>();
   private boolean currBackendIsWidar = false;
   /**
    * Baseline boards available for correlator configurations: 64 less those reported BAD,
    * recomputed at the start of each run.
    */
   private int blbpsAvailable = 0;
   private BlbpStatusFileBasedProvider blbpStatusProvider;
   /**
    * Last values written to the script; the matching set calls are skipped when a scan repeats
    * them. All are cleared to "" before each run so the first scan always writes them.
    */
   private String prevLoIfVar    = "";
   private String prevSourceVar  = "";
   private String prevCalCode    = "";
   private String prevScanIntents = "";
   private String nameOfCallingProgram = "Unknown";
   private String versionOfCallingProgram = "Unknown";
   /**
    * Directory prefix for the execfile lines; setIncludeFileDirectory ensures it ends with a
    * separator.
    */
   private String includeFileDirectory = "/home/mchost/evla/include/";
   private File   outputDirectory = null;
   /**
    * Text written as vciDirectory in the script: the absolute output path after writeTo, otherwise
    * ".".
    */
   private String vciDirText = ".";
   /**
    * VCI file variable (vciFile<scan>) mapped to the .vci file name, for the VCI FILES section.
    */
   private SortedMap<String,String> vciFileNames 
      = new TreeMap<String,String>();
   /**
    * Reused scratch objects for formatDateComment, so each date comment does not build new time
    * objects.
    */
   private JulianDate tempJd = new JulianDate();
   private LocalSiderealTime tempLst = new LocalSiderealTime();

   // ===================================================== CONSTRUCTORS ==
   public ObserveScriptBuilder() 
   {
      // Builds without a UserProvider, so the contact sections show only global IDs and a note
      // that no provider was supplied.
      this(null);
   }

   public ObserveScriptBuilder(UserProvider userProvider) 
   {
      this.userProvider = userProvider;
      // The BlBP status provider is created here and refreshed at the start of every run in
      // beforeIteratingAction.
      this.blbpStatusProvider = new BlbpStatusFileBasedProvider();
   }

   // ============================================ CONFIGURATION METHODS ==

   /**
    ** Allows the client software to appoint a different source of schedule
    ** execution user information.  If it is never called, the default null
    ** provider will be used.  If it is supplied a null argument, then all
    ** user information functionality is disabled.
    **/
   public void setUserProvider(UserProvider newProvider) 
   {
      this.userProvider = newProvider;
   }

   /**
    ** Sets where the Python include files are located for SSS script files
    ** written to disk.
    **/
   public void setIncludeFileDirectory(String directory)
   {
      // Null or empty arguments are ignored and the current directory stays. Otherwise a trailing
      // separator is added, e.g. "/opt/inc" becomes "/opt/inc/" on a system whose separator is
      // "/".
      if (directory != null && !directory.isEmpty()) {
         String fileSep = System.getProperty("file.separator","/");
         if (!directory.endsWith(fileSep)) {
            directory += fileSep;
         }
         this.includeFileDirectory = directory;
      }
   }

   /**
    ** Sets the name of the program from which this 
    ** {@link AbstractScheduleIterator} has been called.
    */
   public void setProgram(String programName, String programVersion)
   {
      // Null or empty values become "Unknown". afterLastScanAction then writes programName = 'SSS'
      // rather than 'Unknown'.
      this.nameOfCallingProgram = (programName == null
                                || programName.isEmpty())
                                ? "Unknown" : programName;
      this.versionOfCallingProgram = (programVersion == null
                                || programVersion.isEmpty())
                                ? "Unknown" : programVersion;
   }

   /**
    ** Generates one execution script for the supplied
    ** {@link ExecutionBlock} and writes it, together with its .vci files,
    ** into the supplied output directory.  The argument <b>eb</b> cannot be
    ** null.  If the <b>directory</b> argument is null, does not exist, is not
    ** a directory or cannot be written to, then this call will fail.  The
    ** argument <b>start</b> is optional.  It can be used to give the script
    ** a specific start time; often for simulation.
    **/
   public boolean writeTo(File directory, ExecutionBlock eb, Date start) 
      throws IOException, JAXBException
   {
      // Delegates with the block taken from eb, so eb must not be null; the ExecutionBlock ID is
      // then written into the intents.
      return writeTo(directory, eb, eb.getSchedulingBlock(), start);
   }

   /**
    ** Same as {@link #writeTo(File,ExecutionBlock,Date)} except that it writes the
    ** execution script for an {@link ExecutionBlock} when one doesn't yet
    ** exist for the specified {@link SchedulingBlock}.
    **/
   public boolean writeTo(File directory, SchedulingBlock sb, Date start) 
      throws IOException, JAXBException
   {
      // Passes a null ExecutionBlock, so no ExecBlockID intent is written.
      return writeTo(directory, null, sb, start);
   }

   // =========================================================== PRIVATE ==
   private boolean writeTo(File directory, 
                           ExecutionBlock eb, 
                           SchedulingBlock sb, 
                           Date start) throws IOException, JAXBException
   {
      boolean success = false;
      // Directory checks run first; a failure is recorded as a validation failure and nothing is
      // generated.
      if (isWritableDirectory(directory, sb)) {
         this.outputDirectory = directory;
         // Recorded before generation because insertVciFileVars writes this path into the script
         // as vciDirectory.
         this.vciDirText = (outputDirectory == null)
                         ? "."
                         : outputDirectory.getAbsolutePath();
         StringBuilder execScript = generateScript(eb, sb, start);
         success = true;
         // Files are written only when the whole failure list holds no ERROR or FATAL entry;
         // warnings alone do not block output.
         for (ValidationFailure f : getValidationFailures()) {
            FailureSeverity severity = f.getSeverity();
            if (FailureSeverity.ERROR.equals(severity)
                || FailureSeverity.FATAL.equals(severity)) 
            {
               success = false;
               break;
            }
         }
         if (success) {
            // Script file name is the prefix from makeFileNamePref plus ".evla", e.g. a block with
            // ID 42 and 2 completed runs gives "<code>_sb42_3.evla".
            File execFile = new File(directory,makeFileNamePref(sb)+".evla");
            FileWriter writer = new FileWriter(execFile);
            try {
               writer.write(execScript.toString());
            } finally {
               writer.close();
            }
            // setWritable(true, true) grants write permission to the owner only.
            execFile.setWritable(true, true);
            JaxbUtility jaxb
                  = ModelUtility.getSharedInstance().getJaxbUtility();
            Schema vciSchema = EvlaWidarConfiguration.getVciRequestSchema();
            // One .vci file per kept request, named from its activation ID, so each matches the
            // vciFile variable that the script passes to setWidarSetup.
            for (VciRequest vciMsg : vciRequests) {
               File vciFile = new File(directory,makeVciFileName(vciMsg));
               writer = new FileWriter(vciFile);
               try {
                  jaxb.writeObjectAsXmlTo(writer, vciMsg, vciSchema);
               } finally {
                  writer.close();
               }
               vciFile.setWritable(true, true);
            }
         }
      }
      return success;
   }

   private String makeVciFileName(VciRequest vciRequest) 
   {
      // Activation ID comes from makeActivationId, so the file name looks like
      // "<prefix>_scan007.vci".
      return vciRequest.getSubArray().getActivationId()+".vci";
   }

   /**
    ** Returns the prefix for script file name generated by this class.
    ** It will have the format: <b>PROJECTCODE_sbID_NNNNN</b><br/>
    ** where:<ul>
    ** <li><b>PROJECTCODE</b> is the official project code of the project
    **     to which the scheduling block instance belongs.</li>
    ** <li><b>ID</b> is the scheduling block's database ID.</li>
    ** <li><b>NNNNN</b> is one more than the number of completed executions
    **     of the scheduling block.</li>
    ** </ul>
    **/
   public String makeFileNamePref(SchedulingBlock sb) 
   {
      // Example: project code "X", block ID 42 and 2 completed executions give "X_sb42_3". No zero
      // padding is applied to the count.
      StringBuilder buff = new StringBuilder(sb.getProgramBlock()
                                               .getProject()
                                               .getProjectCode());
      buff.append("_sb").append(sb.getId());
      buff.append('_').append(sb.getCompletedCount()+1);
      return buff.toString();
   }

   private boolean isWritableDirectory(File directory, SchedulingBlock sb)
   {
      // Checks run in order and only the first failing one is recorded: null block, null
      // directory, missing path, not a directory, not writable.
      boolean success = true;
      if (sb == null) {
         getValidationFailures().add(new ValidationFailure(
                  "The script building logic received a value of "
                + "'null' for its scheduling block.",
                  "Null sched block.",
                  FailureSeverity.ERROR,
                  sb, 
                  "", 
                  ""));
         success = false;
      } else if (directory == null) {
         getValidationFailures().add(new ValidationFailure(
                  "The script building logic received a value of "
                + "'null' for its output directory.",
                  "Null script output directory.",
                  FailureSeverity.ERROR,
                  sb, 
                  "", 
                  ""));
         success = false;
      } else if (!directory.exists()) {
         getValidationFailures().add(new ValidationFailure(
                  "The script building logic could not find an "
                + "output directory named '"
                + directory.getAbsolutePath()+"'.",
                  "No such script output dir: "+directory.getAbsolutePath(),
                  FailureSeverity.ERROR,
                  sb, 
                  "", 
                  ""));
         success = false;
      } else if (!directory.isDirectory()) {
         getValidationFailures().add(new ValidationFailure(
                  "The directory supplied as a destination for execution scripts, "
                + directory.getAbsolutePath()+", is not in fact a directory.",
                  "Script output dest, "+directory.getAbsolutePath()
                + ", is not a directory.",
                  FailureSeverity.ERROR,
                  sb, 
                  "", 
                  ""));
         success = false;
      } else if (!directory.canWrite()) {
         getValidationFailures().add(new ValidationFailure(
                  "The script building logic does not have permission "
                + "to write files to "+directory.getAbsolutePath()+".",
                  "Can't write scripts to: "+directory.getAbsolutePath(),
                  FailureSeverity.ERROR,
                  sb, 
                  "", 
                  ""));
         success = false;
      }
      return success;
   }

   /**
    ** Generates one execution script for the supplied 
    ** {@link ExecutionBlock}.  The argument <b>eb</b> cannot be null.  The 
    ** argument <b>start</b> is optional.  It can be used to give the script
    ** a specific start time.  This feature is usually used for simulation.
    **/
   public StringBuilder generateScript(ExecutionBlock eb, Date start) 
   {
      return generateScript(eb, eb.getSchedulingBlock(), start);
   }

   /**
    ** Same as {@link #generateScript(ExecutionBlock,Date)} except that it writes the
    ** execution script for an {@link ExecutionBlock} when one doesn't yet
    ** exist for the specified {@link SchedulingBlock}.
    **/
   public StringBuilder generateScript(SchedulingBlock sb, Date start) 
   {
      return generateScript(null, sb, start);
   }

   private StringBuilder generateScript(ExecutionBlock eb, 
                                        SchedulingBlock sb, 
                                        Date start)
   {
      // Per-run inputs are stored on the instance; the hook methods read them during iteration, so
      // one builder should run one script at a time.
      this.schedBlock = sb;
      this.execBlock = eb;
      this.overrideStart = start;
      this.projectCode = sb.getProgramBlock().getProject().getProjectCode();
      // Fresh buffers for each run; afterLastScanAction inserts the header sections into this same
      // buffer once the scans are done.
      this.script = new StringBuilder();
      this.indentString = new StringBuilder();
      try {
         // A null start lets the base iterator choose the start time; otherwise it is converted to
         // a JulianDate.
         iterateOverSchedulingBlock(sb, start == null ? null : new JulianDate(start));
      } 
      catch (CoordinateConversionException cce) 
      {
         this.errorsExist = true;
         getValidationFailures().add(new ValidationFailure(
                  "There has been an internal error trying to convert "
                + "coordinate systems.",
                  "There has been an internal error trying to convert "
                + "coordinate systems."+cce.getMessage(),
                  FailureSeverity.ERROR,
                  sb, 
                  "", 
                  ""));
         log.error(cce);
      } 
      catch (IllegalArgumentException iae) 
      {
         this.errorsExist = true;
         getValidationFailures().add(new ValidationFailure(iae.getMessage(),
                                                           iae.getMessage(),
                                                           FailureSeverity.ERROR,
                                                           sb, "", ""));
      } 
      catch (IllegalStateException ise) 
      {
         this.errorsExist = true;
         getValidationFailures().add(new ValidationFailure(ise.getMessage(),
                                                           ise.getMessage(),
                                                           FailureSeverity.ERROR,
                                                           sb, "", ""));
      } 
      catch (SourceNotFoundException snf) 
      {
         // Only reported here when the scheduling block was not validated.
         if (!getValidatesSchedulingBlock()) 
         {
            this.errorsExist = true;
            getValidationFailures().add(new ValidationFailure(snf.getMessage(),
                                     snf.getMessage(),
                                     FailureSeverity.ERROR,
                                     sb, "", ""));
         }
      }
      return this.script;
   }

   /**
    ** Allows the client software to fix the start position of the simulated
    ** antenna.
    **
    ** @param az The simulator's starting azimuth.  If null, then the simulator
    ** will start the sequence from its default position.  
    ** @param el The simulator's starting elevation.  If null, then the 
    ** simulator will start the sequence from its default position.  
    **/
   public void setSimulatorStartPosition(Angle az, Angle el) 
      throws IllegalArgumentException
   {
      // Either value may be null; beforeIteratingAction applies only the non-null ones to the
      // simulator.
      this.overrideStartAz = az;
      this.overrideStartEl = el;
   }

   // ===================================================== ITERATOR API ==
   @Override
   public void iterateOverSchedulingBlock(SchedulingBlock sb, 
                                          JulianDate startTime) 
      throws IllegalArgumentException, 
             CoordinateConversionException,
             SourceNotFoundException
   {
      // Manual blocks produce nothing: no hooks run and the script buffer stays empty.
      if (!sb.isManual()) {
         // Read before iterating so beforeScanAction knows whether to tune each scan at its own
         // start time or at the block start.
         dopplerTracking
            = ((NormalSchedBlock)sb).getScanBoundaryDopplerTracking();
         super.iterateOverSchedulingBlock(sb, startTime);
      }
   }

   @Override
   protected void beforeIteratingAction() 
   {
      // With a fixed start the script uses absolute MJD times: dynamicSched is turned off, so no
      // runtime startTime variable is emitted.
      if (overrideStart != null) {
         this.startMjd = new JulianDate(overrideStart);
         this.sbStart = this.startMjd.toDate();
         this.dynamicSched = false;
      }
      if (overrideStartAz != null) {
         sim.setCurrentAntennaAzimuth(overrideStartAz);
      }
      if (overrideStartEl != null) {
         sim.setCurrentAntennaElevation(overrideStartEl);
      }
      // Captured after any override so the SOFTWARE INFORMATION section reports the pointing the
      // simulation actually started from.
      this.initAzimuth = sim.getCurrentAntennaAzimuth();
      this.initElevation = sim.getCurrentAntennaElevation();
      this.previousWrap = null;
      // Digits needed for the highest scan number, e.g. scanCount 120 gives 1 + 2 = 3, so scan 7
      // becomes "007" in variable names.
      this.scanCountDigits = 1 + (int) Math.log10(scanCount);
      // Every piece of per-run state is reset here, so a builder reused for another block does not
      // carry over sources, setups or flags.
      this.prevLoIfVar    = "";
      this.prevSourceVar  = "";
      this.prevCalCode    = "";
      this.prevScanIntents = "";
      this.updatedRefPtgResultsAvailable = false;
      this.refPtgResultsAvailable = false;
      this.refPtgInUse = false;
      this.foundTippingScan = false;
      this.foundPtgScan = false;
      this.foundPlanet = false;
      this.foundPolynomial = false;
      this.onLastScan = false;
      this.prevSrcWasPlanet = false;
      this.currSrcIsPlanet = false;
      this.prevSrcWasPoly = false;
      this.currSrcIsPoly = false;
      this.found4BandResource = false;
      this.foundSummedArrayResource = false;
      this.usePhasingIsOn = false;
      this.recorderIsOn = false;
      this.phasingIsRegistered = false;
      this.prevPtgResrc = null;
      this.prevPtgSrc = null;
      this.vciRequests.clear();
      this.vciFileNames.clear();
      this.loIfVars.clear();
      this.m5RecordDurs.clear();
      this.srcNameRaDec.clear();
      this.srcNames.clear();
      this.srcDefs.clear();
      this.planetModelVars.clear();
      this.polyPosRaDecDist.clear();
      this.prevDopplerIntents.clear();
      this.currDopplerIntents.clear();
      // Refreshed so the count of BAD boards reflects the current status file; createVciMessage
      // checks each configuration against the result, e.g. 3 bad boards leave 61.
      this.blbpStatusProvider.refresh();
      // 64 baseline boards in total, less the ones reported bad
      this.blbpsAvailable 
            = 64 
            - blbpStatusProvider.countBlbps(BlbpQuality.BAD);
      this.principalInvestigator = null;
      // The PI lookup is done once here; a lookup failure is only logged, and
      // insertPrincipalInvestigatorInfo then writes the PI's global ID instead of contact details.
      ProjectAuthor pi = schedBlock.getProject().getPrincipalInvestigator();
      if (this.userProvider != null && pi != null) {
         Long userId = pi.getGlobalId();
         try {
            this.principalInvestigator 
               = this.userProvider.getUserByGlobalId(userId);
         } catch (Exception ex) {
            log.warn("Could not find user info for PI "+userId,ex);
         }
      }
   }

   @Override
   protected void beforeLastScanAction(Scan scan) {
      this.onLastScan = true;
   }

   @Override
   protected void afterLastScanAction(Scan scan) 
   {
      // The termination scan is appended before any header is inserted, so it ends the file.
      appendBogusScan(scan);
      // Each insert below goes to position 0, so the final file order is the reverse of the call
      // order: project, program block, scheduling block, operator comments, PI, contact author,
      // coauthors, software info, imports, include files, programName, intents, LO/IF setups, Mark
      // 5, sources, models, VCI files, scan header, then the scans.
      insertScanHeader();
      insertVciFileVars();
      insertInterferometerModels();
      insertSrcVars();      
      insertMark5Vars();
      insertLoIfSetups();
      insertIntents();
      String progName = "SSS";
      if (!this.nameOfCallingProgram.equalsIgnoreCase("Unknown")) {
         progName = this.nameOfCallingProgram;
      }
      // Inserted between insertIntents and insertIncludeFiles, so programName is defined before
      // the execfile lines that follow it in the file.
      script.insert(0, "\nprogramName = '"+progName+"'\n");
      insertIncludeFiles();
      insertImports();
      insertSoftwareInfo();
      insertCoauthorInfo();
      insertContactAuthorInfo();
      insertPrincipalInvestigatorInfo();
      insertCommentsToOperator();
      insertSchedBlockInfo();
      insertProgBlockInfo();
      insertProjectInfo();
   }

   private void appendBogusScan(Scan scan) 
   {
      // The termination scan points at the final scan's position under a FINISH source whose data
      // is suppressed. Its execute time is the iteration end, which gives the last user scan its
      // full duration.
      script.append(indentString);
      script.append("\n\n# Bogus Termination Scan "
         + "(to ensure the user's last scan gets its full time).\n");
      script.append(indentString);
      script.append("myPrint('Setting up termination source.')\n");
      script.append(indentString);
      script.append("intentionEnd = Intention()\n");
      script.append(indentString);
      script.append("intentionEnd.addIntent('suppressData=\"true\"')\n");
      String srcVar = createSource(scan, BOGUS);
      script.append(indentString);
      script.append(srcVar);
      script.append(".setIntention(intentionEnd)\n");
      script.append(indentString);
      script.append("subarray.setSource(");
      script.append(srcVar);
      script.append(")\n");
      // If the last user source used a planet or polynomial model, the default model is restored
      // for the termination source.
      if (prevSrcWasPlanet || prevSrcWasPoly) {
         script.append(indentString)
               .append("subarray.restoreInterferometerModel()\n");
      }
      script.append(indentString);
      script.append("subarray.execute(");
      // Dynamic scripts give a time relative to startTime, which after the last user scan is that
      // scan's start, so the offset is endMjd minus startMjd in days. Static scripts give endMjd
      // itself.
      if (dynamicSched) {
         script.append("startTime + ");
         script.append(sUtil.formatNoScientificNotation(
               endMjd.modifiedValue().subtract(startMjd.modifiedValue()), 1, 8));
      } else {
         script.append(sUtil.formatNoScientificNotation(endMjd.modifiedValue(), 1, 8));
      }
      script.append(")\n");
   }

   private void insertPrincipalInvestigatorInfo() 
   {
      StringBuilder buff
         = new StringBuilder("\n# PRINCIPAL INVESTIGATOR\n");
      // Full contact details need the user found in beforeIteratingAction; otherwise the section
      // says why and gives the PI's global ID, or says there is no PI.
      if (this.principalInvestigator != null) {
         appendContactInfo(buff, this.principalInvestigator);
      } else {
         if (this.userProvider == null) {
            buff.append("#   The software did not furnish a 'UserProvider' "
                      + "to the script generation logic.\n");
         }
         ProjectAuthor pi
            = this.schedBlock.getProject().getPrincipalInvestigator();
         if (pi == null) {
            buff.append("#   The project has no PI.\n");
         } else {
            buff.append("#   PI's Global ID is "+pi.getGlobalId()+"\n");
         }
      }
      script.insert(0, buff.toString());
   }

   private void insertContactAuthorInfo() 
   {
      ProjectAuthor ca
            = this.schedBlock.getProject().getContactAuthor();
      // The section is written only when the project has a contact author. A failed lookup falls
      // back to the global ID and logs a warning.
      if (ca != null) {
         StringBuilder buff = new StringBuilder("\n# CONTACT AUTHOR\n");
         if (this.userProvider == null) {
            buff.append("#   The software did not furnish a "
                      + "'UserProvider' to the script generation logic.\n");
         } else {
            long userId = ca.getGlobalId();
            try {
               appendContactInfo(buff, 
                     this.userProvider.getUserByGlobalId(userId));
            } catch (Exception ex) {
               buff.append("#   Contact author's Global ID is "+userId+"\n");
               log.warn("Could not find user info for contact author "
                        +userId,ex);
            }
         }
         script.insert(0, buff.toString());
      }
   }

   private void appendContactInfo(StringBuilder buff, User user) 
   {
      // One "#   " line each for formal name, default affiliation (only when both the affiliation
      // info and its default exist), phone, email and global ID.
      buff.append("#   ").append(user.getFormalName()).append("\n");
      if (user.getAffiliationInfo() != null 
        && user.getAffiliationInfo().getDefaultAffiliation() != null) 
      {
         buff.append("#   ")
             .append(user.getAffiliationInfo()
                         .getDefaultAffiliation()
                         .getFormalName())
             .append("\n");
      }
      buff.append("#   ")
          .append(user.getDefaultPhoneNumber())
          .append("\n");
      buff.append("#   ")
          .append(user.getDefaultEmail())
          .append("\n");
      buff.append("#   Global ID ")
          .append(user.getGlobalId())
          .append("\n");
   }

   // Pads the text with spaces in front, up to the given width
   private void padBegAndAppend(StringBuilder buff, String s, int ilen) {
      // Right-aligns s in a field of ilen characters; a string already ilen or longer gets no
      // padding.
      int k = s.length();
      for(int j=k; j < ilen; j++){
         buff.append(' ');
      }
      buff.append(s);
   }

   // Appends the text and pads it with spaces at the end, past the given width
   private void appendAndPadEnd(StringBuilder buff, String s, int ilen) {
      // Appends s, then ilen - len + 1 spaces, e.g. a 5-character name with ilen 9 gets 5 spaces.
      // Text longer than ilen still gets one space.
      buff.append(s);                  
      int k = s.length();
      for(int j=k; j <= ilen; j++){
          buff.append(' ');
       }
   }

   private void insertCoauthorInfo()
   {
      List<ProjectAuthor> interestedCoauthors = new ArrayList<ProjectAuthor>();
      // Only coauthors flagged to receive email are listed.
      for (ProjectAuthor pa : this.schedBlock.getProject().getCoauthors()) {
         if (pa.getReceivesEmail()) {
            interestedCoauthors.add(pa);
         }
      }
      int coauthCount = interestedCoauthors.size();
      if (coauthCount > 0) {
         StringBuilder buff = new StringBuilder("\n# INTERESTED COAUTHORS\n");

         // With a provider, all rows are looked up first so the longest ID, name and phone set the
         // column widths, then rows are written aligned. Without one, only the global IDs are
         // listed.
         if (this.userProvider != null) {
         String[] ids = new String[coauthCount];
         String[] names = new String[coauthCount];
         String[] phones = new String[coauthCount];
         String[] emails = new String[coauthCount];
         int idLong = 0;
         int nameLong = 0;
         int phoneLong = 0;
         for (int i = 0; i < coauthCount; i++) {
            Long userId = interestedCoauthors.get(i).getGlobalId();
            try {
               User ca = this.userProvider.getUserByGlobalId(userId);

               // Two trailing spaces are part of the ID text, so they count toward idLong and keep
               // a gap before the name column.
               String id = ca.getGlobalId().toString()+"  ";
               String name = ca.getFormalName();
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
            } catch (Exception ex) {
               ids[i] = userId.toString();
               names[i] = "?";
               phones[i] = "?";
               emails[i] = "?";
               log.warn("Could not find user info for coauthor "
                     +userId,ex);
            }
         }
         for (int i = 0; i < coauthCount; i++) {
            buff.append("#   ");
            padBegAndAppend(buff, ids[i], idLong);
            appendAndPadEnd(buff, names[i], nameLong+1);
            appendAndPadEnd(buff, phones[i], phoneLong+1);
            buff.append(emails[i]).append("\n");
         }
         } else {
               buff.append("#   The software did not furnish a 'UserProvider' "
                     + "to the script generation logic.\n");
               buff.append("#   Global IDs: ");
               for (ProjectAuthor pa : interestedCoauthors) {
                  buff.append(pa.getGlobalId()).append(" ");
               }
               buff.append("\n");
         }
         script.insert(0, buff.toString());
      }
   }

   private void insertProjectInfo() 
   {
      StringBuilder buff = new StringBuilder("# EVLA PROJECT ");
      Project project = schedBlock.getProject();
      buff.append(project.getProjectCode())
          .append(", DB ID ")
          .append(project.getId())
          .append("\n");
      buff.append("#   Title: ")
          .append(project.getTitle()).append("\n");
      script.insert(0, buff.toString());
   }

   private void insertProgBlockInfo() 
   {
      StringBuilder buff = new StringBuilder("\n# PROGRAM BLOCK ");
      ProgramBlock pb = schedBlock.getProgramBlock();
      buff.append(pb.getName())
          .append(", DB ID ")
          .append(pb.getId())
          .append("\n");
      buff.append("#   Observation Type:     ")
          .append(pb.getObservationType()).append("\n");
      buff.append("#   Allocated Hours:      ")
          .append(sUtil.formatNoScientificNotation(
          pb.getSiderealTimeAllocated().toUnits(TimeUnits.HOUR),
          1,1)).append("\n");
      buff.append("#   Array Configurations: ")
          .append(CollectionsUtility.toString(
          pb.getAcceptableConfigurations(), "", "", ", ", "getHistoricalCode")).append("\n");
      script.insert(0, buff.toString());
   }

   private void insertSchedBlockInfo() 
   {
      StringBuilder buff = new StringBuilder("\n# SCHEDULING BLOCK ");
      buff.append(schedBlock.getName())
          .append(", DB ID ")
          .append(schedBlock.getId())
          .append("\n");
      EnvironmentalConstraints constraint 
         = schedBlock.getEnvironmentalConstraints();
      // Iteration number is completed count + 1, the same number makeFileNamePref puts in the file
      // name.
      buff.append("#   Iteration:             ")
          .append(schedBlock.getCompletedCount()+1)
          .append(" of ").append(schedBlock.getAuthorizedCount())
          .append("\n");
      buff.append("#   Successful Executions: ")
      .append(schedBlock.getCompletedCount()).append("\n");
      buff.append("#   Failed Executions:     ")
          .append(schedBlock.getAbortedCount()).append("\n");
      buff.append("#   LST Start Range:      ");
      for (TimeOfDayInterval lstStartRange 
               : schedBlock.getLstStartRanges()) 
      {
         buff.append(' ').append(lstStartRange);
      }
      buff.append("\n");
      buff.append("#   Approx LST Duration:   ")
          .append(sbLstHrs()).append("\n");
      buff.append("#   API Max:               ")
          .append( constraint.getMaxAllowableApi()).append("\n");
      buff.append("#   Wind Max:              ")
          .append(constraint.getMaxAllowableWindSpeed()).append("\n");
      buff.append("#   Receiver Bands Used:   ")
          .append(CollectionsUtility.toString(
          schedBlock.getReceiversNeeded(), "", "", ", ", "getDisplayName"))
          .append("\n");
      script.insert(0, buff.toString());
   }

   private String sbLstHrs() 
   {
      // Sidereal duration of the whole scheduling block, in hours.
      TimeInterval sbTimeInt = new TimeInterval(sbStart, endMjd.toDate());
      TimeDuration lstDur 
         = LocalSiderealTime.solarToSidereal(sbTimeInt.getDuration());
      return lstDur.convertTo(TimeUnits.HOUR).toString(1, 1);
   }

   private void insertCommentsToOperator() 
   {
      StringBuilder buff = new StringBuilder("\n# COMMENTS TO OPERATOR\n");
      // The system warning is added when scans were given as time on source but the block starts
      // at an unspecified time, because slew times were then estimated for an assumed LST.
      boolean needSystemComment 
         = (foundTimeOnSourceScan && dynamicSched);
      String comments = formatComments(
            ((NormalSchedBlock)schedBlock).getCommentsToOperator());
      // "[None Provided]" is written only when there is neither operator text nor the system
      // warning.
      if (!needSystemComment && (comments==null || comments.isEmpty())) {
         comments = "#   [None Provided]\n";
      }
      buff.append(comments);
      if (needSystemComment) {
         buff.append("#  FROM SYSTEM: This script has one or more scans with"
                   + " a time-on-source duration\n")
             .append("#               but was configured to start an "
                   + "unspecified time.  This means the\n")
             .append("#               calculated slew times may not be "
                   + "appropriate for the current LST.\n");
      }
      script.insert(0, buff.toString());
   }

   private String formatComments(String comments) 
   {
      if (!comments.isEmpty()) {
         // Each line break starts a new "#   " comment line, e.g. "a\nb" becomes "#   a\n#   b\n".
         // An empty string is returned unchanged.
         comments = comments.replaceAll("\n", "\n#   ");
         if (comments.endsWith("#")) {
            comments = comments.substring(0,comments.length()-1);
         }
         comments = "#   "+comments;
         if (!comments.endsWith("\n")) {
            comments += "\n";
         }
      }
      return comments;
   }

   private void insertSoftwareInfo() 
   {
      StringBuilder buff = new StringBuilder("\n# SOFTWARE INFORMATION\n");
      buff.append("#   Created by Program:     ")
          .append(this.nameOfCallingProgram);
      buff.append(" version ")
          .append(this.versionOfCallingProgram).append("\n");
      buff.append("#   SSS Model Version:      ")
          .append(ModelUtility.getVersion()).append("\n");
      buff.append("#   WIDAR Library Version:  ")
          .append(ModelUtility.getWidarVersion()).append("\n");
      buff.append("\n# MODEL-TO-SCRIPT INITIAL CONDITIONS\n");
      // Initial azimuth and elevation are rounded to whole degrees.
      buff.append("#   Assumed Telescope Pointing (degrees):")
          .append("  AZ ")
          .append(sUtil.formatNoScientificNotation(
          initAzimuth.toUnits(ArcUnits.DEGREE), 0,0)).append(", EL ")
          .append(sUtil.formatNoScientificNotation(
          initElevation.toUnits(ArcUnits.DEGREE), 0,0)).append("\n");
      buff.append("#   Assumed Script Start: ")
          .append(formatDateComment(sbStart)).append("\n");
      buff.append("#   This File Created at: ")
          .append(formatDateComment(new Date())).append("\n");
      script.insert(0, buff.toString());
   }

   private final SimpleDateFormat DATE_FORMATTER 
                           = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
   private static final AngularVelocityUnits RADIANS_PER_DAY 
      = AngularVelocityUnits.from(ArcUnits.RADIAN,TimeUnits.DAY);
   private static final LinearVelocityUnits AU_PER_DAY 
      = LinearVelocityUnits.from(DistanceUnits.ASTRONOMICAL_UNIT,TimeUnits.DAY);

   /**
    * Format is local date-time and zone, then day number, LST and MJD to eight decimals in
    * parentheses. It uses the shared tempLst and tempJd objects, so calls must not overlap.
    */
   private String formatDateComment(Date d) 
   {
      StringBuilder buff = new StringBuilder();
      buff.append(DATE_FORMATTER.format(d)).append(" (");
      this.tempLst.setSolarTime(d);
      buff.append(this.tempLst.getDayNumber()).append(" LST ");
      buff.append(this.tempLst.toTimeOfDay().toString(0,0));
      buff.append(", MJD ")
          .append(sUtil.formatNoScientificNotation(
          this.tempJd.set(d).modifiedValue(), 8,8));
      buff.append(')');
      return buff.toString();
   }

   private void insertImports() 
   {
      StringBuilder buff = new StringBuilder("\n");
      buff.append("from math import cos, sin, asin, pi, fabs\n");
      // Imports depend on flags set during scan processing: Mark5C for summed-array resources,
      // RefPointingAgent for pointing scans, and a model class for each kind of model used.
      if (this.foundSummedArrayResource) {
         buff.append("from edu.lorvero.evla.observe import Mark5C\n");
      }
      if (this.foundPtgScan) {
         buff.append("from edu.lorvero.evla.observe import RefPointingAgent\n");
      }
      if (this.foundPlanet) {
         buff.append("from edu.lorvero.evla.observe.calc "
               + "import PlanetInterferometerModel\n");
      }
      if (this.foundPolynomial) {
         buff.append("from edu.lorvero.evla.observe.calc "
               + "import PolynomialInterferometerModel\n");
      }

      script.insert(0, buff.toString());
   }

   private void insertIncludeFiles() 
   {
      StringBuilder buff = new StringBuilder("\n");
      // printers.py is always included; the pointing and tipping helper files are included only
      // when such scans exist.
      buff.append("execfile('")
          .append(this.includeFileDirectory)
          .append("printers.py')\n");
      if (foundPtgScan) {
         buff.append("execfile('")
             .append(this.includeFileDirectory)
             .append("raster.py')\n");
         buff.append("execfile('")
             .append(this.includeFileDirectory)
             .append("point.py')\n");
         buff.append("execfile('")
             .append(this.includeFileDirectory)
             .append("vlapoint.py')\n");
      }
      if (foundTippingScan) {
         buff.append("execfile('")
             .append(this.includeFileDirectory)
             .append("tip.py')\n");
      }
      script.insert(0, buff.toString());
   }

   private void insertInterferometerModels() 
   {
      // Both maps are filled by createSource; the section is omitted when neither planets nor
      // polynomial sources were seen.
      boolean havePlanet = !this.planetModelVars.isEmpty();
      boolean havePoly = !this.polyPosRaDecDist.isEmpty();
      if (havePlanet || havePoly) {
         StringBuilder buff = new StringBuilder("\n\n");
         buff.append(BLOCK_SEPARATOR)
             .append("# INTERFEROMETER MODELS\n")
             .append(BLOCK_SEPARATOR);
         buff.append("\n");
         if (havePlanet) {
            for (String key : this.planetModelVars.keySet()) {
               buff.append(this.planetModelVars.get(key))
                   .append(" = PlanetInterferometerModel(\"")
                   .append(key)
                   .append("\")\n");
            }
            buff.append("\n");
         }
         if (havePoly) {
            // The data-to-variable map is inverted so models come out sorted by variable name.
            // Each entry writes the ra, dec, dist and refTime lines and then a constructor that
            // reads those just-assigned Python variables.
            SortedMap<String,String> variables = new TreeMap<String,String>();
            for (Map.Entry<String, String> entry : this.polyPosRaDecDist.entrySet()) {
               variables.put(entry.getValue(), entry.getKey());
            }
            for (Map.Entry<String, String> scriptVar : variables.entrySet()) {
               buff.append(scriptVar.getValue())
                   .append(scriptVar.getKey())
                   .append(" = PolynomialInterferometerModel(refTime, ra, dec, dist)\n\n");
            }
         }
         script.insert(0, buff.toString());
      }
   }

   private void insertIntents()
   {
      // ObsCode and ObserverName use triple-quoted Python strings, so quote characters in the code
      // or name do not end the literal.
      StringBuilder buff = new StringBuilder("\nintents = Intention()\n");
      buff.append(indentString)
          .append("intents.addIntent('ObsCode',      \"\"\"")
          .append(this.projectCode)
          .append("\"\"\")\n");
      if (this.principalInvestigator != null) {
         buff.append(indentString)
             .append("intents.addIntent('ObserverName', \"\"\"")
             .append(this.principalInvestigator.getFormalName())
             .append("\"\"\")\n");
      }
      buff.append(indentString)
          .append("intents.addIntent('SBTYPE',       '")
          .append(this.schedBlock.getProgramBlock()
                                 .getObservationType()
                                 .getSdmText())
          .append("')\n");
      buff.append(indentString)
          .append("intents.addIntent('ProjectID',    '")
          .append(this.schedBlock.getProject().getId()).append("')\n");
      buff.append(indentString)
          .append("intents.addIntent('SBID',         '")
          .append(this.schedBlock.getId()).append("')\n");
      // ExecBlockID is written only when the script was built from an ExecutionBlock.
      if (this.execBlock != null) {
         buff.append(indentString)
             .append("intents.addIntent('ExecBlockID',  '")
             .append(this.execBlock.getId()).append("')\n");
      }
      script.insert(0, buff.toString());
   }

   private void insertSrcVars() 
   {
      StringBuilder buff = new StringBuilder("\n\n");
      buff.append(BLOCK_SEPARATOR).append("# SOURCES\n").append(BLOCK_SEPARATOR);
      buff.append("\n");
      // Three passes over the same sorted variable names: definitions, then names, then intents.
      for (String varName : this.srcNames.keySet()) {
         buff.append(varName).append(this.srcDefs.get(varName));
      }
      buff.append("\n");
      for (String varName : this.srcNames.keySet()) {
         String srcName = this.srcNames.get(varName);
         // Names longer than 14 characters are cut to 14 and the full name kept in a trailing
         // comment, e.g. a 20-character name keeps its first 14.
         boolean tooLong = srcName.length() > 14;
         if (tooLong) {
            srcName = srcName.substring(0,14);
         }
         buff.append(varName)
             .append(".setName(\"")
             .append(srcName)
             .append("\")");
         if (tooLong) {
            buff.append("   # Truncated from ")
                .append(this.srcNames.get(varName));
         }
         buff.append("\n");
      }
      buff.append("\n");
      for (String varName : this.srcNames.keySet()) {
         // srcLAST, the termination source, is skipped because appendBogusScan already gives it
         // the suppressData intention.
         if (!varName.equals("srcLAST")) {
            buff.append(varName).append(".setIntention(intents)\n");
         }
      }
      script.insert(0, buff.toString());
   }

   private void insertLoIfSetups() 
   {
      StringBuilder buff = new StringBuilder("\n\n");
      buff.append(BLOCK_SEPARATOR).append("# LO/IF SETUPS\n").append(BLOCK_SEPARATOR);
      if (this.found4BandResource) {
         buff.append("\n")
             .append(BB_OFFSET_4_BAND_VAR_NAME)
             .append('=')
             .append(BB_OFFSET_4_BAND_MHz_TEXT)
             .append("\n");
      }
      TreeMap<String,String> constructors = new TreeMap<String,String>();
      TreeMap<String,String> widarOffsets = new TreeMap<String,String>();
      // Splits each dedup key back into constructor and offset call at the colon added in
      // createLoIfSetup; both pieces already end in a newline.
      for (Map.Entry<String, String> loifPieces : this.loIfVars.entrySet()) {
         String[] rhs = loifPieces.getKey().split(":");
         constructors.put(loifPieces.getValue(),rhs[0]);
         widarOffsets.put(loifPieces.getValue(),rhs[1]);
      }
      List<String> varNames = new ArrayList<String>(loIfVars.values());
      Collections.sort(varNames);
      buff.append("\n");
      for (String varName : varNames) {
         buff.append(varName)
             .append(" = ")
             .append(constructors.get(varName));
      }
      buff.append("\n");
      for (String varName : varNames) {
         buff.append(varName)
             .append('.')
             .append(widarOffsets.get(varName));
      }
      if (this.found4BandResource) {
         buff.append("\n# Special 4-band Code\n");
         for (String varName : varNames) {
            // Downconverter levels are set only for 4-band setups whose constructor contains the
            // quoted "75MHz" frequency name.
            if (constructors.get(varName).contains("\"75MHz\"")) {
               setDownconverters(buff,varName,"AC","-25","-34");
               setDownconverters(buff,varName,"BD","-25","-34");
            }
         }
      }
      script.insert(0, buff.toString());
   }

   private void setDownconverters(StringBuilder buff, String loifVar, String ifPair, String inputLevel, String outputLevel) 
   {
      // Writes a "<loif>_dc<pair>" variable from the matching getter and sets the A and C input
      // and output levels on it.
      String var = loifVar+"_dc"+ifPair;
      buff.append("\n");
      buff.append(var)
          .append(" = ").append(loifVar)
          .append(".getDownconverter")
          .append(ifPair)
          .append("()\n");
      buff.append(var)
          .append(".setDownconverterAInputLevel(")
          .append(inputLevel)
          .append(")\n");
      buff.append(var)
          .append(".setDownconverterCInputLevel(")
          .append(inputLevel)
          .append(")\n");
      buff.append(var)
          .append(".setDownconverterAOutputLevel(")
          .append(outputLevel)
          .append(")\n");
      buff.append(var)
          .append(".setDownconverterCOutputLevel(")
          .append(outputLevel)
          .append(")\n");
   }

   private void insertMark5Vars() 
   {
      if (this.foundSummedArrayResource) {
         StringBuilder buff = new StringBuilder("\n\n");
         buff.append(BLOCK_SEPARATOR).append("# VLBI MARK 5\n").append(BLOCK_SEPARATOR);
         buff.append("\n");
         // The recording window starts recordDelay days (5 s / 86400) after the scan start; each
         // setRecord call adds the matching mark5DurScan variable to the start.
         buff.append("recordDelaySeconds   = 5.0\n");
         buff.append("recordDelay          = recordDelaySeconds / 86400.0\n");
         buff.append("evlaVdifPacketLength = 1032\n");
         buff.append("mark5cPacketOffset   =   32\n");
         buff.append("vlbiAntennaName      = 'EA'\n");
         buff.append("vlbiExperimentName   = '")
             .append(this.schedBlock.getProject()
                                    .getProjectCode())
             .append("'\n");
         buff.append("\n");
         buff.append("recorder0 = Mark5C('1')\n");
         buff.append("\n");
         buff.append("recorder0.setMode('Mark5B')\n");
         buff.append("recorder0.setPSNMode(0)\n");
         buff.append("recorder0.setPacket(0, 0, mark5cPacketOffset, evlaVdifPacketLength)\n");
         buff.append("\n");
         TimeDuration days = new TimeDuration("1", TimeUnits.DAY);
         for (Map.Entry<String,BigDecimal> m5Duration 
                      : this.m5RecordDurs.entrySet()) 
         {
            // Durations are kept in MJD days; the trailing comment converts to seconds, e.g.
            // 0.00347222 days is about 300 s.
            BigDecimal mjdDur = m5Duration.getValue();
            days.setValue(mjdDur);
            buff.append(m5Duration.getKey())
                .append(" = ");
            buff.append(sUtil.formatNoScientificNotation(mjdDur, 1, 8));
            buff.append("   # Approx ")
                .append(sUtil.formatNoScientificNotation(
                days.toUnits(TimeUnits.SECOND), 0,0)).append("s\n");
         }
         script.insert(0, buff.toString());
      }
   }

   private void insertVciFileVars() 
   {
      StringBuilder buff = new StringBuilder("\n\n");
      buff.append(BLOCK_SEPARATOR).append("# VCI FILES\n").append(BLOCK_SEPARATOR);
      // The trailing slash lets the script build each path as vciDirectory + vciFile<scan>.
      buff.append("\nvciDirectory = '"+this.vciDirText+"/'\n");
      for (String varName : this.vciFileNames.keySet()) {
         buff.append("\n").append(varName)
             .append(" = '").append(vciFileNames.get(varName)).append("'");
      }
      buff.append("\n");
      script.insert(0, buff.toString());
   }

   private void insertScanHeader()
   {
      StringBuilder buff = new StringBuilder("\n\n");
      buff.append(BLOCK_SEPARATOR).append("# SCANS\n").append(BLOCK_SEPARATOR);
      buff.append("\n");
      // refPtg starts as None because vlaPointing calls may pass it back in when results are
      // reused.
      if (this.foundPtgScan) {
         buff.append(indentString)
             .append("refPtg = None\n\n");
      }
      if (this.foundSummedArrayResource) {
         buff.append(indentString)
             .append("subarray.setRecorder(recorder0)\n");
      }
      buff.append(indentString)
          .append("subarray.useState(0)\n");
      buff.append(indentString)
          .append("subarray.setScanNumber(0)\n");
      // Dynamic scripts read the start from the array clock at run time; later scans advance
      // startTime themselves.
      if (dynamicSched) {
         buff.append("\n");
         buff.append(indentString)
             .append("startTime = array.time()\n");
      }
      script.insert(0, buff.toString());
   }

   @Override
   protected void beforeScanAction(Scan scan) 
   {
      // When the scan reuses the prior scan's resource, these come back null and
      // currBackendIsWidar keeps its earlier value.
      this.currResource = fetchResource(scan);
      this.currBackend = fetchBackend();
      this.currReceiver = fetchReceiver();
      if (currBackend != null) {
         this.currBackendIsWidar 
            = this.currBackend.getName().equals(CorrelatorName.WIDAR);
      }
      // Only WIDAR is handled: any other backend records an ERROR failure and the scan header and
      // setup are skipped.
      if (!currBackendIsWidar) {
         getValidationFailures().add(new ValidationFailure(
                  "VLA Correlator no longer supported.",
                  "VLA Correlator no longer supported.",
                  FailureSeverity.ERROR,
                  scan.getSchedulingBlock(), "", ""));
         return;
      }
      script.append(indentString);
      script.append("\n\n# Scan num. ").append(currentScanNumber);
      script.append(", '").append(scan.getName());
      script.append("', DB ID ").append(scan.getId());
      script.append("\n");
      script.append(indentString);
      // Time for the comment block. 
      TimeDuration tempTimeDur 
            = LocalSiderealTime.solarToSidereal(endMjd.timeBetween(startMjd));
      int totalSeconds 
            = (int) Math.rint(tempTimeDur.toUnits(TimeUnits.SECOND).doubleValue());
      script.append("# Time: total = ").append(totalSeconds).append('s');
      if (!this.dynamicSched) {
         tempTimeDur = LocalSiderealTime.solarToSidereal(slewTime);
         int slewSeconds 
               = (int) Math.rint(tempTimeDur.toUnits(TimeUnits.SECOND).doubleValue());
         script.append(", slew = ").append(slewSeconds).append('s');
         script.append(", on source = ")
               .append(totalSeconds-slewSeconds).append('s');
      }
      script.append("\n");
      String loifVar = "loif";
      // With scan-boundary Doppler tracking each scan is tuned for its own start; otherwise every
      // scan is tuned for the block start.
      Date dopplerTime = dopplerTracking ? startMjd.toDate() : sbStart;
      Collection<TuningSpecification> tuningSpecs = null;
      // LO/IF and tuning are recomputed only for scans with their own resource; otherwise the
      // "loif" placeholder is passed on, and createResource ignores it because it also skips such
      // scans.
      if (!scan.getUseResourceOfPriorScan()) {
         tuningSpecs = testTune(scan, dopplerTime);
         loifVar = createLoIfSetup();
      }
      // Tipping scans get the fixed SKYDIP intent, written once until another intent is set.
      if (!(scan instanceof TippingScan)) 
      {
         createScanIntents(scan, script);
         if (!scan.getUseResourceOfPriorScan()) {
            createDopplerIntents(tuningSpecs, script);
         }
      } 
      else if (!"SKYDIP".equals(prevScanIntents)) 
      {
         script.append(indentString)
               .append("intents.addIntent('ScanIntent=\"SKYDIP\"')\n");
         prevScanIntents = "SKYDIP";
      }
      String sourceVar = createSource(scan, REAL);
      // setSource and the model lines are emitted only when the source variable changes, so
      // consecutive scans on the same source share one setup.
      if (!sourceVar.equals(prevSourceVar)) 
      {
         script.append(indentString);
         script.append("subarray.setSource(");
         script.append(sourceVar);
         script.append(")\n");
         createInterferometerModel(scan,script);
         prevSourceVar = sourceVar;
      }
      if (this.currentScanNumber == 1) {
         String subarrayId = "1";
         this.currSubarrayName = scan.getSchedulingBlock().getProjectName() +
         "." + subarrayId;
      }

      // The order matters: LO/IF and VCI setup, over-the-top, wrap, reference pointing, phasing
      // and recorder, then the printTime start line that precedes the execution line from
      // scanAction.
      createResource(loifVar,scan,script);
      if (scan.getAllowOverTheTop()) {
         script.append(indentString);
         script.append("subarray.setOverTheTop(1)\n");
      }
      createAntennaWrap(scan,script);
      createReferencePointing(scan,script);
      createPhasing(scan,script);
      createStartTime(script);
   }

   private Collection<TuningSpecification> testTune(Scan scan, Date dopplerTime) 
   {
      AntennaElectronics antElec = this.currResource.getAntennaElectronics();
      Map<String, TuningSpecification> tuningSpecs
            = scan.getTuningSpecs(dopplerTime);
      // Tunes the resource's electronics as a side effect; the returned specs feed
      // createDopplerIntents.
      antElec.tuneTo(tuningSpecs.values(), dopplerTime);
      return tuningSpecs.values();
   }

   private char freqVelSwitch(VelocityConvention vc) 
   {
      // RADIO convention gives 'V'; every other convention gives 'Z'.
      return vc.equals(VelocityConvention.RADIO) ? 'V' : 'Z';
   }

   private void createScanIntents(Scan scan, StringBuilder buff) 
   {
      Set<ScanIntent> intents = scan.getIntents();
      // Scans with no intents write nothing, so the previous scan's intent and calibrator code
      // stay in force.
      if (!intents.isEmpty()) 
      {   
         boolean setCalCode = false;
         // Each calibration intent adds its own bit; the sum selects the calibrator code.
         int calCodeMapIdx = 0;
         StringBuilder scanIntents = new StringBuilder();  
         // Each calibration intent adds a distinct power of two and OBSERVE_TARGET adds 1.
         // Example: bandpass (8) plus complex gain (2) sums to 10, which maps to "I".
         for (ScanIntent intent : intents) {
            scanIntents.append(intent.getSdmText()).append(" ");
            switch (intent) {
               case CALIBRATE_BANDPASS:  
                  setCalCode = true;
                  calCodeMapIdx += 2*4;
                  break;  
               case CALIBRATE_COMPLEX_GAIN: 
                  setCalCode = true;
                  calCodeMapIdx += 2;
                  break;
               case CALIBRATE_DELAY: 
                  setCalCode = true;
                  calCodeMapIdx += 2*64;
                  break;
               case CALIBRATE_FLUX_DENSITY_SCALE: 
                  setCalCode = true;
                  calCodeMapIdx += 2*2;
                  break;
               case CALIBRATE_OFFSET_POINTING: 
                  setCalCode = true;
                  calCodeMapIdx += 2*32;
                  break;
               case CALIBRATE_POLARIZATION_ANGLE: 
                  setCalCode = true;
                  calCodeMapIdx += 2*8;
                  break;
               case CALIBRATE_POLARIZATION_LEAKAGE: 
                  setCalCode = true;
                  calCodeMapIdx += 2*16;
                  break;
               case DETERMINE_AUTOPHASE: 
                  setCalCode = true;
                  calCodeMapIdx += 2*128;
                  break;
               case OBSERVE_TARGET: 
                  setCalCode = true;
                  calCodeMapIdx += 1;
                  break;
               default:
                  break;
            }
         }
         // Drops the trailing space after the last intent text.
         scanIntents.deleteCharAt(scanIntents.length()-1);
         String scText = scanIntents.toString();
         if (!scText.equals(prevScanIntents)) {
            buff.append(indentString).append("intents.addIntent('ScanIntent=\"");
            buff.append(scText);
            buff.append("\"')\n");
            prevScanIntents = scText; 
         }

         String calCode = " ";
         if (setCalCode) {
            // An odd sum means OBSERVE_TARGET came with calibration intents; the 1 is removed,
            // e.g. target plus complex gain gives 3, then 2, mapped to "D". A target-only sum of 1
            // stays and maps to " ".
            if ((calCodeMapIdx != 1) && ((calCodeMapIdx & 1) != 0)) {
               // If calCodeMapIdx happens to be odd number, get rid of the observe intent:
               calCodeMapIdx--;
            }
            Integer key = new Integer(calCodeMapIdx);
            calCode = (CAL_CODE_MAP.containsKey(key))
                    ? CAL_CODE_MAP.get(key)
                    : "Z";
         }

         // A scan without calibration intents gets " ". Lines are emitted only when the code
         // differs from the previous one written.
         if (!calCode.equals(prevCalCode)) {
            buff.append(indentString).append("intents.addIntent('CalibratorCode=\"");
            buff.append(calCode);
            buff.append("\"')\n");
            prevCalCode = calCode;
         }
      }
   }

   private void createDopplerIntents(Collection<TuningSpecification> tuningSpecs, 
                                     StringBuilder buff) 
   {
      // One character per baseband slot in BB_NAME_TO_INDEX order, defaulting to 'L' frame and 'V'
      // convention for slots with no rest-frequency tuning.
      char[] restFrame = { 'L', 'L', 'L', 'L' };
      char[] velocConv = { 'V', 'V', 'V', 'V' };
      // The old current set becomes the previous set before this scan's names are collected, so
      // stale intents can be removed at the end.
      this.prevDopplerIntents.clear();
      this.prevDopplerIntents.addAll(this.currDopplerIntents);
      this.currDopplerIntents.clear();
      for (TuningSpecification ts : tuningSpecs) 
      {
         if (ts.isForRestFrequency()) 
         {
            String bbName = ts.getName();
            // Drops the slash, e.g. "A1/C1" becomes "A1C1", giving intent names such as
            // RestFreqA1C1 and VelocityA1C1.
            String suffix = bbName.substring(0,2)+bbName.substring(3);
            String name = "RestFreq"+suffix;
            BigDecimal value = ts.getFrequency().toUnits(FrequencyUnits.HERTZ);
            buff.append(indentString);
            buff.append("intents.addIntent('").append(name).append("=");
            buff.append(sUtil.formatNoScientificNotation(value,0,8));
            buff.append("')\n");
            currDopplerIntents.add(name);
            DopplerTracker dt = ts.makeDopplerTracker();
            name = "Velocity"+suffix;
            value = dt.getSourceVelocity()
                      .toUnits(LinearVelocityUnits.METERS_PER_SECOND);
            buff.append(indentString);
            buff.append("intents.addIntent('").append(name).append("=");
            buff.append(sUtil.formatNoScientificNotation(value,0,8));
            buff.append("')\n");
            currDopplerIntents.add(name);
            int index = BB_NAME_TO_INDEX.get(ts.getName());
            // Fills the slot for this baseband, e.g. a barycentric B1/D1 spec turns "LLLL" into
            // "LBLL".
            restFrame[index] = getCodeFor(dt.getVelocityFrame());
            velocConv[index] = freqVelSwitch(dt.getVelocityConvention());
         }
      }
      // RestFrame and FreqVelSwitch are written only when some spec is for a rest frequency, and
      // they are recorded so they are removed once no spec is.
      if (!currDopplerIntents.isEmpty()) {
         currDopplerIntents.add("RestFrame");
         currDopplerIntents.add("FreqVelSwitch");
         buff.append(indentString);
         buff.append("intents.addIntent('RestFrame=\"");
         buff.append(restFrame);
         buff.append("\"')\n");
         buff.append(indentString);
         buff.append("intents.addIntent('FreqVelSwitch=\"");
         buff.append(velocConv);
         buff.append("\"')\n");
      }
      for (String prevIntent : prevDopplerIntents) {
         if (!currDopplerIntents.contains(prevIntent)) {
            buff.append(indentString)
                .append("intents.removeIntent('")
                .append(prevIntent)
                .append("')\n");
         }
      }
   }
   
   private char getCodeFor(VelocityFrame frame) 
   {
      // Maps each supported velocity frame to its one-letter code; any other frame raises
      // IllegalArgumentException, which generateScript records as an ERROR.
      switch (frame) 
      {
         case TOPOCENTRIC:   return 'T';
         case GEOCENTRIC:    return 'G';
         case BARYCENTRIC:   return 'B';
         case LSR_KINEMATIC: return 'L';
         default: 
            throw new IllegalArgumentException(
               "We do not support the rest frame: "+frame);
      }
   }

   private void createAntennaWrap(Scan scan, StringBuilder buff) 
   {
      AntennaWrap wrap = scan.getAntennaWrap();
      // Written only when the wrap changes; previousWrap is null at the start of a run, so the
      // first scan always writes one.
      if (!wrap.equals(previousWrap)) 
      {
         buff.append(indentString);
         switch (wrap) 
         {
            case COUNTERCLOCKWISE:
               buff.append("subarray.setWrap(-1)\n");
               break;
            case CLOCKWISE:
               buff.append("subarray.setWrap(1)\n");
               break;
            default:
               buff.append("subarray.setWrap(0)\n");
               break;
         }
         this.previousWrap = wrap;
      }
   }

   private void createReferencePointing(Scan scan, StringBuilder buff) 
   {
      // Scans not applying pointing switch it off only if it was on. Scans applying it need
      // earlier results, and re-issue useRefPointing when newer results replaced the ones in use.
      if (!scan.getApplyLastReferencePointing()) {
         if (refPtgInUse) {
            buff.append(indentString);
            buff.append("subarray.noRefPointing()\n");
            refPtgInUse = false;
         }
      } else {
         if (refPtgResultsAvailable) {
            if (!refPtgInUse || this.updatedRefPtgResultsAvailable) {
               buff.append(indentString);
               buff.append("subarray.useRefPointing(refPtg)\n");
               refPtgInUse = true;
               updatedRefPtgResultsAvailable = false;
            }
         } else {
            throw new IllegalStateException(
             "There are no pointing results to apply for scan: "
             + scan.getName()+".  This should have been caught by validation!");
         }
      }
   }

   private void createPhasing(Scan scan, StringBuilder buff) 
   {
      // A scan reusing the prior resource keeps the recorder state.
      boolean recorderShouldBeOn = this.recorderIsOn;
      if (!scan.getUseResourceOfPriorScan()) {
         recorderShouldBeOn = resourceHasSummedArray(this.currResource);
      }
      if (recorderShouldBeOn) {
         BigDecimal durationOfThisScan 
               = endMjd.modifiedValue().subtract(startMjd.modifiedValue());
         // Consecutive recording scans extend the open recording: the latest entry grows by this
         // scan's length instead of starting a new setRecord.
         if (this.recorderIsOn) {
            String lastKey = this.m5RecordDurs.lastKey();
            BigDecimal newDur = this.m5RecordDurs.get(lastKey)
                                                 .add(durationOfThisScan);
            this.m5RecordDurs.put(lastKey, newDur);
         } else {
            // Starts a new recording whose duration variable is named after this scan; the value
            // is filled into the Mark 5 section after iteration.
            String varName = "mark5DurScan"+scanNumToText();
            String st = getStartTimeText();
            script.append("recorder0.setRecord(");
            script.append(st).append("+recordDelay, ");
            script.append(st).append('+').append(varName).append(", ");
            script.append("'").append("Scan").append(scanNumToText()).append("', ");
            script.append("vlbiExperimentName, vlbiAntennaName)\n");
            m5RecordDurs.put(varName, durationOfThisScan);
            this.recorderIsOn = recorderShouldBeOn;
         }
      } else {
         this.recorderIsOn = false;
      }
      // Set here, before the phasing toggles, so a scan whose own resource has a summed array may
      // register phasing in the same scan.
      if (!this.foundSummedArrayResource && recorderShouldBeOn) {
         this.foundSummedArrayResource = true;
      }

      toggleRegisterPhasing(scan,buff);
      toggleApplyPhasing(scan,buff);
   }

   private void toggleRegisterPhasing(Scan scan, StringBuilder buff) 
   {
      // Registering phasing requires a summed-array resource seen on this or an earlier scan; the
      // first such scan registers A-0 and D-0, and the first later scan without the intent
      // disconnects them.
      if (scan.getIntents().contains(ScanIntent.DETERMINE_AUTOPHASE)) {
         if (!foundSummedArrayResource) {
            throw new IllegalStateException(
              "Found request to DETERMINE_AUTOPHASE on scan '"
              + scan.getName()+"' but no phased array resources "
              + "have been found to this point.");
         }
         if (!phasingIsRegistered) {
            buff.append("autoph0 = subarray.registerPhasing('A-0')\n");
            buff.append("autoph1 = subarray.registerPhasing('D-0')\n\n");
            phasingIsRegistered = true;
         }
      } else if (phasingIsRegistered) {   // This will de-register
         buff.append("subarray.disconnectPhasing(autoph0, 'A-0')\n");
         buff.append("subarray.disconnectPhasing(autoph1, 'D-0')\n");
         phasingIsRegistered = false;
      }
   }

   private void toggleApplyPhasing(Scan scan, StringBuilder buff) 
   {
      // Applying phasing needs a summed-array resource seen so far; usePhasing and noPhasing are
      // emitted only on changes of state.
      if (scan.getApplyLastPhase()) {
         if (foundSummedArrayResource) {
            if (!usePhasingIsOn) {
               buff.append("subarray.usePhasing(autoph0)\n");
               buff.append("subarray.usePhasing(autoph1)\n");
               usePhasingIsOn = true;
            }
         } else {
            throw new IllegalStateException(
             "There are no phased sums to apply for scan: "
             + scan.getName()+".  This should have been caught by validation!");
         }
      } else if (usePhasingIsOn) {
         buff.append("subarray.noPhasing(autoph0)\n");
         buff.append("subarray.noPhasing(autoph1)\n");
         usePhasingIsOn = false;
      }
   }

   private void createInterferometerModel(Scan scan, StringBuilder buff) 
   {
      // Relies on the planet and polynomial flags set by createSource for this scan, so it must
      // run after createSource.
      Date scanStart = startMjd.toDate();
      Source src = scan.getSource(startMjd.toDate());
      SkyPosition srcPos = src.getPosition();
      if (this.currSrcIsPlanet) 
      {
         String key = ((SolarSystemBodyPosition)srcPos).getBodyName()
                                                       .toUpperCase();
         buff.append(indentString).append("subarray.setInterferometerModel(");
         buff.append(this.planetModelVars.get(key)).append(")\n");
      } else if (this.currSrcIsPoly) {
         PolynomialPosition polyPos;
         // A polynomial table is resolved to the entry valid at the scan start; the same data text
         // that createSource registered is rebuilt as the map key.
         polyPos = ((PolynomialPosition) (srcPos.getType().equals(SkyPositionType.POLYNOMIAL_TABLE)
                       ? ((PolynomialPositionTable)srcPos).get(scanStart)
                       : srcPos));
         String key = makePolyPosData(polyPos);
         buff.append(indentString).append("subarray.setInterferometerModel(");
         buff.append(this.polyPosRaDecDist.get(key)).append(")\n");
      } else if (this.prevSrcWasPlanet || this.prevSrcWasPoly) {
         buff.append(indentString).append("subarray.restoreInterferometerModel()\n");
      }
   }

   private void createOperatorMessage(String pad, Source src, Scan scan, StringBuilder buff) 
   {
      // Emits a Python myPrint whose text is %-formatted at run time with the current scan number.
      String operatorMessage 
         = (scan instanceof TippingScan)
                ? "Setting up tipping scan "
                : "Setting up source "+src.getName()+" ";
      if (!scan.getUseResourceOfPriorScan()) {
         operatorMessage += "at " +currReceiver.getDisplayName()+"-band ";
      } else {
         operatorMessage += "using previous hardware configuration ";
      }
      operatorMessage += " [scan #%d].' % (subarray.getScanNumber())";
      buff.append(pad);
      buff.append("myPrint('");
      buff.append(operatorMessage);
      buff.append(")\n");
   }

   private void createStartTime(StringBuilder buff) 
   {
      buff.append("printTime('startTime=',");
      buff.append(getStartTimeText());
      buff.append(")\n");
   }

   private String getStartTimeText() 
   {
      // Dynamic scripts refer to the runtime startTime variable; static ones give the scan start
      // as an MJD with eight decimals.
      if (dynamicSched) {
         return "startTime";
      } else {
         return sUtil.formatNoScientificNotation(startMjd.modifiedValue(), 1, 8);
      }
   }   

   private boolean resourceHasSummedArray(Resource r) 
   {
      EvlaWidarConfiguration widar 
         = (EvlaWidarConfiguration)r.getBackend(CorrelatorName.WIDAR);
      // True as soon as any subband of any baseband defines a summed array.
      for (WidarBaseband wbb : widar.getWidarBasebands()) {
         for (WidarSubband wsb : wbb.getWidarSubbands()) {
            if (wsb.getSummedArray() != null) {
               return true;
            }
         }
      }
      return false;
   }

   private Resource fetchResource(Scan scan) 
   {
      Resource resource = null;
      // Scans reusing the prior resource return null; otherwise a missing resource is an internal
      // error.
      if (!scan.getUseResourceOfPriorScan()) {
         resource = scan.getResource();
         if (resource == null) {
            throw new IllegalStateException(
              "There is no resource assigned to scan: "+scan.getName()
              + ".  This should have been caught by validation!");
         }
      }
      return resource;
   }

   private TelescopeBackend fetchBackend() 
   {
      TelescopeBackend backend = null;
      if (this.currResource != null) {
         List<TelescopeBackend> backends = this.currResource.getBackends();
         // Only the first backend of the resource is used.
         if (backends == null || backends.isEmpty() || backends.get(0) == null) {
            throw new IllegalStateException(
              "There are is no backend assigned to resource: "
              + currResource.getName()
              + ".  This should have been caught by validation!");
         }
         backend = backends.get(0);
      }
      return backend;
   }

   private ReceiverBand fetchReceiver() 
   {
      ReceiverBand band = null;
      if (this.currResource != null) {
         // The first of the active receivers is used as the receiver for the scan.
         band = this.currResource.getAntennaElectronics()
                                 .getActiveReceivers().first();
         if (band == null) {
            throw new IllegalStateException(
              "There are is no receiver assigned to resource: "
              + currResource.getName()
              + ".  This should have been caught by validation!");
         }
      }
      return band;
   }

   private String scanNumToText() 
   {
      // Pads the current scan number to scanCountDigits, e.g. scan 7 of 120 gives "007".
      int digits = 1 + (int)Math.log10(currentScanNumber);
      StringBuilder buff = new StringBuilder();
      for (int padding = scanCountDigits-digits; padding > 0; --padding) {
         buff.append('0');
      }
      buff.append(currentScanNumber);
      return buff.toString();
   }

   private String createLoIfSetup() 
   {
      String constructor = createLoIfSetupRHS();
      String setOffset = createLoIfOffset();
      String key = constructor+":"+setOffset;
      String varName;
      // The variable is named after the first scan that used this exact setup; later identical
      // setups reuse it, and only one definition is written in the LO/IF section.
      if (this.loIfVars.containsKey(key)) {
         varName = this.loIfVars.get(key);
      } else {
         varName = "loif"+scanNumToText();
         this.loIfVars.put(key, varName);
      }
      return varName;
   }

   private String createLoIfOffset() 
   {
      String offL302_1 = "0.0";
      String offL302_2 = "0.0";
      String offL302_3 = "0.0";
      String offL302_4 = "0.0";

      EvlaWidarConfiguration widar = (EvlaWidarConfiguration)currBackend;

      // Offsets go into four slots: A0/C0 and A1/C1 share the first, B0/D0 and B1/D1 the second,
      // A2/C2 the third, B2/D2 the fourth. Unset slots stay "0.0".
      for (WidarBaseband baseband : widar.getWidarBasebands()) {
         BigDecimal offMHz = baseband.getAntennaTuningOffset()
                      .toUnits(FrequencyUnits.MEGAHERTZ);
         // Rounded to 16 significant digits and written without trailing zeros or exponent, so
         // equal offsets produce identical text and dedupe in createLoIfSetup.
         offMHz = MathUtil.setSignificantDigits(offMHz, 16);
         String offsetFreq = offMHz.stripTrailingZeros().toPlainString();
         String sigName = baseband.getName();
         if (sigName.equals("A0/C0")) {
            offL302_1 = offsetFreq;
         }
         else if (sigName.equals("B0/D0")) {
            offL302_2 = offsetFreq;
         }
         else if (sigName.equals("A1/C1")) {
            offL302_1 = offsetFreq;
         }
         else if (sigName.equals("A2/C2")) {
            offL302_3 = offsetFreq;
         }
         else if (sigName.equals("B1/D1")) {
            offL302_2 = offsetFreq;
         }
         else if (sigName.equals("B2/D2")) {
            offL302_4 = offsetFreq;
         }
      }
      StringBuilder buff = new StringBuilder("setWidarOffsetFreq(");
      buff.append(offL302_1).append(",");
      buff.append(offL302_2).append(",");
      buff.append(offL302_3).append(",");
      buff.append(offL302_4).append(")\n");
      return buff.toString();
   }

   private String createLoIfSetupRHS() 
   {
      String ac1 = "";
      String ac2 = "";
      String bd1 = "";
      String bd2 = "";
      EvlaWidarConfiguration widar = (EvlaWidarConfiguration)currBackend;
      for (WidarBaseband baseband : widar.getWidarBasebands()) {
         BigDecimal MHz = baseband.getProxiedRange()
                      .getCenterFrequency()
                      .toUnits(FrequencyUnits.MEGAHERTZ);
         MHz = MathUtil.setSignificantDigits(MHz, 16);
         String centerFreq = MHz.stripTrailingZeros().toPlainString();
         String sigName = baseband.getName();
         // A0/C0 and B0/D0 fill the first slot of their pair and zero the second; the other names
         // fill the slots at their index.
         if (sigName.equals("A0/C0")) {
            ac1 = centerFreq;
            ac2 = "0.0";
         }
         else if (sigName.equals("B0/D0")) {
            bd1 = centerFreq;
            bd2 = "0.0";
         }
         else if (sigName.equals("A1/C1")) {
            ac1 = centerFreq;
         }
         else if (sigName.equals("A2/C2")) {
            ac2 = centerFreq;
         }
         else if (sigName.equals("B1/D1")) {
            bd1 = centerFreq;
         }
         else if (sigName.equals("B2/D2")) {
            bd2 = centerFreq;
         }
      }
      int t303 = 0;
      // The T303 parameter comes from the electronics only for K, Ka and Q bands; other bands
      // write 0.
      if (this.currReceiver.equals(ReceiverBand.EVLA_K)
       || this.currReceiver.equals(ReceiverBand.EVLA_Ka)
       || this.currReceiver.equals(ReceiverBand.EVLA_Q)) 
      {
         t303 = ((EvlaAntennaElectronics)widar.getSignalSource())
                .getT303ParameterForLoIfSetup();
      }
      StringBuilder buff = new StringBuilder("LoIfSetup(True,");
      buff.append("\"").append(currReceiver.getFrequencyName()).append("\",");
      if (!currReceiver.equals(ReceiverBand.EVLA_4)) {
         buff.append(ac1).append(",");
         buff.append(ac2).append(",");
         buff.append(bd1).append(",");
         buff.append(bd2).append(",");
      } else {
         // 4-band: non-zero center frequencies are written relative to the
         // tuning offset variable defined in the LO/IF setup block.
         this.found4BandResource = true;
         // Non-default values are written as "<MHz>-tuningOffsetMHz" so the script subtracts the
         // 384 MHz offset; "0.0" slots stay plain.
         buff.append(ac1).append(ac1.equals("0.0") ? "," : "-"+BB_OFFSET_4_BAND_VAR_NAME+",");
         buff.append(ac2).append(ac2.equals("0.0") ? "," : "-"+BB_OFFSET_4_BAND_VAR_NAME+",");
         buff.append(bd1).append(bd1.equals("0.0") ? "," : "-"+BB_OFFSET_4_BAND_VAR_NAME+",");
         buff.append(bd2).append(bd2.equals("0.0") ? "," : "-"+BB_OFFSET_4_BAND_VAR_NAME+",");
      }

      buff.append(t303).append(")\n");
      return buff.toString();
   }

   private void createResource(String loifVarName, Scan scan, StringBuilder buff) 
   {
      if (!scan.getUseResourceOfPriorScan()) {
         // setLoIfSetup is written only when the variable differs from the one last set.
         if (!loifVarName.equals(this.prevLoIfVar)) {
            buff.append(indentString);
            buff.append("subarray.setLoIfSetup(");
            buff.append(loifVarName);
            buff.append(")\n");
            this.prevLoIfVar = loifVarName;
         }
         try 
         {
            VciRequest newRequest 
                  = createVciMessage(scan, (EvlaWidarConfiguration)currBackend);
            // A null request means the configuration matched the previous request, so the existing
            // WIDAR setup stays.
            if (newRequest != null) {
               String varName = "vciFile"+scanNumToText();
               String fileName = makeVciFileName(newRequest);
               vciFileNames.put(varName, fileName);
               buff.append(indentString);
               buff.append("subarray.setWidarSetup(vciDirectory + ");
               buff.append(varName).append(")\n");
            }
         } 
         catch (DatatypeConfigurationException dce) 
         {
            StringBuilder errBuff = new StringBuilder(
               "Could not create VCI message for scan ");
            errBuff.append(scan.getName()).append(" (ID ").append(scan.getId());
            errBuff.append("). There has been an internal error trying to "
                   + "create an XMLGregorianDate: ");
            errBuff.append(dce.getMessage());
            String errMsg = errBuff.toString();
            getValidationFailures().add(new ValidationFailure(errMsg, errMsg,
                     FailureSeverity.ERROR,
                     scan.getSchedulingBlock(),"",""));
            log.error(dce);
         } 
         catch (TooFewBlbpsException tfbe) 
         {
            StringBuilder errBuff = new StringBuilder(
               "Could not create VCI message for scan ");
            errBuff.append(scan.getName()).append(" (ID ").append(scan.getId());
            errBuff.append("). The configuration requires ")
                   .append(tfbe.requested);
            errBuff.append(" BlBPs but only ")
                   .append(tfbe.available);
            errBuff.append(" are available.");
            String errMsg = errBuff.toString();
            getValidationFailures().add(new ValidationFailure(errMsg, errMsg,
                     FailureSeverity.ERROR,
                     scan.getSchedulingBlock(),"",""));
            log.error(tfbe);
         }
      }
   }
   
   private VciRequest createVciMessage(Scan scan, EvlaWidarConfiguration widar) 
         throws DatatypeConfigurationException, 
                TooFewBlbpsException
   {
      // A configuration owning more boards than are available fails, e.g. 62 owned against 61
      // available.
      if (widar.getBaselineBoardPool().getBlbpsOwned() 
           > this.blbpsAvailable) {
         throw new TooFewBlbpsException(
                  widar.getBaselineBoardPool().getBlbpsOwned(),
                  this.blbpsAvailable);
      }
      widar.getBaselineBoardPool().setBlbpStatusProvider(blbpStatusProvider);
      VciRequest newRequest = widar.toVciRequest();
      fillVciMessage(newRequest, scan);
      // Only the previous request is compared, so a configuration that recurs after a different
      // one is added again.
      int prevIndex = vciRequests.size()-1;
      SubArray currSubArray = newRequest.getSubArray();
      SubArray prevSubArray 
            = prevIndex < 0
                  ? null
                  : vciRequests.get(prevIndex).getSubArray();
      if (VciJaxbUtil.needsNewMessage(prevSubArray,currSubArray)) 
      {
         vciRequests.add(newRequest);
      } else {
         newRequest = null;
      }
      return newRequest;
   }

   private void fillVciMessage(VciRequest newRequest, Scan scan) 
         throws DatatypeConfigurationException
   {
      // Message IDs are consecutive from the request's own ID n: subarray n + 1, trigger n + 2,
      // request n.
      int msgId = newRequest.getMsgId();
      String activationId = makeActivationId(scan.getSchedulingBlock());
      SubArray subarray = newRequest.getSubArray();
      subarray.setActivationId(activationId);
      subarray.setConfigId(activationId);
      subarray.setMappingOrder(5);
      subarray.setMsgId(msgId+1);
      subarray.setName(currSubarrayName);
      subarray.setScanId(""+scan.getId());

      // 4-band configurations get their subband frequencies shifted by the same offset that the
      // LO/IF setup subtracts.
      if(scan.getResource().getAntennaElectronics().getActiveReceivers().first().equals(ReceiverBand.EVLA_4))
      {
         moveSubbands(subarray, BB_OFFSET_4_BAND_MHz);
      }

      ActivationTrigger trigger = new ActivationTrigger();
      trigger.setActivationId(activationId);
      // The trigger activates the configuration at the scan start time.
      trigger.setActivationTime(DateUtility
            .createXmlGregorianFor(startMjd.toDate()));
      trigger.setMsgId(msgId+2);
      trigger.setTimeStamp(DateUtility.createXmlGregorianFor(new Date()));
      newRequest.getActivationTrigger().add(trigger);
      newRequest.setDesc(makeVciDescription(scan));
      newRequest.setMsgId(msgId);
   }

   private void moveSubbands(SubArray subarray, BigDecimal MHz)
   {
      // Shift in Hz from the integer MHz value, e.g. 384 gives 384,000,000 added to every
      // subband's central frequency.
      int hz = MHz.intValue()*1000000;
      for (StationInputOutput sio : subarray.getStationInputOutput()) {
         for (BaseBand bb : sio.getBaseBand() ) {
             for (SubBand sb : bb.getSubBand()) {
                sb.setCentralFreq(sb.getCentralFreq()+hz);
            }
         }
      }
   }

   private String makeActivationId(SchedulingBlock sb) 
   {
      // File-name prefix plus the padded scan number, e.g. "X_sb42_3_scan007"; also used for the
      // config ID and the .vci file name.
      StringBuilder buff = new StringBuilder(makeFileNamePref(sb));
      buff.append("_scan").append(scanNumToText());
      return buff.toString();
   }

   private String makeVciDescription(Scan scan) 
   {
      SchedulingBlock sb = scan.getSchedulingBlock();
      StringBuilder buff = new StringBuilder("Project ");
      buff.append(sb.getProjectName());
      buff.append(", SB ID ").append(sb.getId());
      buff.append(", Scan ID ").append(scan.getId());
      return buff.toString();
   }

   private String createSource(Scan scan, boolean bogusFinishScan) 
   {
      if (scan instanceof TippingScan) {
         return createSource((TippingScan)scan, bogusFinishScan);
      }
      Date startTime = startMjd.toDate();
      Source src = scan.getSource(startTime);
      String srcName = src.getName();
      SkyPosition position = src.getPosition();
      boolean isTable = false;
      // Shifts current flags into previous before classifying this source, so
      // createInterferometerModel and appendBogusScan see both.
      prevSrcWasPlanet = currSrcIsPlanet;
      currSrcIsPlanet = false;
      prevSrcWasPoly = currSrcIsPoly;
      currSrcIsPoly = false;
      Longitude lon = new Longitude();
      Latitude lat = new Latitude();
      // Planet and polynomial sources register model variables and leave lon and lat as newly
      // built objects, so their source variable is keyed by name with those values. Other position
      // types are converted to J2000 coordinates.
      switch (position.getType()) {
         case INTERNAL_EPHEMERIS:
            currSrcIsPlanet = true;
            this.foundPlanet = true;
            String key = ((SolarSystemBodyPosition)position)
                          .getBodyName()
                          .toUpperCase();
            this.planetModelVars.put(key, "planetModel_"+key);
            break;
         // Falls into the POLYNOMIAL case with isTable set, so the table is first resolved to the
         // polynomial valid at the scan start.
         case POLYNOMIAL_TABLE:
            isTable = true;
         // Drop through
         case POLYNOMIAL:
            currSrcIsPoly = true;
            this.foundPolynomial = true;
            if (isTable) {
               position = (SkyPosition)
                ((PolynomialPositionTable)position).get(startTime);
            }
            makePolyPosVarName((PolynomialPosition)position);
            break;
         default:
            // On conversion failure a failure has been recorded and an error-named variable is
            // returned with no definition.
            if (!fillLonLat(position, srcName, 
                     scan.getSchedulingBlock(), lon, lat)) 
            {
               // This will result in a bad source variable name,
               // but we will still have added a validation failure.
               return "src_ERROR_"+scanNumToText();
            }
            break;
      }
      return makeSrcVarName(lon, lat, srcName, bogusFinishScan);
   }

   private boolean fillLonLat(SkyPosition skyPos, 
                              String srcName, 
                              SchedulingBlock sb, 
                              Longitude lonResult, 
                              Latitude latResult) 
   {
      Date startTime = startMjd.toDate();
      try {
         // Positions are converted to J2000 equatorial for the observatory site and the LST at the
         // scan start.
         this.EVLA_LST.setSolarTime(startTime);
         skyPos = skyPos.toPosition(CelestialCoordinateSystem.EQUATORIAL,
                                    Epoch.J2000, 
                                    EVLA_LOCATION, 
                                    this.EVLA_LST);
      } catch (CoordinateConversionException cce) {
         getValidationFailures().add(new ValidationFailure(
                  "There has been an internal error trying to "
                + "convert coordinate systems.",
                  "There has been an internal error trying to "
                + "convert coordinate systems."+cce.getMessage(),
                  FailureSeverity.ERROR,
                  sb, 
                  "", 
                  ""));
         log.error(cce);
         return false;
      }
      // A position not valid at the scan start is an ERROR, not a partial position.
      if (!skyPos.isValidFor(startTime)) {
         String userMsg 
               = "Could not get position information for source '"+srcName
               + "' at time "+startTime+".";
         String debugMsg 
               = userMsg+" SkyPosition class = "
               + skyPos.getClass().getCanonicalName();
         getValidationFailures().add(new ValidationFailure(
                  userMsg,
                  debugMsg,
                  FailureSeverity.ERROR,
                  sb, 
                  "", 
                  ""));
         log.error(debugMsg);
         return false;
      }
      Longitude lon = skyPos.getLongitude(startTime);
      Latitude lat = skyPos.getLatitude(startTime);
      // Results are copied into the caller's objects, which serve as output arguments.
      lonResult.set(lon.getValue(), lon.getUnits());
      latResult.set(lat.getValue(), lat.getUnits());
      return true;
   }

   private String createSource(TippingScan scan, boolean bogusFinishScan) 
   {
      // Tipping sources use the scan azimuth as longitude and the minimum or maximum elevation as
      // latitude, named TIPUP for low-to-high and TIPDOWN otherwise.
      Longitude lon = new Longitude(scan.getAzimuth());
      Latitude lat;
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

   String makeSrcVarName(Longitude lon, 
                         Latitude lat, 
                         String srcName, 
                         boolean bogusFinishScan) 
   {
      // Both angles are written in radians with ten decimals; this text forms part of the dedupe
      // key and also the Source() arguments.
      String ra = sUtil.formatNoScientificNotation(lon.toUnits(ArcUnits.RADIAN), 1, 10);
      String dec = sUtil.formatNoScientificNotation(lat.toUnits(ArcUnits.RADIAN), 1, 10);
      String name = bogusFinishScan ? "FINISH" : srcName;
      String nameRaDec = name + ra + dec;
      String varName;
      if (this.srcNameRaDec.containsKey(nameRaDec)) {
         varName = this.srcNameRaDec.get(nameRaDec);
      } else {
         // A new variable is named after the current scan, or srcLAST for the termination scan.
         // Repeated name and position pairs return the first variable.
         varName = "src" + (bogusFinishScan ? "LAST" : scanNumToText());
         this.srcNameRaDec.put(nameRaDec, varName);
         this.srcNames.put(varName, name);
         this.srcDefs.put(varName, " = Source("+ra+", " + dec + ")\n");
      }
      return varName;
   }

   private String makePolyPosVarName(PolynomialPosition polyPos) 
   {
      String dataText = makePolyPosData(polyPos);
      String varName;
      // Identical polynomial data maps to the variable named after the first scan that used it.
      if (this.polyPosRaDecDist.containsKey(dataText)) {
         varName = this.polyPosRaDecDist.get(dataText);
      } else {
         varName = "polynomialModel"+scanNumToText();
         this.polyPosRaDecDist.put(dataText, varName);
      }
      return varName;
   }

   private String makePolyPosData(PolynomialPosition polyPos) 
   {
      // The unit conversions are applied to a clone taken from the argument. The result holds rate
      // terms in radians per day and AU per day.
      PolynomialPosition pos = (PolynomialPosition)polyPos.clone();
      pos.convertLongitudeVelocityTo(RADIANS_PER_DAY);
      pos.convertLatitudeVelocityTo(RADIANS_PER_DAY);
      pos.convertRadialVelocityTo(AU_PER_DAY);
      String raName = "ra     ";
      String decName = "dec    ";
      String distName = "dist   ";
      StringBuilder buff = new StringBuilder();
      appendCoeffArray(buff, 
                    raName,  
                    pos.getLongitudeAtTimeZero().toUnits(ArcUnits.RADIAN), 
                    pos.getLongitudeMotion());
      appendCoeffArray(buff, 
                    decName, 
                    pos.getLatitudeAtTimeZero().toUnits(ArcUnits.RADIAN), 
                    pos.getLatitudeMotion());
      appendCoeffArray(buff, 
                    distName,
                    pos.getDistanceAtTimeZero().toUnits(DistanceUnits.ASTRONOMICAL_UNIT), 
                    pos.getRadialMotion());
      // Reference time is written as an MJD double, which PolynomialInterferometerModel reads as
      // refTime.
      buff.append("refTime = ")
          .append(new JulianDate(pos.getReferenceTime()).modifiedValue().doubleValue())
          .append("\n");
      return buff.toString();
   }

   private void appendCoeffArray(StringBuilder dest, 
                                 String varName, 
                                 BigDecimal coeff0, 
                                 Polynomial motionTerms) 
   {
      // Writes "name = [c0, c1, ..., cN]" where N is the polynomial order, e.g. order 2 gives
      // three values.
      dest.append(varName)
          .append(" = [")
          .append(coeff0.doubleValue());
      int lastTerm = motionTerms.order();
      for (int i = 1; i <= lastTerm; ++i) {
         PolynomialTerm t = motionTerms.getNonNullTerm(i);
         dest.append(", ").append(t.getCoefficient());
      }
      dest.append("]\n");
   }

   // ===================================================== ITERATOR API ==
   @Override
   protected void scanAction(Scan s) 
   {
      // Only simple, tipping and interferometric pointing scans produce execution lines; focusing,
      // holography, mosaicking and single-dish pointing scans get their setup lines but no
      // execution.
      switch(s.getMode()) 
      {
         case REFERENCE_FOCUSING:
            focusingToScript((FocusScan)s);
            break;
         case TIPPING:
            tippingToScript((TippingScan)s);
            break;
         case HOLOGRAPHY:
            holographyToScript((PointingScan)s);
             break;
         case MOSAICKING:
            mosaicingToScript((PointingScan)s);
            break;
         case SINGLE_DISH_POINTING:
            singleDishPointingToScript((PointingScan)s);
            break;
         case INTERFEROMETRIC_POINTING:
            interferometricPointingToScript((PointingScan)s);
            break;
         default:
            simpleScanToScript((SimpleScan)s);
            break;
      }
   }

   @Override
   protected void afterScanAction(Scan scan) 
   {
      // Dynamic scripts advance startTime by the scan length in days after each scan except the
      // last, whose end the termination scan computes itself.
      if (dynamicSched && !onLastScan) {
         script.append(indentString);
         script.append("startTime += ");
         script.append(sUtil.formatNoScientificNotation(endMjd.modifiedValue().subtract(startMjd.modifiedValue()), 1, 8));
         script.append("\n");
      }
   }

   private void appendRunSkipTest(Scan scan, StringBuilder dest, String executionText)
   {
      // At run time the scan is skipped if its stop time has already passed.
      String pad = indentString.toString();
      // The generated if compares the scan's stop MJD with the array clock, so late scans are
      // skipped at run time without shifting later ones.
      String stopTime
            = sUtil.formatNoScientificNotation(endMjd.modifiedValue(), 1, 8);
      dest.append(pad)
          .append("if (").append(stopTime)
          .append(" > array.time()):\n");
      dest.append(pad)
          .append("  subarray.scanNumberPlusPlus()\n");
      dest.append(pad);
      // The pad was already appended, so the two-space argument nests the message inside the if
      // block.
      createOperatorMessage("  ", scan.getSource(startMjd.toDate()), scan, dest);

      dest.append(pad)
      .append("  ").append(executionText);

      dest.append(pad)
          .append("else:\n");
      dest.append(pad)
          .append("  myPrint('*** Skipping scan (current time is after its stop time) ***')\n");
   }

   private void simpleScanToScript(SimpleScan scan) 
   {
      // Dynamic scripts run the scan at startTime without a skip test; static scripts wrap it in
      // the stop-time check.
      if (dynamicSched) 
      {
         script.append(indentString).append("subarray.scanNumberPlusPlus()\n");
         createOperatorMessage(indentString.toString(),
                               scan.getSource(startMjd.toDate()),
                               scan, script);
         script.append(indentString);
         script.append("subarray.execute(startTime)\n");
      } 
      else // not dynamic 
      {
         StringBuilder execText = new StringBuilder(indentString);
         execText.append("subarray.execute(")
                 .append(sUtil.formatNoScientificNotation(startMjd.modifiedValue(), 1, 8))
                 .append(")\n");
         appendRunSkipTest(scan,script,execText.toString());
      }
   }

   private void focusingToScript(FocusScan scan) 
   {
      // Focusing scans are not implemented.
   }

   private void holographyToScript(PointingScan scan) 
   {
      // Holography scans are not implemented.
   }

   private void mosaicingToScript(PointingScan scan) 
   {
      // Mosaicing scans are not implemented.
   }

   private void singleDishPointingToScript(PointingScan scan) 
   {
      // Single-dish pointing scans are not implemented.
   }

   private void interferometricPointingToScript(PointingScan scan) 
   {
      // Marks that pointing include files and imports are needed, and stores the results in the
      // refPtg variable for later useRefPointing calls.
      this.foundPtgScan = true;
      String varName = "refPtg";
      StringBuilder execText = new StringBuilder(indentString);
      execText.append(varName).append(" = vlaPointing(");
      if (dynamicSched) 
      {
         execText.append("startTime, ");
         execText.append("startTime + ");
         execText.append(sUtil.formatNoScientificNotation(
               endMjd.modifiedValue().subtract(startMjd.modifiedValue()),
               1, 8));
         execText.append(", ");
      } 
      else // not dynamic
      {
         execText.append(sUtil.formatNoScientificNotation(startMjd.modifiedValue(), 1, 8));
         execText.append(", ");
         execText.append(sUtil.formatNoScientificNotation(endMjd.modifiedValue(), 1, 8));
         execText.append(", ");
      }
      // The previous refPtg is passed as an extra argument only when this scan has the same source
      // and resource as the previous pointing scan.
      execText.append("20.0, 2, []");
      if (this.reusePointingResults(scan)) {
         execText.append(", ").append(varName);
      }
      execText.append(")\n");
      execText.append(indentString);
      if (!dynamicSched) {
         execText.append("  ");
      }
      execText.append("subarray.setSubScanNumber(1)\n");
      if (dynamicSched) 
      {
         script.append(indentString).append("subarray.scanNumberPlusPlus()\n");
         createOperatorMessage(indentString.toString(), 
                               scan.getSource(startMjd.toDate()), 
                               scan, script);
         script.append(execText);
      } 
      else // not dynamic
      {
         appendRunSkipTest(scan,script,execText.toString());
      }
      // Results already in use are marked as updated, so the next scan applying pointing re-emits
      // useRefPointing with the new results.
      this.updatedRefPtgResultsAvailable 
            = refPtgResultsAvailable && refPtgInUse;
      this.refPtgResultsAvailable = true;
   }

   private boolean reusePointingResults(PointingScan scan) {
      // Compares with the previous pointing scan, then always records this one as the new
      // previous.
      boolean okToReuse = false;
      Source currPtgSrc = scan.getSource();
      Resource currPtgResrc = scan.getResource();
      if (this.prevPtgSrc != null && this.prevPtgResrc != null) {
         if (currPtgSrc.equals(prevPtgSrc) 
             && currPtgResrc.equals(prevPtgResrc)) 
         {
            okToReuse = true;
         }
      }
      this.prevPtgSrc = currPtgSrc;
      this.prevPtgResrc = currPtgResrc;
      return okToReuse;
   }

   private void tippingToScript(TippingScan scan) 
   {
      this.foundTippingScan = true;
      if (dynamicSched) 
      {
         script.append(indentString).append("subarray.scanNumberPlusPlus()\n");
         createOperatorMessage(indentString.toString(),
                               scan.getSource(startMjd.toDate()),
                               scan, script);

         // The runtime offset end is startTime plus the scan length in days, as in the static case
         // where both MJDs are given.
         script.append("vlaTip(7, 0, startTime, startTime + ");
         script.append(sUtil.formatNoScientificNotation(
               endMjd.modifiedValue().subtract(startMjd.modifiedValue()),
               1, 8));
         script.append(")\n");
         script.append(indentString).append("subarray.setSubScanNumber(1)\n");
      } 
      else // not dynamic
      {
         StringBuilder execText = new StringBuilder(indentString)
            .append("vlaTip(7, 0, ")
            .append(sUtil.formatNoScientificNotation(startMjd.modifiedValue(), 1, 8))
            .append(", ")
            .append(sUtil.formatNoScientificNotation(endMjd.modifiedValue(), 1, 8))
            .append(")\n")
            .append(indentString)
            .append("  ")
            .append("subarray.setSubScanNumber(1)\n");
         appendRunSkipTest(scan,script,execText.toString());
      }
   }

   // ====================================================== PUBLIC API ==
   /**
    ** Returns the most recently generated execution script.
    **/
   public String getGeneratedScript() 
   {
      // Empty before any generation; otherwise the buffer from the latest run, complete only after
      // iteration ends.
      return this.script == null ? "" : this.script.toString();
   }

   /**
    ** Returns all VCI request messages represented as JAXB objects.  In other
    ** words, it returns the contents of all of the .vci disk files that are 
    ** written when {@link #writeTo(java.io.File, edu.lorvero.sss.model.project.SchedulingBlock, java.util.Date)}
    ** is called.
    **/
   public List<VciRequest> getGeneratedVciRequests()
   {
      // Returns the internal list itself; it is cleared at the start of the next run.
      return vciRequests;
   }

   // ================================== REFERENCE POINTING STATE ==
   private boolean updatedRefPtgResultsAvailable = false;
   private boolean refPtgResultsAvailable = false;
   private boolean refPtgInUse = false;

   // Static initializer
   static 
   {
      // Single intents use their own power of two; combined sums such as 10, 12 or 34 have their
      // own letters.
      Map<Integer,String> calCodeMap = new HashMap<Integer,String>();
      calCodeMap.put(new Integer(1),     " ");
      calCodeMap.put(new Integer(2),     "D");
      calCodeMap.put(new Integer(4),     "E");
      calCodeMap.put(new Integer(8),     "F");
      calCodeMap.put(new Integer(16),    "G");
      calCodeMap.put(new Integer(32),    "H");
      calCodeMap.put(new Integer(64),    "P");
      calCodeMap.put(new Integer(128),   "S");
      calCodeMap.put(new Integer(256),   "U");
      calCodeMap.put(new Integer(10),  "I");
      calCodeMap.put(new Integer(34),  "J");
      calCodeMap.put(new Integer(12),  "K");
      calCodeMap.put(new Integer(20),  "L");
      calCodeMap.put(new Integer(24),  "M");
      calCodeMap.put(new Integer(28),  "N");
      calCodeMap.put(new Integer(6),   "O");
      calCodeMap.put(new Integer(14),  "Q");
      calCodeMap.put(new Integer(30),  "R");
      CAL_CODE_MAP = Collections.unmodifiableMap(calCodeMap);
   }

   /**
    * Maps each baseband name to its slot in the four-character RestFrame and FreqVelSwitch
    * strings; the A/C names share slots 0 and 2, the B/D names slots 1 and 3.
    */
   private static HashMap<String,Integer> BB_NAME_TO_INDEX 
      = new HashMap<String,Integer>();
   static {
      BB_NAME_TO_INDEX.put("A0/C0",0);
      BB_NAME_TO_INDEX.put("A1/C1",0);
      BB_NAME_TO_INDEX.put("A2/C2",2);
      BB_NAME_TO_INDEX.put("B0/D0",1);
      BB_NAME_TO_INDEX.put("B1/D1",1);
      BB_NAME_TO_INDEX.put("B2/D2",3);
   }

   /**
    * The offset text is written into the script as tuningOffsetMHz, and the same value as a
    * BigDecimal shifts VCI subband frequencies, so the two stay equal.
    */
   private static final String BB_OFFSET_4_BAND_VAR_NAME = "tuningOffsetMHz";
   private static final String BB_OFFSET_4_BAND_MHz_TEXT = "384.0";
   private static final BigDecimal BB_OFFSET_4_BAND_MHz 
      = new BigDecimal(BB_OFFSET_4_BAND_MHz_TEXT);
}
