package edu.lorvero.sss.geom;

import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.EquatorialArc;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.math.BigDecimal;

/**
 * Projects positions on a sphere onto a plane about a center position, keeping true the
 * distance and direction from the center: a point at angular distance c (radians) from the
 * center lands c away from the origin, north up and east toward +x.  The projected point is then
 * passed through the xy transformer (the identity until changed).
 */
public class AzimuthalEquidistantProjector {

    private SphericalPosition center;
    private AffineTransform xyTransformer;

    /** Centered on longitude and latitude zero. */
    public AzimuthalEquidistantProjector() {
        center = new SimpleSkyPosition();
        xyTransformer = new AffineTransform();
    }

    /** The center is read at each projection, so later changes to it move the projection. */
    public void setCenter(SphericalPosition newCenter) {
        center = newCenter;
    }

    /** @return the transformer applied to projected points; changes to it apply from then on. */
    public AffineTransform getXyTransformer() {
        return xyTransformer;
    }

    public Point2D getXyFor(SphericalPosition position) {
        double phi0 = radians(center.getLatitude());
        double phi = radians(position.getLatitude());
        double dLambda = radians(position.getLongitude())
                         - radians(center.getLongitude());
        double cosC = Math.sin(phi0) * Math.sin(phi) + Math.cos(phi0) * Math.cos(phi) * Math.cos(dLambda);
        double c = Math.acos(Math.max(-1.0, Math.min(1.0, cosC)));
        // k = c / sin(c) tends to 1 at the center; the antipode has no single direction.
        double k = (c == 0.0) ? 1.0 : c / Math.sin(c);
        double x = k * Math.cos(phi) * Math.sin(dLambda);
        double y = k * (Math.cos(phi0) * Math.sin(phi) - Math.sin(phi0) * Math.cos(phi) * Math.cos(dLambda));
        return xyTransformer.transform(new Point2D.Double(x, y), null);
    }

    /**
     * Finds the position that projects onto the given point.
     * @throws NoninvertibleTransformException if the xy transformer cannot be inverted.
     * @throws IllegalArgumentException if the point lies beyond the antipode of the center.
     */
    public SphericalPosition getLatLonFor(Point2D xy) throws NoninvertibleTransformException {
        Point2D p = xyTransformer.inverseTransform(xy, null);
        double rho = Math.hypot(p.getX(), p.getY());
        if (rho > Math.PI) {
            throw new IllegalArgumentException("Point " + xy + " is outside the projection.");
        }
        double phi0 = radians(center.getLatitude());
        double lambda0 = radians(center.getLongitude());
        double phi = phi0;
        double lambda = lambda0;
        if (rho > 0.0) {
            double sinC = Math.sin(rho);
            double cosC = Math.cos(rho);
            phi = Math.asin(cosC * Math.sin(phi0) + p.getY() * sinC * Math.cos(phi0) / rho);
            lambda += Math.atan2(p.getX() * sinC, rho * Math.cos(phi0) * cosC - p.getY() * Math.sin(phi0) * sinC);
        }
        SimpleSkyPosition position = new SimpleSkyPosition();
        position.setLongitude(new Longitude(BigDecimal.valueOf(lambda), ArcUnits.RADIAN));
        position.setLatitude(new Latitude(BigDecimal.valueOf(phi), ArcUnits.RADIAN));
        return position;
    }

    private static double radians(EquatorialArc<?> arc) {
        return arc.toUnits(ArcUnits.RADIAN).doubleValue();
    }
}
