package edu.lorvero.sss.model.source;

import edu.lorvero.sss.model.RepositoryException;

import java.util.Collection;

/**
 * Implemented by anything that can be used as a source of source catalogs.
 */
public interface SourceCatalogProvider
{
    /**
     * Returns the tree of ids of the catalogs, groups and entries that the given user may see.
     */
    public Collection<?> getCatalogTreeIDs(long userId) throws RepositoryException;

    /**
     * Returns the id of the catalog that holds the given source.
     */
    public long getCatalogId(Source source) throws RepositoryException;

    /**
     * Returns the id of the catalog that holds the source with the given id.
     */
    public Long getCatalogId(long sourceId) throws RepositoryException;
}
