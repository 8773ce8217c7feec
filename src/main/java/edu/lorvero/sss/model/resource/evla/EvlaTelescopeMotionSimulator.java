/*
 * Estimates how long an antenna takes to slew to a scan's start position and tracks where the
 * antenna ends up afterwards. Each moveTo call clears the error list, brings the requested
 * azimuths into the -85..445 degree travel range and clamps low elevations. It then tries a
 * counterclockwise and a clockwise candidate, each optionally flipped over the top, and keeps
 * whichever updateMin finds fastest. The move time is the slower of the azimuth and elevation
 * slews under an acceleration-limited profile, plus settling time when the antenna moves, capped
 * at the caller's maximum. The stored position then moves to the scan end, or partway toward the
 * scan start when the cap cuts the slew short, and moveTo reports problems through getErrors
 * instead of exceptions.
 */
package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.project.scan.AntennaWrap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** 
 * Simple simulator of EVLA antenna motion.  It estimates slew times between
 * positions and keeps track of the current antenna azimuth and elevation.
 * Options are limited (no parking angles); when no move is possible the
 * error MOVE_NOT_POSSIBLE is reported.
 */
public class EvlaTelescopeMotionSimulator 
{
    /**
     * Azimuth travel spans 530 degrees, so azimuths in -85..85 and 275..445 name the same sky
     * direction on two different wraps.
     */
    private static final Angle MIN_AZ = new Angle("-85.0");
    private static final Angle MAX_AZ = new Angle("445.0");
    /**
     * Elevations above 90 are reached only by tipping over the top, so MAX_EL allows flipped
     * positions up to 125.
     */
    private static final Angle MIN_EL = new Angle("8.0");
    private static final Angle MAX_EL = new Angle("125.0");

    /**
     * These come to 275 and 85, the edges of the overlap: an azimuth above 275 is also reachable
     * 360 lower, and one below 85 is also reachable 360 higher.
     */
    private static final Angle MIN_AZ_plus_360 = MIN_AZ.clone().add("360.0");
    private static final Angle MAX_AZ_less_360 = MAX_AZ.clone().subtract("360.0");
    
    private static final double VEL_AZ = 40 / 60.0;  // degrees per second
    private static final double VEL_EL = 20 / 60.0;  // degrees per second
    /**
     * An acceleration of 1000 degrees per second squared means full azimuth speed is reached in
     * about 0.00067 s (0.6667 / 1000).
     */
    private static final double ACC_AZ = 1 / 0.001;
    private static final double ACC_EL = 1 / 0.001;

    /**
     * The returned time is never below MIN_SETUP_TIME, and SETTLING_TIME is added once for any
     * move that changes position.
     */
    private static final TimeDuration MIN_SETUP_TIME = new TimeDuration("0.0", TimeUnits.SECOND);
    private static final TimeDuration SETTLING_TIME = new TimeDuration("7.0", TimeUnits.SECOND);

    /**
     * The starting position equals getAzimuthDefault and getElevationDefault.
     */
    private Angle currentAz = new Angle("225.0");
    private Angle currentEl = new Angle("35.0");

    /**
     * Holds only the errors from the latest moveTo, since each call clears it first.
     */
    private List<Error> errors = new ArrayList<Error>();

    public EvlaTelescopeMotionSimulator()
    {
    }

    // The setters enforce bounds checking, so invalid start values
    // cause an IllegalArgumentException.
    public EvlaTelescopeMotionSimulator(Angle startAz, Angle startEl)
    {
        setCurrentAntennaAzimuth(startAz);
        setCurrentAntennaElevation(startEl);
    }

    /**
     * The wrap is resolved through toAntennaAzimuth; a null azimuth or NO_PREFERENCE yields null
     * there, which the setter rejects with IllegalArgumentException.
     */
    public EvlaTelescopeMotionSimulator(Longitude startAz, Latitude startEl, AntennaWrap wrap)
    {
        setCurrentAntennaAzimuth(startAz, wrap);
        setCurrentAntennaElevation(startEl);
    }

