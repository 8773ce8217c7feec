package edu.lorvero.sss.measure;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class SiderealTimeTest {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static Date utc(int year, int month, int day, int hour, int minute) {
        GregorianCalendar cal = new GregorianCalendar(UTC);
        cal.clear();
        cal.set(year, month, day, hour, minute, 0);
        return cal.getTime();
    }

    private static double seconds(TimeOfDay tod) {
        return tod.getTimeSinceMidnight().toUnits(TimeUnits.SECOND).doubleValue();
    }

    /** Job: Julian date and local sidereal time from a date and a longitude. */
    @Test
    public void julianDateAndSiderealTimeFromDateAndLongitude() {
        // 1987 April 10, 19:21 UT: mean sidereal time at Greenwich 8h34m57.0896s.
        Date date = utc(1987, Calendar.APRIL, 10, 19, 21);
        LocalSiderealTime greenwich = new LocalSiderealTime(date, new Longitude(BigDecimal.ZERO), UTC);
        assertEquals(0, new BigDecimal("2446896.30625").compareTo(greenwich.toJulianDate().value()));
        assertEquals("19:21:00", greenwich.toTimeOfDayUtc().toString(0, 0));
        assertEquals(8 * 3600 + 34 * 60 + 57.0896, seconds(greenwich.toTimeOfDay()), 0.01);

        // 150 degrees west is ten sidereal hours earlier, wrapping below midnight.
        LocalSiderealTime west = new LocalSiderealTime(date, new Longitude(new BigDecimal("-150")), UTC);
        assertEquals(22 * 3600 + 34 * 60 + 57.0896, seconds(west.toTimeOfDay()), 0.01);

        // At 2010 January 1, 0h UT, moving Greenwich to the VLA also moves back a sidereal day.
        date = utc(2010, Calendar.JANUARY, 1, 0, 0);
        LocalSiderealTime vla = new LocalSiderealTime(date, new Longitude(new BigDecimal("-107.6")), UTC);
        greenwich = new LocalSiderealTime(date, new Longitude(BigDecimal.ZERO), UTC);
        assertEquals(vla.getDayNumber(), greenwich.setLocationAndTimeZone(vla.getLocation(), UTC).getDayNumber());
    }

    /** After midnight UT (Julian day fraction at least 0.5) the formula counts from that midnight. */
    @Test
    public void siderealTimeAfterMidnightUt() {
        // 15 solar hours after 2000 January 1, 12h UT, when GMST was 18.697374558 h.
        LocalSiderealTime lst = new LocalSiderealTime(utc(2000, Calendar.JANUARY, 2, 3, 0), new Longitude(BigDecimal.ZERO), UTC);
        assertEquals((18.697374558 + 15 * 1.00273790935 - 24) * 3600, seconds(lst.toTimeOfDay()), 0.01);
    }

    /** Duration arithmetic that LST pressure bins and on-source times rest on. */
    @Test
    public void durationRatiosRoundingAndJulianDateSpan() {
        assertEquals(0, new BigDecimal("6").compareTo(new TimeDuration("3").dividedBy(TimeDuration.parse("30m"))));
        assertEquals(TimeDuration.parse("15m"), new TimeDuration(BigDecimal.ONE).divideBy(new BigDecimal(4)));
        assertEquals(TimeDuration.parse("2s"), TimeDuration.parse("1.2s").round(0, RoundingMode.UP));
        assertEquals(new TimeDuration("12"), new JulianDate("2451545.5").timeBetween(new JulianDate("2451545.0")));
        assertEquals(new JulianDate(2451545).hashCode(), new JulianDate("2451545").hashCode());
        assertEquals(new TimeDuration("1").hashCode(), TimeDuration.parse("60m").hashCode());
        assertEquals(0, TimeDuration.parse("").getValue().signum());
        assertEquals("0:00:10", TimeDuration.parse("9.6s").toStringHms(0, 0));
    }
}
