package edu.lorvero.sss.model.source;

import edu.lorvero.sss.util.LookupTable;

import java.util.Date;
import java.util.Map;
import java.util.SortedSet;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A catalog entry that stands for a series of sources over time. Each source is in use from its
 * start time until the start time of the next one. The table's listener, if it has one, is told
 * when sources are put in, removed or cleared.
 */
@XmlRootElement
@XmlType(propOrder = {"xmlEntries"})
public class SourceLookupTable extends SourceCatalogEntryAbs
{
    // Lets source groups refer to this table by XML ID; every new table and clone gets a new one.
    @XmlAttribute(required = true)
    @XmlID
    String xmlId;

    private LookupTable<Date, Source> table;
    private SourceTableListener listener;

    public SourceLookupTable()
    {
        xmlId = makeXmlId();
        table = new LookupTable<Date, Source>();
    }

    private static String makeXmlId()
    {
        return "sourceTable-" + UUID.randomUUID().toString();
    }

    /**
     * Returns the source whose start time is the latest one not after the given time, or null if
     * the time is before every start time.
     */
    @Override
    public Source get(Date pointInTime)
    {
        return table.get(pointInTime);
    }

    @Override
    public boolean isCollection()
    {
        return true;
    }

    /**
     * Returns the start times of the sources, earliest first.
     */
    public SortedSet<Date> getKeySet()
    {
        return table.getKeySet();
    }

    /**
     * Makes the source the one in use from the given start time on and tells the listener.
     *
     * @return the source that started at that time before, or null.
     */
    public Source put(Date startTime, Source source)
    {
        Source formerSource = table.put(startTime, source);
        if (listener != null)
        {
            listener.sourceAdded(source, this);
        }
        return formerSource;
    }

    /**
     * Removes every entry of the given source; the listener is told if there was one.
     *
     * @return the number of entries removed.
     */
    public int removeValue(Source source)
    {
        int removals = table.removeValue(source);
        if ((removals > 0) && (listener != null))
        {
            listener.sourceRemoved(source, this);
        }
        return removals;
    }

    public void clear()
    {
        table.clear();
        if (listener != null)
        {
            listener.entriesCleared(this);
        }
    }

    public void setListener(SourceTableListener newListener)
    {
        listener = newListener;
    }

    /**
     * Removes the given listener if it is this table's listener.
     */
    public void removeListener(SourceTableListener formerListener)
    {
        if (listener == formerListener)
        {
            listener = null;
        }
    }

    /**
     * The sources are this table's parts, so their ids are cleared too.
     */
    @Override
    public void clearId()
    {
        super.clearId();
        for (Source source : table.toMap().values())
        {
            source.clearId();
        }
    }

    /**
     * Returns a copy of this table with no id, no listener and no sources.
     */
    SourceLookupTable cloneAllButSources()
    {
        SourceLookupTable clone = (SourceLookupTable)super.clone();
        clone.xmlId = makeXmlId();
        clone.listener = null;
        clone.table = new LookupTable<Date, Source>();
        return clone;
    }

    /**
     * Returns a copy of this table that holds copies of its sources.
     */
    @Override
    public SourceLookupTable cloneItem()
    {
        SourceLookupTable clone = cloneAllButSources();
        for (Map.Entry<Date, Source> entry : table.toMap().entrySet())
        {
            clone.table.put(entry.getKey(), entry.getValue().cloneItem());
        }
        return clone;
    }

    @Override
    public Object clone()
    {
        return cloneItem();
    }

    @Override
    public boolean equals(Object o)
    {
        return super.equals(o) && table.equals(((SourceLookupTable)o).table);
    }

    @Override
    public int hashCode()
    {
        return 37*super.hashCode() + table.hashCode();
    }

// BEGIN -- METHODS USED ONLY BY JAXB
    @XmlElement(name = "entry")
    private Entry[] getXmlEntries()
    {
        Map<Date, Source> entries = table.toMap();
        Entry[] result = new Entry[entries.size()];
        int e = 0;
        for (Map.Entry<Date, Source> entry : entries.entrySet())
        {
            result[e] = new Entry();
            result[e].start = entry.getKey();
            result[e++].source = entry.getValue();
        }
        return result;
    }

    private void setXmlEntries(Entry[] entries)
    {
        table.clear();
        for (Entry entry : entries)
        {
            table.put(entry.start, entry.source);
        }
    }

    /**
     * One source of the table, with its start time.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    static class Entry
    {
        @XmlAttribute(required = true)
        private Date start;

        @XmlElement(required = true)
        private Source source;
    }
// END -- METHODS USED ONLY BY JAXB
}
