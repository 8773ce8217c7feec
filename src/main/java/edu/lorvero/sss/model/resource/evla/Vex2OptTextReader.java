/*
 * Parses line-oriented text in which each data line describes one resource: a name, a receiver
 * band, an integration time, an array-summing flag, then baseband pair columns. The read method
 * resets per-read state and builds a ParsingHelper that supplies the version and the successive
 * data lines, each handed to readResourceLine. That method fills the current Resource and the
 * shared bbPairs map, and only when no parse problem was recorded calls configureResource.
 * configureResource tunes the resource through OsroExpandedConfigurationHelper, builds WIDAR
 * subbands, then checks the result against the parsed values. Resources that pass go to
 * goodResources, errors accumulate in the ParsingHelper, and per-read state is dropped when
 * reading ends.
 */
package edu.lorvero.sss.model.resource.evla;

import ca.nrc.widar.jaxb.vci.SummedArray;
import ca.nrc.widar.jaxb.vci.Vdif;

import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencySpectrum;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.ParsingHelper;
import edu.lorvero.sss.model.ParsingHelperClient;
import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.TuningSpecification;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;

class Vex2OptTextReader extends Vex2OptReader implements ParsingHelperClient {
  private static final Logger LOG = Logger.getLogger(Vex2OptTextReader.class);


  /**
   * Resources that parsed, configured and verified cleanly in the current read; cleared by reset
   * and copied out by getResources.
   */
  private List<Resource> goodResources;
  /**
   * Names accepted so far in the current read, so a duplicate name on any later line is rejected;
   * null outside read.
   */
  private Set<String> resourceNames;
  private LineNumberReader lineReader;


  /**
   * Only goodResources is created here; the other per-read state is built by reset at the start of
   * each read.
   */
  Vex2OptTextReader() {
    super();
    goodResources = new ArrayList<>();
  }

  private void reset() {
    goodResources.clear();
    resourceNames = new HashSet<>();
    bbPairs = new HashMap<>();
    // The allowed single-subband bandwidths come from a fresh WidarSubband and are checked in
    // setSingleSubbandBandwidth.
    allowableSbFreqs = (new WidarSubband()).getAllowableBandwidths();
    osroHelper = new OsroExpandedConfigurationHelper();
  }

  @Override
  public int getVersionLatest() {
    return 2;
  }

  @Override
  int getVersionRead() {
    // ph is created in read, so this and the other ph-based accessors are meaningful only after a
    // read.
    return ph.getVersion();
  }

  @Override
  List<Resource> getResources() {
    // Returns a copy, so callers cannot change the reader's own list.
    return new ArrayList<>(goodResources);
  }

  @Override
  List<String> getErrors() {
    List<String> returnedErrors = new ArrayList<>(ph.getErrors());
    // getVersionLatest returns 2, so the version note is added whenever there is at least one
    // error.
    if (!returnedErrors.isEmpty() && getVersionLatest() > 1) {
      returnedErrors.add("Version " + ph.getVersion()
          + " syntax was applied to your input.  It might be that your text conforms to a different version.");
    }
    return returnedErrors;
  }

  @Override
  boolean foundError() {
    return ph.foundError();
  }

  // For reading the input.
  private ParsingHelper ph = null;
  private OsroExpandedConfigurationHelper osroHelper;
  /**
   * Resource built from the line currently being parsed; the column setters and configureResource
   * all work on it.
   */
  private Resource resource;


  @Override
  public LineNumberReader getLineNumberReader() {
    return lineReader;
  }

