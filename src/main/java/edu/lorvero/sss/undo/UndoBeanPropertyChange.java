/*
 * Records a change to one bean property so it can be applied, undone and redone through the
 * property's setter. The constructor resolves the setter with Introspector and reads the current
 * value through the getter as oldValue. It does not apply newValue; that happens on performEdit or
 * redo, while undo writes oldValue back. undo and redo first call the AbstractUndoableEdit
 * versions, which track the undone state and throw on out-of-order calls.
 */
package edu.lorvero.sss.undo;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.apache.log4j.Logger;

public class UndoBeanPropertyChange extends AbstractUndoableEdit
        implements PerformableEdit {
    @SuppressWarnings("unchecked")
	private static final Logger log =
        Logger.getLogger(UndoBeanPropertyChange.class);

    private static final long serialVersionUID = 1L;

    private Object dest;
    private Method setMethod;

    protected Object oldValue = null;
    protected Object newValue;

    private String presentationName;

    public UndoBeanPropertyChange(Object dest, String propertyName,
            Object newValue) {
        this.dest = dest;
        this.newValue = newValue;

        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(dest.getClass());
            for (PropertyDescriptor d : beanInfo.getPropertyDescriptors()) {
                if (d.getName().equals(propertyName)) {
                    setMethod = d.getWriteMethod();
                    // Captures the value from before the edit. For a property without a getter
                    // this call fails, and the catch turns the failure into a RuntimeException.
                    oldValue = d.getReadMethod().invoke(dest);
                    break;
                }
            }
        } catch (Exception ex) {
            log.error("Error calling get/set method for bean property " +
                propertyName + " on " + dest, ex);
            throw new RuntimeException(ex);
        }

        // Null both when no property has the given name and when the property has no setter, so
        // read-only properties are refused here.
        if (setMethod == null) {
            throw new RuntimeException("Unable to locate get/set " +
                "method for bean property " + propertyName+ " on " +
                dest);
        }
    }

    public UndoBeanPropertyChange(String presentationName, Object dest,
            String propertyName, Object newValue) {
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

    /**
     * Replaces the value that will be restored on undo.
     * 
     * @param value
     *            the value to set as old.
     */
    public void setOldValue(Object value) {
    	oldValue = value;
    }

    protected void setValue(Object value) {
        try {
            // Uses getDestination rather than the field, so a subclass that overrides it redirects
            // every write.
            setMethod.invoke(getDestination(), value);
        } catch (Exception ex) {
            log.error("Unable to invoke set method on " + getDestination() +
                    " with parameter: " + value, ex);
            throw new RuntimeException(ex);
        }
    }

    protected Object getDestination() {
    	return dest;
    }
}
