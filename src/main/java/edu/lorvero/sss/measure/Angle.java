package edu.lorvero.sss.measure;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.util.StringUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An angle: a value and the arc units it is expressed in.  Arithmetic keeps
 * the value as it is; only the normalizing methods bring it within a circle.
 *
 * @see ArcUnits
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"xmlValue", "unitsSymbol"})
public class Angle implements Cloneable, Comparable<Angle> {

    private static final BigDecimal DEFAULT_VALUE = BigDecimal.ZERO;
    private static final ArcUnits DEFAULT_UNITS = ArcUnits.DEGREE;
    private static final int PRECISION = MathUtil.MC_FINAL_CALC.getPrecision();
    /** Sexagesimal parts drop the last digits, which only hold conversion noise. */
    private static final MathContext SEXAGESIMAL_PRECISION = new MathContext(PRECISION - 5, RoundingMode.HALF_UP);
    static final String[] DMS_MARKS = {ArcUnits.DEGREE.getSymbol(), ArcUnits.ARC_MINUTE.getSymbol(),
                                       ArcUnits.ARC_SECOND.getSymbol()};
    static final String[] HMS_MARKS = {ArcUnits.HOUR.getSymbol(), ArcUnits.MINUTE.getSymbol(),
                                       ArcUnits.SECOND.getSymbol()};
    /** Fraction digits of the seconds when none are given. */
    private static final int FRAC_DIGITS = 4;

    /** One number followed by an optional units symbol, e.g. 12h or 34' or 1.5e-3rad. */
    private static final Pattern PART =
        Pattern.compile("\\s*((?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?)\\s*([^\\d\\s.+-]*)\\s*");

    private BigDecimal value;
    private ArcUnits units;

    /** Zero degrees. */
    public Angle() {
        set(DEFAULT_VALUE, DEFAULT_UNITS);
    }

    public Angle(BigDecimal degrees) {
        set(degrees, ArcUnits.DEGREE);
    }

    public Angle(String degrees) {
        this(new BigDecimal(degrees));
    }

    public Angle(BigDecimal value, ArcUnits units) {
        set(value, units);
    }

    public Angle(String value, ArcUnits units) {
        this(new BigDecimal(value), units);
    }

    public BigDecimal getValue() {
        return value;
    }

    public ArcUnits getUnits() {
        return units;
    }

    /**
     * Sets the value and units.  Null units mean degrees.
     * @throws NumberFormatException if value is null.
     */
    public final void set(BigDecimal value, ArcUnits units) {
        setValue(value);
        this.units = (units == null) ? DEFAULT_UNITS : units;
    }

    /** Sets the value, in the current units, rounded to PRECISION significant digits. */
    public final void setValue(BigDecimal newValue) {
        if (newValue == null) {
            throw new NumberFormatException("newValue may not be null.");
        }
        value = (newValue.precision() > PRECISION) ? newValue.round(MathUtil.MC_FINAL_CALC) : newValue;
    }

    /**
     * Sets this angle from text in any form that {@link #parse(String)} accepts.  A null or
     * empty text resets the angle; on failure the angle is left as it was.
     * @throws IllegalArgumentException if the text is not an angle.
     */
    public void set(String text) {
        if (text == null || text.trim().equals("")) {
            set(DEFAULT_VALUE, DEFAULT_UNITS);
            return;
        }
        String body = text.trim();
        boolean negative = body.startsWith("-");
        if (negative || body.startsWith("+")) {
            body = body.substring(1);
        }
        // Each part is a number with the symbol or name of its units; only a lone number may go
        // without units, and then means degrees.  The first part's units are kept.
        Matcher m = PART.matcher(body);
        BigDecimal sum = null;
        ArcUnits firstUnits = null;
        int pos = 0;
        while (pos < body.length()) {
            m.region(pos, body.length());
            if (!m.lookingAt()) {
                throw new IllegalArgumentException("Could not parse '" + text + "' as an angle.");
            }
            String symbol = m.group(2);
            boolean lone = (sum == null) && (m.end() == body.length());
            ArcUnits u = symbol.equals("") ? (lone ? DEFAULT_UNITS : null) : ArcUnits.fromString(symbol);
            if (u == null) {
                throw new IllegalArgumentException("Could not parse '" + text + "' as an angle.");
            }
            BigDecimal part = new BigDecimal(m.group(1));
            if (sum == null) {
                firstUnits = u;
                sum = part;
            } else {
                sum = sum.add(u.convertTo(firstUnits, part));
            }
            pos = m.end();
        }
        if (sum == null) {
            throw new IllegalArgumentException("Could not parse '" + text + "' as an angle.");
        }
        set(negative ? sum.negate() : sum, firstUnits);
    }

