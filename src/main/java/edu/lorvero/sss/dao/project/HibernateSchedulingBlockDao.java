/*
 * Reads and writes scheduling blocks through the session from HibernateDao's getSession in three
 * ways: HQL queries, Criteria queries narrowed by an ExternalDataFilter, and in-memory filtering
 * with a SchedulingBlockFilter. getAllSchedBlocks and getSchedBlocks both build on
 * getSchedulingBlocks, which loads every block. Hibernate failures are wrapped in
 * RepositoryException without logging, and only save rolls back first. countExecutionBlocks counts
 * execution blocks by status, and only save is synchronized on this instance.
 */
package edu.lorvero.sss.dao.project;

import edu.lorvero.sss.dao.HibernateDao;
import edu.lorvero.sss.dao.filter.ExternalDataFilter;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.project.ExecutionStatus;
import edu.lorvero.sss.model.project.ManualSchedBlock;
import edu.lorvero.sss.model.project.NormalSchedBlock;
import edu.lorvero.sss.model.project.SchedulingBlock;
import edu.lorvero.sss.model.project.SchedulingBlockFilter;
import edu.lorvero.sss.model.project.SchedulingBlockProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Query;
import org.hibernate.Session;

public class HibernateSchedulingBlockDao extends HibernateDao
implements SchedulingBlockProvider
{
    /**
     * Passes a null interceptor to the two-argument constructor of HibernateDao.
     */
    public HibernateSchedulingBlockDao(String cfgFile) {
        super(cfgFile, null);
    }
    
    public HibernateSchedulingBlockDao(String cfg, Interceptor i) { super(cfg, i); }
    
    /**
     * Find the next FIXED_DATE scheduling block that is scheduled to start
     * after the date given.
     * @param afterThis - the next Fixed scheduling block must start later than this date.
     * 
     * @return the SchedulingBlock if found, otherwise null
     */
    public SchedulingBlock findNextFixedSB(Date afterThis) throws RepositoryException {  	
    	
    	// A null date means now, so with no argument the method returns the next fixed block after
    	// the current moment.
    	if (afterThis == null) {
    		afterThis = new Date();
    	}

        try {
            Session s = getSession();
            // The comparison is strict and the order ascending, so the first element is the
            // earliest later start. With blocks at 10:00 and 12:00, 09:00 gives the 10:00 block
            // and 10:00 gives the 12:00 block. The whole list is loaded, but only its first
            // element is used.
            Query sbQ = s.createQuery("from SchedulingBlock sb where sb.type = 'FIXED_DATE' " +
            		"AND sb.fixedStartTime > :date order by sb.fixedStartTime");
            sbQ.setTimestamp("date", afterThis);
            
            List<SchedulingBlock> sbs = new ArrayList<SchedulingBlock>();
            sbs.addAll(sbQ.list());
            
            return sbs.size() > 0 ? sbs.get(0) : null;
            
        } catch (HibernateException he) {
            throw new RepositoryException(he);
        }
    }

    /**
     * Get all SchedulingBlocks.
     */
	public List<SchedulingBlock> getSchedulingBlocks() throws RepositoryException {
		try {
            Session s = getSession();

            Query sbQ = s.createQuery("from SchedulingBlock sb");
            
            List<SchedulingBlock> sbs = new ArrayList<SchedulingBlock>();
            sbs.addAll(sbQ.list());
            return sbs;
            
        } catch (HibernateException he) {
            throw new RepositoryException(he);
        }
	}
	
	/**
     * Get the distinct SchedulingBlocks matching the given filter.
     */
	public List<SchedulingBlock> getSchedulingBlocks(ExternalDataFilter f)
			throws RepositoryException {
		try {
            Session s = getSession();

            Criteria c = s.createCriteria(SchedulingBlock.class);
            // DISTINCT_ROOT_ENTITY collapses repeated root rows in memory, so a block appears once
            // even if the filter's restrictions join it to several rows.
            c.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

            // f is used without a null check here, so callers must pass a filter;
            // getManualSchedBlocks is the variant that accepts null.
            f.addRestrictions(c, null);
            
            List<SchedulingBlock> sbs = new ArrayList<SchedulingBlock>();
            sbs.addAll(c.list());
            return sbs;
            
        } catch (HibernateException he) {
            throw new RepositoryException(he);
        }
	}
	
	
	/**
     * Get the distinct NormalSchedBlocks matching the given filter.
     */
	public List<NormalSchedBlock> getNormalSchedBlocks(ExternalDataFilter f)
			throws RepositoryException {
		try {
            Session s = getSession();

            Criteria c = s.createCriteria(NormalSchedBlock.class);
            c.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

            f.addRestrictions(c, null);
            
            List<NormalSchedBlock> sbs = new ArrayList<NormalSchedBlock>();
            sbs.addAll(c.list());
            return sbs;
            
        } catch (HibernateException he) {
            throw new RepositoryException(he);
        }
	}
	
	/**
     * Get the distinct ManualSchedBlocks matching the given filter, or all of
     * them if the filter is null.
     */
	public List<ManualSchedBlock> getManualSchedBlocks(ExternalDataFilter f)
			throws RepositoryException {
		try {
            Session s = getSession();

            Criteria c = s.createCriteria(ManualSchedBlock.class);
            c.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

            // A null filter adds no restrictions, so every ManualSchedBlock is returned.
            if (f != null) {
            	f.addRestrictions(c, null);
            }
            
            List<ManualSchedBlock> sbs = new ArrayList<ManualSchedBlock>();
            sbs.addAll(c.list());
            return sbs;
            
        } catch (HibernateException he) {
            throw new RepositoryException(he);
        }
	}

	/**
	 * Return the scheduling block for the given key id.
	 * 
	 * @return the SchedulingBlock if found, otherwise null.
	 */
	public SchedulingBlock findById(long id) throws RepositoryException {
		try {
            // The id is autoboxed to Long for Session.get, which returns null when no row has that
            // id.
            return (SchedulingBlock) getSession().get(SchedulingBlock.class, id);
        } catch (HibernateException he) {
            throw new RepositoryException(he);
        }
	}
	
	/**
     * Finds the number of execution blocks with the given status.
     */
    public long countExecutionBlocks(ExecutionStatus stat) throws RepositoryException
    {
        try {
            Session s = getSession();

            // The enum constant's name is embedded as a quoted literal, so this counts rows whose
            // stored status text equals that name.
            String hql = "select count(eb.ExecutionStatus) from ExecutionBlock eb where eb.ExecutionStatus = '"+ stat.name() +"'";
            
            Query ebQ = s.createQuery(hql);
            
            List<Object> count = new ArrayList<Object>();
            count = ebQ.list();
            
            // A count query returns one row holding a Long; the empty-list check makes the method
            // return 0 instead of failing on get(0).
            if ((null == count) || (count.size() <= 0))
            	return 0;
            else
            	return (Long)count.get(0);
            
        } catch (HibernateException he) {
            throw new RepositoryException(he);
        }
    }
    
    
    /**
     * The only synchronized method here; on failure rollbackTransaction runs before the wrapped
     * exception is thrown.
     */
    public synchronized void save(SchedulingBlock sb) throws RepositoryException  {
        try {
            Session s = getSession();
            s.saveOrUpdate(sb);
        } catch (HibernateException he) {
            rollbackTransaction();
            throw new RepositoryException(he);
        }
    }

	/**
	 * Get all SchedulingBlocks, but only return those allowed by the given filter.
	 */
	public List<SchedulingBlock> getSchedBlocks(SchedulingBlockFilter filter)
			throws RepositoryException {

		// Loads every block, then keeps those the filter allows, in the order getSchedulingBlocks
		// returned them; filter must not be null.
		List<SchedulingBlock> sbs = new ArrayList<SchedulingBlock>();
		
		for (SchedulingBlock sb : getSchedulingBlocks()) {
			if (filter.allows(sb)) {
				sbs.add(sb);
			}
		}
		
		return sbs;
	}

	/**
	 * Get all SchedulingBlocks.
	 */
	public List<SchedulingBlock> getAllSchedBlocks() throws RepositoryException {
		// Same result as getSchedulingBlocks, under the name the SchedulingBlockProvider methods
		// use.
		return getSchedulingBlocks();
	}
}
