package edu.lorvero.sss.model.project;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.JulianDate;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.parameter.ParameterProvider;
import edu.lorvero.sss.model.project.scan.OtfMosaicScan;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanMode;
import edu.lorvero.sss.model.project.scan.ScanTimeSpecification;
import edu.lorvero.sss.model.project.scan.TippingOrder;
import edu.lorvero.sss.model.project.scan.TippingScan;
import edu.lorvero.sss.model.resource.AntennaElectronics;
import edu.lorvero.sss.model.resource.AntennaShadow;
import edu.lorvero.sss.model.resource.TelescopeType;
import edu.lorvero.sss.model.resource.TuningSpecification;
import edu.lorvero.sss.model.resource.evla.EvlaAntennaArray;
import edu.lorvero.sss.model.resource.evla.EvlaPointingPosition;
import edu.lorvero.sss.model.resource.evla.EvlaTelescopeMotionSimulator;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.util.SourceNotFoundException;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * EVLA-specific Iterator for looping through a Schedule Block. For each scan it calculates the
 * scan times, source and antenna positions, and optionally performs tuning and antenna shadow
 * calculations.
 */

public class ObservationIterator<S extends ObservationIteratorState> extends ScheduleIterator<S>
{

    // "Standard", defulat Azimuth, Elevation position.
    private static final Angle DEFAULT_AZ = new Angle("225.0");
    /**
     * These defaults are used only when neither the caller nor the SB's assumed pointing supplies
     * a value.
     */
    private static final Angle DEFAULT_EL = new Angle("35.0");

    // The EVLA Location.
    private static final EarthPosition EVLA_LOCATION = TelescopeType.EVLA.getLocation();

    // The subreflector rotation time
    private static final TimeDuration SUBREFLECTOR_ROTATION = new TimeDuration("20.0",
            TimeUnits.SECOND);

    private static final Logger LOG = Logger.getLogger(ObservationIterator.class);

    // A model of the "physical" EVLA
    private final EvlaAntennaArray evla = new EvlaAntennaArray();

    // Field intialized by user
    private Angle azimuthOverride = null;

    // Field intialized by user
    private Angle elevationOverride = null;

    // Field intialized by user
    private Date startTimeOverride = null;

    // Field intialized by user
    private boolean tuneAntennaElectronics = true;

    // Field intialized by user
    private boolean calcAntennaShadows = false;

    // Field intialized by user
    private boolean useCurrentAntennaLocations = true;

    // Set once a scan whose time is given as on-source time has been encountered.
    private boolean foundTimeOnSourceScan = false;

    // A handy Object.
    private final LocalSiderealTime tempLst = new LocalSiderealTime();

    /**
     * Takes ScheduleIteratorListener(s) that will be notified during the traversal of a
     * ScheduleBlock.
     * 
     * @param firstListener
     *            the first ScheduleIteratorListener that will be notified during the traversal
     *            of a ScheduleBlock.
     * @param nextListeners
     *            further ScheduleIteratorListener(s) that will be notified.
     */
    public ObservationIterator(ScheduleIteratorListener<S> firstListener,
            ScheduleIteratorListener<S>... nextListeners)
    {
        super(firstListener, nextListeners);
    }

    /** No-arg Constructor */
    public ObservationIterator()
    {
    }

    /**
     * Sets the position of the telescope at the start of the first scan. One 'should' specify the
     * current pointing position of the telescope. If a current pointing position isn't provided,
     * the assumed telescope pointing of the schedule block is used. If no specified, the az/el
     * defaults to 225/35.0.
     * 
     * @param azimuth
     *            the telescope's current azimuth
     * @param elevation
     *            the telescope's current elevation
     */
    public void setInitialTelescopePointingPosition(Angle azimuth, Angle elevation)
    {
        // Either value may be null, in which case initTelescopeAzEl fills it from the assumed
        // pointing or the defaults.
        this.azimuthOverride = azimuth;
        this.elevationOverride = elevation;
    }

