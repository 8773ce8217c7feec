package edu.lorvero.sss.measure;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A Julian date, which is also available as a modified Julian date and as a
 * Gregorian calendar date (represented by <code>Date</code>).
 * <p>
 * Conversions between Julian dates and Gregorian dates are made as a simple count
 * of milliseconds from the modified Julian date zero point, 1858 November 17 0:00 UTC.
 * No provision is made for leap seconds.
 */
public class JulianDate implements Cloneable, Comparable<JulianDate>
{
    /*
     * The Julian date at which the modified Julian date is zero (1858 November 17 0:00 UTC).
     */
    private static final BigDecimal JULIAN_DATE_AT_MJD_ZERO = new BigDecimal( "2400000.5" );
    private static final Date UTC_DATE_AT_MJD_ZERO;
    private static final long MILLISECONDS_AT_MJD_ZERO;
    /**
     * This calendar is shared by every instance. It serves the static initializer
     * and toTimeOfDayUtc, and each use sets its time before reading it.
     */
    private static final GregorianCalendar GREGORIAN_UTC_CALENDAR = new GregorianCalendar( TimeZone.getTimeZone( "GMT+0" ) );
    static
    {
        // The constructor leaves the calendar at the current time, and the six-field set below
        // does not touch MILLISECOND. Clearing first keeps the current milliseconds out of the
        // zero point.
        GREGORIAN_UTC_CALENDAR.clear();
        GREGORIAN_UTC_CALENDAR.set( 1858, Calendar.NOVEMBER, 17, 0, 0, 0 );
        UTC_DATE_AT_MJD_ZERO = GREGORIAN_UTC_CALENDAR.getTime();
        // The zero point falls before 1970, so this count of milliseconds is negative.
        MILLISECONDS_AT_MJD_ZERO = UTC_DATE_AT_MJD_ZERO.getTime();
    }
    private static final java.util.Calendar LOCAL_CALENDAR = Calendar.getInstance();
    private static final java.util.Calendar CALENDAR = Calendar.getInstance();

    private Date gd;
    private BigDecimal jd;
    private BigDecimal mjd;

    private static JulianDate CLONE_BASE = null;

    private static final BigDecimal JULIAN_DATE_AT_EPOCH_2000 = new BigDecimal( "2451545.0" );
    private static final BigDecimal JULIAN_YEAR_IN_DAYS = new BigDecimal( "365.25" );
    private static final BigDecimal TWO_THOUSAND = new BigDecimal( "2000.0" );

    private static final BigDecimal MS_PER_DAY = TimeUnits.DAY.toUnits( TimeUnits.MILLISECOND );
    private static final BigDecimal DAYS_PER_MS = TimeUnits.MILLISECOND.toUnits( TimeUnits.DAY );
    /**
     * Eight decimals of a day is 0.864 ms per step. Rounding one millisecond to this scale errs by
     * at most 0.432 ms, so converting back and rounding always recovers the same millisecond. For
     * example, 1 ms becomes 0.00000001 day, which becomes 0.864 ms and rounds back to 1 ms.
     */
    private static final int DAY_SCALE = 8;

    /**
     * Create a new JulianDate instance for this instant.
     */
    public JulianDate()
    {
        this( new Date() );
    }

    /**
     * Create a new JulianDate instance using the given Gregorian date (as represented by
     * the <code>Date</code> class.
     *
     * @param gregorianCalendarDate the gregorian calendar date from which this new JulianDate
     *                              will be set.
     */
    public JulianDate( Date gregorianCalendarDate )
    {
        setValues( gregorianCalendarDate );
    }

    /**
     * Create a new JulianDate instance from the given Julian date value.
     *
     * @param julianDate the Julian date value from which the Gregorian and Modified Julian Dates
     *                   will be derived.
     */
    public JulianDate( BigDecimal julianDate )
    {
        setValues( julianDate );
    }

