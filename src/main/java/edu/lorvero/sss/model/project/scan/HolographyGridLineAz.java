/*
 * Holds the four settings of an azimuth raster line, each bound to a required XML attribute by
 * field access. The defaults are 11 points, an oversampling factor of 1.0, a leftward first pass
 * and a zero offset. Only getters are public, and cloning, equality and hashing all cover the same
 * four fields.
 */
package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.geom.HorizontalDirection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The azimuth raster line of a {@link HolographyGrid}: its number of points, oversampling factor,
 * offset and the direction in which it is first traversed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class HolographyGridLineAz implements Cloneable {

    @XmlAttribute(required = true)
    private int pointsPerLine = 11;
    @XmlAttribute(required = true)
    private double oversamplingFactor = 1.0;
    @XmlAttribute(required = true)
    private HorizontalDirection initialDirection = HorizontalDirection.LEFT;
    @XmlAttribute(required = true)
    private double offset = 0.0;

    public int getPointsPerLine() { return pointsPerLine; }

    public double getOversamplingFactor() { return oversamplingFactor; }

    public HorizontalDirection getInitialDirection() { return initialDirection; }

    public double getOffset() { return offset; }

    @Override
    public HolographyGridLineAz clone() {
        try {
            // Copies field by field: the numbers by value, the direction by reference.
            return (HolographyGridLineAz) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            // This cannot happen while the class implements Cloneable; wrapping it keeps the
            // override free of checked exceptions.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so a null argument gives false without a separate check.
        if (!(o instanceof HolographyGridLineAz)) { return false; }
        HolographyGridLineAz other = (HolographyGridLineAz) o;
        return pointsPerLine == other.pointsPerLine && oversamplingFactor == other.oversamplingFactor
                && initialDirection == other.initialDirection && offset == other.offset;
    }

    @Override
    public int hashCode() {
        // With the defaults, 37 * 11 = 407 plus 1072693248 (the hash of 1.0, its high and low bit
        // words XORed) gives 1072693655, before the direction and offset are folded in.
        int result = 37 * pointsPerLine + Double.valueOf(oversamplingFactor).hashCode();
        result = 37 * result + initialDirection.hashCode();
        return 37 * result + Double.valueOf(offset).hashCode();
    }
}
