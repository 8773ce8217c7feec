package edu.lorvero.sss.catalog;

/**
 * Listener for simple item groups.
 *
 * @param  <I>  item type used in the groups
 */
public interface SimpleItemGroupListener<I extends CatalogItem<I>>
extends CatalogItemGroupListener<I, SimpleItemGroup<I>, SimpleCatalog<I>> {
}
