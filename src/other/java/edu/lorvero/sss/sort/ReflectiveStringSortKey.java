package edu.lorvero.sss.sort;

import java.util.Comparator;

/**
 * Sort key whose sort field is any type C implementing a method returning an object of type String.  By using
 * reflection this class allows any user defined Sortable&lt;C&gt; object to make instances of Sortable&lt;String&gt;.
 * The class/type of C follow the bean pattern in that it should only have defined should have get-type methods
 * for state variables, and should be immutable when used in an instance of
 * ReflectiveStringSortKey&lt;C&gt;.  changed.
 * </p><p>
 * For example, if an array of Classifiable&lt;C extends AbstractC&gt;, are created with AbstractC having methods
 * 'calcStringA' and 'calcStringB', then comparators for performing sorts using the String values calcStringA and
 * calcStringB, repectively, would be,
 *<pre><code>
 *  ReflectiveStringSortKey&lt;AbstractC&gt; keyA = new ReflectiveStringSortKey&lt;AbstractC&gt;("calcStringA");
 *  ReflectiveStringSortKey&lt;AbstractC&gt; keyB = new ReflectiveStringSortKey&lt;AbstractC&gt;("calcStringB");
 *</code></pre>
 * </p><p>
 * Objects of type C, must not change fields relative to the instantiated ReflectiveStringSortKey&lt;C&gt; or the values
 * returned by this keys methods will be inconsistent and undefined.
 */
public final class ReflectiveStringSortKey<T> extends StringSortKey implements Comparator<T>
{
    
    public ReflectiveStringSortKey(String methodName)
    {
        // Strings have no neutral fallback, so a failed call yields null and nullOrdering places
        // those objects.
        helper = new ReflectiveSortHelper<String, T>(methodName, null);
    }
    
    public void setMethodName(String newMethodName)
    {
        helper.setMethodName(newMethodName);
    }
    
    @Override
    public int compare(T o1, T o2)
    {
        // setIgnoreCase applies here, because every non-custom order goes through compareNatural.
        return compareObjects(helper.getValue(o1), helper.getValue(o2));
    }    
    
    private ReflectiveSortHelper<String, T> helper;
}