    /**
     * Create a new JulianDate instance from the given Julian date value.
     *
     * @param julianDate the Julian date value from which the Gregorian and Modified Julian Dates
     *                   will be derived.
     */
    public JulianDate( String julianDate )
    {
        setValues( julianDate );
    }

    /**
     * Create a new JulianDate instance using the integer value of a given Julian date.
     *
     * @param julianDayNumber the Julian day number from which this instance will be set.
     */
    public JulianDate( int julianDayNumber )
    {
        setValues( julianDayNumber );
    }

    /**
     * Create a new JulianDate instance representing a date value of 0.0 on a modified Julian calendar.
     * The equivalent date value on a standard Julian calendar would be Julian date 2400000.5 or Gregorian
     * date November 17, 1858, 00:00:00.0 UTC.
     */
    public static JulianDate makeMjdZero()
    {
        return new JulianDate( JULIAN_DATE_AT_MJD_ZERO );
    }

    /**
     * Create a new JulianDate type for the given modified Julian date value.
     *
     * @param modifiedJulianDate the Modified Julian date value.
     * @return a new JulianDate instance representing the given modified Julian date.
     */
    public static JulianDate makeFromMjd( BigDecimal modifiedJulianDate )
    {
        // The base is created once with the current time. Every field of the clone is then
        // replaced by setFromMjd, so the base's own time never shows in the result.
        if ( CLONE_BASE == null ) CLONE_BASE = new JulianDate();
        JulianDate jd = CLONE_BASE.clone();
        return jd.setFromMjd( modifiedJulianDate );
    }

    /**
     * Create a new JulianDate for the given modified Julian date value.
     *
     * @param modifiedJulianDate the Modified Julian date value.
     * @return a new JulianDate instance representing the given modified Julian date.
     */
    public static JulianDate makeFromMjd( String modifiedJulianDate )
    {
        if ( CLONE_BASE == null ) CLONE_BASE = new JulianDate();
        JulianDate jd = CLONE_BASE.clone();
        return jd.setFromMjd( modifiedJulianDate );
    }

    /**
     * Set this instance to represent the current date/time on the system.
     *
     * @return a handle to this initialized (current date/time) JulianDate instance
     */
    public JulianDate set()
    {
        return set( new Date() );
    }

    /**
     * Override the state of this JulianDate instance using the newly given date value.
     *
     * @param gregorianCalendarDate the gregorian calendar date from which this new JulianDate
     *                              instance will be set.
     * @return the JulianDate instance which was changed by this call to reparse the given date
     */
    public JulianDate set( Date gregorianCalendarDate )
    {
        setValues( gregorianCalendarDate );
        return this;
    }

    /**
     * Reset the state of this JulianDate instance using the newly given Julian date value.
     *
     * @param julianDayNumber the new Julian date value to re-set this instance as.
     * @return the JulianDate instance which was changed by this call to reparse the
     *         given date value
     */
    public JulianDate set( int julianDayNumber )
    {
        setValues( julianDayNumber );
        return this;
    }

    /**
     * Reset the state of this JulianDate instance using the newly given Julian date value.
     *
     * @param julianDate the new Julian date value to re-set this instance as.
     * @return the JulianDate instance which was changed by this call to reparse the
     *         given date value
     */
    public JulianDate set( BigDecimal julianDate )
    {
        setValues( julianDate );
        return this;
    }

    /**
     * Reset the state of this JulianDate instance using the newly given Julian date value
     *
     * @param julianDate the new Julian date value to re-set this instance as.
     * @return the JulianDate instance which was changed by this call to reparse the
     *         given date value
     */
    public JulianDate set( String julianDate )
    {
        setValues( julianDate );
        return this;
    }

    /**
     * Set this instance using the given modified Julian Date.
     *
     * @param modifiedJulianDate the Modified Julian Date to use.
     * @return this JulianDate instance as set by this call
     */
    public JulianDate setFromMjd( BigDecimal modifiedJulianDate )
    {
        // For example, MJD 0 gives JD 2400000.5.
        BigDecimal julianDate = modifiedJulianDate.add( JULIAN_DATE_AT_MJD_ZERO );
        return set( julianDate );
    }

