package edu.lorvero.sss.catalog;

/**
 * Simple catalog has no specialized fields or behavioral requirements.
 *
 * @param  <I>  item contained in items and/or groups
 */
public class SimpleCatalog<I extends CatalogItem<I>>
extends Catalog<I, SimpleItemGroup<I>, SimpleCatalog<I>> {
    public SimpleCatalog() {
        super();
    }

    public SimpleCatalog(String nameOfCatalog) {
        super(nameOfCatalog);
    }

    /**
     * Creates the main (reserved) group of this catalog.
     */
    @Override
    protected SimpleItemGroup<I> createMainGroup() {
        // Built through the package-private constructor, so the main group takes the reserved,
        // locked name and refers back to this catalog.
        return new SimpleItemGroup<I>(this);
    }

    @Override
    public SimpleItemGroup<I> createGroup() {
        // The new group belongs to no catalog and carries the default name.
        return new SimpleItemGroup<I>();
    }

}
