/*
 * Reads and deletes ExecutionBlock entities through the session that HibernateDao supplies. Most
 * methods wrap a HibernateException in RepositoryException. Time-range lookups share one HQL
 * overlap condition. The Date-pair overloads wrap their two dates in a TimeInterval and delegate
 * to the TimeInterval forms. Queries are built as HQL strings, as Criteria built here, or as
 * Criteria narrowed by an external filter. Most public methods are synchronized on the DAO
 * instance; getExecutionBlocks and deleteAllNotScheduledBlocks are not.
 */
package edu.lorvero.sss.dao.project;

import edu.lorvero.sss.dao.HibernateDao;
import edu.lorvero.sss.dao.filter.ExternalDataFilter;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.project.ExecutionBlock;
import edu.lorvero.sss.model.project.ExecutionBlockProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.LogicalExpression;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;

public class HibernateExecBlockDao extends HibernateDao implements ExecutionBlockProvider {

    private static Logger log = Logger.getLogger(HibernateExecBlockDao.class);
    
    /**
     * A block matches when it starts before the interval's end and ends at or after its start.
     * Example: for an interval of 11:00–13:00, a block from 10:00 to 12:00 passes (10 < 13, 12 >=
     * 11), and so does one ending exactly at 11:00, but one starting at 13:00 does not.
     */
    private final static String TIME_INTERVAL_WHERE = "WHERE eb.startTime < :end AND eb.endTime >= :start"; 
    
    public HibernateExecBlockDao(String cfg, Interceptor i) {
        super(cfg, i);
    }

    /**
     * Hibernate's Query.iterate fetches only identifiers at first and loads each entity as the
     * iterator reaches it, so the caller has to consume the iterator while the session is still
     * open.
     */
    public synchronized Iterator<ExecutionBlock> iterate() throws RepositoryException {

        try {

            Session session = getSession();
            Query query = session.createQuery("from ExecutionBlock eb");
            return query.iterate();

        } catch (HibernateException he) {
            log.warn("Hibernate query failed while searching for all Execution Blocks");
            throw new RepositoryException(he);
        }
    }

    public synchronized ExecutionBlock findById(long id)
                    throws RepositoryException {
        try {

            Session s = getSession();
            // Session.get returns null rather than throwing when no row has this id, so callers
            // must check the result for null.
            return (ExecutionBlock) s.get(ExecutionBlock.class, new Long(id));

        } catch (HibernateException he) {
            log.warn("Hibernate get failed for id: " + id);
            throw new RepositoryException(he);
        }
    }

