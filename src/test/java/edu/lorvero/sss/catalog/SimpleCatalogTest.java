/*
 * Checks SimpleCatalog and SimpleItemGroup through the listener calls they make, so each test pins
 * down both the resulting contents and the exact order and indexes of the notifications. The
 * recorder turns every listener call into a string in a list that the test owns, and the tests
 * compare that list whole. Items compare by name, so separate Item objects can stand for the same
 * entry, and assertSame checks where the catalog's own instance must come back.
 */
package edu.lorvero.sss.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SimpleCatalogTest {

    /**
     * Test item whose equality and hash depend only on its name; cloneItem returns a new Item with
     * the same name.
     */
    static class Item implements CatalogItem<Item> {
        final String name;

        Item(String name) {
            this.name = name;
        }

        public Item cloneItem() {
            return new Item(name);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Item && ((Item) o).name.equals(name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Records each call as "method:arg,arg" without the catalog or group argument. */
    @SuppressWarnings("unchecked")
    static <L> L recorder(Class<L> type, final List<String> calls) {
        // The proxy implements only the given listener interface. It answers equals and hashCode
        // by identity so it can sit in listener collections, and it appends every other call to
        // calls and answers it with null.
        return (L) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                if (m.getDeclaringClass() == Object.class) {
                    return m.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
                }
                StringBuilder call = new StringBuilder(m.getName()).append(':');
                // Starts at 1 to drop the event source, so itemAdded(catalog, A, 0) is recorded as
                // "itemAdded:A,0".
                for (int a = 1; a < args.length; a++) {
                    Object arg = args[a];
                    call.append(a > 1 ? "," : "")
                        .append(arg instanceof CatalogItemGroup ? ((CatalogItemGroup<?, ?, ?>) arg).getName() : arg);
                }
                calls.add(call.toString());
                return null;
            }
        });
    }

    /** Job: items and groups added, found and removed, with listeners told. */
    @Test
    public void addFindRemoveWithListeners() {
        List<String> catalogCalls = new ArrayList<String>();
        List<String> groupCalls = new ArrayList<String>();
        SimpleCatalog<Item> catalog = new SimpleCatalog<Item>("Calibrators");
        catalog.addListener(recorder(SimpleCatalogListener.class, catalogCalls));

        Item a = catalog.addItem(new Item("A"));
        // The second A equals the first and is skipped, so B lands at index 1 and C at index 2,
        // giving a size of 3.
        catalog.addItems(Arrays.asList(new Item("B"), new Item("A"), new Item("C")));
        assertEquals(3, catalog.size());

        // A group's member equal to a catalog item becomes that item; a new member joins the catalog.
        SimpleItemGroup<Item> group = new SimpleItemGroup<Item>();
        group.setName("Bright");
        group.add(new Item("A"));
        group.add(new Item("D"));
        group.addListener(recorder(SimpleItemGroupListener.class, groupCalls));
        assertTrue(catalog.addGroup(group));
        // Adding the same group a second time returns false and sends no second groupAdded.
        assertFalse(catalog.addGroup(group));
        // The group's A has been replaced by a, and D has been appended to the catalog at index 3.
        assertSame(a, group.get(0));
        assertEquals(4, catalog.size());
        assertSame(group, catalog.getGroup("Bright"));
        assertEquals(Arrays.asList(group), catalog.getGroupsThatContain(new Item("D")));
        assertEquals(2, catalog.indexOf(new Item("C")));

        // Removing an item from the catalog takes it out of every group.
        assertEquals(new Item("A"), catalog.removeItem(new Item("A")));
        assertNull(catalog.removeItem(new Item("Z")));
        assertEquals(1, group.size());
        assertSame(group, catalog.removeGroup(group));
        assertNull(catalog.getGroup("Bright"));
        // The catalog holds B, C and D here, so moving index 0 to index 2 reports itemMoved:B,0,2.
        catalog.moveItem(0, 2);

        assertEquals(Arrays.asList("itemAdded:A,0", "itemAdded:B,1", "itemAdded:C,2", "itemAdded:D,3",
                                   "groupAdded:Bright,0", "itemRemoved:A,0", "groupRemoved:Bright,0",
                                   "itemMoved:B,0,2"),
                     catalogCalls);
        assertEquals(Arrays.asList("memberRemoved:A,0"), groupCalls);

        // A swap reports each member's final index.
        group.add(new Item("E"));
        group.add(new Item("F"));
        groupCalls.clear();
        group.swap(0, 2);
        // The group holds D, E and F. The swap is reported as two moves: F from 2 to 0 gives F, D,
        // E, and then D from 1 to 2 gives F, E, D.
        assertEquals(Arrays.asList("memberMoved:F,2,0", "memberMoved:D,1,2"), groupCalls);
    }

    /** Job: a copy tells its own listeners; removals by index and group swaps report the right indexes. */
    @Test
    public void copyRemoveAtAndSwapGroups() {
        List<String> calls = new ArrayList<String>();
        // The listener is added to the clone, so all eight expected calls come from the copy
        // itself.
        SimpleCatalog<Item> copy = new SimpleCatalog<Item>("Calibrators").clone();
        copy.addListener(recorder(SimpleCatalogListener.class, calls));
        Item a = copy.addItem(new Item("A"));
        copy.addItemEvenIfEqualToCurrentItem(new Item("A"));
        // Removing by index 1 drops the second, equal A and reports itemRemoved:A,1; getItem(0) is
        // still the first instance.
        copy.removeItem(1);
        assertSame(a, copy.getItem(0));
        for (String name : Arrays.asList("G0", "G1", "G2")) {
            // The constructor adds each group to the catalog, which fires groupAdded at indexes 0,
            // 1 and 2.
            new SimpleItemGroup<Item>(copy, name);
        }
        // Reported like the group swap: G2 moves from 2 to 0 (G2, G0, G1), then G0 moves from 1 to
        // 2 (G2, G1, G0).
        copy.swapGroups(0, 2);
        assertEquals(Arrays.asList("itemAdded:A,0", "itemAdded:A,1", "itemRemoved:A,1", "groupAdded:G0,0",
                                   "groupAdded:G1,1", "groupAdded:G2,2", "groupMoved:G2,2,0", "groupMoved:G0,1,2"),
                     calls);
    }

    /** Job: shifting a catalog item keeps its equal twin and its groups; a group's copy gets a name not in use. */
    @Test
    public void shiftItemAndCopyGroup() {
        SimpleCatalog<Item> catalog = new SimpleCatalog<Item>("Calibrators");
        SimpleItemGroup<Item> group = new SimpleItemGroup<Item>(catalog, "T");
        // Adding A through the group puts it into the catalog as well, and the equal twin makes
        // the catalog's size 2.
        group.add(new Item("A"));
        catalog.addItemEvenIfEqualToCurrentItem(new Item("A"));
        // After the shift the catalog still holds both As, and the group still holds one.
        catalog.incrementIndexOfItem(new Item("A"));
        assertEquals(2, catalog.size());
        assertEquals(1, group.size());
        SimpleItemGroup<Item> first = group.cloneIntoSameCatalog();
        group.cloneIntoSameCatalog();
        catalog.removeGroup(first);
        // Two copies were made and the first was removed; the third copy is named "T (Copy 3)".
        assertEquals("T (Copy 3)", group.cloneIntoSameCatalog().getName());
    }
}
