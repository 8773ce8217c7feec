package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An antenna pointing position is different from other SkyPositions
 * because it recognizes the EVLA simulator's azimuth and elevation bounds
 * when in the {@link CelestialCoordinateSystem#HORIZONTAL} coordinate system,
 * which is the default.  In other coordinate systems the latitude ranges
 * from -90 to +90 degrees and the longitude from 0 to 360 degrees.
 */
public class EvlaPointingPosition
    implements Cloneable
{
    @XmlElement
    private Angle latitude;
    @XmlElement
    private Angle longitude;
    private CelestialCoordinateSystem coordSys;


    /**
     * Sets the longitude and latitude to the EVLA default values, so they
     * are legal.
     */
    public EvlaPointingPosition()
    {
        coordSys = CelestialCoordinateSystem.HORIZONTAL;
        longitude = EvlaTelescopeMotionSimulator.getAzimuthDefault();
        latitude = EvlaTelescopeMotionSimulator.getElevationDefault();
    }


    /**
     * In the horizontal coordinate system this is the elevation.
     */
    @XmlTransient
    public Angle getLatitude()
    {
        // Callers get a copy, so changing the returned angle never changes this position.
        return latitude.clone();
    }

    public void setLatitude(Angle newLatitude)
    {
        if (null == newLatitude)
            throw new IllegalArgumentException("You may not set a NULL latitude.");

        // The bounds depend on the current coordinate system, so set the system before the angles.
        if (!latitudeIsValid(newLatitude)) {
            throw new IllegalArgumentException("The " +
                getCoordinateSystem().getNameOfLatitude() + " of " + newLatitude + " is not valid.  " +
                "It must be in the range " + getLatitudeMinimum() + " to " +
                getLatitudeMaximum() + ", inclusive.");
        }

        // A clone is stored, so later changes to the caller's angle do not reach this position.
        latitude = newLatitude.clone();
    }
    
    
    /**
     * In the horizontal coordinate system this is the azimuth.
     */
    @XmlTransient
    public Angle getLongitude()
    {
        return longitude.clone();
    }

    public void setLongitude(Angle newLongitude)
    {
        if (null == newLongitude)
            throw new IllegalArgumentException("You may not set a NULL longitude.");

        if (!longitudeIsValid(newLongitude)) {
            throw new IllegalArgumentException("The " +
                getCoordinateSystem().getNameOfLongitude() + " of " + newLongitude + " is not valid.  " +
                "It must be in the range " + getLongitudeMinimum() + " to " +
                getLongitudeMaximum() + ", inclusive.");
        }
        
        longitude = newLongitude.clone();
    }
    
    
    public CelestialCoordinateSystem getCoordinateSystem()
    {
        return coordSys;
    }

    /**
     * When changing away from the equatorial system, the latitude and
     * longitude are converted into degrees.  Any other conversion has to be
     * done by you.
     */
    @XmlAttribute(required=false)
    public void setCoordinateSystem(CelestialCoordinateSystem newSystem)
    {
        if (null == newSystem)
            throw new IllegalArgumentException("You may not set a NULL " +
                "coordinate system.");
        
        // Setting the current system again changes nothing, not even the units.
        if (!coordSys.equals(newSystem)) {
            // The decision to convert depends on the old system, so it is taken before coordSys is
            // replaced.
            boolean convert =
                coordSys.equals(CelestialCoordinateSystem.EQUATORIAL);

            coordSys = newSystem;
            
            // Existing angles are not checked against the new system's bounds; call
            // latitudeIsValid() and longitudeIsValid() afterwards if that matters.
            if (convert) {
                latitude.convertTo(ArcUnits.DEGREE);
                longitude.convertTo(ArcUnits.DEGREE);
            }
        }
    }

    
    /**
     * returns the latitude as a degrees minutes seconds string
     * ({@link Angle#toStringDms()}) in the equatorial system, converted to
     * degrees in the horizontal system, and otherwise depending on its units.
     */
    @XmlTransient
    public String getLatitudeText()
    {
        String answer;
        
        if (coordSys.equals(CelestialCoordinateSystem.EQUATORIAL)) {
            answer = latitude.toStringDms();
        } else if (coordSys.equals(CelestialCoordinateSystem.HORIZONTAL)) {
            answer = latitude.convertTo(ArcUnits.DEGREE).toString();
        } else {
            ArcUnits units = latitude.getUnits();
            // In the other systems, only arc-second or second units are shown in sexagesimal form.
            if (units.equals(ArcUnits.ARC_SECOND) ||
                units.equals(ArcUnits.SECOND)) {
                answer = latitude.toStringDms();
            } else {
                answer = latitude.toString();
            } 
        }
        
        return answer;
    }


    /**
     * returns the longitude as an hours minutes seconds string
     * ({@link Angle#toStringHms()}) in the equatorial system, converted to
     * degrees in the horizontal system, and otherwise depending on its units.
     */
    @XmlTransient
    public String getLongitudeText()
    {
        String answer;
        
        if (coordSys.equals(CelestialCoordinateSystem.EQUATORIAL)) {
            answer = longitude.toStringHms();
        } else if (coordSys.equals(CelestialCoordinateSystem.HORIZONTAL)) {
            answer = longitude.convertTo(ArcUnits.DEGREE).toString();
        } else {
            ArcUnits units = longitude.getUnits();
            if (units.equals(ArcUnits.ARC_SECOND) ||
                units.equals(ArcUnits.SECOND)) {
                answer = longitude.toStringHms();
            } else {
                answer = longitude.toString();
            }
        }
        
        return answer;
    }
    
    
    /**
     * A single parser is shared by every instance; its result is taken right after each set.
     */
    private static final Latitude LAT_PARSER = new Latitude();
    
    /**
     * @param text a latitude string
     */
    public void setLatitude(String text)
    {
        // In the horizontal system the text is first parsed into the current angle. If that fails,
        // it is read as a latitude and converted to degrees. Unlike setLatitude(Angle), the text
        // path does not check bounds.
        if (coordSys.equals(CelestialCoordinateSystem.HORIZONTAL)) {
            try {
                this.latitude.set(text);
            } catch (IllegalArgumentException ex) {
                LAT_PARSER.set(text);
                this.latitude =
                    LAT_PARSER.toAngle().convertTo(ArcUnits.DEGREE);
            }
        } else {
            LAT_PARSER.set(text);
            // Outside the horizontal system, the angle keeps whatever units the parser produced.
            this.latitude = LAT_PARSER.toAngle();
        }
    }


    private static final Longitude LON_PARSER = new Longitude();
    
    /**
     * @param text a longitude string
     */
    public void setLongitude(String text)
    {
        if (coordSys.equals(CelestialCoordinateSystem.HORIZONTAL)) {
            try {
                this.longitude.set(text);
            } catch (IllegalArgumentException ex) {
                LON_PARSER.set(text);
                this.longitude =
                    LON_PARSER.toAngle().convertTo(ArcUnits.DEGREE);
            }
        } else {
            LON_PARSER.set(text);
            this.longitude = LON_PARSER.toAngle();
        }
    }
    
    
    /**
     * @param a a possible latitude
     * @return true if a is within allowed bounds
     */
    private boolean latitudeIsValid(Angle a)
    {
        // Both bounds are inclusive.
        return a.compareTo(getLatMin()) >= 0 &&
               a.compareTo(getLatMax()) <= 0;
    }


    /**
     * @param a a possible longitude
     * @return true if a is within allowed bounds
     */
    private boolean longitudeIsValid(Angle a)
    {
        return a.compareTo(getLonMin()) >= 0 &&
               a.compareTo(getLonMax()) <= 0;
    }
    
    
    /**
     * @return true if the current latitude value is valid.
     */
    public boolean latitudeIsValid()
    {
        return latitudeIsValid(this.latitude);
    }


    /**
     * @return true if the current longitude value is valid.
     */
    public boolean longitudeIsValid()
    {
        return longitudeIsValid(this.longitude);
    }
    
    
    //
    // Bounds for latitude and longitude; only clones of these are handed
    // out, so nobody outside can edit them.
    //
    private static final Angle LAT_MIN = new Angle("-90.0");
    private static final Angle LAT_MAX = new Angle("+90.0");
    /**
     * The simulator bounds are read once, when the class loads.
     */
    private static final Angle EL_MIN =
        EvlaTelescopeMotionSimulator.getElevationMinimum();
    private static final Angle EL_MAX =
        EvlaTelescopeMotionSimulator.getElevationMaximum();
    private static final Angle LON_MIN = new Angle("0.0");
    private static final Angle LON_MAX = new Angle("360.0");
    private static final Angle AZ_MIN =
        EvlaTelescopeMotionSimulator.getAzimuthMinimum();
    private static final Angle AZ_MAX =
        EvlaTelescopeMotionSimulator.getAzimuthMaximum();

    
    /**
     * @return either the EL max or the LAT max, depending on which coord
     * system is in use
     */
    private Angle getLatMax()
    {
        return coordSys.equals(CelestialCoordinateSystem.HORIZONTAL) ?
            EL_MAX : LAT_MAX;
    }


    /**
     * @return either the EL min or the LAT min, depending on which coord
     * system is in use
     */
    private Angle getLatMin()
    {
        return coordSys.equals(CelestialCoordinateSystem.HORIZONTAL) ?
            EL_MIN : LAT_MIN;
    }
    
    
    /**
     * @return either the AZ max or the LON max, depending on which coord
     * system is in use
     */
    private Angle getLonMax()
    {
        return coordSys.equals(CelestialCoordinateSystem.HORIZONTAL) ?
            AZ_MAX : LON_MAX;
    }


    /**
     * @return either the AZ min or the LON min, depending on which coord
     * system is in use
     */
    private Angle getLonMin()
    {
        return coordSys.equals(CelestialCoordinateSystem.HORIZONTAL) ?
            AZ_MIN : LON_MIN;
    }
    
    

    /**
     * @return the elevation or latitude upper bound (inclusive) for the
     * current sky position.
     */
    public Angle getLatitudeMaximum()
    {
        return getLatMax().clone();
    }

    
    /**
     * @return the elevation or latitude lower bound (inclusive) for the
     * current sky position.
     */
    public Angle getLatitudeMinimum()
    {
        return getLatMin().clone();
    }


    /**
     * @return the azimuth or longitude upper bound (inclusive) for the
     * current sky position.
     */
    public Angle getLongitudeMaximum()
    {
        return getLonMax().clone();
    }
    

    /**
     * @return the azimuth or longitude lower bound (inclusive) for the
     * current sky position.
     */
    public Angle getLongitudeMinimum()
    {
        return getLonMin().clone();
    }
    

    public SkyPosition toSkyPosition()
    {
        // Use J2000 as the epoch.
        SimpleSkyPosition skyPos =
            new SimpleSkyPosition(coordSys, Epoch.J2000);
        // The epoch is always J2000, whatever coordinate system is in use.
        skyPos.setLatitude(new Latitude(latitude));
        skyPos.setLongitude(new Longitude(longitude));
        return skyPos;
    }

    
    @Override
    public EvlaPointingPosition clone()
    {
        EvlaPointingPosition clone = null;
        
        try {
            clone = (EvlaPointingPosition)super.clone();
            
            // The angles are mutable, so the clone gets its own copies instead of sharing them
            // with the original.
            clone.latitude = latitude.clone();
            clone.longitude = longitude.clone();
            
        } catch (Exception ex) {
            // Since the class implements Cloneable, super.clone does not throw here; any exception
            // is wrapped as unchecked.
            throw new RuntimeException(ex);
        }
        
        return clone;
    }
    
    
    /**
     * @param o is an object you are comparing to this object.
     * @return true if they are the same
     */
    @Override
    public boolean equals (Object o)
    {
        // pretty obvious check
        if (o == this)
            return true;

        if (null == o) return false;
        
        // if your class is different from this class, then you're
        // NOT EQUAL
        if (!o.getClass().equals(this.getClass())) return false;
        
        // the elements of the arguments have to be equal.
        EvlaPointingPosition other = (EvlaPointingPosition)o;
        return
            other.coordSys.equals(coordSys) &&
            other.latitude.equals(latitude) &&
            other.longitude.equals(longitude);
    }
        
    
    @Override
    public int hashCode()
    {
        // The hash uses the same three fields as equals. Because the setters change them, the hash
        // changes too, so don't mutate a position while it sits in a hash-based collection.
        int result = 17;
        
        result = 37 * result + coordSys.hashCode();
        result = 37 * result + latitude.hashCode();
        result = 37 * result + longitude.hashCode();
        
        return result;
    }
}
