package edu.lorvero.sss.sort;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of a key for sorting by the natural valued of any enumeration type.
 * Users of this class can optionally supply a custom order in which enumeration
 * constants can be compared.
 */
public abstract class EnumSortKey<E extends Enum<E>> extends SortKey<E>
{
    protected EnumSortKey()
    {
    }
    
    /**
     * The list passed in defines the order in which enums are sorted.  Any
     * enums not found in this list are considered at the end of the list all
     * having the same order.
     */
    public void setCustomOrder(List<E> ordering)
    {
        // The given elements are copied, so later changes to the caller's list have no effect
        // here.
        customOrder.clear();
        customOrder.addAll(ordering);
    }
    
    @Override
    protected int compareObjects(E o1, E o2, SortOrder ordering)
    {
        // This repeats the base switch and adds the CUSTOM case.
        switch (ordering)
        {
            case AS_IS:
                return 0;
            case NATURAL:
               return compareNatural(o1, o2);
            case ASCENDING:
                return compareAscending(o1, o2);
            case DESCENDING:
                return -(compareAscending(o1, o2));
            case CUSTOM:
                return compareCustom(o1, o2);
            default:
                throw new IllegalStateException("Unrecognized or disallowed SortOrder " +
                                                ordering +
                                                " found in comparObjects(...)");
        }
    }
    
    @Override
    protected int compareNatural(E o1, E o2)
    {
        return o1.compareTo(o2);
    }
    
    @Override
    protected int compareAscending(E o1, E o2)
    {
        return compareNatural(o1, o2);
    }

    
    protected int compareCustom(E o1, E o2)
    {
        int comparison;
        // indexOf uses equals, so for a constant listed twice its first position counts.
        int pos1 = customOrder.indexOf(o1);
        int pos2 = customOrder.indexOf(o2);
        if (pos1 >= 0 &&  pos2 >= 0)
        {
            // Indices are small and non-negative, so the subtraction cannot overflow. With the
            // order [C, A, B], A against B gives 1 - 2 = -1.
            comparison = pos1 - pos2;
        }
        else if (pos1 < 0 && pos2 < 0)
        {
            // Constants missing from the list tie with each other and sort after every listed
            // constant.
            comparison = 0;
        }
        else if (pos1 < 0)
        {
            comparison = 1;
        }
        else
        {
            comparison = -1;
        }

        return comparison;
    }
    
    
    private List<E> customOrder = new ArrayList<E>();
}
