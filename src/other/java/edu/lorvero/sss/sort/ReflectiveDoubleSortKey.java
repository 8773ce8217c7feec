package edu.lorvero.sss.sort;

import java.util.Comparator;

/**
 * Sort key whose sort field is any type C implementing a method returning an object of type Double.  By using
 * reflection this class allows any user defined Sortable<C> object to make instances of Sortable<Double>.
 * The class/type of C follow the bean pattern in that it should only have defined should have get-type methods
 * for state variables, and should be immutable when used in an instance of
 * ReflectiveDoubleSortKey&lt;C&gt;.  changed.
 * </p><p>
 * For example, if an array of Classifiable&lt;C extends AbstractC&gt;, are created with AbstractC having methods
 * 'calcDoubleA' and 'calcDoubleB', then comparators for performing sorts using the Double values calcDoubleA and
 * calcDoubleB, repectively, would be,
 *<pre><code>
 *  ReflectiveDoubleSortKey&lt;AbstractC&gt; keyA = new ReflectiveDoubleSortKey&lt;AbstractC&gt;("calcDoubleA");
 *  ReflectiveDoubleSortKey&lt;AbstractC&gt; keyB = new ReflectiveDoubleSortKey&lt;AbstractC&gt;("calcDoubleB");
 *</code></pre>
 * </p><p>
 * Objects of type C, must not change fields relative to the instantiated ReflectiveDoubleSortKey&lt;C&gt; or the values
 * returned by this keys methods will be inconsistent and undefined.
 */
public final class ReflectiveDoubleSortKey<T> extends DoubleSortKey implements Comparator<T>
{
    
    public ReflectiveDoubleSortKey(String methodName)
    {
        // NaN is the value used when the getter cannot be called. Double.compareTo puts NaN after
        // all numbers in ascending order, and descending order reverses that.
        helper = new ReflectiveSortHelper<Double, T>(methodName, Double.NaN);
    }
    
    public void setMethodName(String newMethodName)
    {
        helper.setMethodName(newMethodName);
    }
    
    @Override
    public int compare(T o1, T o2)
    {
        // compareObjects handles equal values and nulls before the key's SortOrder is applied, so
        // compareNatural and compareAscending only see distinct non-null values.
        return compareObjects(helper.getValue(o1), helper.getValue(o2));
    }    
    
    private ReflectiveSortHelper<Double, T> helper;
}
