/*
 * Holds a fixed sky position: longitude, latitude, distance and an uncertainty for each. The time
 * arguments are ignored, and isMoving is always false. The setters replace null with a fresh
 * default measure, so clone, equals and hashCode can dereference every field without checks.
 * toPolynomialPosition and copy convert between this class and other position types.
 */
package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SimpleSkyPosition extends AbsSkyPos {
    private Longitude longitude;
    private Latitude latitude;
    private Distance distance;
    private Longitude longitudeUncertainty;
    private Latitude latitudeUncertainty;
    private Distance distanceUncertainty;

    public SimpleSkyPosition() {
        // Defaults to equatorial coordinates at epoch J2000.
        this(CelestialCoordinateSystem.EQUATORIAL, Epoch.J2000);
    }

    public SimpleSkyPosition(CelestialCoordinateSystem system, Epoch epoch) {
        super(system, epoch);
        // Each measure starts as its own default instance, so no two fields share an object.
        longitude = new Longitude();
        latitude = new Latitude();
        distance = new Distance();
        longitudeUncertainty = new Longitude();
        latitudeUncertainty = new Latitude();
        distanceUncertainty = new Distance();
    }

    @Override
    public void reset() {
        // Each measure is reset in place, so objects already handed out by the getters see the
        // reset values.
        super.reset();
        longitude.reset();
        latitude.reset();
        distance.reset();
        longitudeUncertainty.reset();
        latitudeUncertainty.reset();
        distanceUncertainty.reset();
    }

    @Override
    public SkyPositionType getType() {
        return SkyPositionType.SIMPLE;
    }

    @Override
    public boolean isMoving() {
        return false;
    }

    public void setLongitude(Longitude newLongitude) {
        // The given object is stored without a copy, so later changes by the caller show through
        // here.
        longitude = newLongitude == null ? new Longitude() : newLongitude;
    }

    @Override
    @XmlElement
    public Longitude getLongitude() {
        return longitude;
    }

    public void setLatitude(Latitude newLatitude) {
        latitude = newLatitude == null ? new Latitude() : newLatitude;
    }

    @Override
    @XmlElement
    public Latitude getLatitude() {
        return latitude;
    }

    public void setDistance(Distance newDistance) {
        distance = newDistance == null ? new Distance() : newDistance;
    }

    @Override
    @XmlElement
    public Distance getDistance() {
        return distance;
    }

    @Override
    public Longitude getLongitude(Date time) {
        // The time is ignored; a fixed position gives the same value at any moment.
        return longitude;
    }

    @Override
    public Latitude getLatitude(Date time) {
        return latitude;
    }

    @Override
    public Distance getDistance(Date time) {
        return distance;
    }

    public void setLongitudeUncertainty(Longitude newUncertainty) {
        longitudeUncertainty = newUncertainty == null ? new Longitude() : newUncertainty;
    }

    @Override
    @XmlElement
    public Longitude getLongitudeUncertainty() {
        return longitudeUncertainty;
    }

    public void setLatitudeUncertainty(Latitude newUncertainty) {
        latitudeUncertainty = newUncertainty == null ? new Latitude() : newUncertainty;
    }

    @Override
    @XmlElement
    public Latitude getLatitudeUncertainty() {
        return latitudeUncertainty;
    }

    public void setDistanceUncertainty(Distance newUncertainty) {
        distanceUncertainty = newUncertainty == null ? new Distance() : newUncertainty;
    }

    @Override
    @XmlElement
    public Distance getDistanceUncertainty() {
        return distanceUncertainty;
    }

    public PolynomialPosition toPolynomialPosition() {
        // Each stored value becomes the time-zero term of the new polynomial, along with the
        // coordinate system, epoch and uncertainties.
        PolynomialPosition pp = new PolynomialPosition();
        pp.setCoordinateSystem(getCoordinateSystem());
        pp.setEpoch(getEpoch());
        pp.setDistanceAtTimeZero(getDistance());
        pp.setLongitudeAtTimeZero(getLongitude());
        pp.setLatitudeAtTimeZero(getLatitude());
        pp.setDistanceUncertainty(getDistanceUncertainty());
        pp.setLongitudeUncertainty(getLongitudeUncertainty());
        pp.setLatitudeUncertainty(getLatitudeUncertainty());
        return pp;
    }

    @Override
    public String toString() {
        // Produces the base text followed by three comma-separated "value+/-uncertainty" pairs, in
        // the order longitude, latitude, distance.
        StringBuilder buff = appendTo(null).append(',');
        buff.append(longitude).append("+/-").append(longitudeUncertainty);
        buff.append(',');
        buff.append(latitude).append("+/-").append(latitudeUncertainty);
        buff.append(',');
        buff.append(distance).append("+/-").append(distanceUncertainty);
        return buff.toString();
    }

    @Override
    public SimpleSkyPosition clone() {
        SimpleSkyPosition clone = null;
        try {
            // super.clone copies field references, so each measure is cloned to keep the copy
            // independent.
            clone = (SimpleSkyPosition)super.clone();
            clone.longitude = this.longitude.clone();
            clone.latitude = this.latitude.clone();
            clone.distance = this.distance.clone();
            clone.longitudeUncertainty = this.longitudeUncertainty.clone();
            clone.latitudeUncertainty = this.latitudeUncertainty.clone();
            clone.distanceUncertainty = this.distanceUncertainty.clone();
            return clone;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static SimpleSkyPosition copy(SkyPosition original, Date time) {
        // Takes a snapshot of the original at the given time. The values are evaluated at that
        // time, the uncertainties come from the timeless getters, and each result is cloned, so
        // none of them may be null.
        SimpleSkyPosition copy = new SimpleSkyPosition();
        copy.setCoordinateSystem(original.getCoordinateSystem());
        copy.setEpoch(original.getEpoch());
        copy.setLatitude(original.getLatitude(time).clone());
        copy.setLongitude(original.getLongitude(time).clone());
        copy.setDistance(original.getDistance(time).clone());
        copy.setLatitudeUncertainty(original.getLatitudeUncertainty().clone());
        copy.setLongitudeUncertainty(original.getLongitudeUncertainty().clone());
        copy.setDistanceUncertainty(original.getDistanceUncertainty().clone());
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!super.equals(o)) {
            return false;
        }
        // The cast assumes super.equals has already returned false for objects that are not of
        // this class.
        SimpleSkyPosition other = (SimpleSkyPosition)o;
        return other.longitude.equals(this.longitude) &&
               other.latitude.equals(this.latitude) &&
               other.distance.equals(this.distance) &&
               other.longitudeUncertainty.equals(this.longitudeUncertainty) &&
               other.latitudeUncertainty.equals(this.latitudeUncertainty) &&
               other.distanceUncertainty.equals(this.distanceUncertainty);
    }

    @Override
    public int hashCode() {
        // Folds in the same six measures that equals compares, each step multiplying by 37 before
        // adding.
        int result = super.hashCode();
        result = 37 * result + longitude.hashCode();
        result = 37 * result + latitude.hashCode();
        result = 37 * result + distance.hashCode();
        result = 37 * result + longitudeUncertainty.hashCode();
        result = 37 * result + latitudeUncertainty.hashCode();
        result = 37 * result + distanceUncertainty.hashCode();
        return result;
    }
}
