package edu.lorvero.sss.geom;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.astronomy.VelocityFrame;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.Longitude;

import java.math.BigDecimal;
import java.util.Date;
import java.util.TimeZone;

import uk.ac.starlink.pal.AngleDR;
import uk.ac.starlink.pal.Galactic;
import uk.ac.starlink.pal.Pal;

/**
 * A place on the Earth's surface, given by its longitude (increasing eastward) and latitude.
 */
public class EarthPosition {

    private static final Pal PAL = new Pal();

    /** Kilometers in an astronomical unit. */
    private static final double AU_KM = 149597870.7;

    /** The Sun's speed (km/s) relative to the cosmic microwave background, and its direction. */
    private static final double CMB_SPEED = 369.82;
    private static final double[] CMB_APEX =
        PAL.Dcs2c(PAL.Galeq(new Galactic(Math.toRadians(264.021), Math.toRadians(48.253))));

    private Longitude longitude;
    private Latitude latitude;

    public EarthPosition(Longitude longitude, Latitude latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /** @return the location of the VLA. */
    public static EarthPosition VLA() {
        return new EarthPosition(Longitude.parse("-107d 37' 03.819\""), Latitude.parse("34d 04' 43.497\""));
    }

    public Longitude getLongitude() {
        return longitude;
    }

    public Latitude getLatitude() {
        return latitude;
    }

    /**
     * Calculates how fast an observer here recedes from the given sky position, relative to the
     * given rest frame, at the given time.  Added to a source's radial velocity in that frame,
     * it gives the source's velocity relative to the observer.  Positive means receding.
     * TOPOCENTRIC and UNKNOWN frames give zero.
     *
     * @return the velocity in km/s.
     * @throws CoordinateConversionException if the position cannot be had in J2000 equatorial
     *         coordinates.
     */
    public LinearVelocity calcVelocityRelativeTo(SkyPosition position, Date time, VelocityFrame frame)
        throws CoordinateConversionException {
        double kms = 0.0;
        if (frame != VelocityFrame.TOPOCENTRIC && frame != VelocityFrame.UNKNOWN) {
            LocalSiderealTime lst = new LocalSiderealTime(time, longitude, TimeZone.getTimeZone("UTC"));
            SkyPosition radec = position.toPosition(CelestialCoordinateSystem.EQUATORIAL, Epoch.J2000, this, lst);
            AngleDR target = new AngleDR(radec.getLongitude(time).toUnits(ArcUnits.RADIAN).doubleValue(),
                                         radec.getLatitude(time).toUnits(ArcUnits.RADIAN).doubleValue());
            double mjd = time.getTime() / 86400000.0 + 40587.0;
            double siderealTime = PAL.Gmst(mjd) + longitude.toUnits(ArcUnits.RADIAN).doubleValue();

            // Earth's rotation carries the observer about the Earth's center.
            kms = PAL.Drverot(latitude.toUnits(ArcUnits.RADIAN).doubleValue(), target, siderealTime);
            if (frame != VelocityFrame.GEOCENTRIC) {
                // The Earth's orbital velocity (AU/s); moving toward the target lowers the result.
                double[] dvb = new double[3], dpb = new double[3], dvh = new double[3], dph = new double[3];
                PAL.Evp(mjd, 2000.0, dvb, dpb, dvh, dph);
                double[] direction = PAL.Dcs2c(target);
                kms -= PAL.Dvdv((frame == VelocityFrame.BARYCENTRIC) ? dvb : dvh, direction) * AU_KM;
                // The Sun's motion in the wider frames.
                switch (frame) {
                    case LSR_KINEMATIC:
                        kms += PAL.Drvlsrk(target);
                        break;
                    case LSR_DYNAMIC:
                        kms += PAL.Drvlsrd(target);
                        break;
                    case GALACTOCENTRIC:
                        kms += PAL.Drvlsrd(target) + PAL.Drvgalc(target);
                        break;
                    case LOCAL_GROUP:
                        kms += PAL.Drvlg(target);
                        break;
                    case COSMIC_MICROWAVE_BACKGROUND:
                        kms -= CMB_SPEED * PAL.Dvdv(CMB_APEX, direction);
                        break;
                    default:
                        break;
                }
            }
        }
        return new LinearVelocity(BigDecimal.valueOf(kms));
    }

    /**
     * Calculates the great-circle angle between two points on a sphere.
     *
     * @return the separation, from 0 to 180 degrees, in degrees.
     */
    public static Angle calculateAngularSeparation(Latitude lat1, Latitude lat2, Longitude lon1, Longitude lon2) {
        double phi1 = lat1.toUnits(ArcUnits.RADIAN).doubleValue();
        double phi2 = lat2.toUnits(ArcUnits.RADIAN).doubleValue();
        double dLambda = lon2.toUnits(ArcUnits.RADIAN).doubleValue() - lon1.toUnits(ArcUnits.RADIAN).doubleValue();
        // Vincenty's formula, accurate at all separations.
        double across = Math.cos(phi2) * Math.sin(dLambda);
        double along = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
        double dot = Math.sin(phi1) * Math.sin(phi2) + Math.cos(phi1) * Math.cos(phi2) * Math.cos(dLambda);
        double radians = Math.atan2(Math.sqrt(across * across + along * along), dot);
        return new Angle(BigDecimal.valueOf(Math.toDegrees(radians)), ArcUnits.DEGREE);
    }
}
