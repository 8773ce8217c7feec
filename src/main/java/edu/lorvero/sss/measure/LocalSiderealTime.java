package edu.lorvero.sss.measure;

import edu.lorvero.sss.math.MathUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Local mean sidereal time, kept in step with a solar (Julian) date
 * for a given longitude and time zone.
 */
public class LocalSiderealTime 
    implements Cloneable, Comparable<LocalSiderealTime> 
{
    /**
     * Goes through Longitude.parse, so it is normalized by forceCompliance like any parsed
     * longitude. Every constructor without a location argument uses it.
     */
    private static final Longitude VLA_LONGITUDE = 
        Longitude.parse("-107d 37' 03.819\"");
    
    /**
     * Default zone for constructors without one. In this class only the calendar used by set(...)
     * reads it.
     */
    private static final TimeZone VLA_TIME_ZONE = 
        TimeZone.getTimeZone("US/Mountain");

    /**
     * Mean sidereal time elapsed per unit of solar time.
     */
    static final BigDecimal MEAN_SIDEREAL_PER_SOLAR = 
        new BigDecimal("1.00273790935");
    
    /**
     * Copied in on every write and out on every read, so callers never share this Longitude.
     */
    private Longitude location;
    private TimeZone timeZone;
    
    /**
     * The solar instant. equals, hashCode and compareTo look only at this field. Every other field
     * is derived from it or advanced in step with it.
     */
    private JulianDate julianDate;
    /**
     * lmst is kept equal to gmst plus the longitude offset. updateLmst rebuilds it from this
     * field.
     */
    private TimeOfDay gmst;
    private TimeOfDay lmst;
    
    /**
     * Fractional sidereal days since GMST_DAY_ZERO; the day number is derived from it. Example: 10
     * solar days after that point gives 10.0273790935.
     */
    private BigDecimal gmstDay;
    /**
     * The longitude offset in days plus gmstDay, truncated, plus LST_DAY_NUMBER_OFFSET.
     */
    private int lmstDayNumber;
    
    /**
     * Only set(...) uses this, to turn a year, month and day into local midnight. It must follow
     * timeZone.
     */
    private Calendar calendar;

    /**
     * Constructor. Uses the VLA location and time zone. The solar date/time is
     * set to now.
     */
    public LocalSiderealTime() 
    {
        // With both dates null, initialize uses the current time.
        initialize(null, null, VLA_LONGITUDE, VLA_TIME_ZONE);
    }

    /**
     * Constructor. Uses the VLA location and time zone.
     * @param gregorianCalendarDate the date to use as the solar time
     */
    public LocalSiderealTime(Date gregorianCalendarDate) 
    {
        initialize(gregorianCalendarDate, null, 
            VLA_LONGITUDE, VLA_TIME_ZONE);
    }
    
    /**
     * Constructor. Uses the VLA location and time zone.
     * @param julianDate the JulianDate in UTC
     */
    public LocalSiderealTime(JulianDate julianDate) 
    {
        // In initialize a JulianDate takes priority over a Date, so the Date argument is null
        // here.
        initialize(null, julianDate, 
            VLA_LONGITUDE, VLA_TIME_ZONE);
    }
    
    /**
     * Constructor. Uses the VLA location and time zone.
     * @param localSiderealDay the local sidereal day number
     * @param localSiderealTime the time within the local sidereal day
     */
    public LocalSiderealTime(
        int localSiderealDay, TimeOfDay localSiderealTime) 
    {
        // Starts from now so that lmst and lmstDayNumber exist. setSiderealTime moves relative to
        // them and cannot run first.
        initialize(null, null, VLA_LONGITUDE, VLA_TIME_ZONE);
        setSiderealTime(localSiderealDay, localSiderealTime);
    }

    /**
     * Constructor.
     * @param gregorianCalendarDate the date to use as the solar time
     * @param longitude the location on Earth
     * @param timeZone the time zone
     */
    public LocalSiderealTime(
        Date gregorianCalendarDate, Longitude longitude, TimeZone timeZone) 
    {
        initialize(gregorianCalendarDate, null, longitude, timeZone);
    }
    
//--------------------------------------------------------------------------
// INITIALIZE SIDEREALTIME OBJECT
//--------------------------------------------------------------------------        
    
    /**
     * Initializes the internal fields.
     * @param initGD the initial date as a Date object
     * @param initJD the initial date as a JulianDate
     * @param loc the initial observer location
     * @param tz the time zone of the location
     */
    private void initialize(
        Date initGD, JulianDate initJD, Longitude loc, TimeZone tz)
    {
//--------------------------------------------------------------------------
// SCOPE
//--------------------------------------------------------------------------        
        
        timeZone = (TimeZone) tz.clone();        
        // Uses the cloned zone, so later changes to the caller's TimeZone do not reach this
        // calendar.
        calendar = Calendar.getInstance(timeZone);
        
//--------------------------------------------------------------------------
// THE ACTUAL INITIALIZATION
//--------------------------------------------------------------------------        
        
        // Set up the location
        location = loc.clone();
        
        // Set up the date
        if (initJD != null) {
            // Use the given JulianDate
            julianDate = initJD.clone();
        } else {
            // There was no JulianDate given so instantiate one
            Date gd = (initGD == null) ? new Date() : (Date) initGD.clone();
            // The Date was cloned first, so the caller's object is not touched.
            julianDate = new JulianDate(gd);
        }
                
        // Initialize the unmodified (GMST) sidereal time
        gmst = new TimeOfDay();
        
        // Initialize the modified (LMST) sidereal time
        lmst = new TimeOfDay();
        
        // Update the sidereal time fields to be consistent with the date
        updateGmst();
    }
    
    /**
     * Moves this instance to a new location and time zone.
     * @param newLongitude the new longitude
     * @param newTimeZone the new time zone
     * @return self
     */
    public LocalSiderealTime setLocationAndTimeZone(
        Longitude newLongitude, TimeZone newTimeZone)
    {
        // Cloned so the caller's TimeZone cannot change this instance later. The solar instant
        // stays fixed; only the zone and the sidereal fields move.
        timeZone = (TimeZone) newTimeZone.clone();
        // Without this, set(...) would still find midnight in the old zone.
        calendar.setTimeZone(timeZone);
        // Recomputes lmst from the unchanged gmst and the new longitude.
        updateLocation(newLongitude);
        return this;
    }
    
    /**
     * Sets the solar/sidereal date/times to now.
     * @return self
     */
    public LocalSiderealTime setSolarTime() {
        return setSolarTime(new Date());
    }
    
    /**
     * Sets the solar date/time to the given date/time.
     * @param date the new date in solar time
     * @return self
     */
    public LocalSiderealTime setSolarTime(Date date) {
        updateSolarDate(date);
        return this;
    }
    
    /**
     * Sets the solar date/time to the given date/time.
     * @param julianDate the new date in solar time
     * @return self
     */
    public LocalSiderealTime setSolarTime(JulianDate julianDate) {
        updateSolarDate(julianDate);
        return this;
    }
    
    /**
     * Sets the sidereal day number and time.
     * @param localSiderealDay the sidereal day number
     * @param localSiderealTime the time within the given sidereal day
     * @return self
     */
    public final LocalSiderealTime setSiderealTime(
        int localSiderealDay, TimeOfDay localSiderealTime)
    {
        // Actual times to use in calculation
        BigDecimal now = new BigDecimal(lmstDayNumber).add(
            lmst.toFractionOfDay());
        // Both sides are in sidereal days: day number plus fraction of day. Example: day 100 at
        // 06:00 LST is 100.25.
        BigDecimal other = new BigDecimal(localSiderealDay).add(
            localSiderealTime.toFractionOfDay());
        
        // Elapsed time.
        // Result > 0 means the parameters are later dates/times.
        // Result < 0 means the parameters are earlier dates/times.
        BigDecimal deltaSiderealDays = other.subtract(now);
        // Days to hours, e.g. -0.5 days gives -12 hours.
        BigDecimal deltaSiderealHours = deltaSiderealDays.multiply(
            TimeUnits.DAY.toUnits(TimeUnits.HOUR));
            
        // Work with positive value of elapsed time
        TimeDuration siderealDuration = 
            new TimeDuration(deltaSiderealHours.abs());
        
        // Update the sidereal time
        switch (deltaSiderealHours.signum())
        {
            // The duration is already positive, so the direction is carried by the choice of
            // method.
            case -1:
                return subtractSidereal(siderealDuration);
            case 1:
                return addSidereal(siderealDuration);
            // Same day number and time, so nothing changes.
            default:
                // do nothing
                break;
        }
        return this;
    }
    
    /**
     * Sets the sidereal time to the given sidereal time.
     * @param lst the time within the current sidereal day
     * @return self
     */
    public final LocalSiderealTime setSiderealTime(TimeOfDay lst) {
        // Keeps the current day number, so an earlier time moves backwards within the day rather
        // than forward to the next day.
        return setSiderealTime(lmstDayNumber, lst);
    }
    
    /**
     * Sets the date and the local sidereal time on that date.
     * @param year the year of the desired sidereal time
     * @param month the month of the desired sidereal time, zero-based as in Calendar
     * @param day the day (1-31) of the desired sidereal time
     * @param lstHour the local sidereal hour
     * @param lstMinute the local sidereal minute
     * @param lstSecond the local sidereal second
     * @return self
     */
    public LocalSiderealTime set(
        int year, int month, int day, 
        int lstHour, int lstMinute, BigDecimal lstSecond)
    {
        TimeOfDay lstDesired = new TimeOfDay();
        lstDesired.set(lstHour, lstMinute, lstSecond);
        
        // Go to midnight on the given day
        calendar.clear();
        // calendar.clear() above zeroes hours, minutes, seconds and milliseconds, so this is
        // midnight in timeZone. The month is zero-based.
        calendar.set(year, month, day);
        // Recomputes every sidereal field for that local midnight.
        setSolarTime(calendar.getTime());
        
        // Go to the desired time on that day
        TimeOfDay lstAtMidnight = toTimeOfDay();
        // This is the sidereal gap from the LST at midnight to the wanted LST. It is added as
        // sidereal time, so the solar date moves by the shorter solar equivalent.
        TimeDuration lstDelta = lstAtMidnight.timeUntil(lstDesired);
        addSidereal(lstDelta);
        return this;
    }
    
    /**
     * Sets the date and the local sidereal time on that date.
     * @param year the year of the desired sidereal time
     * @param month the month of the desired sidereal time, zero-based as in Calendar
     * @param day the day (1-31) of the desired sidereal time
     * @param lstHour the local sidereal hour
     * @param lstMinute the local sidereal minute
     * @param lstSecondText the local sidereal second as a text string
     * @return self
     */
    public LocalSiderealTime set(
        int year, int month, int day, 
        int lstHour, int lstMinute, String lstSecondText)
    {
        // Throws NumberFormatException if the text is not a decimal number.
        return set(year, month, day, lstHour, lstMinute, 
            new BigDecimal(lstSecondText));
    }
    
//--------------------------------------------------------------------------
// ACCESSORS
//--------------------------------------------------------------------------
        
    public Longitude getLocation() {
        // A copy, so callers cannot move this instance.
        return location.clone();
    }
    
    public TimeZone getTimeZone() {
        return (TimeZone) timeZone.clone();
    }
    
    public int getDayNumber() {
        // Counts LST days, not solar days.
        return lmstDayNumber;
    }
    
//--------------------------------------------------------------------------
// COMPARISON TO OTHER LST DATE/TIME
//--------------------------------------------------------------------------
        
    public boolean isBefore(LocalSiderealTime other) {
        // Ordered by solar instant only; location is ignored.
        return compareTo(other) < 0;
    }
    
    public boolean isAfter(LocalSiderealTime other) {
        return compareTo(other) > 0;
    }
    
//--------------------------------------------------------------------------
// RIGHT ASCENSION/HOUR-ANGLE CONVERSION
//--------------------------------------------------------------------------
        
    public Longitude getHourAngle(Longitude rightAscension)
    {
        // Hour angle = LST - right ascension. Longitude.parse reads colon-delimited text as hours,
        // minutes and seconds, so the sidereal time is taken as an hour-unit angle.
        return Longitude.parse(lmst.toString()).subtract(rightAscension);
    }
    
    /**
     * Gets the right ascension associated with the given hour angle.
     * @param hourAngle an hour angle
     * @return a right ascension
     */
    public Longitude getRightAscension(Longitude hourAngle)
    {
        // Right ascension = LST - hour angle. This is the same subtraction as getHourAngle with
        // the roles swapped.
        return Longitude.parse(lmst.toString()).subtract(hourAngle);
    }
    
//--------------------------------------------------------------------------
// API FOR CONVERTING TO OTHER FORMS
//--------------------------------------------------------------------------
        
    /** 
     * Gets the current Julian Date.
     * @return the current Julian Date
     */
    public JulianDate toJulianDate()
    {
        return julianDate.clone();
    }
    
    /**
     * Gets the Gregorian Calendar Date.
     * @return the equivalent Gregorian Calendar Date
     */
    public Date toDate() {
        return julianDate.toDate();
    }
    
    /** 
     * Gets the current local sidereal time as a time of day.
     * @return the current local sidereal time
     */
    public TimeOfDay toTimeOfDay()
    {
        return lmst.clone();
    }
    
    /**
     * Gets the solar time in local time.
     * @return the solar time
     */
    public TimeOfDay toTimeOfDaySolar() {
        return julianDate.toTimeOfDayLocal();
    }
    
    /**
     * Gets the solar time in UTC.
     * @return the solar time
     */
    public TimeOfDay toTimeOfDayUtc() {
        return julianDate.toTimeOfDayUtc();
    }
    
//--------------------------------------------------------------------------
// TEXT
//--------------------------------------------------------------------------
        
    @Override
    public String toString()
    {
        return lmst.toString() + " (VLA day #" + 
            lmstDayNumber + ")";
    }

//--------------------------------------------------------------------------
// HANDLE ARITHMETIC
//--------------------------------------------------------------------------
        
    /**
     * Advances the LST to the given time of day.
     * @param lstTimeOfDay the new sidereal time
     * @return self
     */
    public LocalSiderealTime advanceTo(TimeOfDay lstTimeOfDay)
    {
        // Goes through addSidereal, so the solar date follows by the solar equivalent of the
        // sidereal gap.
        return addSidereal(lmst.timeUntil(lstTimeOfDay));
    }
    
    /**
     * Adds the given sidereal duration to this time.
     * @param siderealDuration the sidereal time to add
     * @return self
     */
    public LocalSiderealTime addSidereal(TimeDuration siderealDuration)
    {
        // Add to sidereal times
        gmst.add(siderealDuration);
        // gmst and lmst move by the same amount, which keeps their longitude offset. Nothing is
        // recomputed from the Julian date here.
        lmst.add(siderealDuration);
    
        // Synchronize gmstDay
        gmstDay = gmstDay.add(
            siderealDuration.toUnits(TimeUnits.DAY));
        // Must come after the lmst and gmstDay updates, since it reads both.
        updateLmstDayNumber();
        
        // Add converted value to Julian date too
        BigDecimal solarDays = this.siderealToSolar(
            siderealDuration).toUnits(TimeUnits.DAY);
        // The Julian date moves by less: one sidereal day is about 0.99726957 solar days, or
        // 86164.09 seconds.
        julianDate.add(solarDays);
        return this;
    }
    
    /**
     * Mirror of addSidereal. The positive length is taken away from every field.
     */
    public LocalSiderealTime subtractSidereal(TimeDuration siderealDuration)
    {
        gmst.subtract(siderealDuration);
        lmst.subtract(siderealDuration);

        gmstDay = gmstDay.subtract(
            siderealDuration.toUnits(TimeUnits.DAY));
        // Same ordering rule as addSidereal: it runs after lmst and gmstDay change.
        updateLmstDayNumber();
        
        // Subtract converted value from Julian date too
        BigDecimal solarDays = this.siderealToSolar(
            siderealDuration).toUnits(TimeUnits.DAY);
        julianDate.subtract(solarDays);
        return this;
    }
    
    /**
     * Unlike addSidereal, this recomputes every sidereal field from the new Julian date.
     */
    public LocalSiderealTime addSolar(TimeDuration solarDuration) 
    {
        // Add to JulianDate
        julianDate.add(solarDuration);
        
        // Update dependent fields, like sidereal time, sidereal day number..
        updateSolarDate(julianDate);
        return this;
    }
    
    public LocalSiderealTime subtractSolar(TimeDuration solarDuration)
    {
        // Subtract from JulianDate
        julianDate.subtract(solarDuration);
        
        // Update dependent fields, like sidereal time, sidereal day number..
        updateSolarDate(julianDate);
        return this;
    }
    
    /**
     * Gets the elapsed sidereal time from this time until the given
     * sidereal time.
     * @param otherSidereal the date/time to go to
     * @return the elapsed sidereal time until the given time
     */
    public TimeDuration siderealTimeUntil(LocalSiderealTime otherSidereal) {
        // Measured between solar instants, so the other instance's location does not matter.
        return siderealTimeUntil(otherSidereal.julianDate);
    }
    
    /**
     * Gets the elapsed sidereal time from this time until the given
     * Date.
     * @param otherSolar the solar date/time to go to
     * @return the elapsed sidereal time until the given Date
     */
    public TimeDuration siderealTimeUntil(Date otherSolar) {
        return siderealTimeUntil(new JulianDate(otherSolar));
    }
    
    /**
     * Gets the elapsed sidereal time from this time until the given
     * Julian Date.
     * @param otherSolar the solar date/time to go to
     * @return the elapsed sidereal time until the given Julian Date
     */
    public TimeDuration siderealTimeUntil(JulianDate otherSolar) {
        // Zero when otherSolar is not later. Otherwise it is built from the solar gap rounded to
        // whole milliseconds.
        TimeDuration solarDuration = solarTimeUntil(otherSolar);
        return solarToSidereal(solarDuration);
    }
    
    /**
     * Gets the elapsed solar time from this time until the given
     * sidereal time.
     * @param otherSidereal the date/time to go to
     * @return the elapsed solar time until the given time
     */
    public TimeDuration solarTimeUntil(LocalSiderealTime otherSidereal) {
        return solarTimeUntil(otherSidereal.julianDate);
    }
    
    /**
     * Gets the elapsed solar time from this time until the given
     * Date.
     * @param otherSolar the solar date/time to go to
     * @return the elapsed solar time until the given Date
     */
    public TimeDuration solarTimeUntil(Date otherSolar) {
        return solarTimeUntil(new JulianDate(otherSolar));
    }
    
    /**
     * Gets the elapsed solar time from this time until the given
     * Julian Date. Zero if the given date is not later.
     * @param otherSolar the solar date/time to go to
     * @return the elapsed solar time until the given Julian Date
     */
    public TimeDuration solarTimeUntil(JulianDate otherSolar) {
        TimeDuration answer = new TimeDuration();
        // Only a later date gives a nonzero duration; an equal or earlier one gives zero, never a
        // negative value.
        if (otherSolar.isAfter(julianDate)) {
            BigDecimal days = otherSolar.value().subtract(julianDate.value());
            BigDecimal ms = TimeUnits.DAY.convertTo(TimeUnits.MILLISECOND, days);
            // Rounded half up to whole milliseconds, e.g. 0.5 days gives 43200000 ms.
            ms = ms.setScale(0, RoundingMode.HALF_UP);
            answer.set(ms, TimeUnits.MILLISECOND);
        }
        return answer;
    }    
    
    /**
     * Converts a solar time interval to a sidereal time interval.
     * @param solarDuration a positive length of solar time
     * @return an equivalent length of sidereal time
     */
    public static TimeDuration solarToSidereal(TimeDuration solarDuration)
    {
        // Example: 24 solar hours becomes 24.0657098244 sidereal hours. The units of the input are
        // kept.
        BigDecimal newValue = solarDuration.getValue().multiply(
            MEAN_SIDEREAL_PER_SOLAR, MathUtil.MC_INTERM_CALCS);
        TimeDuration sidereal = solarDuration.clone();
        sidereal.setValue(newValue);
        return sidereal;
    }
    
    /**
     * Must stay below MEAN_SIDEREAL_PER_SOLAR. Static fields initialize in textual order, so an
     * earlier position would divide by null.
     */
    private static final BigDecimal MEAN_SOLAR_PER_SIDEREAL = 
        BigDecimal.ONE.divide(LocalSiderealTime.MEAN_SIDEREAL_PER_SOLAR, 
            MathUtil.MC_INTERM_CALCS);
    
    /**
     * Converts a sidereal time interval to a solar time interval.
     * @param siderealDuration a positive length of sidereal time
     * @return an equivalent length of solar time
     */
    public static TimeDuration siderealToSolar(TimeDuration siderealDuration)
    {
        // Example: 1 sidereal day becomes about 0.99726957 solar days.
        BigDecimal newValue = siderealDuration.getValue().multiply(
            MEAN_SOLAR_PER_SIDEREAL, MathUtil.MC_INTERM_CALCS);
        TimeDuration solar = siderealDuration.clone();
        solar.setValue(newValue);
        return solar;
    }
    
//--------------------------------------------------------------------------
// UPDATE DEPENDENT FIELDS WHEN FUNDAMENTALS CHANGE
//--------------------------------------------------------------------------
        
    private void updateLocation(Longitude newLongitude)
    {
        // Set location to given value
        if (location != newLongitude) {
            // Skipped when the caller passes this instance's own Longitude. Otherwise the value
            // and units are copied, not the object.
            location.set(newLongitude.getValue(),
            newLongitude.getUnits());
        }
        
        // Update: since location changed estimate of LMST changed
        updateLmst();
        
        // Day number follows from gmstDay, lmst and the new location
        updateLmstDayNumber();
    }
    
    /**
     * Writes into the existing julianDate and then passes that same object on, so the identity
     * check in the other overload skips the copy.
     */
    private void updateSolarDate(Date newDate)
    {
        // Set the Julian date
        julianDate.set(newDate);
        updateSolarDate(julianDate);
    }
    
    private void updateSolarDate(JulianDate newDate)
    {
        // Set the Julian date
        if (julianDate != newDate) {
            // addSolar and the Date overload pass julianDate itself. This copy runs only for a
            // JulianDate from elsewhere.
            julianDate.set(newDate.value());
        }
        
        // Recalculate the GMST
        updateGmst();
    }
    
//--------------------------------------------------------------------------
// GMST
//--------------------------------------------------------------------------
        
    private static final BigDecimal HR_PER_DAY = 
        TimeUnits.DAY.toUnits(TimeUnits.HOUR);
    
    /**
     * gmstDay is zero at this Julian date.
     */
    private static final BigDecimal GMST_DAY_ZERO = 
        new BigDecimal("2451544.2230699");
    
    /** 
     * Synchronize gmst with the Julian date.
     */
    private void updateGmst()
    {
        // Calculate (USNO) Greenwich Mean Sidereal Time in hours,
        // given the Julian Date
        BigDecimal gmstHours = calcGmstHours(julianDate.value());

        // Normalize hours
        gmstHours = normalizeHours(gmstHours);

        // Match GMST to JulianDate
        BigDecimal gmstSeconds = 
            TimeUnits.HOUR.convertTo(TimeUnits.SECOND, gmstHours);
        // Order matters from here: gmst must be set before updateLmst copies it, and lmst and
        // gmstDay must be set before updateLmstDayNumber reads them.
        gmst.set(gmstSeconds);
        
        // Sidereal days elapsed since the GMST day zero
        BigDecimal solarDaysSinceT0 = julianDate.value().subtract(
            GMST_DAY_ZERO);
        // An absolute count that replaces whatever addSidereal or subtractSidereal accumulated.
        gmstDay = solarDaysSinceT0.multiply(MEAN_SIDEREAL_PER_SOLAR);

        // gmst updated so update the lmst too
        updateLmst();
        
        // Day number follows from gmstDay and lmst
        updateLmstDayNumber();
    }
    
    /** 
     * Synchronizes lmst with gmst, offset by the location's longitude.
     */
    private void updateLmst()
    {
        // Syncro with gmst
        lmst.set(gmst.getTimeSinceMidnight().toUnits(TimeUnits.SECOND));
        
        // Get location offset from GMST in seconds
        BigDecimal secondsFromGreenwich = 
            location.toAngle().convertToMinAbsValueNormal().toUnits(
                ArcUnits.SECOND);
        
        // Add the offset to get LMST
        lmst.add(secondsFromGreenwich, TimeUnits.SECOND);
    }
    
    /**
     * One second in days, 1/86400, about 0.0000115741.
     */
    private static final BigDecimal ONE_SECOND_IN_DAYS = 
        TimeUnits.SECOND.toUnits(TimeUnits.DAY);
    private static final TimeDuration ONE_SECOND_DURATION = 
        new TimeDuration(BigDecimal.ONE, TimeUnits.SECOND);
    
    /**
     * gmstDay comes from the Julian date offset and lmst from the GMST formula, so rounding can
     * place them on different sides of LST midnight.
     */
    private void updateLmstDayNumber()
    {
        // Within one second of LST midnight, shift by one second so the
        // day number agrees with the side of midnight lmst is on
        lmstDayNumber = calcLmstDayNumber(this.gmstDay);
        // Just after midnight, a second is added so the truncated day number lands on the new day.
        if (this.lmst.getTimeSinceMidnight().compareTo(
            ONE_SECOND_DURATION) < 0)
        {
            this.lmstDayNumber = calcLmstDayNumber(
                gmstDay.add(ONE_SECOND_IN_DAYS));
        } else if (this.lmst.getTimeUntilMidnight().compareTo(
            ONE_SECOND_DURATION) < 0) 
        {
            // Just before midnight, a second is taken off so the number stays on the ending day.
            this.lmstDayNumber = calcLmstDayNumber(
                gmstDay.subtract(ONE_SECOND_IN_DAYS));
        }
    }
    
    private int calcLmstDayNumber(BigDecimal greenwichMeanSiderealDay)
    {
        // Example: 107.6 degrees is about 7.17 hours, which is about 0.299 days once divided by
        // 24.
        BigDecimal hoursFromGreenwich = 
            location.toAngle().convertToMinAbsValueNormal().toUnits(
                ArcUnits.HOUR);
        // divide with only a rounding mode keeps the scale of hoursFromGreenwich, so the day
        // fraction has that many decimal places.
        BigDecimal lmstDay = 
            hoursFromGreenwich.divide(HR_PER_DAY, RoundingMode.HALF_UP).
            add(greenwichMeanSiderealDay);
        // intValue truncates toward zero, so a negative total moves toward zero rather than down.
        return lmstDay.intValue() + LST_DAY_NUMBER_OFFSET;
    }
    
    /**
     * GMST in hours = USNO1 + USNO2*D0 + USNO3*H + USNO4*T*T. D0 is days from
     * JULIAN_DATE_TIME_ZERO to the previous midnight, H is hours since that midnight, and T is
     * centuries since JULIAN_DATE_TIME_ZERO.
     */
    private static final BigDecimal USNO1 = new BigDecimal("6.697374558");
    private static final BigDecimal USNO2 = 
        new BigDecimal("0.06570982441908");
    private static final BigDecimal USNO3 = MEAN_SIDEREAL_PER_SOLAR;
    private static final BigDecimal USNO4 = new BigDecimal("0.000026");
    private static final BigDecimal JULIAN_DATE_TIME_ZERO = 
        new BigDecimal("2451545.0");
    private static final BigDecimal DAYS_PER_CENT = 
        new BigDecimal("36525.0");
    private static final int LST_DAY_NUMBER_OFFSET = 58257;
    private static final BigDecimal ONE_HALF = new BigDecimal("0.5");

    /**
     * The result is unbounded; updateGmst passes it through normalizeHours.
     */
    private BigDecimal calcGmstHours(BigDecimal julianDate)
    {
        // Days since Julian Time Zero
        BigDecimal daysSinceTimeZero = julianDate.subtract(
            JULIAN_DATE_TIME_ZERO);
        
        // Days since Julian Time Zero at previous midnight
        BigDecimal wholeDay = new BigDecimal(julianDate.longValue());
        // longValue truncates toward zero.
        BigDecimal fractionalDay = julianDate.subtract(wholeDay);
        // Julian days begin at noon, so midnight falls on a .5 value. Example: 2451545.25 gives
        // 2451544.5 and 18 hours since midnight; 2451545.7 gives 2451545.5 and 4.8 hours.
        BigDecimal jdForPreviousMidnight = 
            (fractionalDay.compareTo(ONE_HALF) >= 0)      
            ? wholeDay.add(ONE_HALF)
            : wholeDay.subtract(ONE_HALF);       
        BigDecimal daysSinceTimeZeroAtPrevMidnight = 
            jdForPreviousMidnight.subtract(JULIAN_DATE_TIME_ZERO);
        
        // Hours since midnight
        BigDecimal fracDaysSinceMidnight = 
            julianDate.subtract(jdForPreviousMidnight);
        BigDecimal hoursSinceMidnight = 
            HR_PER_DAY.multiply(fracDaysSinceMidnight);

        // Centuries since Julian Time Zero
        BigDecimal centuriesSinceTimeZero = 
            daysSinceTimeZero.divide(DAYS_PER_CENT, RoundingMode.HALF_UP);

        BigDecimal part2 = 
            USNO2.multiply(daysSinceTimeZeroAtPrevMidnight);
        BigDecimal part3 = USNO3.multiply(hoursSinceMidnight);
        // centuriesSinceTimeZero has the scale of daysSinceTimeZero, because divide was given only
        // a rounding mode.
        BigDecimal part4 = USNO4.multiply(
            centuriesSinceTimeZero).multiply(centuriesSinceTimeZero);
        BigDecimal gmstHours = 
            USNO1.add(part2).add(part3).add(part4);
        return gmstHours;
    }
    
    /**
     * Normalizes hours of sidereal time to a range of 0 to 23.99+.
     * @param hours unbounded input hours
     * @return normalized output hours
     */
    private BigDecimal normalizeHours(BigDecimal hours)
    {
        // Example: -30 divided by -24 gives quotient 1 and remainder -6. The negative remainder
        // adds one more, so 48 hours are added and the result is 18.
        if (hours.signum() < 0)
        {
            // Reduce hours to above zero
            BigDecimal[] divAndRem = 
                hours.divideAndRemainder(HR_PER_DAY.negate(),
                    MathUtil.MC_INTERM_CALCS);
            BigDecimal multiples = divAndRem[0];
            // A zero remainder means an exact multiple: -24 gets one day added and becomes 0.
            if (divAndRem[1].signum() < 0) {
                multiples = multiples.add(BigDecimal.ONE);
            }
            hours = hours.add(
                HR_PER_DAY.multiply(multiples, MathUtil.MC_INTERM_CALCS),
                MathUtil.MC_FINAL_CALC);
        } else if (hours.compareTo(HR_PER_DAY) >= 0) {
            // Reduce hours to below 24 hours
            BigDecimal multiples = 
                hours.divideToIntegralValue(HR_PER_DAY,
                    MathUtil.MC_INTERM_CALCS);
            // Example: 50 hours holds 2 whole days, leaving 2.
            hours = hours.subtract(
                HR_PER_DAY.multiply(multiples, MathUtil.MC_INTERM_CALCS),
                MathUtil.MC_FINAL_CALC);
        }
        
        // A tiny negative input can round to exactly 24 at MC_FINAL_CALC precision. Folding it to
        // 0 keeps the result below 24.
        if (hours.compareTo(HR_PER_DAY) == 0) {
            hours = BigDecimal.ZERO;
        }
        return hours;
    }

//--------------------------------------------------------------------------
// CLONING
//--------------------------------------------------------------------------
        
    @Override
    public LocalSiderealTime clone() 
    {
        LocalSiderealTime clone = null;
        try {
            clone = (LocalSiderealTime) super.clone();
            // Mutable parts are copied so the clone and the original move independently. timeZone
            // stays shared because this class only replaces it and never changes it. gmstDay and
            // the day number are immutable values.
            clone.julianDate = julianDate.clone();
            clone.location = location.clone();
            clone.gmst = gmst.clone();
            clone.lmst = lmst.clone();
            // set(...) mutates the calendar, so each copy needs its own.
            clone.calendar = (Calendar) calendar.clone();
            return clone;
        } catch (Exception ex) {
            // The class is Cloneable, so super.clone does not fail. Any exception from the field
            // copies is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

//--------------------------------------------------------------------------
// HANDLE COMMPARISONS
//--------------------------------------------------------------------------
        
    @Override
    public boolean equals(Object o)
    {
        // Handle reflexive equality, like "this == this"
        if (o == this) {
            return true;
        }
        // Nothing equals null
        if (o == null) {
            return false;
        }
        // Objects of other classes are not equal
        if (! o.getClass().equals(getClass())) {
            return false;
        }
        LocalSiderealTime other = (LocalSiderealTime) o;
        // Only the solar instant counts: two instances at different longitudes with the same
        // Julian date are equal.
        return other.julianDate.equals(julianDate);
    }
    
    @Override
    public int hashCode()
    {
        // Matches equals, which also uses only julianDate.
        return julianDate.hashCode();
    }
    
    public int compareTo(LocalSiderealTime other)
    {
        // Consistent with equals: orders by Julian date alone.
        return  julianDate.compareTo(other.julianDate);
    }
}
