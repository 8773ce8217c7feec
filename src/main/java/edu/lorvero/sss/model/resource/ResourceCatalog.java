/*
 * A catalog of resources and resource groups that adds audit fields, an owner, per-user priorities
 * and XML reading and writing. Its ResourceProvider lookups scan the entry list linearly. Before
 * XML is written, giveItemsCatalogIds replaces each resource's xmlId with a unique name-based id;
 * after XML is read, each resource runs its own post-load step. Cloning copies the priority map,
 * clears the row version and sets new timestamps.
 */
package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.catalog.Catalog;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.UserAccountable;
import edu.lorvero.sss.util.Identifiable;
import edu.lorvero.sss.util.StringUtil;
import edu.lorvero.sss.xml.XmlSerializable;
import edu.lorvero.sss.xml.XmlSerializationException;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamException;

/**
 * A catalog of resources.
 */
@XmlRootElement
@XmlType(
    propOrder = {
        "createdBy",
        "createdOn",
        "lastUpdatedBy",
        "lastUpdatedOn",
        "entries",
        "xmlResourceGroups"
    }
)
@SuppressWarnings("serial")
public class ResourceCatalog
       extends Catalog<Resource, ResourceGroup, ResourceCatalog>
       implements Identifiable, UserAccountable, ResourceProvider, XmlSerializable
{
    private Long createdBy;
    private Date createdOn;
    private Long lastUpdatedBy;
    private Date lastUpdatedOn;
    private Long owner;
    private Long rowVersion = null;
    /** The priorities users give this catalog, keyed by user id. */
    private SortedMap<Long, Integer> priorities = new TreeMap<Long, Integer>();


    public ResourceCatalog() {
        this(null);
    }


    // Owner and audit users start as NULL_USER_ID; the two timestamps come from separate Date
    // objects.
    public ResourceCatalog(String nameOfCatalog) {
        super(nameOfCatalog);

        this.setOwner(null);
        this.setCreatedBy(null);
        this.setLastUpdatedBy(null);
        this.setCreatedOn(new Date());
        this.setLastUpdatedOn(new Date());
    }


    /* Identifiable *******************************************************************************/

    protected long getIdOfUnidentified() {
        // The same UNIDENTIFIED value that Resource.setId stores for a null id.
        return Identifiable.UNIDENTIFIED;
    }



    /* Catalog ************************************************************************************/

    @Override
    protected ResourceGroup createMainGroup() {
        // The reserved name is set before the main group is built, and that group is created with
        // this catalog passed to its constructor.
        this.setReservedGroupName("All Resources");
        return new ResourceGroup(this);
    }


    @Override
    public ResourceGroup createGroup() {
        // Unlike the main group, this group is made with the no-argument constructor, which does
        // not receive the catalog.
        return new ResourceGroup();
    }


    /**
     * Clears this catalog's id, and the ids of its contained items.
     */
    @Override
    public void clearId() {
        // Also clears the row version and each resource's ids, recursively, so a save creates a
        // fresh copy of the whole catalog.
        super.clearId();
        this.rowVersion = null;
        for (Resource entry : this.getInternalItemList())
            entry.clearId();
    }



    /* UserAccountable ****************************************************************************/

    // A null owner means the catalog is public.
    public void setOwner(Long userId) {
        // Null becomes NULL_USER_ID, so getOwner never returns null.
        this.owner = (userId == null) ? UserAccountable.NULL_USER_ID : userId;
    }


    @XmlTransient
    public Long getOwner() {
        return this.owner;
    }


    private SortedMap<Long, Integer> getPriorities() {
        return this.priorities;
    }


    private void setPriorities(SortedMap<Long, Integer> newPriorities) {
        this.priorities = newPriorities;
    }


    /** Sets the priority of this catalog for its owner. */
    @XmlTransient
    public void setOwnerPriority(int newPriority) {
        // The entry is keyed by whoever owns the catalog at call time. Example: owner 42, priority
        // 5 gives {42=5}; after setOwner(7), getOwnerPriority returns 0 until a priority is set
        // for 7.
        this.getPriorities().put(this.getOwner(), newPriority);
    }


    /** The priority of this catalog for its owner, 0 if none was set. */
    public int getOwnerPriority() {
        // A missing entry gives 0 instead of a null unboxing error.
        final Integer op = this.getPriorities().get(this.getOwner());
        return (op != null) ? op : 0;
    }


    @Override
    public void setCreatedBy(Long userId) {
        this.createdBy = (userId == null) ? UserAccountable.NULL_USER_ID : userId;
    }


    @Override
    public void setCreatedOn(Date d) {
        if (d != null)
            this.createdOn = d;
    }


    @Override
    public void setLastUpdatedBy(Long userId) {
        this.lastUpdatedBy = (userId == null) ? UserAccountable.NULL_USER_ID : userId;
    }


    @Override
    public void setLastUpdatedOn(Date d) {
        if (d != null)
            this.lastUpdatedOn = d;
    }


    @Override
    public Long getCreatedBy() {
        return this.createdBy;
    }


    @Override
    public Date getCreatedOn() {
        return this.createdOn;
    }


    @Override
    public Long getLastUpdatedBy() {
        return this.lastUpdatedBy;
    }


    @Override
    public Date getLastUpdatedOn() {
        return this.lastUpdatedOn;
    }



    /* ResourceProvider ***************************************************************************/

    @Override
    public Resource findResourceById(long id)
    throws RepositoryException {
        // Returns the first resource with that id, or null. Searching for UNIDENTIFIED returns the
        // first unsaved resource.
        for (Resource r : this.getEntries()) {
            if (r.getId().longValue() == id)
                return r;
        }

        return null;
    }


    @Override
    public List<Resource> findResourceByName(String name)
    throws RepositoryException {
        // Exact, case-sensitive matches in entry order; a null name gives an empty list, never
        // null.
        final List<Resource> found = new ArrayList<Resource>();

        if (name != null) {
            for (Resource r : this.getEntries()) {
                if (name.equals(r.getName()))
                    found.add(r);
            }
        }

        return found;
    }


    @Override
    public List<Resource> getAllResources()
    throws RepositoryException {
        // A copy, so adding to or removing from it leaves the catalog unchanged.
        return new ArrayList<Resource>(this.getEntries());
    }



    /* XmlSerializable ****************************************************************************/

    public static ResourceCatalog fromXml(String xmlFile)
    throws JAXBException, XMLStreamException, FileNotFoundException {
        final ResourceCatalog rc =
            ModelUtility.getSharedInstance().getJaxbUtility()
                                         .xmlFileToObject(xmlFile, ResourceCatalog.class);
        // Each loaded resource must still renumber its backends and notify them, which
        // initAfterMadeFromXml does.
        return rc.initAfterMadeFromXml();
    }


    public static ResourceCatalog fromXml(Reader reader)
    throws JAXBException, XMLStreamException {
        final ResourceCatalog rc =
            ModelUtility.getSharedInstance().getJaxbUtility()
                                         .readObjectAsXmlFrom(reader, ResourceCatalog.class, null);
        return rc.initAfterMadeFromXml();
    }


    ResourceCatalog initAfterMadeFromXml() {
        for (Resource r : this.getInternalItemList())
            r.initAfterMadeFromXml();

        return this;
    }


    public String toXml()
    throws XmlSerializationException {
        // Ids are assigned before marshalling so the written xmlIds are the name-based ones.
        this.giveItemsCatalogIds();

        try {
            return ModelUtility.getSharedInstance().getJaxbUtility().objectToXmlString(this);
        }
        catch (JAXBException ex) {
            throw new XmlSerializationException(ex);
        }
    }


    public void writeAsXmlTo(Writer writer)
    throws JAXBException {
        this.giveItemsCatalogIds();

        ModelUtility.getSharedInstance().getJaxbUtility()
                    .writeObjectAsXmlTo(writer, this, null);
    }


    // Converts each name to an XML NCName with '_' as the replacement character, then numbers
    // repeats of the converted name. Example: three resources converting to "n" get "n", "n_2" and
    // "n_3". The ids stay on the resources after the write.
    private void giveItemsCatalogIds() {
        final HashMap<String, Integer> nameMap = new HashMap<String, Integer>();
        final StringUtil util = StringUtil.getInstance();

        for (Resource r : this.getInternalItemList()) {
            final String name = util.toXmlNCName(r.getName(), '_');
            final int count = nameMap.containsKey(name) ? nameMap.get(name) + 1 : 1;
            nameMap.put(name, count);
            r.xmlId = (count == 1) ? name : (name + "_" + count);
        }
    }


    @XmlElementWrapper
    @XmlElement(name = "resource")
    private List<Resource> getEntries() {
        return this.getInternalItemList();
    }


    @SuppressWarnings("unused")
    private void setEntries(List<Resource> replacementList) {
        this.setInternalItemList(replacementList);
    }


    @XmlElementWrapper(name = "resourceGroups")
    @XmlElementRef(name = "resourceGroup")
    private ResourceGroup[] getXmlResourceGroups() {
        // Writes the groups as an array under a "resourceGroups" wrapper; the setter hands JAXB's
        // array to the base class as a list.
        return this.getInternalGroupList().toArray(new ResourceGroup[0]);
    }


    @SuppressWarnings("unused")
    private void setXmlResourceGroups(ResourceGroup[] replacements) {
        this.setInternalGroupList(Arrays.asList(replacements));
    }



    /* Clone **************************************************************************************/

    @Override
    public ResourceCatalog clone() {
        ResourceCatalog clone = null;

        try {
            clone = super.clone();
            clone.rowVersion = null;
            clone.setPriorities(new TreeMap<Long, Integer>(this.getPriorities()));

            final Date d = new Date();

            clone.setCreatedOn((Date)d.clone());
            clone.setLastUpdatedOn(d);
            return clone;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
