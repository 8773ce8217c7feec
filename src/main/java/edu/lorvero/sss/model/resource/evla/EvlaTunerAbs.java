/*
 * Shared base for tuners that set LO frequencies on a full set of antenna electronics. The
 * constructor takes the electronics' local oscillator map and input pass band once, and subclasses
 * use the helpers to clamp requested sky centers so the IF band fits the tuning limits of the
 * first active front end's band, and to turn a center into a frequency range.
 */
package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.electronics.LocalOscillator;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.model.resource.AntennaFrontEnd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract class EvlaTunerAbs implements EvlaTuner
{
    /**
     * A full IF band is 2.048 wide at 3-bit quantization and 1.024 at 8-bit; the HALF values are
     * these halved.
     */
    static final Frequency BW_3_BIT = new Frequency("2.048"); 
    static final Frequency BW_8_BIT = new Frequency("1.024");
    
    static final Frequency HALF_BW_3_BIT = new Frequency("1.024"); 
    static final Frequency HALF_BW_8_BIT = new Frequency("0.512");
    
    static final Frequency TOTAL_BW_3_BIT = new Frequency("8.192"); 
    static final Frequency TOTAL_BW_8_BIT = new Frequency("2.048");
    static final Frequency TOTAL_BW_MIXED_BIT = new Frequency("5.120");
    
    static final BigDecimal TWO = new BigDecimal("2.0");
    
    EvlaAntennaElectronicsFull client; 
    Map<String, LocalOscillator> loMap;
    FrequencyRange passBandT304Input;
    
    EvlaTunerAbs(EvlaAntennaElectronicsFull target)
    {
        this.client = target;
        this.loMap = client.getLocalOscillators();
        this.passBandT304Input = client.getDownConverter('A').getInputFilterPassBand();
    }
    
    FrequencyRange makeRange(Frequency center, int quantization)
    {
        // Any quantization below 6 counts as 3-bit; e.g. center 5.0 at 3 bits gives 3.976..6.024.
        Frequency halfBw = (quantization < 6) ? HALF_BW_3_BIT : HALF_BW_8_BIT;
        Frequency low = center.clone().subtract(halfBw);
        Frequency high = center.clone().add(halfBw);
        return new FrequencyRange(low, high);
    }

    Frequency cloneAndAdjust(Frequency centerSky, Frequency ifWidth)
    {
        Frequency clone = centerSky.clone();
        Frequency halfBw = ifWidth.clone().divideBy(TWO);
        FrequencyRange targetRange =  targetTuningRange();

        // clamp the center so that the IF band fits within the tuning limits
        Frequency min = targetRange.getLowFrequency().add(halfBw);
        // Example: limits 1.0..2.0 and width 2.048 give min 2.024 and max 0.976, so a center of
        // 1.5 becomes 2.024.
        if (clone.compareTo(min) < 0)
        {
            clone = min;
        }
        else
        {
            Frequency max = targetRange.getHighFrequency().subtract(halfBw);
            // When the band is narrower than the IF width, max lies below min and no upper clamp
            // is applied, so the center stays at or above min.
            if (clone.compareTo(max) > 0 && max.compareTo(min) >= 0)
            {
                clone = max;
            }
        }
        
        return clone;
    }
    
    /**
     * Results keep the input order, which the subclasses rely on when they pick LOs by index.
     */
    List<Frequency> cloneAndAdjust(Frequency ifWidth, Frequency... skyFreqs)
    {
        List<Frequency> adjusted = new ArrayList<Frequency>();
        
        for (Frequency skyFreq : skyFreqs)
        {
            adjusted.add(cloneAndAdjust(skyFreq, ifWidth));
        }
        
        return adjusted;
    }
    
    FrequencyRange targetTuningRange()
    {
        // Only the first active front end's band sets the limits.
        return client.getActiveFrontEnds().get(0).getBand().getTuningLimits();
    }
}
