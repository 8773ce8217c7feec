package edu.lorvero.sss.measure;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"storedValue", "units"})
public class Frequency implements Cloneable, Comparable<Frequency> {

    private static final BigDecimal DEFAULT_VALUE = BigDecimal.ZERO;
    static final FrequencyUnits DEFAULT_UNITS = FrequencyUnits.GIGAHERTZ;
    private static FrequencyUnits STD_UNITS = FrequencyUnits.HERTZ;
    private static final int PRECISION = MathUtil.MC_FINAL_CALC.getPrecision();

    private BigDecimal value;
    private FrequencyUnits units;
    private boolean allowNegativeValues;
    private static final String ARITH_ERR =
        "Result of operation may not be negative.  This frequency was not changed.";

    public Frequency() {
        allowNegativeValues = false;
        set(DEFAULT_VALUE, DEFAULT_UNITS);
    }

    public Frequency(BigDecimal gigahertz) {
        // Negative values are accepted only when the initial value is itself negative; otherwise
        // any later negative value is rejected.
        allowNegativeValues = gigahertz.signum() < 0;
        set(gigahertz, FrequencyUnits.GIGAHERTZ);
    }

    public Frequency(String gigahertz) {
        allowNegativeValues = gigahertz.trim().startsWith("-");
        set(gigahertz, FrequencyUnits.GIGAHERTZ);
    }

    public Frequency(BigDecimal magnitude, FrequencyUnits units) {
        allowNegativeValues = magnitude.signum() < 0;
        set(magnitude, units);
    }

    public Frequency(String magnitude, FrequencyUnits units) {
        allowNegativeValues = magnitude.trim().startsWith("-");
        set(magnitude, units);
    }

    public void reset() {
        allowNegativeValues = false;
        set(DEFAULT_VALUE, DEFAULT_UNITS);
    }

    public BigDecimal getValue() {
        return value;
    }

    @XmlElement
    public FrequencyUnits getUnits() {
        return units;
    }

    /**
     * Parses the given string and changes the value and units of this frequency to be equal to the parsed string.
     * If this doesn't work in some way, an exception is thrown and the value/units of the frequency are restored.
     * A null or empty string resets this frequency.
     *
     * Here are some expressions that should work:
     *   3.14,   3.14MHz,   3.14 GHz,   3.14e3GHz,   infinity,   -infinityGHz
     *         no units: hertz is assumed
     *         spaces may appear between the numeric value and the units
     *         numeric values may be expressed in scientific notation with "base 10" used exclusively
     *            --e.g. "1e2" means "one times ten to the second power" not "one times e to the second power"
     *         either infinity or -infinity may be used, in which case the units default to hertz
     *
     * @param frequencyText
     *         the frequency to parse
     */
    public void set(String frequencyText) {
        if (frequencyText == null || frequencyText.equals("")) {
            reset();
        } else {
            // The old state is saved because parseFrequency sets units to null before it parses
            // the number. The catch restores both, so a failed parse leaves this frequency as it
            // was. The restore cannot fail the negative check, since the old value already passed
            // it under the current flag.
            FrequencyUnits oldUnits = units;
            BigDecimal oldValue = value;
            try {
                parseFrequency(frequencyText);
            } catch (Exception ex) {
                set(oldValue, oldUnits);
                throw new IllegalArgumentException("Could not parse " + frequencyText, ex);
            }
        }
    }

    /**
     * Sets the numeric value and units of this frequency.
     *
     * @param value
     *          the new value of this frequency
     *
     * @param units
     *          the new units of this frequency
     */
    public final void set(BigDecimal value, FrequencyUnits units) {
        setValue(value);
        setUnits(units);
    }

    /**
     * Sets the numeric value and units of this frequency.
     *
     * @param value
     *          the new value of this frequency
     *
     * @param units
     *          the new units of this frequency
     */
    public final void set(String value, FrequencyUnits units) {
        setValue(value);
        setUnits(units);
    }

    public final void setValue(BigDecimal newValue) {

        if (newValue == null || (!allowNegativeValues && newValue.signum() < 0)) {
            throw new NumberFormatException("newValue=" + newValue
                            + " is not a valid duration.  It must be non-null and non-negative.");
        }

        setAndRescale(newValue);
    }

