/*
 * One test checks conversions among ArcUnits, and that Angle equality and convertTo depend on the
 * angle itself, not on the unit it is held in.
 */
package edu.lorvero.sss.measure;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Job: converting angles between units.
 */
public class AngleConversionTest {

    @Test
    public void convertsAnglesBetweenUnits() {
        // compareTo rather than equals, because BigDecimal.equals also compares scale, so 3600 and
        // 3600.0 would differ.
        assertEquals(0, new BigDecimal("3600").compareTo(new Angle("1").toUnits(ArcUnits.ARC_SECOND)));
        assertEquals(0, new BigDecimal("15").compareTo(new Angle("1", ArcUnits.HOUR).toUnits(ArcUnits.DEGREE)));
        assertEquals(0, new BigDecimal("1000").compareTo(ArcUnits.ARC_SECOND.toUnits(ArcUnits.MILLI_ARC_SECOND)));
        // The one-argument constructor works in degrees, as the 3600 arcseconds above show.
        assertEquals(Math.PI, new Angle("180").toUnits(ArcUnits.RADIAN).doubleValue(), 1e-15);
        // Equal angles in different units are equal; convertTo keeps the angle.
        assertEquals(new Angle("1"), new Angle("60", ArcUnits.ARC_MINUTE));
        assertEquals(new Angle("0.5", ArcUnits.HOUR), new Angle("7.5").convertTo(ArcUnits.MINUTE));
        // 7.5 degrees is half an hour of time, which is 30 minutes, printed with one decimal place
        // and an m suffix.
        assertEquals("30.0m", new Angle("7.5").convertTo(ArcUnits.MINUTE).toString());
    }
}
