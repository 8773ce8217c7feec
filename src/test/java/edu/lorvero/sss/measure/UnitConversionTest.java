package edu.lorvero.sss.measure;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Job: converting frequencies, distances and velocities between units.
 */
public class UnitConversionTest {

    @Test
    public void convertsFrequenciesDistancesAndVelocities() {
        Frequency f = Frequency.parse("1.4GHz");
        assertEquals(0, new BigDecimal("1400").compareTo(f.toUnits(FrequencyUnits.MEGAHERTZ)));
        assertEquals(new Frequency("1400", FrequencyUnits.MEGAHERTZ), f);
        assertEquals("1.4GHz", new Frequency("0.0014", FrequencyUnits.TERAHERTZ).normalize().toString());

        // The wavelength of 1.4 GHz light, as Wave derives it: 21.4 cm.
        assertEquals(214.137, f.makeWave().getWavelengthValueIn(DistanceUnits.MILLIMETER).doubleValue(), 0.001);

        // An ephemeris distance, read the way JplEphemerisTableReader builds it.
        Distance d = Distance.parse("1.5" + DistanceUnits.ASTRONOMICAL_UNIT.getSymbol());
        assertEquals(224396806.05, d.toUnits(DistanceUnits.KILOMETER).doubleValue(), 1e-6);

        // AU per day, the script builders' radial velocity units.
        LinearVelocity v = new LinearVelocity("1", LinearVelocityUnits.from(DistanceUnits.ASTRONOMICAL_UNIT, TimeUnits.DAY));
        assertEquals(1731.456837, v.toUnits(LinearVelocityUnits.KILOMETERS_PER_SECOND).doubleValue(), 1e-6);
        assertEquals(LinearVelocityUnits.from(DistanceUnits.METER, TimeUnits.SECOND), LinearVelocity.parse("3 m/s").getUnits());
    }
}
