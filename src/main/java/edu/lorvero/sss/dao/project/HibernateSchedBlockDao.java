package edu.lorvero.sss.dao.project;

import edu.lorvero.sss.dao.HibernateDao;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.project.SchedulingBlock;
import edu.lorvero.sss.model.project.SchedulingBlockFilter;
import edu.lorvero.sss.model.project.SchedulingBlockProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Uses Hibernate to retrieve SchedulingBlock objects.
 */
@Deprecated
public class HibernateSchedBlockDao extends HibernateDao
implements SchedulingBlockProvider
{
	/**
	 * Scheduling-block lookups; the whole class is deprecated.
	 */
	private static Logger log =
		Logger.getLogger(HibernateSchedBlockDao.class);

	/**
	 * Constructor that initializes the configuration from the given string
	 * file name, and uses the given interceptor.
	 */
	public HibernateSchedBlockDao(String cfg, Interceptor i) { super(cfg, i); }

	/**
	 * Finds all SchedulingBlock objects that are allowed by the given filter.
	 * 
	 * @return a possibly empty but never <code>null</code>
	 *         <code>java.util.List</code> of SchedulingBlock objects.
	 * 
	 * @throws RepositoryException
	 *             if SchedulingBlock objects could not be found.
	 */
	public synchronized List<SchedulingBlock>
	getSchedBlocks(SchedulingBlockFilter filter) throws RepositoryException
	{
		// Loads every block and filters in memory, so cost grows with the full table. filter must
		// be non-null whenever any block exists.
		List<SchedulingBlock> result = new ArrayList<SchedulingBlock>();
		for (SchedulingBlock sb : getAllSchedBlocks()) {
			if (filter.allows(sb)) {
				result.add(sb);
			}
		}
		
		return result;
	}

	/**
	 * Retrieves all the SchedulingBlock objects.
	 * 
	 * @return a List of Scheduling Block objects or an empty list if none found.
	 * 
	 * @throws RepositoryException
	 *             thrown if there is Hibernate error retrieving the objects.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public synchronized List<SchedulingBlock> getAllSchedBlocks()
		throws RepositoryException {

		try {
			Session session = getSession();
			Query query = session.createQuery("from SchedulingBlock s");

			List<SchedulingBlock> schedBlocks = new ArrayList<SchedulingBlock>();
			// Copying into an ArrayList gives a list the caller may modify, and it is empty, never
			// null, when there are no blocks.
			schedBlocks.addAll(query.list());

			return schedBlocks;
		} catch (HibernateException he) {
			log.warn("Hibernate query failed while searching for all Scheduling Blocks");
			throw new RepositoryException(he);
		}
	}

	/**
	 * Find a SchedulingBlock object for the given id.
	 * 
	 * @param id
	 *            the id of the SchedulingBlock to find.
	 * 
	 * @return The SchedulingBlock matching the ID or <code>null</code> if not
	 *         found.
	 * 
	 * @exception RepositoryException
	 *                if the SchedulingBlock could not be retrieved.
	 */
	public synchronized SchedulingBlock findById(long id)
			throws RepositoryException {
		try {
			Session s = getSession();
			return (SchedulingBlock) s.get(SchedulingBlock.class,
					new Long(id));
		} catch (HibernateException he) {
			log.warn("Hibernate get failed for id: " + id);
			throw new RepositoryException(he);
		}
	}

}