  @Override
  public boolean read(Reader in) {
    // Prepare.
    reset();
    // lineReader is set before the ParsingHelper is built, so getLineNumberReader already returns
    // it when the helper is given this object as its client.
    lineReader = new LineNumberReader(in);
    ph = new ParsingHelper(this);

    // Read the lines, process.
    for ( String line = ph.readVersion(false); line != null; line = ph.getNextDataLine() ) {
      // The first data line comes from readVersion and the rest from getNextDataLine until it
      // returns null; each line is one resource.
      readResourceLine(line);
    }

    try {
      lineReader.close();
    } catch ( IOException ex ) {
      // A failure to close is only logged; it does not affect the returned result.
      LOG.warn("Trouble closing lineReader.", ex);
    }

    // Done.
    boolean success = !ph.foundError();
    // Per-read state is released after success is taken from the helper; goodResources is kept for
    // getResources.
    resourceNames = null;
    lineReader = null;
    bbPairs = null;
    allowableSbFreqs = null;
    osroHelper = null;
    return success;
  }

  /**
   * Runs only for a line without parse errors: configures and tunes both basebands, builds their
   * subbands, then verifies them. Returns false if any check failed; each failure is also reported
   * as a line error.
   */
  private boolean configureResource(BigDecimal intTimeSeconds, boolean summedArray) {
    boolean success = true;

    // Do the CORR settings. We can process only the A0/C0 and B0/D0 pairs at this time.
    if ( bbPairs.containsKey("A1/C1") || bbPairs.containsKey("A2/C2")
        || bbPairs.containsKey("B1/D1") || bbPairs.containsKey("B2/D2") ) {
      // A line naming any pair other than A0/C0 or B0/D0 is rejected as a whole, and no
      // configuration is attempted.
      ph.putLineError("At this time we can handle only the A0/C0 and B0/D0 baseband pairs.");
      success = false;
    } else {
      // The first active receiver is the band set by setReceiverBand from column 2.
      ReceiverBand band = resource.getAntennaElectronics().getActiveReceivers().first();
      osroHelper.setReceiverBand(band);

      // Either pair may be null when the line omits it; configureBaseband and the later steps
      // treat null as an unused baseband.
      BbPair acPair = bbPairs.get("A0/C0");
      BbPair bdPair = bbPairs.get("B0/D0");

      configureBaseband(true, acPair);
      configureBaseband(false, bdPair);

      // Tuning specs are built only after both basebands have been given to the helper, then
      // adjusted for partial subband coverage.
      TuningSpecification acSpec = osroHelper.makeTuningSpecs(true);
      TuningSpecification bdSpec = osroHelper.makeTuningSpecs(false);
      adjustTuningSpec(acSpec, acPair);
      adjustTuningSpec(bdSpec, bdPair);

      EvlaWidarConfiguration widar =
          (EvlaWidarConfiguration) resource.getBackend(CorrelatorName.WIDAR);
      // Configure resource.
      resource.getAntennaElectronics().configureFor(band);
      resource.getAntennaElectronics().tuneTo(null, acSpec, bdSpec);

      // This needs to happen _after_ the tuning spec has been applied.
      WidarBaseband widarAC = widar.getWidarBaseband("A0/C0");
      // Subbands are built from the WIDAR basebands only after tuneTo, as the earlier comment
      // requires.
      WidarBaseband widarBD = widar.getWidarBaseband("B0/D0");
      configureSubbands(acPair, widarAC, intTimeSeconds, summedArray);
      configureSubbands(bdPair, widarBD, intTimeSeconds, summedArray);

      // Check it all, then we're done.
      success &= verifySubbands(acPair, widarAC, intTimeSeconds, summedArray);
      // The &= lets every check run and report its own error even after an earlier one failed.
      success &= verifySubbands(bdPair, widarBD, intTimeSeconds, summedArray);
      success &= verifyBlbpAllocation(acPair, bdPair);
    }

    return success;
  }

  private void configureBaseband(boolean bbIsAC, BbPair localBbPair) {
    // A null pair is passed to the helper as zero subbands with no bandwidth, no center and all
    // four products off.
    if ( localBbPair != null )
      osroHelper.configureBaseband(bbIsAC, localBbPair.sbCount, localBbPair.sbBandwidth,
          localBbPair.sbCenterFreq, null, 0, localBbPair.products.contains(StokesParameter.LL),
          localBbPair.products.contains(StokesParameter.RR),
          localBbPair.products.contains(StokesParameter.LR),
          localBbPair.products.contains(StokesParameter.RL));
    else
      osroHelper.configureBaseband(bbIsAC, 0, null, null, null, 0, false, false, false, false);
  }

