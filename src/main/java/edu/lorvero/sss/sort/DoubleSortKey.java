package edu.lorvero.sss.sort;

/**
 * Model of a key for sorting by the natural valued of doubles.
 */
public abstract class DoubleSortKey<C> extends SortKey<Double, C>
{
    protected DoubleSortKey()
    {
    }
    
    @Override
    protected int compareNatural(Double o1, Double o2)
    {
        // Double.compareTo places NaN above every other value and -0.0 below 0.0.
        return o1.compareTo(o2);
    }
    
    @Override
    protected int compareAscending(Double o1, Double o2)
    {
        return compareNatural(o1, o2);
    }
}
