/*
 * Holds one observation: its date, its frequency and a flux density for each measured Stokes
 * parameter. makeBrightnesses turns every map entry into a point brightness valid at that
 * frequency from the observation date on. clone copies all three fields deeply, and equals and
 * hashCode use all three.
 */
package edu.lorvero.sss.model.source;

import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.measure.FluxDensity;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.util.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The flux densities of a source, by Stokes parameter, measured in one VLA observation at one
 * frequency.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VlaFluxObservation implements Cloneable
{
    /**
     * Starts as the time the object is made; equals, hashCode and clone dereference these fields
     * without null checks.
     */
    private Date observedOn = new Date();
    private Frequency frequency = new Frequency();
    /**
     * A TreeMap keeps the parameters in key order, so brightnesses and toString list them in that
     * order.
     */
    private Map<StokesParameter, FluxDensity> fluxDensities =
        new TreeMap<StokesParameter, FluxDensity>();

    /**
     * Makes one point brightness per measured Stokes parameter, valid at the observed frequency
     * from the time of the observation on.
     */
    SourceBrightness[] makeBrightnesses()
    {
        // One slot per measured parameter; an empty map gives an empty array.
        SourceBrightness[] result = new SourceBrightness[fluxDensities.size()];
        int b = 0;
        for (Map.Entry<StokesParameter, FluxDensity> measured : fluxDensities.entrySet())
        {
            SourceBrightness sb = new PointBrightness();
            sb.setPolarization(measured.getKey());
            // Peak and total each receive their own clone of the measured value, so the brightness
            // does not hold the map's object.
            sb.setPeakFluxDensity(measured.getValue().clone());
            sb.setTotalFluxDensity(measured.getValue().clone());
            sb.setValidFrequency(new FrequencyRange(frequency));
            // Valid from the observation date until the date DateUtility.createLateDate returns.
            sb.setValidTime(new TimeInterval(observedOn, DateUtility.createLateDate()));
            result[b++] = sb;
        }
        return result;
    }

    /**
     * For example "VLA 2009-05-17, 8.4GHz: {I=1.2Jy, V=0.01Jy}" (UTC date).
     */
    @Override
    public String toString()
    {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting in UTC keeps the printed day from depending on the default time zone.
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "VLA " + day.format(observedOn) + ", " + frequency + ": " + fluxDensities;
    }

    @Override
    public VlaFluxObservation clone()
    {
        try
        {
            VlaFluxObservation clone = (VlaFluxObservation)super.clone();
            clone.observedOn = (Date)observedOn.clone();
            clone.frequency = frequency.clone();
            // A fresh map with cloned values keeps the copy from sharing flux densities with this
            // observation.
            clone.fluxDensities = new TreeMap<StokesParameter, FluxDensity>();
            for (Map.Entry<StokesParameter, FluxDensity> measured : fluxDensities.entrySet())
            {
                clone.fluxDensities.put(measured.getKey(), measured.getValue().clone());
            }
            return clone;
        }
        catch (CloneNotSupportedException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        if ((o == null) || ! o.getClass().equals(getClass()))
        {
            return false;
        }
        VlaFluxObservation other = (VlaFluxObservation)o;
        return observedOn.equals(other.observedOn) && frequency.equals(other.frequency)
            && fluxDensities.equals(other.fluxDensities);
    }

    @Override
    public int hashCode()
    {
        // Folds the same three fields as equals, each step multiplying by 37.
        int result = 17;
        result = 37*result + observedOn.hashCode();
        result = 37*result + frequency.hashCode();
        result = 37*result + fluxDensities.hashCode();
        return result;
    }
}
