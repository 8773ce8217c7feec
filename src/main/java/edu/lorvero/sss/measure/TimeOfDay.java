package edu.lorvero.sss.measure;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A time of day held as seconds since midnight, from 00:00:00 up to and including the end of
 * the day (24:00:00). Arithmetic wraps past midnight in either direction. In XML it is the text
 * of toString.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class TimeOfDay implements Cloneable {

    /**
     * Seconds in a standard day.
     */
    public static final BigDecimal STANDARD_DAY_LENGTH = new BigDecimal("86400");
    private static final BigDecimal SIXTY = new BigDecimal("60");
    private static final BigDecimal SECONDS_PER_HOUR = new BigDecimal("3600");
    private static final char TEXT_SEPARATOR = ':';

    private BigDecimal seconds;

    /**
     * Constructs midnight at the start of the day.
     */
    public TimeOfDay() {
        seconds = BigDecimal.ZERO;
    }

    public TimeDuration getLengthOfDay() {
        return new TimeDuration(STANDARD_DAY_LENGTH, TimeUnits.SECOND);
    }

    /**
     * Sets the time to the given seconds since midnight, which must lie within the day.
     */
    public void set(BigDecimal secondsSinceMidnight) {
        if (secondsSinceMidnight.signum() < 0 || secondsSinceMidnight.compareTo(STANDARD_DAY_LENGTH) > 0) {
            throw new IllegalArgumentException(secondsSinceMidnight
                    + " s is not a time of day.  It must be from 0 to " + STANDARD_DAY_LENGTH + " s.");
        }
        seconds = secondsSinceMidnight.round(MathUtil.MC_FINAL_CALC);
    }

    public void set(int hour, int minute, BigDecimal second) {
        set(SECONDS_PER_HOUR.multiply(new BigDecimal(hour)).add(SIXTY.multiply(new BigDecimal(minute))).add(second));
    }

    public void set(int hour, int minute, String second) {
        set(hour, minute, new BigDecimal(second));
    }

    /**
     * Takes the hour, minute, second and millisecond fields of the calendar.
     */
    public void set(Calendar calendar) {
        BigDecimal second = BigDecimal.valueOf(calendar.get(Calendar.SECOND))
                .add(BigDecimal.valueOf(calendar.get(Calendar.MILLISECOND), 3));
        set(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), second);
    }

    /**
     * Parses hh:mm or hh:mm:ss.sss text, or a duration since midnight such as "6.5" (hours) or
     * "90m" as read by TimeDuration.
     */
    public void set(String timeText) {
        String text = timeText.trim();
        if (text.indexOf(TEXT_SEPARATOR) < 0) {
            set(TimeDuration.parse(text).toUnits(TimeUnits.SECOND));
            return;
        }
        String[] fields = text.split(Character.toString(TEXT_SEPARATOR), -1);
        if (fields.length > 3) {
            throw new IllegalArgumentException("Could not parse " + timeText + " as a time of day.");
        }
        int hour = Integer.parseInt(fields[0].trim());
        int minute = Integer.parseInt(fields[1].trim());
        BigDecimal second = (fields.length == 3) ? new BigDecimal(fields[2].trim()) : BigDecimal.ZERO;
        if (hour < 0 || minute < 0 || minute >= 60 || second.signum() < 0 || second.compareTo(SIXTY) >= 0) {
            throw new IllegalArgumentException("Could not parse " + timeText + " as a time of day.");
        }
        set(hour, minute, second);
    }

    public static TimeOfDay parse(String timeText) {
        TimeOfDay newTime = new TimeOfDay();
        newTime.set(timeText);
        return newTime;
    }

    /**
     * Moves this time to the end of the day, 24:00:00.
     */
    public void setToEndOfDay() {
        seconds = STANDARD_DAY_LENGTH;
    }

    /**
     * Adds a signed amount of time, wrapping past midnight in either direction. A result of
     * exactly one day is midnight at the start of the day.
     */
    public TimeOfDay add(BigDecimal amount, TimeUnits units) {
        BigDecimal sum = seconds.add(units.toSeconds().multiply(amount), MathUtil.MC_FINAL_CALC);
        BigDecimal wrapped = sum.remainder(STANDARD_DAY_LENGTH);
        if (wrapped.signum() < 0) {
            wrapped = wrapped.add(STANDARD_DAY_LENGTH);
        }
        set(wrapped);
        return this;
    }

    public TimeOfDay add(TimeDuration duration) {
        return add(duration.toUnits(TimeUnits.SECOND), TimeUnits.SECOND);
    }

    public TimeOfDay subtract(TimeDuration duration) {
        return add(duration.toUnits(TimeUnits.SECOND).negate(), TimeUnits.SECOND);
    }

    /**
     * Rounds the seconds half up to the given number of decimal places.
     */
    public TimeOfDay roundSeconds(int decimalPlaces) {
        seconds = seconds.setScale(decimalPlaces, RoundingMode.HALF_UP);
        return this;
    }

    /**
     * Returns the time forward from this time to the other, wrapping past midnight when the other
     * is earlier. From 22:00 to 02:00 is 4 hours.
     */
    public TimeDuration timeUntil(TimeOfDay other) {
        BigDecimal difference = other.seconds.subtract(seconds);
        if (difference.signum() < 0) {
            difference = difference.add(STANDARD_DAY_LENGTH);
        }
        return new TimeDuration(difference, TimeUnits.SECOND);
    }

    public TimeDuration getTimeSinceMidnight() {
        return new TimeDuration(seconds, TimeUnits.SECOND);
    }

    public TimeDuration getTimeUntilMidnight() {
        return new TimeDuration(STANDARD_DAY_LENGTH.subtract(seconds), TimeUnits.SECOND);
    }

    public BigDecimal toFractionOfDay() {
        return seconds.divide(STANDARD_DAY_LENGTH, MathUtil.MC_FINAL_CALC);
    }

    public int getHourOfDay() {
        return seconds.divideToIntegralValue(SECONDS_PER_HOUR).intValue();
    }

    public int getMinuteOfHour() {
        return seconds.remainder(SECONDS_PER_HOUR).divideToIntegralValue(SIXTY).intValue();
    }

    public BigDecimal getSecondOfMinute() {
        return seconds.remainder(SIXTY);
    }

    public int getSecondOfMinuteWhole() {
        return getSecondOfMinute().intValue();
    }

    public BigDecimal getMilliOfSecond() {
        return seconds.remainder(BigDecimal.ONE).movePointRight(3);
    }

    public boolean isBefore(TimeOfDay other) {
        return seconds.compareTo(other.seconds) < 0;
    }

    public boolean isAfter(TimeOfDay other) {
        return seconds.compareTo(other.seconds) > 0;
    }

    /**
     * Returns hh:mm:ss with all the digits of the seconds.
     */
    @Override
    public String toString() {
        return toString(0, -1);
    }

    /**
     * Returns hh:mm:ss with the seconds' fraction limited as given; a negative maxFracDigits
     * keeps every digit. Seconds are rounded before the fields are split, so 23:59:59.96 with
     * at most one digit shows 24:00:00.
     */
    public String toString(int minFracDigits, int maxFracDigits) {
        BigDecimal total = (maxFracDigits >= 0) ? seconds.setScale(maxFracDigits, RoundingMode.HALF_UP) : seconds;
        int hours = total.divideToIntegralValue(SECONDS_PER_HOUR).intValue();
        int minutes = total.remainder(SECONDS_PER_HOUR).divideToIntegralValue(SIXTY).intValue();
        BigDecimal second = total.remainder(SIXTY);
        StringBuilder buff = new StringBuilder();
        if (hours < 10) {
            buff.append('0');
        }
        buff.append(hours).append(TEXT_SEPARATOR);
        if (minutes < 10) {
            buff.append('0');
        }
        buff.append(minutes).append(TEXT_SEPARATOR);
        if (second.compareTo(BigDecimal.TEN) < 0) {
            buff.append('0');
        }
        if (maxFracDigits >= 0) {
            buff.append(StringUtil.getInstance().formatNoScientificNotation(second, minFracDigits, maxFracDigits));
        } else {
            buff.append(StringUtil.getInstance().formatNoScientificNotation(second));
        }
        return buff.toString();
    }

    @XmlValue
    private String getXmlText() {
        return toString();
    }

    private void setXmlText(String text) {
        set(text);
    }

    @Override
    public TimeOfDay clone() {
        try {
            // The BigDecimal is immutable, so copying the field is enough.
            return (TimeOfDay) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null || !o.getClass().equals(getClass())) {
            return false;
        }
        // compareTo ignores scale, so 60 s and 60.000 s are the same time.
        return ((TimeOfDay) o).seconds.compareTo(seconds) == 0;
    }

    @Override
    public int hashCode() {
        return seconds.stripTrailingZeros().hashCode();
    }
}