    /**
     * Moves the antenna to the given scan start position and returns the
     * estimated time needed for the move, including settling time.
     * Afterwards the current position is the scan end position.
     */
    public TimeDuration moveTo(Longitude azStart, Latitude elStart, Longitude azEnd, Latitude elEnd, AntennaWrap wrap, boolean goOverTheTop)
    {
        // A null max makes the other overload use a 99 hour cap.
        return moveTo(azStart, elStart, azEnd, elEnd, wrap, goOverTheTop, null);
    }

    /**
     * When the slew would take longer than max, the returned time is cut to max and the antenna is
     * left partway toward the scan start instead of at the scan end.
     */
    public TimeDuration moveTo(Longitude azStart, Latitude elStart, Longitude azEnd, Latitude elEnd, AntennaWrap wrap, boolean goOverTheTop, TimeDuration max)
    {         
        Angle newAz = null;
        Angle newEndAz = null;
        Angle newEl = null;
        Angle newEndEl = null;

        errors.clear();

        if (max == null)
        {
            max = TimeDuration.parse("99h");
        }

        // updateMin lowers this value in place; if no candidate beats it, it is returned unchanged
        // together with MOVE_NOT_POSSIBLE.
        TimeDuration min = new TimeDuration("24.0"); // initial upper bound for the move time
        // A null wrap is treated as no preference.
        AntennaWrap preferredWrap = (wrap == null) ? AntennaWrap.NO_PREFERENCE : wrap ; 
        Angle toAz = azStart.toAngle().convertTo(ArcUnits.DEGREE);
        Angle toAzEnd = azEnd.toAngle().convertTo(ArcUnits.DEGREE);
        
        // Example: a start azimuth of 300 becomes -60, on the counterclockwise wrap.
        if (toAz.compareTo(MIN_AZ_plus_360) > 0) 
        {
            toAz.subtract("360.0");
        }
        // The end azimuth is shifted only when the start now lies below 85, keeping both on one
        // wrap; start 300 and end 310 become -60 and -50.
        if (toAzEnd.compareTo(MIN_AZ_plus_360) > 0 && toAz.compareTo(MAX_AZ_less_360) < 0)
        {
            toAzEnd.subtract("360.0");
        }
        Angle toEl = elStart.toAngle().convertTo(ArcUnits.DEGREE);
        Angle toElEnd = elEnd.toAngle().convertTo(ArcUnits.DEGREE);
        // Too-low elevations are raised to 8 degrees and flagged, but the move is still planned.
        if (toEl.compareTo(MIN_EL) < 0) 
        {         
            errors.add(Error.ELEVATION_OUT_OF_RANGE);
            toEl =  MIN_EL.clone();
        } 
        if (toElEnd.compareTo(MIN_EL) < 0) 
        {    
            errors.add(Error.SCAN_END_ELEVATION_OUT_OF_RANGE);
            toElEnd = MIN_EL.clone();
        }

        // A clockwise request is dropped once the start is above 85, since adding 360 would pass
        // 445; 100 would become 460.
        if (AntennaWrap.CLOCKWISE.equals(preferredWrap) && toAz.compareTo(new Angle("85.0")) > 0)
        {
            preferredWrap = AntennaWrap.NO_PREFERENCE;
        }

        Angle tmpAz = toAz.clone();
        Angle tmpAzEnd = toAzEnd.clone();
        Angle tmpEl = toEl.clone();
        Angle tmpElEnd = toElEnd.clone();

        // Counterclockwise candidate: the azimuth as normalised or, over the top, azimuth minus
        // 180 with elevation 180 minus el; an elevation of 35 flips to 145, above 125, so only
        // elevations of at least 55 can flip.
        if (! AntennaWrap.CLOCKWISE.equals(preferredWrap)) 
        {
            if (goOverTheTop) 
            {
                tmpAz = toAz.clone().subtract("180.0");
                tmpAzEnd = toAzEnd.clone().subtract("180.0");
                tmpEl = new Angle("180.0").subtract(toEl);
                tmpElEnd = new Angle("180.0").subtract(toElEnd);
                
                if (tmpAz.compareTo(MIN_AZ) >= 0 && tmpEl.compareTo(MAX_EL) <= 0)
                {
                    // updateMin wins only on a strictly shorter time, so on a tie the
                    // counterclockwise candidate chosen first is kept.
                    if (updateMin(min, tmpAz, tmpEl))
                    {
                        newAz = tmpAz;
                        newEndAz = tmpAzEnd;
                        newEl = tmpEl;
                        newEndEl = tmpElEnd;
                    }
                }
            } 
            else if (updateMin(min, tmpAz, tmpEl)) 
            {
                newAz = tmpAz;
                newEndAz = tmpAzEnd;
                newEl = tmpEl;
                newEndEl = tmpElEnd;
            }
        }

        // Clockwise candidate, evaluated after the counterclockwise one and replacing it only if
        // strictly faster.
        if (! AntennaWrap.COUNTERCLOCKWISE.equals(preferredWrap)) 
        {
            if (goOverTheTop) 
            {
                tmpAz = toAz.clone().add("180.0");
                tmpEl = new Angle("180.0").subtract(toEl);
                tmpAzEnd = toAzEnd.clone().add("180.0");
                tmpElEnd = new Angle("180.0").subtract(toElEnd);
                if (tmpAz.compareTo(MAX_AZ) <= 0 && tmpEl.compareTo(MAX_EL) <= 0 && updateMin(min, tmpAz, tmpEl))
                {
                    newAz = tmpAz;
                    newEndAz = tmpAzEnd;
                    newEl = tmpEl;
                    newEndEl = tmpElEnd;
                }
            } 
            else 
            {
                // The same direction one wrap higher; the end azimuth moves up with it only when
                // below 85, otherwise it already lies on the upper wrap.
                tmpAz = toAz.clone().add("360.0");
                if (MAX_AZ_less_360.compareTo(toAzEnd) > 0)
                {
                    tmpAzEnd = toAzEnd.clone().add("360.0");
                }
                else
                {
                    tmpAzEnd = toAzEnd.clone();
                }
                tmpEl = toEl.clone();
                tmpElEnd = toElEnd.clone();
                if (tmpAz.compareTo(MAX_AZ) < 0 && updateMin(min, tmpAz, tmpEl))
                {
                    newAz = tmpAz;
                    newEndAz = tmpAzEnd;
                    newEl = tmpEl;
                    newEndEl = tmpElEnd;
                }
            }
        }

        // newAz and newEl are always set together, so both are null exactly when no candidate beat
        // the initial bound.
        if (newAz != null && newEl != null) 
	{
            // Settling is added only when the chosen start differs from where the antenna already
            // points; min.add changes min in place.
            if (! (currentAz.equals(newAz)) || ! (currentEl.equals(newEl)))
            {
                min.add(SETTLING_TIME);
            }

            if (min.compareTo(MIN_SETUP_TIME) < 0)
            { 
                min = MIN_SETUP_TIME.clone();
            }

	    // The slew exceeds the caller's cap, so the scan is treated as cut short and the reported
	    // time becomes max.
	    boolean abortedMidScan = min.compareTo(max) > 0;
            if (abortedMidScan) 
            {
                min = max.clone();
            }

            // scan end azimuth must stay within the azimuth limits of the wrap
            if (MIN_AZ.compareTo(newEndAz) <= 0 
                    && MAX_AZ.compareTo(newEndAz) >= 0 
                    && (newAz.compareTo(new Angle("435")) < 0 || newEndAz.compareTo(new Angle("95")) > 0)
                    && (newAz.compareTo(new Angle("-75")) > 0 || newEndAz.compareTo(new Angle("265")) < 0))

            {
                // Reached when the end lies within -85..445, a start at 435 or beyond has its end
                // above 95, and a start at -75 or below has its end below 265; an aborted move
                // stops partway toward newAz rather than at the scan end.
                if (abortedMidScan)
                {
                    currentAz = calcAbortedAzimuth(max, currentAz, newAz); 
                }
                else
                {
                    currentAz = newEndAz;
                }
            }
            else // fail to newEndAz!
            {
                // The error is recorded while the stored azimuth still follows the scan end.
                errors.add(Error.SCAN_END_AZIMUTH_OUT_OF_RANGE);
                currentAz = newEndAz;  
            }

            // cap outliers to nearish range
            if (MIN_EL.compareTo(newEndEl) > 0) 
            {
                errors.add(Error.SCAN_END_ELEVATION_OUT_OF_RANGE);
                currentEl = MIN_EL.clone();
            }
            else if (MAX_EL.compareTo(newEndEl) < 0) 
            {
                // Example: an over-the-top end elevation of 180 - 40 = 140 is stored as 125 and
                // flagged.
                errors.add(Error.SCAN_END_ELEVATION_OUT_OF_RANGE);
                currentEl = MAX_EL.clone();
            }
            else
            {
                if (abortedMidScan)
                {
                    // Partial elevation reached in max time while heading toward the scan start.
                    currentEl = calcAbortedElevation(max, currentEl, newEl);
                }
                else
                {
                    currentEl = newEndEl;
                }
            }
        } 
        else // (newAz == null || newEl == null) 
        {
            // The returned time is then the initial bound, not a real slew time.
            errors.add(Error.MOVE_NOT_POSSIBLE);
        }

        return min;
    }