    /**
     * Optionally set the starting time of the first scan. If the scheduling block has a fixed
     * start time, that time is used instead. One should use this method with great care.
     * 
     * @param startTime
     *            the start time for the first scan.
     */

    public void setIterationStart(Date startTime)
    {
        // A null start is allowed, and a fixed SB start overrides it.
        this.startTimeOverride = startTime;
    }

    /**
     * Optionally turn off performing antenna-based electronics tuning. Control of this is useful,
     * perhaps, when one only wants to get low level details of a schedule block (time,
     * on-source, etc.), while ignoring all hardware aspects.
     * 
     * @param doTuning
     *            true if tuning of the antenna-based electronics should be performed
     */

    public void setPerformAntennaTuning(boolean doTuning)
    {
        this.tuneAntennaElectronics = doTuning;
    }

    /**
     * This turns on (or off) the calculation of antenna shadows at every scan. At each scan, the
     * position of the source at the middle of the on-source period of the scan is determined, and
     * the model of the EVLA is used to determine which antennas would be 'shadowed.' Along side
     * this, one must provide a flag that indicates which antenna configuration to assume when
     * calculating the above.
     * 
     * @param doCalc
     *            true means that shadows will be calculated at each scan.
     * @param useCurrentLocationOfAntennas
     *            if true, the current location of the EVLA antennas will be used; otherwise the
     *            schedule block's antenna shadow configuration.
     */
    public void setCalculateAntennaShadows(boolean doCalc, boolean useCurrentLocationOfAntennas)
    {
        // Both flags are set together, and the second is read only when doCalc is true.
        this.calcAntennaShadows = doCalc;
        this.useCurrentAntennaLocations = useCurrentLocationOfAntennas;
    }

    /**
     * Set the ParameterProvider that will be used to obtain essential modeling information.
     * 
     * @param infoSource
     *            the ParameterProvider.
     */
    public void setParameterProvider(ParameterProvider infoSource)
    {
        // The EVLA model uses this provider for its modeling, including the shadow calculations.
        this.evla.setParameterProvider(infoSource);
    }

    // The following methods are hooks called by the superclass during iteration.

    // This method is called before a scheduling block iteration begins to set up
    // the initial start time and telescope position
    @Override
    protected void beforeSchedBlockIterationAction()
    {
        // Start time goes first because initTelescopeAzEl converts the assumed pointing at the SB
        // start.
        this.initSchedBlockStartTime();
        this.initTelescopeAzEl();
    }

