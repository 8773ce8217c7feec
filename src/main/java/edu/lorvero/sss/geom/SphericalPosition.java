package edu.lorvero.sss.geom;

import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;

/**
 * A position on a sphere, or in space about its center: a longitude, a latitude and a distance,
 * each with its uncertainty.
 */
public interface SphericalPosition {

    Longitude getLongitude();

    Latitude getLatitude();

    Distance getDistance();

    Longitude getLongitudeUncertainty();

    Latitude getLatitudeUncertainty();

    Distance getDistanceUncertainty();

    /**
     * @return the great-circle angle between this position and the other.
     */
    Angle getAngularSeparation(SphericalPosition other);
}
