package edu.lorvero.sss.sort;

/**
 * Model of a key for sorting by the natural valued of Strings.  Natural valued strings may
 * or may not be case sensitive.
 */
public abstract class StringSortKey<C> extends SortKey<String, C>
{
    protected StringSortKey()
    {
    }
    
    /**
     * Defines whether or not to perform case sensitive comparison.  Default behavior is to
     * perform case sensitve compairson (ignoreCase = false).
     */
    public void setIgnoreCase(boolean ignore)
    {
        // This also governs ASCENDING and DESCENDING, since both delegate to compareNatural.
        ignoreCase = ignore;
    }
    
    @Override
    protected int compareNatural(String o1, String o2)
    {
        // With ignoreCase set, "abc" and "ABC" compare as 0, so the next comparator in a compound
        // decides between them.
        return ignoreCase ?
               o1.compareToIgnoreCase(o2) :
               o1.compareTo(o2);
    }
    
    @Override
    protected int compareAscending(String o1, String o2)
    {
        return compareNatural(o1, o2);
    }
    
    
    private boolean ignoreCase = false;
}