    /**
     * Set this instance using the given modified Julian Date.
     *
     * @param modifiedJulianDate the Modified Julian Date to use.
     * @return this JulianDate instance as set by this call
     */
    public JulianDate setFromMjd( String modifiedJulianDate )
    {
        return setFromMjd( new BigDecimal( modifiedJulianDate ) );
    }

    /**
     * Modify this JulianDate instance by adding the given number of days.
     *
     * @param days the number of days to add to the current date.
     * @return this instance of JulianDate after setting it to the
     *         date which is <code>days</code> in advance of the present date
     */
    public JulianDate add( BigDecimal days )
    {
        // The sum goes back through setValues, so it is rounded to whole milliseconds.
        setValues( jd.add( days ) );
        return this;
    }

    /**
     * Modify this JulianDate instance by adding the given time duration.
     *
     * @param duration the time duration to add to the current date.
     *
     * @return this instance of JulianDate after setting it to the date
     *         which is <code>duration</code> ahead of the current date
     */
    public JulianDate add( TimeDuration duration )
    {
        return add( duration.toUnits( TimeUnits.DAY ) );
    }

    /**
     * Modify this JulianDate instance by subtracting the given number of days.
     *
     * @param days the number of days to subtract from this date.
     * @return this instance of JulianDate after setting it to the
     *         date which is <code>days</code> behind the present date
     */
    public JulianDate subtract( BigDecimal days )
    {
        setValues( jd.subtract( days ) );
        return this;
    }

    /**
     * Modify this JulianDate instance by subtracting the given time duration.
     *
     * @param duration the time duration to subtract from this date.
     * @return this instance of JulianDate after setting it to the
     *         date which is <code>duration</code> behind the present date
     */
    public JulianDate subtract( TimeDuration duration )
    {
        return subtract( duration.toUnits( TimeUnits.DAY ) );
    }

    /**
     * The time between this date and the other, in either order.
     *
     * @param other the other date.
     * @return the non-negative duration between the two dates, in milliseconds.
     */
    public TimeDuration timeBetween( JulianDate other )
    {
        return new TimeDuration( BigDecimal.valueOf( Math.abs( gd.getTime() - other.gd.getTime() ) ), TimeUnits.MILLISECOND );
    }

    /**
     * Return the value of this JulianDate instance as a decimal value.
     *
     * @return the Julian Date representation of this instance.
     */
    public BigDecimal value()
    {
        return jd;
    }

    /**
     * Return the day number component of this JulianDate value.
     *
     * @return day number component
     */
    public int dayNumber()
    {
        // Truncates toward zero. A Julian day starts at noon UTC, so a fraction of 0.5 is midnight
        // UTC.
        return jd.intValue();
    }

    /**
     * Return the fraction component of this JulianDate value.
     *
     * @return fraction component
     */
    public BigDecimal fraction()
    {
        // The result is negative when jd itself is negative, because dayNumber truncates toward
        // zero.
        return jd.subtract( new BigDecimal( dayNumber() ) );
    }

    /**
     * Return the value of this JulianDate instance as a Modified Julian Date.
     *
     * @return the Modified Julian Date.
     */
    public BigDecimal modifiedValue()
    {
        return mjd;
    }

    /**
     * The number portion before the decimal (truncated toward zero) of the Modified Julian Date.
     *
     * @return Modified Julian day number portion, less any fractional day component.
     */
    public int modifiedDayNumber()
    {
        return mjd.intValue();
    }

    /**
     * Return the fractional day part of the MJD date as a decimal value.
     *
     * @return the decimal part of the Modified Julian Date represented by this JulianDate instance.
     */
    public BigDecimal modifiedFraction()
    {
        // Unlike the Julian fraction, an MJD fraction of 0 is midnight UTC. For example, MJD
        // 51544.5 is noon.
        return mjd.subtract( new BigDecimal( modifiedDayNumber() ) );
    }

