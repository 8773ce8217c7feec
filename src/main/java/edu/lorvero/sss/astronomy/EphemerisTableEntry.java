package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.measure.Longitude;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One row of an {@link EphemerisTable}: where a body is at a time, how far
 * away and how fast it moves along the line of sight.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EphemerisTableEntry implements Cloneable {
    private Date time = new Date();
    private Longitude longitude = new Longitude();
    private Latitude latitude = new Latitude();
    private Distance distance = new Distance();
    private LinearVelocity velocity = new LinearVelocity();

    public Date getTime() {
        return time;
    }

    public void setTime(Date newTime) {
        time = newTime;
    }

    public Longitude getLongitude() {
        return longitude;
    }

    public void setLongitude(Longitude newLongitude) {
        longitude = newLongitude;
    }

    public Latitude getLatitude() {
        return latitude;
    }

    public void setLatitude(Latitude newLatitude) {
        latitude = newLatitude;
    }

    public Distance getDistance() {
        return distance;
    }

    public void setDistance(Distance newDistance) {
        distance = newDistance;
    }

    public void setVelocity(LinearVelocity newVelocity) {
        velocity = newVelocity;
    }

    @Override
    public EphemerisTableEntry clone() {
        try {
            EphemerisTableEntry clone = (EphemerisTableEntry) super.clone();
            clone.time = (Date) time.clone();
            clone.longitude = longitude.clone();
            clone.latitude = latitude.clone();
            clone.distance = distance.clone();
            clone.velocity = velocity.clone();
            return clone;
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || !o.getClass().equals(getClass())) {
            return false;
        }
        EphemerisTableEntry other = (EphemerisTableEntry) o;
        return other.time.equals(time) && other.longitude.equals(longitude) &&
               other.latitude.equals(latitude) && other.distance.equals(distance) &&
               other.velocity.equals(velocity);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + time.hashCode();
        result = 37 * result + longitude.hashCode();
        result = 37 * result + latitude.hashCode();
        result = 37 * result + distance.hashCode();
        result = 37 * result + velocity.hashCode();
        return result;
    }
}
