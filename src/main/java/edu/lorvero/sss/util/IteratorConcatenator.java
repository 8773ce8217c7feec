package edu.lorvero.sss.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This utility class allows unambiguous iteration over logically distinct collections of objects as
 * if they were a single {@link Collection}. An example might be:
 * <pre>
 * IteratorConcatenator<Item> allItems = new IteratorConcatenator<Item>(itemRootsToSearch.iterator());
 * for(Item item : itemRootsToSearch) {
 * allItems.addIterator(item.allDescendantsIterator());
 * }
 * for(Item item : allItems) {
 * //use item
 * }
 * </pre>
 *
 * @param <T> the element type of the {@link Iterator Iterators}.
 */
public class IteratorConcatenator<T> implements Iterable<T> {

        //fields

        private List<Iterator<T>> iterators = new ArrayList<Iterator<T>>();


        //constructors

        /**
         * This constructor will apply an arbitrary number of {@link Iterator} objects.
         *
         * @param iters an array of the same parameterized type as {@code this} instance.
         */
        public IteratorConcatenator(Iterator<T>... iters) {
            // The stored iterators are consumed by traversal. A second pass over the same instance
            // yields only what the first pass left.
            Collections.addAll(this.iterators, iters);
        }

        /**
         * The basic constructor will apply a {@link Collection} of {@link Iterator} objects.
         *
         * @param iters a {@link Collection} of the same parameterized type as {@code this} instance.
         */
        public IteratorConcatenator(Collection<Iterator<T>> iters) {
            this.iterators.addAll(iters);
        }

        /**
         * The convenience constructor will accept an arbitrary number of {@link Collection} objects
         * to be transformed into their contents' {@link Iterator} objects for this instance's iteration.
         *
         * @param collections an array of {@link Collection} objects of the same parameterized type as
         * {@code this} instance.
         */
        public IteratorConcatenator(Collection<T>... collections) {
            for(Collection<T> coll : collections)
                this.addCollection(coll);
        }

        /**
         * The dynamic constructor will construct an empty instance to which {@link Iterator} instances 
         * or {@link Collection} objects can be added later.
         */
        public IteratorConcatenator() { }

        
        //public methods

        /**
         * Add the given {@link Iterator} instance to this instance.
         *
         * @param iter an {@link Iterator} of the same parameterized type to be added to this instance.
         */
        public void addIterator(Iterator<T> iter) {
            this.iterators.add(iter);
        }

        /**
         * Adds the {@link Iterator} of the given {@link Collection} to this instance.
         *
         * @param collection the {@link Collection} whose {@link Iterator} is to be added to this instance.
         */
        public void addCollection(Collection<T> collection) {
            // The iterator is taken now. A fail-fast collection changed after this call makes
            // iteration throw ConcurrentModificationException.
            this.iterators.add(collection.iterator());
        }

        @Override
        public Iterator<T> iterator() {
            // Each call wraps the same stored iterators rather than fresh ones.
            return new IteratorConcatenatorIterator<T>(this.iterators);
        }

        //private inner classes

    private static final class IteratorConcatenatorIterator<T> implements Iterator<T> {

        //fields

        private Iterator<Iterator<T>> state = null;
        private Iterator<T> current = null;


        //constructors

        public IteratorConcatenatorIterator(List<Iterator<T>> iterators) {
            state = iterators.iterator();
            // With no iterators, an empty one stands in, so current is never null.
            current = state.hasNext() ? state.next() : Collections.<T>emptyIterator();
        }


        //public methods

        @Override
        public boolean hasNext() {
            // Exhausted or empty iterators are skipped by recursion, one call per consecutive
            // empty iterator.
            if(current.hasNext())
                return true;

            if(state.hasNext()) {
                current = state.next();
                return this.hasNext();
            }
            //BASE CASE
            return false;
        }

        @Override
        public T next() {
            if(current.hasNext())
                return current.next();

            // After the last element this returns null rather than throwing, and a null can also
            // be a real element.
            if(state.hasNext()) {
                current = state.next();
                return this.next();
            }
            //BASE CASE
            return null;
        }

        @Override
        public void remove() {
            // Call remove() right after next(). A hasNext() in between may already have moved
            // current to the following iterator.
            current.remove();
        }
    }
}
