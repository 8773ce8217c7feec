package edu.lorvero.sss.util;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Provides static utility methods for working with {@link Collection Collections}.
 */
public class CollectionsUtility {

    private static final Logger LOG = Logger.getLogger(CollectionsUtility.class);


    /** Don't allow instances of this class. */
    private CollectionsUtility() {}

    /**
     * Returns a string representation of the contained elements. <em>NOTE: this operation can be
     * <strong>very</strong> slow on large collections.</em>
     *
     * @param c The {@link Collection} to be converted to a string; must not be {@code null}.
     * @param elementPrefix the string to be prefixed <strong>before</strong> each element of the
     * {@link Collection}, including the string literal {@code NULL} written for a null element;
     * if {@code null} is passed in then no prefix will be appended.
     * @param elementSuffix the string to be post-fixed <strong>after</strong> each element of the
     * {@link Collection}, including the string literal {@code NULL} written for a null element;
     * if {@code null} is passed in then no suffix will be appended.
     * @param elementSeparator the string to be appended <strong>between each element</strong> of the
     * {@link Collection}; if {@code null} then element separators will not be used.
     *
     * @param methodName the optional method to be called on non-null elements in the {@link Collection}
     * to get a value to be appended to the string instead of the element itself; if the call fails
     * or returns {@code null} the element's {@link Object#toString()} is used. Can be {@code null}
     * or empty (i.e. {@code ""}).
     * @param <E> the element type of the {@link Collection}
     *
     * @return the composed string.
     */
    public static <E>
    String toString(Collection<E> c, String elementPrefix, String elementSuffix,
            String elementSeparator, String methodName) {

        // A null prefix, suffix or separator is treated as empty.
        if(elementPrefix == null)
            elementPrefix = "";
        if(elementSuffix == null)
            elementSuffix = "";
        if(elementSeparator == null)
            elementSeparator = "";

        StringBuilder buff = new StringBuilder();

        for(E element : c) {
            buff.append(elementPrefix);
            // A null element is written as the literal NULL, still inside the prefix and suffix,
            // and methodName is never called on it.
            Object value = "NULL";      //used for null elements

            if(element != null) {
                value = element;
                // "toString" is skipped because value.toString() is called below anyway, which
                // avoids a needless reflective call.
                if((methodName != null) && (!methodName.isEmpty()) && (!"toString".equals(methodName))) {
                    try {
                        Class<? extends Object> clazz = element.getClass();
                        // getMethod finds only public methods, including inherited ones. The null
                        // parameter array means a no-argument method.
                        Method m = clazz.getMethod(methodName, (Class[])null);
                        Object o = m.invoke(element, (Object[])null);
                        if(o != null)
                            value = o;
                    } catch(Exception ex) {
                        //log the exception message on DEBUG and otherwise ignore the problem
                        LOG.debug("Problem with reflection for method '" + methodName + "' on class '" +
                                element.getClass().getCanonicalName() + "'.", ex);
                    }
                }
            }
            // The separator goes after every element and is trimmed after the loop. For elements a
            // and b, prefix "[", suffix "]" and separator ", ", the buffer holds "[a], [b], " and
            // becomes "[a], [b]".
            buff.append(value.toString()).append(elementSuffix).append(elementSeparator);
        }

        /* Now trim off the trailing elementSeparator if it's non-empty and the buffer holds it. */
        int buffSize = buff.length();
        int sepSize = elementSeparator.length();
        // An empty collection leaves an empty buffer, so nothing is trimmed. StringBuilder.delete
        // clamps an end past the length, so buffSize + 1 is harmless.
        if((sepSize > 0) && (buffSize >= sepSize))
            buff.delete(buffSize - sepSize, buffSize + 1);

        return buff.toString();
    }

    /**
     * Given an {@link Enumeration}, return an {@link Iterable} object suitable for use as the
     * source of an enhanced {@code for} loop; if used as a factory to create Iterator objects,
     * the same enumeration would be shared by all thus defeating re-use.
     *
     * @param e the parameterized {@link Enumeration} object to be returned by this method's
     * returned {@link Iterable} implementation. Can be {@code null} although returned
     * {@link Iterable}'s behavior is undefined in such a situation.
     * @param <T> the type of elements returned by the {@link Enumeration}.
     *
     * @return an {@link Iterable}, generally for use in an enhanced {@code for} loop.
     */
    public static <T>
    Iterable<T> iterator(final Enumeration<T> e) {
        // Every iterator() call wraps the same Enumeration, so a second loop sees only the
        // elements the first one left.
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return new EnumerationIterator<T>(e);
            }
        };
    }

    //private static inner classes


    private static class EnumerationIterator<T> implements Iterator<T> {
        private Enumeration<T> enumerator;

        public EnumerationIterator(Enumeration<T> enumerator){
            this.enumerator = enumerator;
        }
        @Override
        public boolean hasNext() {
            return enumerator.hasMoreElements();
        }
        @Override
        public T next() {
            return enumerator.nextElement();
        }

        @Override
        public void remove() {
            String msg = "EnumerationIterator doesn't support Iterator#remove()";
            throw new UnsupportedOperationException(msg);
        }
    }

    /**
     * Iterates the smaller collection and calls contains() on the larger, so the larger one's
     * lookup rules apply. With equal sizes, c2 is iterated. If either collection is empty, the
     * result is false.
     */
    public static <E> boolean hasCommonElement(Collection<E> c1, Collection<E> c2) {
        Collection<E> larger = c1;
        Collection<E> smaller = c2;
        if (c1.size() < c2.size()) {
            larger = c2;
            smaller = c1;
        }
        
        for (E element : smaller) {
            if (larger.contains(element))
                return true;
        }
        
        return false;
    }
}
