package edu.lorvero.sss.sort;

/**
 * Model of a key for sorting by the natural valued of longs.
 */
public abstract class LongSortKey<C> extends SortKey<Long, C>
{
    protected LongSortKey()
    {
    }
    
    @Override
    protected int compareNatural(Long o1, Long o2)
    {
        return o1.compareTo(o2);
    }

    @Override
    protected int compareAscending(Long o1, Long o2)
    {
        return compareNatural(o1, o2);
    }
}
