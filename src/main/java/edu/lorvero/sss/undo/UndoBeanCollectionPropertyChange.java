/*
 * Records a change to a collection-valued bean property so it can be applied, undone and redone by
 * rewriting the contents of the collection the getter returns; no setter is called. The
 * constructor finds the getter through Introspector and copies the current contents as the old
 * value. performEdit and redo copy newValue into the live collection, and undo copies the saved
 * contents back. undo and redo call the AbstractUndoableEdit versions first, so they follow its
 * undone state and throw when called out of order.
 */
package edu.lorvero.sss.undo;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.apache.log4j.Logger;

public class UndoBeanCollectionPropertyChange<T> extends AbstractUndoableEdit
        implements PerformableEdit {

    @SuppressWarnings("unchecked")
	private static final Logger log =
        Logger.getLogger(UndoBeanPropertyChange.class);

    private static final long serialVersionUID = 1L;

    private Object dest;
    private Method getMethod;

    /**
     * Independent ArrayList copy taken at construction, so later in-place changes to the live
     * collection cannot alter what undo restores.
     */
    private Collection<T> oldValue = null;
    private Collection<T> newValue;

    /**
     * Stays null unless the four-argument constructor or setPresentationName sets it, and
     * getPresentationName returns it as is.
     */
    private String presentationName;

    public UndoBeanCollectionPropertyChange(Object dest, String propertyName,
            Collection<T> newValue) {
        this.dest = dest;
        this.newValue = newValue;

        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(dest.getClass());
            for (PropertyDescriptor d : beanInfo.getPropertyDescriptors()) {
                if (d.getName().equals(propertyName)) {
                    getMethod = d.getReadMethod();
                    oldValue = new ArrayList<T>();

                    // make a copy of the collection
                    oldValue.addAll((Collection<T>) getMethod.invoke(dest));
                }
            }
        } catch (Exception ex) {
            log.error("Error calling get/set method for bean property " +
                propertyName + " on " + dest, ex);
            throw new RuntimeException(ex);
        }

        // Reached when no descriptor has the given name, so a bad property name fails at
        // construction rather than at undo time.
        if (getMethod == null) {
            throw new RuntimeException("Unable to locate get/set " +
                "method for bean property " + propertyName + " on " +
                dest);
        }
    }

    public UndoBeanCollectionPropertyChange(String presentationName,
            Object dest, String propertyName, Collection<T> newValue) {
        this(dest, propertyName, newValue);
        setPresentationName(presentationName);
    }

    @Override
    public String getPresentationName() {
        return presentationName;
    }

    public void setPresentationName(String name) {
        this.presentationName = name;
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        setValue(oldValue);
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        setValue(newValue);
    }

    @Override
    public void performEdit() {
        setValue(newValue);
    }

    @SuppressWarnings("unchecked")
	private void setValue(Collection<T> value) {
        try {
            Collection<T> coll = (Collection<T>) getMethod.invoke(dest);
            // Clearing and then adding keeps the bean's own collection instance. For example, with
            // live [a, b] and newValue [c], performEdit leaves [c] and undo leaves [a, b].
            coll.clear();
            coll.addAll(value);
        } catch (Exception ex) {
            log.error("Unable to invoke set method on " + dest + " with " +
                "parameter: " + value, ex);
            throw new RuntimeException(ex);
        }
    }
}
