package edu.lorvero.sss.model.project;

import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.model.RepositoryException;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/** Bulk operations on all available ExecutionBlock objects
 * using lazy and non-lazy fashions.
 */
public interface ExecutionBlockProvider {

	/** Returns an iterator over all ExecutionBlock entities.  Iteration may
     * be done lazily by instantiating individual rows and possibly performing
     * scrolling queries for better performance.
     * 
     * @return a non-null, lazy-looking iterator
     * @throws RepositoryException 
     */
	public Iterator<ExecutionBlock> iterate() throws RepositoryException;

	/** Returns an ExecutionBlock with the given primary key
	 * 
	 * @return an ExecutionBlock instance associated with the primary key
	 */
	public ExecutionBlock findById(long id) throws RepositoryException;
	
	/** Removes all NOT_SCHEDULED ExecutionBlocks 
	 * @return the number of deleted blocks
	 * @throws RepositoryException
	 */
	public int deleteAllNotScheduledBlocks() throws RepositoryException;

    /** For the supplied time interval -- which will be considered inclusive/inclusive -- return
     * a List of execution block ids, if available, otherwise an empty set.
     * 
     * @param startAndEnd an interval in which an execution block potentially ran
     * @return List guaranteed to be non-null
     * @throws RepositoryException 
     */
    public List<Long> findIds(TimeInterval startAndEnd) throws RepositoryException;
    
    /** Like the #findIds(TimeInterval) method but "modified" by an iterative interface.
     * Data are materialized lazily by instantiating actual rows and possibly performing 
     * scrolling queries for better performance.
     * 
     * @param startAndEnd ...
     * @return a non-null, lazy-looking iterator
     * @throws RepositoryException 
     */
    public Iterator<ExecutionBlock> iterate(TimeInterval startAndEnd) throws RepositoryException;
	
	/** For the supplied dates -- which will be considered inclusive/inclusive -- return
	 * a List of execution block ids, if available, otherwise an empty set.
	 * 
	 * @param start beginning instant
	 * @param end ending instant
	 * @return List guaranteed to be non-null
	 */
	public List<Long> findIds(Date start, Date end) throws RepositoryException;

    /** Like the #findIds(Date, Date) method but "modified" by an iterative interface.
     * Data are materialized lazily by instantiating actual rows and possibly performing 
     * scrolling queries for better performance.
     * 
     * @param start beginning instant
     * @param end ending instant
     * @return a non-null, lazy-looking iterator
     * @throws RepositoryException 
     */
    public Iterator<ExecutionBlock> iterate(Date start, Date end) throws RepositoryException;

    /** Returns a set of the current ExecutionBlock entities in the system.
     * 
     * @return guaranteed non-null listing of execution blocks found in the store
     * @throws RepositoryException 
     * @deprecated
     */
	@Deprecated
	public List<ExecutionBlock> getAllExecBlocks() throws RepositoryException;
	
    /** Return all the ExecutionBlock entities in the system for which any
     * portions of the intervals overlap.
     * 
     * @param startAndEnd an interval in which an execution block potentially ran
     * @return List guaranteed to be non-null
     * @throws RepositoryException 
     * @deprecated
     */
	@Deprecated
    public List<ExecutionBlock> find(TimeInterval startAndEnd) throws RepositoryException;
	
   /** Return all the ExecutionBlock entities in the system using the conventional
     * invariant interval represented by the parameters.
     * 
     * @param start beginning instant
     * @param end ending instant
     * @return List guaranteed to be non-null
     * @throws RepositoryException 
     * @deprecated
     */
	@Deprecated
	public List<ExecutionBlock> find(Date start, Date end) throws RepositoryException;	
	
}
