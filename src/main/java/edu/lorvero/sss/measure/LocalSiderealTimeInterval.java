package edu.lorvero.sss.measure;

/**
 * A span of local sidereal time from one sidereal instant to a later one. Containment and overlap
 * are judged on the 24-hour sidereal clock, so an interval may wrap past 24h and an interval on
 * another day with the same sidereal times is treated alike.
 */
public class LocalSiderealTimeInterval {

    private static final TimeDuration ONE_SIDEREAL_DAY = new TimeDuration("24.0");
    private LocalSiderealTime start;
    private LocalSiderealTime end;

    /**
     * The given objects are stored, not copied.
     */
    public LocalSiderealTimeInterval(LocalSiderealTime from, LocalSiderealTime to) {
        start = from;
        end = to;
    }

    /**
     * Returns true if the other interval lies wholly within this one, endpoints included. An
     * interval of a sidereal day or more contains every other.
     */
    public boolean contains(LocalSiderealTimeInterval other) {
        TimeDuration length = start.siderealTimeUntil(end);
        if (length.compareTo(ONE_SIDEREAL_DAY) >= 0) {
            return true;
        }
        // How far past this start, on the sidereal clock, the other interval ends.
        TimeDuration reach = start.toTimeOfDay().timeUntil(other.start.toTimeOfDay());
        reach.add(other.start.siderealTimeUntil(other.end));
        return reach.compareTo(length) <= 0;
    }

    /**
     * Returns true if the two intervals share at least one sidereal instant, that is, if either
     * holds the other's start.
     */
    public boolean overlaps(LocalSiderealTimeInterval other) {
        return contains(new LocalSiderealTimeInterval(other.start, other.start))
                || other.contains(new LocalSiderealTimeInterval(start, start));
    }

    @Override
    public String toString() {
        return start + " - " + end;
    }
}
