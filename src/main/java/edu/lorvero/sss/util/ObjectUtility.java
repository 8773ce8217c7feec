package edu.lorvero.sss.util;

import java.util.List;

/**
 * Static helpers for equality and hashing that accept nulls.
 */
public class ObjectUtility
{
    private ObjectUtility() {}

    /** True if both are null or o1 equals o2. */
    public static boolean objectsAreEqual(Object o1, Object o2)
    {
        return (o1 == o2) || ((o1 != null) && o1.equals(o2));
    }

    /** The object's hash code, or 0 for null. */
    public static int hashCode(Object o)
    {
        return (o == null) ? 0 : o.hashCode();
    }

    /**
     * Returns the index of the first element that is the given object itself (==, not equals),
     * or -1 if there is none.
     */
    public static int firstReferenceTo(List<?> list, Object target)
    {
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i) == target)
                return i;
        }
        return -1;
    }
}
