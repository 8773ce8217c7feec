package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.model.RepositoryException;

import java.util.List;

/**
 * A source of resources.
 */
public interface ResourceProvider {

    /** The resource with this id, or null. */
    public Resource findResourceById(long id) throws RepositoryException;

    public List<Resource> findResourceByName(String name) throws RepositoryException;

    public List<Resource> getAllResources() throws RepositoryException;
}
