package edu.lorvero.sss.measure;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A flux density, such as a source brightness or an rms noise level, held as a value and its
 * units.
 *
 * @see FluxDensityUnits
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"xmlValue", "xmlUnits"})
public class FluxDensity extends ScalarMeasure<FluxDensity, FluxDensityUnits> {

    private static final FluxDensityUnits DEFAULT_UNITS = FluxDensityUnits.JANSKY;

    /** Creates a flux density of zero janskys. */
    public FluxDensity() {
        this(BigDecimal.ZERO, DEFAULT_UNITS);
    }

    public FluxDensity(String janskies) {
        this(janskies, DEFAULT_UNITS);
    }

    public FluxDensity(String value, FluxDensityUnits units) {
        this(new BigDecimal(value), units);
    }

    public FluxDensity(BigDecimal value, FluxDensityUnits units) {
        super(value, units);
    }

    @Override
    FluxDensityUnits getDefaultUnits() {
        return DEFAULT_UNITS;
    }

    @Override
    BigDecimal convert(BigDecimal value, FluxDensityUnits from, FluxDensityUnits to) {
        return from.convertTo(to, value);
    }

    /**
     * Converts to the largest units of which this flux density holds at least one, so 0.0025 Jy
     * becomes 2.5 mJy. Below one of the smallest units, that unit is used; zero takes janskys.
     */
    public FluxDensity normalize() {
        BigDecimal janskies = toUnits(FluxDensityUnits.JANSKY).abs();
        FluxDensityUnits newUnits = (janskies.signum() == 0) ? DEFAULT_UNITS : FluxDensityUnits.values()[0];
        for (FluxDensityUnits u : FluxDensityUnits.values()) {
            if (janskies.compareTo(u.toJanskies()) >= 0) {
                newUnits = u;
            }
        }
        return convertTo(newUnits);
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
    private FluxDensityUnits getXmlUnits() {
        return getUnits();
    }

    private void setXmlUnits(FluxDensityUnits u) {
        setUnits(u);
    }
}