    /**
     * Is this Julian Date instance before the given date?
     *
     * @param other the date in which to compare to.
     * @return true if this Julian Date is before the given date; false if the same or after.
     */
    public boolean isBefore( JulianDate other )
    {
        return compareTo( other ) < 0;
    }

    /**
     * Is this Julian Date instance after the given date?
     *
     * @param other the other date in which to compare to.
     * @return true if this Julian date is after the given date; else false if equal or before.
     */
    public boolean isAfter( JulianDate other )
    {
        return compareTo( other ) > 0;
    }

    /**
     * Get the Java representation of this JulianDate as a Date type.
     *
     * @return This Julian Date represented as a java Date.
     */
    public Date toDate()
    {
        // A copy is returned, so callers cannot change the stored instant.
        return (Date) gd.clone();
    }

    /**
     * Calculate the Julian epoch equivalent of this JulianDate instance.
     *
     * @return the equivalent Julian Epoch.
     */
    public BigDecimal toEpoch()
    {
        // Julian epoch is 2000 + (JD - 2451545) / 365.25. For example, JD 2451910.25 gives 2001.0.
        return value().subtract( JULIAN_DATE_AT_EPOCH_2000 ).divide( JULIAN_YEAR_IN_DAYS, MathUtil.MC_INTERM_CALCS ).add( TWO_THOUSAND );
    }

    /**
     * Calculate the Time of Day equivalent of this JD using the system (local) time zone.
     *
     * @return the Time of Day equivalent of this JulianDate instance for this system state.
     */
    public TimeOfDay toTimeOfDayLocal()
    {
        return makeTimeOfDay( LOCAL_CALENDAR );
    }

    /**
     * Calculate the Time of Day equivalent of this JD using UTC time zone.
     *
     * @return the Time of Day equivalent of this JulianDate instance for this system state.
     */
    public TimeOfDay toTimeOfDayUtc()
    {
        return makeTimeOfDay( GREGORIAN_UTC_CALENDAR );
    }

    /**
     * Calculate the Time of Day equivalent of this JD using the given time zone.
     *
     * @param timeZone the time zone in which to express the time of day.
     * @return the Time of Day equivalent of this JulianDate instance for this system state.
     */
    public TimeOfDay toTimeOfDay( TimeZone timeZone )
    {
        // The shared CALENDAR keeps this zone after the call. Every caller sets its own zone
        // before using it.
        CALENDAR.setTimeZone( timeZone );
        return makeTimeOfDay( CALENDAR );
    }

    private TimeOfDay makeTimeOfDay( Calendar cal )
    {
        TimeOfDay tod = new TimeOfDay();
        // Overwrites whatever time the shared calendar held before.
        cal.setTime( gd );
        int hour = cal.get( Calendar.HOUR_OF_DAY );
        int minute = cal.get( Calendar.MINUTE );
        int sec = cal.get( Calendar.SECOND );
        int milli = cal.get( Calendar.MILLISECOND );
        // Joins seconds and milliseconds into one decimal string. For example, 7 s and 25 ms gives
        // "7.025".
        String second = BigDecimal.valueOf( sec ).add( BigDecimal.valueOf( milli, 3 ) ).toPlainString();
        tod.set( hour, minute, second );
        return tod;
    }

    @Override
    public String toString()
    {
        return StringUtil.getInstance().formatNoScientificNotation( jd );
    }

    public String toString( int minFracDigits, int maxFracDigits )
    {
        return StringUtil.getInstance().formatNoScientificNotation( jd, minFracDigits, maxFracDigits );
    }

