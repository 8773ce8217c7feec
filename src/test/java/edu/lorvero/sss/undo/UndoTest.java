/*
 * Checks undo and redo across a bean property change and a collection property change held by one
 * UndoManager. Each edit is performed first and then handed to the manager, which undoes from the
 * newest and redoes in the original order. The bean starts with name "old" and items ["a"].
 */
package edu.lorvero.sss.undo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.undo.UndoManager;

import org.junit.Test;

public class UndoTest {

    public static class Bean {
        private String name = "old";
        private final List<String> items = new ArrayList<String>(Arrays.asList("a"));

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<String> getItems() {
            return items;
        }
    }

    /** Job: a property change and a collection change undone and redone, one through a decorator. */
    @Test
    public void undoAndRedoPropertyAndCollectionChanges() {
        Bean bean = new Bean();
        UndoManager manager = new UndoManager();

        // The property change is wrapped in an UndoDecorator, so undo and redo go through the
        // decorator to the wrapped edit.
        PerformableEdit rename = new UndoDecorator(new UndoBeanPropertyChange("Rename", bean, "name", "new")) {
        };
        // performEdit applies the change; addEdit only records it for undo.
        rename.performEdit();
        manager.addEdit(rename);
        assertEquals("new", bean.getName());

        // Replaces the list's contents ["a"] with ["b", "c"].
        PerformableEdit refill = new UndoBeanCollectionPropertyChange<String>(
            "Refill", bean, "items", Arrays.asList("b", "c"));
        refill.performEdit();
        manager.addEdit(refill);
        assertEquals(Arrays.asList("b", "c"), bean.getItems());

        // The presentation name comes from the most recently added edit, "Refill".
        assertEquals("Undo Refill", manager.getUndoPresentationName());
        // The first undo reverts the newest edit, the list; the second reverts the name.
        manager.undo();
        assertEquals(Arrays.asList("a"), bean.getItems());
        manager.undo();
        assertEquals("old", bean.getName());
        // Redo re-applies in the original order: name first, then list.
        manager.redo();
        manager.redo();
        assertEquals("new", bean.getName());
        assertEquals(Arrays.asList("b", "c"), bean.getItems());
    }
}
