/*
 * Tests the util helpers one area per test: enum text conversion through EnumerationUtility,
 * string and collection formatting, date sentinels and day numbers, identity lookup, JAXB round
 * trips of user-defined values, compound filters, and merging event statuses. Speed and Holder are
 * small fixtures shaped like the model classes that use these helpers. Each test builds its own
 * inputs, and the expected values in the assertions state each helper's rules.
 */
package edu.lorvero.sss.util;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.Test;

public class UtilityTest {

    /**
     * Two constants with symbols; only SLOW matches its symbol case-sensitively, so the two cases
     * can be compared.
     */
    public enum Speed implements Symbolic {
        VERY_FAST("vf"), SLOW("s");
        private final String symbol;
        Speed(String symbol) { this.symbol = symbol; }
        public String getSymbol() { return symbol; }
        public boolean symbolsAreCaseSensitive() { return this == SLOW; }
        /**
         * toString goes through the shared utility, which gives the display text, e.g. "Very
         * Fast".
         */
        @Override public String toString() { return EnumerationUtility.getSharedInstance().enumToString(this); }
    }

    /** Enum text as the enums' toString/fromString use it: by name, by display text, by symbol. */
    @Test
    public void enumerationTextRoundTrip() {
        EnumerationUtility eu = EnumerationUtility.getSharedInstance();
        assertEquals("Very Fast", Speed.VERY_FAST.toString());
        // Matching by display text ignores case and surrounding spaces.
        assertSame(Speed.VERY_FAST, eu.enumFromString(Speed.class, " very fast "));
        assertSame(Speed.VERY_FAST, eu.enumFromString(Speed.class, "VERY_FAST"));
        // "VF" matches VERY_FAST's symbol "vf" because that constant's symbols are not
        // case-sensitive.
        assertSame(Speed.VERY_FAST, eu.enumFromString(Speed.class, "VF"));
        assertSame(Speed.SLOW, eu.enumFromString(Speed.class, "s"));
        // SLOW's symbol is case-sensitive, so "S" does not match and null is returned.
        assertNull(eu.enumFromString(Speed.class, "S"));
        // With no Speed.properties, the first constant is the default and all are selectable.
        assertSame(Speed.VERY_FAST, eu.getDefaultValueFor(Speed.class));
        assertEquals(2, eu.getSelectableSetFor(Speed.class).size());
    }

    /** String lists as the model writes and reads them, and collection text with a getter. */
    @Test
    public void stringAndCollectionHelpers() {
        StringUtil su = StringUtil.getInstance();
        // A null element becomes an empty string between separators, giving two separators with
        // nothing between them.
        String text = su.fromCollection(Arrays.asList("A", null, "B"), " | ");
        assertEquals("A |  | B", text);
        // Reading the text back gives "" where null was written, so null does not survive a round
        // trip.
        assertEquals(Arrays.asList("A", "", "B"), su.toCollection(text, " | ", null));
        assertEquals("", su.normalizeString(null));
        assertEquals("1200.0", su.formatNoScientificNotation(1.2e3));
        // The escape character is doubled and "*" becomes "%": a, "!" to "!!", b, "*" to "%".
        assertEquals("a!!b%", su.globToSqlLike("a!b*", '!'));

        List<Speed> speeds = Arrays.asList(Speed.SLOW, null, Speed.VERY_FAST);
        // Each element is printed through getSymbol with prefix and suffix; null prints as NULL
        // with them too.
        assertEquals("<s>, <NULL>, <vf>", CollectionsUtility.toString(speeds, "<", ">", ", ", "getSymbol"));
        // With no such method each element's toString is used, and null prefix and suffix add
        // nothing.
        assertEquals("Slow;NULL;Very Fast", CollectionsUtility.toString(speeds, null, null, ";", "noSuchMethod"));
        // 2 is in both lists; list order does not matter.
        assertTrue(CollectionsUtility.hasCommonElement(Arrays.asList(1, 2), new ArrayList<Integer>(Arrays.asList(5, 4, 2))));
    }