    /**
     * Parses text such as "45", "45.5d", "1.2rad", "12h30m15.5s" or "-107d 37' 03.8\"".
     * A number without units is in degrees; a sign goes in front of the whole text.
     * A null or empty text gives zero degrees.
     * @throws IllegalArgumentException if the text is not an angle.
     */
    public static Angle parse(String text) {
        Angle angle = new Angle();
        angle.set(text);
        return angle;
    }

    @XmlElement(name = "value")
    private BigDecimal getXmlValue() {
        return value.stripTrailingZeros();
    }

    private void setXmlValue(BigDecimal v) {
        setValue(v);
    }

    @XmlElement(name = "units")
    private String getUnitsSymbol() {
        return units.getSymbol();
    }

    private void setUnitsSymbol(String u) {
        set(value, ArcUnits.fromString(u));
    }

    /** @return the value of this angle in the given units; this angle is not changed. */
    public BigDecimal toUnits(ArcUnits otherUnits) {
        if (otherUnits == null) {
            throw new IllegalArgumentException("May not convert to NULL units.");
        }
        return (value.signum() == 0) ? value : units.convertTo(otherUnits, value);
    }

    /** Converts this angle to the given units. */
    public Angle convertTo(ArcUnits newUnits) {
        if (newUnits == null) {
            throw new IllegalArgumentException("NULL is not a valid value for newUnits.");
        }
        set(toUnits(newUnits), newUnits);
        return this;
    }

    public Angle add(Angle other) {
        return add(other.toUnits(units));
    }

    /** Adds the given amount, in this angle's units. */
    public Angle add(BigDecimal amount) {
        setValue(value.add(amount));
        return this;
    }

    public Angle add(String amount) {
        return add(new BigDecimal(amount));
    }

    public Angle subtract(Angle other) {
        return subtract(other.toUnits(units));
    }

    public Angle subtract(String amount) {
        return subtract(new BigDecimal(amount));
    }

    private Angle subtract(BigDecimal amount) {
        setValue(value.subtract(amount));
        return this;
    }

    public Angle multiplyBy(BigDecimal multiplier) {
        setValue(value.multiply(multiplier));
        return this;
    }

    public Angle divideBy(String divisor) {
        setValue(value.divide(new BigDecimal(divisor), MathUtil.MC_INTERM_CALCS));
        return this;
    }

    /**
     * Removes whole circles, keeping the sign: the result lies strictly between minus and plus
     * one circle, e.g. 370 and -370 degrees become 10 and -10.
     */
    public Angle normalize() {
        setValue(value.remainder(units.toFullCircle()));
        return this;
    }

    /**
     * Expresses the same direction going the other way around the circle:
     * 270 degrees becomes -90, and -90 becomes 270.  Zero is unchanged.
     */
    public Angle reverseDirection() {
        BigDecimal circle = units.toFullCircle();
        if (value.signum() > 0) {
            setValue(value.subtract(circle));
        } else if (value.signum() < 0) {
            setValue(value.add(circle));
        }
        return this;
    }

    /** Brings this angle within [0, one circle). */
    public Angle convertToPositiveNormal() {
        normalize();
        if (value.signum() < 0) {
            reverseDirection();
        }
        return this;
    }

    /** Brings this angle within (-half circle, +half circle], e.g. 270 degrees becomes -90. */
    public Angle convertToMinAbsValueNormal() {
        convertToPositiveNormal();
        if (value.compareTo(units.toHalfCircle()) > 0) {
            reverseDirection();
        }
        return this;
    }

