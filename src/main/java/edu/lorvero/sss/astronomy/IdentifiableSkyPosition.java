package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.geom.SphericalPosition;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.util.Identifiable;

import java.math.BigDecimal;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base of the sky positions that are stored in a repository.  Besides the
 * identity, it works out the visibility of the position from an observer
 * (elevation limits, rise, set and transit) from the position's equatorial
 * coordinates at the date asked about.
 */
public abstract class IdentifiableSkyPosition implements SkyPosition, Identifiable, Cloneable {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private Long id = UNIDENTIFIED;

    public Long getId() {
        return id;
    }

    public void clearId() {
        id = UNIDENTIFIED;
    }

    /** Restores the default values of this position; subclasses reset their own. The id is kept. */
    public void reset() {
    }

    /** @return the interval for which this position holds; by default all time. */
    public TimeInterval getValidTime() {
        return new TimeInterval();
    }

    public boolean isValidFor(Date time) {
        return getValidTime().contains(time);
    }

    public boolean isValidForCurrentTime() {
        return isValidFor(new Date());
    }

    public Longitude getLongitude() {
        return getLongitude(new Date());
    }

    public Latitude getLatitude() {
        return getLatitude(new Date());
    }

    public Distance getDistance() {
        return getDistance(new Date());
    }

    public Angle getAngularSeparation(SphericalPosition other) {
        return getAngularSeparation(other, new Date());
    }

    /** Great-circle separation; both positions are taken to be in the same coordinate system. */
    public Angle getAngularSeparation(SphericalPosition other, Date time) {
        boolean timed = other instanceof SkyPosition;
        Latitude otherLat = timed ? ((SkyPosition) other).getLatitude(time) : other.getLatitude();
        Longitude otherLon = timed ? ((SkyPosition) other).getLongitude(time) : other.getLongitude();
        return EarthPosition.calculateAngularSeparation(getLatitude(time), otherLat,
                                                        getLongitude(time), otherLon);
    }

    public boolean isNeverVisible(EarthPosition observerLocation, Date observationDate) {
        return getMaximumElevation(observerLocation, observationDate).toUnits(ArcUnits.DEGREE).signum() < 0;
    }

    public boolean isAlwaysVisible(EarthPosition observerLocation, Date observationDate) {
        return getMinimumElevation(observerLocation, observationDate).toUnits(ArcUnits.DEGREE).signum() > 0;
    }

    public boolean risesAndSets(EarthPosition observerLocation, Date observationDate) {
        return !isNeverVisible(observerLocation, observationDate) &&
               !isAlwaysVisible(observerLocation, observationDate);
    }

    public Latitude getMaximumElevation(EarthPosition observerLocation, Date observationDate) {
        double[] raDec = getRaDec(observerLocation, observationDate);
        return new Latitude(BigDecimal.valueOf(90.0 - Math.abs(latitudeOf(observerLocation) - raDec[1])));
    }

    public Latitude getMinimumElevation(EarthPosition observerLocation, Date observationDate) {
        double[] raDec = getRaDec(observerLocation, observationDate);
        return new Latitude(BigDecimal.valueOf(Math.abs(latitudeOf(observerLocation) + raDec[1]) - 90.0));
    }

    public LocalSiderealTime getApproxTimeRise(EarthPosition observerLocation, Date observationDate) {
        return getApproxTimeAtElevation(new Latitude(), observerLocation, observationDate, true);
    }

    public LocalSiderealTime getApproxTimeSet(EarthPosition observerLocation, Date observationDate) {
        return getApproxTimeAtElevation(new Latitude(), observerLocation, observationDate, false);
    }

    public LocalSiderealTime getApproxTimeTransit(EarthPosition observerLocation, Date observationDate) {
        double[] raDec = getRaDec(observerLocation, observationDate);
        return nearestTimeAtSiderealAngle(raDec[0], observerLocation, observationDate);
    }

    public LocalSiderealTime getApproxTimeAtElevation(Latitude elevation, EarthPosition observerLocation,
                                                      Date observationDate, boolean rising) {
        double[] raDec = getRaDec(observerLocation, observationDate);
        double lat = Math.toRadians(latitudeOf(observerLocation));
        double dec = Math.toRadians(raDec[1]);
        double el = Math.toRadians(elevation.toUnits(ArcUnits.DEGREE).doubleValue());
        // hour angle at which the elevation is reached: cos H = (sin el - sin lat sin dec) / (cos lat cos dec)
        double cosH = (Math.sin(el) - Math.sin(lat) * Math.sin(dec)) / (Math.cos(lat) * Math.cos(dec));
        if (Double.isNaN(cosH) || cosH < -1.0 || cosH > 1.0) {
            return null;
        }
        double hourAngle = Math.toDegrees(Math.acos(cosH));
        return nearestTimeAtSiderealAngle(raDec[0] + (rising ? -hourAngle : hourAngle),
                                          observerLocation, observationDate);
    }

    /**
     * The time nearest to the date (within half a sidereal day) at which the
     * local sidereal time of the observer equals the given angle in degrees.
     */
    private LocalSiderealTime nearestTimeAtSiderealAngle(double degrees, EarthPosition observer, Date date) {
        LocalSiderealTime lst = new LocalSiderealTime(date, observer.getLongitude(), UTC);
        double now = lst.toTimeOfDay().toFractionOfDay().doubleValue() * 360.0;
        double diff = ((degrees - now) % 360.0 + 540.0) % 360.0 - 180.0;
        TimeDuration shift = new TimeDuration(BigDecimal.valueOf(Math.abs(diff) / 15.0), TimeUnits.HOUR);
        return (diff < 0) ? lst.subtractSidereal(shift) : lst.addSidereal(shift);
    }

    private static double latitudeOf(EarthPosition observer) {
        return observer.getLatitude().toUnits(ArcUnits.DEGREE).doubleValue();
    }

    /** Right ascension and declination, in degrees, at the date. */
    private double[] getRaDec(EarthPosition observer, Date date) {
        SkyPosition eq = this;
        if (!CelestialCoordinateSystem.EQUATORIAL.equals(getCoordinateSystem())) {
            try {
                eq = toPosition(CelestialCoordinateSystem.EQUATORIAL, Epoch.J2000, observer,
                                new LocalSiderealTime(date, observer.getLongitude(), UTC));
            }
            catch (CoordinateConversionException ex) {
                throw new IllegalArgumentException("Cannot find the equatorial position of " + this, ex);
            }
        }
        return new double[] {eq.getLongitude(date).toUnits(ArcUnits.DEGREE).doubleValue(),
                             eq.getLatitude(date).toUnits(ArcUnits.DEGREE).doubleValue()};
    }

    public SkyPosition clonePosition() {
        return (SkyPosition) clone();
    }

    public SkyPosition cloneSkyPosition() {
        return (SkyPosition) clone();
    }

    /** A copy with the same id; subclasses copy their mutable fields. */
    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Positions of the same class are equal here; subclasses compare their values. The id is not compared. */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass().equals(getClass());
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }
}
