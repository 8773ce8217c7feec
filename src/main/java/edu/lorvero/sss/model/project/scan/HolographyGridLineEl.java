/*
 * Holds the four settings of an elevation raster line, each bound to a required XML attribute by
 * field access. The defaults are 11 points, an oversampling factor of 1.0, an upward first pass
 * and a zero offset. It has getters only, and its clone, equals and hashCode each use all four
 * fields.
 */
package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.geom.VerticalDirection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The elevation raster line of a {@link HolographyGrid}: its number of points, oversampling factor,
 * offset and the direction in which it is first traversed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class HolographyGridLineEl implements Cloneable {

    @XmlAttribute(required = true)
    private int pointsPerLine = 11;
    @XmlAttribute(required = true)
    private double oversamplingFactor = 1.0;
    @XmlAttribute(required = true)
    private VerticalDirection initialDirection = VerticalDirection.UP;
    @XmlAttribute(required = true)
    private double offset = 0.0;

    public int getPointsPerLine() { return pointsPerLine; }

    public double getOversamplingFactor() { return oversamplingFactor; }

    public VerticalDirection getInitialDirection() { return initialDirection; }

    public double getOffset() { return offset; }

    @Override
    public HolographyGridLineEl clone() {
        try {
            // The shallow copy is enough here because the fields are numbers plus one direction
            // reference.
            return (HolographyGridLineEl) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            // This is unreachable while Cloneable is implemented, and it is rethrown unchecked so
            // callers need no try block.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        // A null or foreign argument fails here, so the cast below always succeeds.
        if (!(o instanceof HolographyGridLineEl)) { return false; }
        HolographyGridLineEl other = (HolographyGridLineEl) o;
        return pointsPerLine == other.pointsPerLine && oversamplingFactor == other.oversamplingFactor
                && initialDirection == other.initialDirection && offset == other.offset;
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running result by 37 and adds the next field's hash, so
        // swapping two field values usually changes the result.
        int result = 37 * pointsPerLine + Double.valueOf(oversamplingFactor).hashCode();
        result = 37 * result + initialDirection.hashCode();
        return 37 * result + Double.valueOf(offset).hashCode();
    }
}
