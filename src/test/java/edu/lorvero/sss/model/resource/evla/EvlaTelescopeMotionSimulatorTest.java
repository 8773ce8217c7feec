/*
 * Drives an EvlaTelescopeMotionSimulator through single slews and checks the time each takes and
 * where the antenna is left. Each moveTo gets a start and an end position plus a wrap preference,
 * and an optional time cap as a last argument. Afterwards the current azimuth, elevation, wrap and
 * errors are read back.
 */
package edu.lorvero.sss.model.resource.evla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.project.scan.AntennaWrap;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job: the slew time of an EVLA antenna between two pointings, over the quicker wrap, plus
 * settling time.
 */
public class EvlaTelescopeMotionSimulatorTest {

    /**
     * Converts a duration to seconds as a double, for assertions with a tolerance.
     */
    private static double seconds(TimeDuration t) {
        return t.toUnits(TimeUnits.SECOND).doubleValue();
    }

    private static double degrees(edu.lorvero.sss.measure.Angle a) {
        return a.toUnits(ArcUnits.DEGREE).doubleValue();
    }

    /**
     * The returned time covers the slew from 225 to the first position, 285: 60 degrees at 40 a
     * minute is 90 s, plus 7 s of settling, 97 s. The antenna is left at the second position,
     * 290/40.
     */
    @Test
    public void slewsOverTheQuickerWrap() {
        // From the default 225/35, az 285 is 60 degrees clockwise (300 counterclockwise) at
        // 40 degrees a minute, then 7 s of settling.
        EvlaTelescopeMotionSimulator sim = new EvlaTelescopeMotionSimulator();
        TimeDuration t = sim.moveTo(new Longitude("285.0"), new Latitude("35.0"), new Longitude("290.0"),
                                    new Latitude("40.0"), AntennaWrap.NO_PREFERENCE, false);
        assertEquals(97.0, seconds(t), 0.01);
        assertTrue(sim.getErrors().isEmpty());
        assertEquals(290.0, degrees(sim.getCurrentAntennaAzimuth()), 1e-9);
        assertEquals(40.0, degrees(sim.getCurrentAntennaElevation()), 1e-9);
        // The shorter clockwise route is chosen and kept as the current wrap.
        assertEquals(AntennaWrap.CLOCKWISE, sim.getCurrentAntennaWrap());
    }

    @Test
    public void lowElevationsAreRaisedAndLongSlewsCappedPartway() {
        // Both requested elevations are too low, so both errors are reported, start first, and the
        // antenna ends at 8 degrees instead of 3.
        EvlaTelescopeMotionSimulator sim = new EvlaTelescopeMotionSimulator();
        sim.moveTo(new Longitude("225.0"), new Latitude("2.0"), new Longitude("225.0"), new Latitude("3.0"),
                   AntennaWrap.NO_PREFERENCE, false);
        assertEquals(Arrays.asList(EvlaTelescopeMotionSimulator.Error.ELEVATION_OUT_OF_RANGE,
                                   EvlaTelescopeMotionSimulator.Error.SCAN_END_ELEVATION_OUT_OF_RANGE),
                     sim.getErrors());
        assertEquals(8.0, degrees(sim.getCurrentAntennaElevation()), 1e-9);

        // 20 s of a 60 degree slew covers about 13.3 degrees of it
        EvlaTelescopeMotionSimulator capped = new EvlaTelescopeMotionSimulator();
        TimeDuration t = capped.moveTo(new Longitude("285.0"), new Latitude("35.0"), new Longitude("290.0"),
                                       new Latitude("35.0"), AntennaWrap.NO_PREFERENCE, false,
                                       new TimeDuration("20.0", TimeUnits.SECOND));
        assertEquals(20.0, seconds(t), 1e-9);
        assertEquals(225.0 + 20 * 40 / 60.0, degrees(capped.getCurrentAntennaAzimuth()), 0.001);
    }
}
