package edu.lorvero.sss.measure;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.util.StringUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A non-negative amount of time held as a value plus its units. Stored units are limited to
 * LEGAL_TIME_UNITS, and the value may be infinite. With XmlAccessType.NONE only the annotated
 * value and units are bound.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"xmlValue", "units"})
public class TimeDuration implements Cloneable,
        Comparable<TimeDuration>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Separator char used between the hour, minute and second fields of a duration.
     */
    private static final char TEXT_SEPARATOR = ':';
    private static final BigDecimal DEFAULT_VALUE = BigDecimal.ZERO;
    private static final TimeUnits DEFAULT_UNITS = TimeUnits.HOUR;
    private static final int PRECISION = MathUtil.MC_FINAL_CALC.getPrecision();
    // EnumSet.range covers every TimeUnits constant declared from HOUR to NANOSECOND. Reordering
    // that enum changes which units are legal and the order in which normalize tries them.
    private static final EnumSet<TimeUnits> LEGAL_TIME_UNITS = EnumSet.range(TimeUnits.HOUR, TimeUnits.NANOSECOND);
    // How many of each unit fit in the next larger unit used for h:m:s output. All sub-second
    // units wrap at one second: getIntegralPart(MILLISECOND) of 3.25 s is 3250 % 1000 = 250. HOUR
    // has no larger unit, so Long.MAX_VALUE keeps hours from wrapping. DAY and YEAR have no entry,
    // so getPart and getIntegralPart fail for them.
    private static final Map<TimeUnits, Long> NORMALIZATION_FACTORS = new EnumMap<TimeUnits, Long>(TimeUnits.class);

    static {
        NORMALIZATION_FACTORS.put(TimeUnits.NANOSECOND, 1000000000L);
        NORMALIZATION_FACTORS.put(TimeUnits.MICROSECOND, 1000000L);
        NORMALIZATION_FACTORS.put(TimeUnits.MILLISECOND, 1000L);
        NORMALIZATION_FACTORS.put(TimeUnits.SECOND, 60L);
        NORMALIZATION_FACTORS.put(TimeUnits.MINUTE, 60L);
        NORMALIZATION_FACTORS.put(TimeUnits.HOUR, Long.MAX_VALUE);
    }
    private BigDecimal value;
    private TimeUnits units;
    private static final Pattern ANY_ALPHA = Pattern.compile(".*[a-zA-Z].*");
    private static final Pattern ANY_WHITESPACE = Pattern.compile(".*\\s.*");

    /**
     * Constructs a TimeDuration with a default value of 0 and default units of TimeUnits.HOUR.
     */
    public TimeDuration() {
        set(DEFAULT_VALUE, DEFAULT_UNITS);
    }

    /**
     * Constructs a TimeDuration from the value in hours.
     * @param hours       amount of time, in hours.
     */
    public TimeDuration(BigDecimal hours) {
        set(hours, TimeUnits.HOUR);
    }

    /**
     * Constructs a TimeDuration from a string representation of a valid number
     * of hours.  Accepts any decimal format acceptable by the BigDecimal
     * constructor, as well as "infinity".  It may not be negative.
     * @param hours       String representation of the number of hours.
     */
    public TimeDuration(String hours) {
        set(hours, TimeUnits.HOUR);
    }

    /**
     * Constructs a TimeDuration from value and units.  The value may not be negative.
     * @param value  amount of time.
     * @param units  units of the time.
     */
    public TimeDuration(BigDecimal value, TimeUnits units) {
        set(value, units);
    }

    /**
     * Constructs a TimeDuration from a string representation of value and units.
     * value accepts any decimal format acceptable by the BigDecimal constructor.
     * value may not be negative.
     * @param value  string representation of number to use in setValue().
     * @param units  units of the time.
     */
    public TimeDuration(String value, TimeUnits units) {
        set(value, units);
    }

    public void reset() {
        set(DEFAULT_VALUE, DEFAULT_UNITS);
    }

    /**
     * Returns the value of the duration, in whatever units it is in.
     * @return the actual value of this duration.
     */
    public BigDecimal getValue() {
        return value;
    }

    /**
     * Returns the units in which the current value is expressed.
     * @return the units in which the current value is expressed.
     */
    @XmlElement
    public TimeUnits getUnits() {
        return units;
    }

    public final void set(BigDecimal value, TimeUnits units) {
        // The value is set before the units, so an invalid value throws with both fields
        // unchanged.
        setValue(value);
        setUnits(units);
    }

    public final void set(String value, TimeUnits units) {
        setValue(value);
        setUnits(units);
    }

    public final void setValue(BigDecimal newValue) {
        if ((newValue == null) || (newValue.signum() < 0)) {
            throw new NumberFormatException("newValue=" + newValue
                    + " is not a valid time of day."
                    + "  It must be non-null and non-negative.");
        }
        setAndRescale(newValue);
    }

    // Gives every stored value exactly PRECISION significant digits. With a PRECISION of 10, 1.5
    // (precision 2, scale 1) gets scale 10 - 2 + 1 = 9 and becomes 1.500000000. Longer values are
    // rounded with MC_FINAL_CALC.
    private void setAndRescale(BigDecimal newValue) {
        int precision = newValue.precision();
        if (precision < PRECISION) {
            // Zero has precision 1 whatever its scale, so it is stored with scale 1. For any other
            // value the new scale is always above the old one, so setScale never has to round.
            int newScale = (newValue.signum() == 0) ? 1 : (PRECISION - precision + newValue.scale());
            this.value = newValue.setScale(newScale);
        } else if (precision > PRECISION) {
            this.value = newValue.round(MathUtil.MC_FINAL_CALC);
        } else {
            this.value = newValue;
        }
    }

    public final void setValue(String newValue) {
        if (newValue == null) {
            throw new NumberFormatException("newValue may not be null.");
        }
        // Trimmed and lower-cased so that " Infinity " matches the checks below.
        newValue = newValue.trim().toLowerCase();
        BigDecimal newBD;
        if ((newValue.equals("infinity")) || (newValue.equals("+infinity")) || (newValue.equals("-infinity"))) {
            newBD = MathUtil.getInfiniteValue(newValue.startsWith("-") ? -1 : 1);
        } else {
            newBD = new BigDecimal(newValue);
        }
        if (newBD.signum() < 0) {
            throw new NumberFormatException("newValue=" + newValue
                    + " is not a valid duration."
                    + "  It may not be negative.");
        }
        setAndRescale(newBD);
    }

    public final void setUnits(TimeUnits newUnits) {
        // EnumSet.contains returns false for null, so null units are rejected here too.
        if (!LEGAL_TIME_UNITS.contains(newUnits)) {
            throw new IllegalArgumentException("Illegal newUnits: " + newUnits);
        }

        this.units = newUnits;
    }

    // Only the total must be non-negative, so 1 h, -30 min, 0 s is accepted as 1800000 ms. The
    // result is always stored in milliseconds.
    public final void set(long hours, int minutes, BigDecimal seconds) {
        BigDecimal msH = TimeUnits.HOUR.toUnits(TimeUnits.MILLISECOND).multiply(new BigDecimal(hours));
        BigDecimal msM = TimeUnits.MINUTE.toUnits(TimeUnits.MILLISECOND).multiply(new BigDecimal(minutes));
        BigDecimal msS = TimeUnits.SECOND.toUnits(TimeUnits.MILLISECOND).multiply(seconds);
        BigDecimal milliseconds = msH.add(msM).add(msS);
        if (milliseconds.signum() < 0) {
            throw new IllegalArgumentException("Bad combination of parameters: "
                    + hours + "hrs " + minutes + "min " + seconds + "sec.");
        }
        setAndRescale(milliseconds);
        this.units = TimeUnits.MILLISECOND;
    }

    public final void set(long hours, int minutes, String seconds) {
        set(hours, minutes, new BigDecimal(seconds));
    }

    public TimeDuration set(TimeDuration other) {
        if (other == null) {
            throw new IllegalArgumentException(
                    "May not use NULL other in set(TimeDuration).");
        }
        this.value = other.value;
        this.units = other.units;
        return this;
    }

    // Null or empty text resets to 0 hours.
    public void set(String timeText) {
        if ((timeText == null) || (timeText.equals(""))) {
            reset();
        } else {
            // Saved because a failed parse may already have changed fields;
            // parseSimpleTimeDuration clears the units before it reads the number.
            TimeUnits oldUnits = this.units;
            BigDecimal oldValue = this.value;
            try {
                parseDuration(timeText);
            } catch (Exception ex) {
                set(oldValue, oldUnits);
                throw new IllegalArgumentException(
                        "Could not parse " + timeText, ex);
            }
        }
    }

    @XmlElement(name = "value")
    private BigDecimal getXmlValue() {
        // Strip trailing zeros for cleaner number representation.
        return getValue().stripTrailingZeros();
    }

    // Unmarshalled values pass through setValue, so they get the same non-negative check and
    // rescaling.
    private void setXmlValue(BigDecimal v) {
        setValue(v);
    }

    public boolean isInDefaultState() {
        return ((value.compareTo(DEFAULT_VALUE) == 0) && units.equals(DEFAULT_UNITS));
    }

    public boolean isInfinite() {
        return MathUtil.doubleValueIsInfinite(value);
    }

    public boolean isPositive() {
        return value.signum() > 0;
    }

    public boolean isNegative() {
        return value.signum() < 0;
    }

    // Changes this duration in place and returns it for chaining.
    public TimeDuration convertTo(TimeUnits newUnits) {
        if (newUnits == null) {
            throw new IllegalArgumentException(
                    "NULL is not a valid value for newUnits.");
        }
        if (!newUnits.equals(this.units)) {
            set(toUnits(newUnits), newUnits);
        }
        return this;
    }

    public BigDecimal toUnits(TimeUnits otherUnits) {
        BigDecimal answer = value;
        if (otherUnits == null) {
            otherUnits = TimeUnits.HOUR;
        }
        // DAY and YEAR are allowed as conversion targets even though they cannot be stored.
        if (!LEGAL_TIME_UNITS.contains(otherUnits) && !otherUnits.equals(TimeUnits.DAY) && !otherUnits.equals(TimeUnits.YEAR)) {
            throw new IllegalArgumentException("Illegal otherUnits: " + otherUnits);
        }
        // Zero and infinite values are returned unconverted, so an infinite duration keeps its
        // value in any units.
        if (!otherUnits.equals(this.units) && (value.signum() != 0) && !isInfinite()) {
            answer = this.units.convertTo(otherUnits, value);
        }
        return answer;
    }

    public static Set<TimeUnits> getLegalUnits() {
        // A copy, so callers cannot change the legal set.
        return LEGAL_TIME_UNITS.clone();
    }

    /**
     * Converts the duration to the largest legal units of which it holds
     * at least one whole unit.
     * @return  This time duration after normalization.
     */
    public TimeDuration normalize() {
        // Units are tried in declaration order, HOUR first, and the first unit the duration holds
        // at least once wins. Below one of every unit, including zero, the last legal unit is
        // used.
        SortedSet<TimeUnits> validUnits = new TreeSet<TimeUnits>(LEGAL_TIME_UNITS);
        TimeUnits newUnits = validUnits.last();
        BigDecimal seconds = toUnits(TimeUnits.SECOND);
        for (TimeUnits tu : validUnits) {
            if (seconds.compareTo(tu.toSeconds()) >= 0) {
                newUnits = tu;
                break;
            }
        }
        return convertTo(newUnits);
    }

    /**
     * Return the number of whole periods of the given unit contained
     * in the current duration.
     *
     * @param otherUnits    Desired time units to use in determining the integral part.
     * @return  the integral part of the result in terms of otherUnits.
     */
    public long toWholeUnits(TimeUnits otherUnits) {
        // longValue drops the fraction: 1.75 h gives 1.
        return toUnits(otherUnits).longValue();
    }

    /**
     * Return the part of the duration, in the given units, that is left over
     * after removing whole units of the next larger unit.
     * @param units Desired units to evaluate the duration in.  May not be null.
     * @return The portion of the duration that cannot be expressed as
     * whole units of the next higher physical unit.
     */
    public BigDecimal getPart(TimeUnits units) {
        // For 3725.5 s, getPart(SECOND) is 3725.5 % 60 = 5.5.
        return toUnits(units).remainder(new BigDecimal(NORMALIZATION_FACTORS.get(units).longValue()));
    }

    /**
     * Return the whole number of the given units that is left over
     * after removing whole units of the next larger unit.
     *
     * @param units Desired units to evaluate the duration in.  May not be null.
     * @return The whole units of the duration that cannot be expressed as
     * whole units of the next higher physical unit.
     */
    public long getIntegralPart(TimeUnits units) {
        // For 3725.5 s, getIntegralPart(MINUTE) is 62 whole minutes % 60 = 2.
        return (toWholeUnits(units) % NORMALIZATION_FACTORS.get(units).longValue());
    }

    /**
     * Generates a TimeInterval starting on a Date start time and ending at (start + duration).
     * @param start beginning of desired TimeInterval.
     * @return TimeInterval starting at start and ending at (start + duration).
     */
    public TimeInterval toIntervalStartingOn(Date start) {
        // longValue drops any sub-millisecond part.
        Date end = new Date(start.getTime() + toUnits(TimeUnits.MILLISECOND).longValue());
        return new TimeInterval(start, end);
    }

    /**
     * Generates a TimeInterval starting at a start Date time (end - duration) and ending at end.
     * @param end desired end time of TimeInterval.
     * @return TimeInterval starting at (end - duration) and ending at end.
     */
    public TimeInterval toIntervalEndingOn(Date end) {
        Date start = new Date(end.getTime() - toUnits(TimeUnits.MILLISECOND).longValue());
        return new TimeInterval(start, end);
    }

    /**
     * Generates a TimeInterval centered on a Date instance with this duration.
     * @param center center Date of desired TimeInterval.
     * @return TimeInterval centered on center and equal in duration to this instance.
     */
    public TimeInterval toIntervalCenteredOn(Date center) {
        long totalLength = toUnits(TimeUnits.MILLISECOND).longValue();
        // An odd length puts the extra millisecond after the center: 5 ms gives 2 before and 3
        // after.
        long firstHalfLength = totalLength / 2;
        long secondHalfLength = totalLength - firstHalfLength; // Halves add up to the total even for odd lengths.
        long centerTime = center.getTime();
        Date start = new Date(centerTime - firstHalfLength);
        Date end = new Date(centerTime + secondHalfLength);
        return new TimeInterval(start, end);
    }

    public TimeDuration add(TimeDuration other) {
        // An infinite duration is left as it is. Otherwise the sum is kept in this duration's
        // units.
        if (!isInfinite()) {
            setAndRescale(value.add(other.toUnits(this.units)));
        }
        return this;
    }

    public TimeDuration subtract(TimeDuration other) {
        if (!isInfinite()) {
            BigDecimal diff = value.subtract(other.toUnits(this.units));
            // Subtraction stops at zero instead of throwing: 1 h minus 2 h gives 0.
            if (diff.signum() < 0) {
                diff = BigDecimal.ZERO;
            }
            setAndRescale(diff);
        }
        return this;
    }

    public TimeDuration multiplyBy(String multiplier) {
        return multiplyBy(new BigDecimal(multiplier));
    }

    public TimeDuration multiplyBy(BigDecimal multiplier) {
        if (!isInfinite()) {
            BigDecimal result = value.multiply(multiplier);
            // Checked before setAndRescale, so a negative result leaves this duration unchanged.
            if (result.signum() < 0) {
                throw new ArithmeticException(
                        "Result of operation may not be negative.  This duration was not changed.");
            }
            setAndRescale(result);
        }
        return this;
    }

    public TimeDuration divideBy(BigDecimal divisor) {
        if (!isInfinite()) {
            BigDecimal result = value.divide(divisor, MathUtil.MC_FINAL_CALC);
            if (result.signum() < 0) {
                throw new ArithmeticException(
                        "Result of operation may not be negative.  This duration was not changed.");
            }
            setAndRescale(result);
        }
        return this;
    }

    /**
     * Returns how many times the other duration fits in this one, e.g. 3 h divided by 30 min is 6.
     */
    public BigDecimal dividedBy(TimeDuration other) {
        return value.divide(other.toUnits(units), MathUtil.MC_FINAL_CALC);
    }

    /**
     * Rounds the value, in its current units, to the given number of decimal places.
     */
    public TimeDuration round(int decimalPlaces, RoundingMode mode) {
        if (!isInfinite()) {
            setAndRescale(value.setScale(decimalPlaces, mode));
        }
        return this;
    }

    @Override
    public String toString() {
        return StringUtil.getInstance().formatNoScientificNotation(getValue()) + getUnits().getSymbol();
    }

    public String toString(int minFracDigits, int maxFracDigits) {
        return StringUtil.getInstance().formatNoScientificNotation(value, minFracDigits, maxFracDigits) + getUnits().getSymbol();

    }

    public String toStringHms() {
        return toStringHms(0, -1);
    }

    public String toStringHms(int minFracDigits, int maxFracDigits) {
        // Hours are not wrapped, so 25.5 h shows 25 hours and 30 minutes. When maxFracDigits is
        // set, seconds that round to 60 carry into minutes and then hours. With one digit, 1 h 59
        // min 59.97 s becomes 2 h 0 min 0 s.
        BigDecimal seconds = getPart(TimeUnits.SECOND);
        long minutes = getIntegralPart(TimeUnits.MINUTE);
        long hours = toWholeUnits(TimeUnits.HOUR);
        if (maxFracDigits >= 0) {
            if (seconds.setScale(maxFracDigits, RoundingMode.HALF_UP).doubleValue() == 60.0) {
                seconds = BigDecimal.ZERO;
                minutes += 1;
            }
            // Minutes reach 60 only through the carry above.
            if (minutes == 60) {
                minutes = 0;
                hours += 1;
            }
        }
        StringBuilder buff = new StringBuilder();
        buff.append(hours).append(TimeDuration.TEXT_SEPARATOR);
        if (minutes < 10) {
            buff.append('0');
        }
        buff.append(minutes).append(TimeDuration.TEXT_SEPARATOR);
        // Pad single-digit seconds to two digits.
        if (((maxFracDigits >= 0) ? seconds.setScale(maxFracDigits, RoundingMode.HALF_UP) : seconds).compareTo(BigDecimal.TEN) < 0) {
            buff.append('0');
        }
        if (maxFracDigits >= 0) {
            buff.append(StringUtil.getInstance().formatNoScientificNotation(seconds, minFracDigits, maxFracDigits));
        } else {
            buff.append(StringUtil.getInstance().formatNoScientificNotation(seconds));
        }
        return buff.toString();
    }

    public String toString(String separator) {
        return toString(separator, 0, -1);
    }

    public String toString(String separator, int minFracDigits, int maxFracDigits) {
        // Unlike toStringHms, hours are zero-padded to two digits and no rounding carry is
        // applied.
        long hours = getIntegralPart(TimeUnits.HOUR);
        long minutes = getIntegralPart(TimeUnits.MINUTE);
        BigDecimal seconds = getPart(TimeUnits.SECOND);
        StringBuilder buff = new StringBuilder();
        if (hours < 10) {
            buff.append('0');
        }
        buff.append(hours).append(separator);
        if (minutes < 10) {
            buff.append('0');
        }
        buff.append(minutes).append(separator);
        // Pad single-digit seconds to two digits.
        if (seconds.compareTo(BigDecimal.TEN) < 0) {
            buff.append('0');
        }
        if (maxFracDigits >= 0) {
            buff.append(StringUtil.getInstance().formatNoScientificNotation(seconds, minFracDigits, maxFracDigits));
        } else {
            buff.append(StringUtil.getInstance().formatNoScientificNotation(seconds));
        }
        return buff.toString();
    }

    public static TimeDuration parse(String timeText) {
        return parse(timeText, TimeOfDay.STANDARD_DAY_LENGTH);
    }

    // Null or empty text returns the starting duration unchanged. Any parse failure becomes an
    // IllegalArgumentException.
    public static TimeDuration parse(String timeText, BigDecimal secondsInOneDay) {
        TimeDuration newDuration = new TimeDuration();
        if ((timeText != null) && (!timeText.equals(""))) {
            try {
                newDuration.parseDuration(timeText);
            } catch (Exception ex) {
                throw new IllegalArgumentException("Could not parse "
                        + timeText, ex);
            }
        }
        return newDuration;
    }

    // The number-with-units form is tried first, and any failure there falls back to the colon
    // forms.
    private void parseDuration(String timeText) {
        try {
            parseSimpleTimeDuration(timeText);
        } catch (Exception ex) {
            parseComplexTimeDuration(timeText);
        }
    }

    private void parseComplexTimeDuration(String timeText) {
        try {
            // Tries an h:m:s layout through Longitude parsing first; the third piece must be a
            // BigDecimal.
            Longitude helper = Longitude.parse(timeText, false);
            Number[] pieces = helper.toHms();
            set(pieces[0].longValue(), pieces[1].intValue(), (BigDecimal) pieces[2]);
        } catch (Exception lonParseEx) {
            // The fallback takes exactly two colon-separated fields as minutes and seconds, so 5
            // and 30 become 330000 ms. Limit -1 keeps an empty trailing field, which then fails in
            // new BigDecimal.
            String[] pieces = timeText.split(Character.toString(TimeDuration.TEXT_SEPARATOR), -1);
            if (pieces.length != 2) {
                throw new IllegalArgumentException("Could not parse " + timeText + ".");
            }
            int minutes = Integer.parseInt(pieces[0]);
            BigDecimal seconds = new BigDecimal(pieces[1]);
            set(0, minutes, seconds);
        }
    }

    private void parseSimpleTimeDuration(String timeText) {
        timeText = timeText.trim();
        // Whitespace is allowed only alongside a letter, such as a units symbol. "1 2" is rejected
        // rather than read as 12 after the spaces are removed.
        if (ANY_WHITESPACE.matcher(timeText).matches() && !ANY_ALPHA.matcher(timeText).matches()) {
            throw new IllegalArgumentException("Cannot parse " + timeText);
        }
        if (parseInfiniteDuration(timeText)) {
            return;
        }
        timeText = timeText.replaceAll("\\s", "");
        // Null marks that no units suffix has been found yet. If the number then fails to parse,
        // the units stay null until the fallback parse or the caller's restore sets them.
        this.units = null;
        int unitsPos = -1;
        TimeUnits[] sortedUnits = TimeUnits.values();
        // Longest symbols first, so a symbol that ends with a shorter one is matched before it.
        Arrays.sort(sortedUnits,
                new Comparator<TimeUnits>() {
                    @Override
                    public int compare(TimeUnits a, TimeUnits b) {
                        return b.getSymbol().length() - a.getSymbol().length();
                    }
                });
        for (TimeUnits u : sortedUnits) {
            if (timeText.endsWith(u.getSymbol())) {
                this.units = u;
                unitsPos = timeText.lastIndexOf(u.getSymbol());
                break;
            }
        }
        String numberString = (unitsPos < 0) ? timeText : timeText.substring(0, unitsPos);
        // A number with no suffix is taken as hours.
        setValue(new BigDecimal(numberString));
        if (this.units == null) {
            this.units = TimeDuration.DEFAULT_UNITS;
        }

    }

    // Sets this duration to infinity when the text is "infinity", with an optional
    // sign and an optional units suffix, and reports whether it did so.
    private boolean parseInfiniteDuration(String timeText) {
        String origText = timeText;
        String INF_TEXT = "infinity";
        // Empty text throws StringIndexOutOfBoundsException here; parseDuration catches it and
        // tries the colon forms.
        char signChar = timeText.charAt(0);
        boolean negate = signChar == '-';
        boolean hasSignChar = negate || (signChar == '+');
        if (hasSignChar) {
            timeText = timeText.substring(1);
        }
        boolean isInfinite;
        int testLength = INF_TEXT.length();
        int actualLength = timeText.length();
        if (actualLength == testLength) {
            isInfinite = timeText.equalsIgnoreCase(INF_TEXT);
            if (isInfinite) {
                set(MathUtil.getInfiniteValue(negate ? -1 : 1), TimeDuration.DEFAULT_UNITS);
            }
        } else if (actualLength > testLength) {
            // Any text after "infinity" must name units for TimeUnits.fromString, otherwise this
            // throws instead of returning false.
            String testString = timeText.substring(0, testLength);
            isInfinite = testString.equalsIgnoreCase(INF_TEXT);
            if (isInfinite) {
                TimeUnits tu = TimeUnits.fromString(timeText.substring(testLength, actualLength));
                if (tu == null) {
                    throw new IllegalArgumentException("Could not parse '"
                            + origText + "'. This looked like an infinite duration but units could not be determined.");
                }
                set(MathUtil.getInfiniteValue(negate ? -1 : 1), tu);
            }
        } else {
            isInfinite = false;
        }
        return isInfinite;
    }

    @SuppressWarnings("CloneDeclaresCloneNotSupported")
    @Override
    public TimeDuration clone() {
        try {
            // Copying the fields is enough: the BigDecimal is immutable and the units are an enum
            // constant.
            return (TimeDuration) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!o.getClass().equals(getClass())) {
            return false;
        }
        TimeDuration other = (TimeDuration) o;
        // Two infinite durations are equal when their signs match, whatever their units. Otherwise
        // compareTo decides, comparing values after converting the other duration into this one's
        // units.
        if (isInfinite() && other.isInfinite()) {
            return value.signum() == other.value.signum();
        } else {
            return (compareTo(other) == 0);
        }
    }

    @Override
    public int hashCode() {
        // Infinite durations hash by sign alone, matching equals.
        if (isInfinite()) {
            return (value.signum() > 0) ? "+infinity".hashCode() : "-infinity".hashCode();
        } else {
            String crude = toUnits(TimeUnits.NANOSECOND).stripTrailingZeros().toPlainString();
            return crude.hashCode();
        }
    }

    @Override
    public int compareTo(TimeDuration otherDur) {
        // toUnits leaves an infinite value unconverted, so a finite and an infinite duration
        // compare on their raw values.
        if (isInfinite() && otherDur.isInfinite()) {
            return value.signum() - otherDur.value.signum();
        } else {
            return value.compareTo(otherDur.toUnits(units));
        }
    }
}
