/*
 * Turns a body name and a time into a geocentric equatorial J2000 position with a distance.
 * findPosition builds a geocentric ecliptic vector in AU, either from the Moon series or by
 * subtracting the Earth row's heliocentric vector from the body's. toPosition then rotates that
 * vector to the equator and wraps it in a SimpleSkyPosition. The element table is filled once by
 * the static block and only read afterwards, so calls share no other state.
 */
package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.DistanceUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.util.SourceNotFoundException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Locates the Sun, the Moon and the planets with a low-precision internal
 * ephemeris, giving geocentric equatorial J2000 positions.  The planets and
 * the Sun come from Keplerian mean elements with their rates per century
 * (JPL's approximate planetary positions, valid 1800-2050, good to about an
 * arcminute); the Moon from the low-precision series of the Astronomical
 * Almanac (about 0.3 degrees).
 */
public class SolarSystemSourceFinder implements SourceLocator {

    private static final String ORIGIN = "Internal low-precision ephemeris";

    /** Obliquity of the ecliptic at J2000, in degrees. */
    private static final double OBLIQUITY = 23.43928;

    /**
     * Earth radius in km; with the Moon's horizontal parallax it gives the Moon's distance.
     */
    private static final double EARTH_RADIUS_KM = 6378.14;

    /** a (AU), e, I, L, longitude of perihelion, longitude of node (degrees), then their rates per century. */
    private static final Map<String, double[]> ELEMENTS = new HashMap<String, double[]>();
    /**
     * Key of the Earth row; the planet branch skips it, so asking for this name directly fails
     * like an unknown body.
     */
    private static final String EARTH = "EM_BARY";

    static {
        // Each row holds twelve numbers: the six elements at J2000 in the order above, then their
        // six rates, so element k at time t is row[k] + row[k + 6] * t.
        ELEMENTS.put("MERCURY", new double[] {0.38709927, 0.20563593, 7.00497902, 252.25032350, 77.45779628, 48.33076593,
                                              0.00000037, 0.00001906, -0.00594749, 149472.67411175, 0.16047689, -0.12534081});
        ELEMENTS.put("VENUS", new double[] {0.72333566, 0.00677672, 3.39467605, 181.97909950, 131.60246718, 76.67984255,
                                            0.00000390, -0.00004107, -0.00078890, 58517.81538729, 0.00268329, -0.27769418});
        ELEMENTS.put(EARTH, new double[] {1.00000261, 0.01671123, -0.00001531, 100.46457166, 102.93768193, 0.0,
                                          0.00000562, -0.00004392, -0.01294668, 35999.37244981, 0.32327364, 0.0});
        ELEMENTS.put("MARS", new double[] {1.52371034, 0.09339410, 1.84969142, -4.55343205, -23.94362959, 49.55953891,
                                           0.00001847, 0.00007882, -0.00813131, 19140.30268499, 0.44441088, -0.29257343});
        ELEMENTS.put("JUPITER", new double[] {5.20288700, 0.04838624, 1.30439695, 34.39644051, 14.72847983, 100.47390909,
                                              -0.00011607, -0.00013253, -0.00183714, 3034.74612775, 0.21252668, 0.20469106});
        ELEMENTS.put("SATURN", new double[] {9.53667594, 0.05386179, 2.48599187, 49.95424423, 92.59887831, 113.66242448,
                                             -0.00125060, -0.00050991, 0.00193609, 1222.49362201, -0.41897216, -0.28867794});
        ELEMENTS.put("URANUS", new double[] {19.18916464, 0.04725744, 0.77263783, 313.23810451, 170.95427630, 74.01692503,
                                             -0.00196176, -0.00004397, -0.00242939, 428.48202785, 0.40805281, 0.04240589});
        ELEMENTS.put("NEPTUNE", new double[] {30.06992276, 0.00859048, 1.77004347, -55.12002969, 44.96476227, 131.78422574,
                                              0.00026291, 0.00005105, 0.00035372, 218.45945325, -0.32241464, -0.00508664});
        ELEMENTS.put("PLUTO", new double[] {39.48211675, 0.24882730, 17.14001206, 238.92903833, 224.06891629, 110.30393684,
                                            -0.00031596, 0.00005170, 0.00004818, 145.20780515, -0.04062942, -0.01183482});
    }