    public List<Error> getErrors() 
    {
        // Returns a copy, so callers cannot change the stored error list.
        return new ArrayList<Error>(errors);
    }    

    /**
     * Above 180 counts as clockwise, e.g. 200 or 390, and 180 or below as counterclockwise, e.g.
     * -60 or 30.
     */
    public AntennaWrap getCurrentAntennaWrap()
    {
        // logical process given aziumuth ranges and fact that MIN_AZ is a 'back-door'
        // equivalent to MIN_AZ_plus_360
        return (currentAz.compareTo(new Angle("180.0")) > 0) ? AntennaWrap.CLOCKWISE : AntennaWrap.COUNTERCLOCKWISE;
    }

    public Angle getCurrentAntennaAzimuth()
    {
        return currentAz.clone();    
    }

    public void setCurrentAntennaAzimuth(Angle azimuth)
    {
        // Null or anything outside -85..445 is rejected; the value is stored in degrees.
        if (azimuth == null || MIN_AZ.compareTo(azimuth) > 0 || MAX_AZ.compareTo(azimuth) < 0)
        {
            throw new IllegalArgumentException("Invalid Antenna Azimuth: " + azimuth);
        }
        currentAz = azimuth.clone().convertTo(ArcUnits.DEGREE);
    }
    
    public void setCurrentAntennaAzimuth(Longitude az, AntennaWrap wrap)
    {
        // Lets a sky longitude plus a wrap choose which of two equivalent antenna azimuths to
        // store.
        setCurrentAntennaAzimuth(toAntennaAzimuth(az, wrap));
    }

