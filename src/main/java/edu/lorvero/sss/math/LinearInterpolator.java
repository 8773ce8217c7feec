package edu.lorvero.sss.math;

import java.awt.geom.Point2D;

/**
 * Interpolates along the straight lines between neighbouring points.
 */
public class LinearInterpolator extends AbsInterp {

	@Override
	void runAlgorithm() {
		// Nothing to prepare: each value is read straight from the two neighbouring points.
	}

	@Override
	double getComputedValueFor( double x ) {
		int last = this.size() - 1;
		int i = 0;
		while( i < last - 1 && x > this.getPoint( i + 1 ).getX() ) {
			i++;
		}
		Point2D p1 = this.getPoint( i );
		if( i == last ) {
			return p1.getY();
		}
		Point2D p2 = this.getPoint( i + 1 );
		return p1.getY() + (p2.getY() - p1.getY()) * (x - p1.getX()) / (p2.getX() - p1.getX());
	}

	/**
	 * Returns the mean of the interpolated curve between x1 and x2, given in either order. The
	 * range is first cut to the domain; a range of no width gives the value at its point.
	 * For points (0,0) and (10,10), the average over 2 to 6 is 4.
	 */
	public double getWeightedAverageOver( double x1, double x2 ) {
		double low = this.getPoint( 0 ).getX();
		double high = this.getPoint( this.size() - 1 ).getX();
		double a = Math.max( low, Math.min( Math.min( x1, x2 ), high ) );
		double b = Math.max( low, Math.min( Math.max( x1, x2 ), high ) );
		if( a == b ) {
			return this.getValueFor( a );
		}
		double area = 0.0;
		for( int i = 0; i < this.size() - 1; i++ ) {
			double left = Math.max( a, this.getPoint( i ).getX() );
			double right = Math.min( b, this.getPoint( i + 1 ).getX() );
			if( right > left ) {
				area += (this.getValueFor( left ) + this.getValueFor( right )) / 2.0 * (right - left);
			}
		}
		return area / (b - a);
	}
}