  /**
   * Sets a center offset only when the subbands cover the baseband exactly or fall one subband
   * short; any other total leaves the spec as it is. With 0.128 subbands, a count of 8 gives 1.024
   * and offset 0, while a count of 7 gives 0.896, and 0.896 + 0.128 = 1.024 gives an offset of
   * 0.064.
   */
  private void adjustTuningSpec(TuningSpecification ts, BbPair bbPair) {
    if ( bbPair == null || ts.isDormant() )
      return;

    Frequency bbBw = new Frequency("1.024");
    // getTotalSbBw builds its result from a clone, so the add below does not change the pair's
    // sbBandwidth.
    Frequency sbBwTot = bbPair.getTotalSbBw();

    if ( sbBwTot.equals(bbBw) )
      // Subbands fill the whole baseband: no offset.
      ts.setOffsetFromCenter(new Frequency("0.0"));
    else {
      // Determine if we're off by half a subband.
      sbBwTot.add(bbPair.sbBandwidth);
      if ( sbBwTot.equals(bbBw) ) {
        ts.setOffsetFromCenter(bbPair.sbBandwidth.clone().divideBy("2.0"));
      }
    }
  }

  /**
   * Skips null pairs and zero counts. For each subband built by the helper, it sets the summed
   * array and any given VDIF threads, then the BLBP count, integration time and products on the
   * first correlation product group.
   */
  private void configureSubbands(BbPair localBbPair, WidarBaseband widarBbPair,
      BigDecimal intTimeSeconds, boolean summedArray) {
    if ( localBbPair != null && localBbPair.sbCount > 0 ) {
      List<WidarSubband> subbands = osroHelper.makeSubbands(widarBbPair);
      for ( WidarSubband sb : subbands ) {
        if ( summedArray ) {
          Vdif vdif = sb.overrideDefaultSummedArray(true, 0).getVdif();
          // The threads are null for version 1 input or when not parsed, and then the Vdif
          // defaults are kept.
          if ( localBbPair.vdifThreadA != null ) {
            vdif.setAThread(localBbPair.vdifThreadA);
          }
          if ( localBbPair.vdifThreadB != null ) {
            vdif.setBThread(localBbPair.vdifThreadB);
          }
        }
        // Polarization products are added to the subband's first correlation product group.
        WidarCorrelationProductGroup pg =
            (WidarCorrelationProductGroup) sb.getCorrelationProductGroups().get(0);
        pg.setBlbpCount(localBbPair.blbpPerSb);
        pg.setTotalIntegrationTime(new TimeDuration(intTimeSeconds, TimeUnits.SECOND));
        pg.addPolarizationProducts(localBbPair.products);
      }
    }
  }

