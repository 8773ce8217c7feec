/*
 * Keeps a list of PolynomialPosition entries and answers each SkyPosition query by finding the
 * first entry valid for the requested time, or for the current time when no time is given. When no
 * entry matches, a default SimpleSkyPosition answers instead. The coordinate system, epoch and
 * origin setters store nothing themselves; they push the value into the entries present at that
 * moment. isWellFormed checks a sorted copy for gaps and overlaps, while sort() reorders the
 * stored list in place. Cloning deep-copies the entries, and equals and hashCode depend only on
 * the list, including its order.
 */
package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.geom.SphericalPosition;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.Longitude;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A SkyPosition backed by a series of {@link PolynomialPosition}s, each
 * tied to a particular {@link ValidTime}.
 * This requires that any single moment can be in only one of the positions
 * listed.
 */
@XmlRootElement
public class PolynomialPositionTable 
extends IdentifiableSkyPosition
{
    /**
     * Starts empty in the constructor. Order matters because get(Date) returns the first matching
     * entry and equals compares entries position by position.
     */
    @XmlElement(name="polynomialPosition")
    private List<PolynomialPosition> entries;

    public PolynomialPositionTable() {
        super();
        initialize();
        entries = new ArrayList<PolynomialPosition>();
    }

    // This is currently a no-op.
    private void initialize() {}

    public void reset() {
        initialize();
        entries.clear();
    }

    /**
     * With two or more entries the table counts as moving even if each entry is fixed. With
     * exactly one entry, that entry decides.
     */
    @Override
    public boolean isMoving() {
        int entryCount = entries.size();
        if (entryCount == 0) {
            return false;
        }
        if (entryCount > 1) {
            return true;
        }
        return entries.get(0).isMoving();
    }

    // This represents the whole of the entries, so there is no storage of any
    // of these settings, save for that in the entries.
    @XmlTransient
    public void setCoordinateSystem(CelestialCoordinateSystem newSystem) {
        // A null value is ignored. Entries added later keep their own settings, because the table
        // stores no copy of this value.
        if (newSystem != null) {
            for (PolynomialPosition entry : entries) {
                entry.setCoordinateSystem(newSystem);
            }
        }
    }

    @XmlTransient
    public void setEpoch(Epoch newEpoch) {
        if (newEpoch != null) {
            for (PolynomialPosition entry : entries) {
                entry.setEpoch(newEpoch);
            }
        }
    }

    @XmlTransient
    public void setOriginOfInformation(String newOrigin) {
        if (newOrigin != null) {
            for (PolynomialPosition entry : entries) {
                entry.setOriginOfInformation(newOrigin);
            }
        }
    }

    public boolean add(PolynomialPosition newPosition) {
        // Null is refused with false; duplicates are accepted and appended.
        return newPosition == null ? false : entries.add(newPosition);
    }

    public boolean remove(PolynomialPosition unwantedPosition) {
        // Only the first equal entry is removed, as with List.remove(Object).
        return unwantedPosition == null ? false : entries.remove(unwantedPosition);
    }

    /**
     * An out-of-range index throws IndexOutOfBoundsException.
     */
    public PolynomialPosition remove(int index) {
        return entries.remove(index);
    }

    public PolynomialPosition set(int index, PolynomialPosition replacement) {
        // A null replacement leaves the list unchanged and returns null without checking the
        // index. Otherwise the displaced entry is returned, and the index must be in range.
        PolynomialPosition priorEntry = null;
        if (replacement != null) {
            priorEntry = entries.get(index);
            entries.set(index, replacement);
        }
        return priorEntry;
    }

    public PolynomialPosition get(int index) {
        return entries.get(index);
    }

    /**
     * The scan runs in list order, so where entries overlap the earlier one wins. Returns null
     * when no entry covers the time.
     */
    public PolynomialPosition get(Date time) {
        for (PolynomialPosition entry : entries) {
            if (entry.isValidFor(time)) {
                return entry;
            }
        }
        return null;
    }

    public List<PolynomialPosition> getEntries() {
        // This is a new list, so adding to or removing from it leaves the table alone; the entries
        // themselves are the same objects.
        return new ArrayList<PolynomialPosition>(entries);
    }

    public int size() { return entries.size(); }

    public boolean isValidFor(Date time) {
        for (PolynomialPosition entry : entries) {
            if (entry.isValidFor(time)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine if the entries in this table are just like entries in a
     * table should be.  That is, they don't overlap and there are no
     * edge cases with "missing" values.
     * @return true if the entries, once sorted, are contiguous, false otherwise.
     */
    public boolean isWellFormed() {
        // The copy is sorted so the stored order is untouched. With zero or one entry the loop
        // never runs and the result is true. For sorted A, B, C the pairs checked are C with B,
        // then B with A.
        ArrayList<PolynomialPosition> tempList = new ArrayList<PolynomialPosition>(entries);
        Collections.sort(tempList);
        for (int e = tempList.size()-1; e > 0; --e) {
            PolynomialPosition later = tempList.get(e);
            PolynomialPosition earlier = tempList.get(e - 1);
            if (!later.getValidTime().isContiguousWith(earlier.getValidTime())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sort the entries in the list using their natural order.
     * This does NOT fill any gaps or remove overlaps.
     */
    public void sort() {
        Collections.sort(entries);
    }

    public void sort(Comparator<PolynomialPosition> comparator) {
        Collections.sort(entries, comparator);
    }

    /**
     * Returns a new default SimpleSkyPosition when no entry covers the time, so the getters below
     * never dereference null.
     */
    private SkyPosition getNonNullPosition(Date time) {
        SkyPosition position = get(time);
        if (position == null) {
            position = new SimpleSkyPosition();
        }
        return position;
    }

    @Override
    public SkyPositionType getType() {
        return SkyPositionType.POLYNOMIAL_TABLE;
    }

    @Override
    public CelestialCoordinateSystem getCoordinateSystem() {
        // Results depend on the moment of the call, since the current time picks the entry.
        return getNonNullPosition(new Date()).getCoordinateSystem();
    }

    @Override
    public Epoch getEpoch() {
        return getNonNullPosition(new Date()).getEpoch();
    }

    @Override
    public String getOriginOfInformation() {
        return getNonNullPosition(new Date()).getOriginOfInformation();
    }

    @Override
    public Longitude getLongitude() {
        return getLongitude(new Date());
    }

    @Override
    public Latitude getLatitude() {
        return getLatitude(new Date());
    }

    @Override
    public Distance getDistance() {
        return getDistance(new Date());
    }

    @Override
    public Longitude getLongitude(Date time) {
        return getNonNullPosition(time).getLongitude(time);
    }

    @Override
    public Latitude getLatitude(Date time) {
        return getNonNullPosition(time).getLatitude(time);
    }

    @Override
    public Distance getDistance(Date time) {
        return getNonNullPosition(time).getDistance(time);
    }

    @Override
    public Longitude getLongitudeUncertainty() {
        return getNonNullPosition(new Date()).getLongitudeUncertainty();
    }

    @Override
    public Latitude getLatitudeUncertainty() {
        return getNonNullPosition(new Date()).getLatitudeUncertainty();
    }

    @Override
    public Distance getDistanceUncertainty() {
        return getNonNullPosition(new Date()).getDistanceUncertainty();
    }

    @Override
    public Angle getAngularSeparation(SphericalPosition other) {
        return getAngularSeparation(other, new Date());
    }

    @Override
    public Angle getAngularSeparation(SphericalPosition other, Date time) {
        return getNonNullPosition(time).getAngularSeparation(other, time);
    }

    @Override
    public SkyPosition toPosition(
        CelestialCoordinateSystem system,
        Epoch epoch,
        EarthPosition observer,
        LocalSiderealTime lst)
    throws CoordinateConversionException {
        return toPosition(system, epoch, observer, lst, AbsSkyPos.DEFAULT_CONVERTER);
    }

    @Override
    public SkyPosition toPosition(CelestialCoordinateSystem system,
        Epoch epoch,
        EarthPosition observer,
        LocalSiderealTime lst,
        CelestialCoordinateConverter converter)
    throws CoordinateConversionException {
        // The converter receives the whole table, not just the entry for one time.
        return converter.createFrom(this, system, epoch, observer, lst);
    }

    @Override
    public PolynomialPositionTable clone() {
        PolynomialPositionTable clone = null;
        try {
            // The shallow copy from super.clone would share the entries list, so a fresh list of
            // cloned entries replaces it.
            clone = (PolynomialPositionTable)super.clone();
            clone.entries = new ArrayList<PolynomialPosition>();
            for (PolynomialPosition thisEntry : entries) {
                clone.entries.add(thisEntry.clonePosition());
            }
            return clone;
        }
        catch (Exception ex) {
            // Any failure while cloning is rethrown unchecked, so callers need no catch.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass never equals a plain table.
        if (!o.getClass().equals(getClass())) {
            return false;
        }
        PolynomialPositionTable other = (PolynomialPositionTable)o;
        // Same entries in a different order are not equal, so calling sort() can change the
        // result.
        return this.entries.equals(other.entries);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Hashes the same list that equals compares, so the two stay consistent.
        result = 37 * result + entries.hashCode();
        return result;
    }

}
