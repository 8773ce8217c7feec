package edu.lorvero.sss.model.source;

import edu.lorvero.sss.catalog.CatalogItemGroup;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.util.Filter;
import edu.lorvero.sss.util.Identifiable;
import edu.lorvero.sss.xml.XmlSerializable;
import edu.lorvero.sss.xml.XmlSerializationException;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamException;

/**
 * A collection of <code>SourceCatalogEntry</code>s that is also a
 * <code>SourceProvider</code>.
 * <p>
 * A <code>SourceGroup</code> is used in one of two ways:
 * <ol>
 *   <li>
 *   It belongs to a <code>SourceCatalog</code>.  The catalog supplies the
 *   listener for the tables in the group, and sources found in those tables
 *   are added to the catalog.
 *   </li>
 *   <li>
 *   It does <b>not</b> belong to a <code>SourceCatalog</code>.  The group
 *   then listens to its own tables and adds their sources to itself.
 *   </li>
 * </ol>
 * </p>
 * 
 * @see SourceCatalogEntry
 */
@XmlRootElement
@XmlType(propOrder={"source", "sourceTable"})
public class SourceGroup 
	extends CatalogItemGroup<SourceCatalogEntry, SourceGroup, SourceCatalog> 
	implements Identifiable, Cloneable, SourceProvider, XmlSerializable
{
	// Passed to Listener: the checking variant checks the group's catalog on every table event.
	private static final boolean CHECK_FOR_NON_NULL_CATALOG     = true;
	private static final boolean DO_NOT_CHECK_FOR_NON_NULL_CATALOG = false;

	private SourceTableListener    tableListener;

	/**
	 * Creates a new <code>SourceGroup</code> with no name and no container.
	 */
	public SourceGroup() { this(null, null); }

	/** 
	 * Creates a new <code>SourceGroup</code> in the given container with
     * the given name.  If the container is <code>null</code>, the group
     * creates its own listener for its tables.
     */
	public SourceGroup(SourceCatalog container, String nameOfGroup) {
		super(container, nameOfGroup);

		if (container == null) {
	        tableListener = new Listener(this, CHECK_FOR_NON_NULL_CATALOG);
		}
	}

	// Always builds its own listener with the catalog check off, whatever the container is.
	SourceGroup(SourceCatalog container) {
		super(container);
		tableListener = new Listener(this, DO_NOT_CHECK_FOR_NON_NULL_CATALOG);
	}

	protected long getIdOfUnidentified() { return Identifiable.UNIDENTIFIED; }

	/*
	 * ----------------------------------------------------------
	 * Methods overridden from superclass.
	 * ----------------------------------------------------------
	 */

	/**
	 * Set the container of this <code>SourceGroup</code>.  If the new
	 * <code>SourceCatalog</code> is not the same as the current container,
	 * the following operations take place:
	 * <ul>
     * <li>
     *  the memberships of this group and its containers are adjusted to
     *  reflect the change
     * </li>
	 * <li>
	 * the SOURCE TABLES in this group are (re)assigned the appropriate
	 * listeners so that changes to their management will update the new
	 * container's mappings correctly.
	 * </li>
     * </ul>
	 */
	@Override
	public boolean setCatalog(SourceCatalog newCatalog) {
		// Same catalog: nothing changes and the tables keep their current listener.
		if (getCatalog() == newCatalog) { return true; }

		boolean haveNewCatalog = super.setCatalog(newCatalog);

		if (haveNewCatalog) {
            // With no catalog the group listens to its own tables. With a catalog it shares the
            // catalog's listener. Every table is then switched to that listener.
            tableListener = (newCatalog == null)
                            ? new Listener(this, CHECK_FOR_NON_NULL_CATALOG)
                            : newCatalog.getTableListener();

			synchronizeTablesWithListener();
		}

		return haveNewCatalog;
	}

    @Override
	protected void simplySetCatalog(SourceCatalog newCatalog) {
		super.simplySetCatalog(newCatalog);

        // Decided from the catalog as stored by the superclass, then pushed to all member tables.
        tableListener = (getCatalog() == null)
                        ? new Listener(this, CHECK_FOR_NON_NULL_CATALOG)
                        : newCatalog.getTableListener();

		synchronizeTablesWithListener();
	}

	/**
	 * Add the given <code>SourceCatalogEntry</code> to this group.
	 * If the new member is a <code>SourceLookupTable</code>, the group's
	 * table listener is set on the table and the table's sources are added.
	 * 
	 * @param newMember The member to be added.
	 */
	@Override
	public SourceCatalogEntry add(SourceCatalogEntry newMember) {
		SourceCatalogEntry addedMember = super.add(newMember);

        if (addedMember instanceof SourceLookupTable) {
			SourceLookupTable newTable = (SourceLookupTable) addedMember;
			// The listener is attached before copying sources, so later changes to the table also
			// reach the group or its catalog.
			newTable.setListener(tableListener);
			addSourcesFrom(newTable);
        }

		return addedMember;
	}

	/**
	 * Make sure that all of the sources in the given table are known to
	 * this group.
	 */
	private void addSourcesFrom(SourceLookupTable table) {

		// With a catalog, the catalog absorbs the table's sources instead of the group.
		if (getCatalog() != null) {
			getCatalog().addSourcesFrom(table);
			return;
		}

        List<SourceCatalogEntry> currentSources = getInternalMemberList();

		// A table source equal to an existing member is replaced in the table by that member, so
		// the group and its tables share one instance. Unmatched sources become new members.
		for (Date key : table.getKeySet()) {
			Source tableSource = table.get(key);
			int index = currentSources.indexOf(tableSource);
			if (index >= 0) {
				Source currentMember = (Source) currentSources.get(index);
				if (tableSource != currentMember) {
					table.put(key, currentMember);
				}
			}
			else { add(tableSource); }
		}
	}

	/**
	 * Remove the given entry from this group.  If the group has no catalog
     * and the entry is a <code>Source</code>, the entry will also be removed
     * from the group's tables.  If the group has no catalog and the entry
     * <i>is</i> a <code>SourceLookupTable</code>, then the group's listener
     * is removed from the table.
	 */
	@Override
	public SourceCatalogEntry remove(SourceCatalogEntry member) {
		SourceCatalogEntry removedMember = super.remove(member);

        if (removedMember != null) { finishRemovingMember(removedMember); }

		return removedMember;
	}

	/**
	 * Remove the entry from the group and return it.  If the group has no
	 * catalog and the entry is a <code>Source</code>, the entry will also be
	 * removed from the group's tables.  If the group has no catalog and the
     * entry <i>is</i> a <code>SourceLookupTable</code>, then the group's
     * listener is removed from the table.
	 *
	 * @param index The position of the entry in the group.
	 */
	@Override
	public SourceCatalogEntry remove(int index) {
		SourceCatalogEntry removedMember = super.remove(index);

        if (removedMember != null) { finishRemovingMember(removedMember); }

		return removedMember;
	}

	// With a catalog nothing more is done here. Without one, a removed table stops reporting to
	// this group, and a removed source is taken out of every table in the group.
	private void finishRemovingMember(SourceCatalogEntry removedMember) {
	
		if (getCatalog() == null) {
			if (removedMember instanceof SourceLookupTable) {
				((SourceLookupTable)removedMember).removeListener(tableListener);
			}
			else if (removedMember instanceof Source) {
				try {
					for (SourceLookupTable table : getSourceTables()) {
						table.removeValue((Source)removedMember);
					}
				}
				catch (RepositoryException ex) {
					// RepositoryException is rethrown unchecked so remove keeps its signature.
					throw new RuntimeException("PROGRAMMER ERROR", ex);
				}
			}
		}
	}

	/* 
	 * ----------------------------------------------------------
	 * Methods originally defined by this class.
	 * ----------------------------------------------------------
	 */

	public List<Source> removeAllSources() {
		List<Source> removedSources = new ArrayList<Source>();

		for (SourceCatalogEntry member : getAll()) {
			if (member instanceof Source) {
				removedSources.add((Source) remove(member));
			}
		}

		return removedSources;
	}

	public List<SourceLookupTable> removeAllSourceTables() {
		List<SourceLookupTable> removedTables = 
		    new ArrayList<SourceLookupTable>();

		for (SourceCatalogEntry member : getAll()) {
			if (member instanceof SourceLookupTable) {
				removedTables.add((SourceLookupTable) remove(member));
			}
		}

		return removedTables;
	}

	/*
     * ----------------------------------------------------------
     * Methods implemented as part of SourceProvider.
     * ----------------------------------------------------------
     */

	@Override
	public List<Source> getSources() throws RepositoryException {
		List<Source> results = new ArrayList<Source>();

		for (SourceCatalogEntry member : getAll()) {
			if (member instanceof Source) {
				results.add((Source) member);
			}
		}

		return results;
	}

    @Override
    public List<Source> getSources(Filter<Source> filter) 
            throws RepositoryException 
    {
        // A null filter selects every source.
        if (filter == null) { return getSources(); }

        List<Source> results = new ArrayList<Source>();

        for (SourceCatalogEntry member : getAll()) {
            if (member instanceof Source) {
                Source source = (Source) member;
                if (filter.allows(source)) { results.add(source); }
            }
        }

        return results;
    }
	
	@Override
	public List<SourceLookupTable> getSourceTables() 
            throws RepositoryException 
    {
		List<SourceLookupTable> results = new ArrayList<SourceLookupTable>();

		for (SourceCatalogEntry member : getAll()) {
			if (member instanceof SourceLookupTable) {
				results.add((SourceLookupTable) member);
			}
		}

		return results;
	}

	@Override
	public Source findSourceById(long id) throws RepositoryException {
        // Returns the first member with a matching id, or null if there is none.
        Source result = null;

        for (SourceCatalogEntry member : getAll()) {
            if (   (member instanceof Source) 
				&& (member.getId().longValue() == id)) 
            {
                result = (Source) member;
                break;
            }
        }

        return result;
	}

	@Override
	public SourceLookupTable findSourceTableById(long id) 
            throws RepositoryException 
    {
        SourceLookupTable result = null;

        for (SourceCatalogEntry member : getAll()) {
            if (   (member instanceof SourceLookupTable) 
				&& (member.getId().longValue() == id)) 
            {
                result = (SourceLookupTable) member;
                break;
            }
        }

        return result;
	}

	@Override
	public List<Source> findSourceByName(String name) 
            throws RepositoryException 
    {
        // Case-insensitive and returns every match; name must be non-null or equalsIgnoreCase
        // throws.
        List<Source> results = new ArrayList<Source>();

        for (SourceCatalogEntry member : getAll()) {
            if (   (member instanceof Source) 
				&& (name.equalsIgnoreCase(member.getName()))) 
            {
                results.add((Source) member);
            }
        }

		return results;
	}

	@Override
	public List<SourceLookupTable> findSourceTableByName(String name)
            throws RepositoryException 
    {
        List<SourceLookupTable> results = new ArrayList<SourceLookupTable>();

        for (SourceCatalogEntry member : getAll()) {
            if (   (member instanceof SourceLookupTable) 
				&& (name.equalsIgnoreCase(member.getName()))) 
            {
                results.add((SourceLookupTable) member);
            }
        }

		return results;
	}

	/*
     * ----------------------------------------------------------
     * Support methods.
     * ----------------------------------------------------------
     */

	SourceTableListener getTableListener() { return tableListener; }

	private void synchronizeTablesWithListener() {
		for (SourceCatalogEntry member : getAll()) {
			if (member instanceof SourceLookupTable) {
				((SourceLookupTable)member).setListener(tableListener);
			}
		}
	}

	/*
     * ----------------------------------------------------------
     * Methods implemented to use JAXB infrastructure as part of
     * satisfying the XmlSerializable interface.
     * ----------------------------------------------------------
     */

	public static SourceGroup fromXml(String xmlFile) 
	    throws JAXBException, XMLStreamException, FileNotFoundException 
	{
		return ModelUtility.getSharedInstance().
		                                  getJaxbUtility().
		                                  xmlFileToObject(
		                                    xmlFile, SourceGroup.class);
	}

	public static SourceGroup fromXml(Reader reader) 
	    throws JAXBException, XMLStreamException 
	{
		return ModelUtility.getSharedInstance().
		                                  getJaxbUtility().
		                                  readObjectAsXmlFrom(
		                                    reader, SourceGroup.class, null);
	}

	public String toXml() throws XmlSerializationException {
		try {
			return ModelUtility.getSharedInstance().getJaxbUtility().
		                        objectToXmlString(this);
		}
		catch (JAXBException ex) {
			throw new XmlSerializationException(ex);
		}
	}

	public void writeAsXmlTo(Writer writer) throws JAXBException {
		ModelUtility.getSharedInstance().getJaxbUtility().
		             writeObjectAsXmlTo(writer, this, null);
	}

// BEGIN -- METHODS USED ONLY BY JAXB
	@XmlIDREF
	private void setSourceTable(SourceLookupTable[] tables) {
		// Members are added directly, bypassing add(), so no listener is set and no table sources
		// are pulled in.
		getInternalMemberList().addAll(Arrays.asList(tables));
    }

	private SourceLookupTable[] getSourceTable() {
		ArrayList<SourceLookupTable> tables = new ArrayList<SourceLookupTable>();

		for (SourceCatalogEntry member : getInternalMemberList()) {
			// isCollection decides the split; a member that reports true is assumed to be a
			// SourceLookupTable.
			if (member.isCollection()) {
				tables.add((SourceLookupTable) member);
			}
		}
 
		return tables.toArray(new SourceLookupTable[tables.size()]);
    }

	@XmlIDREF
	private void setSource(Source[] sources) {
		getInternalMemberList().addAll(Arrays.asList(sources));
    }

	private Source[] getSource() {
		ArrayList<Source> sources = new ArrayList<Source>();

		for (SourceCatalogEntry member : getInternalMemberList()) {
			if (! member.isCollection()) {
				sources.add((Source) member);
			}
		}
 
		return sources.toArray(new Source[sources.size()]);
    }
// END -- METHODS USED ONLY BY JAXB

	public static Comparator<SourceGroup> getNameComparator() {
		return new SourceGroupNameComparator();
	}

	/*
     * ----------------------------------------------------------
     * Methods overridden from superclass.
     * ----------------------------------------------------------
     */

	@Override
	public SourceGroup clone() {
		// Two passes. The first clones every member, with tables emptied and mapped back to their
		// originals. The second refills each cloned table with the clone's own source instances.
		SourceGroup clonedGroup  = null;

		try {
			clonedGroup = super.cloneAllExceptMembers();

			Map<SourceLookupTable, SourceLookupTable> tableMap =
			    new HashMap<SourceLookupTable, SourceLookupTable>();

			for (SourceCatalogEntry originalMember : getInternalMemberList()) {
				if (originalMember instanceof SourceLookupTable) {
					SourceLookupTable clonedTable =
					    ((SourceLookupTable)originalMember).cloneAllButSources();
					// Emptied so the second pass can fill the table only with sources owned by the
					// clone.
					clonedTable.clear();
					// Added through add() so the cloned table gets the cloned group's listener.
					clonedGroup.add(clonedTable);					
					tableMap.put(clonedTable, (SourceLookupTable)originalMember);
				}
				else {
                    clonedGroup.add(
						            originalMember.cloneItem());
				}
			}

            List<SourceCatalogEntry> clonedGroupsMembers = 
				clonedGroup.getInternalMemberList();
			// The count is taken before the loop, so sources appended below are never visited as
			// members.
			int memberCount = clonedGroupsMembers.size();

			for (int i = 0; i < memberCount; ++i) {
				SourceCatalogEntry clonedMember = clonedGroupsMembers.get(i);

				if (clonedMember instanceof SourceLookupTable) {
					SourceLookupTable clonedTable =
                        (SourceLookupTable) clonedMember;
			        SourceLookupTable originalTable = tableMap.get(clonedTable);

			        for (Date key : originalTable.getKeySet()) {
				        Source originalSource = originalTable.get(key);
				        // The original source is found by equals, so the table entry points at the
				        // clone's equal member.
				        int index = clonedGroupsMembers.indexOf(originalSource);

				        if (index >= 0) {
					        Source cm = (Source) clonedGroupsMembers.get(index);
					        clonedTable.put(key, cm);
				        }
				        else {
					        // A group without a catalog must already own every source its tables
					        // reference.
					        if (getCatalog() == null) {
						        throw new IllegalStateException(
						                      "Programmer Error: " 
									        + "Orphan group is missing source "
									        + originalSource.getName()
									        );
					        }

					        // With a catalog, a source the group lacks is cloned and also added to
					        // the cloned group.
					        Source clonedSource = 
									originalSource.cloneItem();
					        clonedGroup.add(clonedSource);
					        clonedTable.put(key, clonedSource);
				        }
			        }
				}
            }

		}
		catch (Exception ex) { throw new RuntimeException(ex); }

		return clonedGroup;
	}

    @Override
    public boolean equals(Object o) {
		if (o == this) { return true; }

		if (clearlyNotEqualTo(o)) { return false; }

        SourceGroup other = (SourceGroup) o;

        ArrayList<Source> ourSources = new ArrayList<Source>();
        ArrayList<Source> theirSources = new ArrayList<Source>();

        ArrayList<SourceLookupTable> ourTables =
            new ArrayList<SourceLookupTable>();
        ArrayList<SourceLookupTable> theirTables =
            new ArrayList<SourceLookupTable>();

        // Sources and tables are compared as separate lists. The order within each kind matters,
        // but how sources and tables are interleaved does not.
        for (SourceCatalogEntry member : getInternalMemberList()) {
            if (member instanceof SourceLookupTable) {
                ourTables.add((SourceLookupTable) member);
            }
            else { ourSources.add((Source) member); }
        }

        for (SourceCatalogEntry member : other.getInternalMemberList()) {
            if (member instanceof SourceLookupTable) {
                theirTables.add((SourceLookupTable) member);
            }
            else { theirSources.add((Source) member); }
        }

        return ourSources.equals(theirSources)
            && ourTables.equals(theirTables);
    }

	@Override
	public int hashCode() {
		int result = 17;

		// Built from the same split lists as equals, so groups with equal members hash alike.
		result = 37*result + getName().hashCode();
		result = 37*result + (new Boolean(getNameIsLocked())).hashCode();

        ArrayList<Source> sources = new ArrayList<Source>();
        ArrayList<SourceLookupTable> tables =
            new ArrayList<SourceLookupTable>();

        for (SourceCatalogEntry member : getInternalMemberList()) {
            if (member instanceof SourceLookupTable) {
                tables.add((SourceLookupTable) member);
            }
            else { sources.add((Source) member); }
        }
		result = 37*result + sources.hashCode();
		result = 37*result + tables.hashCode();

		return result;
	}

	/*
     * ----------------------------------------------------------
     * Private non-static inner class.
     * ----------------------------------------------------------
     */

	/**
	 * A private, non-static inner class used to listen for changes to
     * the SOURCE TABLES in a <code>SourceGroup</code> and respond
     * appropriately.
     */
	private class Listener implements SourceTableListener {
		private SourceGroup client;
		private boolean checkForNullCatalog;

		Listener(SourceGroup group, boolean checkForNullCatalog) {
			client = group;
			this.checkForNullCatalog = checkForNullCatalog;
		}

		@Override
		public void sourceAdded(Source source, SourceLookupTable table) {
			if (checkForNullCatalog) { assertNullCatalog(); }

			assertHaveTable(table);
			// The contains check prevents adding a source twice when several tables share it.
			if (! client.contains(source)) { client.add(source); }
		}

		@Override
		public void sourcesAdded(Collection<Source> sources, 
                                 SourceLookupTable  table) 
        {
			if (checkForNullCatalog) { assertNullCatalog(); }

			assertHaveTable(table);
			for (Source s : sources) {
				if (! client.contains(s)) { client.add(s); }
			}
		}

		/**
		 * Removing a source from a table leaves it in the group.
		 */
		@Override
		public void sourceRemoved(Source source, SourceLookupTable table) {
			// REVIEW: should this ever be here?
		}

		// REVIEW: should this ever be here?
		@Override
		public void entriesCleared(SourceLookupTable table) { }

		/**
		 * Throws when the client group has a catalog.
		 */
		private void assertNullCatalog() {
			if (client.getCatalog() != null) {
				StringBuilder errMsg = new StringBuilder(
					"PROGRAMMER ERROR.  ");
				errMsg.append("SourceGroup ")
					  .append(client.getName())
					  .append(" is listening to tables even though ")
					  .append("its catalog is null.");
				throw new RuntimeException(errMsg.toString());
			}
		}

		private void assertHaveTable(SourceLookupTable table) {

			// Events from a table the group does not contain are treated as an error.
			if (! client.contains(table)) {
				StringBuilder errMsg = new StringBuilder(
					"PROGRAMMER ERROR.  ");
				errMsg.append("SourceGroup ")
					  .append(client.getName())
					  .append(" is listening to a table that it doesn't own.");
				throw new RuntimeException(errMsg.toString());
			}
		}
	}
}