    // Every stored value passes through here, so all values carry the same number of significant
    // digits. Shorter values are padded with zeros and longer ones are rounded with
    // MathUtil.MC_FINAL_CALC. As a result, 1.5 and 1.50 end up with the same plain
    // string.
    private void setAndRescale(BigDecimal newValue) {
        int precision = newValue.precision();
        if (precision < PRECISION) {
            // The new scale is always larger than the current one, so setScale only appends zeros
            // and needs no rounding mode. For example, with a PRECISION of 6, 1.5 (precision 2,
            // scale 1) gets scale 6 - 2 + 1 = 5 and becomes 1.50000. Zero is always stored with
            // scale 1, as 0.0.
            int newScale = newValue.signum() == 0 ? 1 : PRECISION - precision + newValue.scale();
            value = newValue.setScale(newScale);
        } else if (precision > PRECISION) {
            value = newValue.round(MathUtil.MC_FINAL_CALC);
        } else {
            value = newValue;
        }
    }

    /**
     * Sets the numeric value of this frequency.  Parses "infinity" and
     * "-infinity" to the special BigDecimal values used to represent infinite
     * values.
     *
     * @param newValue
     *          the new frequency in terms of this object's current units
     */
    public final void setValue(String newValue) {
        if (newValue == null) {
            throw new NumberFormatException("newValue may not be null.");
        }
        // Lower-casing lets "Infinity" and "INFINITY" match below.
        newValue = newValue.trim().toLowerCase();
        BigDecimal newBD;
        if (newValue.equals("infinity") || newValue.equals("+infinity") || newValue.equals("-infinity")) {
            newBD = MathUtil.getInfiniteValue(newValue.startsWith("-") ? -1 : 1);
        } else {
            newBD = new BigDecimal(newValue);
        }

        // Infinite strings also pass this check, so "-infinity" is rejected unless negatives are
        // allowed.
        if (!allowNegativeValues && newBD.signum() < 0) {
            throw new NumberFormatException("newValue=" + newValue
                            + " is not a valid frequency.  It may not be negative.");
        }

        setAndRescale(newBD);
    }

    /**
     * @param newUnits
     *          the new frequency units; null means gigahertz
     */
    public final void setUnits(FrequencyUnits newUnits) {
        units = (newUnits == null) ? FrequencyUnits.GIGAHERTZ : newUnits;
    }

    /**
     * @param allow
     *          true if negative frequencies allowed, false otherwise
     */
    public void setAllowNegativeValues(boolean allow) {
        if (!allow) {
            // Disallowing negatives while the value is negative would leave a frequency below zero
            // without the flag, so this is refused.
            if (value.signum() < 0) {
                throw new IllegalStateException("This frequency is currently " + toString()
                                + ", so you may not disallow negative frequencies.");
            }
        }
        allowNegativeValues = allow;
    }

    /**
     * This method is used by JAXB to store the value of this frequency,
     * in its current units, without trailing zeros.
     *
     * @return the value of this frequency without trailing zeros
     */
    @XmlElement(name = "value")
    private BigDecimal getStoredValue() {
        return getValue().stripTrailingZeros();
    }

    private void setStoredValue(BigDecimal v) {
        // The flag is set from the sign before setValue, so a negative value written by
        // getStoredValue can be read back.
        allowNegativeValues = v.signum() < 0;
        setValue(v);
    }

    public boolean isInDefaultState() {
        return value.compareTo(DEFAULT_VALUE) == 0 && units.equals(DEFAULT_UNITS);
    }

    /**
     * @return true if this frequency is a special value that represents
     *         infinity, false otherwise
     */
    public boolean isInfinite() {
        return MathUtil.doubleValueIsInfinite(value);
    }

    public boolean isEndPointOf(FrequencyRange range) {
        // compareTo converts units, so an end point given in other units still matches.
        return compareTo(range.getLowFrequency()) == 0 || compareTo(range.getHighFrequency()) == 0;
    }

    /**
     * Converts this frequency to the given units.
     *
     * @param newUnits
     *          the units to convert to
     *
     * @return "this", the fluid API is aware
     */
    public Frequency convertTo(FrequencyUnits newUnits) {
        if (newUnits == null) {
            throw new IllegalArgumentException("NULL is not a valid value for newUnits.");
        }

        // Converting to the same units does nothing, so the value is neither converted nor
        // rescaled.
        if (!newUnits.equals(units)) {
            set(toUnits(newUnits), newUnits);
        }

        return this;
    }

