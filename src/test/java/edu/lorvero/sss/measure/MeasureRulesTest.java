/*
 * Checks the rules behind unit handling in the measure classes: how unit symbols are parsed, how
 * ranges order and combine their ends, equality across units, infinite values, data-rate
 * conversion and the sign rules of frequencies. Each test builds its values from decimal strings
 * and shares no state with the others. A Frequency built from a bare number is read as GHz here,
 * which is why 16 MHz is expected to equal new Frequency("0.016").
 */
package edu.lorvero.sss.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.lorvero.sss.math.MathUtil;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * The rules that unit conversion and frequency ranges rest on.
 */
public class MeasureRulesTest {

    /**
     * "1mHz" and "1MHz" differ only in the case of the m, so the two expected units show that case
     * decides the prefix; "2m" must stay metres while "mm" and "km" win as the longer symbols.
     */
    @Test
    public void unitSymbolsAreCaseSensitiveAndLongestMatchWins() {
        assertEquals(FrequencyUnits.MILLIHERTZ, Frequency.parse("1mHz").getUnits());
        assertEquals(FrequencyUnits.MEGAHERTZ, Frequency.parse("1MHz").getUnits());
        assertEquals(FrequencyUnits.MEGAHERTZ, FrequencyUnits.fromString("MHz"));
        assertEquals(FluxDensityUnits.MICROJANSKY, FluxDensityUnits.fromString("\u00b5Jy"));
        assertEquals(TemperatureUnits.MILLI_KELVIN, TemperatureUnits.fromString("mK"));
        assertEquals(DistanceUnits.MILLIMETER, Distance.parse("-2 mm").getUnits());
        assertEquals(DistanceUnits.KILOMETER, Distance.parse("2km").getUnits());
        assertEquals(DistanceUnits.METER, Distance.parse("2m").getUnits());
        // Units given as a default apply only to a bare number.
        assertEquals(new Frequency("0.016"), Frequency.parse("16", FrequencyUnits.MEGAHERTZ));
        // A unit written in the text overrides the default, so "16GHz" stays 16 GHz rather than
        // being read in MHz.
        assertEquals(new Frequency("16"), Frequency.parse("16GHz", FrequencyUnits.MEGAHERTZ));
    }

    @Test
    public void rangesOrderTheirEndsAndDefaultToAllFrequencies() {
        // The ends are given high first and in mixed units (2 GHz, then 1000 MHz), and the range
        // is expected to put 1 GHz at its low end.
        FrequencyRange r = new FrequencyRange(new Frequency("2.0"), new Frequency("1000", FrequencyUnits.MEGAHERTZ));
        assertEquals(new Frequency("1.0"), r.getLowFrequency());
        // Getters hand out copies.
        r.getLowFrequency().add(new Frequency("5.0"));
        assertEquals(new Frequency("1.0"), r.getLowFrequency());

        // A range made without ends has infinite width and so contains the 1-2 GHz range.
        FrequencyRange all = new FrequencyRange();
        assertTrue(all.getWidth().isInfinite());
        assertTrue(all.contains(r));

        FrequencyRange above = new FrequencyRange(new Frequency("3.0"), new Frequency("4.0"));
        // 1-2 GHz and 3-4 GHz do not touch, so their overlap is null and the gap between them runs
        // from 2 to 3 GHz, a width of 1.
        assertNull(r.getOverlapWith(above));
        assertEquals(new Frequency("1.0"), r.getGapBetween(above).getWidth());
        // Each of these asserts works on a clone, so r stays 1-2 GHz for the next one;
        // intersecting the disjoint ranges is expected to give a zero width rather than null.
        assertEquals(0, r.clone().intersectWith(above).getWidth().getValue().signum());
        // The width changes around the same center.
        assertEquals(new Frequency("1.25"), r.clone().changeWidthTo(new Frequency("0.5")).getLowFrequency());
        // Shifting 1-2 GHz up by 2 gives 3-4 GHz, whose center is 3.5.
        assertEquals(new Frequency("3.5"), r.clone().shiftUpBy(new Frequency("2.0")).getCenterFrequency());
    }

