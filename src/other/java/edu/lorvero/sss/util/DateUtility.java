/*
 * Holds fixed low and high boundary dates built once in GMT, hands out clones so callers cannot
 * alter the shared constants, checks dates against them for equality, and makes ISO-8601 style
 * formatters.
 */
package edu.lorvero.sss.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public
class  DateUtility
{
    public static Date createEarlyDate()
    {
        return (Date) LOW_DATE.clone();
    }
    
    public static Date createLateDate()
    {
        return (Date) HIGH_DATE.clone();
    }
    
    public static boolean earlyDateEquals(Date yourDate)
    {
        return LOW_DATE.equals(yourDate);
    }
    
    public static boolean lateDateEquals(Date yourDate)
    {
        return HIGH_DATE.equals(yourDate);
    }
    
    static public
    DateFormat makeIso8601Formatter()
    {
        // Each call returns a new SimpleDateFormat, so callers do not share one instance; the Z
        // pattern letter writes the zone offset, such as +0000.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }
    
    private static final Calendar CALENDAR;
    private static final Date LOW_DATE;
    private static final Date HIGH_DATE;
    
    static
    {
        CALENDAR = Calendar.getInstance();
        // clear zeroes every field, including milliseconds, which the six-argument set leaves
        // alone, so each boundary is an exact instant that equals checks can match.
        CALENDAR.clear();
        CALENDAR.setTimeZone(TimeZone.getTimeZone("GMT"));
        CALENDAR.set(1752, 8, 14, 0, 0, 0);         // months are zero ordinal in cal
        LOW_DATE = CALENDAR.getTime();
        CALENDAR.set(9999, 11, 31, 0, 0, 0);        // months are zero ordinal in cal
        HIGH_DATE = CALENDAR.getTime();
    }
}
