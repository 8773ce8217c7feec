package edu.lorvero.sss.math;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * AbsInterp is a base class for all implementations of the Interpolator interface. It handles the job of
 * recompute as need and general bookkeeping tasks. In addition, it provides convenience methods.<br>
 * <br>
 * This is an abstract class. To be usable, derived classes must implement the methods runAlgorithm()
 * and getComputedValueFor(). The runAlgorithm() method is where the code for a particular algorithm is implemented. The
 * getComputedValueFor() method is where the value calculation is performed.<br>
 * <br>
 * WARNING: All derived classes should use the compute() method instead of runAlgorithm() to do the initial computation
 * of an algorithm!
 */
abstract class AbsInterp implements Interpolator {

	/**
	 * Kept sorted by x, with at most one point per x value. Subclasses read it by index through
	 * getPoint, so indexes follow that order.
	 */
	private List<Point2D> sequence = new ArrayList<Point2D>();
	private Comparator<Point2D> pointComparator = new PointComparator();
	/**
	 * Starts true so the first getValueFor runs the algorithm. Every change to the points sets it
	 * back to true.
	 */
	private boolean recompute = true;

	/**
	 * This is where the specific algorithm gets implemented. The derived class may use the convenience method
	 * getPoint(int) to get the points provided by the user.<br>
	 * <br>
	 * NOTE: This is a convenience method. Users of derived classes should use compute().
	 */
	abstract void runAlgorithm();

	/**
	 * This method contains the specific code used for calculating the interpolated value for the specified x value.<br>
	 * <br>
	 * NOTE: This is a convenience method. Users of derived classes should use getValueFor().
	 */
	abstract double getComputedValueFor( double x );

	/**
	 * Use this to initially perform the calculation. This allows the base class to also do some general bookkeeping at
	 * the end of the calculation.
	 */
	final void compute() {
		this.runAlgorithm();
		this.recompute = false;
	}

	@Override
	public double getValueFor( double x ) {
		// Checked before any computation, so an empty interpolator throws here instead of running
		// the algorithm with no points.
		this.assertInDomain( x );
		if( this.recompute ) {
			this.compute();
		}
		return this.getComputedValueFor( x );
	}

	@Override
	public void setPoints( List<? extends Point2D> points ) {
		// Points already held are kept. A new point replaces only an old one with the same x.
		for( Point2D newPoint : points ) {
			this.addPointWithoutSorting( newPoint );
		}
		this.sortPoints();
		this.recompute = true;
	}

	@Override
	public Point2D addPoint( Point2D newPoint ) {
		Point2D unwantedPoint = this.addPointWithoutSorting( newPoint );
		this.sortPoints();
		this.recompute = true;
		return unwantedPoint;
	}

	private Point2D addPointWithoutSorting( Point2D newPoint ) {
		// Removing the old point first keeps x values unique, so the divided-difference
		// denominators can never be zero.
		Point2D unwantedPoint = this.removePoint( newPoint.getX() );
		// Stored as a clone so later changes to the caller's point cannot disturb the sort order.
		this.sequence.add( (Point2D)newPoint.clone() );
		return unwantedPoint;
	}

	@Override
	public Point2D removePoint( double xValue ) {
		Point2D unwantedPoint = null;
		for( Point2D point : this.sequence ) {
			// This is an exact double comparison, so 0.0 matches -0.0 and NaN never matches.
			if( point.getX() == xValue ) {
				unwantedPoint = point;
				this.sequence.remove( unwantedPoint );
				this.recompute = true;
				// The loop must end right after the removal, because the list has just changed
				// under its iterator. Removing one element leaves the others sorted.
				break;
			}
		}
		return unwantedPoint;
	}

	/**
	 * Convenience method.
	 */
	Point2D getPoint( int index ) {
		return this.sequence.get( index );
	}

	@Override
	public void clear() {
		this.sequence.clear();
		this.recompute = true;
	}

	@Override
	public int size() {
		return this.sequence.size();
	}

	@Override
	public List<Point2D> getPoints() {
		ArrayList<Point2D> copies = new ArrayList<Point2D>();
		for( Point2D original : this.sequence ) {
			copies.add( (Point2D)original.clone() );
		}
		return copies;
	}

	@Override
	public RealInterval getDomain() {
		// This relies on the list being sorted, so the first and last points hold the smallest and
		// largest x.
		if( this.sequence.size() > 0 ) {
			return new RealInterval( RealInterval.IntervalType.CLOSED, this.sequence.get( 0 ).getX(),
					this.sequence.get( this.sequence.size() - 1 ).getX() );
		}
		// An open interval whose ends are equal contains no value, so every lookup fails
		// assertInDomain.
		return new RealInterval( RealInterval.IntervalType.OPEN, 0, 0 );
	}

	void assertInDomain( double x ) {
		RealInterval domain = this.getDomain();
		if( !domain.contains( x ) )
			throw new IllegalArgumentException( "x value of " + x
					+ " is not contained in the domain of this interpolator: " + domain.toString() );
	}

	void sortPoints() {
		Collections.sort( this.sequence, this.pointComparator );
	}

	private class PointComparator implements Comparator<Point2D> {
		@Override
		public int compare( Point2D a, Point2D b ) {
			int comp;
			comp = Double.compare( a.getX(), b.getX() );
			if( comp == 0 ) {
				comp = Double.compare( a.getY(), b.getY() );
			}
			return comp;
		}
	}
}
