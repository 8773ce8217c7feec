package edu.lorvero.sss.sort;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides the essential functionality of getting a value from and object using
 * Java's reflection functionality.  It takes advantage of the fact that a subclass
 * of an object (say an anonymous subclass) will need a new <tt>Method</tt> reference,
 * but all objects of that subclass can use it since the name is the same.
 * 
 */

class ReflectiveSortHelper<V, C> implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable after compatible class changes.
	 */
	private final static long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(ReflectiveSortHelper.class);
	
	/**
	 * The map between class types and method references that can decode them
	 * for purposes of retrieving the data of interest.  It uses a map to handle
	 * subclass mappings gracefully.
	 */
	private transient Map<Class<? extends C>, Method> subclassMethods;
	
	/**
	 * The name (unqualified) of the method returning a defaultValue of type V
	 * from an object of type C.  (Classes believed to implement this method
	 * are not guaranteed to actually do so.)
	 */
	private String methodName;
	
	/**
	 * The defaultValue used when a value can't be retrieved.
	 */
	private V defaultValue;
	
	/**
	 * The method cache starts empty. It fills one entry per concrete runtime class as objects are
	 * compared.
	 */
	ReflectiveSortHelper(String methodName, V defaultValue) {
		this.methodName = methodName;
		this.defaultValue = defaultValue;
		subclassMethods = new HashMap<Class<? extends C>, Method>();
	}
	
	/**
	 * Sets the method name for decoding objects.
	 * @param newMethodName the new method name.  No checking is done. 
	 */
    void setMethodName(String newMethodName) {
    	this.methodName = newMethodName;
    	subclassMethods = new HashMap<Class<? extends C>, Method>();
    }
    
    /**
     * Retrieves the desired value from an object via a named, public, no-argument
     * method with a return type of V.  The return value is used for the
     * sort.
     * 
     * @param object  the object to retrieve the object from
     * @return  the retrieved V value, or the defaultValue if it couldn't be retrieved.
     */
    @SuppressWarnings("unchecked")
	V getValue(C object) {
    	V result;
    	try {
    		// A null argument array means a call with no arguments. The cast to V is unchecked
    		// because of erasure, so a method with another return type fails later, where the
    		// value is used.
    		result = (V)getMethod(object).invoke(object, (Object[])null);
    	} catch (Exception ex) {
    		// object must be non-null, since the warning reads its class. Any failure falls back
    		// to defaultValue. This includes a null Method from getMethod and exceptions thrown by
    		// the invoked method.
    		log.warn("Could not call public, no-arg, method '" + methodName + "' for class " + object.getClass().getName() + ".", ex);
    		result = defaultValue;
    	}
    	return result;
    }

    /**
     * Lazily creates the mapping between value of the class of an object and a Method
     * that can decode it arguments to return the desired V object for the class of T.
     * @param object  the object that we will decode for value of type V.
     * @return  the method to use for this object.
     */
	@SuppressWarnings("unchecked")
	private Method getMethod(Object object) {
		// The cache is keyed by the exact runtime class, so each subclass, including anonymous
		// ones, gets its own lookup.
		if (subclassMethods == null) {
			subclassMethods = new HashMap<Class<? extends C>, Method>();
		}
		Method method = subclassMethods.get(object.getClass());
		
		if (method == null) {
			try {
				Class<? extends C> subclass = (Class<? extends C>) object.getClass();
				// Class.getMethod finds only public methods, inherited ones included. Null
				// parameter types means no parameters.
				method = subclass.getMethod(methodName, (Class[])null);
				// Only successful lookups are cached. A failing class is looked up again, and
				// warned about again, on every call.
				subclassMethods.put(subclass, method);

			} catch (Exception ex) {
				log.warn("Could not create public, no-arg, method '" + methodName + "' for class " + object.getClass().getName() + ".", ex);
			}
		}
		// May be null when the lookup failed. getValue then falls back to defaultValue.
		return method;
	}
}