    /**
     * Converts this frequency's value to the given units.
     *
     * This method does not actually change the value of this frequency, rather
     * it simply returns the converted value.
     *
     * This method is provided so that you can, for example, have a
     * 2000MHz frequency and easily compare it to a 2GHz frequency.
     *
     * @param otherUnits
     *            the units to convert to; null means gigahertz
     *
     * @return this frequency's value according to the given units
     */
    public BigDecimal toUnits(FrequencyUnits otherUnits) {
        BigDecimal answer = value;

        if (otherUnits == null) {
            otherUnits = FrequencyUnits.GIGAHERTZ;
        }
        // Zero is the same in any units, and infinite values are special markers that must not be
        // scaled, so both are returned as they are.
        if (! otherUnits.equals(units) && ! (value.compareTo(BigDecimal.ZERO) == 0) && ! isInfinite()) {
            answer = units.convertTo(otherUnits, value);
        }

        return answer;
    }

    /**
     * Sets the frequency units so that the integer part of the
     * frequency is as small as possible.  For example, a frequency
     * of 1000Hz would be normalized as 1kHz and a frequency of
     * 0.00122MHz would be normalized as 1.22kHz.
     */
    public Frequency normalize() {
        // Zero has no logarithm, so it takes the default units instead.
        if (value.signum() == 0) {
            units = FrequencyUnits.getDefault();
        } else {
            // compute the power of ten of the value expressed in hertz
            int power = (int)Math.floor(Math.log10(toUnits(FrequencyUnits.HERTZ).abs().doubleValue()));

            // get the appropriate units
            FrequencyUnits newUnits = FrequencyUnits.getForMultipleOfThreePower(power);

            // convert to those units
            convertTo(newUnits);
        }

        return this;
    }

    /**
     * Adds the given frequency to this frequency, scaling the given frequency
     * as necessary to match this frequency's units. This frequency is modified
     * as a result of this operation. If negative values are not allowed, a
     * negative result becomes zero.
     *
     * @param other
     *            the frequency to add to this one
     * @return "this", the fluid API is aware
     */
    public Frequency add(Frequency other) {
        // An infinite frequency stays unchanged. A negative sum is clamped to zero rather than
        // rejected.
        if (!isInfinite()) {
            BigDecimal sum = value.add(other.toUnits(units));
            if (!allowNegativeValues && sum.signum() < 0) {
                sum = BigDecimal.ZERO;
            }

            setAndRescale(sum);
        }
        return this;
    }

    /**
     * Subtracts the given frequency from this frequency, scaling the given
     * frequency as necessary to match this frequency's units. This frequency is
     * modified as a result of this operation. If negative values are not
     * allowed, a negative result becomes zero.
     *
     * @param other
     *            the frequency to subtract from this one
     * @return "this", the fluid API is aware
     */
    public Frequency subtract(Frequency other) {
        // An infinite frequency stays unchanged. A negative difference is clamped to zero rather
        // than rejected.
        if (!isInfinite()) {
            BigDecimal diff = value.subtract(other.toUnits(units));
            if (!allowNegativeValues && diff.signum() < 0) {
                diff = BigDecimal.ZERO;
            }

            setAndRescale(diff);
        }
        return this;
    }

    /**
     * Multiplies this frequency by the given multiplier. This frequency is
     * modified as a result of this operation. Can result in bad things like
     * ArithmeticException.
     *
     * @param multiplier
     *            the factor to multiply by
     * @return "this", the fluid API is aware
     */
    public Frequency multiplyBy(String multiplier) {
        return multiplyBy(new BigDecimal(multiplier));
    }


    /**
     * Multiplies this frequency by the given multiplier. This frequency is
     * modified as a result of this operation. Can result in bad things like
     * ArithmeticException.
     *
     * @param multiplier
     *            the factor to multiply by
     * @return "this", the fluid API is aware
     */
    public Frequency multiplyBy(BigDecimal multiplier) {
        if (!isInfinite()) {
            BigDecimal result = value.multiply(multiplier);
            // When negatives are not allowed, a negative product throws and leaves the value
            // unchanged, unlike add and subtract, which clamp to zero.
            verifyResult(result);
            setAndRescale(result);
        }
        return this;
    }