    /*
     * This method is called each time a scan is retrieved, before the scan's action is performed.
     */
    @Override
    protected void beforeScanAction() throws ScheduleIteratorException
    {
        this.checkScan();

        //
        // Beginning and ending times...
        //

        // This is used by the TelescopeMotionSimulator object.
        TimeDuration maxSlewDuration = this.calcMaxSlewDuration();

        // Calculate.
        SkyPosition scanStartSrcPos = this.getStartPosition();

        // Calculate.
        Date scanEnd = this.calcScanEndTime(scanStartSrcPos);
        // The end position depends on the end time, so calcScanEndTime must run before this.
        SkyPosition scanEndSrcPos = this.getEndPosition(scanEnd);

        //
        // Slew calculations
        //

        Date scanStart = state.getScanStart();
        SkyPosition horPosStart = null;
        SkyPosition horPosEnd = null;
        try
        {
            // tempLst is shared, so it is reset to scanStart here and to scanEnd on the next call
            // before each conversion.
            horPosStart = scanStartSrcPos.toPosition(CelestialCoordinateSystem.HORIZONTAL,
                    Epoch.J2000, EVLA_LOCATION, this.tempLst.setSolarTime(scanStart));

            horPosEnd = scanEndSrcPos.toPosition(CelestialCoordinateSystem.HORIZONTAL, Epoch.J2000,
                    EVLA_LOCATION, this.tempLst.setSolarTime(scanEnd));
        }
        catch (Exception ex)
        {
            throw new ScheduleIteratorException(ex, state);
        }

        Longitude azStart = horPosStart.getLongitude(scanStart);
        Latitude elStart = horPosStart.getLatitude(scanStart);

        Longitude azEnd = horPosEnd.getLongitude(scanEnd);
        Latitude elEnd = horPosEnd.getLatitude(scanEnd);

        //
        // Move the telescope.
        //

        Scan scan = state.getCurrentScan();

        EvlaTelescopeMotionSimulator sim = state.getEvlaTelescopeMotionSimulator();

        // The telescope moves from the source position at scan start to the one at scan end, using
        // the scan's wrap and over-the-top settings.
        TimeDuration slewDuration = sim.moveTo(azStart, elStart, azEnd, elEnd,
                scan.getAntennaWrap(), scan.getAllowOverTheTop(), maxSlewDuration);

        // Check to see if we changed receivers.
        TimeDuration setupDuration = this.calculateSetupTime(slewDuration);

        // Perform tuning.
        Date dopplerTime = this.performTuning();

        // Set the new scan times
        state.updateScanTimes(setupDuration, scanEnd, dopplerTime, this.foundTimeOnSourceScan);

        // Do shadow
        List<AntennaShadow> antennaShadows = null;
        if (this.calcAntennaShadows && state.hasNormalSchedBlock())
        {
            // Shadows are taken at the midpoint of the on-source period.
            Date onSrcCenter = new TimeInterval(state.getOnSourceStart(), state.getOnSoureEnd())
                    .getCenterTime();

            // Tipping scans are checked at their low elevation.
            SkyPosition sp = scan.getMode().equals(ScanMode.TIPPING)
                    ? this.getTippingPosition((TippingScan) scan, false)
                    : this.getPosition(scan.getName(), scan.getSource(onSrcCenter), onSrcCenter);

            LocalSiderealTime lst = new LocalSiderealTime(onSrcCenter);
            double threshold = state.getNormalSchedBlock().getAntennaShadowThreshold();

            // The shadow check uses either the model's current antenna locations or the SB's
            // stored shadow configuration, depending on setCalculateAntennaShadows.
            antennaShadows = (this.useCurrentAntennaLocations
                    ? this.evla.getShadowedAntennas(sp, lst, threshold)
                    : this.evla.getShadowedAntennas(state.getNormalSchedBlock()
                            .getAntennaShadowConfiguration(), sp, lst, threshold));
        } // if

        //
        // Update Positions
        //
        state.updateSourcePositions(scanStartSrcPos, getOnSrcStartPosition(), scanEndSrcPos,
                horPosStart, null, horPosEnd);

        // normal mechanism for setting positions.
        state.updateAntennaPositions(sim.getCurrentAntennaAzimuth(),
                sim.getCurrentAntennaElevation(), sim.getCurrentAntennaWrap(), antennaShadows);
    } // beforeScanAction

    /*
     * Calculates and returns the setup time, taking into account the requirement to wait for a
     * subreflector to rotate into place.
     */
    private TimeDuration calculateSetupTime(TimeDuration slew)
    {
        TimeDuration setupTime = null;

        // After a receiver change the setup can't finish before the subreflector has rotated, so a
        // slew shorter than 20 s becomes 20 s. For example, an 8 s slew becomes 20 s and a 30 s
        // slew stays 30 s.
        if (state.receiverChanged() && slew.compareTo(ObservationIterator.SUBREFLECTOR_ROTATION) < 0)
        {
            // Returns a clone instead of the static constant itself.
            setupTime = ObservationIterator.SUBREFLECTOR_ROTATION.clone();
        }
        else
        {
            setupTime = slew.clone();
        } // else

        return setupTime;
    } // calculateSetupTime

    private void checkScan() throws ScheduleIteratorException
    {
        // Both checks run before any time or position work, because everything below needs a
        // source and a resource.
        if (state.getCurrentSource() == null)
            throw new ScheduleIteratorException(
                    "The current scan, " + state.getCurrentScan().getName() + ", has no source.",
                    state);

        if (state.getCurrentResource() == null)
            throw new ScheduleIteratorException(
                    "The current scan, " + state.getCurrentScan().getName() + ", has no resource.",
                    state);
    } // checkScan

