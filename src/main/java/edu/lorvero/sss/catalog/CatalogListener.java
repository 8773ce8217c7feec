package edu.lorvero.sss.catalog;

/**
 * Listener for changes to the items and groups of a catalog.
 *
 * @param  <I>  item type used in the catalog
 * @param  <G>  group type
 * @param  <C>  catalog type
 */
public interface CatalogListener<I extends CatalogItem<I>,
G extends CatalogItemGroup<I, G, C>,
C extends Catalog<I, G, C>> {
    void itemAdded(C catalog, I newItem, int index);

    void itemRemoved(C catalog, I formerItem, int index);

    void itemMoved(C catalog, I item, int fromIndex, int toIndex);

    void itemReplaced(C catalog, I formerItem, I newItem, int index);

    void itemsSorted(C catalog);

    void groupAdded(C catalog, G newGroup, int index);

    void groupRemoved(C catalog, G formerGroup, int index);

    void groupMoved(C catalog, G group, int fromIndex, int toIndex);

    void groupsSorted(C catalog);
}
