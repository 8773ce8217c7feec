package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.LongitudeInterval;
import edu.lorvero.sss.util.Filter;

import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lets through the sky positions that lie, at the query time, within a
 * latitude range, a longitude range and a cone, each of which may be unset.
 * Positions without information for the query time are blocked.
 */
public class SkyPositionFilter implements Filter<SkyPosition> {

    private Latitude latitudeMin;
    private Latitude latitudeMax;
    private LongitudeInterval longitudeRange;
    private SkyPosition coneCenter;
    private Angle coneRadius;
    private Date queryTime;

    /** A null time means the time at which each position is tested. */
    public void setQueryTime(Date time) {
        queryTime = time;
    }

    public void setLatitudeRange(Latitude from, Latitude to) {
        latitudeMin = from;
        latitudeMax = to;
    }

    public void clearLatitude() {
        latitudeMin = null;
        latitudeMax = null;
    }

    /** The range runs eastward from the first longitude to the second, which it excludes. */
    public void setLongitudeRange(Longitude from, Longitude to) {
        setLongitudeRange(new LongitudeInterval(from, to));
    }

    public void setLongitudeRange(LongitudeInterval range) {
        longitudeRange = range;
    }

    public void clearLongitude() {
        longitudeRange = null;
    }

    public void setCone(SkyPosition center, Angle radius) {
        coneCenter = center;
        coneRadius = radius;
    }

    public void clearCone() {
        coneCenter = null;
        coneRadius = null;
    }

    public boolean isConeSearch() {
        return coneCenter != null;
    }

    public boolean allows(SkyPosition position) {
        Date time = (queryTime == null) ? new Date() : queryTime;
        if (position == null || !position.isValidFor(time)) {
            return false;
        }
        double lat = degrees(position.getLatitude(time));
        if (latitudeMin != null && (lat < degrees(latitudeMin) || lat > degrees(latitudeMax))) {
            return false;
        }
        if (longitudeRange != null && !longitudeRange.contains(position.getLongitude(time))) {
            return false;
        }
        return coneCenter == null ||
               coneCenter.getAngularSeparation(position, time).compareTo(coneRadius) <= 0;
    }

    public boolean blocks(SkyPosition position) {
        return !allows(position);
    }

    /**
     * Rectangles, in degrees of longitude (x) and latitude (y), that together
     * hold every position this filter may allow: around the cone if one is set,
     * otherwise around the ranges.  A range or cone crossing longitude zero
     * gives two rectangles.
     */
    public List<RectangularShape> getBoundingRectangles() {
        double latLow = -90.0;
        double latHigh = 90.0;
        double lonLow = 0.0;
        double lonHigh = 360.0;
        if (coneCenter != null) {
            Date time = (queryTime == null) ? new Date() : queryTime;
            double lat = degrees(coneCenter.getLatitude(time));
            double lon = degrees(coneCenter.getLongitude(time));
            double radius = coneRadius.toUnits(ArcUnits.DEGREE).doubleValue();
            latLow = Math.max(-90.0, lat - radius);
            latHigh = Math.min(90.0, lat + radius);
            if (latLow > -90.0 && latHigh < 90.0) {
                double halfWidth = Math.toDegrees(Math.asin(Math.sin(Math.toRadians(radius)) /
                                                            Math.cos(Math.toRadians(lat))));
                lonLow = lon - halfWidth;
                lonHigh = lon + halfWidth;
            }
        }
        else {
            if (latitudeMin != null) {
                latLow = degrees(latitudeMin);
                latHigh = degrees(latitudeMax);
            }
            if (longitudeRange != null) {
                lonLow = degrees(longitudeRange.getStart());
                lonHigh = degrees(longitudeRange.getEnd());
                if (lonHigh < lonLow) {
                    lonLow -= 360.0;
                }
            }
        }
        List<RectangularShape> boxes = new ArrayList<RectangularShape>();
        if (lonLow < 0.0) {
            boxes.add(box(lonLow + 360.0, 360.0, latLow, latHigh));
            boxes.add(box(0.0, lonHigh, latLow, latHigh));
        }
        else if (lonHigh > 360.0) {
            boxes.add(box(lonLow, 360.0, latLow, latHigh));
            boxes.add(box(0.0, lonHigh - 360.0, latLow, latHigh));
        }
        else {
            boxes.add(box(lonLow, lonHigh, latLow, latHigh));
        }
        return boxes;
    }

    private static RectangularShape box(double xMin, double xMax, double yMin, double yMax) {
        return new Rectangle2D.Double(xMin, yMin, xMax - xMin, yMax - yMin);
    }

    private static double degrees(Latitude latitude) {
        return latitude.toUnits(ArcUnits.DEGREE).doubleValue();
    }

    private static double degrees(Longitude longitude) {
        return longitude.toUnits(ArcUnits.DEGREE).doubleValue();
    }
}
