package edu.lorvero.sss.sort;

import java.util.Comparator;

/**
 * Model of a key for sorting.  Sorts on the natural ordering of the given
 * objects.  This class implements Orderable meaning that an instance of it
 * could be in one of four ordering states: SortOrder.AS_IS, SortOrder.NATURAL,
 * SortOrder.ASCENDING, and SortOrder.DESCENDING.  Natural order for most
 * objects is to sort objects from smaller to larger (eg strings from A to Z,
 * any number ascending).  Ascending order can be defined as you want for
 * complex objects.  DESCENDING order
 * is simply the negation of ASCENDING order.  For any  values in a bean that do
 * not implement Orderable, then one of the following interfaces should be
 * implemented (as appropriate) separately for each of the four states,
 * Comparable, and Comparator.  Implementing sorts in this simple manner allows
 * for multi-level sets (from defined CompoundComparator's in the order they were
 * created.
 * </p><p>
 *
 * ASCENDING order sorts from smaller portion of key to larger (eg A to Z for
 * strings, ascending numeric order, etc) and in some cases for ASCENDING order
 * and NATURAL order (which sorts from smaller portion of key to larger) are the
 * same thing.
 * </p><p>
 *
 * Note that this file is not concerned with any Observable or Gui handling -
 * that is handled elsewhere.
 * </p>
 */
public abstract class SortKey<T, C> implements Orderable, Comparator<C>
{
    protected SortKey()
    {
    }
    
    @Override
    public void setOrder(SortOrder newOrder)
    {
        // Only an EnumSortKey, which holds a custom order, accepts CUSTOM.
        if (newOrder == SortOrder.CUSTOM && !(this instanceof EnumSortKey))
        {
            throw new IllegalArgumentException("This sort key (" + this.getClass().getName() +
                                               ") does not allow SortOrder.CUSTOM."); 
        }
        
        // Null resets the order to NATURAL, so order is never null when the switch reads it.
        order = newOrder == null ?
                SortOrder.NATURAL :
                newOrder;
    }
    
    @Override
    public SortOrder getOrder()
    {
        return order;
    }
    
    /**
     * Performs the actual comparison between two objects based on the value for
     * this key's state.
     */
    protected int compareObjects(T o1, T o2)
    {
        // start with equivalence test
        if (objectsAreEqual(o1, o2))
        {
            // we're equal and the next sort order doesn't matter.  Move along.
            return 0;
        }
        
        // easy to catch indication that a null value should be sorted to one
        // end of the list
        int nullOrder = nullOrdering(o1, o2);
        // Null against non-null is ordered even under AS_IS. For example, (null, "x") gives 1.
        if (nullOrder != 0)
        {
            // we have an object ordering, and protect against null/non-null differences
            return nullOrder;
        }

        // we've made it this far, so we know the objects are different and non-null
        return compareObjects(o1, o2, order);
    }
    
    protected int compareObjects(T o1, T o2, SortOrder ordering)
    {
        // Note: descendants are NOT allowed to define, or use, of null order.  All
        //       objects should be non-null.
        
        switch (ordering)
        {
            case AS_IS:
                // great! We're done, sort order doesn't matter
                return 0;
               
            case NATURAL:
                // call descendant to perform the comparison
               return compareNatural(o1, o2);
              
            case ASCENDING:
                // call descendant to perform comparison
                return compareAscending(o1, o2);
               
            case DESCENDING:
                // reverse the orderings for the given comparison method
                return -(compareAscending(o1, o2));
            
            default:
                throw new IllegalStateException("Unrecognized or disallowed SortOrder " +
                                                ordering +
                                                " found in comparObjects(...)");
        }
    }
    
    protected abstract int compareNatural(T o1, T o2);
    protected abstract int compareAscending(T o1, T o2);
       
    protected boolean objectsAreEqual(Object o1, Object o2)
    {
        // Identity covers the case where both are null, and equals is only called on a non-null
        // o1.
        if (o1 == o2)
        {
            return true;
        }
        else if (o1 != null && o1.equals(o2))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    protected int nullOrdering(T o1, T o2)
    {
        int ordering;
        
        if ((o1 == null) && (o2 != null))
        {
            // Under NATURAL, (null, "a") gives 1 and the null goes last. Under DESCENDING it gives
            // -1 and the null goes first.
            ordering = order == SortOrder.DESCENDING ? -1 : 1;
        }
        else if ((o1 != null) && (o2 == null))
        {
            ordering = order == SortOrder.DESCENDING ? 1 : -1;
        }
        else
        {
            ordering = 0;
        }
        
        return ordering;
    } 
    
    private SortOrder order = SortOrder.NATURAL;
}