  /**
   * Compares the built WIDAR subbands with the parsed pair. The bad* flags make each kind of
   * per-subband mismatch reported at most once per pair. If the total bandwidth is over 1.024,
   * only that error is reported and the other checks are skipped.
   */
  private boolean verifySubbands(BbPair localBbPair, WidarBaseband widarBbPair,
      BigDecimal intTimeSeconds, boolean summedArray) {
    boolean success = true;
    WidarSubband[] widarSubbands = widarBbPair.getWidarSubbands();

    if ( localBbPair == null ) {
      // An unused pair is correct only if WIDAR built no subbands for it.
      success = widarSubbands.length == 0;
      if ( !success ) {
        putVerificationError("'unused'", "bad subband count");
      }
    } else {

      success = localBbPair.getTotalSbBw().compareTo(new Frequency("1.024")) <= 0;
      if ( !success ) {
        ph.putLineError("The total bandwidths of the subbands exceed the bandwidth of baseband "
            + localBbPair.name + ". Decrease the number of subbands or their bandwidth.");
      } else {

        if ( widarSubbands.length != localBbPair.sbCount ) {
          success = false;
          putVerificationError(localBbPair.name, "bad subband count");
        }

        boolean badSbWidth = false;
        boolean badIntTime = false;
        boolean badSummed = false;
        boolean badProduct = false;
        for ( WidarSubband sb : widarSubbands ) {
          if ( badSbWidth == false ) {
            if ( !sb.getFrequencyRange().getWidth().equals(localBbPair.sbBandwidth) ) {
              success = false;
              badSbWidth = true;
              putVerificationError(localBbPair.name, "bad subband bandwidth");
              LOG.info("Bad SB BW. Expected = " + localBbPair.sbBandwidth + ", Actual = "
                  + sb.getFrequencyRange().getWidth());
            }
          }

          if ( badSummed == false ) {
            SummedArray saObject = sb.getSummedArray(0);
            if ( (summedArray && saObject == null) || (!summedArray && saObject != null) ) {
              success = false;
              badSummed = true;
              putVerificationError(localBbPair.name, "bad summed array");
            }
          }

          WidarCorrelationProductGroup pg =
              (WidarCorrelationProductGroup) sb.getCorrelationProductGroups().get(0);

          if ( badIntTime == false ) {
            if ( pg.getIntegrationTime().getTotalIntegrationTime().toUnits(TimeUnits.SECOND)
                .compareTo(intTimeSeconds) != 0 ) {
              success = false;
              badIntTime = true;
              putVerificationError(localBbPair.name, "bad integration time");
              LOG.info("Bad T_int. Expected = " + intTimeSeconds + "s, Actual = "
                  + pg.getIntegrationTime().getTotalIntegrationTime());
            }
          }

          if ( badProduct == false )
            if ( !pg.getPolarizationProducts().equals(localBbPair.products) ) {
              success = false;
              badProduct = true;
              putVerificationError(localBbPair.name, "bad polarization products");
            }
        }

        FrequencySpectrum spectrum = widarBbPair.getProxiedSpectrum();

        // Any gap between subbands makes the covered fraction differ from exactly 1.
        if ( spectrum.getFractionCovered() != 1. ) {
          success = false;
          putVerificationError(localBbPair.name, "subbands were not continuous");
        }

        Frequency expectedWidth = localBbPair.getTotalSbBw();
        if ( !spectrum.getSpan().getWidth().equals(expectedWidth) ) {
          success = false;
          putVerificationError(localBbPair.name, "bad total bandwidth");
          LOG.info("Bad total SB BW. Expected = " + expectedWidth + ", Actual = "
              + spectrum.getSpan().getWidth());
        }

        // The span center must equal the parsed center, which setSubbandCenterFreq stored in
        // normalized form.
        if ( !spectrum.getSpan().getCenterFrequency().equals(localBbPair.sbCenterFreq) ) {
          success = false;
          putVerificationError(localBbPair.name, "could not place basebands in desired locations");
          LOG.info("Bad SB center. Expected = " + localBbPair.sbCenterFreq + ", Actual = "
              + spectrum.getSpan().getCenterFrequency());
        }
      }
    }
    return success;
  }