    public SkyPosition findPosition(String sourceName) throws SourceNotFoundException {
        return findPosition(sourceName, new Date());
    }

    /**
     * The time's milliseconds become days, then a Julian date by adding the Julian date of the
     * Java epoch, then centuries of 36525 days counted from J2000, so the J2000 instant gives t =
     * 0.
     */
    public SkyPosition findPosition(String sourceName, Date time) throws SourceNotFoundException {
        // Names match after trimming and upper-casing, so " mars" finds MARS; a null name becomes
        // empty and reaches the not-found branch.
        String name = (sourceName == null) ? "" : sourceName.trim().toUpperCase();
        // Julian centuries since J2000
        double t = (time.getTime() / 86400000.0 + 2440587.5 - 2451545.0) / 36525.0;
        double[] ecliptic; // geocentric ecliptic J2000 x, y, z in AU
        if (name.equals("MOON")) {
            ecliptic = moon(t);
        }
        else if (name.equals("SUN")) {
            // The Sun seen from the Earth is the Earth's heliocentric vector reversed.
            ecliptic = scale(heliocentric(ELEMENTS.get(EARTH), t), -1.0);
        }
        else if (ELEMENTS.containsKey(name) && !name.equals(EARTH)) {
            double[] body = heliocentric(ELEMENTS.get(name), t);
            double[] earth = heliocentric(ELEMENTS.get(EARTH), t);
            // Body and Earth are both taken at the same t before subtracting.
            ecliptic = new double[] {body[0] - earth[0], body[1] - earth[1], body[2] - earth[2]};
        }
        else {
            throw new SourceNotFoundException("'" + sourceName + "' is not a solar system body known here.");
        }
        return toPosition(ecliptic);
    }

    /** Heliocentric ecliptic J2000 coordinates, in AU, from the mean elements at t centuries. */
    private static double[] heliocentric(double[] el, double t) {
        // Each element moves linearly with t; the node is converted to radians here, so the
        // argument of perihelion below subtracts radians from radians.
        double a = el[0] + el[6] * t;
        double e = el[1] + el[7] * t;
        double incl = Math.toRadians(el[2] + el[8] * t);
        double meanLon = el[3] + el[9] * t;
        double peri = el[4] + el[10] * t;
        double node = Math.toRadians(el[5] + el[11] * t);
        double argPeri = Math.toRadians(peri) - node;
        // The mean anomaly is wrapped into [-180, 180) degrees: 370 gives ((10 + 540) % 360) - 180
        // = 10, and -200 gives ((-200 + 540) % 360) - 180 = 160.
        double meanAnomaly = Math.toRadians(((meanLon - peri) % 360.0 + 540.0) % 360.0 - 180.0);
        double eccAnomaly = meanAnomaly + e * Math.sin(meanAnomaly);
        // A fixed ten Newton steps on Kepler's equation E - e sin E = M, starting from M + e sin
        // M, with no convergence test.
        for (int i = 0; i < 10; i++) {
            eccAnomaly -= (eccAnomaly - e * Math.sin(eccAnomaly) - meanAnomaly) / (1.0 - e * Math.cos(eccAnomaly));
        }
        // Position in the orbital plane, with x pointing toward perihelion.
        double xp = a * (Math.cos(eccAnomaly) - e);
        double yp = a * Math.sqrt(1.0 - e * e) * Math.sin(eccAnomaly);
        double cw = Math.cos(argPeri), sw = Math.sin(argPeri);
        double cn = Math.cos(node), sn = Math.sin(node);
        double ci = Math.cos(incl), si = Math.sin(incl);
        // Rotating by the argument of perihelion, the inclination and the node takes the
        // orbital-plane point to ecliptic coordinates.
        return new double[] {(cw * cn - sw * sn * ci) * xp + (-sw * cn - cw * sn * ci) * yp,
                             (cw * sn + sw * cn * ci) * xp + (-sw * sn + cw * cn * ci) * yp,
                             sw * si * xp + cw * si * yp};
    }