    /** Sentinel dates, XML calendars and day numbers. */
    @Test
    public void dateHelpers() throws Exception {
        Date late = DateUtility.createLateDate();
        // The second call checks that changing the returned date does not alter later late dates.
        assertTrue(DateUtility.lateDateEquals(late));
        late.setTime(0);
        assertTrue(DateUtility.lateDateEquals(DateUtility.createLateDate()));
        assertTrue(DateUtility.createEarlyDate().before(new Date(0)));

        TimeZone utc = TimeZone.getTimeZone("UTC");
        GregorianCalendar cal = new GregorianCalendar(utc);
        cal.clear();
        cal.set(2012, Calendar.MAY, 8, 23, 30, 0);
        Date d = cal.getTime();
        XMLGregorianCalendar xml = DateUtility.createXmlGregorianFor(d);
        assertEquals(d, xml.toGregorianCalendar().getTime());
        // 2012-05-08 23:30 UTC is still the 8th in UTC, giving 20120508.
        assertEquals(20120508, DateUtility.calcYyMmDd(d, utc));
        // In GMT+2 the same instant is 01:30 on the 9th, giving 20120509.
        assertEquals(20120509, DateUtility.calcYyMmDd(d, TimeZone.getTimeZone("GMT+2")));
    }

    /** Identity lookups, user-defined values and filters. */
    @Test
    public void objectKeyValueAndFilterRules() {
        String a = new String("x");
        String b = new String("x");
        // a and b are equal but distinct objects; only the reference b at index 1 counts.
        assertEquals(1, ObjectUtility.firstReferenceTo(Arrays.asList(a, b), b));
        assertEquals(-1, ObjectUtility.firstReferenceTo(Arrays.asList(a), b));
        assertTrue(ObjectUtility.objectsAreEqual(null, null));
        assertFalse(ObjectUtility.objectsAreEqual(null, a));

        // User-defined values go through JAXB as an array of entries, as the model classes write them.
        Holder out = new Holder();
        out.values.put("k", "line 1\nline 2");
        out.values.put("a", "");
        StringWriter xml = new StringWriter();
        JAXB.marshal(out, xml);
        Holder in = new Holder();
        // The stale entry checks that setXml replaces the map's contents rather than adding to
        // them.
        in.values.put("old", "gone");
        in.setXml(JAXB.unmarshal(new StringReader(xml.toString()), Holder.class).getXml());
        // The multi-line value and the empty value both survive the marshal and unmarshal.
        assertEquals(out.values, in.values);

        Filter<Integer> even = new Filter<Integer>() {
            public boolean allows(Integer i) { return i % 2 == 0; }
            public boolean blocks(Integer i) { return !allows(i); }
        };
        Filter<Integer> big = new Filter<Integer>() {
            public boolean allows(Integer i) { return i > 10; }
            public boolean blocks(Integer i) { return !allows(i); }
        };
        // Combines both filters; the operator can be changed later on the same instance.
        CompoundFilter<Integer> and = new CompoundFilter<Integer>(Arrays.asList(even, big), LogicalOperator.AND);
        assertTrue(and.allows(12));
        // 8 is even but not over 10, so AND blocks it.
        assertTrue(and.blocks(8));
        and.setOperator(LogicalOperator.OR);
        // Under OR, 8 passes as even; 7 is neither even nor over 10, so it is blocked.
        assertTrue(and.allows(8));
        assertTrue(and.blocks(7));
    }

    @XmlRootElement
    public static class Holder {
        /**
         * Sorted so the entries are written in key order; JAXB reaches the map only through the
         * getXml and setXml pair.
         */
        SortedMap<String, String> values = new TreeMap<String, String>();
        @XmlElementWrapper(name = "userDefinedValues")
        @XmlElement(name = "userDefinedValue")
        public KeyValue.StringString[] getXml() { return KeyValue.StringString.mapToArray(values); }
        public void setXml(KeyValue.StringString[] entries) { KeyValue.StringString.arrayToMap(entries, values); }
    }

    /** Merging event statuses into a set status. */
    @Test
    public void eventSetStatusMerging() {
        // An in-progress event makes the whole set in progress even when the other is completed.
        assertSame(EventSetStatus.IN_PROGRESS, EventSetStatus.createFrom(EventStatus.COMPLETED, EventStatus.IN_PROGRESS));
        assertSame(EventSetStatus.NOT_YET_SCHEDULED, EventSetStatus.createFrom(EventStatus.CANCELED, EventStatus.NOT_YET_SCHEDULED));
        // A canceled event does not stop the set from counting as completed.
        assertSame(EventSetStatus.COMPLETED, EventSetStatus.createFrom(EventStatus.CANCELED, EventStatus.COMPLETED));
        assertSame(EventSetStatus.SCHEDULED_BUT_NOT_STARTED,
                EventSetStatus.createFrom(EventStatus.NOT_YET_SCHEDULED, EventStatus.SCHEDULED_BUT_NOT_STARTED));
        // createFrom also accepts set statuses, as with ON_HOLD here.
        assertSame(EventSetStatus.NOT_READY_TO_BE_SCHEDULED,
                EventSetStatus.createFrom(EventSetStatus.ON_HOLD, EventSetStatus.NOT_READY_TO_BE_SCHEDULED));
    }

}