    /**
     * Divides this frequency by the given divisor. This frequency is modified
     * as a result of this operation. Can result in bad things like
     * ArithmeticException.
     *
     * @param divisor
     *            the number to divide by
     * @return "this", the fluid API is aware
     */
    public Frequency divideBy(String divisor) {
        return divideBy(new BigDecimal(divisor));
    }

    /**
     * Divides this frequency by the given divisor. This frequency is modified
     * as a result of this operation. Can result in bad things like
     * ArithmeticException.
     *
     * @param divisor
     *            the number to divide by
     * @return "this", the fluid API is aware
     */
    public Frequency divideBy(BigDecimal divisor) {
        if (!isInfinite()) {
            // A MathContext is needed because quotients such as 1/3 do not terminate and would
            // otherwise throw ArithmeticException. setAndRescale then rounds to the final
            // precision. A zero divisor still throws.
            BigDecimal result = value.divide(divisor, MathUtil.MC_INTERM_CALCS);
            verifyResult(result);
            setAndRescale(result);
        }

        return this;
    }

    /**
     * Calculates the number where this frequency is the dividend and the
     * specified frequency is the divisor. Both frequencies are expressed
     * in hertz for the division. If this frequency is infinite, its value
     * is returned.
     *
     * @param other
     *            the other frequency
     * @return the factor by which this Frequency is larger (or smaller) than
     *         the specified Frequency.
     * @throws ArithmeticException
     *            if dividing by zero
     */
    public BigDecimal dividedBy(Frequency other) {
        if (isInfinite()) {
            // preserve sign
            return value;
        } else {
            // Both sides are converted to hertz, so the ratio does not depend on either
            // frequency's units. For example, 2 GHz divided by 500 MHz is 2e9 / 5e8 = 4.
            return toUnits(STD_UNITS).divide(other.toUnits(STD_UNITS), MathUtil.MC_INTERM_CALCS);
        }
    }

    /**
     * Rounds this frequency, in its current units, half up to the given number of digits after
     * the decimal point. An infinite frequency stays unchanged.
     *
     * @return "this", the fluid API is aware
     */
    public Frequency round(int fracDigits) {
        if (!isInfinite()) {
            setAndRescale(value.setScale(fracDigits, RoundingMode.HALF_UP));
        }
        return this;
    }

    /**
     * Changes the sign of this frequency. A negative result is refused, as in multiplyBy, unless
     * negative values are allowed.
     *
     * @return "this", the fluid API is aware
     */
    public Frequency negate() {
        BigDecimal result = value.negate();
        verifyResult(result);
        setAndRescale(result);
        return this;
    }

    /**
     * Replaces the value of this frequency with its absolute value.
     *
     * @return "this", the fluid API is aware
     */
    public Frequency makeNonNegative() {
        setAndRescale(value.abs());
        return this;
    }

    public boolean isPositive() {
        return value.signum() > 0;
    }

    public boolean isNegative() {
        return value.signum() < 0;
    }

    private void verifyResult(BigDecimal arithmeticResult) {
        if (!allowNegativeValues && arithmeticResult.signum() < 0) {
            throw new ArithmeticException(ARITH_ERR);
        }
    }

    /**
     * Gets the smallest difference between this frequency and
     * the given frequency range.  If this frequency is in the
     * range then zero is returned.  Otherwise either the distance
     * to the lower frequency is returned or the distance to
     * the higher frequency.  In any case the returned value is
     * an absolute, i.e. positive, value.  A null range gives null.
     */
    public Frequency getAbsoluteDistanceFrom(FrequencyRange range) {
        Frequency result;

        if (range == null) {
            result = null;
        } else if (range.contains(this)) {
            // A frequency inside the range is at distance zero, given in hertz.
            result = new Frequency("0.0", STD_UNITS);
        } else {
            Frequency temp = range.getLowFrequency();
            // The smaller frequency is always subtracted from a clone of the larger one. This
            // keeps the difference non-negative, so subtract does not clamp it to zero. Cloning
            // leaves this frequency and the range end points unchanged.
            Frequency lowDiff = (temp.compareTo(this) < 0) ? clone().subtract(temp) : temp.clone().subtract(this);
            temp = range.getHighFrequency();
            Frequency highDiff = (temp.compareTo(this) < 0) ? clone().subtract(temp) : temp.clone().subtract(this);
            // On a tie the distance to the high end is returned.
            result = lowDiff.compareTo(highDiff) < 0 ? lowDiff : highDiff;
        }

        return result;
    }

