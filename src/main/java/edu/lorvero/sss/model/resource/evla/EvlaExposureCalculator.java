/*
 * Estimates interferometer observing needs by solving one unknown (rms noise, time on source or
 * bandwidth) from the other two and the array configuration, receiver band, antenna count,
 * polarizations, elevation, opacity, weighting and sampler choice. CalcType names the unknown.
 * Setters that change an input set needRecalc, and the getter of the unknown recomputes it lazily
 * on the next read. Setting the quantity that is currently the unknown switches CalcType, so the
 * value just set is held and another quantity is solved. Rms noise and brightness temperature stay
 * proportional, bandwidth and velocity bandwidth stay converted into each other, and total time is
 * on-source time times an overhead multiplier loaded from a resource.
 */
package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.astronomy.VelocityConvention;
import edu.lorvero.sss.math.LinearInterpolator;
import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.EquatorialArc;
import edu.lorvero.sss.measure.FluxDensity;
import edu.lorvero.sss.measure.FluxDensityUnits;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.measure.Temperature;
import edu.lorvero.sss.measure.TemperatureUnits;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;
import edu.lorvero.sss.model.resource.TelescopeType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

@SuppressWarnings("unused")
public class EvlaExposureCalculator implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger( EvlaExposureCalculator.class );

    /**
     * Must be one of VALID_CFGS; getTemperatureFactor has a factor only for those four
     * configurations.
     */
    private TelescopeConfiguration arrayConfiguration = TelescopeConfiguration.VLA_D;
    private Frequency centerFrequency;
    private int numberOfAntennas;
    private int numberOfPolarizations;
    private boolean robustWeighting;
    private DigitalSamplerChoice samplerChoice;
    /**
     * wasUsingThreeBit holds the sampler state from before the latest update3BitFlags call, so
     * bandwidthCrossedSamplerThreshold can report a switch between sampler types.
     */
    private boolean isUsingThreeBit, wasUsingThreeBit;
    private Latitude elevation;
    private BigDecimal hydrogenColumnDensity;
    /**
     * True when the client last set the velocity form. A new center frequency then derives the
     * frequency bandwidth from the velocity; otherwise it derives the velocity from the frequency
     * bandwidth.
     */
    private boolean clientPrefersVelocityBandwidth;
    private Frequency bandwidth;
    private LinearVelocity velocityBandwidth;
    private TimeDuration timeOnSource;
    private TimeDuration timeWithOverhead;
    private FluxDensity rmsNoise;
    private Temperature brightnessTemp;
    /**
     * Cleared only by the three recalculate methods. The lazy getters recompute only the quantity
     * named by calcType, so inputs are never overwritten on read.
     */
    private boolean needRecalc;
    /**
     * Tracks only brightness temperature and bandwidth, the two inputs of hydrogenColumnDensity.
     */
    private boolean needHydrogenRecalc;
    private CalcType calcType;
    private ReceiverBand receiverBand = ReceiverBand.EVLA_X;
    private boolean useHighIfOverlap = true;
    /**
     * Cleared at the start of each recalculation and filled by calcSefd and calcExcessTsys, so it
     * describes only the latest calculation.
     */
    private HashMap<String, Object> debugInfo;

    // Loaded from resources.
    private SefdLoader sefdLoader;
    /**
     * Stays false after a failed load, so calcSefd tries the resource again on its next call.
     */
    private boolean sefdsWereLoaded;
    private ExpCalcOverheadLoader overheadLoader;
    private boolean overheadsWereLoaded;
    /**
     * Zero until updateOverheadFactor runs. getOverheadMultiplier reads zero as 1, so no overhead
     * is added.
     */
    private BigDecimal overheadFactor;
    private EvlaMemo143Table3 opacityTable;

    /**
     * Starts as a 25-antenna, dual-polarization, robust-weighted X band setup that solves for time
     * on source. The overhead factor is not looked up here, so total time equals on-source time
     * until the configuration or receiver band changes.
     */
    public EvlaExposureCalculator()
    {
        centerFrequency = new Frequency( "8.396" );
        numberOfAntennas = 25;
        numberOfPolarizations = 2;
        robustWeighting = true;
        elevation = new Latitude( "40.0" );
        hydrogenColumnDensity = BigDecimal.ZERO;
        clientPrefersVelocityBandwidth = false;
        bandwidth = new Frequency( "0.256" );
        velocityBandwidth = new LinearVelocity();
        samplerChoice = DigitalSamplerChoice.AUTOMATIC;
        isUsingThreeBit = false;
        wasUsingThreeBit = isUsingThreeBit;
        timeOnSource = new TimeDuration();
        timeWithOverhead = new TimeDuration();
        rmsNoise = new FluxDensity( "100.0", FluxDensityUnits.MICROJANSKY );
        brightnessTemp = new Temperature();
        calcType = CalcType.TIME_ON_SOURCE;

        needRecalc = true;
        needHydrogenRecalc = true;

        sefdLoader = new SefdLoader();
        sefdsWereLoaded = false;
        overheadLoader = new ExpCalcOverheadLoader();
        overheadsWereLoaded = false;
        overheadFactor = BigDecimal.ZERO;
        opacityTable = new EvlaMemo143Table3();
        // Uses the same value as TAU_22_SUMMER.
        opacityTable.setZenithOpacityAt22GHz( 0.158 );

        debugInfo = new HashMap<String, Object>();
    }

    public CalcType getCalcType()
    {
        return calcType;
    }

    /**
     * Only a real change marks a recalculation. The value solved so far stays in its field and
     * becomes an input under the new type.
     */
    public void setCalcType( CalcType newType )
    {
        if( !newType.equals( calcType ) )
        {
            calcType = newType;
            needRecalc = true;
        }
    }

    //------------------------------------------------------------------------------------------------

    /** Available interferometer array configurations. */
    private static final List<TelescopeConfiguration> VALID_CFGS = new ArrayList<TelescopeConfiguration>();
    /**
     * Only these four configurations pass the check in setArrayConfiguration.
     */
    static
    {
        VALID_CFGS.add( TelescopeConfiguration.VLA_A );
        VALID_CFGS.add( TelescopeConfiguration.VLA_B );
        VALID_CFGS.add( TelescopeConfiguration.VLA_C );
        VALID_CFGS.add( TelescopeConfiguration.VLA_D );
    }

    /** Zenith opacity at 22GHz for summer. */
    private static final double TAU_22_SUMMER = 0.158;

    /** Maximum total (of two polarizations) bandwidth for the 8-bit samplers. */
    private static final Frequency MAX_TOTAL_BW_8_BIT = new Frequency( "2.048" );

    /** This is a small non-zero number for a default branch point that uses the noise
     * calculations.
     */
    private static final FluxDensity EPSILON_FLUX = new FluxDensity( "1.0", FluxDensityUnits.FEMTOJANSKY );

    /** factor needed by the EVLA Exposure Time Calculator */
    private static final double WEIGHTING_PENALTY = 1.2;
    /**
     * Applied once to noise, but squared for time and bandwidth, because both scale with the
     * inverse square of the noise.
     */
    private static final double THREE_BIT_PENALTY = 1.15;

    /** Constant needed in EVLA SEFD calculation. */
    private static final double SEFD_CONST = 5.62;

    /** Factors needed to generate temperatures and rms noise levels. */
    private static final BigDecimal[] TEMPERATURE_CFG_FACTORS = {
        new BigDecimal( "190.00" ), new BigDecimal( "18.00" ),
        new BigDecimal( "1.70" ), new BigDecimal( "0.16" )
    };
    /**
     * With robust weighting this multiplies the configuration factor. For example, D gives 0.16 ×
     * 1.96 = 0.3136 K per mJy.
     */
    private static final BigDecimal TEMPERATURE_WEIGHTING_FACTOR = new BigDecimal( "1.96" );

    /** Zenith elevation, used to derive the zenith angle for the excess system temperature. */
    private static final Latitude ZENITH = new Latitude( "90.0" );

    /**
     * Returns a new list, so callers cannot change the accepted configurations.
     */
    public List<TelescopeConfiguration> getValidArrayConfigurations()
    {
        return new ArrayList<TelescopeConfiguration>( VALID_CFGS );
    }

    public TelescopeConfiguration getArrayConfiguration()
    { return arrayConfiguration; }

    /**
     * A new configuration changes the overhead factor, the confusion level and the temperature
     * factor. So the overhead is looked up again, and unless rms is the unknown it is passed back
     * through setRmsNoise. That keeps rms fixed (raised above the new confusion level if needed)
     * and recomputes brightness temperature.
     */
    public void setArrayConfiguration( TelescopeConfiguration newCfg )
    {
        if( !newCfg.equals( arrayConfiguration ) )
        {
            if( !VALID_CFGS.contains( newCfg ) )
            {
                throw new IllegalArgumentException( "Cannot use '" + newCfg
                    + "' configuration.  Must be one of: " + VALID_CFGS );
            }

            arrayConfiguration = newCfg;
            needRecalc = true;
            updateOverheadFactor();

            // The rms noise value should remain fixed, so notify
            // dependencies (i.e. brightnessTemperature) about how to
            // perform their updates.
            if( !calcType.equals( CalcType.NOISE ) ) { setRmsNoise( rmsNoise ); }
        }
    }

    public ReceiverBand getReceiverBand()
    { return receiverBand; }

    /**
     * Matters only when the center frequency lies in the widest ranges of two bands. The band is
     * chosen again immediately.
     */
    public void useHigherReceiverBand( boolean useHigh )
    {
        if( useHighIfOverlap != useHigh )
        {
            useHighIfOverlap = useHigh;
            updateReceiverBand();
            needRecalc = true;
        }
    }

    public boolean isUsingHigherReceiverBand()
    { return useHighIfOverlap; }

    /**
     * Collects each EVLA receiver whose widest range holds the center frequency. No match falls
     * back to selectBestReceiverFor, and one match is taken as is. With two matches, the band with
     * the higher or lower nominal center is picked according to useHighIfOverlap; more than two
     * throws.
     */
    private void updateReceiverBand()
    {
        List<ReceiverBand> possibleReceivers = new ArrayList<ReceiverBand>();
        for( ReceiverBand rb : TelescopeType.EVLA.getReceivers() )
        {
            if( rb.getWidestRange().contains( centerFrequency ) )
            {
                possibleReceivers.add( rb );
            }
        }

        switch( possibleReceivers.size() )
        {
            case 0:
                receiverBand = TelescopeType.EVLA.selectBestReceiverFor( new FrequencyRange( centerFrequency ) );
                break;
            case 1:
                receiverBand = possibleReceivers.get( 0 );
                break;
            case 2:
                ReceiverBand rb0 = possibleReceivers.get( 0 );
                ReceiverBand rb1 = possibleReceivers.get( 1 );
                // Equal nominal centers count rb0 as the higher band.
                boolean rb0IsHigh = rb0.getNominalRange().getCenterFrequency().compareTo(
                    rb1.getNominalRange().getCenterFrequency() ) >= 0;
                if( useHighIfOverlap ) { receiverBand = rb0IsHigh ? rb0 : rb1; }
                else { receiverBand = rb0IsHigh ? rb1 : rb0; }
                break;
            default:
                throw new RuntimeException( "PROGRAMMER ERROR: Calculator was not prepared for "
                    + possibleReceivers.size() + " matching receiver bands." );
        }

        // The overhead depends on the band, and so does the confusion level that setRmsNoise
        // checks against.
        updateOverheadFactor();

        // The rms noise value should remain fixed, so notify
        // dependencies (i.e. brightnessTemperature) about how to
        // perform their updates.
        if( !calcType.equals( CalcType.NOISE ) ) { setRmsNoise( rmsNoise ); }
    }

    /**
     * Example: center 8.396 GHz and bandwidth 0.256 GHz give 8.268 to 8.524 GHz. getBandwidth may
     * first recompute the bandwidth when it is the unknown.
     */
    public FrequencyRange getFrequencyRange()
    {
        Frequency halfBw = getBandwidth().divideBy( "2.0" );
        Frequency low = getCenterFrequency().subtract( halfBw );
        Frequency high = getCenterFrequency().add( halfBw );
        return new FrequencyRange( low, high );
    }

    public Frequency getCenterFrequency()
    { return centerFrequency.clone(); }

    /**
     * Sets the existing centerFrequency object in place, then chooses the receiver band again,
     * which also refreshes the overhead and rms. The bandwidth conversion afterwards uses the new
     * center.
     */
    public void setCenterFrequency( Frequency newCenter )
    {
        if( !newCenter.equals( centerFrequency ) )
        {
            centerFrequency.set( newCenter.getValue(), newCenter.getUnits() );
            updateReceiverBand();

            // Hold constant whichever bandwidth form the client set last
            // and derive the other one from it.
            if( clientPrefersVelocityBandwidth )
            { updateBandwidth( centerFrequency, velocityBandwidth ); }
            else { updateVelocityBandwidth( centerFrequency, bandwidth ); }

            needRecalc = true;
        }
    }

    public int getNumberOfAntennas()
    { return numberOfAntennas; }

    /**
     * Values below 2 are rejected: with one antenna n(n−1) is zero, so the noise formula divides
     * by zero and time becomes zero.
     */
    public void setNumberOfAntennas( int newCount )
    {
        if( newCount != numberOfAntennas )
        {
            if( newCount < 2 ) { throw new IllegalArgumentException( "The minimum number of antennas is 2." ); }
            numberOfAntennas = newCount;
            needRecalc = true;
        }
    }

    public int getNumberOfPolarizations()
    { return numberOfPolarizations; }

    /**
     * Only 1 or 2 are accepted, and p enters every formula linearly under the baseline count.
     */
    public void setNumberOfPolarizations( int newCount )
    {
        if( newCount != numberOfPolarizations )
        {
            if( newCount != 1 && newCount != 2 )
            {
                throw new IllegalArgumentException( "'" + newCount + "' is not a valid number of polarizations." +
                    "  Use '1' or '2'." );
            }
            numberOfPolarizations = newCount;
            needRecalc = true;
        }
    }

    public Latitude getElevation()
    { return elevation.clone(); }

    /**
     * The minimum comes from EvlaTelescopeMotionSimulator. The new value is copied into the
     * existing elevation object.
     */
    public void setElevation( Latitude newElevation )
    {
        if( !newElevation.equals( elevation ) )
        {
            if( newElevation.toAngle().compareTo( EvlaTelescopeMotionSimulator.getElevationMinimum() ) < 0 )
            {
                throw new IllegalArgumentException(
                    newElevation.toString() + " is below the minimum elevation of"
                    + " " + EvlaTelescopeMotionSimulator.getElevationMinimum().toString() );
            }

            elevation.set( newElevation.getValue(), newElevation.getUnits() );
            needRecalc = true;
        }
    }

    /**
     * Marks a recalculation even when the value is the same. Opacity reaches the results only
     * through calcExcessTsys.
     */
    public void setZenithOpacityAt22GHz( double newTau22 )
    {
        opacityTable.setZenithOpacityAt22GHz( newTau22 );
        needRecalc = true;
    }

    public double getZenithOpacityAt22GHz()
    { return opacityTable.getZenithOpacityAt22GHz(); }

    public boolean getRobustWeighting()
    { return robustWeighting; }

    /**
     * The temperature factor changes with weighting, so brightness temperature is re-derived from
     * the current rms to keep rms constant.
     */
    public void setRobustWeighting( boolean useRobust )
    {
        if( useRobust != robustWeighting )
        {
            robustWeighting = useRobust;

            // Keep the rms value constant by updating temperature here
            // and letting rms be updated in responses to the change.
            updateBrightnessTemperature( getRmsNoise() );
            needRecalc = true;
        }
    }

    /**
     * Calculate the expected estimated confusion level rms value.
     * @return estimated confusion level rms value
     */
    public FluxDensity getConfusionLevel()
    {
        double microJ = 0.0;

        // The A and B configurations report zero confusion.
        if( arrayConfiguration.equals( TelescopeConfiguration.VLA_A )
            || arrayConfiguration.equals( TelescopeConfiguration.VLA_B ) )
        {
            return new FluxDensity();
        }
        else
        {
            // For P, L, S and C the level is 89 µJy × (1.5 GHz / f)^2.7. For example, 3 GHz gives
            // 89 × 0.5^2.7 ≈ 13.7 µJy. Band 4 and X use fixed levels, and other bands give zero.
            switch( getReceiverBand() )
            {
                case EVLA_4:
                    microJ = 10.0e3;
                    break;
                case EVLA_P:
                case EVLA_L:
                case EVLA_S:
                case EVLA_C:
                    double GHz = centerFrequency.toUnits( FrequencyUnits.GIGAHERTZ ).doubleValue();
                    microJ = 89.0 * Math.pow( 1.5 / GHz, 2.7 );
                    break;
                case EVLA_X:
                    microJ = 0.89;
                    break;
                default:
                    microJ = 0.0;
            }

            // Reduce confusion by a factor of ten for VLA C configuration.
            if( arrayConfiguration.equals( TelescopeConfiguration.VLA_C ) ) { microJ *= 0.1; }
        }

        return new FluxDensity( BigDecimal.valueOf( microJ ), FluxDensityUnits.MICROJANSKY );
    }

    /**
     * The correlator efficiency consists of three parts: the first is the 
     * effect of quantizing the data to 3-bits, the second is the reduction of 
     * the signal due to transient gaps in the data, and the third is a loss of 
     * efficiency in the cross-correlation computation.
     * @return correlator efficiency
     */
    private double getCorrelatorEfficiency()
    { return 0.92; }

    /**
     * Returns a sorted copy, so later recalculations do not alter the map the caller holds.
     */
    public Map<String, Object> getDebugInformation()
    { return new TreeMap<String, Object>( debugInfo ); }

    /**
     * Recomputes only when bandwidth is the unknown; otherwise returns the stored input.
     */
    public Frequency getBandwidth()
    {
        if( needRecalc && getCalcType().equals( CalcType.BAND_WIDTH ) ) { recalculateBandwidth(); }
        return bandwidth.clone();
    }

    public LinearVelocity getVelocityBandwidth()
    {
        if( needRecalc && getCalcType().equals( CalcType.BAND_WIDTH ) ) { recalculateBandwidth(); }
        return velocityBandwidth.clone();
    }

    /**
     * Time is recomputed only when it is the unknown. The total-time getter below follows the same
     * rule.
     */
    public TimeDuration getTimeOnSource()
    {
        if( needRecalc && getCalcType().equals( CalcType.TIME_ON_SOURCE ) ) { recalculateTimeOnSource(); }
        return timeOnSource.clone();
    }

    public TimeDuration getTimeTotal()
    {
        if( needRecalc && getCalcType().equals( CalcType.TIME_ON_SOURCE ) ) { recalculateTimeOnSource(); }
        return timeWithOverhead.clone();
    }

    /**
     * Recomputing noise also refreshes brightness temperature, so both getters share the same
     * trigger.
     */
    public FluxDensity getRmsNoise()
    {
        if( needRecalc && getCalcType().equals( CalcType.NOISE ) ) { recalculateRmsNoise(); }
        return rmsNoise.clone();
    }

    public Temperature getBrightnessTemperature()
    {
        if( needRecalc && getCalcType().equals( CalcType.NOISE ) ) { recalculateRmsNoise(); }
        return brightnessTemp.clone();
    }

    /**
     * Sampler flags are updated from the new value before it is stored, velocity bandwidth is
     * derived from it, and the frequency form becomes the preferred one. Even for an unchanged
     * value, a bandwidth that was the unknown becomes an input and rms noise becomes the unknown.
     */
    public void setBandwidth( Frequency newBw )
    {
        if( !newBw.equals( bandwidth ) )
        {
            // Update Hz units
            update3BitFlags( newBw );
            bandwidth.set( newBw.getValue(), newBw.getUnits() );
            updateVelocityBandwidth( centerFrequency, bandwidth );

            // Update velocity units
            clientPrefersVelocityBandwidth = false;

            needRecalc = true;
            needHydrogenRecalc = true;
        }

        if( getCalcType().equals( CalcType.BAND_WIDTH ) )
        { setCalcType( CalcType.NOISE ); }
    }

    /**
     * The velocity is stored first, the frequency bandwidth is derived from it, and the sampler
     * flags follow the derived frequency. Hydrogen density is marked stale inside updateBandwidth.
     */
    public void setVelocityBandwidth( LinearVelocity newBw )
    {
        if( !newBw.equals( velocityBandwidth ) )
        {
            // Update velocity units
            velocityBandwidth.set( newBw.getValue(), newBw.getUnits() );
            updateBandwidth( centerFrequency, velocityBandwidth );

            // Update Hz units
            update3BitFlags( bandwidth );

            clientPrefersVelocityBandwidth = true;

            needRecalc = true;
        }

        if( getCalcType().equals( CalcType.BAND_WIDTH ) )
        { setCalcType( CalcType.NOISE ); }
    }

    public enum DigitalSamplerChoice
    {
        /** The digital samplers are chosen based on the bandwidth. */
        AUTOMATIC,

        /** The 3-bit digital samplers will be used. */
        THREE_BIT,

        /** The 8-bit digital samplers will be used. */
        EIGHT_BIT
    }

    /**
     * Returns the new state and remembers the old one. In AUTOMATIC mode only a bandwidth strictly
     * above MAX_TOTAL_BW_8_BIT selects 3-bit samplers, so a value exactly at the limit stays on
     * 8-bit.
     */
    private boolean update3BitFlags( Frequency newBw )
    {
        wasUsingThreeBit = isUsingThreeBit;
        switch( samplerChoice )
        {
            case AUTOMATIC:
                isUsingThreeBit = newBw.compareTo( MAX_TOTAL_BW_8_BIT ) > 0;
                break;
            case THREE_BIT:
                isUsingThreeBit = true;
                break;
            case EIGHT_BIT:
                isUsingThreeBit = false;
                break;
            default:
                throw new RuntimeException( "PROGRAMMER ERROR: unknown DigitizerChoice '"
                    + samplerChoice + "'." );
        }

        return isUsingThreeBit;
    }

    /**
     * A null choice is stored as AUTOMATIC. The bandwidth is read through its getter, so when it
     * is the unknown it may be recalculated first.
     */
    public void setDigitalSamplerChoice( DigitalSamplerChoice newChoice )
    {
        if( !samplerChoice.equals( newChoice ) )
        {
            samplerChoice = ( newChoice != null ? newChoice : DigitalSamplerChoice.AUTOMATIC );
            update3BitFlags( getBandwidth() );
            needRecalc = true;
        }
    }

    public DigitalSamplerChoice getDigitalSamplerChoice()
    { return samplerChoice; }

    /**
     * True when the latest flag update switched between 3-bit and 8-bit samplers.
     */
    public boolean bandwidthCrossedSamplerThreshold()
    { return isUsingThreeBit != wasUsingThreeBit; }

    public boolean isUsingEightBitSamplers()
    { return !isUsingThreeBit; }

    /**
     * Total time is re-derived through the overhead multiplier even when the value is unchanged.
     */
    public void setTimeOnSource( TimeDuration newDuration )
    {
        if( !newDuration.equals( timeOnSource ) )
        {
            timeOnSource.set( newDuration.getValue(), newDuration.getUnits() );
            needRecalc = true;
        }

        updateTimeWithOverhead( timeOnSource );

        if( getCalcType().equals( CalcType.TIME_ON_SOURCE ) )
        { setCalcType( CalcType.NOISE ); }
    }

    /**
     * On-source time is total time divided by the overhead multiplier. For example, 5400 s at
     * factor 1.5 gives 3600 s.
     */
    public void setTimeTotal( TimeDuration newDuration )
    {
        // if the input value is different than the backing store, set the member
        if( !newDuration.equals( timeWithOverhead ) )
        {
            timeWithOverhead.set(
                newDuration.getValue(),
                newDuration.getUnits() );

            needRecalc = true;
        }

        updateTimeOnSource( timeWithOverhead );

        if( getCalcType().equals( CalcType.TIME_ON_SOURCE ) )
        { setCalcType( CalcType.NOISE ); }
    }

    /**
     * Clamps the value to just above confusion: 0.5 µJy in D at X band, where confusion is 0.89
     * µJy, becomes 0.89 µJy + 1 fJy. Unlike other setters it always marks a recalculation, and
     * configuration and band changes reuse it to re-derive brightness temperature.
     */
    public void setRmsNoise( FluxDensity newFlux )
    {
        FluxDensity confusion = getConfusionLevel();

        // Must be greater than the confusion level to be physical.
        if( newFlux.compareTo( confusion ) <= 0 )
        { newFlux = confusion.add( EPSILON_FLUX ); }

        rmsNoise.set( newFlux.getValue(), newFlux.getUnits() );
        needRecalc = true;

        updateBrightnessTemperature( rmsNoise );

        if( getCalcType().equals( CalcType.NOISE ) )
        { setCalcType( CalcType.TIME_ON_SOURCE ); }
    }

    /**
     * The rms noise is derived from the new temperature. It may be clamped above confusion, which
     * also rewrites the temperature.
     */
    public void setBrightnessTemperature( Temperature newTemp )
    {
        if( !newTemp.equals( brightnessTemp ) )
        {
            brightnessTemp.set( newTemp.getValue(), newTemp.getUnits() );
            needRecalc = true;
            needHydrogenRecalc = true;

            // Keep the rms noise consistent with the new temperature.
            updateRmsNoise( brightnessTemp );
        }

        if( getCalcType().equals( CalcType.NOISE ) )
        { setCalcType( CalcType.TIME_ON_SOURCE ); }
    }

    /**
     * Brings brightness temperature and bandwidth up to date first: NOISE recomputes rms and with
     * it the temperature, and BAND_WIDTH recomputes bandwidth. Under TIME_ON_SOURCE both are
     * already inputs.
     */
    public BigDecimal getHydrogenColumnDensity()
    {
        // Calculate dependencies for Hz and velocity values.
        if( needRecalc )
        {
            if( getCalcType().equals( CalcType.NOISE ) )
            { recalculateRmsNoise(); }
            else if( getCalcType().equals( CalcType.BAND_WIDTH ) )
            { recalculateBandwidth(); }
        }
        if( needHydrogenRecalc ) { updateHydrogenColumnDensity(); }
        return hydrogenColumnDensity;
    }

    /**
     * Example: 2 K over 1e6 Hz gives 3.848e14 × 2 × 1e6 = 7.696e20.
     */
    private void updateHydrogenColumnDensity()
    {
        BigDecimal kelvin = brightnessTemp.toUnits( TemperatureUnits.KELVIN );
        BigDecimal hertz = bandwidth.toUnits( FrequencyUnits.HERTZ );
        BigDecimal constant = new BigDecimal( "3.848e14" );
        hydrogenColumnDensity = constant.multiply( kelvin ).multiply( hertz );
        needHydrogenRecalc = false;
    }

    public enum CalcType
    {
        NOISE, TIME_ON_SOURCE, BAND_WIDTH
    }

    /**
     * Noise in mJy is 1000 × SEFD / (√(n(n−1)·p·t·bw) × 0.92), then the penalties apply. For
     * example, 25 antennas, 2 polarizations, 3600 s and 1e9 Hz give √(4.32e15) ≈ 6.57e7, times
     * 0.92 ≈ 6.05e7, so an SEFD of 300 Jy yields about 0.00496 mJy. The bandwidth and time getters
     * do not recompute while rms is the unknown.
     */
    private void recalculateRmsNoise()
    {
        debugInfo.clear();
        debugInfo.put( "overheadFactor", getOverheadFactor() );

        double sefd = calcSefd();

        int n = getNumberOfAntennas();
        int p = getNumberOfPolarizations();
        double bw = getBandwidth().toUnits( FrequencyUnits.HERTZ ).doubleValue();
        double tInt = getTimeOnSource().toUnits( TimeUnits.SECOND ).doubleValue();
        double effC = getCorrelatorEfficiency();

        // ( n * (n-1) * p * tInt * bw )    (collection related terms)
        double denominator = n * ( n - 1 ) * p * tInt * bw;

        denominator = Math.sqrt( denominator ) * effC;

        // Do the division.  Multiply by 1000 to go from Jy to mJy.
        double baseNoise = 1000.0 * sefd / denominator;

        // adjust for weighting, etc.
        if( robustWeighting ) { baseNoise *= WEIGHTING_PENALTY; }
        if( isUsingThreeBit ) { baseNoise *= THREE_BIT_PENALTY; }

        // Add confusion noise.
        double confusion = getConfusionLevel().toUnits( FluxDensityUnits.MILLIJANSKY ).doubleValue();
        double noise = baseNoise;
        // This is a quadrature sum: a base of 3 and confusion of 4 give 5. Zero confusion in A and
        // B skips it.
        if( confusion > 0.0 )
        { noise = Math.sqrt( baseNoise * baseNoise + confusion * confusion ); }

        // Set/update values.
        rmsNoise.set( BigDecimal.valueOf( noise ), FluxDensityUnits.MILLIJANSKY );
        // Keeps brightness temperature consistent with the newly computed rms.
        updateBrightnessTemperature( rmsNoise );
        needRecalc = false;
    }

    /**
     * Reverses updateBrightnessTemperature, turning kelvin divided by the configuration factor
     * into mJy. A result at or below confusion is clamped and the temperature is recomputed from
     * the clamped noise, so the stored temperature can differ from the one the client set.
     */
    private void updateRmsNoise( Temperature brightnessTemp )
    {
        BigDecimal bt = brightnessTemp.toUnits( TemperatureUnits.KELVIN );
        BigDecimal factor = getTemperatureFactor( getArrayConfiguration() );
        BigDecimal mJyNoise = bt.divide( factor, MathUtil.MC_FINAL_CALC );
        FluxDensity newNoise = new FluxDensity( mJyNoise, FluxDensityUnits.MILLIJANSKY );
        FluxDensity confusion = getConfusionLevel();

        if( newNoise.compareTo( confusion ) <= 0 )
        {
            newNoise = confusion.add( EPSILON_FLUX );
            updateBrightnessTemperature( newNoise );
        }

        rmsNoise.set( newNoise.getValue(), newNoise.getUnits() );
    }

    /**
     * Example: 0.1 mJy in D with robust weighting gives 0.1 × 0.3136 = 0.03136 K. Hydrogen density
     * is marked stale because it depends on this temperature.
     */
    private void updateBrightnessTemperature( FluxDensity noise )
    {
        BigDecimal mJyNoise = noise.toUnits( FluxDensityUnits.MILLIJANSKY );
        BigDecimal factor = getTemperatureFactor( getArrayConfiguration() );
        BigDecimal bt = mJyNoise.multiply( factor );
        brightnessTemp.set( bt, TemperatureUnits.KELVIN );

        needHydrogenRecalc = true;
    }

    /**
     * Solves the noise equation for time: t = calcNumerator / (n(n−1)·p·bw·0.92²), with the
     * penalties squared. For example, a numerator of 3.6e15 with 1200 × 1e9 Hz × 0.8464 gives
     * about 3544 s before penalties.
     */
    private void recalculateTimeOnSource()
    {
        debugInfo.clear();
        debugInfo.put( "overheadFactor", getOverheadFactor() );

        double numerator = calcNumerator();

        int n = getNumberOfAntennas();
        int p = getNumberOfPolarizations();
        double bw = getBandwidth().toUnits( FrequencyUnits.HERTZ ).doubleValue();
        double effC = getCorrelatorEfficiency();

        double denominator = n * ( n - 1 ) * p * bw * effC * effC;

        // Update time.
        double seconds = numerator / denominator;

        // Adjust for robust weighting and three bit samplers, if necessary.
        if( robustWeighting ) { seconds *= ( WEIGHTING_PENALTY * WEIGHTING_PENALTY ); }
        if( isUsingThreeBit ) { seconds *= ( THREE_BIT_PENALTY * THREE_BIT_PENALTY ); }

        // Total time follows from the new on-source time.
        timeOnSource.set( BigDecimal.valueOf( seconds ), TimeUnits.SECOND );
        updateTimeWithOverhead( timeOnSource );
        needRecalc = false;
    }

    private void updateTimeOnSource( TimeDuration grossTime )
    {
        TimeDuration netTime = timeOnSource.set( grossTime );
        netTime.divideBy( getOverheadMultiplier() );
    }

    /**
     * Gross time is net time times the overhead multiplier, for example 3600 s at 1.5 gives 5400
     * s.
     */
    private void updateTimeWithOverhead( TimeDuration netTime )
    {
        TimeDuration grossTime = timeWithOverhead.set( netTime );
        grossTime.multiplyBy( getOverheadMultiplier() );
    }

    /**
     * Solves the noise equation for bandwidth. The sampler choice depends on the bandwidth itself,
     * and SEFD averages its tables over the band, so each pass starts from the previous result.
     */
    private void recalculateBandwidth()
    {
        debugInfo.clear();
        debugInfo.put( "overheadFactor", getOverheadFactor() );

        // Iteratively determine the bandwidth since three vs. eight-bit samplers can cause the numbers to bounce
        // back and forth.
        int iteration = 0;
        // prevBwHz starts at −2, so a positive stored bandwidth differs by more than 1 Hz and at
        // least one pass runs.
        double prevBwHz = -2.0, currBwHz = bandwidth.toUnits( FrequencyUnits.HERTZ ).doubleValue();
        while( Math.abs( prevBwHz - currBwHz ) > 1.0 )
        {
            // After 100 passes the loop stops even if it has not converged, and the last value is
            // kept.
            if( ++iteration > 100 ) { break; }
            prevBwHz = currBwHz;

            double numerator = calcNumerator();

            int n = getNumberOfAntennas();
            int p = getNumberOfPolarizations();
            double tInt = getTimeOnSource().toUnits( TimeUnits.SECOND ).doubleValue();
            double effC = getCorrelatorEfficiency();
            double denominator = n * (n - 1) * p * tInt * effC * effC;
            double hertz = numerator / denominator;

            if( robustWeighting ) { hertz = WEIGHTING_PENALTY * WEIGHTING_PENALTY * hertz; }

            // Now, check the 3-bit/8-bit situation.
            bandwidth.set( BigDecimal.valueOf( hertz ), FrequencyUnits.HERTZ );
            // The sampler flag is decided on the unpenalized width; with 3-bit samplers the width
            // then grows by 1.15² = 1.3225.
            if( update3BitFlags( bandwidth ) )
            {
                hertz = ( THREE_BIT_PENALTY * THREE_BIT_PENALTY ) * hertz;
                bandwidth.set( BigDecimal.valueOf( hertz ), FrequencyUnits.HERTZ );
            }

            currBwHz = bandwidth.toUnits( FrequencyUnits.HERTZ ).doubleValue();
        }

        // Velocity bandwidth follows the solved frequency bandwidth, and hydrogen density is
        // marked stale.
        updateVelocityBandwidth( centerFrequency, bandwidth );

        needRecalc = false;
        needHydrogenRecalc = true;
    }

    /**
     * Replaces the bandwidth object instead of setting it in place.
     */
    private void updateBandwidth( Frequency center, LinearVelocity vBw )
    {
        // diffFreq = (-1) * deltaV * centerF / c
        bandwidth = VelocityConvention.RADIO.getApproximateBandwidth( center, vBw );
        needHydrogenRecalc = true;
    }

    /**
     * Builds a frequency range of the given width around the center and converts it with the radio
     * convention.
     */
    private void updateVelocityBandwidth( Frequency center, Frequency width )
    {
        // deltaV = (-1) * diffFreq * c / centerF
        FrequencyRange skyRange = new FrequencyRange( center ).changeWidthTo( width );
        velocityBandwidth = VelocityConvention.RADIO.getApproximateVelocityCoverage( skyRange );
    }

    /**
     * Returns (1000·SEFD)² over the noise variance left after removing confusion. For example,
     * SEFD 300 Jy and rms 0.005 mJy with no confusion give 9e10 / 2.5e-5 = 3.6e15. setRmsNoise
     * keeps rms above confusion, so the difference stays positive for values set there.
     */
    private double calcNumerator()
    {
        double sefd = calcSefd() * 1000;

        // This is the rms noise on the sky, not Tsys; the confusion part is removed from it.
        double totalNoise = getRmsNoise().toUnits( FluxDensityUnits.MILLIJANSKY ).doubleValue();
        double confusion = getConfusionLevel().toUnits( FluxDensityUnits.MILLIJANSKY ).doubleValue();
        double baseNoiseSquared = totalNoise * totalNoise - confusion * confusion;

        return ( sefd * sefd ) / baseNoiseSquared;
    }

    /**
     * The factors are in K per mJy, in the order A, B, C, D as listed in TEMPERATURE_CFG_FACTORS.
     */
    private BigDecimal getTemperatureFactor( TelescopeConfiguration cfg )
    {
        int index = -1;
        switch( cfg )
        {
            case VLA_A:
                index = 0;
                break;
            case VLA_B:
                index = 1;
                break;
            case VLA_C:
                index = 2;
                break;
            case VLA_D:
                index = 3;
                break;
            default:
                throw new RuntimeException( "PROGRAMMER ERROR: Did not expect array configuration '"
                    + cfg + "' in getTemperatureFactor(cfg)." );
        }

        BigDecimal factor = TEMPERATURE_CFG_FACTORS[ index ];
        if( robustWeighting ) { factor = factor.multiply( TEMPERATURE_WEIGHTING_FACTOR ); }
        return factor;
    }

    /**
     * Default nominal antenna efficiencies for each band, used when none were loaded.
     * 
     * @param band the receiver band
     * @return the default antenna efficiency for the band
     */
    private double getDefaultAntennaEfficiency( ReceiverBand band )
    {
        // Used by calcSefd when no loaded efficiency table exists for the band.
        double efficiency = 0.0;

        switch( band )
        {
            case EVLA_4:
                efficiency = 0.15;
                break;
            case EVLA_P:
                efficiency = 0.40;
                break;
            case EVLA_L:
                efficiency = 0.55;
                break;
            case EVLA_S:
                efficiency = 0.60;
                break;
            case EVLA_C:
                efficiency = 0.69;
                break;
            case EVLA_X:
                efficiency = 0.63;
                break;
            case EVLA_Ku:
                efficiency = 0.58;
                break;
            case EVLA_K:
                efficiency = 0.40;
                break;
            case EVLA_Ka:
                efficiency = 0.37;
                break;
            case EVLA_Q:
                efficiency = 0.35;
                break;
            default:
                throw new RuntimeException( "Unexpected band '"
                    + band + "' found in getAntennaEfficiency(band)." );
        }

        return efficiency;
    }

    private double getDefaultSystemTemperature( ReceiverBand band )
    {
        // Used by calcSefd, together with the default efficiencies, when no loaded table exists
        // for the band.
        double temperature = 0.0;

        switch( band )
        {
            case EVLA_4:
                temperature = 5500.0;
                break;
            case EVLA_P:
                temperature = 165.0;
                break;
            case EVLA_L:
                temperature = 35.0;
                break;
            case EVLA_S:
                temperature = 35.0;
                break;
            case EVLA_C:
                temperature = 45.0;
                break;
            case EVLA_X:
                temperature = 35.0;
                break;
            case EVLA_Ku:
                temperature = 120.0;
                break;
            case EVLA_K:
                temperature = 65.0;
                break;
            case EVLA_Ka:
                temperature = 80.0;
                break;
            case EVLA_Q:
                temperature = 80.0;
                break;
            default:
                throw new RuntimeException( "Unexpected band '"
                    + band + "' found in getDefaultSystemTemperature(band)." );
        }

        return temperature;
    }

    /**
     * Gets the system equivalent flux density (SEFD) for the given frequency range.
     * 
     * @return system equivalent flux density (SEFD) in janskys
     */
    private double calcSefd()
    {
        // SEFD = 5.62 × (Tsys + excess) / efficiency. For example, a 35 K base, 7 K excess and
        // efficiency 0.63 give 5.62 × 42 / 0.63 ≈ 374.7 Jy.
        double sefd = 0.0;

        // Ensure values loaded only on first (or first after instantiation) execution.
        if( !sefdsWereLoaded ) { loadSefds(); }

        ReceiverBand band = getReceiverBand();
        double antennaEfficiency = 1.0;
        double baseSysTemp = 0.0;

        // Loaded tables are used only when one exists for the band; otherwise both values fall
        // back to the defaults.
        if( sefdsWereLoaded && sefdLoader.getSystemTemps( band ) != null )
        {
            // Get calculator for the appropriate band.
            LinearInterpolator tSysCalcr = sefdLoader.getSystemTemps( band );
            LinearInterpolator antEffCalcr = sefdLoader.getAntennaApEffs( band );

            // Calculate values.
            baseSysTemp = getValue( tSysCalcr );
            antennaEfficiency = getValue( antEffCalcr );
        }
        else
        {
            // Fall back to the default values for the band.
            baseSysTemp = getDefaultSystemTemperature( band );
            antennaEfficiency = getDefaultAntennaEfficiency( band );
        }

        double excessSysTemp = calcExcessTsys();
        sefd = SEFD_CONST * ( baseSysTemp + excessSysTemp ) / antennaEfficiency;

        debugInfo.put( "confusion", getConfusionLevel().toString() );
        debugInfo.put( "sysTempBase", baseSysTemp );
        debugInfo.put( "sysTempExcess", excessSysTemp );
        debugInfo.put( "antennaEfficiency", antennaEfficiency );
        debugInfo.put( "sefd", sefd );

        return sefd;
    }

    private double calcExcessTsys()
    {
        // Models extra atmospheric emission as 270 K × (e^−τ − e^−τ·sec z), with z = 90 −
        // elevation, so it is zero at zenith where sec z = 1. P band skips it. For example,
        // elevation 40 gives sec 50 ≈ 1.556, and τ 0.05 gives 270 × (0.9512 − 0.9251) ≈ 7.0 K.
        if( getReceiverBand().equals( ReceiverBand.EVLA_P ) ) { return 0.0; }

        Latitude zenithLatitude = ZENITH.clone().subtract( (EquatorialArc) elevation );

        // At zero elevation the secant is taken as infinite.
        double secantZ = Double.POSITIVE_INFINITY;
        // With the infinite secant at zero elevation, the second exponential becomes 0 and the
        // excess is 270·e^−τ.
        if( elevation.getValue().compareTo( BigDecimal.ZERO ) != 0 )
        {
            secantZ = zenithLatitude.toAngle().secant();
        }

        double tau = opacityTable.getOpacity( centerFrequency );

        double excessTsys = 270.0 * ( Math.exp( -tau ) - Math.exp( -tau * secantZ ) );

        debugInfo.put( "zenithAngle", zenithLatitude.toUnits( ArcUnits.DEGREE ).doubleValue() );
        debugInfo.put( "zenithSecant", secantZ );
        debugInfo.put( "opacity", tau );

        return excessTsys;
    }

    /**
     * The resource name is resolved relative to this class. Any exception, including a missing
     * resource, logs a warning and leaves the flag false.
     */
    private void loadSefds()
    {
        final String SEFD_FILE_NAME = "sefds.xml";
        try
        {
            sefdLoader.loadFrom( getClass().getResource( SEFD_FILE_NAME ) );
            sefdsWereLoaded = true;
        }
        catch( Exception ex )
        {
            LOG.warn( "Unable to load Tsys values from " + SEFD_FILE_NAME
                + ".  Will use defaults for each band.", ex );
        }
    }

    /**
     * A failed load leaves the flag false, so the next updateOverheadFactor call tries again.
     */
    private void loadOverheads()
    {
        final String OVERHEAD_FILE_NAME = "expCalcOverheads.xml";
        try
        {
            overheadLoader.loadFrom( getClass().getResource( OVERHEAD_FILE_NAME ) );
            overheadsWereLoaded = true;
        }
        catch( Exception ex )
        {
            LOG.warn( "Unable to load overhead values from " + OVERHEAD_FILE_NAME
                + ".  Will zero for each band/cfg combination.", ex );
        }
    }

    /**
     * Looks up the factor for the current configuration and band, then re-derives total time from
     * on-source time. On-source time is therefore held across band and configuration changes.
     */
    private BigDecimal updateOverheadFactor()
    {
        // Ensure values loaded only on first (or first after instantiation) execution.
        if( !overheadsWereLoaded ) { loadOverheads(); }
        overheadFactor = overheadLoader.getOverheadFactor( getArrayConfiguration(), getReceiverBand() );
        updateTimeWithOverhead( timeOnSource );

        return overheadFactor;
    }

    /**
     * Reports the effective multiplier, which is 1 when no factor was found.
     */
    public double getOverheadFactor()
    { return getOverheadMultiplier().doubleValue(); }

    private BigDecimal getOverheadMultiplier()
    { return overheadFactor.signum() == 0 ? BigDecimal.ONE : overheadFactor; }

    /**
     * Averages the table over the observed band in MHz: a center of 8396 MHz with 256 MHz
     * bandwidth averages from 8268 to 8524 MHz. The bandwidth field is read directly, so no
     * recalculation is triggered during the bandwidth solve.
     */
    private double getValue( LinearInterpolator table )
    {
        double clientCenterMHz = this.getCenterFrequency().toUnits( FrequencyUnits.MEGAHERTZ ).doubleValue();
        double clientHalfBwMHz = this.bandwidth.toUnits( FrequencyUnits.MEGAHERTZ ).doubleValue() / 2.0;
        return table.getWeightedAverageOver( ( clientCenterMHz - clientHalfBwMHz ), ( clientCenterMHz + clientHalfBwMHz ) );
    }

    /**
     * Folds inputs and results into a long with multiplier 17 from seed 37, and overflow wraps
     * silently. The values are read through getters, so a pending recalculation of the current
     * unknown runs first.
     */
    public long calculatePartialHashCode()
    {
        long hash = 37;
        final long c = 17;

        hash = c * hash + getArrayConfiguration().hashCode();
        hash = c * hash + getBandwidth().hashCode();
        hash = c * hash + getBrightnessTemperature().hashCode();
        hash = c * hash + getCalcType().hashCode();
        hash = c * hash + getCenterFrequency().hashCode();
        hash = c * hash + getDigitalSamplerChoice().hashCode();
        hash = c * hash + getElevation().hashCode();
        hash = c * hash + getNumberOfAntennas();
        hash = c * hash + getNumberOfPolarizations();
        hash = c * hash + getRmsNoise().hashCode();
        hash = c * hash + ( new Boolean( getRobustWeighting() ) ).hashCode();
        hash = c * hash + getTimeOnSource().hashCode();
        hash = c * hash + getTimeTotal().hashCode();
        hash = c * hash + getVelocityBandwidth().hashCode();
        hash = c * hash + ( new Double( getZenithOpacityAt22GHz() ) ).hashCode();
        hash = c * hash + ( new Boolean( isUsingEightBitSamplers() ) ).hashCode();
        hash = c * hash + ( new Boolean( isUsingHigherReceiverBand() ) ).hashCode();

        return hash;
    }
}
