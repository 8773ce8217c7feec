package edu.lorvero.sss.math;

import java.math.BigDecimal;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import edu.lorvero.sss.math.NumberSet.LookupMethod;

/**
 * NumberSetFactory makes NumberSet instances.
 *
 */
public class NumberSetFactory {
	/** This main static factory instance is provided for other classes to convienently do their thing. */
	static final NumberSetFactory instance = new NumberSetFactory();

	/** Constructs a new instance. */
	private NumberSetFactory() {}

	/**
	 * Returns a new continuous NumberSet instance using the given min and max values as boundary conditions.
	 * NOTE: Calls to NumberSet.getBestMatchFor() may return null if the given number is out of the min/max range!
	 * @param minValue
	 * @param maxValue
	 * @param lookupMethod
	 * @return a new continuous NumberSet instance
	 */
	public NumberSet makeContinuousSet( Number minValue, Number maxValue, LookupMethod lookupMethod ) {
		this.assertValidMinMax( minValue, maxValue, false );
		lookupMethod = this.makeValidLookupMethod( lookupMethod );
		return new ContinuousNumberSet( minValue, maxValue, lookupMethod );
	}

	/**
	 * Returns a new discrete NumberSet instance using the given discrete values.
	 * @param discreteValues the given discrete values. May be null, which creates an empty NumberSet.
	 * @param lookupMethod
	 * @return a new discrete NumberSet instance
	 */
	public NumberSet makeDiscreteSet( Set<? extends Number> discreteValues, LookupMethod lookupMethod ) {
		if( discreteValues == null )
			discreteValues = new TreeSet<Number>();
		lookupMethod = this.makeValidLookupMethod( lookupMethod );
		return new DiscreteNumberSet( discreteValues, lookupMethod );
	}

	/**
	 * Returns a new discrete NumberSet instance by repeatedly adding the given step size to the given min value
	 * until the max value is exceeded.
	 * @param minValue the discrete value of the first value in the set (assuming that maxValue >= minValue)
	 * @param maxValue 	the included range of maximum value of the set or, if the max value can't be exactly added with
	 * 		multiples of stepSize, the largest value below maxValue that is reached by repeatedly adding stepSize. Note
	 * 		that values greater than maxValue will not be in this set.
	 * @param stepSize restricted to >0. The value to add repeatedly to create the discrete set.
	 * @param lookupMethod
	 * @return a new discrete NumberSet instance
	 */
	public NumberSet makeDiscreteSetAdditive( Number minValue, Number maxValue, Number stepSize,
			LookupMethod lookupMethod ) {
		this.assertValidMinMax( minValue, maxValue, true );
		this.assertValidStepSize( stepSize );
		lookupMethod = this.makeValidLookupMethod( lookupMethod );

		TreeSet<BigDecimal> values = new TreeSet<BigDecimal>();

		// Going through toString keeps decimal steps exact. Min 0, max 1 and step 0.1 yields 0,
		// 0.1, ..., 1.0, which is 11 values including max itself.
		BigDecimal currVal = new BigDecimal( minValue.toString() );
		BigDecimal maxVal = new BigDecimal( maxValue.toString() );
		BigDecimal stepVal = new BigDecimal( stepSize.toString() );

		// Ends because the step is positive and max is finite, as checked above.
		while( currVal.compareTo( maxVal ) <= 0 ) {
			values.add( currVal );
			currVal = currVal.add( stepVal );
		}

		return new DiscreteNumberSet( values, lookupMethod );
	}

