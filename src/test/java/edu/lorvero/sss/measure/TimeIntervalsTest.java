/*
 * Checks time-of-day, sidereal-time and date intervals: parsing "start/end" text, containment and
 * overlap across midnight, stepping through an interval, merging lists of intervals and an XML
 * round trip through JAXB. By default an interval includes its start but not its end. An end
 * earlier than the start wraps past midnight. The tests share no state. The tod helper parses a
 * time of day, and hours builds a TimeDuration from a bare number, which is read as hours.
 */
package edu.lorvero.sss.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.lorvero.sss.math.RealInterval.IntervalType;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

public class TimeIntervalsTest {

    private static TimeOfDay tod(String text) {
        return TimeOfDay.parse(text);
    }

    private static TimeDuration hours(String h) {
        return new TimeDuration(h);
    }

    /** Job: time-of-day intervals and LST intervals (contains, overlap, wrap past 24h). */
    @Test
    public void timeOfDayAndSiderealIntervals() {
        // 22:00/02:00 wraps past midnight, so it holds 23:30 and 01:00 but not noon; it lasts 4
        // hours, and its center falls two hours after 22:00, at 00:00.
        TimeOfDayInterval night = TimeOfDayInterval.parse("22:00:00/02:00:00");
        assertTrue(night.contains(tod("23:30")));
        assertTrue(night.contains(tod("01:00")));
        assertFalse(night.contains(tod("12:00")));
        assertEquals(hours("4"), night.getDuration());
        assertEquals("00:00:00", night.getCenterTime().toString(0, 0));
        // 01:00-03:00 shares the hour from 01:00 to 02:00 with the night interval, while
        // 03:00-21:00 lies wholly in the gap between its end and its start.
        assertTrue(night.overlaps(TimeOfDayInterval.parse("01:00/03:00")));
        assertFalse(night.overlaps(TimeOfDayInterval.parse("03:00/21:00")));
        // Ends are exclusive: an interval contains its equal, and touching intervals do not overlap.
        assertTrue(night.contains(night.clone()));
        assertFalse(night.overlaps(TimeOfDayInterval.parse("02:00/03:00")));

        LocalSiderealTime start = new LocalSiderealTime(new Date(1262304000000L), new Longitude(new BigDecimal("-107.6")),
                TimeZone.getTimeZone("UTC"));
        // The start is set to 23:00 LST, and the interval runs three sidereal hours from there to
        // 02:00.
        start.setSiderealTime(tod("23:00"));
        LocalSiderealTimeInterval lstNight = new LocalSiderealTimeInterval(start, start.clone().addSidereal(hours("3")));
        // 23:30 to 01:30 LST, a day later, lies inside 23:00 to 02:00; 01:00 to 03:00 does not.
        LocalSiderealTime inner = start.clone().addSidereal(hours("24.5"));
        // Adding 24.5 sidereal hours lands at 23:30, so containment is expected to go by sidereal
        // time of day and not by which day it is.
        assertTrue(lstNight.contains(new LocalSiderealTimeInterval(inner, inner.clone().addSidereal(hours("2")))));
        LocalSiderealTime late = start.clone().addSidereal(hours("2"));
        // This interval starts at 01:00 and ends at 03:00, past the 02:00 end.
        assertFalse(lstNight.contains(new LocalSiderealTimeInterval(late, late.clone().addSidereal(hours("2")))));
    }

