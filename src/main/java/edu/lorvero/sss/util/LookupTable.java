/*
 * Keeps a sorted map from keys to values and answers get by floor, so a key that is not stored
 * finds the value of the nearest stored key below it. Updates go straight to the underlying
 * TreeMap, while key sets, toMap and clone return copies.
 */
package edu.lorvero.sss.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class LookupTable<K extends Comparable<K>, V> 
        implements Cloneable {

    private SortedMap<K, V> table;

    public LookupTable() {
        table = new TreeMap<K, V>();
    }

    public LookupTable(Comparator<? super K> c) {
        table = new TreeMap<K, V>(c);
    }

    public void clear() {
        table.clear();
    }

    public V put(K key, V value) {
        return table.put(key, value);
    }

    public void putAll(Map<K, V> map) {
        table.putAll(map);
    }

    public V remove(K key) {
        return table.remove(key);
    }

    public int removeValue(V value) {
        int removals = 0;
        // Keys are gathered into a separate set first, so removals do not disturb an iteration
        // over the live map.
        for (K key : getKeySetFor(value)) {
            if (remove(key).equals(value)) {
                ++removals;
            }
        }
        return removals;
    }

    public boolean containsKey(K key) {
        return table.containsKey(key);
    }

    public boolean containsValue(V value) {
        return table.containsValue(value);
    }

    /**
     * Returns the value of the greatest key that is less than or equal to the given key,
     * or null if there is no such key.
     */
    public V get(K key) {
        // An empty table, or a key below the smallest stored key, has no floor.
        if (table.isEmpty() || key.compareTo(table.firstKey()) < 0) {
            return null;
        } else {
            // Starting at the last key means a lookup beyond every stored key ends here; with keys
            // 10, 20, 30, get(35) returns the value at 30.
            K correctKey = table.lastKey();
            K prevKey = null;
            for (K tableKey : table.keySet()) {
                int keyCompare = key.compareTo(tableKey);
                // The first stored key at or above the lookup key ends the search: an equal key is
                // used as is, otherwise the key before it, so get(25) returns the value at 20.
                // prevKey is always set by then, because the lookup key is not below the first
                // key.
                if (keyCompare < 1) {
                    correctKey = (keyCompare == 0) ? tableKey : prevKey;
                    break;
                }
                prevKey = tableKey;
            }
            return table.get(correctKey);
        }
    }

    /** Returns the greatest key at or below the given one, or null if there is none. */
    public K getLargestKeyLessThanOrEqualTo(K key) {
        if (table.containsKey(key))
            return key;
        // headMap excludes the key itself, which is why the exact match is tested first.
        SortedMap<K, V> lower = table.headMap(key);
        return lower.isEmpty() ? null : lower.lastKey();
    }

    /** Returns the smallest key above the given one, or null if there is none. */
    public K getSmallestKeyGreaterThan(K key) {
        // tailMap includes the key itself, so a stored equal key is skipped before the next one is
        // taken.
        Iterator<K> higher = table.tailMap(key).keySet().iterator();
        if (table.containsKey(key))
            higher.next();
        return higher.hasNext() ? higher.next() : null;
    }

    public SortedSet<K> getKeySet() {
        TreeSet<K> result = new TreeSet<K>();
        result.addAll(table.keySet());
        return result;
    }

    public SortedSet<K> getKeySetFor(V value) {
        TreeSet<K> result = new TreeSet<K>();
        for (Map.Entry<K, V> tableEntry : table.entrySet()) {
            if (tableEntry.getValue().equals(value)) {
                result.add(tableEntry.getKey());
            }
        }

        return result;
    }

    public int size() {
        return table.size();
    }

    public SortedMap<K, V> toMap() {
        return new TreeMap<K, V>(table);
    }

    public String toString() {
        String EOL = System.getProperty("line.separator");
        StringBuilder buff = new StringBuilder(EOL);
        for (K key : getKeySet()) {
            buff.append('(')
                .append(key.toString()).append(", ")
                .append(get(key).toString())
                .append(')').append(EOL);
        }

        return buff.toString();
    }

    @SuppressWarnings("unchecked")
    public LookupTable<K, V> clone() {
        try {
            // super.clone copies only the field reference, so the map is replaced with a copy; the
            // values are still shared.
            LookupTable<K, V> clone = (LookupTable<K, V>)super.clone();
            clone.table = toMap();
            return clone;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o == this)
            return true;

        // Classes must match exactly, so a subclass instance never equals a plain LookupTable.
        if (!o.getClass().equals(getClass()))
            return false;

        LookupTable<K, V> other = (LookupTable<K, V>)o;

        return table.equals(other.table);
    }

    public int hashCode() {
        return table.hashCode();
    }

}
