package edu.lorvero.sss.model.source;

import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.util.Filter;

import java.util.Date;

/**
 * A <code>Filter</code> of source brightnesses by frequency, polarization and time. A brightness
 * passes when its valid frequency range overlaps the filter's frequency range, its polarization is
 * the filter's and its valid time holds the filter's time. A criterion that was never set lets
 * every brightness through; after <code>clearTime</code> the time is the clock's when the
 * brightness is tested.
 */
public class SourceBrightnessFilter implements Filter<SourceBrightness>
{
    private FrequencyRange frequency;
    private StokesParameter polarization;
    private Date time;
    private boolean timeIsNow;

    /**
     * Lets through the brightnesses valid at the given frequency; null lets every frequency through.
     */
    public void setFrequency(Frequency newFrequency)
    {
        frequency = (newFrequency == null) ? null : new FrequencyRange(newFrequency);
    }

    /**
     * Lets through the brightnesses valid anywhere in the given range; null lets every frequency
     * through.
     */
    public void setFrequency(FrequencyRange newRange)
    {
        frequency = (newRange == null) ? null : newRange.clone();
    }

    /**
     * Lets through the brightnesses of the given polarization; null lets every one through.
     */
    public void setPolarization(StokesParameter newPolarization)
    {
        polarization = newPolarization;
    }

    public void setTime(Date newTime)
    {
        time = newTime;
        timeIsNow = false;
    }

    /**
     * From now on each test uses the time at which it runs.
     */
    public void clearTime()
    {
        time = null;
        timeIsNow = true;
    }

    @Override
    public boolean allows(SourceBrightness brightness)
    {
        Date testTime = timeIsNow ? new Date() : time;

        return ((frequency == null) || brightness.getValidFrequency().overlaps(frequency))
            && ((polarization == null) || (polarization == brightness.getPolarization()))
            && ((testTime == null) || brightness.isValidFor(testTime));
    }

    @Override
    public boolean blocks(SourceBrightness brightness)
    {
        return ! allows(brightness);
    }
}