    /** Geocentric ecliptic coordinates of the Moon, in AU, referred to the J2000 equinox. */
    private static double[] moon(double t) {
        // Longitude and latitude are sums of periodic terms in degrees and are not wrapped, since
        // only their sines and cosines are used.
        double lon = 218.32 + 481267.881 * t
                     + 6.29 * sinDeg(135.0 + 477198.87 * t) - 1.27 * sinDeg(259.3 - 413335.36 * t)
                     + 0.66 * sinDeg(235.7 + 890534.22 * t) + 0.21 * sinDeg(269.9 + 954397.74 * t)
                     - 0.19 * sinDeg(357.5 + 35999.05 * t) - 0.11 * sinDeg(186.5 + 966404.03 * t)
                     - 1.396971 * t; // precession from the equinox of date back to J2000
        double lat = 5.13 * sinDeg(93.3 + 483202.02 * t) + 0.28 * sinDeg(228.2 + 960400.89 * t)
                     - 0.28 * sinDeg(318.3 + 6003.15 * t) - 0.17 * sinDeg(217.6 - 407332.21 * t);
        double parallax = 0.9508 + 0.0518 * cosDeg(135.0 + 477198.87 * t) + 0.0095 * cosDeg(259.3 - 413335.36 * t)
                          + 0.0078 * cosDeg(235.7 + 890534.22 * t) + 0.0028 * cosDeg(269.9 + 954397.74 * t);
        // Distance from horizontal parallax is Earth radius / sin(parallax), then km to AU; a
        // parallax of 0.9508 degrees gives about 384,000 km, near 0.00257 AU.
        double r = EARTH_RADIUS_KM / sinDeg(parallax)
                   / DistanceUnits.ASTRONOMICAL_UNIT.toUnits(DistanceUnits.KILOMETER).doubleValue();
        // Spherical longitude, latitude and distance become x, y, z in the frame the planet
        // branches use.
        return new double[] {r * cosDeg(lat) * cosDeg(lon), r * cosDeg(lat) * sinDeg(lon), r * sinDeg(lat)};
    }

    private static double sinDeg(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cosDeg(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    private static double[] scale(double[] v, double factor) {
        return new double[] {v[0] * factor, v[1] * factor, v[2] * factor};
    }

    /** Rotates ecliptic coordinates to the equator and makes the position. */
    private static SkyPosition toPosition(double[] ecl) {
        double x = ecl[0];
        // Rotating about the x axis by the obliquity turns ecliptic y and z into equatorial y and
        // z, while x is shared.
        double y = cosDeg(OBLIQUITY) * ecl[1] - sinDeg(OBLIQUITY) * ecl[2];
        double z = sinDeg(OBLIQUITY) * ecl[1] + cosDeg(OBLIQUITY) * ecl[2];
        double r = Math.sqrt(x * x + y * y + z * z);
        // atan2 gives -180 to 180 degrees; adding 360 and taking the remainder puts right
        // ascension in [0, 360), so -90 becomes 270.
        double ra = (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
        SimpleSkyPosition position = new SimpleSkyPosition(CelestialCoordinateSystem.EQUATORIAL, Epoch.J2000);
        position.setLongitude(new Longitude(BigDecimal.valueOf(ra)));
        // Declination is asin(z / r), and the distance set below is the geocentric vector length
        // in AU.
        position.setLatitude(new Latitude(BigDecimal.valueOf(Math.toDegrees(Math.asin(z / r)))));
        position.setDistance(new Distance(BigDecimal.valueOf(r), DistanceUnits.ASTRONOMICAL_UNIT));
        position.setOriginOfInformation(ORIGIN);
        return position;
    }
}
