package edu.lorvero.sss.sort;

import java.util.Comparator;

/**
 * Sort key whose sort field is any enum type E that is in the natural order of the enum.  By using
 * reflection this class allows any user defined Sortable<C> object to make instances of Sortable<E>.  The
 * class/type of C follow the bean pattern in that it should only have defined should have get-type methods
 * for state variables, and should be immutable when used in an instance of
 * ReflectiveEnumSortKey&lt;C&gt;.  changed.
 * </p><p>
 * For example, if an array of Classifiable&lt;C extends AbstractC&gt;, are created with AbstractC having methods
 * 'calcMyEnumA' and 'calcMyEnumB', then comparators for performing sorts using the enums values calcMyEnumA
 * and calcMyEnumB, repectively, would be,
 *<pre><code>
 *  ReflectiveEnumSortKey&lt;AbstractC, MyEnum&gt; keyA = new ReflectiveEnumSortKey&lt;AbstractC, MyEnum&gt;("calcMyEnumA");
 *  ReflectiveEnumSortKey&lt;AbstractC, MyEnum&gt; keyB = new ReflectiveEnumSortKey&lt;AbstractC, MyEnum&gt;("calcMyEnumB");
 *</code></pre>
 * </p><p>
 * Objects of type C must have a getter method that gives a descendant of java.lang.Enum and must not change
 * fields  relative to the instantiated ReflectiveEnumSortKey&lt;C&gt; or the values returned by this keys
 * methods will be inconsistent and undefined.
 */
public final class ReflectiveEnumSortKey<T, E extends Enum<E>> extends EnumSortKey<E> implements Comparator<T>
{
    
    public ReflectiveEnumSortKey(String methodName)
    {
        // An enum has no neutral fallback, so a failed call yields null. nullOrdering then puts
        // those objects after non-null ones, or before them when the order is DESCENDING.
        helper = new ReflectiveSortHelper<E, T>(methodName, null);
    }
    
    public void setMethodName(String newMethodName)
    {
        helper.setMethodName(newMethodName);
    }
    
    @Override
    public int compare(T o1, T o2)
    {
        // Both values pass through compareObjects, so equal values and nulls are settled before
        // the key's order is used.
        return compareObjects(helper.getValue(o1), helper.getValue(o2));
    }    
    
    private ReflectiveSortHelper<E, T> helper;
}
