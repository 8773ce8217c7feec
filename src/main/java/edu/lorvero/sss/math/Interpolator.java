package edu.lorvero.sss.math;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Computes values between known points. Each x value holds at most one point; the domain runs
 * from the smallest to the largest x.
 */
public interface Interpolator {

	/**
	 * Returns the interpolated value at x.
	 * @throws IllegalArgumentException if x is outside the domain.
	 */
	double getValueFor( double x );

	/** Adds the points; each replaces a point held with the same x. */
	void setPoints( List<? extends Point2D> points );

	/** Adds the point and returns the one it replaced, or null. */
	Point2D addPoint( Point2D newPoint );

	/** Removes and returns the point at the x value, or null if there is none. */
	Point2D removePoint( double xValue );

	void clear();

	int size();

	/** Returns copies of the points, sorted by x. */
	List<Point2D> getPoints();

	RealInterval getDomain();
}
