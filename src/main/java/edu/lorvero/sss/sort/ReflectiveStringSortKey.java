package edu.lorvero.sss.sort;

import java.io.Serializable;

/**
 * A ReflectiveStringSortKey extracts a String value from an object via a named,
 * public, no-argument method of type String.  The return value is used for the
 * sort.
 *
 * @param <T>  the type of object to be sorted
 *
 * @param methodName  the name of the (public, no-arg) method that will provide the String value.
 * @see SortKey for example usage.
 */
public final class ReflectiveStringSortKey<T> extends StringSortKey<T> implements Serializable {
	/**
	 * Fixed so that serialized keys stay readable after compatible class changes.
	 */
	private final static long serialVersionUID = 1L;

	/**
	 * The comparison mechanism for this SortKey.
	 */
    private ReflectiveSortHelper<String, T> helper;

    public ReflectiveStringSortKey(String methodName) {
        // Failures yield null. The String comparison in StringSortKey must therefore accept null
        // values for such objects.
        helper = new ReflectiveSortHelper<String, T>(methodName, null);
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
     * @return  the result with negative values indicating the first String
     *          is sorted first, zero values indicating they are ordered the same,
     *          and positive values indicating that the second String is shifted first.
     * @see SortKey#compare(T,T)
     */
    @Override
    public int compare(T obj1, T obj2) {
        // Both values are fetched by reflection on every comparison. A failed lookup gives null
        // instead of an exception.
        return compareObjects(helper.getValue(obj1), helper.getValue(obj2));
    }
}
