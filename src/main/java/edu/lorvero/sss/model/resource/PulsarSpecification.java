package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.util.Identifiable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A science requirement for observing a pulsar. It holds nothing beyond its identity yet, so all
 * pulsar specifications are equal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PulsarSpecification implements Cloneable {

    @XmlTransient
    private Long id = Identifiable.UNIDENTIFIED;

    void clearId() {
        this.id = Identifiable.UNIDENTIFIED;
    }

    @Override
    public PulsarSpecification clone() {
        try {
            return (PulsarSpecification)super.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        return (o != null) && o.getClass().equals(getClass());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
