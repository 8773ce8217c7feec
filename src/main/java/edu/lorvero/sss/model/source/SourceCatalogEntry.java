package edu.lorvero.sss.model.source;

import edu.lorvero.sss.catalog.NameableCatalogItem;
import edu.lorvero.sss.util.Identifiable;

import java.util.Date;

/**
 * An entry of a source catalog: either one source or a collection of sources from which the one
 * in use at a given time is picked.
 */
public interface SourceCatalogEntry
       extends NameableCatalogItem<SourceCatalogEntry>, Identifiable
{
    /**
     * Returns the source this entry stands for at the given time, or null if there is none.
     */
    public Source get(Date pointInTime);

    /**
     * Returns true if this entry holds several sources rather than being a single source.
     */
    public boolean isCollection();

    public void clearId();
}
