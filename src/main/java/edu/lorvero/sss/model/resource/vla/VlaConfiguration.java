/*
 * Holds one VLA correlator setup: a central frequency for each IF pair (A/C and B/D), with a flag
 * saying whether it is already a sky frequency; a bandwidth code for each of IFs A to D; a
 * correlator mode; a set of spectral processing options; and an integration time snapped to a
 * fixed list. Both constructors seed defaults through initOldStyleVars, and setAll or the single
 * setters then replace them, with null arguments rejected. The getters derive bandwidths,
 * frequency ranges and, in calcLoIfSetupParams, the LO/IF setup strings from these fields.
 * cloneBackend, equals and hashCode all work over the same fields.
 */
package edu.lorvero.sss.model.resource.vla;

import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.DopplerTracker;
import edu.lorvero.sss.electronics.DigitalSignal;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.model.resource.AntennaElectronics;
import edu.lorvero.sss.model.resource.CorrelatorConfiguration;
import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.ResourceSpecification;
import edu.lorvero.sss.util.StringUtil;

import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With FIELD access, JAXB reads and writes the fields directly, so an object built from XML skips
 * the null checks in the setters and the snapping in setIntegrationTime.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VlaConfiguration extends CorrelatorConfiguration
{
    /**
     * One shared StringUtil does the number formatting in calcLoIfSetupParams and the joining and
     * splitting in the persistence helpers.
     */
    private static final StringUtil sUtil = StringUtil.getInstance();

    ///////////////////////////////////////////////////////////////////////////
    // DATA MEMBERS
    private Frequency centralFrequencyAC;
    private Frequency centralFrequencyBD;
    /**
     * When false, getCentralSkyFrequency treats the stored value as a rest frequency and
     * Doppler-shifts it if it is given a tracker.
     */
    private boolean centralFrequencyACIsSkyFrequency;
    private boolean centralFrequencyBDIsSkyFrequency;
    /**
     * Only ever holds one of the INT_TIMES values when set through setIntegrationTime.
     */
    private BigDecimal integrationTimeInSeconds;
    /**
     * Decides whether getBandwidth uses the continuum or the spectral-line bandwidth, and which IF
     * pairs calcLoIfSetupParams treats as in use.
     */
    private CorrelatorMode correlatorMode;
    /**
     * One code per IF; setBandwidthCodes(ifsAC, ifsBD) keeps A equal to C and B equal to D, but
     * setBandwidthCode can set a single IF on its own.
     */
    private BandwidthCode bwCodeIfA;
    private BandwidthCode bwCodeIfB;
    private BandwidthCode bwCodeIfC;
    private BandwidthCode bwCodeIfD;

    ///////////////////////////////////////////////////////////////////////////
    // CTORS
    public VlaConfiguration(AntennaElectronics signalSrc)
    {
        super(signalSrc);
        // Runs after super(signalSrc) so that initOldStyleVars can read the signal source's active
        // receivers.
        initOldStyleVars();
    }

    /**
     * JAXB can instantiate through a private no-argument constructor; defaults are seeded here
     * before the fields are filled from XML.
     */
    private VlaConfiguration()
    {
        initOldStyleVars();
    }

    ///////////////////////////////////////////////////////////////////////////
    // IMPLEMENTATION
    @Override
    public CorrelatorName getName()
    {
        return CorrelatorName.VLA;
    }

    @Override
    protected VlaBasebandPair makeBasebandFrom(DigitalSignal ds)
    {
        return null;
    }

    /**
     * Builds a pair only when both signals are non-null, and otherwise returns null; a new pair is
     * given this configuration as its container.
     */
    @Override
    protected VlaBasebandPair makeBasebandFrom(DigitalSignal ds1,
                                               DigitalSignal ds2)
    {
        VlaBasebandPair newBbp = null;
        if (ds1 != null && ds2 != null) {
            newBbp = new VlaBasebandPair(ds1, ds2);
        }
        if (newBbp != null) {
            newBbp.setContainer(this);
        }
        return newBbp;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
    }

    @Override
    public void configureFrom(ResourceSpecification scienceView)
    {
        throw new UnsupportedOperationException("not yet programmed");
    }

    ///////////////////////////////////////////////////////////////////////////
    // OLD STYLE

    // Persisted as a whitespace-separated list of ProcessingType names.
    @XmlList
    private Set<ProcessingType> spectralProcessing =
            new HashSet<ProcessingType>();

    /**
     * Seeds every field with a default; both constructors call it, so each field is non-null once
     * construction ends.
     */
    private void initOldStyleVars()
    {
        // Start the central frequency at the center of the nominal range
        // of the first active receiver, if there is one.
        AntennaElectronics src = getSignalSource();
        if (src != null) {
            Set<ReceiverBand> bands = src.getActiveReceivers();
            if (! bands.isEmpty()) {
                ReceiverBand rcvr = bands.iterator().next();
                FrequencyRange nominal = rcvr.getNominalRange();
                Frequency center = nominal.getCenterFrequency();
                centralFrequencyAC = center;
            }
        }
        // Covers a missing signal source and an empty receiver set, where A/C gets a
        // default-constructed Frequency.
        if (centralFrequencyAC == null) {
            centralFrequencyAC = new Frequency();
        }
        // B/D starts at the same frequency as A/C, and both are flagged as sky frequencies.
        centralFrequencyBD = centralFrequencyAC.clone();
        centralFrequencyACIsSkyFrequency = true;
        centralFrequencyBDIsSkyFrequency = true;

        correlatorMode = CorrelatorMode.CONTINUUM;
        bwCodeIfA = BandwidthCode.ZERO;
        bwCodeIfB = BandwidthCode.ZERO;
        bwCodeIfC = BandwidthCode.ZERO;
        bwCodeIfD = BandwidthCode.ZERO;
        // Replaces the set made by the field initializer, so a configuration starts with no
        // spectral processing options.
        spectralProcessing = new HashSet<ProcessingType>();
        // Goes through the snapping logic: 3.3 lies between 10/3 and 5/3 and is nearer 10/3, so
        // the stored time is 10/3 s, not 3.3.
        setIntegrationTime(new BigDecimal("3.3"));
    }

    /**
     * Sets the central frequencies, bandwidth codes, correlator mode,
     * spectral processing options and integration time in one call.
     * The central frequencies are taken as sky frequencies.
     */
    public void setAll(Frequency centFreqAC,
                       Frequency centFreqBD,
                       BandwidthCode bwAC,
                       BandwidthCode bwBD,
                       CorrelatorMode corrMode,
                       Set<ProcessingType> processingOptions,
                       BigDecimal integrationSeconds)
    {
        // Each setter checks its own argument, so a null bandwidth code, mode or integration time
        // throws IllegalArgumentException after the earlier settings have already been changed; a
        // null processing set does not throw and becomes an empty set.
        setCentralFrequency(IFPair.AC, centFreqAC);
        setCentralFrequency(IFPair.BD, centFreqBD);
        setBandwidthCodes(bwAC, bwBD);
        setCorrelatorMode(corrMode);
        setSpectralProcessing(processingOptions);
        setIntegrationTime(integrationSeconds);
    }

    /**
     * Sets the central frequency of the given IF pair.  A sky frequency is
     * used as is; otherwise {@link #getCentralSkyFrequency} applies a
     * Doppler shift to it when a tracker is supplied.
     */
    public void setCentralFrequency(IFPair ifPair,
                                    Frequency central,
                                    boolean isSkyFrequency)
    {
        // Both arguments are checked before any field changes, so a rejected call leaves the
        // pair's frequency and flag as they were.
        if (central == null) {
            String msg = "Cannot set NULL central frequency.";
            throw new IllegalArgumentException(msg);
        }
        if (ifPair == null) {
            String msg = "Cannot use NULL ifPair to set central frequency.";
            throw new IllegalArgumentException(msg);
        }
        if (ifPair.equals(IFPair.AC)) {
            // Stores a clone rather than the caller's object, and sets the frequency and its sky
            // flag together.
            centralFrequencyAC = central.clone();
            centralFrequencyACIsSkyFrequency = isSkyFrequency;
        } else if (ifPair.equals(IFPair.BD)) {
            centralFrequencyBD = central.clone();
            centralFrequencyBDIsSkyFrequency = isSkyFrequency;
        } else {
            String msg = "PROGRAMMER ERROR: did not expect ifPair = " + ifPair;
            throw new RuntimeException(msg);
        }
    }

    /**
     * By default, the frequency will be set as a sky frequency.
     *
     * @see #setCentralFrequency(edu.lorvero.sss.model.resource.vla.IFPair, edu.lorvero.sss.measure.Frequency, boolean)
     */
    public void setCentralFrequency(IFPair ifPair, Frequency central)
    {
        setCentralFrequency(ifPair, central, true);
    }

    /**
     * Tells whether the central frequency of the given IF pair was set as a
     * sky frequency.
     *
     * @see #setCentralFrequency(IFPair, Frequency, boolean)
     */
    public boolean isSkyFrequency(IFPair ifPair)
    {
        // Unlike the setter and getCentralFrequency, there is no explicit null check here; a null
        // ifPair throws NullPointerException from the equals call.
        boolean rv = false;
        if (ifPair.equals(IFPair.AC)) {
            rv = centralFrequencyACIsSkyFrequency;
        } else if (ifPair.equals(IFPair.BD)) {
            rv = centralFrequencyBDIsSkyFrequency;
        } else {
            String msg = "PROGRAMMER ERROR: did not expect ifPair = " + ifPair;
            throw new RuntimeException(msg);
        }
        return rv;
    }

    public Frequency getCentralFrequency(IFPair ifPair)
    {
        if (ifPair == null) {
            String msg = "Cannot use NULL ifPair to fetch central frequency.";
            throw new IllegalArgumentException(msg);
        }
        // Returns a clone, so callers such as calcLoIfSetupParams can change the result without
        // touching the stored value.
        Frequency rv = null;
        if (ifPair.equals(IFPair.AC)) {
            rv = centralFrequencyAC.clone();
        } else if (ifPair.equals(IFPair.BD)) {
            rv = centralFrequencyBD.clone();
        } else {
            String msg = "PROGRAMMER ERROR: did not expect ifPair = " + ifPair;
            throw new RuntimeException(msg);
        }
        return rv;
    }


    /**
     * Returns the central frequency of the given IF pair as a sky frequency.
     * If it was not set as a sky frequency and a tracker is given, it is
     * shifted by the tracker for the given time (now, if none is given).
     */
    public Frequency getCentralSkyFrequency(IFPair ifPair,
                                            DopplerTracker dt,
                                            Date dateTime)
            throws CoordinateConversionException
    {
        // A shift happens only when a tracker is given and the pair was set as a non-sky
        // frequency; without a tracker a rest frequency comes back unshifted, and a missing date
        // means the current time.
        Frequency centerFreq = getCentralFrequency(ifPair);
        if (dt != null && ! isSkyFrequency(ifPair)) {
            if (dateTime == null) {
                dateTime = new Date();
            }
            centerFreq = dt.calculateShiftedFrequency(centerFreq, dateTime);
        }
        return centerFreq;
    }


    /**
     * @param ifPair  the IF pair whose first IF code selects the bandwidth
     *                code
     *
     * @return the bandwidth of that code for the current correlator mode.
     */
    public Frequency getBandwidth(IFPair ifPair)
    {
        // Only the first IF code of the pair selects the bandwidth code, so the code of the pair's
        // other IF is not read here.
        final List<IFCode> ifCodes = ifPair.getIfCodes();
        BandwidthCode bwCode = getBandwidthCode(ifCodes.get(0));

        // A correlator mode with no corresponding IF mode means continuum; any other mode gives
        // the spectral-line bandwidth, which also depends on the processing options.
        IFMode ifMode = correlatorMode.getCorrespondingIFMode();
        return (ifMode == null)
               ? bwCode.getBandwidthForContinuum()
               : bwCode.getBandwidthForSpectralLine(ifMode,
                                                    spectralProcessing);
    }

    /**
     * @see BandwidthCode#getBandwidthNominal()
     *
     * @return the bandwidth given the IF code only
     */
    public Frequency getBandwidthNominal(IFPair ifPair)
    {
        // Unlike getBandwidth, this ignores the correlator mode and the processing options;
        // calcLoIfSetupParams uses it for half bandwidths.
        final List<IFCode> ifCodes = ifPair.getIfCodes();
        BandwidthCode bwCode = getBandwidthCode(ifCodes.get(0));
        return bwCode.getBandwidthNominal();
    }

    public FrequencyRange getFrequencyRange(IFPair ifPair)
    {
        // The range is centred on the stored central frequency, whether or not it is a sky
        // frequency, and is as wide as the mode-dependent bandwidth.
        Frequency c = getCentralFrequency(ifPair).normalize();
        Frequency w = getBandwidth(ifPair);
        return new FrequencyRange().setCenterAndWidth(c, w);
    }

    ///////////////////////////////////////////////////////////////////////////
    // INTEGRATION TIME

    private static final List<String> RCVR_IF_PAIR_ADD =
            new ArrayList<String>();

    static {
        RCVR_IF_PAIR_ADD.add(ReceiverBand.EVLA_X.name() + "." +
                             IFPair.AC.name());
        RCVR_IF_PAIR_ADD.add(ReceiverBand.EVLA_X.name() + "." +
                             IFPair.BD.name());

        RCVR_IF_PAIR_ADD.add(ReceiverBand.EVLA_K.name() + "." +
                             IFPair.BD.name());

        RCVR_IF_PAIR_ADD.add(ReceiverBand.EVLA_Ka.name() + "." +
                             IFPair.BD.name());

        RCVR_IF_PAIR_ADD.add(ReceiverBand.EVLA_Q.name() + "." +
                             IFPair.BD.name());
    }

    /**
     * setIntegrationTime relies on the descending order: 10, 25/3, 20/3, 5, 10/3, 5/3, 2.5/3 and
     * 1.25/3 seconds, the divisions done at DECIMAL128 precision.
     */
    private static final List<BigDecimal> INT_TIMES =
            new ArrayList<BigDecimal>();
    private static final BigDecimal DIVISOR = new BigDecimal("3.0");

    static {
        // Valid integration times in seconds, from longest to shortest.
        INT_TIMES.add(new BigDecimal("10.0"));
        INT_TIMES.add(new BigDecimal("25.0").divide(DIVISOR, MathContext.DECIMAL128));
        INT_TIMES.add(new BigDecimal("20.0").divide(DIVISOR, MathContext.DECIMAL128));
        INT_TIMES.add(new BigDecimal("5.0"));
        INT_TIMES.add(new BigDecimal("10.0").divide(DIVISOR, MathContext.DECIMAL128));
        INT_TIMES.add(new BigDecimal("5.0").divide(DIVISOR, MathContext.DECIMAL128));
        INT_TIMES.add(new BigDecimal("2.5").divide(DIVISOR, MathContext.DECIMAL128));
        INT_TIMES.add(new BigDecimal("1.25").divide(DIVISOR, MathContext.DECIMAL128));
    }

    /**
     * Takes the receiver band and the edge frequencies of the pairs in use, then picks the T303
     * path, the two SSLO values and whether the pairs were exchanged; the trackers turn non-sky
     * central frequencies into sky frequencies at the given time.
     */
    public String[] calcLoIfSetupParams(DopplerTracker acTracker,
                               DopplerTracker bdTracker, Date when)
            throws CoordinateConversionException
    {
        // Returns {band frequency name, SSLO for A/C in MHz,
        // SSLO for B/D in MHz, t303 path, "swapped"/"not swapped"}.

        final boolean useAC = correlatorMode.uses(IFPair.AC) &&
                              ! correlatorMode.equals(CorrelatorMode.PB);
        // Mode PB excludes A/C and mode PA excludes B/D, even when uses() reports the pair.
        final boolean useBD = correlatorMode.uses(IFPair.BD) &&
                              ! correlatorMode.equals(CorrelatorMode.PA);
        // At least one pair must be in use, since every step below works from the sky center of a
        // used pair.
        if ( ! useAC && ! useBD) {
            String msg = "PROGRAMMER ERROR: Neither A/C nor B/D being " +
                         "used.  Corr mode = " + correlatorMode;
            throw new RuntimeException(msg);
        }
        // Only the first active receiver counts; first() on an empty sorted set throws
        // NoSuchElementException.
        final ReceiverBand band =
                signalSource.getActiveReceivers().first();
        // Half bandwidths come from the nominal bandwidth, not from the mode-dependent one.
        Frequency skyFreqCtrAC = null;
        Frequency skyFreqCtrBD = null;
        Frequency halfBwAC = null;
        Frequency halfBwBD = null;
        if (useAC) {
            skyFreqCtrAC = getCentralSkyFrequency(IFPair.AC, acTracker, when);
            halfBwAC = getBandwidthNominal(IFPair.AC).divideBy("2.0");
            // ... an unused B/D follows A/C
            skyFreqCtrBD = useBD
                           ? getCentralSkyFrequency(IFPair.BD, bdTracker, when)
                           : skyFreqCtrAC.clone();
            halfBwBD = useBD
                       ? getBandwidthNominal(IFPair.BD).divideBy("2.0")
                       : halfBwAC.clone();
        } else if (useBD) {
            skyFreqCtrBD = getCentralSkyFrequency(IFPair.BD, bdTracker, when);
            halfBwBD = getBandwidthNominal(IFPair.BD).divideBy("2.0");
            // ... AC is determined entirely by B/D
            skyFreqCtrAC = skyFreqCtrBD.clone();
            halfBwAC = halfBwBD.clone();
        }


        // Low edge is center minus half the nominal bandwidth: a 10 GHz center with a 1 GHz
        // nominal bandwidth gives a half width of 500 MHz and a low edge of 9.5 GHz.
        Frequency skyFreqLowAC = skyFreqCtrAC.clone().
                subtract(halfBwAC);
        Frequency skyFreqLowBD = skyFreqCtrBD.clone().
                subtract(halfBwBD);

        // When only B/D is used at Ka band, the A/C low edge is fixed
        // at 35 GHz.
        if (( useBD && ! useAC) && band.equals(ReceiverBand.EVLA_Ka)) {
            // The A/C center is then put half an A/C bandwidth above 35 GHz; here halfBwAC was
            // copied from B/D, so with a 1 GHz B/D bandwidth the A/C center becomes 35.5 GHz.
            skyFreqLowAC = new Frequency("35.0", FrequencyUnits.GIGAHERTZ);
            skyFreqCtrAC = skyFreqLowAC.clone().add(halfBwAC);
        }

        // Calc sslo and t303 path depending on rcvr band
        Frequency ssloAC = null;
        Frequency ssloBD = null;
        int t303Path = -1;
        boolean swappedIFs = false;
        // Bands K, Q and Ka leave the switch to choose between the two
        // conversion paths below; all other bands are settled in the switch.
        setup:
        {
            // X, Ku and any band without a case of its own leave the labelled block with a final
            // result; Ka, K and Q break out of the switch only and go on to the path choice after
            // it.
            switch (band) {

                // X band: path 0, and each SSLO is its pair's upper edge, center plus half
                // bandwidth.
                case EVLA_X:
                    t303Path = 0;
                    ssloAC = skyFreqCtrAC.add(halfBwAC);
                    ssloBD = skyFreqCtrBD.add(halfBwBD);
                    break setup;

                // Ku band: path 2, and each SSLO is its pair's lower edge.
                case EVLA_Ku:
                    t303Path = 2;
                    ssloAC = skyFreqCtrAC.subtract(halfBwAC);
                    ssloBD = skyFreqCtrBD.subtract(halfBwBD);
                    break setup;

                case EVLA_Ka:
                    // Both low edges are compared with the validator's minimum for the A/C low
                    // edge.
                    if (skyFreqLowAC.compareTo(VlaConfigurationValidator.MIN_AC_LOW_FREQ) < 0) {
                        if (skyFreqLowBD.compareTo(VlaConfigurationValidator.MIN_AC_LOW_FREQ) < 0) {
                            // both low edges are under the min: move the A/C
                            // center up from the min by its half bandwidth
                            skyFreqCtrAC.set(VlaConfigurationValidator.MIN_AC_LOW_FREQ.getValue(),
                                             VlaConfigurationValidator.MIN_AC_LOW_FREQ.getUnits());
                            // After this break the low edges are still the ones computed before,
                            // so with the A/C low edge under the minimum, useConversionPath
                            // returns true at Ka and path 1 is chosen.
                            skyFreqCtrAC.add(halfBwAC);
                            break;
                        } else if ( ! useConversionPath(skyFreqLowAC,
                                                        skyFreqLowBD,
                                                        band)) {
                            // swap A/C for B/D
                            Frequency swap = skyFreqCtrAC;
                            skyFreqCtrAC = skyFreqCtrBD;
                            skyFreqCtrBD = swap;
                            swap = halfBwAC;
                            halfBwAC = halfBwBD;
                            halfBwBD = swap;
                            swappedIFs = true;
                        }
                    }
                    // Ka with the A/C low edge at or above the minimum reaches the same path
                    // choice as K and Q.
                    break;

                // For K and Q, only the spread of the low edges in useConversionPath decides
                // between paths 1 and 0.
                case EVLA_K:
                case EVLA_Q:
                    break;

                // Any other band: path 0, with each SSLO at its pair's lower edge.
                default:
                    t303Path = 0;
                    ssloAC = skyFreqCtrAC.subtract(halfBwAC);
                    ssloBD = skyFreqCtrBD.subtract(halfBwBD);
                    break setup;
            } // switch(band)

            // Path 1 puts the SSLOs on opposite edges, A/C lower and B/D upper; path 0 puts both
            // on lower edges.
            if (useConversionPath(skyFreqLowAC, skyFreqLowBD, band)) {
                // Path 1 needs the higher center on A/C, so centers and half widths are exchanged
                // together and the exchange is reported in the result.
                if (skyFreqCtrBD.compareTo(skyFreqCtrAC) > 0) {
                    // make the higher pair the A/C pair
                    Frequency swap = skyFreqCtrAC;
                    skyFreqCtrAC = skyFreqCtrBD;
                    skyFreqCtrBD = swap;
                    swap = halfBwAC;
                    halfBwAC = halfBwBD;
                    halfBwBD = swap;
                    swappedIFs = true;
                }
                // Example: A/C center 30 GHz, half width 1 GHz, and B/D center 20 GHz, half width
                // 1 GHz, give an SSLO of 29 GHz for A/C and 21 GHz for B/D.
                t303Path = 1;
                ssloAC = skyFreqCtrAC.subtract(halfBwAC);
                ssloBD = skyFreqCtrBD.add(halfBwBD);
            } else {
                t303Path = 0;
                ssloAC = skyFreqCtrAC.subtract(halfBwAC);
                ssloBD = skyFreqCtrBD.subtract(halfBwBD);
            }
        }

        // Every branch above sets t303Path, so result[3] is always "0", "1" or "2".
        String[] result = new String[5];
        result[0] = band.getFrequencyName();

        // MHz, formatted without scientific notation.
        result[1] = sUtil.formatNoScientificNotation(ssloAC.toUnits(FrequencyUnits.MEGAHERTZ), 1, 10);
        result[2] = sUtil.formatNoScientificNotation(ssloBD.toUnits(FrequencyUnits.MEGAHERTZ), 1, 10);

        result[3] = Integer.toString(t303Path);
        // Reports any exchange of A/C and B/D made above.
        result[4] = swappedIFs ? "swapped" : "not swapped";
        return result;
    }

    //
    //   Beg - private helper method
    //
    private boolean useConversionPath(Frequency acLowSky,
                                      Frequency bdLowSky,
                                      ReceiverBand band)
    {
        // At Ka band, a low edge under the minimum always takes this path.
        if (band.equals(ReceiverBand.EVLA_Ka)) {
            // The minimum is the validator's constant for the A/C low edge, checked against the
            // B/D low edge as well.
            if (acLowSky.compareTo(VlaConfigurationValidator.MIN_AC_LOW_FREQ) < 0 ||
                bdLowSky.compareTo(VlaConfigurationValidator.MIN_AC_LOW_FREQ) < 0) {
                return true;
            }
        }
        // The width of the range between the two low edges, plus 50 MHz, must reach 3000 MHz:
        // edges 2950 MHz apart give exactly 3000 and return true, while edges 2949 MHz apart give
        // 2999 and return false.
        double bandwidthProxy = 50.0;
        double maxSpan = 3000.0;
        final FrequencyRange lowEdgeSpan =
                new FrequencyRange(acLowSky, bdLowSky);
        double span = lowEdgeSpan.getWidth().
                toUnits(FrequencyUnits.MEGAHERTZ).
                        doubleValue() + bandwidthProxy;
        return span >= maxSpan;
    }
    //
    //   End - private helper method
    //

    public List<BigDecimal> getValidIntegrationTimes()
    {
        // return a copy so the internal list cannot be changed:
        return new ArrayList<BigDecimal>(INT_TIMES);
    }

    /**
     * Snaps any time to the nearest INT_TIMES value, with a tie going to the longer one: 4.0 lies
     * between 5 and 10/3, at distances of 1.0 and about 0.667, so it becomes 10/3; 12 becomes 10
     * and 0.1 becomes 1.25/3.
     */
    public void setIntegrationTime(BigDecimal seconds)
    {
        if (seconds == null) {
            String msg = "NULL is not a valid integration time.";
            throw new IllegalArgumentException(msg);
        }
        // Null here marks "no neighbouring pair found yet", which is checked once the loop ends.
        integrationTimeInSeconds = null;
        // "slide" along INT_TIMES and pick the nearest valid time
        BigDecimal smaller = INT_TIMES.get(0);
        // Only times below the longest value need the walk; 10 or more take 10 at once.
        if (seconds.compareTo(smaller) < 0) {
            int count = INT_TIMES.size();
            for (int i = 1; i < count; i++) {
                BigDecimal larger = smaller;
                smaller = INT_TIMES.get(i);
                // The first value that seconds reaches or passes closes the bracket [smaller,
                // larger] that contains seconds.
                if (seconds.compareTo(smaller) >= 0) {
                    double distToLarger =
                            larger.subtract(seconds).doubleValue();
                    double distToSmaller =
                            seconds.subtract(smaller).doubleValue();
                    integrationTimeInSeconds =
                            (distToLarger <= distToSmaller)
                            ? larger
                            : smaller;
                    break;
                }
            }
            // Still null means seconds is below the shortest value, and smaller now holds that
            // shortest value, 1.25/3.
            if (integrationTimeInSeconds == null) {
                integrationTimeInSeconds = smaller;
            }
        } else {
            integrationTimeInSeconds = smaller;
        }
    }

    public BigDecimal getIntegrationTime()
    {
        return integrationTimeInSeconds;
    }


    ///////////////////////////////////////////////////////////////////////////
    // CORRELATOR MODE
    public void setCorrelatorMode(CorrelatorMode newMode)
    {
        // The mode must never be null, because getBandwidth, calcLoIfSetupParams and tidyUp call
        // methods on it directly.
        if (newMode == null) {
            String msg = "Cannot set NULL correlator mode.";
            throw new IllegalArgumentException(msg);
        }
        correlatorMode = newMode;
    }

    public CorrelatorMode getCorrelatorMode()
    {
        return correlatorMode;
    }

    /**
     * Changes one IF only, so it can leave A and C, or B and D, with different codes; getBandwidth
     * reads only the first IF of each pair.
     */
    public void setBandwidthCode(IFCode ifCode, BandwidthCode bwCode)
    {
        if (bwCode == null) {
            String msg = "Cannot set NULL bandwidth code.";
            throw new IllegalArgumentException(msg);
        }
        if (ifCode == null) {
            String msg =
                "Cannot use NULL ifCode to set bandwidth code.";
            throw new IllegalArgumentException(msg);
        }
        if (IFCode.A.equals(ifCode)) {
            bwCodeIfA = bwCode;
        } else if (IFCode.B.equals(ifCode)) {
            bwCodeIfB = bwCode;
        } else if (IFCode.C.equals(ifCode)) {
            bwCodeIfC = bwCode;
        } else if (IFCode.D.equals(ifCode)) {
            bwCodeIfD = bwCode;
        } else {
            String msg = "PROGRAMMER ERROR: did not expect ifCode = " +
                         ifCode;
            throw new RuntimeException(msg);
        }
    }

    /**
     * All four codes are checked and assigned one at a time, so a null in a later position throws
     * after the earlier IFs have already been set.
     */
    public void setBandwidthCodes(BandwidthCode ifA,
                                  BandwidthCode ifB,
                                  BandwidthCode ifC,
                                  BandwidthCode ifD)
    {
        bwCodeIfA = checkForNull(ifA, "A");
        bwCodeIfB = checkForNull(ifB, "B");
        bwCodeIfC = checkForNull(ifC, "C");
        bwCodeIfD = checkForNull(ifD, "D");
    }

    public void setBandwidthCodes(BandwidthCode ifsAC,
                                  BandwidthCode ifsBD)
    {
        // A and C share one code, B and D the other.
        setBandwidthCodes(ifsAC, ifsBD, ifsAC, ifsBD);
    }

    /**
     * Names the IF in the exception message, so a caller can tell which argument was null.
     */
    private BandwidthCode checkForNull(BandwidthCode bwc, String ifCode)
    {
        if (bwc == null) {
            String msg = "NULL is not a valid bandwidth code for IF " +
                         ifCode + ".";
            throw new IllegalArgumentException(msg);
        }
        return bwc;
    }

    /**
     * Fetches the code for one IF; a null IF code throws IllegalArgumentException before any field
     * is read.
     */
    public BandwidthCode getBandwidthCode(IFCode ifCode)
    {
        BandwidthCode rv = null;
        if (ifCode == null) {
            String msg = "Cannot use NULL ifCode to fetch bandwidth code.";
            throw new IllegalArgumentException(msg);
        }
        if (IFCode.A.equals(ifCode)) {
            rv = bwCodeIfA;
        } else if (IFCode.B.equals(ifCode)) {
            rv = bwCodeIfB;
        } else if (IFCode.C.equals(ifCode)) {
            rv = bwCodeIfC;
        } else if (IFCode.D.equals(ifCode)) {
            rv = bwCodeIfD;
        } else {
            String msg = "PROGRAMMER ERROR: did not expect ifCode = " +
                         ifCode;
            throw new RuntimeException(msg);
        }
        return rv;
    }


    ///////////////////////////////////////////////////////////////////////////
    // SPECTRAL PROCESSING
    public Set<ProcessingType> getSpectralProcessing()
    {
        // Returns the live set, so changes made by the caller change this configuration and its
        // bandwidths too.
        return spectralProcessing;
    }

    public void setSpectralProcessing(Set<ProcessingType> options)
    {
        // Keeps the caller's set itself, so later changes the caller makes to it show up here;
        // null becomes a new empty set.
        spectralProcessing = (options == null)
                             ? new HashSet<ProcessingType>()
                             : options;
    }

    ///////////////////////////////////////////////////////////////////////////
    // PERSISTENCE HELPERS
    private String getPersistentSpecOpts()
    {
        Collection<String> strings = new HashSet<String>();
        for (ProcessingType pt : spectralProcessing) {
            strings.add(pt.name());
        }
        return sUtil.fromCollection(strings, " | ");
    }

    private void setPersistentSpecOpts(String text)
    {
        spectralProcessing.clear();
        if (text != null) {
            Collection<String> ptNames =
                    sUtil.toCollection(text, " | ", null);
            for (String ptName : ptNames) {
                spectralProcessing.add(ProcessingType.valueOf(ptName));
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // EXTRA API
    @Override
    public void notifyCreatedFromXml() { }

    // For single-pair modes, copies the used pair's settings to the other pair.
    public void tidyUp()
    {
        // Only single-pair modes are tidied. A mode code containing "A" or "C" makes A/C the
        // source and copies its center and codes to B/D; any other code copies B/D to A/C.
        if (correlatorMode.getIfPairCount() == 1) {
            if (correlatorMode.getCode().contains("A") ||
                correlatorMode.getCode().contains("C")) {
                centralFrequencyBD = centralFrequencyAC.clone();
                bwCodeIfB = bwCodeIfA;
                bwCodeIfD = bwCodeIfC;
            }
            else {
                ReceiverBand band = null;
                AntennaElectronics src = getSignalSource();
                if (src != null) {
                    Set<ReceiverBand> bands = src.getActiveReceivers();
                    if (! bands.isEmpty()) {
                        band = bands.iterator().next();
                    }
                }
                // The band is the first active receiver, found the same way as in
                // initOldStyleVars; with no source or receiver, band stays null and the B/D
                // frequency is copied.
                if (band != null && band.equals(ReceiverBand.EVLA_Ka)) {
                    centralFrequencyAC = new Frequency("33.0");
                } else {
                    centralFrequencyAC = centralFrequencyBD.clone();
                }
                // A takes B's code and C takes D's, so the pairs' codes end up matching just as
                // the frequencies do.
                bwCodeIfA = bwCodeIfB;
                bwCodeIfC = bwCodeIfD;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // CLONE, EQUALS, HASHCODE
    @Override
    public VlaConfiguration cloneBackend()
    {
        // Copies of the frequencies and the processing set are attached to the clone, so changing
        // the clone's frequencies or set leaves this object alone; any exception is rethrown
        // wrapped in a RuntimeException.
        VlaConfiguration clone = null;
        try {
            clone = (VlaConfiguration) super.cloneBackend();
            clone.centralFrequencyAC = centralFrequencyAC.clone();
            clone.centralFrequencyBD = centralFrequencyBD.clone();
            clone.spectralProcessing = new HashSet<ProcessingType>(spectralProcessing);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return clone;
    }

    @Override
    public Object clone()
    {
        // Delegates so that clone() and cloneBackend() give the same result, typed here as Object.
        return cloneBackend();
    }

    @Override
    public boolean equals(Object o)
    {
        boolean rv = false;
        if (o == this) {
            rv = true;

        } else if (super.equals(o)) {
            // The cast depends on super.equals having returned true for o.
            VlaConfiguration other = (VlaConfiguration) o;

            rv = other.correlatorMode.equals(correlatorMode) &&
                 other.bwCodeIfA.equals(bwCodeIfA) &&
                 other.bwCodeIfB.equals(bwCodeIfB) &&
                 other.bwCodeIfC.equals(bwCodeIfC) &&
                 other.bwCodeIfD.equals(bwCodeIfD) &&
                 other.spectralProcessing.equals(spectralProcessing) &&
                 other.integrationTimeInSeconds.equals(integrationTimeInSeconds) &&
                 other.centralFrequencyAC.equals(centralFrequencyAC) &&
                 other.centralFrequencyBD.equals(centralFrequencyBD);
        }
        return rv;
    }

    @Override
    public int hashCode()
    {
        // Combines, with multiplier 37, the same fields that equals compares, so equal
        // configurations give equal hash codes as long as the superclass's equals and hashCode
        // agree.
        int result = super.hashCode();
        result = (37 * result) + correlatorMode.hashCode();
        result = (37 * result) + bwCodeIfA.hashCode();
        result = (37 * result) + bwCodeIfB.hashCode();
        result = (37 * result) + bwCodeIfC.hashCode();
        result = (37 * result) + bwCodeIfD.hashCode();
        result = (37 * result) + spectralProcessing.hashCode();
        result = (37 * result) + integrationTimeInSeconds.hashCode();
        result = (37 * result) + centralFrequencyAC.hashCode();
        result = (37 * result) + centralFrequencyBD.hashCode();
        return result;
    }
}