    public Angle getCurrentAntennaElevation()
    {
        return currentEl.clone();    
    }

    public void setCurrentAntennaElevation(Angle elevation)
    {
        // Null or anything outside 8..125 is rejected; the value is stored in degrees.
        if (elevation == null || MIN_EL.compareTo(elevation) > 0 || MAX_EL.compareTo(elevation) < 0)
        {
            throw new IllegalArgumentException("Invalid Antenna Elevation: " + elevation);
        }
        currentEl = elevation.clone().convertTo(ArcUnits.DEGREE);
    }
    
    public void setCurrentAntennaElevation(Latitude latitude)
    {
        setCurrentAntennaElevation(latitude.toAngle().convertTo(ArcUnits.DEGREE));
    }

    /**
     * CLOCKWISE lifts azimuths below 85 by 360 (30 becomes 390); COUNTERCLOCKWISE lowers those
     * above 275 by 360 (300 becomes -60); any other wrap or a null azimuth gives null, and a null
     * wrap makes the switch throw NullPointerException.
     */
    public static Angle toAntennaAzimuth(Longitude az, AntennaWrap wrap)
    {
        Angle antennaAz = null;

        if (az != null)
        {
            Angle angle = az.toAngle().convertTo(ArcUnits.DEGREE);
            switch (wrap) 
            {
                case CLOCKWISE:
                    if (angle.compareTo(MAX_AZ_less_360) < 0)
                    {
                        angle.add("360.0");
                    }
                    antennaAz = angle;
                break;
                case COUNTERCLOCKWISE:
                    if (angle.compareTo(MIN_AZ_plus_360) > 0)
                    {
                        angle.subtract("360.0");
                    }
                    antennaAz = angle;
                break;
                default:
                break;
            }
        }
        return antennaAz;
    }

