package edu.lorvero.sss.measure;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.util.StringUtil;
import edu.lorvero.sss.util.Symbolic;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The common part of Distance, FluxDensity, Temperature and DataRate: a value and its units. As
 * in Frequency, every value is kept with PRECISION significant digits and may be one of
 * MathUtil's infinite values, which no conversion or arithmetic changes. Values may be negative.
 *
 * @param <M> the measure itself, returned by the fluent methods
 * @param <U> its units
 */
@XmlTransient
abstract class ScalarMeasure<M extends ScalarMeasure<M, U>, U extends Symbolic>
        implements Cloneable, Comparable<M> {

    private static final int PRECISION = MathUtil.MC_FINAL_CALC.getPrecision();

    private BigDecimal value;
    private U units;

    ScalarMeasure(BigDecimal value, U units) {
        set(value, units);
    }

    /** @return the units of a new measure; hashCode compares values in these units */
    abstract U getDefaultUnits();

    /** Converts a value given in the units from into the units to. */
    abstract BigDecimal convert(BigDecimal value, U from, U to);

    /** Sets the value to zero in the default units. */
    public void reset() {
        set(BigDecimal.ZERO, getDefaultUnits());
    }

    public BigDecimal getValue() {
        return value;
    }

    public U getUnits() {
        return units;
    }

    public final void set(BigDecimal value, U units) {
        setValue(value);
        setUnits(units);
    }

    public final void setValue(BigDecimal newValue) {
        if (newValue == null) {
            throw new NumberFormatException("The value of a " + getClass().getSimpleName() + " may not be null.");
        }
        // Pads shorter values with zeros and rounds longer ones, as Frequency does; zero is 0.0.
        int precision = newValue.precision();
        if (precision < PRECISION) {
            value = newValue.setScale(newValue.signum() == 0 ? 1 : PRECISION - precision + newValue.scale());
        } else {
            value = newValue.round(MathUtil.MC_FINAL_CALC);
        }
    }

    /** Changes only the units, not the value; null means the default units. */
    public final void setUnits(U newUnits) {
        units = (newUnits == null) ? getDefaultUnits() : newUnits;
    }

    public boolean isInfinite() {
        return MathUtil.doubleValueIsInfinite(value);
    }

    /**
     * @return this measure's value in otherUnits, without changing this measure. Zero and infinite
     *         values come back unconverted.
     */
    public BigDecimal toUnits(U otherUnits) {
        if (otherUnits.equals(units) || value.signum() == 0 || isInfinite()) {
            return value;
        }
        return convert(value, units, otherUnits);
    }

    /** Converts this measure to newUnits, keeping the amount it stands for. */
    public M convertTo(U newUnits) {
        if (!newUnits.equals(units)) {
            set(toUnits(newUnits), newUnits);
        }
        return self();
    }

    /** Adds other, converted to this measure's units. An infinite measure stays unchanged. */
    public M add(M other) {
        if (!isInfinite()) {
            setValue(value.add(other.toUnits(units)));
        }
        return self();
    }

    public M divideBy(String divisor) {
        if (!isInfinite()) {
            setValue(value.divide(new BigDecimal(divisor), MathUtil.MC_INTERM_CALCS));
        }
        return self();
    }

    /** Rounds the value half up to the given number of digits after the decimal point. */
    public M round(int fractionDigits) {
        if (!isInfinite()) {
            setValue(value.setScale(fractionDigits, RoundingMode.HALF_UP));
        }
        return self();
    }

    @SuppressWarnings("unchecked")
    private M self() {
        return (M) this;
    }

    /** @return the value without scientific notation followed by the units symbol, e.g. 2.5mJy */
    @Override
    public String toString() {
        return StringUtil.getInstance().formatNoScientificNotation(value) + units.getSymbol();
    }

    public String toString(int minFracDigits, int maxFracDigits) {
        return StringUtil.getInstance().formatNoScientificNotation(value, minFracDigits, maxFracDigits)
               + units.getSymbol();
    }

    @Override
    @SuppressWarnings("unchecked")
    public M clone() {
        try {
            return (M) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Two infinite measures compare by sign only; otherwise other is converted to these units. */
    @Override
    public int compareTo(M other) {
        if (isInfinite() && other.isInfinite()) {
            return value.signum() - other.getValue().signum();
        }
        return value.compareTo(other.toUnits(units));
    }

    /** Equal when of the same class and the same amount, whatever the units: 1 km equals 1000 m. */
    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object o) {
        return o != null && o.getClass().equals(getClass()) && compareTo((M) o) == 0;
    }

    @Override
    public int hashCode() {
        if (isInfinite()) {
            return value.signum() > 0 ? "+infinity".hashCode() : "-infinity".hashCode();
        }
        return Double.valueOf(toUnits(getDefaultUnits()).doubleValue()).hashCode();
    }
}
