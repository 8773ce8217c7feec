package edu.lorvero.sss.dao;

/**
 * 
 * Used by Daos to notify specific users that their work did not go to completion.
 * 
 * 
 */
public interface DaoListener {

    /**
     * Called when a DAO's work is rolled back instead of completed.
     */
    public void daoRolledBack(DaoEvent event);
}