	/**
	 * Returns a new discrete NumberSet instance by repeatedly multiplying by the given multiplier (which must be >1)
	 * until the max value is exceeded. The first number in the set will be the given min value.
	 * @param minValue the discrete value of the first value in the set (assuming that maxValue >= minValue)
	 * @param maxValue 	the included range of maximum value of the set or, if the max value can't be exactly reached by
	 *      repeatedly multiplying by multiplier, the largest value below maxValue that is reached by repeatedly
	 *      multiplying by multiplier. Note that values greater than maxValue will not be in this set.
	 * @param multiplier restricted to >1. The value to multiply repeatedly to create the discrete set.
	 * @param lookupMethod
	 * @return a new discrete NumberSet instance
	 */
	public NumberSet makeDiscreteSetMultiplicative( Number minValue, Number maxValue, Number multiplier,
			LookupMethod lookupMethod ) {
		// A zero start would stay zero and a negative start would only grow more negative after
		// every multiplication, so the loop would never pass maxValue.
		if( minValue.doubleValue() <= 0 )
			throw new IllegalArgumentException( "minValue must be greater than zero" );
		this.assertValidMinMax( minValue, maxValue, true );
		this.assertValidMultiplier( multiplier );
		lookupMethod = this.makeValidLookupMethod( lookupMethod );

		TreeSet<BigDecimal> values = new TreeSet<BigDecimal>();

		BigDecimal currVal = new BigDecimal( minValue.toString() );
		BigDecimal maxVal = new BigDecimal( maxValue.toString() );
		BigDecimal multVal = new BigDecimal( multiplier.toString() );

		// Min 1, max 100 and multiplier 10 yields 1, 10, 100. Min 1, max 50 stops at 10.
		while( currVal.compareTo( maxVal ) <= 0 ) {
			values.add( currVal );
			currVal = currVal.multiply( multVal );
		}

		return new DiscreteNumberSet( values, lookupMethod );
	}


	// PRIVATE/PROTECTED SUPPORT

	private void assertValidMinMax( Number minValue, Number maxValue, boolean discrete ) {
		// A NaN operand makes this comparison false, so the NaN checks that follow are still
		// needed.
		if( minValue.doubleValue() > maxValue.doubleValue() )
			throw new IllegalArgumentException( "May not have minValue > maxValue" );
		if( Double.isNaN( minValue.doubleValue() ) )
			throw new IllegalArgumentException( "minValue may not be NaN" );
		if( Double.isNaN( maxValue.doubleValue() ) )
			throw new IllegalArgumentException( "maxValue may not be NaN" );
		// Discrete sets list every value from min to max, so both bounds must be finite for the
		// loops to end.
		if( discrete ) {
			if( Double.isInfinite( minValue.doubleValue() ) )
				throw new IllegalArgumentException( "minValue may not be infinite" );
			if( Double.isInfinite( maxValue.doubleValue() ) )
				throw new IllegalArgumentException( "maxValue may not be infinite" );
		}
	}

	private void assertValidStepSize( Number stepSize ) {
		if( stepSize.doubleValue() <= 0 )
			throw new IllegalArgumentException( "stepSize must be greater than zero" );
	}

	private void assertValidMultiplier( Number multiplier ) {
		if( multiplier.doubleValue() <= 1 )
			throw new IllegalArgumentException( "multiplier must be greater than one" );
	}

	private LookupMethod makeValidLookupMethod( LookupMethod method ) {
		// A null lookup method falls back to an exact-match lookup.
		return method == null ? LookupMethod.EQUAL : method;
	}



	private class DiscreteNumberSet implements NumberSet {

		private LookupMethod method;
		private SortedSet<BigDecimal> sortedValues;

		/**
		 * Constructs a new instance using the given list of discrete values as the lookup set.
		 * @param values a list of discrete values
		 * @param lookupMethod
		 */
		DiscreteNumberSet( Set<? extends Number> values, LookupMethod lookupMethod ) {
			this.method = lookupMethod;
			this.sortedValues = new TreeSet<BigDecimal>();
			for( Number value : values ) {
				this.sortedValues.add( new BigDecimal( value.toString() ) );
			}
		}

		/**
		 * Constructs a new instance using the given list of discrete values as the lookup set.
		 * @param values a list of discrete values
		 * @param lookupMethod
		 */
		public DiscreteNumberSet( SortedSet<BigDecimal> values, LookupMethod lookupMethod ) {
			// The given set is kept as is rather than copied. The factory passes a freshly built
			// TreeSet, which picks this overload.
			this.method = lookupMethod;
			this.sortedValues = values;
		}

