package edu.lorvero.sss.catalog;

/**
 * Simple item group has no specialized fields or behavioral requirements.
 *
 * @param  <I>  class used for items
 */
public class SimpleItemGroup<I extends CatalogItem<I>>
extends CatalogItemGroup<I, SimpleItemGroup<I>, SimpleCatalog<I>> {
    public SimpleItemGroup() {
        super();
    }

    public SimpleItemGroup(SimpleCatalog<I> container, String nameOfGroup) {
        super(container, nameOfGroup);
    }

    /**
     * Constructor used by the simple catalog to create its reserved
     * default group.
     */
    SimpleItemGroup(SimpleCatalog<I> container) {
        // Package-private, so only code in this package, such as SimpleCatalog.createMainGroup,
        // creates reserved groups.
        super(container);
    }

}
