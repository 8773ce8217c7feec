package edu.lorvero.sss.sort;

/**
 * A ReflectiveBooleanSortKey extracts a Boolean value from an object via a named,
 * public, no-argument method of type Boolean.  The return value is used for the
 * sort.
 *
 * @param <T>  the type of object to be sorted
 *
 * @param methodName  the name of the (public, no-arg) method that will provide the Boolean value.
 * @see SortKey for example usage.
 */
public final class ReflectiveBooleanSortKey<T> extends BooleanSortKey<T> {

	/**
	 * The comparison mechanism for this SortKey.
	 */
    private ReflectiveSortHelper<Boolean, T> helper;

    /**
     * Objects whose method cannot be called yield Boolean.FALSE. They then sort exactly like
     * objects that return false.
     */
    public ReflectiveBooleanSortKey(String methodName) {
        helper = new ReflectiveSortHelper<Boolean, T>(methodName, Boolean.FALSE);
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
     * @return  the result with negative values indicating the first Boolean
     *          is sorted first, zero values indicating they are ordered the same,
     *          and positive values indicating that the second Boolean is shifted first.
     * @see SortKey#compare(T,T)
     */
    @Override
    public int compare(T obj1, T obj2) {
        // Both values are fetched by reflection on every comparison. A failed lookup gives FALSE
        // instead of an exception.
        return compareObjects(helper.getValue(obj1), helper.getValue(obj2));
    }
}
