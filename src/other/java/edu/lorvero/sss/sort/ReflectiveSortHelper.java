package edu.lorvero.sss.sort;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Helper class for reflective sorting.  This class is a result of refactoring
 * out common code used by the reflective versions of SortKey.  All the magic
 * happens via reflection so there isn't much documentation (how it actually
 * works).  Please see the API doc for the SortKey versions, instead.
 */
class ReflectiveSortHelper<V, C>
{
    ReflectiveSortHelper(String methodName, V defaultValue)
    {
        this.methodName = methodName;
        this.defaultValue = defaultValue;
        
        // Methods are cached per concrete runtime class, so each class is looked up by reflection
        // only once and subclasses get their own entries.
        subclassMethods = new HashMap<Class<? extends C>, Method>();
    }
    
    void setMethodName(String newMethodName)
    {
        methodName = newMethodName;
        subclassMethods.clear();
    }
    
    @SuppressWarnings("unchecked")
    V getValue(C object)
    {
        V result;
        
        try
        {
            // Null arguments select the no-arg form. Any exception, including one thrown by the
            // getter itself, gives the default value plus a warning.
            result = (V) (getMethod(object).invoke(object, (Object[]) null));
        }
        catch(Exception ex)
        {
            log.warn("Could not call public, no-arg, method '" + methodName + "' for class " +
                     object.getClass().getName() + ".", ex);
            result = defaultValue;
        }
 
        return result;
    }
    
    @SuppressWarnings("unchecked")
    private Method getMethod(Object object)
    {
        // Failed lookups are not cached, so a class lacking the method is searched again, with a
        // warning, on every call.
        Method method = subclassMethods.get(object.getClass());
        if (method == null)
        {
            try
            {
                Class<? extends C> subclass = (Class<? extends C>) object.getClass();
                // getMethod finds only public methods, inherited ones included.
                method = subclass.getMethod(methodName, (Class<?>[]) null);
                subclassMethods.put(subclass, method);
            }
            catch(Exception ex)
            {
                // provide notice, but don't fix here
                log.warn("Could not create public, no-arg, method '" + methodName +
                        "' for class " + object.getClass().getName() + ".", ex);
            }
        }
        
        return method;
    }
    
    private static final Logger log = Logger.getLogger(ReflectiveSortHelper.class);

    private Map<Class<? extends C>, Method> subclassMethods;
    private String methodName;
    private V defaultValue;
}