    private Date performTuning()
    {
        Date dopplerTime = state.getScanDopplerTime();

        // Tuning is skipped when it is turned off, when the scan reuses the prior scan's resource,
        // or when there is no normal SB. In those cases the state's existing Doppler time is
        // returned unchanged.
        if (this.tuneAntennaElectronics && !state.getCurrentScan().getUseResourceOfPriorScan()
                && state.hasNormalSchedBlock())
        {
            NormalSchedBlock sb = state.getNormalSchedBlock();
            Scan scan = state.getCurrentScan();
            // With scan-boundary Doppler tracking, each scan is tuned for its own start. Otherwise
            // every scan uses the SB start.
            dopplerTime = sb.getScanBoundaryDopplerTracking() ? state.getScanStart()
                    : state.getSchedBlockStart();

            AntennaElectronics antElec = state.getCurrentResource().getAntennaElectronics();

            Map<String, TuningSpecification> tuningSpecs = scan.getTuningSpecs(dopplerTime);

            antElec.tuneTo(tuningSpecs.values(), dopplerTime);

            state.updateTuningSpecs(tuningSpecs);
        } // if

        return dopplerTime;
    } // performTuning

    private void initSchedBlockStartTime()
    {
        SchedulingBlock sb = state.getSchedulingBlock();

        // If the SB has a fixed-start time, use that. Otherwise, use the
        // supplied start time, which may be null.
        Date sbStart = sb.hasFixedStartTime() ? sb.getFixedStartTime() : this.startTimeOverride;

        state.setSchedBlockStart(sbStart);
    } // initSchedBlockStartTime

    /*
     * Set the initial az/el based on what was set by the caller, or, if nothing was set, tries to
     * get a "reasonable" estimate. If still not set, assigns defaults.
     */
    private void initTelescopeAzEl()
    {
        Angle az = this.azimuthOverride;
        Angle el = this.elevationOverride;

        // If incomplete, ...
        if ((az == null || el == null) && state.hasNormalSchedBlock())
        {
            NormalSchedBlock sb = state.getNormalSchedBlock();
            EvlaPointingPosition initPtg = sb.getAssumedTelescopePointing();

            if (initPtg.getCoordinateSystem() == CelestialCoordinateSystem.HORIZONTAL)
            {
                if (az == null)
                    az = initPtg.getLongitude();

                if (el == null)
                    el = initPtg.getLatitude();
            }
            else
            {
                Date sbStart = state.getSchedBlockStart();
                // This reads the start set by initSchedBlockStartTime, so that call must come
                // first in beforeSchedBlockIterationAction.
                this.tempLst.setSolarTime(sbStart);

                try
                {
                    SkyPosition horPos = initPtg.toSkyPosition()
                            .toPosition(CelestialCoordinateSystem.HORIZONTAL, Epoch.J2000,
                                    EVLA_LOCATION, this.tempLst);

                    if (az == null)
                        az = horPos.getLongitude(sbStart).toAngle();

                    if (el == null)
                        el = horPos.getLatitude(sbStart).toAngle();

                }
                catch (CoordinateConversionException cce)
                {
                    // On a failed conversion the missing values stay null and fall back to the
                    // defaults below.
                    LOG.warn("Trouble with init telescope position", cce);
                } // catch
            } // else

        } // if

        // Defaults are cloned, so the static values are never handed to the simulator.
        if (az == null)
            az = ObservationIterator.DEFAULT_AZ.clone();

        if (el == null)
            el = ObservationIterator.DEFAULT_EL.clone();

        state.initializeMotionSimulator(az, el);
    } // initTelescopeAzEl

    /*
     * Calculates the maximum slew time, in Solar units. This is used by sim for telescope motion.
     */
    private TimeDuration calcMaxSlewDuration()
    {
        TimeDuration maxSlew = null;

        ScanTimeSpecification timeSpec = state.getCurrentScan().getTimeSpec();

        // Only total-duration scans cap the slew, and a sidereal duration is converted to solar
        // first. For every other time type this returns null.
        if (timeSpec.isTotalDuration())
        {
            maxSlew = timeSpec.getDuration();

            if (timeSpec.isSiderealTime())
                maxSlew = LocalSiderealTime.siderealToSolar(maxSlew);
        } // if

        return maxSlew;
    } // calcMaxSlewDuration

