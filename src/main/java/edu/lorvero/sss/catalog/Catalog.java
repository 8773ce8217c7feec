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

/**
 * The primary Catalog class.
 * <P>
 * A catalog holds its items in a main group and may hold further groups whose
 * members are always items of the catalog. Listeners are told about changes
 * to the items and groups.
 * </P>
 */
public abstract class Catalog<I extends CatalogItem<I>,
G extends CatalogItemGroup<I, G, C>,
C extends Catalog<I, G, C>>
implements Cloneable, CatalogItemGroupListener<I, G, C> {

    private static final String INIT_NAME = "[New Catalog]";

    private static final String NO_NAME = "[Unnamed Catalog]";

    private static final String DEFAULT_RESERVED_GROUP_NAME = "All Items";

    private long id;

    private String name;

    /** 主 Group */
    private G mainGroup;

    /** 次 Groups of this catalog */
    private List<G> groups;

    /** A group name reserved by this catalog. */
    private String reservedGroupName;

    private Set<CatalogListener<I, G, C>> listeners;

    private boolean suppressNotification;

    public Catalog() {
        this(INIT_NAME);
    }

    public Catalog(final String nameOfCatalog) {
        id = getIdOfUnidentified();

        // A null name becomes the placeholder name, so name is never null after construction.
        name = (nameOfCatalog == null) ? NO_NAME : nameOfCatalog;

        reservedGroupName = DEFAULT_RESERVED_GROUP_NAME;

        groups = new ArrayList<G>();

        // This is called from the constructor, before any subclass field initializers have run.
        mainGroup = createMainGroup();

        // A copy-on-write set lets listeners be added or removed during a notification, and a
        // listener added twice is held once.
        listeners = new CopyOnWriteArraySet<CatalogListener<I, G, C>>();

        suppressNotification = false;

        // The catalog listens to its own main group, so changes made directly on that group still
        // reach catalog listeners.
        mainGroup.addListener(this);
    }

    protected abstract G createMainGroup();

    public abstract G createGroup();

    protected void setId(final Long id) {
        // A null id is stored as the unidentified value.
        this.id = (id == null) ? getIdOfUnidentified() : id.longValue();
    }

    /**
     * Used by the constructor, setId, clearId and clone as the id of a catalog with no id.
     */
    protected long getIdOfUnidentified() {
        return -1L;
    }

    /**
     * Clears the id of this catalog and of each of its groups.
     */
    public void clearId() {
        // Only the listed groups are cleared; the main group's id is left as it is.
        id = getIdOfUnidentified();
        for (G group : groups) {
            group.setId(null);
        }
    }

    @XmlAttribute
    public Long getId() {
        return id;
    }

    /**
     * @param newName the new name. An empty name is ignored.
     */
    public void setName(final String newName) {
        // Setting the same String object, or an empty string, leaves the name unchanged.
        if (newName != name && newName.length() > 0) {
            name = newName;
        }
    }

    /** @return 本 Catalog 的名字 */
    public String getName() {
        return name;
    }

    /** @return 主 group 的 所有 notes 信息. */
    public List<String> getNotes() {
        return mainGroup.getNotes();
    }

    /** @param replacementList 更换的 notes */
    private void setNotes(final List<String> replacementList) {
        mainGroup.setNotes(replacementList);
    }

    public I addItem(final I newItem) {
        return mainGroup.add(newItem);
    }

    public I addItem(final int index, final I newItem) {
        return mainGroup.add(index, newItem);
    }

    // For internal use by CatalogItemGroup
    I addItem(final I newItem, final G caller) {
        // When the main group is the caller it is already adding the item, so the item is returned
        // unchanged rather than added a second time.
        return (caller == mainGroup) ? newItem : addItem(newItem);
    }

    /**
     * Adds each non-null item that is not already in this catalog.
     *
     * @return the items that were added.
     */
    public Collection<I> addItems(
            final Collection<? extends I> newItems) {
        final Collection<I> addedItems = new ArrayList<I>();
        if (newItems != null) {
            for (I newItem : newItems) {
                // Items are skipped by equality, so an item equal to one already added earlier in
                // the same collection is skipped too.
                if (newItem != null && !contains(newItem)) {
                    addedItems.add(addItem(newItem));
                }
            }
        }
        return addedItems;
    }

    /** Inserts each non-null item that is not already in this catalog,
     *  starting at the given index.
     *  @param index
     *  @param newItems */
    public Collection<I> addItems(int index,
            final Collection<? extends I> newItems) {
        final Collection<I> addedItems = new ArrayList<I>();
        if (newItems != null) {
            for (I newItem : newItems) {
                // Skipped items do not advance the index. Inserting X and Y at 2 places X at 2 and
                // Y at 3.
                if (newItem != null && !contains(newItem)) {
                    // 每次 add 后插入位置后移一位
                    addedItems.add(addItem(index++, newItem));
                }
            }
        }
        return addedItems;
    }

    public I addItemEvenIfEqualToCurrentItem(final I newItem) {
        return mainGroup.addEvenIfEqualToCurrentMember(newItem);
    }

    public I addItemEvenIfEqualToCurrentItem(final int index,
            final I newItem) {
        return mainGroup.addEvenIfEqualToCurrentMember(index, newItem);
    }

    I addItemEvenIfEqualToCurrentItem(final I newItem,
            final G caller) {
        return (caller == mainGroup) ? newItem
                : addItemEvenIfEqualToCurrentItem(newItem);
    }

    /**
     * add a group to the end of existing group in this catalog.
     *
     * <PRE>
     * <STRONG>Transforms:</STRONG>
     *         catalog(items:0-A,B,C;groups:[items:0],[items:1])
     * <STRONG>To:</STRONG>
     *         catalog(items:0-A,B,C;groups:[items:0],[items:1],[items:2])
     * </PRE>
     *
     * @param newGroup Group to be added.
     */
    public boolean addGroup(final G newGroup) {
        return addGroup(groups.size(), newGroup);
    }

    /**
     * <P>
     * Insert the specified group into this catalog at the specified position.
     * The group is taken from its former catalog, if any. Members of the group
     * that equal items of this catalog are replaced by those items; the other
     * members are added to this catalog.
     * </P>
     *
     * @param index The new group is inserted before the element at this
     *            position, subsequent groups are moved one position lower.
     *
     * @param newGroup Group to be added.
     *
     * @return true if the group was added; false if it is null or already
     *         belongs to this catalog.
     */
    public boolean addGroup(final int index, final G newGroup) {
        // A group already in this catalog is refused, so one group is never listed twice.
        if (newGroup == null || newGroup.getCatalog() == this) {
            return false;
        }

        final C formerCatalog = newGroup.getCatalog();
        // The group leaves its former catalog's list first, so it is never listed by two catalogs
        // at once.
        if (formerCatalog != null) {
            ((Catalog<I, G, C>) formerCatalog).groups.remove(newGroup);
        }

        newGroup.simplySetCatalog((C) this);

        // The main group's members are the catalog items themselves, so they need no matching.
        if (newGroup != mainGroup) {
            final List<I> newMemberList = newGroup.getInternalMemberList();
            final List<I> catalogItemList = mainGroup
                    .getInternalMemberList();
            final int memberCount = newMemberList.size();
            // Item-by-item, make sure the item in group is the same one in
            // catalog
            for (int i = 0; i < memberCount; ++i) {
                final I newItem = newMemberList.get(i);
                // Members are matched to catalog items by equals(). An equal member is swapped for
                // the catalog's own instance at the same position, so group and catalog share one
                // object per item. For example, a copy B' equal to catalog item B, held at member
                // index 1, is replaced by B at index 1.
                int itemIndex = catalogItemList.indexOf(newItem);
                if (itemIndex >= 0) {
                    final I catalogItem = catalogItemList.get(itemIndex);
                    // Use the catalog's own instance of an equal item.
                    if (newItem != catalogItem) {
                        newMemberList.remove(i);
                        newMemberList.add(i, catalogItem);
                    }
                } else {
                    // Group item not in catalog. Add automatically.
                    mainGroup.add(newItem);
                }
            }
        }

        // The name is adjusted before the group is listed and before listeners hear of it at its
        // final index.
        newGroup.adjustNameForCatalog((C) this);
        groups.add(index, newGroup);

        tellListenersAboutNewGroup(newGroup, index);

        return true;
    }

    public boolean addGroups(final Collection<? extends G> newGroups) {
        boolean added = false;
        if (newGroups != null) {
            for (G newGroup : newGroups) {
                // The |= keeps calling addGroup for every entry; the result is true if any group
                // was added.
                added |= addGroup(newGroup);
            }
        }
        return added;
    }

    public boolean addGroups(int index,
            final Collection<? extends G> newGroups) {
        boolean added = false;
        if (newGroups != null) {
            for (G newGroup : newGroups) {
                added |= addGroup(index++, newGroup);
            }
        }
        return added;
    }

    /**
     * Adds the group to the list of groups without associating it with this
     * catalog and without checking its members.
     *
     * @param newGroup
     */
    void simplyAddGroup(final G newGroup) {
        // No catalog link is set, members are not matched and no listener is told.
        if (newGroup != null && !groups.contains(newGroup)) {
            groups.add(newGroup);
        }
    }

    protected void tellListenersAboutNewGroup(
            final G newGroup, final int index) {
        if (!suppressNotification) {
            for (CatalogListener<I, G, C> listener : listeners) {
                listener.groupAdded((C) this, newGroup, index);
            }
        }
    }

    // ========== Remove  ==========
    /** For internal use by CatalogItemGroup */
    I removeItem(final I item, final G caller) {
        // Only when caller is the mainGroup, do removal from mainGroup,
        // other caller -> return null
        return (caller == mainGroup) ? removeItem(item) : null;
    }

    // Removes the item from every group and from the catalog.
    public I removeItem(final I item) {
        // Groups are purged before the main list. The index is read before removal so listeners
        // get the position the item had. An item not in the catalog gives null and sends no event.
        final List<I> items = mainGroup.getInternalMemberList();
        final I formerItem = items.contains(item) ? item : null;
        if (formerItem != null) {
            for (G group : groups) {
                group.remove(formerItem);
            }

            final int index = items.indexOf(formerItem);
            items.remove(formerItem);

            memberRemoved(mainGroup, formerItem, index);
        }
        return formerItem;
    }

    /** @param index of item in mainGroup*/
    public I removeItem(final int index) {
        final I formerItem = mainGroup.get(index);
        for (G group : groups) {
            group.remove(formerItem);
        }
        mainGroup.getInternalMemberList().remove(index);
        memberRemoved(mainGroup, formerItem, index);
        return formerItem;
    }

    /** @return false for the main group, which holds all items and cannot
     *  be removed. */
    boolean allowsRemovalOf(final G group) {
        return group != mainGroup;
    }

    public G removeGroup(final G group) {
        // Null, a group of another catalog and the main group are all refused with null.
        if (group == null || group.getCatalog() != this || !allowsRemovalOf(group)) {
            return null;
        }

        final int index;
        final boolean removed;
        group.simplySetCatalog(null);
        // The index is read before removal so listeners get the group's former position.
        index = groups.indexOf(group);
        removed = groups.remove(group);
        if (removed) {
            tellListenersAboutFormerGroup(group, index);
        }

        return group;
    }

    /**
     * @param index of the group to remove.
     */
    public G removeGroup(final int index) {
        return removeGroup(groups.get(index));
    }

    /**
     * For internal use by CatalogItemGroup
     */
    boolean removeItems(
            final Collection<? extends I> unwantedItems,
            final G caller) {
        // Only when caller is the mainGroup, do removal from mainGroup,
        // other caller -> return false.
        return (caller == mainGroup) ? removeItems(unwantedItems)
                : false;
    }

    /** Removes the items from every group and from the catalog.
     *  When unwantedItems == null, returns false. */
    boolean removeItems(
            final Collection<? extends I> unwantedItems) {
        boolean result = false;
        if (unwantedItems != null) {
            for (G group : groups) {
                group.removeAll(unwantedItems);
            }

            final List<I> myItems = mainGroup.getInternalMemberList();
            int index;
            for (I unwantedItem : unwantedItems) {
                index = myItems.indexOf(unwantedItem);
                if (index >= 0) {
                    // indexOf() and remove(Object) both act on the first equal entry, so the
                    // reported index belongs to the entry removed. Each entry of unwantedItems
                    // removes at most one occurrence; result is true if any was removed.
                    result |= myItems.remove(unwantedItem);
                    memberRemoved(mainGroup, unwantedItem, index);
                }
            }
        }
        return result;
    }

    public void removeAllGroups() {
        for (G group : groups) {
            group.simplySetCatalog(null);
        }

        // A copy is kept so that the groups can still be reported after the live list is emptied.
        List<G> clonedGroupList = null;
        synchronized (this) {
            clonedGroupList = (List<G>) ((ArrayList<G>) groups).clone();
        }
        groups.clear();

        // Notify from the last group back to the first.
        for (int g = clonedGroupList.size() - 1; g >= 0; --g) {
            tellListenersAboutFormerGroup(clonedGroupList.get(g), g);
        }
    }

    public void removeAllItems() {
        for (G group : groups) {
            group.clear();
        }

        final List<I> myItems = mainGroup.getInternalMemberList();
        List<I> clonedItemList = null;
        synchronized (this) {
            clonedItemList = (List<I>)((ArrayList<I>) myItems).clone();
        }
        myItems.clear();
        // Notify from the last item back to the first.
        for (int i = clonedItemList.size() - 1; i >= 0; --i) {
            memberRemoved(mainGroup, clonedItemList.get(i), i);
        }
    }

    public void clear() {
        // Groups go first, so listeners hear of group removals before item removals.
        removeAllGroups();
        removeAllItems();
    }

    protected void tellListenersAboutFormerGroup(
            final G formerGroup, final int index) {
        if (!suppressNotification) {
            for (CatalogListener<I, G, C> listener : listeners) {
                listener.groupRemoved((C) this, formerGroup, index);
            }
        }
    }

    // ================================================================ 
    // Changes to the main group are passed on to the catalog listeners.
    // ================================================================ 
    @Override
    public void memberAdded(final G group, final I newMember,
            final int index) {
        // Only main group events are passed on. The catalog registers itself only with the main
        // group.
        if (group == mainGroup && !suppressNotification) {
            for (CatalogListener<I, G, C> listener : listeners) {
                listener.itemAdded((C) this, newMember, index);
            }
        }
    }

    @Override
    public void memberRemoved(final G group, final I formerMember,
            final int index) {
        if (group == mainGroup && !suppressNotification) {
            for (CatalogListener<I, G, C> listener : listeners) {
                listener.itemRemoved((C) this, formerMember, index);
            }
        }
    }

    @Override
    public void memberMoved(final G group,
            final I member, final int fromIndex,
            final int toIndex) {
        if (group == mainGroup && !suppressNotification) {
            for (CatalogListener<I, G, C> listener : listeners) {
                listener.itemMoved((C) this, member, fromIndex, toIndex);
            }
        }
    }

    @Override
    public void memberReplaced(final G group,
            final I formerMember, final I newMember,
            final int index) {
        if (group == mainGroup && !suppressNotification) {
            for (CatalogListener<I, G, C> listener : listeners) {
                listener.itemReplaced((C) this,
                        formerMember, newMember, index);
            }
        }
    }

    @Override
    public void membersSorted(final G group) {
        if (group == mainGroup && !suppressNotification) {
            for (CatalogListener<I, G, C> listener : listeners) {
                listener.itemsSorted((C) this);
            }
        }
    }
    // ================================================================ 

    // =========================================================================
    // Reoder "items" in mainGroup, and invoke itemXXXX() method of listener.
    // =========================================================================

    public I incrementIndexOfItem(final I item) {
        return mainGroup.incrementIndexOf(item);
    }

    public I decrementIndexOfItem(final I item) {
        return mainGroup.decrementIndexOf(item);
    }

    public I incrementIndexOfItemAt(final int index) {
        return mainGroup.incrementIndexOfMemberAt(index);
    }

    public I decrementIndexOfItemAt(final int index) {
        return mainGroup.decrementIndexOfMemberAt(index);
    }

    public List<I> swapItems(final int index1, final int index2) {
        return mainGroup.swap(index1, index2);
    }

    public I moveItem(final int fromIndex, final int toIndex) {
        return mainGroup.move(fromIndex, toIndex);
    }

    public I moveItem(final I item, final int toIndex) {
        return mainGroup.move(item, toIndex);
    }

    public void sort(final Comparator<? super I> comparator) {
        mainGroup.sort(comparator);
    }

    // =========================================================================
    // Reorder "groups", and invoke groupXXXX() method of listener.
    // =========================================================================

    /**
     * Moves the group one position later.
     *
     * @return the moved group. If the group is not in this catalog or is
     *         already last, return null.
     */
    public G incrementIndexOfGroup(final G group) {
        G movedGroup = null;
        final int currentIndex = groups.indexOf(group);
        int highestIndex = groups.size() - 1;
        // The last group cannot move later. With three groups, index 1 moves to 2, and index 2
        // gives null.
        if (0 <= currentIndex && currentIndex < highestIndex) {
            // Exactly one groupMoved event is sent, after the list is consistent.
            suppressNotification = true;
            movedGroup = groups.remove(currentIndex);
            groups.add(currentIndex + 1, movedGroup);
            suppressNotification = false;
            tellListenersAboutMovedGroup(movedGroup, currentIndex, currentIndex + 1);
        }
        return movedGroup;
    }

    /**
     * Moves the group one position earlier.
     * <BR>
     * If the group is not in this catalog or cannot be decremented further,
     * return null.
     *
     * @return the group after it has been decremented. (Its index will be
     *         reduced by 1.)
     */
    public G decrementIndexOfGroup(final G group) {
        G movedGroup = null;
        final int currentIndex = groups.indexOf(group);
        // Index 0 (already first) and -1 (not in this catalog) both give null.
        if (0 < currentIndex) {
            suppressNotification = true;
            movedGroup = groups.remove(currentIndex);
            groups.add(currentIndex - 1, movedGroup);
            suppressNotification = false;
            tellListenersAboutMovedGroup(movedGroup, currentIndex, currentIndex - 1);
        }
        return movedGroup;
    }

    /**
     * @param index of the group to increment
     * @return the group that was moved
     */
    public G incrementIndexOfGroupAt(final int index) {
        G movedGroup = null;
        final int highestIndex = groups.size() - 1;
        if (0 <= index && index < highestIndex) {
            movedGroup = groups.remove(index);
            groups.add(index + 1, movedGroup);
            suppressNotification = false;
            tellListenersAboutMovedGroup(movedGroup, index, index + 1);
        }
        return movedGroup;
    }

    /**
     * @param index of the group to decrement
     * @return the group that was moved
     */
    public G decrementIndexOfGroupAt(final int index) {
        G movedGroup = null;
        final int highestIndex = groups.size() - 1;
        if (0 < index && index <= highestIndex) {
            movedGroup = groups.remove(index);
            groups.add(index - 1, movedGroup);
            suppressNotification = false;
            tellListenersAboutMovedGroup(movedGroup, index, index - 1);
        }
        return movedGroup;
    }

    public List<G> swapGroups(final int index1, final int index2) {
        List<G> swappedGroups = new ArrayList<G>();

        // Equal indexes change nothing and give an empty list; otherwise the list holds the former
        // low group, then the former high group.
        if (index1 == index2) {
            // No-op. Return an empty list.
        } else {
            final int low = Math.min(index1, index2);
            final int high = Math.max(index1, index2);
            final G lowGroup = groups.get(low);
            final G highGroup = groups.get(high);

            groups.remove(high);
            groups.add(high, lowGroup);

            groups.remove(low);
            groups.add(low, highGroup);

            tellListenersAboutMovedGroup(highGroup, high, low);
            tellListenersAboutMovedGroup(lowGroup, low + 1, high);

            swappedGroups.add(lowGroup);
            swappedGroups.add(highGroup);
        }

        return swappedGroups;
    }

    /**
     * Moves the group at fromIndex to toIndex. A toIndex past the end of the
     * list moves the group to the end.
     */
    public G moveGroup(final int fromIndex, final int toIndex) {
        G movedGroup = null;
        movedGroup = groups.remove(fromIndex);
        if (movedGroup != null) {
            int indexMax = groups.size();
            // The size is taken after removal. With four groups, moving 0 to 10 leaves three, so
            // the group is added at 3, the end.
            int adjustedToIndex = (toIndex > indexMax) ? indexMax : toIndex;
            groups.add(adjustedToIndex, movedGroup);
            suppressNotification = false;
            tellListenersAboutMovedGroup(movedGroup, fromIndex, adjustedToIndex);
        }
        return movedGroup;
    }

    public G moveGroup(final G group, final int toIndex) {
        // A group not in this catalog gives -1 and the method returns null without moving
        // anything.
        final int fromIndex = groups.indexOf(group);
        return (fromIndex < 0) ? null : moveGroup(fromIndex, toIndex);
    }

    public void sortGroups(final Comparator<? super G> comparator) {
        // Listeners get one groupsSorted event and no per-group moves.
        java.util.Collections.sort(groups, comparator);
        if (!suppressNotification) {
            for (CatalogListener<I, G, C> listener : listeners) {
                listener.groupsSorted((C) this);
            }
        }
    }

    protected void tellListenersAboutMovedGroup(
            final G group, final int fromIndex, final int toIndex) {
        if (!suppressNotification) {
            for (CatalogListener<I, G, C> listener : listeners) {
                listener.groupMoved((C) this, group,
                        fromIndex, toIndex);
            }
        }
    }

    public int size() {
        return mainGroup.size();
    }

    public I getItem(int index) {
        return mainGroup.get(index);
    }

    public List<I> getItems() {
        return mainGroup.getAll();
    }

    protected List<I> getInternalItemList() {
        return mainGroup.getInternalMemberList();
    }

    protected void setInternalItemList(final List<I> replacementList) {
        mainGroup.setInternalMemberList(replacementList);
    }

    public boolean contains(final I item) {
        return (mainGroup.contains(item));
    }

    public int indexOf(final I item) {
        return mainGroup.getInternalMemberList().indexOf(item);
    }

    public int lastIndexOf(final I item) {
        return mainGroup.getInternalMemberList().lastIndexOf(item);
    }

    public G getGroup(final int index) {
        return groups.get(index);
    }

    public G getGroup(final String groupName) {
        for (G group : groups) {
            // The first group with that name is returned; the reserved name is not matched here.
            if (group.getName().equals(groupName)) {
                return group;
            }
        }
        return null;
    }

    public List<G> getGroups() {
        // A copy, so changes to the returned list do not reach the catalog.
        return new ArrayList<G>(groups);
    }

    public List<G> getGroupsThatContain(final I item) {
        List<G> result = new ArrayList<G>();
        for (G group : groups) {
            if (group.getInternalMemberList().contains(item)) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * @return true if name is the reserved group name or the name of a group
     *         in this catalog.
     */
    public boolean containsGroupNamed(String name) {
        // The reserved name counts as taken even though no group carries it.
        boolean contains = getReservedGroupName().equals(name);
        if (!contains) {
            for (G group : groups) {
                if (group.getName().equals(name)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    // //////////////////// *** Internal use only *** //////////////////////////
    protected List<G> getInternalGroupList() {
        // The live list, not a copy.
        return groups;
    }

    /**
     * <STRONG><EM>SIDE-EFFECT:</EM></STRONG>
     * <PRE>Any groups in the replacement list are associated with this catalog.</PRE>
     * <P>A defensive copy will not be performed by this method. It must be performed 
     * by the caller if defensive copy is wanted. If <EM>replacementList</EM> 
     * is null, field groups will be set to a NEW EMPTY ARRAY LIST.</P>
     * 
     *@param replacementList list of groups to be loaded by this catalog. <EM>replacementList</EM> 
     *       may be null. 
     */
    protected void setInternalGroupList(final List<G> replacementList) {
        // Groups loaded here send no events and their members are not matched to the catalog
        // items, unlike addGroup.
        groups = (replacementList == null) ? new ArrayList<G>() : replacementList;
        for (G group : groups) {
            group.simplySetCatalog((C) this);
        }
    }

    public String getReservedGroupName() {
        return reservedGroupName;
    }

    protected void setReservedGroupName(final String reservedName) {
        reservedGroupName = (reservedName == null) ? DEFAULT_RESERVED_GROUP_NAME : reservedName;
    }

    // ================================================================ 
    public void addListener(final CatalogListener<I, G, C> newListener) {
        if (newListener != null) {
            listeners.add(newListener);
        }
    }

    public void removeListener(final CatalogListener<I, G, C> listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    // ================================================================ 
    /**
     * Copies this catalog, cloning its items and groups. The copy has no id
     * and no listeners.
     */
    @Override
    public C clone() {
        C clone = null;
        try {
            // super.clone() copies fields by reference, so id, listeners, mainGroup and groups are
            // each replaced below rather than shared with the original.
            clone = (C) super.clone();
            final Catalog<I, G, C> copy = clone;
            
            copy.id = getIdOfUnidentified();
            
            copy.listeners = new CopyOnWriteArraySet<CatalogListener<I, G, C>>();
            
            // 本 catalog 的 items
            copy.mainGroup = clone.createMainGroup();
            copy.mainGroup.addListener(copy);
            for (I thisItem : mainGroup.getInternalMemberList()) {
                // Each item is cloned, so the copy holds no item object of the original.
                copy.mainGroup.add(thisItem.cloneItem());
            }

            copy.mainGroup.copyPropertiesFrom(this.mainGroup);
            
            // 本 Catalog 的 groups
            copy.groups = new ArrayList<G>();
            for (G thisGroup : groups) {
                // Adding through addGroup matches each cloned group's members to the copy's items
                // by equality; members with no equal item become new items of the copy.
                clone.addGroup(thisGroup.clone());
            }

            return clone;
        } catch (Exception ex) {
            // Any failure, including CloneNotSupportedException, is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else if (!o.getClass().equals(getClass())) {
            return false;
        }

        Catalog<I, G, C> other = (Catalog<I, G, C>) o; // cast to this type so
                                                       // that private
                                                       // attributes are
                                                       // accessible

        // id is not compared
        return (this.name.equals(other.name) &&
                this.mainGroup.equals(other.mainGroup) &&
                this.groups.equals(other.groups));
    }

    /**
     * @return a hash code for the catalog.
     */
    @Override
    public int hashCode() {
        int result = 17;
        // Uses the same three fields as equals, leaving out id, so equal catalogs have equal hash
        // codes.
        result = 37 * result + name.hashCode();
        result = 37 * result + mainGroup.hashCode();
        result = 37 * result + groups.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("name=").append(name);
        buff.append(", id=").append(id);
        buff.append(", items=").append(size());
        buff.append(", groups=").append(groups.size());
        return buff.toString();
    }

    public String toXml() throws XmlSerializationException {
        try {
            return JaxbUtility.getSharedInstance().objectToXmlString(this);
        } catch (JAXBException ex) {
            throw new XmlSerializationException(ex);
        }
    }

    public void writeAsXmlTo(final Writer writer) throws JAXBException {
        JaxbUtility.getSharedInstance().writeObjectAsXmlTo(writer, this, null);
    }

    /**
     * @return a new group holding this catalog's items and named like this
     *         catalog.
     */
    public G toGroup() {
        final G group = createGroup();

        // Members are the catalog's own item instances, not copies. They go straight into the
        // internal list, so no member events are sent, and the group is not added to this catalog.
        group.getInternalMemberList().addAll(mainGroup.getInternalMemberList());
        group.setName(getName());
        
        return group;
    }
}