  /**
   * First checks the requested total against the 64 available, then runs a real assignment and
   * checks each subband's share. Example: AC with 8 subbands at 4 each plus BD with 16 at 4 each
   * asks for 32 + 64 = 96, so the error is reported and no assignment is tried.
   */
  private boolean verifyBlbpAllocation(BbPair acPair, BbPair bdPair) {
    
    // We must have enough baseline board pairs for the requested allocation.
    int blbpTotalRequest = 0;
    if ( acPair != null )
      blbpTotalRequest += acPair.blbpPerSb * acPair.sbCount;
    if ( bdPair != null )
      blbpTotalRequest += bdPair.blbpPerSb * bdPair.sbCount;
    
    boolean success = blbpTotalRequest <= 64;
    if ( !success ) {
      ph.putLineError("You requested " + blbpTotalRequest
          + " baseline board pairs but the correlator has only 64.");
    }
    
    if ( success ) {
      // Go through an actual assignment, with verification. 
      EvlaWidarConfiguration widar = (EvlaWidarConfiguration)resource.getBackend(CorrelatorName.WIDAR);
      // One assignment is made and shared by both per-pair checks.
      BlbpAssignments blbpAssignments = widar.getBaselineBoardPool().assignBlbps();
      if ( acPair != null )
        success &= verifyBlbpAllocation(acPair, widar.getWidarBaseband(acPair.name), blbpAssignments);
      if ( bdPair != null )
        success &= verifyBlbpAllocation(bdPair, widar.getWidarBaseband(bdPair.name), blbpAssignments);
    }
    
    return success;
  }
  
  private boolean verifyBlbpAllocation(BbPair localBbPair, WidarBaseband widarBbPair, 
      BlbpAssignments blbpAssignments) {
    boolean success = true;
    // Stops at the first subband whose assigned count differs, so at most one error is reported
    // per pair.
    for ( WidarSubband sb : widarBbPair.getWidarSubbands() )
      if ( blbpAssignments.getBlbpCountAssigned(sb) != localBbPair.blbpPerSb ) {
        success = false;
        putVerificationError(localBbPair.name, "baseline board pair allocation was unsuccessful");
        break;
      }
    
    return success;
  }
  
  private void putVerificationError(String bbName, String text) {
    StringBuilder errMsg = new StringBuilder("Tuning logic failure: ");
    errMsg.append(text);
    errMsg.append(" for baseband pair ");
    errMsg.append(bbName);
    errMsg.append(
        ". You may want to hide this line, reprocess, and handle this resource manually.");

    ph.putLineError(errMsg.toString());
  }

  /**
   * Parses one data line into a new Resource, adding it to goodResources only if parsing,
   * configuration and verification all succeed. Errors go to the helper, and later columns are
   * still read so all their problems are reported.
   */
  private void readResourceLine(String line) {

    // Refresh the config section for our next resource.
    double integrationSeconds = 0.;
    boolean arraySumming = false;

    resource = new Resource();

    // The first 4 are fixed value columns. The rest are baseband pairs.
    int oldErrCount = ph.getErrorCount();
    String[] columns = ph.checkHeadAndCount(line, null, 5, 6, 7, 8);
    boolean foundTrouble = ph.getErrorCount() > oldErrCount;

    int cols = columns.length;
    // c starts at -1 and each test pre-increments it, so c indexes the array and c + 1 is the
    // 1-based column number used in messages; a short line leaves later fields at their defaults.
    int c = -1;

    // Provision
    if ( cols > ++c )
      foundTrouble |= !setResourceName(columns[c].trim(), c + 1);
    if ( cols > ++c )
      foundTrouble |= !setReceiverBand(columns[c].trim(), c + 1);
    if ( cols > ++c ) {
      integrationSeconds = ph.textToReal(columns[c], c + 1, "integration time", true, 1.);
      foundTrouble |= ph.hadProblemParsingMostRecentValue();

      // The default of 1 passes this check, but a parsed zero or negative value is rejected.
      if ( integrationSeconds <= 0. ) {
        ph.putLineError("Value in column " + (c + 1) + " (integration time) must be positive.");
        foundTrouble = true;
      }
    }
    if ( cols > ++c ) {
      arraySumming = ph.textToBoolean(columns[c], c + 1, "array summing", true, false);
      foundTrouble |= ph.hadProblemParsingMostRecentValue();
    }

    // Configure
    bbPairs.clear();
    while ( ++c < cols )
      foundTrouble |= !readBasebandPair(columns[c], c + 1);

    if ( !foundTrouble ) {
      // BigDecimal.valueOf uses the double's shortest decimal form, so 1.5 becomes exactly 1.5 for
      // the integration time comparison in verifySubbands.
      if ( configureResource(BigDecimal.valueOf(integrationSeconds), arraySumming) ) {
        goodResources.add(resource);
      }
    }
  }

