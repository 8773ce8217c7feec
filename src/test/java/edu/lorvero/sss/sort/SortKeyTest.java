/*
 * Checks the reflective sort keys that read a value by calling a named method on each element. The
 * tests cover chaining keys, nulls, the sort orders, custom enum orders, methods that cannot be
 * called, and serialization after use. Items sort through a helper that copies them into a new
 * list, so each call starts from the given order.
 */
package edu.lorvero.sss.sort;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SortKeyTest {

    /**
     * Declaration order RED, GREEN, BLUE is the enum key's natural order.
     */
    public enum Color { RED, GREEN, BLUE }

    public static class Item {
        private final String name;
        private final Integer rank;
        private final Color color;
        Item(String name, Integer rank, Color color) { this.name = name; this.rank = rank; this.color = color; }
        public String getName() { return name; }
        public Integer getRank() { return rank; }
        public Color getColor() { return color; }
        /**
         * toString gives "a2" for A2, which the toString-based sort compares.
         */
        @Override public String toString() { return name + rank; }
    }

    private static final Item A2 = new Item("a", 2, Color.BLUE);
    private static final Item B1 = new Item("b", 1, Color.RED);
    private static final Item A5 = new Item("a", 5, Color.GREEN);
    /**
     * The null name is used to test where nulls sort.
     */
    private static final Item NONAME = new Item(null, 3, Color.RED);

    private static List<Item> sorted(java.util.Comparator<Item> c, Item... items) {
        List<Item> list = new ArrayList<Item>(Arrays.asList(items));
        Collections.sort(list, c);
        return list;
    }

    /** Name ascending, then rank descending; the second key only breaks ties. */
    @Test
    public void compoundComparatorSortsByKeysInTurn() {
        ReflectiveStringSortKey<Item> byName = new ReflectiveStringSortKey<Item>("getName");
        ReflectiveIntSortKey<Item> byRank = new ReflectiveIntSortKey<Item>("getRank");
        byRank.setOrder(SortOrder.DESCENDING);
        CompoundComparator<Item> c = new CompoundComparator<Item>(byName, byRank);
        // Both "a" items tie on name and are ordered by rank descending, 5 before 2. b comes last.
        assertEquals(Arrays.asList(A5, A2, B1), sorted(c, B1, A2, A5));
        byName.setMethodName("toString");
        // Sorting the strings "a2", "a5", "b1" puts A2 before A5.
        assertEquals(Arrays.asList(A2, A5, B1), sorted(byName, B1, A5, A2));
    }

    /** Nulls go last in natural order and first in descending order; AS_IS keeps the list. */
    @Test
    public void nullValuesAndOrders() {
        ReflectiveStringSortKey<Item> byName = new ReflectiveStringSortKey<Item>("getName");
        assertEquals(Arrays.asList(A2, B1, NONAME), sorted(byName, NONAME, B1, A2));
        byName.setOrder(SortOrder.DESCENDING);
        // Descending reverses the null placement as well.
        assertEquals(Arrays.asList(NONAME, B1, A2), sorted(byName, B1, NONAME, A2));
        byName.setOrder(SortOrder.AS_IS);
        // Collections.sort is stable, so AS_IS keeps the input order B1, A2.
        assertEquals(Arrays.asList(B1, A2), sorted(byName, B1, A2));
    }

    /** An enum key follows its custom order, unlisted values last; other keys refuse CUSTOM. */
    @Test
    public void enumKeyCustomOrder() {
        ReflectiveEnumSortKey<Color, Item> byColor = new ReflectiveEnumSortKey<Color, Item>("getColor");
        assertEquals(Arrays.asList(B1, A5, A2), sorted(byColor, A2, B1, A5));
        byColor.setCustomOrder(Arrays.asList(Color.BLUE, Color.RED));
        byColor.setOrder(SortOrder.CUSTOM);
        // BLUE then RED come first, and the unlisted GREEN goes last.
        assertEquals(Arrays.asList(A2, B1, A5), sorted(byColor, A5, B1, A2));
        try {
            // An int key rejects CUSTOM with IllegalArgumentException.
            new ReflectiveIntSortKey<Item>("getRank").setOrder(SortOrder.CUSTOM);
            fail("CUSTOM on an int key");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** A method that cannot be called gives the key's default value instead of failing. */
    @Test
    public void missingMethodFallsBackToDefault() {
        ReflectiveIntSortKey<Object> key = new ReflectiveIntSortKey<Object>("getRank");
        // String has no getRank, so it takes the default, which sorts below A2's rank 2.
        assertTrue(key.compare("no such method", A2) < 0);
    }

    /** A key that has already sorted can still be serialized. */
    @Test
    public void usedKeySerializes() throws Exception {
        ReflectiveStringSortKey<Item> byName = new ReflectiveStringSortKey<Item>("getName");
        sorted(byName, B1, A2);
        // The test passes if writeObject throws nothing after the key has been used.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(byName);
    }
}