    /**
     * The day number is stored exactly, with scale 0, and is not passed through a Date. Only gd is
     * derived from it.
     */
    private void setValues( int julianDayNumber )
    {
        jd = new BigDecimal( julianDayNumber );
        // MJD = JD - 2400000.5. For example, JD 2451545 gives 51544.5.
        mjd = jd.subtract( JULIAN_DATE_AT_MJD_ZERO );
        gd = calcGregorianDate( jd );
    }

    /**
     * The value is passed through a Date and back, so digits finer than a millisecond are dropped
     * and jd ends with scale 8. For example, "2451545.000000001" is stored as 2451545.00000000.
     */
    private void setValues( BigDecimal julianDate )
    {
        gd = calcGregorianDate( julianDate );
        jd = calcJulianDate( gd );
        mjd = jd.subtract( JULIAN_DATE_AT_MJD_ZERO );
    }

    private void setValues( Date gregorianCalendarDate )
    {
        gd = new Date( gregorianCalendarDate.getTime() );
        jd = calcJulianDate( gd );
        mjd = jd.subtract( JULIAN_DATE_AT_MJD_ZERO );
    }

    private void setValues( String julianDate )
    {
        setValues( new BigDecimal( julianDate ) );
    }

    private BigDecimal calcJulianDate( Date gregDate )
    {
        // This is negative for instants before the zero point. The arithmetic stays signed
        // throughout.
        BigDecimal deltaMs = new BigDecimal( gregDate.getTime() - MILLISECONDS_AT_MJD_ZERO );
        BigDecimal deltaDays = DAYS_PER_MS.multiply( deltaMs );
        deltaDays = deltaDays.setScale( DAY_SCALE, RoundingMode.HALF_UP );

        return JULIAN_DATE_AT_MJD_ZERO.add(deltaDays);
    }

    /*
     * Converts the Julian date to a Date by adding its offset from MJD zero,
     * rounded to whole milliseconds, to the UTC time of MJD zero.
     */
    private Date calcGregorianDate( BigDecimal julianDate )
    {
        BigDecimal deltaDays = julianDate.subtract( JULIAN_DATE_AT_MJD_ZERO );
        BigDecimal deltaMs = MS_PER_DAY.multiply( deltaDays );
        // Rounds to the nearest whole millisecond. A double holds whole milliseconds exactly far
        // beyond any calendar span, so the conversion itself loses nothing.
        long ms = MILLISECONDS_AT_MJD_ZERO + Math.round(deltaMs.doubleValue());

        return new Date( ms );
    }

    @Override
    public JulianDate clone()
    {
        JulianDate clone = null;
        try
        {
            // The class implements Cloneable, so this does not throw. The copy shares gd and the
            // BigDecimals with the original. This class only ever replaces those fields and never
            // alters the objects in them.
            clone = (JulianDate) super.clone();
        }
        catch( Exception ex )
        {
            throw new RuntimeException( ex );
        }
        return clone;
    }

    /**
     * Is this Julian date instance equal to the given Julian date instance?
     *
     * @param o the other date instance to compare to
     * @return true if this date instance and the given date are equals
     */
    @Override
    public boolean equals( Object o )
    {
        if( o == this ) { return true; }
        if( o == null ) { return false; }
        // Exact class match, so an instance of a subclass never equals one of this class.
        if( !o.getClass().equals( getClass() ) ) { return false; }

        JulianDate other = (JulianDate) o;
        return compareTo( other ) == 0;
    }

    @Override
    public int hashCode()
    {
        int result = 17;        // non-zero value
        result = 37 * result + jd.stripTrailingZeros().hashCode();

        return result;
    }

    /**
     * Order the Julian Date based on its date/time value.
     *
     * @param otherDate the other date for ordering.
     * @return int the Comparable return value, being 0, less than, or greater than 0.
     */
    @Override
    public int compareTo( JulianDate otherDate )
    {
        // BigDecimal.compareTo ignores scale, so 2451545 and 2451545.00000000 compare equal.
        return jd.compareTo( otherDate.jd );
    }

}
