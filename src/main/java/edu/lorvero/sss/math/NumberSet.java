package edu.lorvero.sss.math;

/**
 * NumberSet is a set of numbers that can range from discrete values to a continuous range. This interface defines a
 * lookup method for getting back a number from the set that comes closest to a given number.
 */
public interface NumberSet {

	/** This main static factory instance is provided for users to get an instance of this interface. */
	NumberSetFactory factory = NumberSetFactory.instance;

	/**
	 * Returns the "best match" for the given number from within this NumberSet.
	 * @param myNumber the desired number to "get"
	 * @return the "best match" for the given number from within this NumberSet. Returns null if there is no
	 * best matching number.
	 */
	public Number getBestMatchFor( Number myNumber );


	/** The method of determining the best match value from within a set for a given value. */
	public enum LookupMethod {
		/** Only return an exact match. Returns null if no exact match exists. */
		EQUAL,
		/** Return the largest value in the set that is less than or equal to the given value.
		 * Returns null if the given value is below the smallest value in the set. */
		LARGEST_LESS_THAN_OR_EQUAL,
		/** Return the smallest value in the set that is greater than or equal to the given value.
		 * Returns null if the given value is above the largest value in the set. */
		SMALLEST_GREATER_THAN_OR_EQUAL
	}
}