    /*
     * Calculates and returns the end time of the current scan.
     */
    private Date calcScanEndTime(SkyPosition scanStartPos) throws ScheduleIteratorException
    {
        Date scanEnd = null;

        Scan scan = state.getCurrentScan();
        Date scanStart = state.getScanStart();

        ScanTimeSpecification timeSpec = scan.getTimeSpec();

        try
        {
            switch (timeSpec.getTimeType())
            {
                case STOP_UT:
                    scanEnd = timeSpec.getTime();
                    break;

                case STOP_LST:

                    // The LST is first set to the scan start and then advanced to the requested
                    // stop LST.
                    this.tempLst.setSolarTime(scanStart);
                    this.tempLst.advanceTo(timeSpec.getLst());

                    scanEnd = this.tempLst.toDate();
                    break;

                case DURATION_SIDEREAL:
                case DURATION_UT:
                    TimeDuration dur = timeSpec.getDuration();

                    if (timeSpec.isSiderealTime())
                        dur = LocalSiderealTime.siderealToSolar(dur);

                    // For a duration, the end is the start plus the duration, in solar time.
                    scanEnd = new JulianDate(scanStart).add(dur).toDate();
                    break;

                case ON_SOURCE_SIDEREAL:
                case ON_SOURCE_UT:
                    // Find out how long it will take to get to the first position and add that
                    // to the on-source time.
                    this.foundTimeOnSourceScan = true;

                    EvlaTelescopeMotionSimulator sim = state.getEvlaTelescopeMotionSimulator();

                    TimeDuration onSrc = timeSpec.getDuration();

                    if (timeSpec.isSiderealTime())
                        onSrc = LocalSiderealTime.siderealToSolar(onSrc);

                    // Save the current position.
                    Angle currAz = sim.getCurrentAntennaAzimuth();
                    Angle currEl = sim.getCurrentAntennaElevation();

                    // Put the source location in horizontal coordinates
                    this.tempLst.setSolarTime(scanStart);

                    SkyPosition horPos = scanStartPos.toPosition(CelestialCoordinateSystem.HORIZONTAL,
                            Epoch.J2000, EVLA_LOCATION, this.tempLst);
                    Longitude az = horPos.getLongitude(scanStart);
                    Latitude el = horPos.getLatitude(scanStart);

                    // Slew in-place to get all that settling time out of the way.
                    TimeDuration tempSlew = sim.moveTo(az, el, az, el, scan.getAntennaWrap(),
                            scan.getAllowOverTheTop());

                    // Check for subreflector rotation.
                    if (state.receiverChanged()
                            && tempSlew.compareTo(ObservationIterator.SUBREFLECTOR_ROTATION) < 0)
                    {
                        tempSlew = ObservationIterator.SUBREFLECTOR_ROTATION.clone();
                    } // checkForSubReflector

                    // The end is the on-source time plus the settling time of the in-place slew,
                    // raised to the subreflector rotation time after a receiver change. For
                    // example, 300 s on source with 8 s settling and a receiver change gives
                    // scanStart + 320 s.
                    scanEnd = new JulianDate(scanStart).add(onSrc).add(tempSlew).toDate();

                    // restore the current location.
                    sim.setCurrentAntennaAzimuth(currAz);
                    sim.setCurrentAntennaElevation(currEl);

                    break;

                // START time types are rejected, and the catch below turns this into a
                // ScheduleIteratorException.
                default:
                    throw new UnsupportedOperationException(
                            "This class does not support START times for scans!");
            } // switch
        }
        catch (Exception ex)
        {
            // Every failure in this method, including a coordinate conversion failure, is reported
            // with the current state.
            throw new ScheduleIteratorException(ex, state);
        } // catch

        return scanEnd;
    } // calcScanEndTime

