package edu.lorvero.sss.math;

import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * This class uses Newton Divided Difference to calculate interpolated values.
 * <br><br>
 * Warning: High-order/lots-of-points versions of this algorithm are most likely <b>terribly</b> inefficient with
 * processor and memory.
 */
public class NewtonDividedDifference extends AbsInterp {

	private static final MathContext MC = new MathContext( 100, RoundingMode.HALF_UP );


	private List<BigDecimal> coefficients = new ArrayList<BigDecimal>();
	private List<BigDecimal> xValues = new ArrayList<BigDecimal>();


	@Override
	double getComputedValueFor( double x ) {
		BigDecimal X = new BigDecimal( Double.toString( x ), MC );
		int n = this.size() - 1;
		BigDecimal polynomial = BigDecimal.ZERO;
		// Evaluates c0 + c1(x-x0) + c2(x-x0)(x-x1) + ... term by term. With coefficients 1, 2, 1
		// over x values 0, 1, 2, x=2 gives 1 + 4 + 2 = 7.
		for( int i = 0; i <= n; i++ ) {
			BigDecimal term = this.coefficients.get( i );
			for( int j = 0; j < i; j++ ) {
				BigDecimal diff = X.subtract( this.xValues.get( j ) ); // (x - x_j)
				term = term.multiply( diff );
			}
			polynomial = polynomial.add( term );
		}

		return polynomial.doubleValue();
	}


	// PRIVATE/PROTECTED SUPPORT

	@Override
	void runAlgorithm() {
		this.coefficients.clear();
		this.xValues.clear();

		int n = this.size() - 1;
		// Q[i][j] holds the divided difference over points i-j through i, and the diagonal Q[c][c]
		// holds the Newton coefficients. Example for (0,1), (1,3), (2,7): Q[1][1]=2, Q[2][1]=4 and
		// Q[2][2]=(4-2)/(2-0)=1.
		BigDecimal[][] Q = new BigDecimal[n+1][n+1];

		// First, build up the x and Q[.,0] terms
		for( int i = 0; i < n + 1; i++ ) {
			Point2D point = this.getPoint( i );
			// Double.toString supplies the short decimal form rather than the full binary
			// expansion of the double.
			this.xValues.add( new BigDecimal( Double.toString( point.getX() ), MC ) );
			Q[i][0] = new BigDecimal( Double.toString( point.getY() ), MC );
		}

		for( int i = 1; i <= n; i++ ) {
			for( int j = 1; j <= i; j++ ) {
				BigDecimal numerator = Q[i][j-1].subtract( Q[i-1][j-1] );
				// Never zero, because the base class keeps the x values unique.
				BigDecimal denominator = this.xValues.get( i ).subtract( this.xValues.get( i-j ) );
				Q[i][j] = numerator.divide( denominator, MC );
			}
		}

		for( int c = 0; c <= n; c++ )
			this.coefficients.add( Q[c][c] );
	}
}
