package edu.lorvero.sss.sort;

/**
 * Model of a key for sorting by the natural valued of integers.
 */
public abstract class IntSortKey<C> extends SortKey<Integer, C>
{
    protected IntSortKey()
    {
    }
    
    @Override
    protected int compareNatural(Integer o1, Integer o2)
    {
        // compareTo is used rather than subtraction, so MIN_VALUE against MAX_VALUE cannot
        // overflow.
        return o1.compareTo(o2);
    }

    @Override
    protected int compareAscending(Integer o1, Integer o2)
    {
        return compareNatural(o1, o2);
    }
}
