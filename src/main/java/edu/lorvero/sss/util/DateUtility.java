package edu.lorvero.sss.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Static helpers for sentinel dates and date conversions. GREG_CAL is a single shared calendar
 * that each XML conversion overwrites.
 */
public class DateUtility {

    //fields

    private static final Date LOW_DATE;
    private static final Date HIGH_DATE;
    private static final GregorianCalendar GREG_CAL = new GregorianCalendar();

    private static DatatypeFactory XML_DATE_MAKER;


    //static constructor

    static {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, including milliseconds, so both sentinels are exact instants
        // and the equals checks below can match.
        calendar.clear();
        // Fixed to GMT so the sentinel instants are the same whatever the host's default zone.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.set(1752, Calendar.SEPTEMBER, 14, 0, 0, 0);
        LOW_DATE = calendar.getTime();

        // Reuses the cleared calendar; set() leaves MILLISECOND at zero.
        calendar.set(9999, Calendar.DECEMBER, 31, 0, 0, 0);
        HIGH_DATE = calendar.getTime();
    }


    //public static methods

    /**
     * This method provides a consistent way for applications to represent a truly early date. If
     * one needs to use a 'no start' approach for a {@link Date}, then using this method is
     * preferred over using an arbitrary {@link Date} in the far past.
     *
     * @return a {@link java.util.Date} that should be considered as before all the {@code Date}
     * instances in one's application.
     */
    public static Date createEarlyDate() {
        // Date is mutable, so a clone is returned to keep callers from altering the shared
        // sentinel.
        return (Date)LOW_DATE.clone();
    }

    /**
     * This method provides a consistent way for applications to represent a truly late date. If
     * one needs to use a 'no end' approach for a {@link Date}, then using this method is preferred
     * over using an arbitrary {@link Date} in the far future.
     *
     * @return a {@link java.util.Date} that should be considered as after all the {@code Date}
     * instances in one's application.
     */
    public static Date createLateDate() {
        return (Date)HIGH_DATE.clone();
    }

    /**
     * Given a {@link Date} object, return {@code true} if the given date is equal to the value
     * returned by {@link DateUtility#createEarlyDate()}.
     *
     * @param yourDate the {@link java.util.Date} to be checked.
     * @return a {@code boolean}.
     */
    public static boolean earlyDateEquals(Date yourDate) {
        // Exact millisecond equality: a date shifted by any arithmetic no longer matches. A null
        // argument gives false.
        return LOW_DATE.equals(yourDate);
    }

    /**
     * Given a {@link Date} object, return {@code true} if the given date is equal to the value
     * returned by {@link DateUtility#createLateDate()}.
     *
     * @param yourDate the {@link java.util.Date} to be checked.
     * @return a {@code boolean}.
     */
    public static boolean lateDateEquals(Date yourDate) {
        return HIGH_DATE.equals(yourDate);
    }

    /**
     * Creates a {@link DateFormat} that uses an ISO 8601-based time format.
     *
     * @return a {@link DateFormat} instance.
     */
    public static DateFormat makeIso8601Formatter() {
        // SimpleDateFormat is not thread-safe, so a new one is made per call. Z writes the offset
        // without a colon, as in -0700.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    /**
     * Creates an {@link javax.xml.datatype.XMLGregorianCalendar} for the given
     * {@link java.util.Date}; to be used for marshalling of data as XML.
     *
     * @param dateTime the {@link java.util.Date} object from which the {@code XMLGregorianCalendar}
     * will be constructed.
     *
     * @return a {@link javax.xml.datatype.XMLGregorianCalendar} object representing
     * the given date.
     *
     * @throws javax.xml.datatype.DatatypeConfigurationException if no {@link DatatypeFactory}
     * can be created.
     */
    public static XMLGregorianCalendar createXmlGregorianFor(Date dateTime)
            throws DatatypeConfigurationException {
        // The factory is created on the first call. newInstance throws
        // DatatypeConfigurationException if no implementation is available.
        if(XML_DATE_MAKER == null)
            XML_DATE_MAKER = DatatypeFactory.newInstance();
        // A null dateTime throws here. The result uses GREG_CAL's zone, the default zone when the
        // class was loaded.
        synchronized (GREG_CAL) {
            GREG_CAL.setTime(dateTime);
            return XML_DATE_MAKER.newXMLGregorianCalendar(GREG_CAL);
        }
    }
    
    /**
     * This convenience method provides the eight-digit integer date representation
     * (year, month, day) for the given {@code Date} in the default time zone.
     * Something like: 20120508.
     * 
     * @param d     The {@code Date} to convert.
     * @return  the integer representation of the given date.
     */
    public static int calcYyMmDd(Date d) {
        return calcYyMmDd(d, TimeZone.getDefault());
    }

    /**
     * For special cases, the time zone can be specified with this method.
     *
     * @param d     The {@code Date} to convert.
     * @param tz    The TimeZone to use.
     * @return  the integer representation of the given date.
     *
     * @see #calcYyMmDd(java.util.Date) 
     */
    public static int calcYyMmDd(Date d, TimeZone tz) {
        // A null zone falls back to the default zone.
        if (tz == null)
            tz = TimeZone.getDefault();
        
        Calendar c = Calendar.getInstance(tz);
        c.setTime(d);
        
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;      // Calendar Months are zero indexed.
        int day = c.get(Calendar.DAY_OF_MONTH);
        
        // The year is shifted four decimal places and month and day take two digits each, so
        // comparing these ints orders them like the dates.
        return (year * 10000) + (month * 100) + day;
    }

}
