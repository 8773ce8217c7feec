package edu.lorvero.sss.sort;

import java.util.Comparator;

/**
 * Sort key whose sort field is any type C implementing a method returning an object of type Integer.  By using
 * reflection this class allows any user defined Sortable&lt;C&gt; object to make instances of Sortable&lt;Integer&gt;.
 * The class/type of C follow the bean pattern in that it should only have defined should have get-type methods
 * for state variables, and should be immutable when used in an instance of
 * ReflectiveIntSortKey&lt;C&gt;.  changed.
 * </p><p>
 * For example, if an array of Classifiable&lt;C extends AbstractC&gt;, are created with AbstractC having methods
 * 'calcIntA' and 'calcIntB', then comparators for performing sorts using the Integer values calcIntA and
 * calcIntB, repectively, would be,
 *<pre><code>
 *  ReflectiveIntSortKey&lt;AbstractC&gt; keyA = new ReflectiveIntSortKey&lt;AbstractC&gt;("calcIntA");
 *  ReflectiveIntSortKey&lt;AbstractC&gt; keyB = new ReflectiveIntSortKey&lt;AbstractC&gt;("calcIntB");
 *</code></pre>
 * </p><p>
 * Objects of type C, must not change fields relative to the instantiated ReflectiveIntSortKey&lt;C&gt; or the values
 * returned by this keys methods will be inconsistent and undefined.
 */
public final class ReflectiveIntSortKey<T> extends IntSortKey implements Comparator<T>
{
    
    public ReflectiveIntSortKey(String methodName)
    {
        // MIN_VALUE is used when the getter cannot be called. Those objects sort first in
        // ascending order and tie with real MIN_VALUE results.
        helper = new ReflectiveSortHelper<Integer, T>(methodName, Integer.MIN_VALUE);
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
    
    private ReflectiveSortHelper<Integer, T> helper;
}
