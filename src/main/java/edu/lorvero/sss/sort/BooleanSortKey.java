package edu.lorvero.sss.sort;

/**
 * A BooleanSortKey extracts a Boolean value from an object and uses it for a sort.
 *
 * @param <T>  the type of object to be sorted
 *
 * @see SortKey for example usage.
 */
public abstract class BooleanSortKey<T> extends SortKey<Boolean, T> {
    /**
     * Constructs a BooleanSortKey in order to allow subclasses to extract a Boolean value from
     * objects for data ordering purposes.
     */
    protected BooleanSortKey() {
    }

    /**
     * Determines the natural ordering for two Boolean values. These methods can be overriden
     * in order to tweak behavior.  They are substitutes for <tt>java.lang.Comparable</tt>
     * but with an allowance for <tt>null</tt>s.
     * @param obj1  the first Boolean to compare.
     * @param obj2  the second Boolean value to compare.
     * @return  the result with negative values indicating the first Boolean is naturally first,
     * zero values indicating they are ordered the same, and positive values indicating that the
     * second Boolean comes first naturally.
     * 
     */
    @Override
    protected int compareNatural(Boolean obj1, Boolean obj2) {
        // obj1 must be non-null. Boolean.compareTo orders false before true.
        return obj1.compareTo(obj2);
    }

    /**
     * Determines the ascending-ordered comprison of two Boolean values.
     * This method can be overriden in order to tweak behavior.
     * @param obj1  the first Boolean to compare.
     * @param obj2  the second Boolean to compare.
     * @return  the result with negative values indicating the first Boolean is naturally first,
     * zero values indicating they are ordered the same, and positive values indicating that the
     * second Boolean comes first naturally.
     * @see SortKey#compare(T,T)
     */
    @Override
    protected int compareAscending(Boolean obj1, Boolean obj2) {
        // Ascending is defined as the natural order. Overriding compareNatural therefore changes
        // ascending and descending results as well.
        return compareNatural(obj1, obj2);
    }
}
