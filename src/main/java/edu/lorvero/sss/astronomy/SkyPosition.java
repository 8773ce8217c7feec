package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.geom.SphericalPosition;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.Longitude;

import java.util.Date;

/**
 * A sky position that may vary with time. The getters inherited without a time argument are
 * supplemented by the time-taking ones here.
 */
public interface SkyPosition extends SphericalPosition {

    /**
     * Does the position change with time?
     * @return true if so, false otherwise.
     */
    boolean isMoving();

    /**
     * The longitude at the time indicated.
     * @param time the requested time.
     */
    Longitude getLongitude(Date time);
    
    /**
     * The latitude at the time indicated.
     * @param time the requested time.
     */
    Latitude getLatitude(Date time);
    
    /**
     * The distance at the time indicated.
     * @param time the requested time.
     */
    Distance getDistance(Date time);

    /**
     * The coordinate system being used to specify the position.
     */
    CelestialCoordinateSystem getCoordinateSystem();

    /**
     * The epoch of the position information.
     */
    Epoch getEpoch();

    /**
     * The origin of the position information.
     */
    String getOriginOfInformation();

    /**
     * Tells which kind of position this is, e.g. SIMPLE or POLYNOMIAL_TABLE.
     */
    SkyPositionType getType();

    /**
     * Compute the angular distance between this position and the other
     * at the given time.
     */
    Angle getAngularSeparation(SphericalPosition other, Date time);

    /**
     * The implementations here forward to the five-argument form with the default converter.
     */
    SkyPosition toPosition(
        CelestialCoordinateSystem system,
        Epoch epoch,
        EarthPosition observer,
        LocalSiderealTime lst)
    throws CoordinateConversionException;

    SkyPosition toPosition(CelestialCoordinateSystem system,
        Epoch epoch,
        EarthPosition observer,
        LocalSiderealTime lst,
        CelestialCoordinateConverter converter)
    throws CoordinateConversionException;

    /**
     * Returns a deep copy. The implementations here clone their measures or entries rather than
     * share them.
     */
    SkyPosition cloneSkyPosition();

    /** Forgets the repository identity of this position. */
    void clearId();

    /** Is there position information for the given time? */
    boolean isValidFor(Date time);

    /** Does the position stay below the horizon of the observer all day? */
    boolean isNeverVisible(EarthPosition observerLocation, Date observationDate);

    /** Does the position stay above the horizon of the observer all day? */
    boolean isAlwaysVisible(EarthPosition observerLocation, Date observationDate);

    /** Does the position cross the horizon of the observer? */
    boolean risesAndSets(EarthPosition observerLocation, Date observationDate);

    /** The elevation at upper culmination (transit). */
    Latitude getMaximumElevation(EarthPosition observerLocation, Date observationDate);

    /** The elevation at lower culmination. */
    Latitude getMinimumElevation(EarthPosition observerLocation, Date observationDate);

    /** The rise nearest to the date, or null if the position does not rise and set. */
    LocalSiderealTime getApproxTimeRise(EarthPosition observerLocation, Date observationDate);

    /** The set nearest to the date, or null if the position does not rise and set. */
    LocalSiderealTime getApproxTimeSet(EarthPosition observerLocation, Date observationDate);

    /** The transit nearest to the date. */
    LocalSiderealTime getApproxTimeTransit(EarthPosition observerLocation, Date observationDate);

    /**
     * The time nearest to the date at which the position passes the elevation, rising or
     * setting, or null if it never does.
     */
    LocalSiderealTime getApproxTimeAtElevation(Latitude elevation, EarthPosition observerLocation,
                                               Date observationDate, boolean rising);
}