    /*
     * Returns the either a source's position at the start of the scan, or a scan's interim starting
     * position, e.g. tipping scans.
     */
    protected SkyPosition getStartPosition() throws ScheduleIteratorException
    {
        SkyPosition pos = null;
        Scan scan = state.getCurrentScan();

        switch (scan.getMode())
        {
            case TIPPING:
                TippingScan tip = (TippingScan) scan;
                // A high-to-low tip starts high, and any other order starts low.
                pos = this.getTippingPosition(tip, tip.getOrder().equals(TippingOrder.HIGH_TO_LOW));
                break;

            default:
                Date startTime = state.getScanStart();
                pos = this.getPosition(scan.getName(), scan.getSource(startTime), startTime);
                break;
        } // switch

        return pos;
    } // getStartPosition

    protected SkyPosition getOnSrcStartPosition() throws ScheduleIteratorException
    {
        SkyPosition pos = null;
        Scan scan = state.getCurrentScan();

        switch (scan.getMode())
        {
            // Tipping mode off source same as on
            case TIPPING:
                // A tipping scan has no separate on-source point, so its start position is used.
                pos = this.getStartPosition();
                break;

            // General case just get the current source position
            default:
                Date time = state.getOnSourceStart();
                pos = this.getPosition(scan.getName(), scan.getSource(time), time);
                break;
        } // switch

        return pos;
    }// getOnSrcStartPosition

    /*
     * Returns the either a source's position at the end of the scan, or a scan's interim ending
     * position, e.g. tipping scans.
     */
    protected SkyPosition getEndPosition(Date dateTime) throws ScheduleIteratorException
    {
        SkyPosition pos = null;
        Scan scan = state.getCurrentScan();

        switch (scan.getMode())
        {
            case TIPPING:

                TippingScan tip = (TippingScan) scan;
                // This mirrors getStartPosition: a low-to-high tip ends high, and any other order
                // ends low.
                pos = this.getTippingPosition(tip, tip.getOrder().equals(TippingOrder.LOW_TO_HIGH));
                break;

            case ON_THE_FLY_MOSAICKING:

                OtfMosaicScan otfmScan = (OtfMosaicScan) scan;
                // OTF mosaics end at their end source, not at the scan's source at that time.
                pos = this.getPosition(scan.getName(), otfmScan.getSourceEnd(dateTime), dateTime);
                break;

            default:

                pos = this.getPosition(scan.getName(), scan.getSource(dateTime), dateTime);

                break;
        } // switch

        return pos;
    } // getEndPosition

    /*
     * Gets the position of the source and checks to see if it is valid for the specified time. If
     * it is, it is returned, if not, an exception is raised.
     */
    private SkyPosition getPosition(String scanName, Source src, Date dateTime)
            throws ScheduleIteratorException
    {
        if (src == null)
            throw new ScheduleIteratorException(new SourceNotFoundException(
                    "Scan '" + scanName + "' does not have a source specified."), state);

        SkyPosition pos = src.getPosition();

        // An ephemeris or other time-limited position is rejected outside its valid range rather
        // than extrapolated.
        if (!pos.isValidFor(dateTime))
            throw new ScheduleIteratorException(new IllegalArgumentException(
                    "Scan '" + scanName + "' does not have valid position information for time: "
                            + dateTime),
                    state);

        return pos;
    } // getPosition

    /*
     * Returns the horizontal tipping position at the scan's azimuth, at the high or low elevation.
     */
    private SkyPosition getTippingPosition(TippingScan scan, boolean high)
    {
        SimpleSkyPosition pos = new SimpleSkyPosition(CelestialCoordinateSystem.HORIZONTAL,
                Epoch.J2000);

        // There are two fixed elevations, "55.0" for high and "19.5" for low, at the scan's own
        // azimuth.
        pos.setLatitude(new Latitude(high ? "55.0" : "19.5"));
        pos.setLongitude(new Longitude(scan.getAzimuth()));

        return pos;
    } // getTippingPosition
}
