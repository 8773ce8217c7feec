package edu.lorvero.sss.catalog;

/**
 * A catalog item that carries a name.
 */
public interface NameableCatalogItem<I extends NameableCatalogItem<I>> extends CatalogItem<I> {
    String getName();

    void setName(String newName);
}