  /**
   * Records the name only when it is non-empty and unused in this read, so an empty name is never
   * added to resourceNames.
   */
  private boolean setResourceName(String name, int colNum) {
    boolean success;

    if ( name == null || name.isEmpty() ) {
      ph.putLineError("Found no resource name in column " + colNum + ".");
      success = false;
    } else if ( resourceNames.contains(name) ) {
      ph.putLineError("Resource name '" + name + "' was found more than once.  This is not allowed.");
      success = false;
    } else {
      resource.setName(name);
      resourceNames.add(name);
      success = true;
    }

    return success;
  }

  private boolean setReceiverBand(String abbr, int colNum) {
    // Translate a short name (like 4, L, X, Ka, etc) to a receiver band.
    String msg = null;
    // The short name gets the EVLA_ prefix, e.g. Ka looks up EVLA_Ka; a null result is reported as
    // unrecognized.
    ReceiverBand band = ReceiverBand.fromString("EVLA_" + abbr);
    boolean success;
    if ( band == null ) {
      msg = "Did not recognize '" + abbr + "' in column " + colNum
          + " as an EVLA receiver band.  Expected one of [4, P, L, S, C, X, Ku, K, Ka, Q].";
      success = false;
    } else {
      // A known band can still fail to configure; the system's problems are joined with two spaces
      // into one error.
      success = resource.getAntennaElectronics().configureFor(band);
      if ( !success ) {
        StringBuilder errMsg = new StringBuilder("Could not configure resource for receiver band ");
        errMsg.append(abbr).append(". System said: ");
        for ( String err : resource.getAntennaElectronics().getConfigurationProblems() ) {
          errMsg.append(err).append("  ");
        }
        msg = errMsg.toString();
      }
    }

    if ( msg != null )
      ph.putLineError(msg);

    return success;
  }


  // Work with baseband pairs in a map, keyed by name.
  private static final List<String> VALID_BB_PAIR_NAMES = Arrays.asList("A0/C0", "A1/C1", "A2/C2",
      "B0/D0", "B1/D1", "B2/D2");
  /**
   * Pairs parsed from the current line, keyed by name; filled by readBasebandPair and read by
   * configureResource.
   */
  private Map<String, BbPair> bbPairs;
  private SortedSet<Frequency> allowableSbFreqs;

  /**
   * One baseband pair column, filled by the set methods in column order. The thread fields are
   * null unless version 2 values were parsed, and products starts empty.
   */
  private class BbPair {
    String name; // e.g., A0/C0
    Frequency sbCenterFreq;
    int sbCount; // -- multiply bandwidth by this value
    Frequency sbBandwidth;
    int blbpPerSb;
    Integer vdifThreadA;
    Integer vdifThreadB;
    Set<StokesParameter> products = new HashSet<>();

    Frequency getTotalSbBw() {
      // Example: 8 subbands of 0.128 give 1.024, a full baseband.
      return sbBandwidth.clone().multiplyBy(new BigDecimal(sbCount));
    }
  }

  /**
   * Returns the number of values expected in a baseband pair column for the version read.
   */
  private int getExpectedBBPairColCount() {
    // v1: 6 values per pair
    // v2: 8 values per pair -- added vdif threads
    switch ( getVersionRead() ) {
    case 2:
      return 8;
    default:
      return 6;
    }
  }

