package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.model.RepositoryException;

import java.util.List;

/**
 * A source of resource catalogs.
 */
public interface ResourceCatalogProvider {

    /** The catalog with this id, or null. */
    public ResourceCatalog findCatalogById(long id) throws RepositoryException;

    public List<ResourceCatalog> findCatalogByName(String name) throws RepositoryException;

    public List<ResourceCatalog> getCatalogs() throws RepositoryException;
}
