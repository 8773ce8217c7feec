package edu.lorvero.sss.model.source;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.catalog.Catalog;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.UserAccountable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A catalog of sources and source lookup tables. The sources of every table in the catalog are
 * items of the catalog too; the catalog's main group listens to the tables and adds the sources
 * put into them.
 */
@XmlRootElement
@XmlType(propOrder = {"entries", "xmlSourceGroups"})
public class SourceCatalog
       extends Catalog<SourceCatalogEntry, SourceGroup, SourceCatalog>
{
    // Assigned by createMainGroup, which the Catalog constructor and clone call. It must have no
    // initializer, or the assignment made during the super constructor would be overwritten.
    private SourceGroup mainGroup;

    private Long owner;

    /** The priorities users give this catalog, keyed by user id. */
    private SortedMap<Long, Integer> priorities = new TreeMap<Long, Integer>();

    public SourceCatalog()
    {
        this(null);
    }

    public SourceCatalog(String nameOfCatalog)
    {
        super(nameOfCatalog);
        setOwner(null);
    }

    /** A null owner means the catalog is public. */
    public void setOwner(Long userId)
    {
        owner = (userId == null) ? UserAccountable.NULL_USER_ID : userId;
    }

    @XmlTransient
    public Long getOwner()
    {
        return owner;
    }

    @SuppressWarnings("unused")
    private SortedMap<Long, Integer> getPriorities()
    {
        return priorities;
    }

    @SuppressWarnings("unused")
    private void setPriorities(SortedMap<Long, Integer> newPriorities)
    {
        priorities = newPriorities;
    }

    @Override
    protected SourceGroup createMainGroup()
    {
        setReservedGroupName("All Sources");
        mainGroup = new SourceGroup(this);
        return mainGroup;
    }

    @Override
    public SourceGroup createGroup()
    {
        return new SourceGroup();
    }

    /**
     * The listener that the tables of this catalog's groups report to.
     */
    SourceTableListener getTableListener()
    {
        return mainGroup.getTableListener();
    }

    /**
     * Makes every source of the table an item of this catalog. A table source equal to an item is
     * replaced in the table by that item, so the catalog and the table share one instance.
     */
    void addSourcesFrom(SourceLookupTable table)
    {
        List<SourceCatalogEntry> items = getInternalItemList();

        for (Date key : table.getKeySet())
        {
            Source tableSource = table.get(key);
            int index = items.indexOf(tableSource);
            if (index < 0)
            {
                addItem(tableSource);
            }
            else if (items.get(index) != tableSource)
            {
                table.put(key, (Source)items.get(index));
            }
        }
    }

    public List<Source> getSources() throws RepositoryException
    {
        return mainGroup.getSources();
    }

    public List<Source> findSourceByName(String name) throws RepositoryException
    {
        return mainGroup.findSourceByName(name);
    }

    /**
     * Puts every source that does not move into the group of its hour of J2000 right ascension
     * ("RA 00h" ... "RA 23h") and into that of its ten-degree band of declination ("Dec +30"
     * holds +30 up to +40, "Dec -10" holds -10 up to 0), making the groups that are missing.
     * Sources are only added to these groups, never removed from them.
     */
    public void updateRaAndDecGroups()
    {
        for (SourceCatalogEntry entry : getItems())
        {
            if (!(entry instanceof Source) || ((Source)entry).isMoving())
            {
                continue;
            }
            SkyPosition position = ((Source)entry).getPosition();
            try
            {
                if (!CelestialCoordinateSystem.EQUATORIAL.equals(position.getCoordinateSystem())
                    || !Epoch.J2000.equals(position.getEpoch()))
                {
                    position = position.toPosition(CelestialCoordinateSystem.EQUATORIAL, Epoch.J2000, null, null);
                }
            }
            catch (CoordinateConversionException ex)
            {
                continue;
            }
            double ra = position.getLongitude().toUnits(ArcUnits.DEGREE).doubleValue();
            double dec = position.getLatitude().toUnits(ArcUnits.DEGREE).doubleValue();
            addToGroup(String.format("RA %02dh", (int)(ra / 15.0) % 24), entry);
            addToGroup(String.format("Dec %+03d", 10 * (int)Math.floor(Math.min(dec, 89.999) / 10.0)), entry);
        }
    }

    private void addToGroup(String groupName, SourceCatalogEntry entry)
    {
        SourceGroup group = getGroup(groupName);
        if (group == null)
        {
            group = new SourceGroup(this, groupName);
        }
        group.add(entry);
    }

// BEGIN -- METHODS USED ONLY BY JAXB
    @XmlElementWrapper
    @XmlElements({
        @XmlElement(name = "source", type = Source.class),
        @XmlElement(name = "sourceLookupTable", type = SourceLookupTable.class)
    })
    private List<SourceCatalogEntry> getEntries()
    {
        return getInternalItemList();
    }

    @SuppressWarnings("unused")
    private void setEntries(List<SourceCatalogEntry> replacementList)
    {
        setInternalItemList(replacementList);
    }

    @XmlElementWrapper(name = "sourceGroups")
    @XmlElementRef
    private SourceGroup[] getXmlSourceGroups()
    {
        return getInternalGroupList().toArray(new SourceGroup[0]);
    }

    @SuppressWarnings("unused")
    private void setXmlSourceGroups(SourceGroup[] replacements)
    {
        setInternalGroupList(new ArrayList<SourceGroup>(Arrays.asList(replacements)));
    }
// END -- METHODS USED ONLY BY JAXB
}