  /**
   * Splits one column into its fixed values in order: name, center, count, bandwidth, BLBPs per
   * subband and products, plus threads A and B for version 2. success &= keeps later values parsed
   * so all their errors are reported. The pair is stored only if every value passed.
   */
  private boolean readBasebandPair(String field, int colNum) {
    boolean success = true;
    BbPair bbPair = new BbPair();

    // baseband pair has a fixed value count.
    int oldErrCount = ph.getErrorCount();
    // The expected count follows the version read, 6 or 8, and an error from this check is
    // detected by the change in error count.
    String[] values = ph.checkValueCount(field, getExpectedBBPairColCount(), "baseband pair", colNum);
    success &= ph.getErrorCount() == oldErrCount;
    int vals = values.length;
    int v = -1;

    if ( vals > ++v )
      success &= setBbPairName(bbPair, values[v].trim());
    if ( vals > ++v )
      success &= setSubbandCenterFreq(bbPair, values[v].trim(), colNum);
    if ( vals > ++v )
      success &= setSubbandCount(bbPair, values[v].trim(), colNum);
    if ( vals > ++v )
      success &= setSingleSubbandBandwidth(bbPair, values[v].trim(), colNum);
    if ( vals > ++v )
      success &= setBlbpsPerSubband(bbPair, values[v].trim(), colNum);
    if ( vals > ++v )
      success &= setPolarizationProducts(bbPair, values[v].trim());
    // v2, vdif thread values
    if ( getVersionRead() > 1 ) {
      if ( vals > ++v )
        success &= setVdifThread(bbPair, values[v].trim(), colNum, 'A');
      if ( vals > ++v )
        success &= setVdifThread(bbPair, values[v].trim(), colNum, 'B');
    }

    if ( success )
      bbPairs.put(bbPair.name, bbPair);

    return success;
  }

  private boolean setBbPairName(BbPair bbPair, String name) {
    boolean success;

    // Rejects names not in the six valid ones, and any name already stored for this line.
    if ( !VALID_BB_PAIR_NAMES.contains(name) ) {
      ph.putLineError("'" + name + "' is not a valid baseband pair name.  It must be one of "
          + VALID_BB_PAIR_NAMES + ".");
      success = false;
    } else if ( bbPairs.containsKey(name) ) {
      ph.putLineError(
          "Baseband pair name '" + name + "' was found more than once.  This is not allowed.");
      success = false;
    } else {
      bbPair.name = name;
      success = true;
    }

    return success;
  }

  private boolean setSubbandCenterFreq(BbPair bbPair, String s, int colNum) {
    Frequency f = null;
    boolean success;

    if ( s == null || s.isEmpty() ) {
      ph.putLineError(
          "No value found for center frequency of subbands for baseband pair " + bbPair.name + ".");
      success = false;
    } else {
      try {
        f = Frequency.parse(s);

        // The center must lie in the widest range of the band set from column 2, so that column
        // has to be parsed before the pairs.
        ReceiverBand band = resource.getAntennaElectronics().getActiveReceivers().first();

        success = band.getWidestRange().contains(f);
        if ( !success ) {
          ph.putLineError("Frequency '" + f.normalize() + "' of baseband pair " + bbPair.name
              + " is not within range of receiver band " + band + ".");
        }

      } catch ( Exception ex ) {
        ph.putLineError("Expected a frequency in column " + colNum + " (BB pair " + bbPair.name
            + ", center frequency of subbands). Found '" + s + "'.");
        success = false;
      }
    }

    if ( success )
      bbPair.sbCenterFreq = f.normalize();

    return success;
  }

  private boolean setSubbandCount(BbPair bbPair, String s, int colNum) {
    String colName = "BB pair " + bbPair.name + ", subband count";
    int count = ph.textToInteger(s, colNum, colName, true, 1);
    boolean success = !ph.hadProblemParsingMostRecentValue();
    // The count must be 1 through 16; a value is stored only when it parsed and is in range.
    if ( success && (count < 1 || count > 16) ) {
      ph.putLineError(
          "For " + colName + ", found value of '" + count + "'. Legal values are 1 through 16.");
      success = false;
    }

    if ( success )
      bbPair.sbCount = count;

    return success;
  }

