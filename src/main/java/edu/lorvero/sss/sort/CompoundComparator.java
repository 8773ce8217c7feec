package edu.lorvero.sss.sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Sometimes sample data must be sorted using external comparators.  It is often
 * useful to compare using more than one criteria.  In such instances a list of
 * existing comparators can be used via this comparator class.  Comparing is done via the
 * comparators in the same natural ordering in which they are created, or added.
 * If the result of comparing using a comparator from the list is a non-zero
 * integer, the comparison immediately terminates.  Otherwise, comparing is done
 * until the end of the list is reached.
 * </p><p>
 *
 * For pedantic and clarity's sake, if an external comparator in the list is
 * null or refers to the external comparator itself, it is ignored and proper,
 * non-recursive, comparing continues.
 * </p>
 */
public class CompoundComparator<T> implements Comparator<T>
{
    public CompoundComparator()
    {
        // The cast picks the varargs constructor over the Collection one; a null array leaves the
        // list empty.
        this((Comparator<T>[]) null);
    }
    /** 
     * Creates an append-only list of comparators to use.
     */
    public CompoundComparator(Comparator<T>... newComparators)
    {
        if (newComparators != null)
        {
            for (Comparator<T> c : newComparators)
            {
                // Null comparators are dropped here, so construction alone never puts a null in
                // the list.
                if (c != null)
                {
                    comparators.add(c);
                }
            }
        }
    }
    /** 
     * Creates an append-only list of comparators to use.
     */
    public CompoundComparator(Collection<? extends Comparator<T>> newComparators)
    {
        if (newComparators != null)
        {
            for (Comparator<T> c : newComparators)
            {
                if (c != null)
                {
                    comparators.add(c);
                }
            }
        }
    }
    
    /**
     * Returns a modifiable (non-copied) list of this compound comparator's
     * components.
     */
    public List<Comparator<T>> getComponents()
    {
        // This is the live list, so changes made through it change how this comparator orders.
        return comparators;
    }
    
    @Override
    public int compare(T o1, T o2)
    {
        // make  sure we don't compare ourself
        int result = 0;
        for (Comparator<T> c : comparators)
        {
            // Entries added through getComponents may be null or this object; skipping this object
            // prevents endless recursion.
            if (c != null && c != this)
            {
                result = c.compare(o1, o2);
                if (result != 0)
                {
                    // The first non-zero result decides, and later comparators only break ties.
                    // With an empty list every pair compares as 0.
                    break;
                }
            }
        }
        
        return result;
    }
    
    
    private List<Comparator<T>> comparators = new ArrayList<Comparator<T>>();
}
