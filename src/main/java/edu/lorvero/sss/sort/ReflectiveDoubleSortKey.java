package edu.lorvero.sss.sort;

/**
 * A ReflectiveDoubleSortKey extracts a Double value from an object via a named,
 * public, no-argument method of type Double.  The return value is used for the
 * sort.
 *
 * @param <T>  the type of object to be sorted
 *
 * @param methodName  the name of the (public, no-arg) method that will provide the Double value.
 * @see SortKey for example usage.
 */
public final class ReflectiveDoubleSortKey<T> extends DoubleSortKey<T> {

	/**
	 * The comparison mechanism for this SortKey.
	 */
    private ReflectiveSortHelper<Double, T> helper;

    /**
     * Objects whose method cannot be called yield Double.NaN. They then sort wherever the Double
     * comparison places NaN.
     */
    public ReflectiveDoubleSortKey(String methodName) {
        helper = new ReflectiveSortHelper<Double, T>(methodName, Double.NaN);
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
     * @return  the result with negative values indicating the first Double
     *          is sorted first, zero values indicating they are ordered the same,
     *          and positive values indicating that the second Double is shifted first.
     * @see SortKey#compare(T,T)
     */
    @Override
    public int compare(T obj1, T obj2) {
        // Both values are fetched by reflection on every comparison. A failed lookup gives NaN
        // instead of an exception.
        return compareObjects(helper.getValue(obj1), helper.getValue(obj2));
    }
}
