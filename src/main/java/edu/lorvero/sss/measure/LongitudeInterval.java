/*
 * Models an arc of longitude from a start to an end point, where a start greater than the end
 * means the arc wraps past zero. Text converts both ways through toString and parse, with " - " as
 * the default separator and each endpoint handled by Longitude.parse. Length, center, containment
 * and splitting all work from the two endpoints and add a full circle when the arc wraps. The
 * setters keep the given Longitude objects as they are, while clone copies both endpoints.
 */
package edu.lorvero.sss.measure;

import java.math.BigDecimal;

public class LongitudeInterval implements Cloneable {

    private Longitude start;
    private Longitude end;

    /**
     * Begins with a new Longitude as start and an end set to a full circle.
     */
    public LongitudeInterval() {
        start = new Longitude();
        end = new Longitude();
        end.setToFullCircle();
    }

    public LongitudeInterval(Longitude from, Longitude to) {
        setInterval(from, to);
    }

    /**
     * Changes the current endpoint objects in place, so any reference taken earlier from getStart
     * or getEnd sees the reset values.
     */
    public void reset() {
        start.reset();
        end.setToFullCircle();
    }

    public void set(Longitude from, Longitude to) {
        setInterval(from, to);
    }

    private void setInterval(Longitude startLon, Longitude endLon) {
        if ((startLon == null) || (endLon == null)) {
            throw new IllegalArgumentException(
                    "Cannot configure LongitudeInterval with null Longitude.");
        }
        start = startLon;
        end = endLon;
    }

    /**
     * Null or empty text restores the defaults. Other text must hold exactly two endpoints split
     * by " - ", and any parse error is thrown to the caller unchanged.
     */
    public void set(String intervalText) {
        if ((intervalText == null) || (intervalText.equals(""))) {
            reset();
        } else {
            try {
                parseInterval(intervalText, " - ");
            } catch (IllegalArgumentException ex) {
                throw ex;
            }
        }
    }

    public void switchEndpoints() {
        Longitude temp = start;
        start = end;
        end = temp;

    }

    /**
     * Swaps the endpoints on a copy, so the result runs from end back to start and this interval
     * is not changed.
     */
    public LongitudeInterval toComplement() {
        LongitudeInterval result = clone();
        result.switchEndpoints();
        return result;
    }

    /**
     * Inside the arc the point is cloned into both pieces, giving [start, p) and [p, end). A point
     * of zero turns the first end into a full circle, and a point at full circle turns the second
     * start into zero. A point outside the arc gives this arc back, sharing its endpoint objects,
     * plus an empty p..p piece.
     */
    public LongitudeInterval[] split(Longitude pointOfSplit) {
        LongitudeInterval[] result = new LongitudeInterval[2];
        result[0] = new LongitudeInterval();
        result[1] = new LongitudeInterval();
        if (contains(pointOfSplit)) {
            result[0].set(start, pointOfSplit.clone());
            result[1].set(pointOfSplit.clone(), end);
            BigDecimal splitVal = pointOfSplit.getValue();
            if (splitVal.compareTo(BigDecimal.ZERO) == 0) {
                result[0].end.setToFullCircle();
            } else if (splitVal.compareTo(pointOfSplit.getUnits().toFullCircle()) == 0) {
                result[1].start.set("0.0", result[1].start.getUnits());
            }
        } else {
            result[0].set(start, end);
            result[1].set(pointOfSplit.clone(), pointOfSplit.clone());
        }
        return result;
    }

    public Longitude getStart() {
        return start;
    }

    public Longitude getEnd() {
        return end;
    }

    /**
     * Moves a copy of start forward by half of getLength.
     */
    public Longitude getCenter() {
        Longitude center = start.clone();
        Angle halfLength = getLength().divideBy("2.0");
        return center.add(halfLength);
    }

    /**
     * The clone stops the add on the next lines from changing the stored end. For 350 to 10
     * degrees the end becomes 370, and 370 - 350 gives 20. Equal endpoints give zero.
     */
    public Angle getLength() {
        Angle endPoint = end.getAngle().clone();
        Angle startPoint = start.getAngle();
        if (endPoint.compareTo(startPoint) < 0) {
            endPoint.add(endPoint.getUnits().toFullCircle());
        }
        return endPoint.subtract(startPoint);
    }

    /**
     * The range is half-open, [start, end). When it wraps, for example 300 to 60, it holds 300 and
     * 10 but not 60. Equal endpoints hold nothing.
     */
    public boolean contains(Longitude longitude) {
        boolean result;
        int startComparedToEnd = start.compareTo(end);
        if (startComparedToEnd < 0) {
            result = (start.compareTo(longitude) <= 0) && (longitude.compareTo(end) < 0);
        } else if (startComparedToEnd > 0) {
            result = (start.compareTo(longitude) <= 0) || (longitude.compareTo(end) < 0);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public String toString() {
        return toString(" - ");
    }

    public String toString(String endPointSeparator) {
        StringBuilder buff = new StringBuilder();
        buff.append(start.toString());
        buff.append(endPointSeparator);
        buff.append(end.toString());
        return buff.toString();
    }

    public static LongitudeInterval parse(String intervalText) {
        return parse(intervalText, " - ");
    }

    public static LongitudeInterval parse(String intervalText, String endPointSeparator) {
        LongitudeInterval newInterval = new LongitudeInterval();
        if ((intervalText != null) && (!intervalText.equals(""))) {
            try {
                newInterval.parseInterval(intervalText, endPointSeparator);
            } catch (IllegalArgumentException ex) {
                throw ex;
            }
        }
        return newInterval;
    }

    private void parseInterval(String intervalText, String endPointSeparator) {
        // The separator is read as a regex. A limit of -1 keeps trailing empty pieces, so text
        // with a missing endpoint still splits into two and then fails in Longitude.parse.
        String[] endPoints = intervalText.split(endPointSeparator, -1);
        if (endPoints.length == 2) {
            setInterval(Longitude.parse(endPoints[0]), Longitude.parse(endPoints[1]));
        } else {
            throw new IllegalArgumentException("Could not parse " + intervalText
                    + " using " + endPointSeparator
                    + ".  Found " + endPoints.length
                    + " endpoints. There should be 2.");
        }
    }

    @SuppressWarnings("CloneDeclaresCloneNotSupported")
    @Override
    public LongitudeInterval clone() {
        // Copies both endpoints so that changes to the clone do not reach this instance.
        LongitudeInterval clone = null;
        try {
            clone = (LongitudeInterval) super.clone();
            clone.start = start.clone();
            clone.end = end.clone();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return clone;
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance is never equal to one of this
        // class.
        if (!o.getClass().equals(getClass())) {
            return false;
        }
        LongitudeInterval otherTime = (LongitudeInterval) o;
        return (otherTime.start.equals(start) && otherTime.end.equals(end));
    }

    @Override
    public int hashCode() {
        // Builds the hash from the same two endpoints that equals compares.
        int result = 17;
        result = 37 * result + start.hashCode();
        result = 37 * result + end.hashCode();
        return result;
    }
}
