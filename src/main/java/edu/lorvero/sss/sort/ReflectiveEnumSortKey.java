package edu.lorvero.sss.sort;

/**
 * A ReflectiveEnumSortKey extracts an Enum value from an object via a named,
 * public, no-argument method of an Enum type.  The return value is used for the
 * sort.
 *
 * @param <E> the type of Enum returned
 * @param <T> the type of object to be sorted
 *
 * @param methodName  the name of the (public, no-arg) method that will provide the Enum value.
 * @see SortKey for example usage.
 */
public final class ReflectiveEnumSortKey<E extends Enum<E>, T> extends EnumSortKey<E, T> {
	/**
	 * The comparison mechanism for this SortKey.
	 */
    private ReflectiveSortHelper<E, T> helper;

    /**
     * Failures yield null. Under CUSTOM, null is never in the list, so such objects sort after
     * every listed value.
     */
    public ReflectiveEnumSortKey(String methodName) {
        helper = new ReflectiveSortHelper<E, T>(methodName, null);
    }

    public void setMethodName(String newMethodName) {
    	// The name is not validated here. A bad name only shows up during comparison, as logged
    	// warnings and null values.
    	helper.setMethodName(newMethodName);
    }
    
    /**
     * Uses the named method to compare two objects per the desired ordering.
     * @param obj1  the first object to compare.
     * @param obj2  the second object to compare.
     * @return  the result with negative values indicating the first Enum
     *          is sorted first, zero values indicating they are ordered the same,
     *          and positive values indicating that the second Enum is shifted first.
     * @see SortKey#compare(T,T)
     */
    @Override
    public int compare(T obj1, T obj2) {
        // Both values are fetched by reflection on every comparison. Orders other than AS_IS and
        // CUSTOM reach compareNatural, which needs a non-null first value.
        return compareObjects(helper.getValue(obj1), helper.getValue(obj2));
    }
}
