package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.LocalSiderealTime;

/**
 * Converts sky positions between celestial coordinate systems and epochs.
 */
public interface CelestialCoordinateConverter {
    /**
     * Creates a new position equivalent to the given one in another system and epoch.
     *
     * @param position the position to convert.
     * @param toSystem the system of the new position.
     * @param toEpoch  the epoch of the new position.
     * @param observer where the observer is; needed for horizontal coordinates.
     * @param lst      the time of the conversion at the observer.
     * @return the new position, or null if this converter cannot make it.
     */
    SkyPosition createFrom(SkyPosition position, CelestialCoordinateSystem toSystem, Epoch toEpoch,
                           EarthPosition observer, LocalSiderealTime lst)
        throws CoordinateConversionException;
}