    public static Angle getAzimuthMinimum()
    {
        return MIN_AZ.clone();
    }

    public static Angle getAzimuthMaximum()
    {
        return MAX_AZ.clone();
    }

    public static Angle getAzimuthDefault()
    {
        return new Angle("225.0");
    }
    
    public static Angle getElevationMinimum()
    {
        return MIN_EL.clone();
    }

    public static Angle getElevationMaximum()
    {
        return MAX_EL.clone();
    }
    
    public static Angle getElevationDefault()
    {
        return new Angle("35.0");
    }

    /**
     * The axes slew at the same time, so a candidate's time is the larger of its azimuth and
     * elevation times, measured from the current position.
     */
    private boolean updateMin(TimeDuration currentMin, Angle az, Angle el)
    {
        TimeDuration taz = calcAzMoveTime(currentAz, az);
        TimeDuration tel = calcElMoveTime(currentEl, el);
        
        TimeDuration t = (taz.compareTo(tel) > 0) ? taz : tel ;

        if (currentMin.compareTo(t) > 0) 
        {
            currentMin.set(t);
            return true;
        }

        return false;
    }

    /**
     * These follow from the velocities and accelerations: accelerate-plus-decelerate time is 2v/a
     * (2 × 0.6667 / 1000 ≈ 0.00133), and the distance covered during it is v²/a (0.4444 / 1000 ≈
     * 0.00044).
     */
    private static double TIME_TO_FULL_VEL_AZ = 0.0013333333333333333;  // seconds
    private static double TIME_TO_FULL_VEL_EL = 0.0006666666666666666;  // seconds
    private static double DIST_TO_FULL_VEL_AZ = 0.0004444444444444444;  // degrees
    private static double DIST_TO_FULL_VEL_EL = 0.0001111111111111111;  // degrees

    /*
     * The following compute slew time from distance, and distance from
     * elapsed time, for a motion with constant acceleration and deceleration
     * limited by a maximum velocity.
     */
    private TimeDuration calcAzMoveTime(Angle from, Angle to)
    {
        double telSlewAz;
        // Only the absolute difference matters, so direction does not affect the time.
        double azd = to.toUnits(ArcUnits.DEGREE).subtract(from.toUnits(ArcUnits.DEGREE)).abs().doubleValue();
        if (azd < DIST_TO_FULL_VEL_AZ) // Will never hit full velocity
        {
            // Triangular profile, accelerating over half the distance and decelerating over the
            // rest: 0.0001 degrees takes 2 × √(1e-7) ≈ 0.00063 s.
            telSlewAz = (double) 2 * Math.sqrt(azd / ACC_AZ);
        }
        else // full velocity and some distance before
        {
            // Example: 90 degrees takes 0.00133 + (90 - 0.00044) / 0.6667 ≈ 135 s.
            telSlewAz = TIME_TO_FULL_VEL_AZ + (azd - DIST_TO_FULL_VEL_AZ) / VEL_AZ;
        }

        return new TimeDuration(BigDecimal.valueOf(telSlewAz), TimeUnits.SECOND);
    }

