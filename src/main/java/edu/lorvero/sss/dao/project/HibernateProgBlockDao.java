/*
 * Loads ProgramBlock entities through the HibernateDao session in one of three ways. It can load
 * all of them by HQL, narrow that full list in memory with a ProgramBlockFilter, or hand the
 * session to a HibernateProgBlockSearchCriteria, which builds and runs its own Criteria query in
 * the database.
 */
package edu.lorvero.sss.dao.project;

import edu.lorvero.sss.dao.HibernateDao;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.project.ProgramBlock;
import edu.lorvero.sss.model.project.ProgramBlockFilter;
import edu.lorvero.sss.model.project.ProgramBlockProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Query;
import org.hibernate.Session;

public class HibernateProgBlockDao extends HibernateDao implements ProgramBlockProvider {

    private static Logger log = Logger.getLogger(HibernateProgBlockDao.class);
    
    public HibernateProgBlockDao(String cfg, Interceptor i) {
        super(cfg, i);
    }

    /**
     * Filtering happens in Java after every block has been loaded, so the cost grows with the
     * whole table rather than with the number of matches; blocks for which allows returns false
     * are dropped.
     */
    public synchronized List<ProgramBlock> getProgBlocks(ProgramBlockFilter filter) throws RepositoryException {

        List<ProgramBlock> result = new ArrayList<ProgramBlock>();
        for (ProgramBlock sb : getAllProgBlocks()) { 
            if (filter.allows(sb)) result.add(sb); 
        }
        return result;
    }

    public synchronized List<ProgramBlock> getAllProgBlocks() throws RepositoryException {

        try {
            Session session = getSession();
            Query query = session.createQuery("from ProgramBlock p");
            List<ProgramBlock> progBlocks = new ArrayList<ProgramBlock>();
            progBlocks.addAll(query.list());
            return progBlocks;

        } catch (HibernateException he) {
            log.warn("Hibernate query failed while searching for all Program Blocks");
            throw new RepositoryException(he);
        }
    }
    
    /**
     * The search object builds and runs the query itself, so only the restrictions set on it
     * before this call shape the result.
     */
    public synchronized List<ProgramBlock> findProgBlocks(HibernateProgBlockSearchCriteria searchParams) throws RepositoryException  {

        // hand off to the search params for processing
        return searchParams.findProgramBlocks(getSession());
    }
}
