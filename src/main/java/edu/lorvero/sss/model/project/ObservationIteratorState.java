/*
 * Tracks the timing, source position and antenna state of the scan being stepped through while the
 * superclass iterates over a scheduling block's scans, and exposes it read-only to callers.
 * Package-level setters feed it in a fixed order: `setSchedBlockStart` and
 * `initializeMotionSimulator` seed it, then for each scan `onStartScan` carries the previous
 * scan's end state into the start fields. `updateScanTimes`, `updateSourcePositions`,
 * `updateAntennaPositions` and `updateTuningSpecs` then fill in the new scan. `onEndIteration`
 * closes the block.
 */
package edu.lorvero.sss.model.project;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.JulianDate;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.model.project.scan.AntennaWrap;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.resource.AntennaShadow;
import edu.lorvero.sss.model.resource.TuningSpecification;
import edu.lorvero.sss.model.resource.evla.EvlaTelescopeMotionSimulator;
import edu.lorvero.sss.model.source.Source;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObservationIteratorState extends ScheduleIteratorState {

  // scan start and end times, the schedblock slew and on source duration
  private Date schedBlockStart;
  private Date schedBlockEnd;
  private Date scanStart;
  private Date scanEnd;
  private Date onSourceStart;
  /**
   * Time used for Doppler calculations. It starts at the scheduling block start and is then
   * replaced by whatever `updateScanTimes` is given.
   */
  private Date dopplerTime;
  private TimeDuration schedBlockDuration;
  private TimeDuration scanDuration;
  private TimeDuration slewDuration;
  private TimeDuration onSourceDuration;
  
  private boolean isDynamic;
  /**
   * Only ever latched to true by `updateScanTimes`. It is reset to false only in
   * `setSchedBlockStart`, so it reports whether any scan in the block so far was a time-on-source
   * scan.
   */
  private boolean sbHasTimeOnSourceScan;
  
  // source position info, in pos and az/el.
  private SkyPosition srcPosScanStart;
  private SkyPosition srcPosOnSrcStart;
  private SkyPosition srcPosScanEnd;
  private SkyPosition srcPosHorzScanStart;
  private SkyPosition srcPosHorzOnSrcStart;
  private SkyPosition srcPosHorzScanEnd;
  private Map<String, TuningSpecification> tuningSpecs;
  
  // antenna info, wrap and az/el
  private AntennaWrap antWrapScanStart;
  private AntennaWrap antWrapScanEnd;
  private Angle antAzScanStart;
  private Angle antAzScanEnd;
  private Angle antElScanStart;
  private Angle antElScanEnd;
  private EvlaTelescopeMotionSimulator sim;

  private List<AntennaShadow> antennaShadows;
  
  // internal scratch objects reused for time calculations.
  private JulianDate tempJD;
  /**
   * Reused for every interval computation instead of allocating, so results are read out with
   * `getDuration()` immediately after each `set`.
   */
  private TimeInterval tempTimeInt; 
  
  public ObservationIteratorState() {
    tuningSpecs = new HashMap<String, TuningSpecification>();
    antennaShadows = new ArrayList<AntennaShadow>();
    tempJD = new JulianDate();
    tempTimeInt = new TimeInterval();
  }
  
  @Override
  protected void onStartScan(Scan newScan) {   
    // remember where the antenna is.
    scanStart = scanEnd; // <= the previous scan's end, set in updateScanTimes.
    antWrapScanStart = antWrapScanEnd;
    antAzScanStart = antAzScanEnd;
    antElScanStart = antElScanEnd;
  }

  @Override
  protected void onEndIteration() {
    // The block ends at the last scan's end, so `schedBlockDuration` is measured from
    // `schedBlockStart` to that point.
    schedBlockEnd = scanEnd;
    tempTimeInt.set(schedBlockStart, schedBlockEnd);
    schedBlockDuration = tempTimeInt.getDuration();    
  }
  
  final void initializeMotionSimulator(Angle initAz, Angle initEl) {
    // track the motion in the context for the setup of the first scan.
    sim = new EvlaTelescopeMotionSimulator(initAz, initEl);
    // Start and end are set to the same simulator reading, so the first `onStartScan` copies this
    // initial pose into the start fields.
    antAzScanStart = antAzScanEnd = sim.getCurrentAntennaAzimuth();
    antElScanStart = antElScanEnd = sim.getCurrentAntennaElevation();
    antWrapScanStart = antWrapScanEnd = sim.getCurrentAntennaWrap();    
  }
  
  
  // Manage fields that this class controls which other classes need to see but 
  // not mess with.
  final void setSchedBlockStart(Date sbStart) {
    // A null start time marks the block as dynamic, and a default start is then taken from the
    // scheduling block itself.
    isDynamic = sbStart == null;
    if (isDynamic) {
      sbStart = getSchedulingBlock().calculateDefaultStartTime();
    }
    schedBlockStart = sbStart;
    // Seeding `scanEnd` lets the first `onStartScan` pick up the block start as its scan start.
    // This also resets the on-source flag and empties the current tuning map for a new block.
    scanEnd = sbStart; // makes the initial time setup trivial for the first scan
    dopplerTime = sbStart;
    sbHasTimeOnSourceScan = false;
    tuningSpecs.clear();
  }
  
  final void updateScanTimes(TimeDuration newSlewDur, Date newScanEnd, 
      Date timeUsedForDopplerCalcs, boolean foundTimeOnSourceScan) {
    slewDuration = newSlewDur;
    scanEnd = newScanEnd;
    dopplerTime = timeUsedForDopplerCalcs;
    // `scanStart` must already be set by `onStartScan`. For example, a scan from 10:00 to 10:10
    // with a 2-minute slew gives a 10-minute scan duration, 8 minutes on source, and an on-source
    // start of 10:02.
    tempTimeInt.set(scanStart, scanEnd);
    scanDuration = tempTimeInt.getDuration();
    onSourceDuration = scanDuration.clone().subtract(slewDuration);
    onSourceStart = tempJD.set(scanStart).add(slewDuration).toDate();
    // Never sets the flag back to false, so one time-on-source scan marks the whole block.
    if (foundTimeOnSourceScan) {
      sbHasTimeOnSourceScan = true;
    }
  }
  
  final void updateSourcePositions(SkyPosition newStartPos, SkyPosition newOnSrcPos,
      SkyPosition newEndPos, SkyPosition newStartPosHz, SkyPosition newOnSrcPosHz, 
      SkyPosition newEndPosHz) {
    srcPosScanStart = newStartPos;
    srcPosOnSrcStart = newOnSrcPos;
    srcPosScanEnd = newEndPos;
    srcPosHorzScanStart = newStartPosHz;
    srcPosHorzOnSrcStart = newOnSrcPosHz;
    srcPosHorzScanEnd = newEndPosHz;    
  }
  
  final void updateAntennaPositions(Angle azEnd, Angle elEnd, AntennaWrap wrapEnd,
      List<AntennaShadow> shadows) {
    antAzScanEnd = azEnd;
    antElScanEnd = elEnd;
    antWrapScanEnd = wrapEnd;
    // Null empties the current list in place. A non-null list replaces it by reference, so later
    // changes to the caller's list show through `getAntennaShadows`.
    if (shadows == null) {
      antennaShadows.clear();
    }
    else {
      antennaShadows = shadows;
    }
  }

  final void updateTuningSpecs(Map<String, TuningSpecification> newSpecs) {
    // Replaces the map reference. The next `setSchedBlockStart` clears whichever map is held at
    // that point.
    this.tuningSpecs = newSpecs;
  }

  
  public boolean isDynamic() {
    return isDynamic; 
  }

  public Date getSchedBlockStart() { return schedBlockStart; }
  public Date getSchedBlockEnd() { return schedBlockEnd; }
  
  public Date getScanStart() { return scanStart; }
  public Date getScanEnd() { return scanEnd; }
  public Date getScanDopplerTime() { return dopplerTime; }
  
  public Date getOnSourceStart() { return onSourceStart; }
  public Date getOnSoureEnd() { return scanEnd; }
 

  public TimeDuration getSchedBlockDuration() {
    return schedBlockDuration;
  }

  public TimeDuration getScanDuration() {
    return scanDuration;
  }
  
  public TimeDuration getSlewDuration() { return slewDuration; }

  public TimeDuration getOnSourceDuration() {
    return onSourceDuration;
  }

  public boolean foundTimeOnSourceScan() {
    return sbHasTimeOnSourceScan;
  }

  public SkyPosition getSourcePosScanStart() {
    return srcPosScanStart;
  }

  public SkyPosition getSourcePosOnSrcStart() {
    return srcPosOnSrcStart;
  }

  public SkyPosition getSourcePosScanEnd() {
    return srcPosScanEnd;
  }

  public SkyPosition getSourcePosAzElScanStart() {
    return srcPosHorzScanStart;
  }

  public SkyPosition getSourcePosAzElOnSrcStart() { 
    // Computed lazily when not supplied. The on-source position is converted to horizontal
    // coordinates for the VLA site at the local sidereal time of the on-source start.
    if (srcPosHorzOnSrcStart == null) {
      try {
        srcPosHorzOnSrcStart = getSourcePosOnSrcStart().toPosition
           (CelestialCoordinateSystem.HORIZONTAL, Epoch.J2000, EarthPosition.VLA(),
               new LocalSiderealTime(getOnSourceStart()));
      }
      catch (Exception ex) {}
    }
    // If the conversion throws, the field stays null and null is returned. A later call will try
    // again.
    return srcPosHorzOnSrcStart;
 }

  public SkyPosition getSourcePosAzElScanEnd() {
    return srcPosHorzScanEnd;
  }

  public Source getCurrentSource() {
    // Picks the source active at the on-source start, after the slew, rather than at the scan
    // start.
    return getCurrentSource(onSourceStart);
  }

  public AntennaWrap getAntWrapScanStart() {
    return antWrapScanStart;
  }

  public AntennaWrap getAntWrapScanEnd() {
    return antWrapScanEnd;
  }

  public Angle getAntAzScanStart() {
    return antAzScanStart;
  }

  public Angle getAntAzScanEnd() {
    return antAzScanEnd;
  }

  public Angle getAntElScanStart() {
    return antElScanStart;
  }

  public Angle getAntElScanEnd() {
    return antElScanEnd;
  }

  public List<AntennaShadow> getAntennaShadows() {
    return antennaShadows;
  }

  public Map<String, TuningSpecification> getTuningSpecifications() {
    return tuningSpecs;
  }

  public EvlaTelescopeMotionSimulator getEvlaTelescopeMotionSimulator() {
    return sim;
  }
}
