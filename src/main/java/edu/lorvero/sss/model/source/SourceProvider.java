package edu.lorvero.sss.model.source;

import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.util.Filter;

import java.util.List;

/**
 * Implemented by anything that can be used as a source of sources and source lookup tables.
 */
public interface SourceProvider
{
    /**
     * Returns every source of this provider.
     */
    public List<Source> getSources() throws RepositoryException;

    /**
     * Returns the sources that the filter allows; a null filter allows every source.
     */
    public List<Source> getSources(Filter<Source> filter) throws RepositoryException;

    public List<SourceLookupTable> getSourceTables() throws RepositoryException;

    /**
     * Returns the source with the given id, or null.
     */
    public Source findSourceById(long id) throws RepositoryException;

    /**
     * Returns the source table with the given id, or null.
     */
    public SourceLookupTable findSourceTableById(long id) throws RepositoryException;

    /**
     * Returns the sources with the given name; the list may be empty.
     */
    public List<Source> findSourceByName(String name) throws RepositoryException;

    /**
     * Returns the source tables with the given name; the list may be empty.
     */
    public List<SourceLookupTable> findSourceTableByName(String name) throws RepositoryException;
}