		@Override
		public Number getBestMatchFor( Number myNumber ) {
			BigDecimal myVal = new BigDecimal( myNumber.toString() );

			Number answer;
			switch( this.method ) {
			case EQUAL:
				// TreeSet.contains uses compareTo, so 2.0 matches a stored 2.00. The caller's
				// value is returned, not the stored one.
				answer = this.sortedValues.contains( myVal ) ? myVal : null;
				break;
			case LARGEST_LESS_THAN_OR_EQUAL:
				answer = this.findLteMatch( myNumber );
				break;
			case SMALLEST_GREATER_THAN_OR_EQUAL:
				answer = this.findGteMatch( myNumber );
				break;
			default:
				answer = null;
				throw new RuntimeException( "PROGRAMMER ERROR: Unrecognized LookupMethod of " + this.method.toString() );
			}

			return answer;
		}

		private Number findLteMatch( Number myNumber ) {
			if( this.sortedValues.isEmpty() )
				return null;
			// This default is used when the given value is above every element, so the largest
			// value is the answer.
			Number match = this.sortedValues.last();
			Number prevValue = null;
			BigDecimal myValue = new BigDecimal( myNumber.toString() );
			for( BigDecimal value : this.sortedValues ) {
				int comparison = myValue.compareTo( value );
				if( comparison <= 0 ) {
					// If the first element is already larger, prevValue is still null, so a value
					// below the whole set returns null.
					match = comparison == 0 ? value : prevValue;
					break;
				}
				prevValue = value;
			}
			return match;
		}

		private Number findGteMatch( Number myNumber ) {
			int valueCount = this.sortedValues.size();
			if( valueCount == 0 )
				return null;
			// Walk the values from largest to smallest
			BigDecimal[] values = new BigDecimal[ valueCount ];
			int v = valueCount;
			for( BigDecimal value : this.sortedValues  ) {
				// Fills the array from the end, so index 0 holds the largest value and the last
				// index holds the smallest.
				values[--v] = value;
			}
			// This default is used when the given value is below every element, so the smallest
			// value is the answer.
			Number match = values[valueCount - 1];
			Number prevValue = null;
			BigDecimal myValue = new BigDecimal( myNumber.toString() );
			for( BigDecimal value : values ) {
				int comparison = myValue.compareTo( value );
				if( comparison >= 0 ) {
					// A value above the largest element breaks on the first pass with prevValue
					// still null, so the result is null.
					match = comparison == 0 ? value : prevValue;
					break;
				}
				prevValue = value;
			}
			return match;
		}
	}



	private class ContinuousNumberSet implements NumberSet {

		private LookupMethod method;
		private BigDecimal minVal;
		private BigDecimal maxVal;


		/**
		 * Constructs a new instance using the given min and max values as the boundaries of the lookup set.
		 * @param minValue
		 * @param maxValue
		 * @param lookupMethod
		 */
		ContinuousNumberSet( Number minValue, Number maxValue, LookupMethod lookupMethod ) {
			this.minVal = Double.isInfinite( minValue.doubleValue() ) ? null : new BigDecimal( minValue.toString() );
			this.maxVal = Double.isInfinite( maxValue.doubleValue() ) ? null : new BigDecimal( maxValue.toString() );
			this.method = lookupMethod;
		}

		@Override
		public Number getBestMatchFor( Number myNumber ) {
			BigDecimal myVal = new BigDecimal( myNumber.toString() );

			Number answer;
			if( this.maxVal != null && myVal.compareTo( this.maxVal ) > 0 ) {
				if( this.method.equals( LookupMethod.LARGEST_LESS_THAN_OR_EQUAL ) ) {
					answer = this.maxVal;
				} else {
					answer = null;
				}
			} else if( this.minVal != null && myVal.compareTo( this.minVal ) < 0 ) {
				if( this.method.equals( LookupMethod.SMALLEST_GREATER_THAN_OR_EQUAL ) ) {
					answer = this.minVal;
				} else {
					answer = null;
				}
			} else {
				// The caller's own Number is returned unchanged, not a BigDecimal copy.
				answer = myNumber;
			}

			return answer;
		}
	}


}