    private final static LinearVelocity C =
        new LinearVelocity(Wave.LIGHT_SPEED_VACUUM_KM_PER_SEC, LinearVelocityUnits.KILOMETERS_PER_SECOND);

    public Wave makeWave() {
        return makeWave(C);
    }

    public Wave makeWave(LinearVelocity speedOfWave) {
        Wave wave = new Wave(speedOfWave);
        wave.setFrequency(this);
        return wave;
    }

    /**
     * Parses the frequency from the given string, returning that frequency.
     *
     * @see #set(String)
     */
    public static Frequency parse(String frequencyString) {
        Frequency newFrequency = new Frequency();
        if (frequencyString != null && (!frequencyString.equals(""))) {
            try {
                // Negatives are allowed only while parsing; afterwards the flag follows the parsed
                // sign, as in the constructors. A null or empty string gives 0 GHz instead of an
                // exception.
                newFrequency.allowNegativeValues = true;
                newFrequency.parseFrequency(frequencyString);
                newFrequency.allowNegativeValues = newFrequency.value.signum() < 0;
            } catch (Exception ex) {
                throw new IllegalArgumentException("Could not parse " + frequencyString, ex);
            }
        }

        return newFrequency;
    }

    /**
     * Parses the frequency from the given string as #parse(String) does, except that a number
     * without units is taken in the given units: "16" gives 16 MHz for MEGAHERTZ.
     */
    public static Frequency parse(String frequencyString, FrequencyUnits unitsIfNoneGiven) {
        String text = (frequencyString == null) ? "" : frequencyString.trim();
        // Text that ends in a digit or a point names no units.
        if (text.matches(".*[\\d.]")) {
            text += unitsIfNoneGiven.getSymbol();
        }
        return parse(text);
    }

    /**
     * Parses the given string and changes the value and units of this frequency to be equal to the parsed string.
     * If no units are given, hertz is used.
     *
     * Here are some expressions that should work:
     *      3.14
     *      3.14MHz
     *      3.14 GHz
     *      3.14e3GHz
     *      infinity
     *      -infinityMHz
     *
     * @param frequencyString
     *         the frequency to parse
     */
    private void parseFrequency(String frequencyString) {

        if (parseInfiniteFrequency(frequencyString)) {
            // got an infinite frequency, all done
        } else {
            // All whitespace is removed first, so "3.14 GHz" and "3.14GHz" parse the same way and
            // the units suffix can be matched with endsWith.
            frequencyString = frequencyString.replaceAll("\\s", "");

            units = null;
            int unitsPos = -1;
            // longest symbols first, so that a longer symbol is not mistaken for a shorter one it ends with
            FrequencyUnits[] sortedUnits = FrequencyUnits.values();
            Arrays.sort(sortedUnits, new Comparator<FrequencyUnits>() {
                @Override
                public int compare(final FrequencyUnits a, final FrequencyUnits b) {
                    return b.getSymbol().length() - a.getSymbol().length();
                }
            });
            for (FrequencyUnits u : sortedUnits) {
                if (frequencyString.endsWith(u.getSymbol())) {
                    units = u;
                    // Because the string ends with this symbol, this is the string length minus
                    // the symbol length, so everything before it is the number.
                    unitsPos = frequencyString.lastIndexOf(u.getSymbol());
                    break;
                }
            }
            String numberString = unitsPos < 0 ? frequencyString : frequencyString.substring(0, unitsPos);
            setValue(new BigDecimal(numberString));
            // With no recognized suffix the whole string is the number, and hertz is used.
            if (units == null) {
                units = FrequencyUnits.HERTZ;
            }
        }
    }

