package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.DistanceUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.TimeInterval;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A moving position given by a table of positions at increasing times, as
 * an ephemeris service produces them.  Between two entries the position is
 * interpolated linearly; the table holds from its first entry's time up to
 * its last entry's time.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EphemerisTable extends AbsSkyPos {

    @XmlElement(name = "entry")
    private List<EphemerisTableEntry> entries;

    /** An empty table of equatorial J2000 positions. */
    public EphemerisTable() {
        super(CelestialCoordinateSystem.EQUATORIAL, Epoch.J2000);
        entries = new ArrayList<EphemerisTableEntry>();
    }

    @Override
    public void reset() {
        super.reset();
        entries.clear();
    }

    /** Entries must be added in order of time.  Null is refused. */
    public boolean add(EphemerisTableEntry entry) {
        return entry != null && entries.add(entry);
    }

    /** @return a copy of the list; the entries themselves are shared. */
    public List<EphemerisTableEntry> getEntries() {
        return new ArrayList<EphemerisTableEntry>(entries);
    }

    public int size() {
        return entries.size();
    }

    public SkyPositionType getType() {
        return SkyPositionType.EPHEMERIS_TABLE;
    }

    public boolean isMoving() {
        return true;
    }

    /** From the first entry's time to the last one's; empty for an empty table. */
    @Override
    public TimeInterval getValidTime() {
        Date start = entries.isEmpty() ? new Date(0) : entries.get(0).getTime();
        Date end = entries.isEmpty() ? start : entries.get(entries.size() - 1).getTime();
        return new TimeInterval(start, end);
    }

    public Longitude getLongitude(Date time) {
        int e = findEntryBefore(time);
        double from = entries.get(e).getLongitude().toUnits(ArcUnits.DEGREE).doubleValue();
        double to = entries.get(Math.min(e + 1, entries.size() - 1)).getLongitude().toUnits(ArcUnits.DEGREE).doubleValue();
        // go the short way round the circle
        double change = (to - from + 540.0) % 360.0 - 180.0;
        double lon = (from + fraction(e, time) * change + 360.0) % 360.0;
        return new Longitude(BigDecimal.valueOf(lon));
    }

    public Latitude getLatitude(Date time) {
        int e = findEntryBefore(time);
        double from = entries.get(e).getLatitude().toUnits(ArcUnits.DEGREE).doubleValue();
        double to = entries.get(Math.min(e + 1, entries.size() - 1)).getLatitude().toUnits(ArcUnits.DEGREE).doubleValue();
        return new Latitude(BigDecimal.valueOf(from + fraction(e, time) * (to - from)));
    }

    public Distance getDistance(Date time) {
        int e = findEntryBefore(time);
        DistanceUnits au = DistanceUnits.ASTRONOMICAL_UNIT;
        double from = entries.get(e).getDistance().toUnits(au).doubleValue();
        double to = entries.get(Math.min(e + 1, entries.size() - 1)).getDistance().toUnits(au).doubleValue();
        return new Distance(BigDecimal.valueOf(from + fraction(e, time) * (to - from)), au);
    }

    /** Index of the entry at or before the time whose successor is after it, or of the last entry at its own time. */
    private int findEntryBefore(Date time) {
        for (int e = 0; e + 1 < entries.size(); e++) {
            if (!time.before(entries.get(e).getTime()) && time.before(entries.get(e + 1).getTime())) {
                return e;
            }
        }
        int last = entries.size() - 1;
        if (last >= 0 && time.equals(entries.get(last).getTime())) {
            return last;
        }
        throw new IllegalArgumentException("The requested time of " + time +
                                           " is not in the valid range, " + getValidTime() +
                                           ", for this ephemeris table.");
    }

    private double fraction(int e, Date time) {
        long from = entries.get(e).getTime().getTime();
        long to = entries.get(Math.min(e + 1, entries.size() - 1)).getTime().getTime();
        return to == from ? 0.0 : (double) (time.getTime() - from) / (to - from);
    }

    @Override
    public EphemerisTable clone() {
        EphemerisTable clone = (EphemerisTable) super.clone();
        clone.entries = new ArrayList<EphemerisTableEntry>();
        for (EphemerisTableEntry entry : entries) {
            clone.entries.add(entry.clone());
        }
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (super.equals(o) && ((EphemerisTable) o).entries.equals(entries));
    }

    @Override
    public int hashCode() {
        return 37 * super.hashCode() + entries.hashCode();
    }
}
