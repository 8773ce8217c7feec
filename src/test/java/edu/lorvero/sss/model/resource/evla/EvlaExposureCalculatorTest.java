package edu.lorvero.sss.model.resource.evla;

import static org.junit.Assert.assertEquals;

import edu.lorvero.sss.measure.FluxDensity;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.resource.evla.EvlaExposureCalculator.CalcType;

import java.math.BigDecimal;

import org.junit.Test;

public class EvlaExposureCalculatorTest {

    /**
     * As the exposure calculator's window drives it: the noise reached in an hour, entered back as
     * the desired noise, needs that hour again. The figures come from the shipped tables (X band
     * at 10 GHz: 25 K in sefds.xml; overhead 1.25 in D configuration in expCalcOverheads.xml).
     */
    @Test
    public void noiseFromTimeAndTimeFromNoiseAgree() {
        EvlaExposureCalculator calc = new EvlaExposureCalculator();
        calc.setCenterFrequency(new Frequency("10.0"));
        calc.setBandwidth(new Frequency("0.002"));
        calc.setCalcType(CalcType.NOISE);
        calc.setTimeOnSource(new TimeDuration(new BigDecimal("3600"), TimeUnits.SECOND));
        FluxDensity noise = calc.getRmsNoise();
        assertEquals(25.0, (Double) calc.getDebugInformation().get("sysTempBase"), 0.01);

        calc.setRmsNoise(noise);
        assertEquals(CalcType.TIME_ON_SOURCE, calc.getCalcType());
        assertEquals(3600.0, calc.getTimeOnSource().toUnits(TimeUnits.SECOND).doubleValue(), 1e-6);
        assertEquals(4500.0, calc.getTimeTotal().toUnits(TimeUnits.SECOND).doubleValue(), 1e-6);
    }

    /** A new calculator has no overhead factor yet: total time is the time on source. */
    @Test
    public void totalTimeWithoutOverheadFactorIsTimeOnSource() {
        EvlaExposureCalculator calc = new EvlaExposureCalculator();
        calc.setTimeTotal(new TimeDuration(new BigDecimal("3600"), TimeUnits.SECOND));
        assertEquals(3600.0, calc.getTimeOnSource().toUnits(TimeUnits.SECOND).doubleValue(), 1e-6);
    }
}