  private boolean setSingleSubbandBandwidth(BbPair bbPair, String s, int colNum) {
    Frequency f = null;
    boolean success;

    if ( s == null || s.isEmpty() ) {
      // An empty value defaults to 0.128 without checking it against the allowed set.
      f = new Frequency("0.128");
      success = true;
    } else {
      try {
        // Parsed with megahertz passed as the unit, then it must match a member of the allowed
        // set.
        f = Frequency.parse(s, FrequencyUnits.MEGAHERTZ);

        success = allowableSbFreqs.contains(f);
        if ( !success ) {
          ph.putLineError("Frequency '" + f.normalize() + "' of baseband pair " + bbPair.name
              + " is not one of the allowed values: " + allowableSbFreqs);
        }

      } catch ( Exception ex ) {
        ph.putLineError("Expected a frequency in column " + colNum + " (BB pair " + bbPair.name
            + ", bandwidth of single subband). Found '" + s + ".");
        success = false;
      }
    }

    if ( success )
      bbPair.sbBandwidth = f.normalize();

    return success;
  }

  private boolean setBlbpsPerSubband(BbPair bbPair, String s, int colNum) {
    String colName = "BB pair " + bbPair.name + ", baseline board pair count";
    int count = ph.textToInteger(s, colNum, colName, true, 1);
    boolean success = !ph.hadProblemParsingMostRecentValue();
    // Each subband may ask for 1 through 64; the total across both pairs is checked later in
    // verifyBlbpAllocation.
    if ( success && (count < 1 || count > 64) ) {
      ph.putLineError(
          "For " + colName + ", found value of " + count + ". Legal values are 1 through 64.");
      success = false;
    }

    if ( success )
      bbPair.blbpPerSb = count;

    return success;
  }

  /**
   * Matches case-insensitively: FULL adds all four products, DUAL adds LL and RR, and LL or RR
   * adds just that one. An empty value means FULL, and the error shows the original text.
   */
  private boolean setPolarizationProducts(BbPair bbPair, String s) {
    boolean success = true;
    String t;

    if ( s == null || s.isEmpty() )
      t = "FULL"; // default to FULL when no value is given
    else
      t = s.toUpperCase();

    if ( t.equals("FULL") ) {
      bbPair.products.add(StokesParameter.LL);
      bbPair.products.add(StokesParameter.LR);
      bbPair.products.add(StokesParameter.RL);
      bbPair.products.add(StokesParameter.RR);
    } else if ( t.equals("DUAL") ) {
      bbPair.products.add(StokesParameter.LL);
      bbPair.products.add(StokesParameter.RR);
    } else if ( t.equals("LL") ) {
      bbPair.products.add(StokesParameter.LL);
    } else if ( t.equals("RR") )
      bbPair.products.add(StokesParameter.RR);
    else {
      ph.putLineError("For BB pair " + bbPair.name + ", polarization products, found value of " + s
          + ".    Expected one of [FULL, DUAL, LL, RR].");
      success = false;
    }

    return success;
  }

  private boolean setVdifThread(BbPair bbPair, String s, int colNum, char thread) {
    String colName = "BB pair " + bbPair.name + ", VDIF thread " + thread;
    int threadId = ph.textToInteger(s, colNum, colName, true, 1);
    boolean success = !ph.hadProblemParsingMostRecentValue();
    // Thread ids must be 0 through 1023; the thread character chooses which field gets the value.
    if ( success && (threadId < 0 || threadId > 1023) ) {
      ph.putLineError(
          "For " + colName + ", found value of " + threadId + ". Legal values are 0 through 1023.");
      success = false;
    }

    if ( success ) {
      if ( thread == 'A' )
        bbPair.vdifThreadA = threadId;
      else if ( thread == 'B' )
        bbPair.vdifThreadB = threadId;
    }

    return success;
  }
}