    /**
     * Inverse of calcAzMoveTime, giving the distance covered in a given time; the result is always
     * non-negative, so callers choose the direction.
     */
    private Angle calcAzMoveLength(Angle from, TimeDuration duration)
    {
        double azd;
        double telSlewAz = duration.toUnits(TimeUnits.SECOND).doubleValue();
        if (telSlewAz < TIME_TO_FULL_VEL_AZ) // Will never hit full velocity
        {
            azd = (telSlewAz * telSlewAz * ACC_AZ) / 4;
        }
        else // full velocity and some distance before
        {
            // From t = T + (d - D) / v, d = v·t - v·T + D, which reduces to v·t - D; 135 s gives
            // back about 90 degrees.
            azd = (VEL_AZ * telSlewAz) - DIST_TO_FULL_VEL_AZ;
        }

        return new Angle(String.valueOf(azd), ArcUnits.DEGREE);
    }

    private TimeDuration calcElMoveTime(Angle from, Angle to)
    {
        double telSlewEl;
        double eld = to.toUnits(ArcUnits.DEGREE).subtract(from.toUnits(ArcUnits.DEGREE)).abs().doubleValue();
        if (eld < DIST_TO_FULL_VEL_EL) // Will never hit full velocity
        {
            telSlewEl = (double) 2 * Math.sqrt(eld / ACC_EL);
        }
        else // full velocity and some distance before
        {
            // Example: 30 degrees of elevation takes 0.00067 + (30 - 0.00011) / 0.3333 ≈ 90 s.
            telSlewEl = TIME_TO_FULL_VEL_EL + (eld - DIST_TO_FULL_VEL_EL) / VEL_EL;
        }

        return new TimeDuration(BigDecimal.valueOf(telSlewEl), TimeUnits.SECOND);
    }

    /**
     * Inverse of calcElMoveTime, using the elevation speed and thresholds.
     */
    private Angle calcElMoveLength(Angle from, TimeDuration duration)
    {
        double eld;
        double telSlewEl = duration.toUnits(TimeUnits.SECOND).doubleValue();
        if (telSlewEl < TIME_TO_FULL_VEL_EL) // Will never hit full velocity
        {
            eld = (telSlewEl * telSlewEl * ACC_EL) / 4;
        }
        else // full velocity and some distance before
        {
            eld = (VEL_EL * telSlewEl) - DIST_TO_FULL_VEL_EL;
        }

        return new Angle(String.valueOf(eld), ArcUnits.DEGREE);
    }

    private Angle calcAbortedAzimuth(TimeDuration t, Angle from, Angle to)
    {
        TimeDuration abortMoveTime = calcAzMoveTime(from, to);
        // Compares the full slew time with the allowed time t to decide whether the antenna stops
        // short.
        if (abortMoveTime.compareTo(t) > 0) // X) telescope does not hit requested end point
        {
            if (from.compareTo(to) > 0) // calc movement to decrease azimuth
            {
                // Moving toward a smaller azimuth, so the distance covered in t is subtracted from
                // the start.
                return from.clone().subtract(calcAzMoveLength(from, t));
            } 
            else // calc movement to increase azimuth
            {
                return from.clone().add(calcAzMoveLength(from, t));
            }
        }
        else // Y) telescope would have hit requested azimuth anyway. ignore abort time
        {
            return to;
        }
    }

    private Angle calcAbortedElevation(TimeDuration t, Angle from, Angle to)
    {

        TimeDuration abortMoveTime = calcElMoveTime(from, to);
        // Same test as for azimuth, using elevation speed and thresholds.
        if (abortMoveTime.compareTo(t) > 0) // X) telescope does not hit requested end point
        {
            if (from.compareTo(to) > 0) // calc movement to decrease elevation
            {
                return from.clone().subtract(calcElMoveLength(from, t));
            }
            else // calc movement to increase elevation
            {
                return from.clone().add(calcElMoveLength(from, t));
            }
        }
        else // Y) telescope would have hit requested elevation anyway. ignore abort time
        {
            return to;
        }
    }

    /**
     * Problems collected by moveTo and returned by getErrors; they do not stop the move from being
     * planned.
     */
    public enum Error 
    {
        INVALID_ANTENNA_WRAP_REQUESTED,
        ELEVATION_OUT_OF_RANGE,
        SCAN_END_ELEVATION_OUT_OF_RANGE,
        SCAN_END_AZIMUTH_OUT_OF_RANGE,
        MOVE_NOT_POSSIBLE
    }
}
