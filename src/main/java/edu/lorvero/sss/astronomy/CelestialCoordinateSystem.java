package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The celestial coordinate systems in which a sky position may be given,
 * with the names of their longitude and latitude coordinates.
 */
public enum CelestialCoordinateSystem {
    EQUATORIAL("Right Ascension", "RA", "Declination", "Dec"),
    GALACTIC("Galactic Longitude", "l", "Galactic Latitude", "b"),
    ECLIPTIC("Ecliptic Longitude", "\u03BB", "Ecliptic Latitude", "\u03B2"),
    HORIZONTAL("Azimuth", "Az", "Elevation", "El");

    private final String lonName;
    private final String lonAbbr;
    private final String latName;
    private final String latAbbr;

    CelestialCoordinateSystem(String lonName, String lonAbbr, String latName, String latAbbr) {
        this.lonName = lonName;
        this.lonAbbr = lonAbbr;
        this.latName = latName;
        this.latAbbr = latAbbr;
    }

    /** @return EQUATORIAL */
    public static CelestialCoordinateSystem getDefault() {
        return EQUATORIAL;
    }

    public String getNameOfLongitude() {
        return lonName;
    }

    public String getAbbreviationForLongitude() {
        return lonAbbr;
    }

    public String getNameOfLatitude() {
        return latName;
    }

    public String getAbbreviationForLatitude() {
        return latAbbr;
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static CelestialCoordinateSystem fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(CelestialCoordinateSystem.class, text);
    }
}
