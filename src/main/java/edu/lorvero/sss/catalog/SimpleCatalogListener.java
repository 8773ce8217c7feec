package edu.lorvero.sss.catalog;

/**
 * Listener for simple catalogs and their simple item groups.
 *
 * @param  <I>  item type used in the catalog and its groups
 */
public interface SimpleCatalogListener<I extends CatalogItem<I>>
extends CatalogListener<I, SimpleItemGroup<I>, SimpleCatalog<I>>,
        CatalogItemGroupListener<I, SimpleItemGroup<I>, SimpleCatalog<I>> {
}