    public List<ExecutionBlock> getExecutionBlocks(ExternalDataFilter<?, ?> f) throws RepositoryException {
        try {

            Session s  = getSession();
            Criteria c = s.createCriteria(ExecutionBlock.class);
     
            // If the filter's restrictions join collections, a block would come back once per
            // matching child row; DISTINCT_ROOT_ENTITY collapses those repeats in memory.
            c.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY); 

            // The filter has to add its restrictions before c.list() runs, since the query
            // executes only there.
            f.addRestrictions(c, null);
            List<ExecutionBlock> ebs = new ArrayList<ExecutionBlock>();
            ebs.addAll(c.list());
            return ebs;

        } catch (HibernateException he) {
            throw new RepositoryException(he);
        }
    }
    
      /**
       * Deletes, one by one through the session, every block that the named query
       * findNotScheduledExecutionBlocks returns, and reports how many it deleted; an empty result
       * deletes nothing and returns 0. No HibernateException is caught here.
       */
      public int deleteAllNotScheduledBlocks() throws RepositoryException {

        int deleted = 0;
        List<ExecutionBlock> ebs = getSession().getNamedQuery("findNotScheduledExecutionBlocks").list();
            for(ExecutionBlock execblock : ebs)
            {
                getSession().delete(execblock);
                deleted++;
            }
        return deleted;
    }

    @Override
    public synchronized List<Long> findIds( TimeInterval executionInterval) throws RepositoryException {
        try {
            // Selecting only eb.id yields Long values instead of full entities, using the same
            // overlap condition as iterate(TimeInterval).
            Query q = getSession().createQuery("SELECT eb.id FROM ExecutionBlock eb " + HibernateExecBlockDao.TIME_INTERVAL_WHERE);
            // Both named parameters, start and end, must be bound from the interval before list()
            // runs.
            q.setTimestamp("start", executionInterval.getStart());
            q.setTimestamp("end", executionInterval.getEnd());
        
            return q.list(); 

        } catch (HibernateException he) {
            log.warn("Hibernate get failed for exec blocks for date range: " + executionInterval);
            throw new RepositoryException(he);           
        }
    }
    

    @SuppressWarnings("unchecked")
    @Override
    public synchronized Iterator<ExecutionBlock> iterate( TimeInterval executionInterval) throws RepositoryException {
        try {
            
            Query q = getSession().createQuery("FROM ExecutionBlock eb " + HibernateExecBlockDao.TIME_INTERVAL_WHERE);
            q.setTimestamp("start", executionInterval.getStart());
            q.setTimestamp("end", executionInterval.getEnd());
        
            return q.iterate();

        } catch (HibernateException he) {
            log.warn("Hibernate get failed for exec blocks for date range: " + executionInterval);
            throw new RepositoryException(he);
        }
    }

    
    @Override
    public synchronized List<Long> findIds( Date d1,  Date d2) throws RepositoryException {
        return findIds( new TimeInterval(d1, d2));
    }
   
    
    @Override
    public synchronized Iterator<ExecutionBlock> iterate( Date d1,  Date d2) throws RepositoryException {
        return iterate(new TimeInterval(d1, d2));
        

    }
 
    /**
     * Loads every ExecutionBlock into memory at once, unlike iterate(), which loads entities as
     * the iterator advances.
     */
    @Deprecated
    public synchronized List<ExecutionBlock> getAllExecBlocks() throws RepositoryException {

        try {

            Session session = getSession();
            Query query = session.createQuery("from ExecutionBlock eb");
            List<ExecutionBlock> execBlocks = new ArrayList<ExecutionBlock>();
            execBlocks.addAll(query.list());
            return execBlocks;

        } catch (HibernateException he) {
            log.warn("Hibernate query failed while searching for all Execution Blocks");
            throw new RepositoryException(he);
        }
    }
    

    /**
     * Builds the overlap test with Criteria instead of HQL. By De Morgan, not(endTime < start or
     * startTime >= end) equals endTime >= start and startTime < end, which is TIME_INTERVAL_WHERE.
     * The result therefore holds the same blocks as iterate(TimeInterval), returned as a list.
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public synchronized List<ExecutionBlock> find( TimeInterval executionInterval) throws RepositoryException {
        try {

            Date start     = executionInterval.getStart();
            Date end       = executionInterval.getEnd();
            
            // get all Execution Blocks that overlap
            // the query time range, using DeMorgan's Law
            SimpleExpression tooEarly = Restrictions.lt("endTime", start);
            SimpleExpression tooLate = Restrictions.ge("startTime", end);

            LogicalExpression outsideRange = Restrictions.or(tooEarly, tooLate);

            Criteria c = getSession().createCriteria(ExecutionBlock.class);
            c.add( Restrictions.not( outsideRange) );
            
            return new ArrayList<ExecutionBlock>(c.list());

        } catch (HibernateException he) {
            log.warn("Hibernate get failed for exec blocks for date range: " + executionInterval);
            throw new RepositoryException(he);
        }
    }

    /**
     * Date-pair form of find(TimeInterval); d1 and d2 go to the TimeInterval constructor in that
     * order.
     */
    @Deprecated
    public synchronized List<ExecutionBlock> find( Date d1,  Date d2) throws RepositoryException {
        return find( new TimeInterval(d1, d2));
    }
}
