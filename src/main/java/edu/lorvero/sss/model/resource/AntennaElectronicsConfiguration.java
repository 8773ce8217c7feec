package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.resource.evla.EvlaAntennaElectronics;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.stream.XMLStreamException;

/**
 * Base of the antenna electronics that a resource stores as one XML document. It keeps the
 * execution listeners; subclasses call notifyExecutionListeners after each execution.
 */
@XmlSeeAlso({EvlaAntennaElectronics.class})
public abstract class AntennaElectronicsConfiguration implements AntennaElectronics {

    private transient List<ActionListener> executionListeners = new ArrayList<ActionListener>();

    public static AntennaElectronicsConfiguration fromXml(Reader reader)
    throws JAXBException, XMLStreamException {
        return ModelUtility.getSharedInstance().getJaxbUtility()
                           .readObjectAsXmlFrom(reader, AntennaElectronicsConfiguration.class, null);
    }

    // A listener added twice is told twice.
    public void addExecutionListener(ActionListener listener) {
        if (listener != null)
            this.executionListeners.add(listener);
    }

    // Removes by identity: a configuration equals its clone, and removing one must keep the other.
    public void removeExecutionListener(ActionListener listener) {
        for (int i = 0; i < this.executionListeners.size(); i++)
            if (this.executionListeners.get(i) == listener) {
                this.executionListeners.remove(i);
                return;
            }
    }

    /** Tells every execution listener that this electronics has just executed. */
    protected void notifyExecutionListeners() {
        final ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "executed");
        // A copy, so a listener may add or remove listeners while being told.
        for (ActionListener listener : new ArrayList<ActionListener>(this.executionListeners))
            listener.actionPerformed(event);
    }

    /** The copy has no listeners; the backends of its resource register with it. */
    @Override
    public AntennaElectronicsConfiguration clone() {
        try {
            final AntennaElectronicsConfiguration clone = (AntennaElectronicsConfiguration)super.clone();
            clone.executionListeners = new ArrayList<ActionListener>();
            return clone;
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
