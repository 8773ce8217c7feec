package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.electronics.DigitalSignal;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.model.resource.AntennaElectronicsConfiguration;
import edu.lorvero.sss.model.resource.AntennaFrontEnd;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.TuningSpecification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The electronics of the EVLA antennas: the active receiver band and the tuning specifications of
 * the six baseband pairs A0/C0 and B0/D0 (8-bit) and A1/C1, A2/C2, B1/D1 and B2/D2 (3-bit). The
 * signal path they set up is rebuilt from these whenever it is needed.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EvlaAntennaElectronics extends AntennaElectronicsConfiguration
{
    /**
     * The lowest sky frequencies that the first conversion of K, Ka and Q brings into the direct
     * (AC) path of the UX converter: the lowest front end oscillator less the top of that path.
     */
    public static final Frequency K_AC_LOWER_LIMIT  = new Frequency("19.5");
    public static final Frequency KA_AC_LOWER_LIMIT = new Frequency("27.5");
    public static final Frequency Q_AC_LOWER_LIMIT  = new Frequency("35.5");

    @XmlElement(name = "activeReceiver")
    private SortedSet<ReceiverBand> activeReceivers = new TreeSet<ReceiverBand>();

    @XmlElement(name = "tuningSpec")
    private List<TuningSpecification> tuningSpecs = new ArrayList<TuningSpecification>();

    private Date timeOfMostRecentAutoTuning;

    @XmlTransient
    private List<String> configurationProblems = new ArrayList<String>();

    @XmlTransient
    private EvlaAntennaElectronicsFull full;

    /** A new electronics is set for X band; its signal path is built when first needed. */
    public EvlaAntennaElectronics()
    {
        activeReceivers.add(ReceiverBand.EVLA_X);
    }

    /**
     * @return the sky frequencies a pair of the band may be tuned to: the band's tuning limits,
     *         from zero for the 4 and P bands, whose basebands start at zero, and for AC pairs of
     *         K, Ka and Q from the AC lower limit.
     */
    static FrequencyRange getTuningLimits(ReceiverBand band, String specName)
    {
        FrequencyRange limits = band.getTuningLimits();
        Frequency low = limits.getLowFrequency();
        switch (band)
        {
            case EVLA_4:
            case EVLA_P:  low = new Frequency(); break;
            case EVLA_K:  low = specName.startsWith("A") ? K_AC_LOWER_LIMIT : low; break;
            case EVLA_Ka: low = specName.startsWith("A") ? KA_AC_LOWER_LIMIT : low; break;
            case EVLA_Q:  low = specName.startsWith("A") ? Q_AC_LOWER_LIMIT : low; break;
            default:      break;
        }
        return new FrequencyRange(low, limits.getHighFrequency());
    }

    /**
     * @return the full signal path, built and tuned from the settings when first needed (after
     *         being read or copied), which the listeners hear of as an execution
     */
    private EvlaAntennaElectronicsFull getFull()
    {
        if (full == null)
        {
            full = new EvlaAntennaElectronicsFull();
            if (!activeReceivers.isEmpty())
            {
                full.configureFor(activeReceivers.first());
                try
                {
                    tuneFull(tuningSpecs, timeOfMostRecentAutoTuning);
                }
                catch (IllegalArgumentException ex)
                {
                    configurationProblems.add(ex.getMessage());
                }
                executeAndNotify();
            }
        }
        return full;
    }

    /** A null band cannot be configured. */
    public boolean configureFor(ReceiverBand band)
    {
        configurationProblems.clear();
        if (band == null)
        {
            configurationProblems.add("No receiver band was given.");
            return false;
        }
        activeReceivers.clear();
        activeReceivers.add(band);
        getFull().configureFor(band);
        executeAndNotify();
        return true;
    }

    public List<String> getConfigurationProblems()
    {
        return new ArrayList<String>(configurationProblems);
    }

    public SortedSet<ReceiverBand> getActiveReceivers()
    {
        return new TreeSet<ReceiverBand>(activeReceivers);
    }

    public List<AntennaFrontEnd> getActiveFrontEnds()
    {
        return getFull().getActiveFrontEnds();
    }

    /** @return the live specifications */
    public Collection<TuningSpecification> getTuningSpecs()
    {
        return tuningSpecs;
    }

    public TuningSpecification getTuningSpec(String specName)
    {
        for (TuningSpecification ts : tuningSpecs)
        {
            if (ts.getName().equals(specName))
            {
                return ts;
            }
        }
        return null;
    }

    public Date getTimeOfMostRecentAutoTuning()
    {
        return timeOfMostRecentAutoTuning;
    }

    public void tuneTo(Date dopplerTime, TuningSpecification... specs)
    {
        tuneTo(Arrays.asList(specs), dopplerTime);
    }

    /**
     * Makes the given specifications the tuning of this electronics and tunes to them, Doppler
     * shifted for the given time (now if null).
     *
     * @throws IllegalArgumentException if a sky frequency lies outside the tuning limits of its
     *         pair, or cannot be calculated; the tuning is then left as it was.
     */
    public void tuneTo(Collection<TuningSpecification> specs, Date dopplerTime)
    {
        Date when = (dopplerTime == null) ? new Date() : dopplerTime;
        List<TuningSpecification> newSpecs = new ArrayList<TuningSpecification>(specs);
        newSpecs.removeAll(Collections.singleton(null));
        getFull();
        tuneFull(newSpecs, when);
        tuningSpecs = newSpecs;
        timeOfMostRecentAutoTuning = when;
        executeAndNotify();
    }

    /**
     * Tunes the signal path to the centers of the active specifications. A side (AC or BD) with
     * an active 8-bit pair is tuned at 8 bits, otherwise at 3 bits; a missing 3-bit pair follows
     * its partner and a side without any active pair follows the other side.
     */
    private void tuneFull(List<TuningSpecification> specs, Date when)
    {
        Map<String, Frequency> centers = new LinkedHashMap<String, Frequency>();
        for (TuningSpecification ts : specs)
        {
            if (!ts.isDormant())
            {
                centers.put(ts.getName(), calcCenter(ts, when));
            }
        }
        Frequency[] ac = side(centers, "A0/C0", "A1/C1", "A2/C2");
        Frequency[] bd = side(centers, "B0/D0", "B1/D1", "B2/D2");
        if (ac == null && bd == null)
        {
            return;
        }
        ac = (ac == null) ? bd : ac;
        bd = (bd == null) ? ac : bd;
        EvlaTuner tuner = getTuner();
        if (ac.length == 1 && bd.length == 1)
        {
            tuner.tuneTo(ac[0], bd[0]);
        }
        else if (ac.length == 1)
        {
            tuner.tuneTo(bd[0], bd[1], ac[0], true);
        }
        else if (bd.length == 1)
        {
            tuner.tuneTo(ac[0], ac[1], bd[0], false);
        }
        else
        {
            tuner.tuneTo(ac[0], ac[1], bd[0], bd[1]);
        }
    }

    private Frequency calcCenter(TuningSpecification ts, Date when)
    {
        Frequency bw = ts.getName().endsWith("0") ? EvlaTunerAbs.BW_8_BIT : EvlaTunerAbs.BW_3_BIT;
        try
        {
            return ts.calcCenterTuningFrequency(getTuningLimits(ts.getName()), bw, when);
        }
        catch (CoordinateConversionException ex)
        {
            throw new IllegalArgumentException("The sky frequency of " + ts.getName() + " could not be calculated: "
                                               + ex.getMessage(), ex);
        }
    }

    /** @return the 8-bit center, or the two 3-bit centers, of a side; null if none is active */
    private static Frequency[] side(Map<String, Frequency> centers, String name0, String name1, String name2)
    {
        Frequency f1 = centers.get(name1);
        Frequency f2 = centers.get(name2);
        if (centers.containsKey(name0))
        {
            return new Frequency[] { centers.get(name0) };
        }
        if (f1 == null && f2 == null)
        {
            return null;
        }
        return new Frequency[] { (f1 == null) ? f2 : f1, (f2 == null) ? f1 : f2 };
    }

    /** Tunes A0/C0 and B0/D0, 8-bit, to the given sky center frequencies. */
    public void tuneTo(Frequency ac0, Frequency bd0)
    {
        getTuner().tuneTo(ac0, bd0);
        recordTuning(new String[] { "A0/C0", "B0/D0" }, ac0, bd0);
        executeAndNotify();
    }

    /** Tunes the four 3-bit pairs to the given sky center frequencies. */
    public void tuneTo(Frequency ac1, Frequency ac2, Frequency bd1, Frequency bd2)
    {
        getTuner().tuneTo(ac1, ac2, bd1, bd2);
        recordTuning(new String[] { "A1/C1", "A2/C2", "B1/D1", "B2/D2" }, ac1, ac2, bd1, bd2);
        executeAndNotify();
    }

    /** Tunes two 3-bit pairs on one side and an 8-bit pair on the other, AC if acIs8Bit. */
    public void tuneTo(Frequency f3Bit1, Frequency f3Bit2, Frequency f8Bit, boolean acIs8Bit)
    {
        getTuner().tuneTo(f3Bit1, f3Bit2, f8Bit, acIs8Bit);
        recordTuning(acIs8Bit ? new String[] { "B1/D1", "B2/D2", "A0/C0" } : new String[] { "A1/C1", "A2/C2", "B0/D0" },
                     f3Bit1, f3Bit2, f8Bit);
        executeAndNotify();
    }

    /** Keeps the pairs just tuned, each at its sky center frequency, as the tuning specifications. */
    private void recordTuning(String[] specNames, Frequency... skyCenters)
    {
        tuningSpecs = new ArrayList<TuningSpecification>();
        for (int i = 0; i < specNames.length; i++)
        {
            tuningSpecs.add(new TuningSpecification(specNames[i], skyCenters[i]));
        }
    }

    private EvlaTuner getTuner()
    {
        EvlaTuner tuner = getFull().getTuner();
        if (tuner == null)
        {
            throw new IllegalStateException("No receiver band has been configured.");
        }
        return tuner;
    }

    private void executeAndNotify()
    {
        getFull().execute();
        notifyExecutionListeners();
    }

    public List<List<DigitalSignal>> getSignalPairs()
    {
        return getFull().getSignalPairs();
    }

    /**
     * @return the sky frequencies the named pair may be tuned to in the first active band
     */
    public FrequencyRange getTuningLimits(String specName)
    {
        return getTuningLimits(activeReceivers.first(), specName);
    }

    /** @return the lowest frequency of the tuning limits of the pair */
    public Frequency getLowestFrequency(String specName)
    {
        return getLowestFrequency(specName, true);
    }

    /**
     * @param extended true for the tuning limits, false for those limits cut to the nominal range
     */
    public Frequency getLowestFrequency(String specName, boolean extended)
    {
        return getRange(specName, extended).getLowFrequency();
    }

    public Frequency getHighestFrequency(String specName)
    {
        return getHighestFrequency(specName, true);
    }

    public Frequency getHighestFrequency(String specName, boolean extended)
    {
        return getRange(specName, extended).getHighFrequency();
    }

    private FrequencyRange getRange(String specName, boolean extended)
    {
        FrequencyRange limits = getTuningLimits(specName);
        return extended ? limits : limits.intersectWith(activeReceivers.first().getNominalRange());
    }

    /**
     * @return the lowest center that keeps the whole baseband of the pair in the range; any
     *         frequency of a range narrower than the baseband is acceptable
     */
    public Frequency getLowestCenterFrequency(String specName, boolean extended)
    {
        FrequencyRange range = getRange(specName, extended);
        Frequency halfBw = getHalfBandwidth(specName, range);
        return range.getLowFrequency().add(halfBw);
    }

    public Frequency getHighestCenterFrequency(String specName, boolean extended)
    {
        FrequencyRange range = getRange(specName, extended);
        Frequency halfBw = getHalfBandwidth(specName, range);
        return range.getHighFrequency().subtract(halfBw);
    }

    /** @return half the baseband width of the pair, or zero if the range is narrower than that */
    private static Frequency getHalfBandwidth(String specName, FrequencyRange range)
    {
        Frequency bw = specName.endsWith("0") ? EvlaTunerAbs.BW_8_BIT : EvlaTunerAbs.BW_3_BIT;
        return (bw.compareTo(range.getWidth()) < 0) ? bw.clone().divideBy("2.0") : new Frequency();
    }

    /** @return 1 if the UX converter takes BD through its second conversion, else 0 */
    public int getT303ParameterForLoIfSetup()
    {
        return getFull().getUxConverter().getSelectedOutputs()[1].equals("LO2") ? 1 : 0;
    }

    /** The copy shares no specification or signal path with this one and has no listeners. */
    @Override
    public EvlaAntennaElectronics clone()
    {
        EvlaAntennaElectronics clone = (EvlaAntennaElectronics) super.clone();
        clone.activeReceivers = new TreeSet<ReceiverBand>(activeReceivers);
        clone.tuningSpecs = new ArrayList<TuningSpecification>();
        for (TuningSpecification ts : tuningSpecs)
        {
            clone.tuningSpecs.add(ts.clone());
        }
        clone.timeOfMostRecentAutoTuning = (timeOfMostRecentAutoTuning == null) ? null
                                         : (Date) timeOfMostRecentAutoTuning.clone();
        clone.configurationProblems = new ArrayList<String>();
        clone.full = null;
        return clone;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (o == null || !o.getClass().equals(getClass()))
        {
            return false;
        }
        EvlaAntennaElectronics other = (EvlaAntennaElectronics) o;
        return other.activeReceivers.equals(activeReceivers) && other.tuningSpecs.equals(tuningSpecs);
    }

    @Override
    public int hashCode()
    {
        return 37 * activeReceivers.hashCode() + tuningSpecs.hashCode();
    }
}
