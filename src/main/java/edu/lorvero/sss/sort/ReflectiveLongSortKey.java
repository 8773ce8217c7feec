package edu.lorvero.sss.sort;

/**
 * A ReflectiveLongSortKey extracts a Long value from an object via a named,
 * public, no-argument method of type Long.  The return value is used for the
 * sort.
 *
 * @param <T>  the type of object to be sorted
 *
 * @param methodName  the name of the (public, no-arg) method that will provide the Long value.
 * @see SortKey for example usage.
 */
public final class ReflectiveLongSortKey<T> extends LongSortKey<T> {

	/**
	 * The comparison mechanism for this SortKey.
	 */
    private ReflectiveSortHelper<Long, T> helper;

    /**
     * Failures yield Long.MIN_VALUE. They tie with objects that really return MIN_VALUE and cannot
     * be told apart from them.
     */
    public ReflectiveLongSortKey(String methodName) {
        helper = new ReflectiveSortHelper<Long, T>(methodName, Long.MIN_VALUE);
    }

    public void setMethodName(String newMethodName) {
    	// The name is not validated here. A bad name only shows up during comparison, as logged
    	// warnings and default values.
    	helper.setMethodName(newMethodName);
    }
    
    /**
     * Uses the named method to compare two objects per the desired ordering.
     * @param obj1  the first object to compare.
     * @param obj2  the second object to compare.
     * @return  the result with negative values indicating the first Long
     *          is sorted first, zero values indicating they are ordered the same,
     *          and positive values indicating that the second Long is shifted first.
     * @see SortKey#compare(T,T)
     */
    @Override
    public int compare(T obj1, T obj2) {
        // Both values are fetched by reflection on every comparison. A failed lookup gives
        // MIN_VALUE instead of an exception.
        return compareObjects(helper.getValue(obj1), helper.getValue(obj2));
    }
}
