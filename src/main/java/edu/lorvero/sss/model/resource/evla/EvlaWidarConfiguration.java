package edu.lorvero.sss.model.resource.evla;

import ca.nrc.widar.jaxb.vci.BaseBand;
import ca.nrc.widar.jaxb.vci.BbParams;
import ca.nrc.widar.jaxb.vci.ListOfStations;
import ca.nrc.widar.jaxb.vci.Station;
import ca.nrc.widar.jaxb.vci.StationInputOutput;
import ca.nrc.widar.jaxb.vci.StationListActionType;
import ca.nrc.widar.jaxb.vci.SubArray;
import ca.nrc.widar.jaxb.vci.SubBand;
import ca.nrc.widar.jaxb.vci.SubarrayActionType;
import ca.nrc.widar.jaxb.vci.VciRequest;

import edu.lorvero.sss.electronics.DigitalSignal;
import edu.lorvero.sss.measure.DataRate;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.resource.AntennaElectronics;
import edu.lorvero.sss.model.resource.AntennaFrontEnd;
import edu.lorvero.sss.model.resource.BasebandCollectionEvent;
import edu.lorvero.sss.model.resource.BasebandCollectionListener;
import edu.lorvero.sss.model.resource.CorrelationProductGroup;
import edu.lorvero.sss.model.resource.CorrelatorBaseband;
import edu.lorvero.sss.model.resource.CorrelatorBasebandAbs;
import edu.lorvero.sss.model.resource.CorrelatorConfiguration;
import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.CorrelatorSubband;
import edu.lorvero.sss.model.resource.ResourceSpecification;
import edu.lorvero.sss.xml.XmlSerializable;
import edu.lorvero.sss.xml.XmlSerializationException;

import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import java.util.UUID;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.stream.XMLStreamException;
import javax.xml.validation.Schema;

import org.apache.log4j.Logger;