    /**
     * Attempts to parse the given string as an infinite frequency, e.g. infinity or -infinity, and if this is
     * actually an infinite frequency, this method will set this frequencies value to the appropriate infinite
     * value and then returns true. Otherwise, this method leaves this frequency's value unchanged and returns false.
     *
     * @param freqText
     *         the frequency to parse
     *
     * @return
     *         true if the given string represents an infinite frequency and if this object's value was thus set
     *         in response, false if the given string is not an infinite frequency and thus nothing was done
     *
     * @throws java.lang.IllegalArgumentException
     *        if the string starts with "infinity" but the units that follow could not be determined
     * @throws NullPointerException
     *            if freqText is null
     */
    private boolean parseInfiniteFrequency(String freqText) {
        String origText = freqText;
        final String INF_TEXT = "infinity";
        // charAt(0) throws StringIndexOutOfBoundsException on an empty string, so callers must
        // exclude "" before calling.
        char signChar = freqText.charAt(0);
        boolean negate = (signChar == '-');
        boolean hasSignChar = (negate || signChar == '+');
        if (hasSignChar) {
            freqText = freqText.substring(1);
        }
        int testLength = INF_TEXT.length();
        int actualLength = freqText.length();
        boolean isInfinite;
        if (actualLength == testLength) {
            // either the frequency text is exactly 'infinity'
            isInfinite = freqText.equalsIgnoreCase(INF_TEXT);
            if (isInfinite) {
                set(MathUtil.getInfiniteValue(negate ? -1 : 1), STD_UNITS);
            }
        } else if (actualLength > testLength) {
            // or the frequency text is something like 'infinityMHz'
            String testString = freqText.substring(0, testLength);
            isInfinite = testString.equalsIgnoreCase(INF_TEXT);
            if (isInfinite) {
                FrequencyUnits fu = FrequencyUnits.fromString(freqText.substring(testLength, actualLength));
                if (fu == null) {
                    throw new IllegalArgumentException(
                            "Could not parse '" + origText + "'. This looked like an infinite frequency but units " +
                                    "could not be determined.");
                }
                set(MathUtil.getInfiniteValue(negate ? -1 : 1), fu);
            }
        }
        else {
            // nope, not infinity
            isInfinite = false;
        }

        return isInfinite;
    }

    /**
     * Returns a string representing this frequency without scientific notation, followed by the symbol
     * for this frequency's units. To get a string with a specific number of decimal points use #toString(int,int).
     */
    @Override
    public String toString() {
        return StringUtil.getInstance().formatNoScientificNotation(getValue()) + getUnits().getSymbol();
    }

    /**
     * Returns a string representing this frequency with the given range of digits after the decimal point,
     * and the symbol for this frequency's units.
     *
     * @param minFracDigits
     *          the minimum number of digits to print after the decimal point
     * @param maxFracDigits
     *          the maximum number of digits to print after the decimal point
     */
    public String toString(int minFracDigits, int maxFracDigits) {
        return StringUtil.getInstance().formatNoScientificNotation(value, minFracDigits, maxFracDigits)
               + getUnits().getSymbol();
    }

    /**
     * Normalizes a copy of this frequency then returns a string representing it with the given range of
     * digits after the decimal point, and the symbol for its (normalized) units. This frequency is not changed.
     *
     * @param minFracDigits
     *          the minimum number of digits to print after the decimal point
     * @param maxFracDigits
     *          the maximum number of digits to print after the decimal point
     */
    public String toStringNormalized(int minFracDigits, int maxFracDigits) {
        Frequency clone = clone();
        clone.normalize();
        return clone.toString(minFracDigits, maxFracDigits);
    }

    @Override
    public Frequency clone() {
        // A shallow copy is enough because BigDecimal is immutable and the units are an enum
        // constant.
        try {
            return (Frequency)super.clone();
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
        // Exact class comparison means an instance of a subclass is never equal to a plain
        // Frequency.
        if (!o.getClass().equals(getClass())) {
            return false;
        }
        Frequency other = (Frequency)o;

        if (isInfinite() && other.isInfinite()) {
            // if both values are infinite, compare the sign to disambiguate between -infinity & +infinity
            return value.signum() == other.value.signum();
        }

        // compareTo converts units, so 2000 MHz equals 2 GHz.
        return compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        if (isInfinite()) {
            return value.signum() > 0 ? "+infinity".hashCode() : "-infinity".hashCode();
        } else {
            String crude = toUnits(STD_UNITS).stripTrailingZeros().toPlainString() + STD_UNITS.getSymbol();
            return crude.hashCode();
        }
    }

    @Override
    public int compareTo(Frequency otherFreq) {
        if (isInfinite() && otherFreq.isInfinite()) {
            // Two infinities compare by sign only, so -infinity against +infinity gives -2 rather
            // than -1.
            return value.signum() - otherFreq.value.signum();
        }
        return value.compareTo(otherFreq.toUnits(units));
    }
}
