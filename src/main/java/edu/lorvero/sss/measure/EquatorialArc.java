package edu.lorvero.sss.measure;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An arc measured along or from the equator, such as a latitude or a longitude.  It holds an
 * angle that each subclass keeps within its own range (see forceCompliance): every constructor,
 * set, add and subtract brings the result back into range.
 *
 * @param <T> the concrete arc type
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"xmlValue", "unitsSymbol"})
public abstract class EquatorialArc<T extends EquatorialArc<T>> implements Cloneable, Comparable<T> {

    private static final String[] DMS_HTML_MARKS = {"&#x00B0;", "&#x0027;", "&#x0022;"};

    private Angle angle;

    protected EquatorialArc(BigDecimal magnitude, ArcUnits units) {
        angle = new Angle(magnitude, units);
        forceCompliance(angle);
    }

    protected EquatorialArc(Angle arc) {
        angle = arc.clone();
        forceCompliance(angle);
    }

    /** Brings the given angle within the range of this kind of arc. */
    abstract void forceCompliance(Angle angle);

    /** @return the angle held by this arc; changes to it change this arc. */
    public Angle getAngle() {
        return angle;
    }

    /** @return a copy of the angle of this arc. */
    public Angle toAngle() {
        return angle.clone();
    }

    public BigDecimal getValue() {
        return angle.getValue();
    }

    public ArcUnits getUnits() {
        return angle.getUnits();
    }

    public BigDecimal toUnits(ArcUnits otherUnits) {
        return angle.toUnits(otherUnits);
    }

    public void set(BigDecimal magnitude, ArcUnits units) {
        angle.set(magnitude, units);
        forceCompliance(angle);
    }

    public void set(String magnitude, ArcUnits units) {
        set(new BigDecimal(magnitude), units);
    }

    @SuppressWarnings("unchecked")
    private T comply() {
        forceCompliance(angle);
        return (T) this;
    }

    public T add(Angle other) {
        angle.add(other);
        return comply();
    }

    public T add(EquatorialArc<?> other) {
        return add(other.angle);
    }

    public T add(BigDecimal magnitude, ArcUnits units) {
        return add(new Angle(magnitude, units));
    }

    public T subtract(EquatorialArc<?> other) {
        angle.subtract(other.angle);
        return comply();
    }

    @XmlElement(name = "value")
    private BigDecimal getXmlValue() {
        return angle.getValue().stripTrailingZeros();
    }

    private void setXmlValue(BigDecimal v) {
        angle.setValue(v);
    }

    @XmlElement(name = "units")
    private String getUnitsSymbol() {
        return angle.getUnits().getSymbol();
    }

    private void setUnitsSymbol(String u) {
        angle.set(angle.getValue(), ArcUnits.fromString(u));
    }

    /** @return whole degrees, whole arcminutes and arcseconds (BigDecimal), each signed. */
    public Number[] toDms() {
        return angle.toSexagesimal(ArcUnits.ARC_SECOND);
    }

    /** @return whole hours, whole minutes and seconds (BigDecimal), each signed. */
    public Number[] toHms() {
        return angle.toSexagesimal(ArcUnits.SECOND);
    }

    /** @see Angle#toStringDms() */
    public String toStringDms() {
        return angle.toStringDms();
    }

    public String toStringDms(int minFracDigits, int maxFracDigits) {
        return angle.toSexagesimalString(ArcUnits.ARC_SECOND, Angle.DMS_MARKS, true, minFracDigits, maxFracDigits);
    }

    /** Like toStringDms, with the degree, arcminute and arcsecond marks as HTML character references. */
    public String toStringDmsHtml(int minFracDigits, int maxFracDigits) {
        return angle.toSexagesimalString(ArcUnits.ARC_SECOND, DMS_HTML_MARKS, true, minFracDigits, maxFracDigits);
    }

    /** @see Angle#toStringHms() */
    public String toStringHms() {
        return angle.toStringHms();
    }

    public String toStringHms(int minFracDigits, int maxFracDigits) {
        return angle.toSexagesimalString(ArcUnits.SECOND, Angle.HMS_MARKS, false, minFracDigits, maxFracDigits);
    }

    /**
     * Joins text of three whitespace-separated plain numbers with colons, so "12 34 56.7"
     * becomes "12:34:56.7".  Other text, e.g. with units symbols, is returned trimmed.
     */
    static String delimitWithColonIfTextHasThreeParts(String text) {
        String trimmed = text.trim();
        String[] parts = trimmed.split("\\s+");
        if (parts.length == 3 && trimmed.matches("[+-]?[\\d.]+\\s+[\\d.]+\\s+[\\d.]+")) {
            trimmed = parts[0] + ":" + parts[1] + ":" + parts[2];
        }
        return trimmed;
    }

    /**
     * Rewrites colon-separated text with units symbols, e.g. "-12:30:15" with DEGREE,
     * ARC_MINUTE and ARC_SECOND becomes -12d30'15".  A sign may lead the text.
     * @throws IllegalArgumentException if there are more than three parts.
     */
    static String convertColonToXms(String text, ArcUnits big, ArcUnits mid, ArcUnits small) {
        String[] parts = text.split(":", -1);
        if (parts.length > 3) {
            throw new IllegalArgumentException("Could not parse '" + text + "': too many parts.");
        }
        ArcUnits[] units = {big, mid, small};
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            buff.append(parts[i].trim()).append(units[i].getSymbol());
        }
        return buff.toString();
    }

    @Override
    public String toString() {
        return angle.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T clone() {
        try {
            EquatorialArc<T> copy = (EquatorialArc<T>) super.clone();
            copy.angle = angle.clone();
            return (T) copy;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public int compareTo(T other) {
        return angle.compareTo(((EquatorialArc<T>) other).angle);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || !o.getClass().equals(getClass())) {
            return false;
        }
        return angle.compareTo(((EquatorialArc<?>) o).angle) == 0;
    }

    @Override
    public int hashCode() {
        return angle.hashCode();
    }
}