@XmlType(propOrder = { "maxAntennaCount", "baselineBoardPool" })
@XmlRootElement
public class EvlaWidarConfiguration extends CorrelatorConfiguration
    implements XmlSerializable {
  private static final Logger LOG =
      Logger.getLogger(EvlaWidarConfiguration.class);

  private static final int EVLA_ANT_MAX = 27;
  private int maxAntennaCount;
  private Set<String> pairsSplitByClient;
  // v--------------- JAXB --------------v
  private BlbpPool blbpPool;
// ^--------------- JAXB --------------^
  private transient boolean honorSubbandResistance;

  public EvlaWidarConfiguration(AntennaElectronics signalSrc) {
    super(signalSrc);
    init();
  }

  // v--------------- JAXB --------------v
  private EvlaWidarConfiguration() {
    init();
  }// ^--------------- JAXB --------------^

  private void init() {
    LOG.debug("Creating new EvlaWidarConfiguration.");
    // Defaults to the upper limit until setMaxAntennaCount is called.
    this.maxAntennaCount = EVLA_ANT_MAX;
    this.pairsSplitByClient = new HashSet<String>();
    this.blbpPool = new BlbpPool(this);
    // Transient and false by default, so reused pairs follow their new input unless a caller turns
    // this on.
    honorSubbandResistance = false;
  }

  /* (non-Javadoc)
   * @see edu.lorvero.sss.model.resource.CorrelatorConfiguration#getName()
   */
  @Override
  public CorrelatorName getName() {
    return CorrelatorName.WIDAR;
  }

  /**
   * Sets the maximum antenna count, clamped to the range 1 to EVLA_ANT_MAX.
   *
   * @param newMax
   */
  public void setMaxAntennaCount(int newMax) {
    // Out-of-range values are clamped, never rejected. Example: 0 becomes 1 and 40 becomes 27.
    if (newMax < 1) {
      newMax = 1;
    } else if (newMax > EVLA_ANT_MAX) {
      newMax = EVLA_ANT_MAX;
    }
    this.maxAntennaCount = newMax;
  }

  public int getMaxAntennaCount() {
    return this.maxAntennaCount;
  }

  public List<WidarBaseband> getWidarBasebands() {
    List<WidarBaseband> wbbs = new ArrayList<WidarBaseband>();

    for (CorrelatorBaseband bb : getOrderedBasebands()) {
      wbbs.add((WidarBaseband) bb);
    }

    return wbbs;
  }

  /**
   *
   * @param bbName
   *
   * @return null if the named WidarBaseband could not be found.
   */
  public WidarBaseband getWidarBaseband(String bbName) {
    for (CorrelatorBaseband bb : getOrderedBasebands()) {
      if (bb.getName().equals(bbName)) {
        return (WidarBaseband) bb;
      }
    }

    // Matching is by exact name over singlets and pairs alike.
    return null;
  }

  /**
   * For display purposes we want to have basebands in an order such that
   * singlets and pairs are intermixed according to the names of members in a
   * pair and those of singlets.  Also partnered singlets should be listed
   * directly after one another.
   *
   * @return a list of basebands consisting of singlets and pairs, sorted by
   *           name.
   */
  @Override
  protected List<CorrelatorBaseband> getOrderedBasebands() {
    // Builds one entry per display slot, keyed by name so the TreeMap gives name order. Pairs and
    // unpartnered singlets go in under their own name. A partnered singlet goes in under the
    // lexically smaller of the two partner names, so each partnership takes exactly one slot.
    SortedMap<String, CorrelatorBaseband> nameMap =
        new TreeMap<String, CorrelatorBaseband>();

    for (CorrelatorBaseband bb : getBasebandList()) {
      if (bb.isPair()) {
        nameMap.put(bb.getName(), bb);
      } else {
        WidarBasebandSinglet wbs = (WidarBasebandSinglet) bb;
        if (!(wbs.hasPartner())) {
          nameMap.put(wbs.getName(), wbs);
        } else {
          String name1 = wbs.getName();
          String name2 = wbs.getPartner().getName();
          // Both partners resolve to the same key and the same leader, so the second partner's put
          // overwrites an identical entry. Example: partners "B1" and "A2" are both stored under
          // "A2" with the A2 singlet as value, and the output is A2 followed by B1.
          if (name1.compareTo(name2) <= 0) {
            nameMap.put(name1, wbs);
          } else {
            nameMap.put(name2, wbs.getPartner());
          }
        }
      }
    }

    ArrayList<CorrelatorBaseband> result = new ArrayList<CorrelatorBaseband>();

    for (CorrelatorBaseband bb : nameMap.values()) {
      result.add(bb);
      // A partner is emitted directly after its leader. It never has its own map entry, so it is
      // never listed twice.
      if (bb.isSinglet()) {
        CorrelatorBaseband p = ((WidarBasebandSinglet) bb).getPartner();
        if (p != null) {
          result.add(p);
        }
      }
    }

    return result;
  }

  public boolean hasThreeBitBaseband() {
    for (CorrelatorBaseband bb : getBasebandList()) {
      if (bb.getInitialQuantization() == 3) {
        return true;
      }
    }
    
    return false;
  }
  
  public boolean hasEightBitBaseband() {
    for (CorrelatorBaseband bb : getBasebandList()) {
      if (bb.getInitialQuantization() == 8) {
        return true;
      }
    }
    
    return false;
  }
  
  public boolean hasThreeAndEightBitBasebands() {
    boolean has3 = false;
    boolean has8 = false;
    for (CorrelatorBaseband bb : getBasebandList()) {
      int bits = bb.getInitialQuantization();
      if (bits == 3) {
        has3 = true;
      } else {
        if (bits == 8) {
          has8 = true;
        }
      }
      // Returns as soon as both widths have been seen; there is no need to scan the rest.
      if (has3 && has8)
      {
        return true;
      }
    }
    
    return false;
  }
  
  @Override
  protected CorrelatorBaseband makeBasebandFrom(DigitalSignal ds) {
    if (ds == null) {
      return null;
    }
    // A single signal always yields a singlet; pairs come only from the two-signal overload.
    WidarBaseband bb = new WidarBasebandSinglet(ds);
    bb.setEvlaWidarConfiguration(this);

    return bb;
  }

  /* (non-Javadoc)
   * @see edu.lorvero.sss.model.resource.CorrelatorConfiguration#makeBasebandFrom(
   *          edu.lorvero.sss.electronics.DigitalSignal,
   *          edu.lorvero.sss.electronics.DigitalSignal)
   */
  @Override
  protected CorrelatorBaseband makeBasebandFrom(DigitalSignal ds1,
      DigitalSignal ds2) {
    // A pair needs both signals; with either one missing no baseband is made.
    if ((ds1 == null) || (ds2 == null)) {
      return null;
    }
    WidarBaseband bb = new WidarBasebandPair(ds1, ds2);
    bb.setEvlaWidarConfiguration(this);

    return bb;
  }

  public void splitBasebandPair(WidarBasebandPair currentPair) {
    // Split the pair into two singlets.
    WidarBasebandSinglet[] newBBs = currentPair.toSinglePartners();

    // Remember the name of this pair in case the pair is re-formed before
    //   the baseband objects are re-synced with the input pairs.
    pairsSplitByClient.add(currentPair.getName());

    // Replace the pair with its singlet partners in the list of active BBs.
    List<CorrelatorBasebandAbs> bbList = getBasebandList();
    bbList.remove(currentPair);
    bbList.add(newBBs[0]);
    bbList.add(newBBs[1]);

    // And notify any listeners of this collection change.
    List<CorrelatorBaseband> removed = new ArrayList<CorrelatorBaseband>();
    removed.add(currentPair);
    List<CorrelatorBaseband> added = new ArrayList<CorrelatorBaseband>();
    added.add(newBBs[0]);
    added.add(newBBs[1]);
    notifyBasebandCollectionListeners(added, removed);
  }

  public void formPairWithPartner(WidarBasebandSinglet currentSinglet) {
    // Form a pair.
    WidarBasebandPair newPair = currentSinglet.toPairWithPartner();
    // A null result leaves everything unchanged, including any remembered split.
    if (newPair == null) {
      return;
    }

    // Remove the pair from the pairsSplitByClient "remember squad".
    this.pairsSplitByClient.remove(newPair.getName());

    // Replace the singlets with the new pair in the list of active BBs.
    List<CorrelatorBasebandAbs> bbList = getBasebandList();
    bbList.remove(currentSinglet);
    // The partner is read from currentSinglet after the pair is built, both here and for the
    // removed list below.
    bbList.remove(currentSinglet.getPartner());
    bbList.add(newPair);

    // And notify any listeners of this collection change.
    List<CorrelatorBaseband> removed = new ArrayList<CorrelatorBaseband>();
    removed.add(currentSinglet);
    removed.add(currentSinglet.getPartner());
    List<CorrelatorBaseband> added = new ArrayList<CorrelatorBaseband>();
    added.add(newPair);
    notifyBasebandCollectionListeners(added, removed);
  }

  /* (non-Javadoc)
   * @see
   *   edu.lorvero.sss.model.resource.CorrelatorConfiguration#actionPerformed(
   *       java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    // Added/removed lists are calculated afterwards instead of being
    //   tracked during the individual operations.

    // v-------------------- Prepare -----------------------v
    List<CorrelatorBasebandAbs> activeBbList = getBasebandList();

    // 1. Remember names of previously active BB
    Set<String> namesOfFormerlyActiveBBs = new HashSet<String>();
    // Names must be captured before the active list is cleared below; they are the "before" side
    // of the change notification.
    for (CorrelatorBasebandAbs activeBB : activeBbList) {
      namesOfFormerlyActiveBBs.add(activeBB.getName());
    }

    // 2. Save all active BBs so they can be used if their names are repeated.
    for (CorrelatorBasebandAbs activeBB : activeBbList) {
      // Every active baseband is parked here before the rebuild. updateBaseband takes back out any
      // name that reappears, so after the loop this map still holds the ones that vanished, which
      // the removed list relies on.
      this.inactiveBBs.put(activeBB.getName(), activeBB);
    }

    // 3. Clear the list of active basebands.
    activeBbList.clear();

    // ^-------------------- Prepare -----------------------^

    // Now form basebands from signal pairs.
    for (List<DigitalSignal> inputSignalPair : this.signalSource.getSignalPairs()) {
      DigitalSignal ds0 = inputSignalPair.get(0);
      DigitalSignal ds1 = inputSignalPair.get(1);
      // A slot with only one signal becomes a singlet from whichever side is present. Only when
      // both are present is a pair considered.
      if (ds1 == null) {
        // Unpaired input signal.
        updateBaseband(ds0);
      } else {
        if (ds0 == null) {
          // Unpaired input signal.
          updateBaseband(ds1);
        } else {
          // Paired input signals.
          updateBaseband(ds0, ds1);
        }
      }
    }

    // v-------------------- Cleanup -----------------------v
    // Convert active BB list to map for comparison later.
    //   Includes singlets and pairs.
    Map<String, CorrelatorBaseband> activeBbMap =
        new TreeMap<String, CorrelatorBaseband>();
    for (CorrelatorBasebandAbs activeBB : activeBbList) {
      activeBbMap.put(activeBB.getName(), activeBB);
    }

    // Notify any listeners of input change.
    //   Compares names rather than the baseband objects themselves.
    if (!namesOfFormerlyActiveBBs.equals(activeBbMap.keySet())) {
      notifyBasebandCollectionListeners(namesOfFormerlyActiveBBs, activeBbMap);
    }
    // ^-------------------- Cleanup -----------------------^
  }

  /**
   * Version for unpaired input signals.
   *
   * @param inputSignal
   *
   * @return the active singlet for the signal.
   */
  private WidarBasebandSinglet updateBaseband(DigitalSignal inputSignal) {
    String signalName = inputSignal.getName();
    WidarBasebandSinglet bb;

    // If there was a previous BB with the same
    // name, have it "reanimate." That is, it is
    // restored to the active collection but associated
    // with the new input signal.
    if (this.inactiveBBs.containsKey(signalName)) {
      // Reusing the parked object keeps its existing state across the input change; only the input
      // signal is replaced.
      bb = (WidarBasebandSinglet) this.inactiveBBs.remove(signalName);
      bb.setInput(inputSignal);
    } else {
      // Create a new BB from the given signal.
      bb = new WidarBasebandSinglet(inputSignal);
    }

    // Set on both reused and new singlets, so every active baseband points at this configuration.
    bb.setEvlaWidarConfiguration(this);
    getBasebandList().add(bb);

    return bb;
  }

  /**
   * Version for paired input signals.
   *
   * @param inputSignal0
   * @param inputSignal1
   */
  private void updateBaseband(DigitalSignal inputSignal0,
      DigitalSignal inputSignal1) {
    String pairName = WidarBasebandPair.makeName(inputSignal0, inputSignal1);

    // 1st check to see if input signals are known to have been previously split.
    //   If so, don't create or retrieve a WidarBasebandPair;
    //   Create two singlets.
    // Otherwise, as usual either make a new pair, or restore the inactive
    //   pair of the same name.
    if (pairsSplitByClient.contains(pairName)) {
      WidarBasebandSinglet bb1 = updateBaseband(inputSignal0);
      WidarBasebandSinglet bb2 = updateBaseband(inputSignal1);
      WidarBasebandSinglet.formPartnership(bb1, bb2);
    } else {
      WidarBasebandPair bbp;
      if (this.inactiveBBs.containsKey(pairName)) {
        bbp = (WidarBasebandPair) inactiveBBs.remove(pairName);

        HashMap<WidarSubband, Frequency> skyFreqs = null;
        // Sky frequencies are read before setInput and reapplied after it. Without this, resisting
        // subbands would move along with the new input.
        if (getHonorSubbandResistance()) {
          // Save the current sky frequencies of any subbands that
          //   resist being moved vertically.
          skyFreqs = new HashMap<WidarSubband, Frequency>();
          for (WidarSubband sb : bbp.getWidarSubbands()) {
            if (sb.getResistBasebandShift()) {
              skyFreqs.put(sb, sb.getProxiedRange().getCenterFrequency());
            }
          }
        }

        bbp.setInput(inputSignal0, inputSignal1);

        // skyFreqs is null when resistance is not honored, and then setInput's result stands
        // unchanged.
        if (skyFreqs != null) {
          for (WidarSubband sb : skyFreqs.keySet()) {
            sb.setCentralProxiedFrequency(skyFreqs.get(sb));
          }
        }
      } else {
        bbp = new WidarBasebandPair(inputSignal0, inputSignal1);
      }
      bbp.setEvlaWidarConfiguration(this);

      getBasebandList().add(bbp);
    }
  }

  @XmlTransient
  public void setHonorSubbandResistance(boolean honor) {
    this.honorSubbandResistance = honor;
  }

  public boolean getHonorSubbandResistance() {
    return this.honorSubbandResistance;
  }

  /**
   *
   * @param formerBbNames
   * @param currentBBs
   */
  private void notifyBasebandCollectionListeners(
      Set<String> formerBbNames,
      Map<String, CorrelatorBaseband> currentBBs) {
    ArrayList<CorrelatorBaseband> addedBBs =
        new ArrayList<CorrelatorBaseband>();
    // Works on a copy because removing from the map's keySet view would delete entries from
    // currentBBs.
    Set<String> currentBbNames = new HashSet<String>(currentBBs.keySet());
    currentBbNames.removeAll(formerBbNames);
    for (String name : currentBbNames) {
      addedBBs.add(currentBBs.get(name));
    }

    ArrayList<CorrelatorBaseband> removedBBs =
        new ArrayList<CorrelatorBaseband>();
    // Copied so the caller's set is left intact.
    formerBbNames = new HashSet<String>(formerBbNames);
    formerBbNames.removeAll(currentBBs.keySet());
    for (String name : formerBbNames) {
      // Names gone from the active set are still in inactiveBBs, because updateBaseband only
      // removes names that came back.
      removedBBs.add(inactiveBBs.get(name));
    }

    notifyBasebandCollectionListeners(addedBBs, removedBBs);
  }

  private void notifyBasebandCollectionListeners(
      List<CorrelatorBaseband> addedBBs,
      List<CorrelatorBaseband> removedBBs) {
    // Now notify listeners.
    BasebandCollectionEvent event =
        new BasebandCollectionEvent(this, addedBBs, removedBBs);
    for (BasebandCollectionListener listener : this.bbListeners) {
      listener.basebandCollectionChanged(event);
    }
  }

  /* (non-Javadoc)
   * @see edu.lorvero.sss.model.resource.CorrelatorConfiguration#configureFrom(
   *       edu.lorvero.sss.model.resource.ResourceSpecification)
   */
  @Override
  public void configureFrom(ResourceSpecification scienceView) {
    throw new UnsupportedOperationException("not yet programmed");
  }

  public BlbpPool getBaselineBoardPool() {
    return this.blbpPool;
  }

  /**
   * Relinquishes BlBPs, as necessary, to live with <code>blbpTarget</code>
   *   BlBPs by removing sacrificable subbands until the shortage is covered
   *   or no such subbands remain.
   *
   * @param blbpTarget is the number of BlBPs available.
   *
   * @return the number of subbands removed.
   */
  public int liveWith(int blbpTarget) {
    int subbandsRemoved = 0;
    int blbpsRequested = getBaselineBoardPool().getBlbpsOwned();
    // Example: a pool owning 20 BlBPs with a target of 16 gives a shortage of 4. If subbands
    // costing 3 and then 2 are removed, the shortage reaches -1 and the method returns 2.
    int shortage = blbpsRequested - blbpTarget;

    // A shortage of zero or less removes nothing and returns 0.
    if (shortage > 0) {
      // Collect the sacrificable subbands, ordered by descending priority value.
      List<WidarSubband> unnecessarySubbands = new ArrayList<WidarSubband>();
      
      for (WidarBaseband bb : getWidarBasebands()) {
        for (WidarSubband sb : bb.getWidarSubbands()) {
          if (sb.canBeSacrificed()) {
            unnecessarySubbands.add(sb);
          }
        }
      }
      Collections.sort(unnecessarySubbands, new Comparator<WidarSubband>() {
        @Override
        public int compare(WidarSubband s1, WidarSubband s2) {
          // Sorts by descending priority value, so the subband with the larger number is
          // sacrificed first.
          return (s2.getPriority() - s1.getPriority());
        }
      });

      for (WidarSubband sb : unnecessarySubbands) {
        // Captured before removal. A failed removal does not reduce the shortage and does not
        // count.
        int clawBack = sb.getBlbpCount();

        if (sb.getBaseband().removeSubband(sb)) {
          shortage -= clawBack;
          subbandsRemoved++;
        } else {
          LOG.error("While reclaiming BlBPs failed to remove subband " +
              sb.getId() + " from baseband " + sb.getBaseband().getName());
        }

        // Stops as soon as the shortage is covered. If candidates run out first, the shortage
        // simply remains and the count removed so far is returned.
        if (shortage <= 0) break;
      }
    }

    return subbandsRemoved;
  }

  // v--------------- JAXB --------------v
  @XmlElement
  private void setBaselineBoardPool(BlbpPool newPool) {
    // A null pool from XML is ignored and the pool made by init is kept. The owner is reset so an
    // unmarshalled pool points at this configuration.
    if (newPool != null) {
      newPool.setPoolOwner(this);
      this.blbpPool = newPool;
    }
  }
// ^--------------- JAXB --------------^

  WidarCorrelationProductGroup findGroup(String groupUUID) {
    for (CorrelatorBaseband bb : getBasebands()) {
      for (CorrelatorSubband sb : bb.getSubbands()) {
        for (CorrelationProductGroup cpg : sb.getCorrelationProductGroups()) {
          if (cpg.getUUID().equals(groupUUID)) {
            return (WidarCorrelationProductGroup) cpg;
          }
        }
      }
    }

    return null;
  }

  void resetBlbpOwnerIds() {
    for (CorrelatorBaseband bb : getBasebands()) {
      for (CorrelatorSubband sb : bb.getSubbands()) {
        for (CorrelationProductGroup cpg : sb.getCorrelationProductGroups()) {
          ((WidarCorrelationProductGroup) cpg).assumeNewId();
        }
      }
    }
    getBaselineBoardPool().clean();
  }

  /**
   * Gets the total output data rate for the assumed number of antennas.
   *
   * @param numberOfAntennas is the number of antennas to assume.
   *
   * @return the data rate.
   */
  public DataRate getDataRate(int numberOfAntennas) {
    DataRate rate = new DataRate();

    // Sums over the active list only. Parked basebands contribute nothing.
    for (CorrelatorBaseband cbb : getBasebandList()) {
      rate.add(((WidarBaseband) cbb).getDataRate(numberOfAntennas));
    }

    return rate;
  }

  /**
   * Returns the data rate for the number of antennas specified by
   * current maxAntennaCount.  This method simply wraps a call to
   * <code>getDataRate(int numberOfAntennas)</code> using
   * a parameter set from <code>getMaxAntennaCount()</code>
   *
   * @return the data rate assumed for the current max number
   *    of antennas.
   */
  public DataRate getDataRate() {
    return getDataRate(getMaxAntennaCount());
  }

  // v--------------- Vci --------------v
  /**
   * This is the same as toVciSubArray() but with a list of
   * station id numbers.  Specifying <code>null</code> is illegal.
   * 
   * @param stationIds is a list of numbers that are the id's of the stations
   *   to include in this SubArray.
   * 
   * @return a VCI SubArray JAXB object.
   */
  public SubArray toVciSubArray(List<Integer> stationIds) {
    SubArray vciObj = toVciSubArray();
    vciObj.setListOfStations(
        toVciListOfStations(stationIds)
    );

    return vciObj;    
  }

  public SubArray toVciSubArray() {
    // Create the VCI JAXB-annotated representation of this object.
    SubArray vciObj = new SubArray();

    vciObj.getStationInputOutput().add(toVciStationInputOutput());

    // Populate the remaining required fields with some dummy generated content.
    UUID uuid = UUID.randomUUID();
    vciObj.setAction(SubarrayActionType.CREATE);
    vciObj.setActivationId(uuid.toString());
    vciObj.setConfigId(uuid.toString());
    // Example: a UUID hash of 0 gives msgId 1.
    vciObj.setMsgId(Math.abs(uuid.hashCode()) + 1);  // one is minimum
    vciObj.setName(
        signalSource.getActiveFrontEnds().get(0).getBand().getDisplayName());
    vciObj.setScanId("dummy");  //TODO populate with session id, project code?
    XMLGregorianCalendar xgc = VciJaxbUtil.getXmlGregorianFor(new Date());
    // The timestamp is left unset when the calendar conversion yields null.
    if (xgc != null) vciObj.setTimeStamp(xgc);

    return vciObj;
  }

  public StationInputOutput toVciStationInputOutput() {
    // Each call assigns BlBPs and updates this pool, so every VCI request built from this
    // configuration reassigns them.
    BlbpAssignments blbps =
      getBaselineBoardPool().assignBlbpsAndUpdateThisPool();

    // Create the VCI JAXB-annotated representation of this object.
    StationInputOutput vciObj = new StationInputOutput();
    vciObj.setSid("all");
    List<BbParams> bbParamList = vciObj.getBbParams();
    List<BaseBand> vciBBs = vciObj.getBaseBand();
    for (CorrelatorBaseband bb : getBasebands()) {
      boolean hasSb = false;
      // One WidarBaseband may convert to several VCI BaseBands. Only those holding subbands are
      // sent.
      BaseBand[] convertedBBs = ((WidarBaseband) bb).toVci();
      for (BaseBand convertedBB : convertedBBs) {
        if (convertedBB.getSubBand().size() > 0) {
          vciBBs.add(convertedBB);
          hasSb = true;
        }
      }

      // Don't create BbParams if there are no subbands.
      if (hasSb) {
        ((WidarBaseband) bb).addBbParams(bbParamList);
      }
    }

    // Make BlBPs.
    for (BaseBand vciBB : vciBBs) {
      for (SubBand vciSB : vciBB.getSubBand()) {
        // BlBP pairs are appended only after every baseband has been converted, using the
        // assignments made at the start.
        blbps.appendTo(vciSB.getPolProducts().getBlbPair(), vciBB, vciSB);
      }
    }

    return vciObj;
  }

  /**
   * This method will return a ListOfStations JAXB object with one Station
   * object for each distinct integer in <code>stationIds</code>.
   * 
   * @param stationIds is a list of integers representing stations.
   * 
   * @return a VCI ListOfStations JAXB object.
   */
  public static ListOfStations toVciListOfStations(List<Integer> stationIds) {
    ListOfStations vciObj = new ListOfStations();
    vciObj.setAction(StationListActionType.ADD);

    List<Station> vciStations = vciObj.getStation();

    // It's easier to prevent duplicates by making a TreeSet from the
    //   list of stationIds.
    SortedSet<Integer> stationNums = new TreeSet<Integer>(stationIds);
    for (int id : stationNums) {
      vciStations.add(makeStation(id));
    }

    return vciObj;
  }

  /*
   * Populate a top-level VCI request object with attributes common to every
   *   VCI configuration, scan request.
   */
  private VciRequest makeVciRequest() {
    // Create the VCI JAXB-annotated representation of this object.
    VciRequest request = new VciRequest();
    XMLGregorianCalendar xgc = VciJaxbUtil.getXmlGregorianFor(new Date());
    if (xgc != null) request.setTimeStamp(xgc);
    request.setVersion(VciJaxbUtil.getVciProtocolVersion());
    // Example: a hash of 0 gives msgId 1.
    request.setMsgId(Math.abs(UUID.randomUUID().hashCode()) + 1);  // one is min
    request.setDesc("EvlaWidarConfiguration.toVciRequest(...)");

    return request;
  }
  
  /**
   * Make a Java JAXB-annotated object representation, suitable for
   *   creating its respective VCI xml object.
   * 
   * @return a complete VciRequest object reflecting this object.
   */
  public VciRequest toVciRequest() {
    VciRequest request = makeVciRequest();
    request.setSubArray(toVciSubArray());

    return request;
  }
  
  /**
   * This method simply wraps a call to <code>toVciSubArray(List<Integer>
   * stationIds)</code> with a top-level VciRequest object.  The arguments
   * and return value of <code>toVciSubArray(List<Integer> stationIds)</code>
   * apply to this method.
   * 
   * @param stationIds
   * @return a VCI request JAXB object.
   */
  public VciRequest toVciRequest(List<Integer> stationIds) {
    VciRequest request = makeVciRequest();  
    request.setSubArray(toVciSubArray(stationIds));

    return request;
  }
  
  public void writeAsVciTo(Writer writer) throws JAXBException {
    VciRequest vciMsg = toVciRequest();
    Schema schema = getVciRequestSchema();

    ModelUtility.getSharedInstance().getJaxbUtility().writeObjectAsXmlTo(writer, vciMsg, schema);
  }
  
  private static Station makeStation(int stationId) {
    Station vciStation = new Station();
    vciStation.setSid(stationId);
    vciStation.setName("Station " + stationId);

    return vciStation;
  }
  // ^--------------- Vci --------------^
  // v--------------- Xml --------------v
  public String toXml() throws XmlSerializationException {
    try {
      return ModelUtility.getSharedInstance().getJaxbUtility().objectToXmlString(this);
    } catch (JAXBException ex) {
      throw new XmlSerializationException(ex);
    }
  }

  /* (non-Javadoc)
   * @see edu.lorvero.sss.xml.XmlSerializable#writeAsXmlTo(java.io.Writer)
   */
  public void writeAsXmlTo(Writer writer) throws JAXBException {
    ModelUtility.getSharedInstance().getJaxbUtility().writeObjectAsXmlTo(writer, this, null);
  }

  public static EvlaWidarConfiguration fromXml(String xmlFile)
  throws JAXBException,
         XMLStreamException,
         FileNotFoundException {
    EvlaWidarConfiguration cfg =
        ModelUtility.getSharedInstance().getJaxbUtility().xmlFileToObject(xmlFile, EvlaWidarConfiguration.class);
    // Unmarshalling alone skips this BlBP consolidation, so both fromXml variants must call it.
    cfg.notifyCreatedFromXml();

    return cfg;
  }

  public static EvlaWidarConfiguration fromXml(Reader reader)
  throws JAXBException,
         XMLStreamException {
    EvlaWidarConfiguration cfg =
        ModelUtility.getSharedInstance().getJaxbUtility().readObjectAsXmlFrom(reader, EvlaWidarConfiguration.class, null);
    cfg.notifyCreatedFromXml();

    return cfg;
  }

  /**
   * Performs BlBP-related consolidation after this object has been
   *   created from XML.
   */
  @Override
  public void notifyCreatedFromXml() {
    // Electronics read from XML execute when first used, which gives the basebands read with
    // this configuration their inputs; the baseband notices below need the loaded quantization.
    if (signalSource != null) {
      signalSource.getSignalPairs();
    }
    // Owner ids are reset before each baseband gets its own post-XML notice.
    resetBlbpOwnerIds();
    for (WidarBaseband bb : getWidarBasebands()) {
      bb.notifyCreatedFromXml();
    }
  }
  // ^--------------- Xml --------------^

  /*
   *  Intended for clone and subclass use, to avoid clone's hardcoding of class type.
   *    Callers should do run-time type-check of the result.
   */
  @Override
  public EvlaWidarConfiguration cloneBackend() {
    EvlaWidarConfiguration clone = null;
    try {
      // Get clone with as much as possible filled in by the superclass.
      clone = (EvlaWidarConfiguration) super.cloneBackend();
      // Set up the cloned blbp pool before the CorrelationProductGroup
      //   fix-up that must be done after all bb's are in place.
      clone.blbpPool = new BlbpPool(clone);
      // Copied so splits made on the clone do not leak back to the original.
      clone.pairsSplitByClient = new HashSet<String>(this.pairsSplitByClient);
  
      // Set container for each cloned baseband and notify the correlation
      //   product groups of each subband to consult the new blbp pool.
      for (CorrelatorBaseband bb : clone.getBasebandList()) {
        ((WidarBaseband) bb).setContainer(clone);
        for (CorrelatorSubband sb : bb.getSubbands()) {
          for (CorrelationProductGroup cpg : sb.getCorrelationProductGroups()) {
            ((WidarCorrelationProductGroup) cpg).fixBlbpCount();
          }
        }
      }
      // Parked basebands are repointed too, so a later reuse by the clone does not attach them to
      // the original.
      for (CorrelatorBaseband bb : clone.inactiveBBs.values()) {
        ((WidarBaseband) bb).setContainer(clone);
      }
    } catch (Exception ex) {
      // Any failure, checked or not, surfaces as an unchecked exception.
      throw new RuntimeException(ex);
    }

    return clone;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() {
    return cloneBackend();
  }

  /* (non-Javadoc)
   * @see edu.lorvero.sss.model.resource.CorrelatorConfiguration#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) return false;

    EvlaWidarConfiguration other = (EvlaWidarConfiguration) o;
    // maxAntennaCount is the only field compared beyond the superclass; hashCode mixes in the same
    // field.
    return (other.getMaxAntennaCount() == getMaxAntennaCount());
  }

  /* (non-Javadoc)
   * @see edu.lorvero.sss.model.resource.CorrelatorConfiguration#hashCode()
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 37 * result + getMaxAntennaCount();

    return result;
  }

  public static Schema getVciRequestSchema() {
    return VciJaxbUtil.getVciRequestSchema();
  }
}
