package edu.lorvero.sss.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * The parsing, normalising and formatting rules that latitudes, longitudes and angles rest on.
 */
public class AngleRulesTest {

    private static void assertDegrees(double expected, EquatorialArc<?> arc) {
        assertEquals(expected, arc.toUnits(ArcUnits.DEGREE).doubleValue(), 1e-12);
    }

    @Test
    public void sexagesimalTextIsReadInTheArcsOwnUnits() {
        // Latitudes read colons as degrees, longitudes as hours; three plain numbers act as colons.
        assertDegrees(-12.504305555555556, Latitude.parse("-12:30:15.5"));
        assertEquals(ArcUnits.HOUR, Longitude.parse("12:30:00").getUnits());
        assertDegrees(187.5, Longitude.parse("12 30 00"));
        // Symbol text, as JplEphemerisTableReader and LocalSiderealTime write it; the sign covers all parts.
        assertDegrees(-12.504305555555556, Latitude.parse("-12d30'15.5\""));
        assertDegrees(360 - 107.61772750, Longitude.parse("-107d 37' 03.819\""));
        assertEquals(0, new BigDecimal("3").compareTo(Angle.parse("3d").toUnits(ArcUnits.DEGREE)));
        // Colon text is not an Angle; EvlaPointingPosition relies on this to fall back to Latitude.
        for (String bad : new String[] {"12:30", "12 30", "12x", "1d2"}) {
            try {
                Angle.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // expected
            }
        }
    }

    @Test
    public void arcsAreBroughtIntoRange() {
        assertDegrees(355, new Longitude("-5"));
        assertDegrees(10, new Longitude("350").add(new Angle("20")));
        assertDegrees(80, new Latitude("100"));
        assertDegrees(-20, new Latitude("200"));
        assertDegrees(-80, new Latitude("-80").add(new BigDecimal("-360"), ArcUnits.DEGREE));
        assertEquals(new Angle("-10"), new Angle("-370").normalize());
        assertEquals(new Angle("270"), new Angle("-90").convertToPositiveNormal());
        assertEquals(new Angle("-90"), new Angle("270").convertToMinAbsValueNormal());
        assertEquals(new Angle("180"), new Angle("180").convertToMinAbsValueNormal());
        // A wrapping interval: 350 to 10 degrees.
        LongitudeInterval wrap = LongitudeInterval.parse("350d - 10d");
        assertDegrees(0, wrap.getCenter());
        assertEquals(wrap, LongitudeInterval.parse(wrap.toString()));
    }

    @Test
    public void sexagesimalTextSignsOnlyTheLeadingPartAndNeverShowsSixtySeconds() {
        assertEquals("-12:30:15.5", Latitude.parse("-12:30:15.5").toString(":"));
        assertEquals("-00:30:00", Latitude.parse("-00:30:00").toString(":"));
        assertEquals("-00d30'00\"", Latitude.parse("-0:30:0").toStringDms(0, 0));
        assertEquals("02h00m00s", Longitude.parse("01:59:59.7").toStringHms(0, 0));
        assertEquals("+12&#x00B0;30&#x0027;15.50&#x0022;", Latitude.parse("12:30:15.5").toStringDmsHtml(2, 2));
        // Formatted text parses back to the same arc.
        Longitude ra = Longitude.parse("05:34:31.94");
        assertEquals(ra, Longitude.parse(ra.toStringHms(2, 2)));
    }
}
