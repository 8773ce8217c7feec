package edu.lorvero.sss.catalog;

import edu.lorvero.sss.util.JaxbUtility;
import edu.lorvero.sss.xml.XmlSerializationException;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Catalog item group.
 */
@XmlRootElement
public class CatalogItemGroup <I extends CatalogItem<I>,
                               G extends CatalogItemGroup<I, G, C>,
                               C extends Catalog      <I, G, C>>
implements Cloneable {
    /**
     * Default name for new group.
     */
    private static final String INIT_NAME = "[New Group]";

    /**
     * Starts as the unidentified marker, -1 by default. A subclass override of getIdOfUnidentified
     * runs here, before the subclass's own fields are initialized.
     */
    private long id = getIdOfUnidentified();
    private String name;
    private List<I> items;
    private C catalog;
    private boolean nameIsLocked;
    private List<String> notes;
    /**
     * A copy-on-write set: callbacks may add or remove listeners without disturbing the loop, and
     * a listener added twice is kept once.
     */
    private Set<CatalogItemGroupListener<I, G, C>> listeners;
    /**
     * True only while a move is made of a remove and an add, so listeners receive a single
     * memberMoved instead of removed and added events.
     */
    private boolean suppressNotification;

    public CatalogItemGroup() {
        this(null, INIT_NAME);
    }

    /**
     * A null name becomes INIT_NAME. This constructor never locks the name.
     */
    public CatalogItemGroup(C container, String nameOfGroup) {
        // set name
        name = (nameOfGroup == null) ? INIT_NAME : nameOfGroup;
        nameIsLocked = false;
        // initialize members
        items = new ArrayList<>();
        notes = new ArrayList<>();
        // notifications are enabled
        suppressNotification = false;
        // initialize listeners from clients
        listeners = new CopyOnWriteArraySet<>();
        // assign to container
        if ( container != null ) {
            // The catalog field is not assigned here; any association with the container comes
            // from its addGroup call.
            container.addGroup((G) this);
        } else {
            catalog = null;
        }
    } // 3-arg constructor

    /**
     * Creates a group associated to the given container catalog and identified
     * as the container's default group.
     */
    //  NOTE:
    //  This constructor is protected, to provide support for subclassing
    //  in the same package. The group takes the container's reserved group
    //  name, which is locked, and refers back to the container without
    //  being added to it here.
    protected CatalogItemGroup(C container) {
        // set name to the container's reserved group name
        name = container.getReservedGroupName();
        // lock group name
        nameIsLocked = true;
        // initialize members
        items = new ArrayList<>();
        // notes can exist prior to actual use
        notes = new ArrayList<>();
        // notifications are enabled
        suppressNotification = false;
        // save catalog back reference
        catalog = container;
        // initialize listeners
        listeners = new CopyOnWriteArraySet<>();
    } // 1-catalog constructor

    protected void setId(Long id) {
        // Null maps to the unidentified marker rather than leaving the id unchanged.
        this.id = (id == null) ? getIdOfUnidentified() : id;
    }

    /**
     * Returns the identification value for an uninitialized ID.
     *
     * @return     the ID marker for no ID
     */
    protected long getIdOfUnidentified() {
        return -1;
    }

    @XmlAttribute
    public Long getId() {
        return id;
    }

    public void setName(String newName) {
        setNameAndConfirm(newName);
    }

    /**
     * Returns false and keeps the name when it is locked, or when the new name is null, empty,
     * unchanged, or already used in this group's catalog.
     */
    public boolean setNameAndConfirm(String newName) {
        boolean nameChanged;
        if (    nameIsLocked
           || (newName == null)
           || newName.equals(name)
           || newName.equals("")    ) {
            nameChanged = false;
        } else if (catalog == null) {
            name = newName;
            nameChanged = true;
        } else {
            boolean nameIsNotUnique = catalog.containsGroupNamed(newName);
            if (nameIsNotUnique) {
                nameChanged = false;
            } else {
                name = newName;
                nameChanged = true;
            }
        }
        return nameChanged;
    } // setNameAndConfirm

    /**
     * Renames this group with a numbered copy suffix when the given catalog
     * already holds groups with the same base name.
     *
     * @param  client  the catalog to which this group is being added
     */
    void adjustNameForCatalog(C client) {
        // Example: name "Targets (Copy 2)" in a catalog holding "Targets", "Targets (Copy 1)" and
        // "Targets (Copy 2)" gives base "Targets", a count of 3, and the new name "Targets (Copy
        // 3)".
        StringBuilder buff = new StringBuilder(name);
        String suffix = " (Copy ";
        // Only the first " (Copy " matters; everything from it to the end is dropped from the base
        // name.
        int suffixIndex = buff.indexOf(suffix);
        if (suffixIndex >= 0) {
            // remove suffix from consideration
            buff.delete(suffixIndex, buff.length());
        }
        String baseName = buff.toString();

        // search for base name or copy-extended name
        int copyNumber = 0;
        String copyBase = baseName + suffix;
        // The number counts matching groups, including this one if it is already in the catalog.
        for (G group : client.getGroups()) {
            if (    group.getName().equals(baseName)
                 || group.getName().startsWith(copyBase)    ) {
                ++copyNumber;
            }
        }

        // A copy of the reserved group does not keep the locked name.
        if (baseName.equals(client.getReservedGroupName())) {
            nameIsLocked = false;
        }

        // With no matching group the name stays exactly as it was, including any old copy suffix.
        if (copyNumber > 0) {
            while (client.containsGroupNamed(baseName + suffix + copyNumber + ")")) {
                ++copyNumber;
            }
            buff.append(suffix).append(copyNumber).append(')');
            name = buff.toString();
        }
    } // adjustNameForCatalog

    public String getName() {
        return name;
    }

    void setNameIsLocked(boolean isLocked) {
        nameIsLocked = isLocked;
    }

    protected boolean getNameIsLocked() {
        return nameIsLocked;
    }

    @XmlElementWrapper
    @XmlElement(name="note")
    public List<String> getNotes() {
        return notes;
    }

    void setNotes(List<String> replacementList) {
        // Null becomes an empty list; any other list is stored itself, not copied.
        notes = (replacementList == null) ? new ArrayList<String>()
                                          : replacementList;
    }

    /**
     * Associates this group with the given catalog by adding this group to the
     * catalog, or removes it from its current catalog when the given catalog
     * is null. If the given catalog is already this group's catalog, nothing
     * is done. This method fails when the current catalog does not allow
     * this group to be removed.
     *
     * @param  newCatalog  the catalog to set, or null to remove this group
     *                     from its current catalog
     * @return             whether this group now belongs to the given catalog
     */
    public boolean setCatalog(C newCatalog) {
        C formerCatalog = catalog;
        // Removal permission is checked first, so a group the current catalog will not release
        // fails even when newCatalog is that same catalog.
        if (formerCatalog != null && !formerCatalog.allowsRemovalOf((G) this)) {
            return false;
        } else if (formerCatalog == newCatalog) {
            return true;
        } else {
            boolean catalogIsNewCatalog = false;
            if (newCatalog != null) {
                // During addGroup the catalog field still holds the former catalog; it is updated
                // only after the call returns.
                catalogIsNewCatalog = newCatalog.addGroup((G) this);
            } else if (formerCatalog != null) {
                catalogIsNewCatalog = formerCatalog.removeGroup((G) this) != null;
            }
            catalog = catalogIsNewCatalog ? newCatalog : formerCatalog;
            return catalogIsNewCatalog;
        }
    } // setCatalog

    /**
     * Sets only the catalog reference, without updating any catalog.
     */
    protected void simplySetCatalog(C newCatalog) {
        // Updates neither catalog membership nor listeners; the caller must keep both sides of the
        // association consistent.
        catalog = newCatalog;
    }

    @XmlTransient
    public C getCatalog() {
        return catalog;
    }

    public boolean hasCatalog() {
        return (catalog != null);
    }

    /**
     * Adds an item to the end of this group and its catalog, if it exists.
     * Unless the new item is found to exist in this group, it is added and
     * listeners are notified.
     *
     * @param   newMember  the item to add to this group
     * @return             added item (this may differ from the given item,
     *                     however)
     */
    public I add(I newMember) {
        I added = null;
        if (newMember != null) {
            // Membership is by equals: an equal member already present is returned instead, with
            // no notification and no catalog change.
            int position = items.indexOf(newMember);
            added = (position < 0) ? addNewMember(size(), newMember)
                                   : items.get(position);
        }
        return added;
    }

    /**
     * Adds an item to this group at the given index and to the catalog of
     * this group, if it exists. Unless the new item is found to exist in this
     * group, it is added and listeners are notified. If the item exists in
     * this group already, then no addition takes place; instead, the existing
     * version of the item is moved to the new position.
     *
     * @param  index      the index at which the item is to be inserted
     * @param  newMember  the item to add to this group
     * @return            added item or its current version (this may differ
     *                    from the given item, however)
     */
    public I add(int index, I newMember) {
        I added = null;
        if (newMember != null) {
            int position = items.indexOf(newMember);
            if (position == -1) {
                added = addNewMember(index, newMember);
            } else {
                added = items.get(position);
                // An existing member is moved, not re-added; listeners get memberMoved, and a
                // target beyond the end is clamped to the end.
                move(position, index);
            }
        }
        return added;
    } // add(index, member)

    /**
     * Adds a new item to this group at the given index and to the referenced
     * catalog. If the catalog exists and contains the item, then the
     * catalog's version of the item is added to this group instead.
     *
     * @param  index      the index at which the new item is to reside
     * @param  newMember  the item to add
     * @return            the added or added-found item
     */
    private I addNewMember(int index, I newMember) {
        if (catalog != null) {
            // Consistency. Replace new member with found member,
            // if new member is already part of the catalog.
            if (catalog.contains(newMember)) {
                // The catalog's equal instance replaces the given one, so the group and catalog
                // share a single instance and the caller receives that one.
                newMember = catalog.getItems().get(catalog.indexOf(newMember));
            } else {
                catalog.addItem(newMember, (G) this);
            }
        }
        items.add(index, newMember);
        tellListenersAboutNewMember(newMember, index);
        return newMember;
    }

    /**
     * Adds all items in the given collection to this group. Only if an item
     * is not contained in the group already is it added here and to the
     * current catalog. The return collection holds the result of each
     * addition in the order of the given collection.
     *
     * @param  newMembers  the collection of items to add here
     * @return             added items
     */
    public Collection<I> addAll(Collection<? extends I> newMembers) {
        Collection<I> addedMembers = new ArrayList<>();
        if (newMembers != null) {
            // For loop updates this group object and the catalog.
            for (I member : newMembers) {
                addedMembers.add(add(member));
            }
        }
        return addedMembers;
    } // addAll(collection)

    /**
     * Adds all items in the given collection to this group starting at the
     * given index. When an item is found in the group already, it is moved to
     * the position it would have been added at.
     *
     * @param  index       the index in this group where the new items are to be
     *                     placed
     * @param  newMembers  the collection of items to add at the given position
     * @return             added items
     */
    public Collection<I> addAll(int index, Collection<? extends I> newMembers) {
        Collection<I> addedMembers = new ArrayList<>();
        if (newMembers != null) {
            for (I member : newMembers) {
                // The index advances after every element, whether it was added or moved, so the
                // elements keep the collection's order starting at the given index.
                addedMembers.add(add(index++, member));
            }
        }
        return addedMembers;
    } // addAll(index, collection)

    /**
     * Adds the given member to the end of this group, even if an equal but
     * distinct item is already a member. Use this method only when regular
     * list semantics is not wanted.
     *
     * @param  newMember  the item to add to this group again
     * @return            added item
     */
    public I addEvenIfEqualToCurrentMember(I newMember) {
        return addEvenIfEqualToCurrentMember(size(), newMember);
    }

    /**
     * Adds the given member at the given index into this group if it is not
     * found to exist in this group already, by reference and not by
     * equality. This method is to be used when the member has a field which
     * makes it unique beyond equality.
     *
     * @param  index      the position where the new member is to go in the
     *                    group
     * @param  newMember  the member to add at least again
     * @return            added member
     */
    public I addEvenIfEqualToCurrentMember(int index, I newMember) {
        if (newMember == null) {
            return null;
        }
        for (I currentMember : items) {
            // Identity, not equals: an equal but distinct instance passes this check and is added.
            if (currentMember == newMember) {
                return newMember;
            }
        }
        items.add(index, newMember);
        // Unlike addNewMember, listeners are told before the catalog is updated.
        tellListenersAboutNewMember(newMember, index);
        if (catalog != null) {
            catalog.addItemEvenIfEqualToCurrentItem(newMember, (G) this);
        }
        return newMember;
    } // addEvenIfEqualToCurrentMember

    /**
     * After an item is added, registered listeners should be informed.
     * Use this method to handle this.
     *
     * @param  newMember  the item added to the group and/or catalog
     * @param  index       the position of the item in the group
     */
    protected void tellListenersAboutNewMember(I newMember, int index) {
        if (!suppressNotification) {
            for (CatalogItemGroupListener<I, G, C> listener : listeners) {
                ((CatalogItemGroupListener) listener).memberAdded(this, newMember, index);
            }
        }
    }

    /**
     * Removes the given item from this group and its catalog, if it is found.
     * Otherwise, nothing is done. If the item is removed, listeners are
     * notified.
     *
     * @param  member  the item to remove from this group and possibly catalog
     * @return         the former item at the given location in the group
     */
    public I remove(I member) {
        int index = indexOf(member);
        return (index < 0) ? null
                           : remove(index);
    }

    /**
     * Removes the item at the given index from this group and its catalog,
     * if it exists. Listeners are notified.
     *
     * @param  index  the position of the item to remove from this group
     * @return        the former item at the given location in the group
     */
    public I remove(int index) {
        // An out-of-range index makes List.remove throw before listeners or the catalog are
        // involved.
        I formerMember = items.remove(index);
        tellListenersAboutFormerMember(formerMember, index);
        if (formerMember != null && catalog != null) {
            catalog.removeItem(formerMember, (G) this);
        }
        return formerMember;
    } // remove(int)

    /**
     * Removes all items contained in the given collection from the group and
     * its catalog, if they exist in the group. Listeners are notified
     * individually. The return collection contains the items that were
     * actually removed, in the order of the given collection.
     *
     * @param  unwantedMembers  the collection of items to remove here
     * @return                  removed items
     */
    public Collection<I> removeAll(Collection<? extends I> unwantedMembers) {
        Collection<I> formerMembers = new ArrayList<>();
        if (unwantedMembers != null) {
            // For loop updates this group object and the catalog.
            for (I member : unwantedMembers) {
                // Each element removes only the first equal member; listing an item twice removes
                // two equal members if the group holds two.
                I formerMember = remove(member);
                if (formerMember != null) {
                    formerMembers.add(formerMember);
                }
            }
        }
        return formerMembers;
    } // removeAll (collection)

    /**
     * Removes all items from this group and from its catalog, if it exists.
     * Listeners are notified about all removed items, from last to first.
     */
    public void clear() {
        // Clone needed for notification, which involves catalog and listeners.
        List<I> clonedMemberList = null;
        synchronized (this) {
            // A copy is needed because the live list is cleared before notification. The cast
            // requires the internal list to be an ArrayList.
            clonedMemberList = (List<I>) ((ArrayList) items).clone();
        }
        // clear members
        items.clear();
        // notify listeners
        for (int m = clonedMemberList.size() - 1; m >= 0; --m) {
            // Reporting from the end keeps every index valid, as if items were removed one at a
            // time from the back: [A, B, C] reports C at 2, B at 1, A at 0.
            tellListenersAboutFormerMember(clonedMemberList.get(m), m);
        }
        // update catalog if catalog exists
        if (catalog != null) {
            // The catalog receives all removed items in one call, after every listener has been
            // told.
            catalog.removeItems(clonedMemberList, (G) this);
        }
    } // clear()

    /**
     * After an item is removed, registered listeners should be informed.
     * Use this method to handle this.
     *
     * @param  formerMember  the item removed from the group
     * @param  index         the position of the item in the group
     */
    protected void tellListenersAboutFormerMember(I formerMember, int index) {
        if (!suppressNotification) {
            for (CatalogItemGroupListener<I, G, C> listener : listeners) {
                ((CatalogItemGroupListener) listener).memberRemoved(this, formerMember, index);
            }
        }
    }

    /**
     * Shifts the index of the given member in this group to the right.
     * No position can be incremented beyond the end of the group. Therefore,
     * the given item is returned only when it could be incremented. The
     * member is searched for using equals().
     *
     * @param  member       the member whose index will be incremented
     * @return              the given item or null for failed increment
     */
    public I incrementIndexOf(I member) {
        I movedMember = null;
        int currentIndex = items.indexOf(member);
        int highestIndex = items.size() - 1;
        // An absent member gives -1 and the last member cannot move right, so both return null.
        if (0 <= currentIndex && currentIndex < highestIndex) {
            // Suppression is held during the two-step shift; it must be reset
            // before the move is reported, or that report would be silenced too.
            suppressNotification = true;
            movedMember = items.remove(currentIndex);
            items.add(currentIndex + 1, movedMember);
            suppressNotification = false;
            tellListenersAboutMovedMember(movedMember, currentIndex, currentIndex + 1);
        }
        return movedMember;
    }

    /**
     * Shifts the index of the given member in this group to the left.
     * No position can be decremented beyond the beginning of the group.
     * Therefore, the given item is returned only when it could be decremented.
     * The member is searched for using equals().
     *
     * @param  member       the item whose index will be decremented
     * @return              the given item or null for failed decrement
     */
    public I decrementIndexOf(I member) {
        I movedMember = null;
        int currentIndex = items.indexOf(member);
        if (0 < currentIndex) {
            suppressNotification = true;
            movedMember = items.remove(currentIndex);
            items.add(currentIndex - 1, movedMember);
            suppressNotification = false;
            tellListenersAboutMovedMember(movedMember, currentIndex, currentIndex - 1);
        }
        return movedMember;
    }

    /**
     * Shifts the member at the given index in this group to the right.
     * No position can be incremented beyond the end of the group. Therefore,
     * the item is returned only when it could be incremented.
     *
     * @param  index       the position of the item to increment
     * @return             the moved item or null for failed increment
     */
    public I incrementIndexOfMemberAt(int index) {
        I movedMember = null;
        int highestIndex = items.size() - 1;
        if (0 <= index && index < highestIndex) {
            suppressNotification = true;
            // Works on the list directly, so the catalog is never involved and listeners see only
            // memberMoved.
            movedMember = items.remove(index);
            items.add(index + 1, movedMember);
            suppressNotification = false;
            tellListenersAboutMovedMember(movedMember, index, index + 1);
        }
        return movedMember;
    }

    /**
     * Shifts the member at the given index in this group to the left.
     * No position can be decremented before the beginning of the group.
     * Therefore, the item is returned only when it could be decremented.
     *
     * @param  index       the position of the item to decrement
     * @return             the moved item or null for failed decrement
     */
    public I decrementIndexOfMemberAt(int index) {
        I movedMember = null;
        int highestIndex = items.size() - 1;
        if (0 < index && index <= highestIndex) {
            suppressNotification = true;
            movedMember = items.remove(index);
            items.add(index - 1, movedMember);
            suppressNotification = false;
            tellListenersAboutMovedMember(movedMember, index, index - 1);
        }
        return movedMember;
    }

    /**
     * Swap two items. The order of the indices does not affect the order of
     * notification calls; the member at the higher index is reported first.
     *
     * @param  index1  the index of one of the items to swap
     * @param  index2  the index of the other item to swap
     * @return         the two items that were swapped in the order they
     *                 were found in this group
     */
    public List<I> swap(int index1, int index2) {
        List<I> swappedMembers = new ArrayList<>();
        // Equal indices return an empty list without notification. Example: [A, B, C, D] with
        // swap(3, 1) becomes [A, D, C, B] and returns [B, D].
        if (index1 != index2) {
            int low = Math.min(index1, index2);
            int high = Math.max(index1, index2);
            I lowMember = items.get(low);
            I highMember = items.get(high);

            // replace the higher index first so the lower index is unaffected
            items.remove(high);
            items.add(high, lowMember);
            items.remove(low);
            items.add(low, highMember);
            tellListenersAboutMovedMember(highMember, high, low);
            tellListenersAboutMovedMember(lowMember, low + 1, high);
            swappedMembers.add(lowMember);
            swappedMembers.add(highMember);
        }
        return swappedMembers;
    }

    /**
     * Moves an item from its location in this group to the given index.
     * Operates on indices, rather than items.
     *
     * @param  fromIndex  the position of the item to move
     * @param  toIndex    the position where the item is to be
     * @return            the moved item
     */
    public I move(int fromIndex, int toIndex) {
        I movedMember;
        // Set before the removal so only the final memberMoved reaches listeners.
        suppressNotification = true;
        try {
            movedMember = items.remove(fromIndex);
            if (movedMember != null) {
                int indexMax = items.size();
                // The target is clamped after the removal: in a five-member group, move(1, 9) puts the
                // item at index 4, the new end, and reports 1 to 4.
                if (toIndex > indexMax) {
                    toIndex = indexMax;
                }
                items.add(toIndex, movedMember);
                suppressNotification = false;
                tellListenersAboutMovedMember(movedMember, fromIndex, toIndex);
            }
        } finally {
            suppressNotification = false;
        }
        return movedMember;
    } // move(int, int)

    /**
     * Moves an item from its location in this group to the given index.
     * The initial item is found by equality and left unmoved if it is not found.
     *
     * @param  member     the item to move
     * @param  toIndex   where to move the item
     * @return           moved item
     */
    public I move(I member, int toIndex) {
        int fromIndex = indexOf(member);
        return fromIndex < 0 ? null
                             : move(fromIndex, toIndex);
    }

    /**
     * After an item is moved, registered listeners should be informed.
     * Use this method to handle this.
     *
     * @param  member     the item moved
     * @param  fromIndex  where the item came from
     * @param  toIndex    where the item is
     */
    protected void tellListenersAboutMovedMember(I member, int fromIndex, int toIndex) {
        if (!suppressNotification) {
            for (CatalogItemGroupListener<I, G, C> listener : listeners) {
                ((CatalogItemGroupListener) listener).memberMoved(this, member, fromIndex, toIndex);
            }
        }
    }

    /**
     * Sorts group.
     */
    public void sort(Comparator<? super I> comparator) {
        // Collections.sort is stable; a null comparator means natural ordering. The catalog is not
        // updated, and membersSorted goes out even if nothing moved.
        Collections.sort(items, comparator);
        if (!suppressNotification) {
            for (CatalogItemGroupListener<I, G, C> listener : listeners) {
                ((CatalogItemGroupListener) listener).membersSorted(this);
            }
        }
    } // sort

    public int size() {
        return items.size();
    }

    public I get(int index) {
        return items.get(index);
    }

    public List<I> getAll() {
        return new ArrayList<>(items);
    }

    protected List<I> getInternalMemberList() {
        // The live list: changes through it bypass listeners and the catalog.
        return items;
    }

    protected void setInternalMemberList(List<I> replacementList) {
        // Null becomes an empty list; any other list is stored itself, not copied. clear()
        // requires it to be an ArrayList.
        items = (replacementList == null) ? new ArrayList<I>()
                                          : replacementList;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean contains(I member) {
        return items.contains(member);
    }

    public int indexOf(I member) {
        return (member == null) ? -1
                                : items.indexOf(member);
    }

    public int lastIndexOf(I member) {
        return (member == null) ? -1
                : items.lastIndexOf(member);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Listener management
    ///////////////////////////////////////////////////////////////////////////

    public void addListener(CatalogItemGroupListener<I, G, C> newListener) {
        if (newListener != null) {
            listeners.add(newListener);
        }
    }

    public void removeListener(CatalogItemGroupListener<I, G, C> listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Object overrides
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Describes group.
     */
    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("name=").append(name);
        buff.append(", id=").append(id);
        buff.append(", size=").append(size());
        return buff.toString();
    }

    public String toXml() throws XmlSerializationException {
        try {
            return JaxbUtility.getSharedInstance().objectToXmlString(this);
        } catch (JAXBException ex) {
            throw new XmlSerializationException(ex);
        }
    }

    public void writeAsXmlTo(Writer writer) throws JAXBException {
        JaxbUtility.getSharedInstance().writeObjectAsXmlTo(writer, this, null);
    }

    /**
     * Clones this group into its originating catalog. Identifies the clone
     * as unidentified, names it to avoid duplication within the catalog,
     * and adds it to the catalog. The clone holds the same items as this
     * group. Without a catalog, this is the same as clone().
     *
     * @return the new group generated by this clone operation
     */
    public G cloneIntoSameCatalog() {
        if (catalog == null) {
            return clone();
        }
        G clonedGroup = null;
        try {
            // Shallow copy: the clone keeps this group's name and lock; the notes are copied into
            // a list of its own.
            clonedGroup = (G) super.clone();
            ((CatalogItemGroup<I, G, C>) clonedGroup).id = getIdOfUnidentified();
            ((CatalogItemGroup<I, G, C>) clonedGroup).notes = new ArrayList<>(notes);
            // Renaming before the clone is added to the catalog means the clone itself is not
            // counted among the matching groups.
            clonedGroup.adjustNameForCatalog(catalog);
            ((CatalogItemGroup<I, G, C>) clonedGroup).listeners = new CopyOnWriteArraySet<>();
            clonedGroup.simplySetCatalog(catalog);
            catalog.simplyAddGroup(clonedGroup);
            ((CatalogItemGroup<I, G, C>) clonedGroup).items = new ArrayList<>();
            for (I originalMember : items) {
                // The catalog already holds these items, so add keeps its instances; the clone has
                // no listeners to notify.
                clonedGroup.add(originalMember);
            }
            return clonedGroup;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    } // cloneIntoSameCatalog

    @Override
    public G clone() {
        // Without a catalog, add only appends, so the clone holds member clones in the same order;
        // clones equal to an earlier one are skipped.
        G clonedGroup = cloneAllButMembers();
        for (I originalMember : items) {
            clonedGroup.add(originalMember.cloneItem()); // add clone of item
        }
        return clonedGroup;
    }

    /**
     * Creates a similar group that resides in no catalog and has
     * no listeners or members.
     */
    protected G cloneAllExceptMembers() {
        return cloneAllButMembers();
    }

    /**
     * Creates a similar group that resides in no catalog and has
     * no listeners or members.
     */
    private G cloneAllButMembers() {
        G clonedGroup = null;
        try {
            // Shallow copy; the fields below are replaced so the clone shares no notes, listener
            // set or member list with this group.
            clonedGroup = (G) super.clone();
            ((CatalogItemGroup<I, G, C>) clonedGroup).id = getIdOfUnidentified();
            ((CatalogItemGroup<I, G, C>) clonedGroup).notes = new ArrayList<>(notes);
            clonedGroup.simplySetCatalog(null);
            ((CatalogItemGroup<I, G, C>) clonedGroup).listeners = new CopyOnWriteArraySet<>();
            ((CatalogItemGroup<I, G, C>) clonedGroup).items = new ArrayList<>();
            return clonedGroup;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Copies properties from the given group to this group, leaving out
     * members of the other group. Currently only the notes are copied.
     */
    protected void copyPropertiesFrom(G otherGroup) {
        notes = new ArrayList<>(((CatalogItemGroup<I, G, C>) otherGroup).notes);
    }

    /**
     * Compares the given object to this group, ignoring the order of
     * the members themselves and assuming that handling element duplication
     * is unnecessary.
     *
     * @return  whether equivalent to the given object except perhaps for
     *          the arrangement of members
     */
    public boolean equalsWithoutRespectToOrder(Object o) {
        if (o == this) {
            return true;
        } else if (clearlyNotEqualTo(o)) {
            return false;
        } else {
            CatalogItemGroup other = (CatalogItemGroup) o;
            // the other group has the same length
            int count = size();
            // The size check in clearlyNotEqualTo keeps get(m) in range. Mutual containment
            // ignores counts: [A, A, B] and [A, B, B] compare as equal.
            for (int m = 0; m < count; ++m) {
                // preserve naive assumption that element duplication is not an issue
                if (    !items.contains(other.items.get(m))
                     || !other.items.contains(items.get(m))    ) {
                    return false;
                }
            }
        }
        return true;
    } // equalsWithoutRespectToOrder

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (clearlyNotEqualTo(o)) {
            return false;
        } else {
            CatalogItemGroup other = (CatalogItemGroup) o;
            // the member lists must have the same elements in the same order
            return items.equals(other.items);
        }
    } // equals

    /**
     * Checks whether this group is clearly not equal to the given object:
     * the object is null, of a different class, or differs in name, name
     * lock or size. If none of these holds, the members still have to be
     * compared to determine group equivalence.
     *
     * @param  o  the object to compare to this group
     * @return    whether the object is clearly not equal to this group
     */
    protected boolean clearlyNotEqualTo(Object o) {
        if (o == null) {
            return true;
        } else if (!o.getClass().equals(getClass())) {
            // type mismatch
            return true;
        } else {
            CatalogItemGroup other = (CatalogItemGroup) o;
            if (    !name.equals(other.name)
                 || nameIsLocked != other.nameIsLocked
                 || size() != other.size() ) {
                return true;
            } else {
                // same type, name, lock and length
                return false;
            }
        }
    } // clearlyNotEqualTo

    @Override
    public int hashCode() {
        // Uses the same fields equals compares, leaving id out. It changes with name and members,
        // so a group mutated inside a hash set is no longer found there.
        int result = 17;
        result = 37 * result + name.hashCode();
        result = 37 * result + new Boolean(nameIsLocked).hashCode();
        result = 37 * result + items.hashCode();
        return result;
    }

}
