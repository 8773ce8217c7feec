package edu.lorvero.sss.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Miscellaneous math helper methods.
 *
 */
public class MathUtil {

	/** Use this in any BigDecimal math that doesn't have a MathContext that includes the number of intermediate
	 * signficant digits it needs.
	 */
	@Deprecated
	public static final MathContext HALF_UP_50 = new MathContext( 50, RoundingMode.HALF_UP );

	/** Apply this math context only to calculations whose result will be returned by an interpolators (or other numeric
	 * algorithm's) "getValue()" or equivalent. Otherwise, use the larger MC_INTERM_CALCS. */
	public static final MathContext MC_FINAL_CALC = new MathContext( 50, RoundingMode.HALF_UP );

	/** Use this math context inside the numeric calculation portion of an interpolator or other numeric algorithm. */
	public static final MathContext MC_INTERM_CALCS = new MathContext( MC_FINAL_CALC.getPrecision() + 5,
			RoundingMode.HALF_UP );


	/**
	 * Double.MAX_VALUE, about 1.8e308, moved one decimal place right becomes about 1.8e309. That
	 * is outside the double range, so doubleValue() returns infinity and doubleValueIsInfinite
	 * reports true.
	 */
	public static final BigDecimal POSITIVE_INFINITY = new BigDecimal( Double.MAX_VALUE ).movePointRight( 1 ).stripTrailingZeros();
	public static final BigDecimal NEGATIVE_INFINITY = new BigDecimal( -Double.MAX_VALUE ).movePointRight( 1 ).stripTrailingZeros();


	/** Returns true iff the given number is outside the range of double. */
	public static boolean doubleValueIsInfinite( BigDecimal number ) {
		return Double.isInfinite( number.doubleValue() );
	}

	/**
	 * Returns infinity as a BigDecimal.
	 * @param signum positive for positive infinity, negative for negative infinity or 0 to receive an exception
	 * @return infinity as a BigDecimal
	 */
	public static BigDecimal getInfiniteValue( int signum ) {
		BigDecimal infinity;
		// Zero has no sign to choose between the two values, so it is rejected.
		if( signum > 0 ) {
			infinity = POSITIVE_INFINITY;
		} else if( signum < 0 ) {
			infinity = NEGATIVE_INFINITY;
		} else {
			throw new IllegalArgumentException( "PROGRAMMER ERROR: signum param must be either positive or negative, not zero." );
		}
		return infinity;
	}

	/** Rounds, half up, to the given number of significant digits; 1234.5 to 3 gives 1230. */
	public static BigDecimal setSignificantDigits( BigDecimal number, int digits ) {
		return number.round( new MathContext( digits, RoundingMode.HALF_UP ) );
	}

	/** Rounds, half up, to the given number of decimal places; 2.345 to 2 gives 2.35. */
	public static BigDecimal setDecimalPlaces( BigDecimal number, int places ) {
		return number.setScale( places, RoundingMode.HALF_UP );
	}

	/** Rounds, half up, to the given number of decimal places. */
	public static double round( double number, int places ) {
		return setDecimalPlaces( BigDecimal.valueOf( number ), places ).doubleValue();
	}
}
