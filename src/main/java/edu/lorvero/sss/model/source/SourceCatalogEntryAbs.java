/*
 * Holds the name and numeric id shared by catalog entries. A new or reset entry gets the
 * unidentified id and the placeholder name. Copies made by clone, and entries passed to clearId,
 * lose their id and row version. Equality and hash code depend only on the runtime class and the
 * name, never on the id.
 */
package edu.lorvero.sss.model.source;

import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.util.Identifiable;
import edu.lorvero.sss.util.ObjectUtility;
import edu.lorvero.sss.xml.XmlSerializationException;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The name and id shared by the entries of a source catalog. Two entries are equal when they are
 * of the same class and have the same name; subclasses add their own values.
 */
@XmlType
public abstract class SourceCatalogEntryAbs implements SourceCatalogEntry, Cloneable
{
    private static final String INIT_NAME = "[New Source]";

    @XmlAttribute
    private long id;

    private String name;
    private Long rowVersion = null;

    public SourceCatalogEntryAbs()
    {
        initialize();
    }

    private void initialize()
    {
        setId(null);
        setName(INIT_NAME);
    }

    public void reset()
    {
        initialize();
    }

    @Override
    public Long getId()
    {
        return id;
    }

    private void setId(Long newId)
    {
        // A null id is stored as Identifiable.UNIDENTIFIED, so the field always holds a number and
        // getId never returns null.
        id = (newId == null) ? Identifiable.UNIDENTIFIED : newId;
    }

    @Override
    public void clearId()
    {
        setId(null);
        rowVersion = null;
    }

    @Override
    @XmlAttribute(required = true)
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String newName)
    {
        name = newName;
    }

    public String toXml() throws XmlSerializationException
    {
        try
        {
            return ModelUtility.getSharedInstance().getJaxbUtility().objectToXmlString(this);
        }
        catch (JAXBException ex)
        {
            throw new XmlSerializationException(ex);
        }
    }

    /**
     * A shallow copy without id or row version.
     */
    @Override
    public Object clone()
    {
        try
        {
            // super.clone copies fields shallowly, so the copy shares the name string; only id and
            // row version are reset.
            SourceCatalogEntryAbs clone = (SourceCatalogEntryAbs)super.clone();
            clone.setId(null);
            clone.rowVersion = null;
            return clone;
        }
        catch (CloneNotSupportedException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        // Comparing classes rather than using instanceof keeps two different subclasses with the
        // same name from being equal.
        if ((o == null) || ! o.getClass().equals(getClass()))
        {
            return false;
        }
        return ObjectUtility.objectsAreEqual(name, ((SourceCatalogEntryAbs)o).name);
    }

    @Override
    public int hashCode()
    {
        // Uses the name alone, matching equals; 37*17 is the constant 629 added to the name's
        // hash.
        return 37*17 + ObjectUtility.hashCode(name);
    }
}
