package edu.lorvero.sss.sort;

import java.util.ArrayList;
import java.util.List;

/**
 * An EnumSortKey extracts an Enum value from an object and uses it for a sort.
 * Further, it accepts a (possibly incomplete) custom ordering. In the event a
 * "CUSTOM" search is desired, the following rules determine the ordering.
 * <ol>
 * <li>Any Enum values in the custom ordering that match the natural ordering are
 * ordered per that specified in the custom order.  The rest are ordered after those
 * in the custom order.</li>
 * </ol>
 *
 * @param <E>  the Enum type to use in the custom ordering.
 * @param <T>  the type of object to be sorted
 * @see SortKey for example usage.
 */
public abstract class EnumSortKey<E extends Enum<E>, T> extends SortKey<E, T> {

	/**
	 * The custom ordering for this object.
	 */
    private List<E> customOrder;

    /**
     * Constructs a EnumSortKey in order to allow subclasses to extract Enum values
     * from objects for data ordering purposes.
     */
    protected EnumSortKey() {
        // This list is created once and kept for the life of the key. setCustomOrder refills it
        // rather than replacing it.
        customOrder = new ArrayList<E>();
    }

    /**
     * Sets the custom ordering for Enum values in this EnumSortKey.
     * Any previous ordering will be removed in favor of this one.
     * @param ordering  the custom ordering of Enum values.
     */
    public void setCustomOrder(List<E> ordering) {
        // The previous order is cleared before the new one is added. The caller's elements are
        // copied in, so later edits to the caller's list do not change this key. An empty ordering
        // makes CUSTOM treat every value as equal.
        customOrder.clear();
        customOrder.addAll(ordering);
    }

    /**
     * Compares two Enum values based on the desired order.
     * @param obj1  the first Enum value to compare.
     * @param obj2  the second Enum value to compare.
     * @param ordering  the desired SortOrder.
     * @return  the result with negative values indicating the first object
     *          is sorted first for the given order, zero values indicating
     *          they are ordered the same, and positive values indicating
     *          that the second object should be sorted first.
     * @see SortKey#compareObjects(E, E, SortOrder)
     */
    @Override
    protected int compareObjects(E obj1, E obj2, SortOrder ordering) {
        int comparison;

        // ordering must be non-null. A switch on a null enum throws NullPointerException.
        switch(ordering) {
        case AS_IS:
            comparison = 0;
            break;
        case NATURAL:
            comparison = compareNatural(obj1, obj2);
            break;
        case ASCENDING:
            comparison = compareAscending(obj1, obj2);
            break;
        case DESCENDING:
            // Descending is the negated ascending result. Enum comparisons are ordinal
            // differences, so the negation cannot overflow.
            comparison = -compareAscending(obj1, obj2);
            break;
        case CUSTOM:
            comparison = compareCustom(obj1, obj2);
            break;
        default:
            // Only reached for SortOrder constants that have no case above.
            throw new IllegalStateException("Unrecognized or disallowed SortOrder " + ordering + " found in comparObjects(...)");
        }
        return comparison;
    }

    /**
     * Determines the natural ordering for to Enum values. These methods can be overriden
     * in order to tweak behavior.  They are substitutes for <tt>java.lang.Comparable</tt>
     * but with an allowance for <tt>null</tt>s.
     * @param obj1  the first Enum value to compare.
     * @param obj2  the second Enum value to compare.
     * @return  the result with negative values indicating the first Enum
     *          is naturally first, zero values indicating they are
     *          ordered the same, and positive values indicating that
     *          the second Enum comes first naturally.
     */
    @Override
    protected int compareNatural(E obj1, E obj2) {
        // obj1 must be non-null. Enum.compareTo orders values by declaration position (ordinal).
        return obj1.compareTo(obj2);
    }

    /**
     * Determines the ascending-ordered comprison of two Enum values.
     * This method can be overriden in order to tweak behavior.
     * @param obj1  the first Enum value to compare.
     * @param obj2  the second Enum value to compare.
     * @return  the result with negative values indicating the first Enum
     *          is sorted first, zero values indicating they are ordered the same,
     *          positive values indicating that the second objectis naturally first.
     * @see SortKey#compare(T,T)
     */
    @Override
    protected int compareAscending(E obj1, E obj2) {
        return compareNatural(obj1, obj2);
    }

    /**
     * Determines the the custom ordering for two Enum values. This
     * method can be overriden in order to tweak behavior.
     * @param obj1  the first Enum value to compare.
     * @param obj2  the second Enum value to compare.
     * @return  the result with negative values indicating the first Enum
     *          is sorted first, zero values indicating they are ordered the same,
     *	        and positive values indicating that the second Enum comes first.
     * @see SortKey#compare(T,T)
     */
    protected int compareCustom(E obj1, E obj2) {
        int pos1;
        int pos2;
        int comparison;

        // indexOf returns -1 for values missing from the list, including null. If a value appears
        // more than once, its first position counts.
        pos1 = customOrder.indexOf(obj1);
        pos2 = customOrder.indexOf(obj2);

        // If both values are listed, list position decides. For example, with order [C, A], C at 0
        // and A at 1 give 0 - 1 = -1, so C goes first. If neither is listed, they compare equal.
        // If only one is listed, that one goes first.
        if ((pos1 >= 0) && (pos2 >= 0))
            comparison =  pos1 - pos2;
        else if ((pos1 < 0) && (pos2 < 0))
            comparison = 0;
        else if (pos1 < 0)
            comparison = 1;
        else
            comparison = -1;

        return comparison;
    }
}
