/*
 * Models a scan aimed at a fixed azimuth and elevation, held in two nullable fields that clone,
 * equals and hashCode all take into account on top of the base scan's own state.
 */
package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.util.ObjectUtility;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A scan that holds the antennas at a fixed azimuth and elevation instead of tracking a source.
 * Both are null until set.
 */
@XmlRootElement
@XmlType(propOrder = {"azimuth", "elevation"})
public class StationaryScan extends Scan {

    private Longitude azimuth;
    private Latitude elevation;

    StationaryScan() {
    }

    public Longitude getAzimuth() { return azimuth; }

    public void setAzimuth(Longitude newAzimuth) { azimuth = newAzimuth; }

    public Latitude getElevation() { return elevation; }

    public void setElevation(Latitude newElevation) { elevation = newElevation; }

    @Override
    public StationaryScan clone() {
        // Each angle gets its own clone, and a null stays null, so the copy does not share these
        // measure objects with this scan.
        StationaryScan clone = (StationaryScan) super.clone();
        clone.azimuth = azimuth == null ? null : azimuth.clone();
        clone.elevation = elevation == null ? null : elevation.clone();
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        // The casts run only after the base comparison has passed; both angles are then compared
        // through ObjectUtility, which is handed any nulls as they are.
        return super.equals(o) && ObjectUtility.objectsAreEqual(azimuth, ((StationaryScan) o).azimuth)
                && ObjectUtility.objectsAreEqual(elevation, ((StationaryScan) o).elevation);
    }

    @Override
    public int hashCode() {
        // Folds the base hash with each angle's hash, multiplying by 37 at each step, so swapping
        // azimuth and elevation values changes the result.
        int result = 37 * super.hashCode() + ObjectUtility.hashCode(azimuth);
        return 37 * result + ObjectUtility.hashCode(elevation);
    }
}
