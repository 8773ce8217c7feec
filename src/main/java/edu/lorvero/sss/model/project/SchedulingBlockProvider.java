/*
 * Supplies scheduling blocks from some store, either all of them or only those a
 * SchedulingBlockFilter allows, and signals failure with RepositoryException.
 */
package edu.lorvero.sss.model.project;

import edu.lorvero.sss.model.RepositoryException;

import java.util.List;

/**
 * Interface for providing scheduling blocks.
 */
public interface SchedulingBlockProvider
{
    public List<SchedulingBlock> getSchedBlocks(SchedulingBlockFilter filter)
            throws RepositoryException;

    public List<SchedulingBlock> getAllSchedBlocks() throws RepositoryException;
}
