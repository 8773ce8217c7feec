/*
 * Checks great-circle separation across the 0/360 longitude seam and between the poles. It also
 * checks that AzimuthalEquidistantProjector turns angular distance from its center into the same
 * distance on the plane, and that projecting back returns the starting position.
 */
package edu.lorvero.sss.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;

import java.awt.geom.Point2D;

import org.junit.Test;

/**
 * The great-circle and projection rules the source map and sort keys rest on.
 */
public class SphereGeometryTest {

    private static SimpleSkyPosition at(String lonDeg, String latDeg) {
        SimpleSkyPosition p = new SimpleSkyPosition();
        p.setLongitude(new Longitude(lonDeg));
        p.setLatitude(new Latitude(latDeg));
        return p;
    }

    @Test
    public void separationsWrapPastZeroLongitude() {
        // 10 and 350 are 20 degrees apart across zero, not 340.
        assertEquals(20.0, EarthPosition.calculateAngularSeparation(new Latitude("0"), new Latitude("0"),
            new Longitude("10"), new Longitude("350")).toUnits(ArcUnits.DEGREE).doubleValue(), 1e-9);
        // From pole to pole is half a circle whatever the longitudes.
        assertEquals(180.0, EarthPosition.calculateAngularSeparation(new Latitude("90"), new Latitude("-90"),
            new Longitude("0"), new Longitude("0")).toUnits(ArcUnits.DEGREE).doubleValue(), 1e-9);
    }

    @Test
    public void projectionKeepsDistanceFromCenterAndInvertsThroughTheTransformer() throws Exception {
        // Center and source lie on opposite sides of the seam, 4 degrees apart in longitude.
        SimpleSkyPosition center = at("359", "60");
        SimpleSkyPosition source = at("3", "62");
        AzimuthalEquidistantProjector projector = new AzimuthalEquidistantProjector();
        projector.setCenter(center);
        // Degrees per radian (about 57.30) on both axes; with this scale the test expects one
        // plane unit to equal one degree of separation.
        projector.getXyTransformer().setToScale(Math.toDegrees(1), Math.toDegrees(1));
        Point2D xy = projector.getXyFor(source);
        double separation = EarthPosition.calculateAngularSeparation(center.getLatitude(), source.getLatitude(),
            center.getLongitude(), source.getLongitude()).toUnits(ArcUnits.DEGREE).doubleValue();
        assertEquals(separation, xy.distance(0, 0), 1e-9);
        // East of the center is +x, north is +y.
        assertTrue(xy.getX() > 0 && xy.getY() > 0);
        // The inverse goes back through the same transformer, so it undoes the scale as well.
        SphericalPosition back = projector.getLatLonFor(xy);
        assertEquals(3.0, back.getLongitude().toUnits(ArcUnits.DEGREE).doubleValue(), 1e-9);
        assertEquals(62.0, back.getLatitude().toUnits(ArcUnits.DEGREE).doubleValue(), 1e-9);
    }
}
