package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.measure.TimeDuration;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

// TODO: scanmode should be linked to nodes allowed when generating the ui.
/**
 * Scan that completes a pointing or tipping pattern around a point
 * in the sky. A user may choose to use a standard pattern to observe
 * or input his own pattern.
 * 
 * @see Scan
 */
@XmlRootElement
public class PointingScan extends Scan {

    /**
     * Never null, because setPositions replaces null with an empty list.
     */
    private List<PointingPosition> positions = new ArrayList<PointingPosition>();

    /**
     * Starts as OFFSET, not PositionType.getDefault(), which is ABSOLUTE.
     */
    private PositionType positionType = PositionType.OFFSET;

    private CelestialCoordinateSystem coordinateSystem 
        = CelestialCoordinateSystem.getDefault();

    // This c/tor exists to permit XML deserialization.
    PointingScan() {
    }

    public void setPositions(String nameOfStandardPattern,
            TimeDuration timeAtPosition) {
        // An unknown name gives null, which clears the positions and resets the coordinate system
        // rather than keeping the old values.
        PointingPattern pp = PointingPattern.getPattern(nameOfStandardPattern);
        if (pp != null) {
            // A multiplier of 1.00 keeps the pattern's offsets as stored.
            setPositions(pp.makeOffsets(timeAtPosition, 1.00));
            setCoordinateSystem(pp.getCoordinateSystem());
        } else {
            setPositions((List<PointingPosition>)null);
            setCoordinateSystem(CelestialCoordinateSystem.getDefault());
        }
        // Standard patterns hold offsets, so the type is set whether or not the name was found.
        setPositionType(PositionType.OFFSET);
    }

    /**
     * @param replacementList List of offset positions in which this
     *                        scan is made. If unspecified, a new
     *                        empty list is created.
     */
    public void setPositions(List<PointingPosition> replacementList) {
        // The given list is kept, not copied, so later changes the caller makes to it show up in
        // this scan.
        this.positions = (replacementList == null) ? new ArrayList<PointingPosition>()
                : replacementList;
    }

    @XmlElementWrapper
    @XmlElement(name = "pointingPosition")
    public List<PointingPosition> getPositions() {
        return positions;
    }

    /**
     * Describes the meaning of the latitude and longitude values
     * in the <code>PointingPosition</code> objects returned by
     * <code>getPositions()</code>.  Do not confuse this with
     * <code>getCoordinateSystem()</code>, which expresses the
     * scheme by which those latitude and longitude values 
     * are calculated.
     * 
     * @param posType The type of value giving the latitude 
     *                and longitude held in the objects in the
     *                positions property. If null, OFFSET is used.
     */
    public void setPositionType(PositionType posType) {
        this.positionType = (posType == null) ? PositionType.OFFSET : posType;
    }

    /**
     * @see setPositionType()
     */
    public PositionType getPositionType() {
        return positionType;
    }

    /**
     * End-user must specify a coordinate system that matches the selected
     * positioning pattern.
     * 
     * @param system
     *            Coordinate system enum value.
     */
    public void setCoordinateSystem(CelestialCoordinateSystem system) {
        this.coordinateSystem = (system == null) ? CelestialCoordinateSystem
                .getDefault() : system;
    }

    public CelestialCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    public String toSummaryString() {
        StringBuilder buff = new StringBuilder(super.toSummaryString());
        buff.append(", posType").append('=').append(this.positionType);
        buff.append(", coordSys").append('=').append(this.coordinateSystem);
        buff.append(", posCnt").append('=').append(positions.size());
        return buff.toString();
    }

    public PointingScan clone() {
        PointingScan clone = null;

        try {
            clone = (PointingScan) super.clone();
            // A new list of cloned positions, so the clone and the original never share position
            // objects.
            clone.positions = new ArrayList<PointingPosition>();
            for (PointingPosition pp : this.positions) {
                clone.positions.add(pp.clone());
            }
        } catch (Exception ex) {
            // this should never happen.
            throw new RuntimeException(ex);
        }

        return clone;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // The cast below relies on super.equals returning false for anything that is not a
        // PointingScan.
        if (! super.equals(o)) {
            return false;
        }

        PointingScan other = (PointingScan)o;
        // List.equals is order-sensitive, so the same positions in another order are not equal.
        return other.positionType.equals(this.positionType) 
            && other.coordinateSystem.equals(this.coordinateSystem) 
            && other.positions.equals(this.positions);
    }

    public int hashCode() {
        int result = 37 * super.hashCode();
        result = 37 * result + positionType.hashCode();
        result = 37 * result + coordinateSystem.hashCode();
        result = 37 * result + positions.hashCode();
        return result;
    }


    // STATIC

    /**
     * Get a set of the names of the available standard pattern.
     */
    public static SortedSet<String> getNamesOfStandardPatterns() {
        return PointingPattern.getPatternNames();
    }

    public static PointingScan create(ScanMode scanMode, 
            String nameOfStandardPattern, TimeDuration timeAtPosition) {
        PointingScan result = null;
        // A mode that maps to another Scan subclass is reported as IllegalArgumentException rather
        // than ClassCastException.
        Scan scan = Scan.createFor(scanMode);
        try {
            result = (PointingScan)scan;
        }
        catch (ClassCastException ex) {
            throw new IllegalArgumentException( 
                    "Cannot make pointing scan for mode " + scanMode + 
                    "; that mode gives class " + 
                    scan.getClass().getSimpleName());
        }
        result.setPositions(nameOfStandardPattern, timeAtPosition);
        return result;
    }
}
