package edu.lorvero.sss.measure;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A length, such as the distance to a solar system body or a focus offset, held as a value and
 * its units. The value may be negative or infinite.
 *
 * @see DistanceUnits
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"xmlValue", "xmlUnits"})
public class Distance extends ScalarMeasure<Distance, DistanceUnits> {

    /** Creates a distance of zero kilometers. */
    public Distance() {
        this(BigDecimal.ZERO);
    }

    public Distance(BigDecimal kilometers) {
        super(kilometers, DistanceUnits.KILOMETER);
    }

    public Distance(BigDecimal value, DistanceUnits units) {
        super(value, units);
    }

    public Distance(String value, DistanceUnits units) {
        super(new BigDecimal(value), units);
    }

    @Override
    DistanceUnits getDefaultUnits() {
        return DistanceUnits.getDefault();
    }

    @Override
    BigDecimal convert(BigDecimal value, DistanceUnits from, DistanceUnits to) {
        return from.convertTo(to, value);
    }

    public boolean isPositive() {
        return getValue().signum() > 0;
    }

    /**
     * Parses a number followed by an optional units symbol, such as "1.5AU", "-0.25 mm" or "12";
     * without units, kilometers are assumed. A null or empty text gives zero kilometers.
     *
     * @throws IllegalArgumentException if the text cannot be parsed
     */
    public static Distance parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new Distance();
        }
        String s = text.replaceAll("\\s", "");
        // The longest matching symbol wins, so "mm" and "km" are not taken for "m".
        DistanceUnits units = null;
        for (DistanceUnits u : DistanceUnits.values()) {
            if (s.endsWith(u.getSymbol())
                && (units == null || u.getSymbol().length() > units.getSymbol().length())) {
                units = u;
            }
        }
        try {
            String number = (units == null) ? s : s.substring(0, s.length() - units.getSymbol().length());
            return new Distance(new BigDecimal(number), units);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Could not parse " + text, ex);
        }
    }

    // JAXB stores the value without trailing zeros, and the units by name.
    @XmlElement(name = "value")
    private BigDecimal getXmlValue() {
        return getValue().stripTrailingZeros();
    }

    private void setXmlValue(BigDecimal v) {
        setValue(v);
    }

    @XmlElement(name = "units")
    private DistanceUnits getXmlUnits() {
        return getUnits();
    }

    private void setXmlUnits(DistanceUnits u) {
        setUnits(u);
    }
}
