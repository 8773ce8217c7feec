/*
 * Looks up, searches, saves and deletes projects and their nested blocks (program, scheduling and
 * execution blocks, scan loops and scans) through the Hibernate session that HibernateDao's
 * getSession supplies. Lookups by id use Session.get, and searches use HQL, named queries or one
 * native SQL query. Most methods log Hibernate failures and rethrow them as RepositoryException.
 * Every public method apart from the constructors is synchronized on this instance, so calls on
 * one dao run one at a time. save and delete call rollbackTransaction before rethrowing, and no
 * method here commits or flushes explicitly.
 */
package edu.lorvero.sss.dao.project;

import edu.lorvero.sss.dao.HibernateDao;
import edu.lorvero.sss.dao.util.DataModelNode;
import edu.lorvero.sss.dao.util.HierarchicalResults;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.author.ProjectAuthor;
import edu.lorvero.sss.model.project.ExecutionBlock;
import edu.lorvero.sss.model.project.ProgramBlock;
import edu.lorvero.sss.model.project.Project;
import edu.lorvero.sss.model.project.ProjectProvider;
import edu.lorvero.sss.model.project.SchedulingBlock;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanLoop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.type.StringType;

public class HibernateProjectDao extends HibernateDao implements
ProjectProvider
{
	private static Logger log = Logger.getLogger(HibernateProjectDao.class);
	
	/**
	 * Obtain and initialize the configuration and SessionFactory for us.
	 */
	public HibernateProjectDao() { }

	/**
	 * Constructor that initialize the configuration from the given string
	 * file name, and uses the given interceptor
	 */
	public HibernateProjectDao(String cfg, Interceptor i) { super(cfg, i); }

    /**
     * Get a ProgramBlock by id.
     */
    public synchronized ProgramBlock
    getProgramBlock(long id) throws RepositoryException
    {
        // Session.get returns null rather than throwing when no row has this id, and the primitive
        // id is boxed because get takes a Serializable key; the lookups that follow have the same
        // shape.
        try {
            Session s = getSession();
            return (ProgramBlock) s.get(ProgramBlock.class, new Long(id));
        } catch (HibernateException he) {
            log.warn("Hibernate get failed for PB id: " + id);
            throw new RepositoryException(he);
        }
    }

	/**
	 * Get a SchedulingBlock by id.
	 */
	public synchronized SchedulingBlock
	getSchedulingBlock(long id) throws RepositoryException
	{
		try {
			Session s = getSession();
			return (SchedulingBlock) s.get(SchedulingBlock.class, new Long(id));
		} catch (HibernateException he) {
			log.warn("Hibernate get failed for SB id: " + id);
			throw new RepositoryException(he);
		}
	}

    /**
     * Get a ExecutionBlock by id.
     */
    public synchronized ExecutionBlock
    getExecutionBlock(long id) throws RepositoryException
    {
        try {
            Session s = getSession();
            return (ExecutionBlock) s.get(ExecutionBlock.class, new Long(id));
        } catch (HibernateException he) {
            log.warn("Hibernate get failed for EB id: " + id);
            throw new RepositoryException(he);
        }
    }

    /**
     * Get a ScanLoop by id.
     */
    public synchronized ScanLoop
    getScanLoop(long id) throws RepositoryException
    {
        try {
            Session s = getSession();
            return (ScanLoop) s.get(ScanLoop.class, new Long(id));
        } catch (HibernateException he) {
            log.warn("Hibernate get failed for ScanLoop id: " + id);
            throw new RepositoryException(he);
        }
    }
    
    /**
     * Get a Scan by id.
     */
    public synchronized Scan
    getScan(long id) throws RepositoryException
    {
        try {
            Session s = getSession();
            return (Scan) s.get(Scan.class, new Long(id));
        } catch (HibernateException he) {
            log.warn("Hibernate get failed for Scan id: " + id);
            throw new RepositoryException(he);
        }
    }


	/**
	 * Creates a new ProjectAuthor for the given global id; nothing is looked up.
	 */
	@Override
	@Deprecated
	public synchronized ProjectAuthor
	findOrCreateAuthor(long globalId) throws RepositoryException
	{
		return findOrCreateAuthor(globalId, false);
	}

	@Override
	@Deprecated
	public synchronized ProjectAuthor
	findOrCreateAuthor(long globalId, boolean onProposal) throws RepositoryException
	{
		// Built in memory only: no session is touched, so the author is neither read from nor
		// written to the database here, and onProposal goes straight to the constructor.
		return new ProjectAuthor(globalId, onProposal);
	}


	@Override
	public synchronized Project
	findById(long id) throws RepositoryException
	{
		try {
			Session s = getSession();
			// Also used by deleteById, which relies on the null that get returns for an unknown
			// id.
			return (Project) s.get(Project.class, new Long(id));
		} catch (HibernateException he) {
			log.warn("Hibernate get failed for Project id: " + id);
			throw new RepositoryException(he);
		}
	}

	@Override
	public synchronized Project
	findByCode(String code) throws RepositoryException
	{
		try {
			Session s = getSession();
			// uniqueResult gives null when no project has this code and throws a
			// HibernateException if more than one does, which surfaces here as
			// RepositoryException.
			Query q = s.createQuery("from Project p where p.ProjectCode = :code");
			q.setString("code", code);
			return (Project)q.uniqueResult();
		} catch (HibernateException he) {
			log.warn("Hibernate query failed while searching for Project.code: " + code);
			throw new RepositoryException(he);
		}
	}

	@SuppressWarnings("unchecked") 
	@Override
	public synchronized List<Project>
	findByUserId(long uid) throws RepositoryException
	{
		try {
			// outter join with coauthors to obtain all projects for the user
			// (user could be pi, contact or coauthor)
			Session s = getSession();
			// One parameter, :id, is bound to all three conditions, so a user matches as principal
			// investigator, contact author or any coauthor; the left join keeps projects that have
			// no coauthors at all.
			Query q = s.createQuery("select p from Project p left join p.CoauthorsList as coauthor where p.PrincipalInvestigator = :id " +
					"OR p.ContactAuthor = :id OR coauthor.GlobalId = :id order by p.Title");
			q.setLong("id", uid);
			
			// Keying by id removes those repeats. The map keeps insertion order, so the title order
			// of the query is preserved.
			Map<Long, Project> projectMap = new LinkedHashMap<Long, Project>();
			// Example: rows for project ids 7, 7, 3 (project 7 has two matching join rows) leave
			// the map with keys 7 then 3, so the list is [7, 3]; putting 7 again replaces the
			// value but keeps its first position.
			for (Object o : q.list()) {
				// q.list often contains duplicate proposals due to left join
				projectMap.put(((Project) o).getId(), ((Project) o));
			}
			
			List<Project> plist = new ArrayList<Project>();
			plist.addAll(projectMap.values());
			
			return plist;
		} catch (HibernateException he) {
			log.warn("Hibernate query failed while searching for Project.pi: " + uid);
			throw new RepositoryException(he);
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	public synchronized List<Project>
	findProjects(Long userId, String proposalCode) throws RepositoryException 
	{
		try {
			Session s = getSession();
			// Same user match as findByUserId, narrowed to one proposal code; the parentheses make
			// the AND apply to the whole OR group rather than only to the coauthor test.
			Query q = s.createQuery("select p from Project p left join p.CoauthorsList as coauthor where " +
					"(p.PrincipalInvestigator = :id OR p.ContactAuthor = :id OR coauthor.GlobalId = :id) AND p.proposalCode = :code " +
					"order by p.Title");
			q.setLong("id", userId);
			q.setString("code", proposalCode);
			
			List<Project> projects = new ArrayList<Project>();
			
			// q.list often contains multiples due to left join
			projects.addAll(q.list());

			return projects;
			
		} catch (HibernateException he) {
			log.warn("Hibernate query failed while searching for Project.pi: " + userId + 
					"and proposal code: " + proposalCode);
			throw new RepositoryException(he);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized List<Project>
	findTestProjects(Long userId) throws RepositoryException
	{
		try {
			Session s = getSession();
			// Same user match, narrowed to projects whose Test flag is true, ordered by title.
			Query q = s.createQuery("select p from Project p left join p.CoauthorsList as coauthor where " +
					"(p.PrincipalInvestigator = :id OR p.ContactAuthor = :id OR coauthor.GlobalId = :id) " +
					"AND p.Test = true order by p.Title");
			q.setLong("id", userId);
			
			List<Project> projects = new ArrayList<Project>();
			
			// q.list often contains multiples due to left join
			projects.addAll(q.list());

			return projects;
		} catch (HibernateException he) {
			log.warn("Hibernate query failed while searching for Project.pi: " + userId + "and test: true.");
			throw new RepositoryException(he);
		}
	}
	
	private Set<ScanLoop>
	findOrphanedScanLoops(Session s)
	{
	    // Loads every ScanLoop, then subtracts those used as some SchedulingBlock's ScanSequence
	    // and those returned by the named query allInnerScanLoops. With loops {1, 2, 3}, sequences
	    // {1} and inner loops {2}, only loop 3 remains. All three queries run on the same session
	    // s, which hands back one instance per row, so the same loop matches across the sets.
	    Set<ScanLoop> result = new HashSet<ScanLoop>(s.createQuery("from ScanLoop").list());
	    Set<ScanLoop> outerScanLoops = new HashSet<ScanLoop>(
	            s.createQuery("select ScanSequence from SchedulingBlock").list());
	    Set<ScanLoop> innerScanLoops = new HashSet<ScanLoop>(
	            s.getNamedQuery("allInnerScanLoops").list());
	    
	    result.removeAll(outerScanLoops);
	    result.removeAll(innerScanLoops);
	    
	    return result;
	}
	
	private Set<Scan>
	findOrphanedScans(Session s)
	{
	    // Every Scan minus those returned by the named query referencedScans; the result is a
	    // HashSet, so deletion order is not defined.
	    Set<Scan> result = new HashSet<Scan>(s.createQuery("from Scan").list());
	    Set<Scan> referencedScans = new HashSet<Scan>(s.getNamedQuery("referencedScans").list());	
	    
	    result.removeAll(referencedScans);
	    
	    return result;
	}
	
	public synchronized void
	removeOrphanedScans() throws RepositoryException
	{	        
	    try {
            Session s = getSession();
            
            // ScanLoops are handled first, then Scans are searched and deleted in the same
            // session; deletes are only queued on the session, as this method neither flushes nor
            // commits.
            for (ScanLoop loop : findOrphanedScanLoops(s)) {
                log.info("Removing orphaned ScanLoop.  ID = " + loop.getId());
                s.delete(loop);
            }
            
            for (Scan scan : findOrphanedScans(s)) {
                log.info("Removing orphaned Scan.      ID = " + scan.getId());
                s.delete(scan);
            }
         } catch (HibernateException he) {
            log.warn("Hibernate query failed while searching for all Projects");
            throw new RepositoryException(he);
        }
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized List<Project>
	getAllProjects() throws RepositoryException
	{
		try {
			Session s = getSession();
			// No order clause, so the list follows whatever order the database returns.
			Query q = s.createQuery("from Project p");

			List<Project> projects = new ArrayList<Project>();
			projects.addAll(q.list());

			return projects ;
		} catch (HibernateException he) {
			log.warn("Hibernate query failed while searching for all Projects");
			throw new RepositoryException(he);
		}
	}


	@Override
	public synchronized void
	save(Project project) throws RepositoryException
	{
		try {
			Session s = getSession();
			// saveOrUpdate picks insert or update from the entity's identifier state; if it fails,
			// rollbackTransaction runs before the wrapped exception is thrown.
			s.saveOrUpdate(project);
		} catch (HibernateException he) {
			log.warn("Failed to save Project: " + project.getProjectCode());
			rollbackTransaction();
			throw new RepositoryException(he);
		}
	}

	@Override
	public synchronized void
	deleteById(long id) throws RepositoryException
	{
		// An unknown id makes findById return null and delete ignores null, so the call then does
		// nothing; a failed lookup still surfaces as RepositoryException from findById.
		delete(findById(id));
	}

	@Override
	public synchronized void
	delete(Project project) throws RepositoryException
	{
		if (project != null) {
			try {
				Session s = getSession();
				// A project whose id is zero or below is skipped without calling the session at
				// all.
				if (project.getId() > 0) {
					s.delete(project);
				}
			} catch (HibernateException he) {
				log.warn("Could not delete Project: " + project);
				rollbackTransaction();
				throw new RepositoryException(he);
			}
		}
	}

    public synchronized void
    cancelChanges(Project p) throws RepositoryException
    {
        if (p != null) {
            try {
                // closeSession takes no argument, so it acts on the dao's session as a whole; p
                // only decides whether anything happens and appears in the log message.
                closeSession();
            } catch (HibernateException he) {
                log.warn("Could not cancel changes made to Project: " + p);
                throw new RepositoryException(he);
            }
        }
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public synchronized Collection<? extends HierarchicalResults.Node<String>>
    getProjectTreeIDs(long userId)
    throws RepositoryException
    {
        // The named query loadProjectTreeIDs is bound to userId and read through a scrollable
        // cursor; the node factory has to be set before process runs so that process builds its
        // nodes with DataModelNode's factory.
        Query query = getSession().getNamedQuery("loadProjectTreeIDs").setLong("userId", userId);
        HierarchicalResults<String> results = new HierarchicalResults<String>();
        results.setNodeFactory(DataModelNode.getNodeFactory());
        results.process(query.scroll());
        // The raw cast only widens the contents to the declared wildcard type; nothing is copied.
        return (Collection) results.getContents();
    }

    
    @Override
    public synchronized String
    getCodeForProjectWithID(long projectId) 
    throws RepositoryException
    {
        // Native SQL on the project table, with the column read back as a string under the alias
        // PROJECTCODE; the loop returns the first non-null value and falls through to null when
        // the id has no row or its code is null.
        String query = "SELECT projectcode FROM project WHERE id = :projectId";
        
        Query hquery = getSession().createSQLQuery(query)
            .addScalar("PROJECTCODE", new StringType())
            .setLong("projectId", projectId);
        
        for (Object row : hquery.list()) {
            if (row != null)
                return (String)row;
        }
        
        return null;
    }
    
    @Override
	public synchronized String getNextTestProjectCode(long globalId) throws RepositoryException {
		// uniqueResult gives null when the named query returns no row for this globalId.
		Query query = getSession().getNamedQuery("nextTestProjectCode")
				.setLong("globalId", globalId);
		return (String)query.uniqueResult();
	}
	
	public synchronized boolean isProjectCodeInUse(String projectCode) throws RepositoryException {
		// The named query has to yield exactly one boolean value, which is unboxed on return.
		Query query = getSession().getNamedQuery("isProjectCodeInUse")
				.setString("projectCode", projectCode);
		return (Boolean)query.uniqueResult();
	}

	public synchronized List<String> getProjectCodes() throws RepositoryException {
		// Codes of every project in ascending order; the unchecked list from Hibernate is returned
		// directly rather than copied.
		return getSession().createQuery("select p.ProjectCode from Project p order by p.ProjectCode asc").list();
		
	}

}
