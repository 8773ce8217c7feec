package edu.lorvero.sss.catalog;

/**
 * Listener for changes to the members of a catalog item group.
 *
 * @param  <I>  item type used in the group
 * @param  <G>  group type
 * @param  <C>  catalog type
 */
public interface CatalogItemGroupListener<I extends CatalogItem<I>,
G extends CatalogItemGroup<I, G, C>,
C extends Catalog<I, G, C>> {
    void memberAdded(G group, I newMember, int index);

    void memberRemoved(G group, I formerMember, int index);

    void memberMoved(G group, I member, int fromIndex, int toIndex);

    void memberReplaced(G group, I formerMember, I newMember, int index);

    void membersSorted(G group);
}
