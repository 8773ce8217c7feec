package edu.lorvero.sss.catalog;

/**
 * An item of a catalog or of a catalog group.
 */
public interface CatalogItem<I extends CatalogItem<I>> extends Cloneable {
    /**
     * @return a copy of this item that has the same property values as this
     *         item and can be added to another catalog.
     */
    I cloneItem();
}