    @Test
    public void timeOfDayWrapsParsesAndFormats() {
        // Adding and subtracting wrap around 24 hours: 23:00 plus 3 hours is 02:00, and taking an
        // hour or 60 minutes from 00:30 gives 23:30.
        assertEquals(tod("02:00"), tod("23:00").add(hours("3")));
        assertEquals(tod("23:30"), tod("00:30").subtract(hours("1")));
        assertEquals(tod("23:30"), tod("00:30").add(new BigDecimal("-60"), TimeUnits.MINUTE));
        // timeUntil counts forward across midnight, so 22:00 to 02:00 is 4 hours rather than -20.
        assertEquals(hours("4"), tod("22:00").timeUntil(tod("02:00")));
        // A bare decimal is read as hours, so "6.5" is 06:30.
        assertEquals("06:30:00", tod("6.5").toString(0, 0));
        // Formatting rounds 59.96 s up, and the carry is shown as 24:00:00 rather than wrapping to
        // 00:00:00.
        assertEquals("24:00:00", tod("23:59:59.96").toString(0, 1));
        // Hours past 24, minutes or seconds of 60, a negative hour and four fields are each
        // expected to throw IllegalArgumentException.
        for (String bad : new String[] {"25:00", "12:60", "-1:00", "1:2:3:4", "12:00:60"}) {
            try {
                tod(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
    }

    @Test
    public void timeOfDayIntervalEndpointsWholeDayAndIteration() {
        TimeOfDayInterval range = TimeOfDayInterval.parse("01:00/02:00");
        // The default test excludes the end. CLOSED includes it, OPEN excludes the start, and a
        // null type acts like the default, which includes the start.
        assertFalse(range.contains(tod("02:00")));
        assertTrue(range.contains(tod("02:00"), IntervalType.CLOSED));
        assertFalse(range.contains(tod("01:00"), IntervalType.OPEN));
        assertTrue(range.contains(tod("01:00"), null));

        // An interval made without arguments spans the whole day.
        assertTrue(new TimeOfDayInterval().spansWholeDay());
        // Equal start and end make an empty interval rather than a full day, so not even 05:00 is
        // in it.
        TimeOfDayInterval empty = TimeOfDayInterval.parse("05:00/05:00");
        assertFalse(empty.isFullDay());
        assertFalse(empty.contains(tod("05:00")));

        List<String> steps = new ArrayList<String>();
        // Stepping by one hour from 22:00 to 01:00 crosses midnight and includes the end, which
        // gives four values.
        for (Iterator<TimeOfDay> it = TimeOfDayInterval.parse("22:00/01:00").iterator(hours("1")); it.hasNext();) {
            steps.add(it.next().toString(0, 0));
        }
        assertEquals(Arrays.asList("22:00:00", "23:00:00", "00:00:00", "01:00:00"), steps);

        // reset moves the existing endpoint objects back to the whole day.
        TimeOfDay oldStart = range.getStart();
        range.reset();
        assertSame(oldStart, range.getStart());
        // assertSame above proves that reset kept the same start object, and afterwards the
        // interval reports its default state.
        assertTrue(range.isInDefaultState());
    }

    @Test
    public void sortedAndCompressedMergesAndRejoinsAcrossMidnight() {
        List<TimeOfDayInterval> ranges = new ArrayList<TimeOfDayInterval>();
        // The input is unsorted, with 10-12 overlapping 11-13 and 22:00-01:00 overlapping
        // 00:30-02:00 across midnight.
        for (String text : new String[] {"10:00/12:00", "22:00/01:00", "11:00/13:00", "00:30/02:00", "05:00/06:00"}) {
            ranges.add(TimeOfDayInterval.parse(text));
        }
        List<String> merged = new ArrayList<String>();
        for (TimeOfDayInterval range : TimeOfDayInterval.toSortedAndCompressed(ranges)) {
            merged.add(range.getStart().toString(0, 0) + "/" + range.getEnd().toString(0, 0));
        }
        // The result is expected sorted by start and with overlaps merged, and the pair across
        // midnight comes back as one wrapping 22:00-02:00 interval rather than being split at
        // midnight.
        assertEquals(Arrays.asList("05:00:00/06:00:00", "10:00:00/13:00:00", "22:00:00/02:00:00"), merged);

        // 24:00 is accepted as an end, and two halves that only touch at noon and midnight merge
        // into one full day, so merging joins touching ends even though overlaps does not count
        // them.
        List<TimeOfDayInterval> halves = Arrays.asList(TimeOfDayInterval.parse("12:00/24:00"), TimeOfDayInterval.parse("00:00/12:00"));
        List<TimeOfDayInterval> whole = TimeOfDayInterval.toSortedAndCompressed(halves);
        assertEquals(1, whole.size());
        assertTrue(whole.get(0).isFullDay());
    }

    @Test
    public void timeIntervalContainsDurationAndText() {
        // The start is given as a date alone and the end with a time and a +0000 offset, so the
        // interval lasts 36 hours and its center lies 18 hours after the start.
        TimeInterval interval = TimeInterval.parse("2010-03-01/2010-03-02T12:00:00.000+0000");
        assertTrue(interval.contains(new Date(1267401600000L)));
        // The end is excluded from a date interval too.
        assertFalse(interval.contains(interval.getEnd()));
        assertEquals(hours("36"), interval.getDuration());
        assertEquals(new Date(1267401600000L + 18 * 3600000L), interval.getCenterTime());
        // The text from toString parses back to an equal interval.
        assertEquals(interval, TimeInterval.parse(interval.toString()));
        // A TimeInterval made without arguments contains the current time.
        assertTrue(new TimeInterval().contains(new Date()));
        // Two intervals are contiguous when one starts at the instant the other ends.
        assertTrue(interval.isContiguousWith(new TimeInterval(interval.getEnd(), new Date())));
        try {
            // An end before the start is expected to throw IllegalArgumentException.
            new TimeInterval(interval.getEnd(), interval.getStart());
            fail("end before start");
        } catch (IllegalArgumentException expected) {
            // rejected
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void timeOfDayIntervalXmlRoundTrip() throws Exception {
        // One context is built for both classes, and each value is wrapped in a JAXBElement named
        // x so that it has a root element; unmarshalling with the declared class reads the value
        // back.
        JAXBContext context = JAXBContext.newInstance(TimeOfDayInterval.class, TimeInterval.class);
        // The fractional seconds and the wrap past midnight must both survive the trip through
        // XML.
        TimeOfDayInterval range = TimeOfDayInterval.parse("22:15:30.25/02:00");
        TimeInterval dates = TimeInterval.parse("2010-03-01/2010-03-02");
        for (Object value : new Object[] {range, dates}) {
            StringWriter xml = new StringWriter();
            context.createMarshaller().marshal(new JAXBElement(new QName("x"), value.getClass(), value), xml);
            Object back = context.createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml.toString())), value.getClass()).getValue();
            // The XML text is the failure message, so a mismatch shows what was written.
            assertEquals(xml.toString(), value, back);
        }
    }
}