    public double sine() {
        return Math.sin(toUnits(ArcUnits.RADIAN).doubleValue());
    }

    public double cosine() {
        return Math.cos(toUnits(ArcUnits.RADIAN).doubleValue());
    }

    public double secant() {
        return 1.0 / cosine();
    }

    /**
     * Splits this angle into whole degrees (or hours), whole arcminutes (or minutes) and the rest
     * in the given small units, arcseconds (or seconds).  Only the first part that is not zero
     * carries the sign: -0d30'15" gives 0, -30, 15.
     */
    Number[] toSexagesimal(ArcUnits small) {
        return split(toUnits(small).round(SEXAGESIMAL_PRECISION));
    }

    private static Number[] split(BigDecimal smallUnits) {
        BigDecimal[] bigRest = smallUnits.abs().divideAndRemainder(BigDecimal.valueOf(3600));
        BigDecimal[] midRest = bigRest[1].divideAndRemainder(BigDecimal.valueOf(60));
        int big = bigRest[0].intValue();
        int mid = midRest[0].intValue();
        BigDecimal rest = midRest[1];
        if (smallUnits.signum() < 0) {
            if (big != 0) {
                big = -big;
            } else if (mid != 0) {
                mid = -mid;
            } else {
                rest = rest.negate();
            }
        }
        return new Number[] {big, mid, rest};
    }

    /**
     * Writes this angle as sexagesimal text with the given three marks, e.g. +12d34'56.7".
     * The seconds are rounded before splitting, so they never show as 60.
     */
    String toSexagesimalString(ArcUnits small, String[] marks, boolean plusSign,
                               int minFracDigits, int maxFracDigits) {
        BigDecimal seconds = toUnits(small).round(SEXAGESIMAL_PRECISION);
        if (seconds.scale() > maxFracDigits) {
            seconds = seconds.setScale(maxFracDigits, RoundingMode.HALF_UP);
        }
        Number[] parts = split(seconds);
        StringBuilder buff = new StringBuilder();
        if (seconds.signum() < 0) {
            buff.append('-');
        } else if (plusSign) {
            buff.append('+');
        }
        int whole = Math.abs(parts[0].intValue());
        int mid = Math.abs(parts[1].intValue());
        BigDecimal rest = ((BigDecimal) parts[2]).abs();
        buff.append(whole < 10 ? "0" : "").append(whole).append(marks[0]);
        buff.append(mid < 10 ? "0" : "").append(mid).append(marks[1]);
        buff.append(rest.compareTo(BigDecimal.TEN) < 0 ? "0" : "");
        buff.append(StringUtil.getInstance().formatNoScientificNotation(rest, minFracDigits, maxFracDigits));
        return buff.append(marks[2]).toString();
    }

    /** @return this angle as signed degrees, arcminutes and arcseconds, e.g. +12d34'56.7". */
    public String toStringDms() {
        return toSexagesimalString(ArcUnits.ARC_SECOND, DMS_MARKS, true, 0, FRAC_DIGITS);
    }

    /** @return this angle as hours, minutes and seconds, e.g. 12h34m56.7s. */
    public String toStringHms() {
        return toSexagesimalString(ArcUnits.SECOND, HMS_MARKS, false, 0, FRAC_DIGITS);
    }

    /** @return the value, without scientific notation, followed by the units symbol. */
    @Override
    public String toString() {
        return StringUtil.getInstance().formatNoScientificNotation(value) + units.getSymbol();
    }

    public String toString(int minFracDigits, int maxFracDigits) {
        return StringUtil.getInstance().formatNoScientificNotation(value, minFracDigits, maxFracDigits)
               + units.getSymbol();
    }

    @Override
    public Angle clone() {
        try {
            return (Angle) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Compares the values as they stand, without normalizing; units are converted. */
    @Override
    public int compareTo(Angle other) {
        return value.compareTo(other.toUnits(units));
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || !o.getClass().equals(getClass())) {
            return false;
        }
        return compareTo((Angle) o) == 0;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(toUnits(ArcUnits.DEGREE).doubleValue()).hashCode();
    }
}