    @Test
    public void equalAmountsInOtherUnitsAreEqualAndHashAlike() {
        // Equality, hashCode and compareTo are expected to go by amount rather than by stored
        // units, so ranges and values written in GHz and in MHz over the same amounts must agree
        // on all three.
        FrequencyRange ghz = new FrequencyRange(new Frequency("1.0"), new Frequency("2.0"));
        FrequencyRange mhz = new FrequencyRange(new Frequency("1000", FrequencyUnits.MEGAHERTZ),
                                                new Frequency("2000", FrequencyUnits.MEGAHERTZ));
        assertEquals(ghz, mhz);
        assertEquals(ghz.hashCode(), mhz.hashCode());
        assertEquals(0, ghz.compareTo(mhz));
        assertEquals(new Frequency("1.0").hashCode(), new Frequency("1000", FrequencyUnits.MEGAHERTZ).hashCode());

        FluxDensity jy = new FluxDensity("0.5");
        FluxDensity mJy = new FluxDensity("500", FluxDensityUnits.MILLIJANSKY);
        assertEquals(jy, mJy);
        assertEquals(jy.hashCode(), mJy.hashCode());
        // normalize on 0.5 Jy is expected to pick mJy, and the text keeps one decimal place.
        assertEquals("500.0mJy", jy.normalize().toString());
        assertEquals(new Temperature("250", TemperatureUnits.MILLI_KELVIN), new Temperature("0.25", TemperatureUnits.KELVIN));
    }

    @Test
    public void infiniteDistancesStayInfinite() {
        // Converting an infinite distance to AU must still read as infinite once it is a double,
        // and adding a finite negative distance must leave it infinite.
        Distance far = new Distance(MathUtil.POSITIVE_INFINITY);
        assertTrue(MathUtil.doubleValueIsInfinite(far.toUnits(DistanceUnits.ASTRONOMICAL_UNIT)));
        Distance d = new Distance(new BigDecimal("-3"), DistanceUnits.ASTRONOMICAL_UNIT);
        assertTrue(d.add(far).isInfinite());
        // compareTo returns 1 even against 1e300 AU, a finite value near the top of the double
        // range.
        assertEquals(1, far.compareTo(new Distance("1e300", DistanceUnits.ASTRONOMICAL_UNIT)));
    }

    @Test
    public void dataRatesConvertBetweenSizeAndTimeUnits() {
        // 45,678,901 B/s is 45.678901 MB/s, which rounds to 45.7 at one decimal place, so MB here
        // counts 10^6 bytes.
        DataRate rate = new DataRate(new BigDecimal("45678901"), DataRateUnits.from(DataSizeUnits.BYTE, TimeUnits.SECOND));
        assertEquals("45.7MB/s", rate.convertTo(DataRateUnits.MEGABYTES_PER_SECOND).round(1).toString());
        // 3600 MB per hour is 1 MB per second, and it is expected to equal a DataRate built from a
        // bare "1.0".
        DataRate perHour = new DataRate(new BigDecimal("3600"), DataRateUnits.from(DataSizeUnits.MEGABYTE, TimeUnits.HOUR));
        assertEquals(new DataRate("1.0"), perHour);
    }

    @Test
    public void frequencySignOperations() {
        // 1.5 Hz rounded to zero decimal places is expected to give 2 Hz.
        Frequency f = new Frequency("1.5", FrequencyUnits.HERTZ);
        assertEquals(new Frequency("2", FrequencyUnits.HERTZ), f.round(0));
        try {
            // Negating a positive frequency is expected to throw ArithmeticException, and the
            // catch block checks that f is still positive afterwards.
            f.negate();
            fail("negated a frequency that may not be negative");
        } catch (ArithmeticException expected) {
            assertTrue(f.isPositive());
        }
        // A negative frequency can still be built directly from text, and makeNonNegative turns
        // -0.2 into 0.2.
        Frequency signed = new Frequency("-0.2");
        assertTrue(signed.isNegative());
        assertEquals(new Frequency("0.2"), signed.makeNonNegative());
    }
}
