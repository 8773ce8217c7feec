/*
 * Reads and writes sources, source lookup tables, source groups and source catalogs through the
 * Session that getSession() in HibernateDao supplies. All public methods except the two
 * getCatalogId overloads are synchronized, so on one instance those calls run one at a time. Most
 * lookups log a warning and wrap any HibernateException in a RepositoryException, and the save and
 * delete methods also call rollbackTransaction before rethrowing. The sky-position search builds
 * native SQL with makeSql and makeRaDecSql to preselect candidate rows, then checks them again in
 * Java against the SkyPositionFilter. The catalog tree is built by feeding a scrolled named query
 * into HierarchicalResults.
 */
package edu.lorvero.sss.dao.source;

import edu.lorvero.sss.astronomy.SkyPositionFilter;
import edu.lorvero.sss.dao.HibernateDao;
import edu.lorvero.sss.dao.util.DataModelNode;
import edu.lorvero.sss.dao.util.HierarchicalResults;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.UserAccountable;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceCatalog;
import edu.lorvero.sss.model.source.SourceCatalogProvider;
import edu.lorvero.sss.model.source.SourceGroup;
import edu.lorvero.sss.model.source.SourceLookupTable;
import edu.lorvero.sss.model.source.SourceProvider;
import edu.lorvero.sss.util.CollectionsUtility;
import edu.lorvero.sss.util.Filter;

import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

public class HibernateSourceDao extends HibernateDao
							 implements SourceProvider, SourceCatalogProvider {

	/**
	 * Used only to log warnings inside catch blocks, just before an exception is rethrown.
	 */
	private static Logger log = Logger.getLogger(HibernateSourceDao.class);
	
	public HibernateSourceDao() {
	}
    
	/**
	 * Passes cfg and the Hibernate Interceptor unchanged to HibernateDao.
	 */
	public HibernateSourceDao(String cfg, Interceptor i) {
		super(cfg, i);
	}

	/**
	 * Session.get returns null when no Source row has this id, so callers must check for null. The
	 * id is boxed because get takes a Serializable key.
	 */
	public synchronized Source findSourceById(long id) throws RepositoryException {
		try
        {
            Session s = getSession();
            return (Source) s.get(Source.class, new Long(id));
        } 
		catch(HibernateException he)
        {
			log.warn("Hibernate get failed for source.id: " + id); 
			throw new RepositoryException(he);
        }        
	}
	
	/**
	 * Matches on the id property with an SQL IN list, so results come back in database order
	 * rather than idList order, and ids with no row are simply absent. The copy gives the caller
	 * its own ArrayList instead of the list Hibernate returned.
	 */
	public synchronized List<Source> findSourceByIds(List<Long> idList) throws RepositoryException {
		try
        {
            Session s = getSession();
            Criteria c = s.createCriteria(Source.class);
            c.add(Restrictions.in("id", idList));
            
            List<Source> sources = new ArrayList<Source>();			
            sources.addAll(c.list());
            
            return sources;
        } 
		catch(HibernateException he)
        {
			log.warn("Hibernate get failed for source.ids: " + idList); 
			throw new RepositoryException(he);
        }
	}

	@SuppressWarnings("unchecked")
	public synchronized List<Source> findSourceByName(String name) throws RepositoryException {
		try
        {
            Session s = getSession();
            Query q = s.createQuery("from Source s where s.Name = :name");
            q.setString("name", name);
            List<Source> sources = new ArrayList<Source>();			
            sources.addAll(q.list());
            return sources;
        } 
		catch(HibernateException he)
        {
			log.warn("Hibernate query failed while searching for Source.name: " + name); 
			throw new RepositoryException(he);
        }
	}
	
	/**
	 * Hands the current session to the criteria object, which builds and runs the query itself; no
	 * HibernateException is caught or wrapped here.
	 */
	public synchronized List<Source> findSources(HibernateSourceSearchCriteria searchParams)
			throws RepositoryException {
		return searchParams.findSources(getSession());
	}

	@SuppressWarnings("unchecked")
	public synchronized List<Source> getSources() throws RepositoryException {
		try
        {
			Session session = getSession();
            Query query = session.createQuery("from Source s");
            List<Source> sources = new ArrayList<Source>();			
            sources.addAll(query.list());
            return sources;
        } 
		catch(HibernateException he)
        {
			log.warn("Hibernate query failed while searching for all Sources"); 
			throw new RepositoryException(he);
        }
	}
	
	/**
	 * Returns null rather than throwing when no lookup table has this id.
	 */
	public synchronized SourceLookupTable findSourceTableById(long id) throws RepositoryException {
		try
        {
            Session s = getSession();
            return (SourceLookupTable) s.get(SourceLookupTable.class, new Long(id));
        } 
		catch(HibernateException he)
        {
			log.warn("Hibernate get failed for SourceLookupTable.id: " + id); 
			throw new RepositoryException(he);
        }        
	}
	
	@SuppressWarnings("unchecked")
	public synchronized List<SourceLookupTable> findSourceTableByName(String name) throws RepositoryException {
		try
        {
            Session s = getSession();
            Query q = s.createQuery("from SourceLookupTable t where t.Name = :name");
            q.setString("name", name);
            List<SourceLookupTable> tables = new ArrayList<SourceLookupTable>();			
            tables.addAll(q.list());
            return tables;
        } 
		catch(HibernateException he)
        {
			log.warn("Hibernate query failed while searching for SourceLookupTable.name: " + name); 
			throw new RepositoryException(he);
        }
	}
	
	@SuppressWarnings("unchecked")
	public synchronized List<SourceLookupTable> getSourceTables() throws RepositoryException {
		try
        {
			Session session = getSession();
            Query query = session.createQuery("from SourceLookupTable t");
            List<SourceLookupTable> tables = new ArrayList<SourceLookupTable>();			
            tables.addAll(query.list());
            return tables;
        } 
		catch(HibernateException he)
        {
			log.warn("Hibernate query failed while searching for all SourceLookupTables"); 
			throw new RepositoryException(he);
        }
	}
	
	/**
	 * Returns null when no group has this id. Unlike the other lookups, it passes the exception to
	 * log.warn, so the stack trace is logged.
	 */
	public synchronized SourceGroup findGroupById(long id) throws RepositoryException {
		try {
			Session s = getSession();
			
			return (SourceGroup) s.get(SourceGroup.class, new Long(id));
			
		} catch (HibernateException he) {
			log.warn("Hibernate query failed while searching for SourceGroup.id: " + id, he); 
			throw new RepositoryException(he);
		}
	}
	
	/**
	 * Filters in memory after getSources() has loaded every source. The nested synchronized call
	 * is allowed because Java monitors are reentrant. The list is empty when the filter allows
	 * nothing.
	 */
	public synchronized List<Source> getSources(Filter<Source> filter) throws RepositoryException {
		List<Source> result = new ArrayList<Source>(); 
		for (Source src : getSources())
			if (filter.allows(src))
				result.add(src);
		return result;
	}

	@SuppressWarnings("unchecked")
	public synchronized List<Source> findSourceByPosition(SkyPositionFilter filter, List<Long> catalogIds)
			throws RepositoryException {
		List<Source> result = new ArrayList<Source>();
		Session session = getSession();
		SQLQuery query = session.createSQLQuery(makeSql(filter, catalogIds));
        query.addEntity(Source.class);
        if (!filter.isConeSearch()) {
        	// Extra filtering for moving sources
	        for (Object row : query.list()) {
	        	Source src = (Source)row;
	        	// Outside a cone search, only moving sources are checked again, using their
	        	// central subsource position. Stationary sources are kept on the strength of the
	        	// SQL match alone.
	        	if (src.isMoving() && !filter.allows(src.getCentralSubsource().getPosition()))
	        		continue;
	        	result.add(src);
	        }
        } else {
        	// Cone search: every source is checked against the filter
        	for (Object row : query.list()) {
        		Source src = (Source)row;
        		// In a cone search, every row, moving or not, is kept only if filter.allows
        		// accepts its central subsource position.
        		if (filter.allows(src.getCentralSubsource().getPosition()))
	        		result.add(src);
        	}
        }
        return result;
	}
	
	/**
	 * Builds three nested levels: source ids taken from subsources whose position id comes from
	 * subsource_position rows that pass the RA/Dec test. The outer source table is the one
	 * filtered by catalog.
	 */
	private String makeSql(SkyPositionFilter filter, List<Long> catalogIds) {
		StringBuilder sql = new StringBuilder("SELECT * FROM source WHERE id IN (");
		
		sql.append("SELECT DISTINCT source_id FROM subsource WHERE position_id IN (");
		sql.append("SELECT id FROM subsource_position WHERE ");
		sql.append("ra_deg IS NULL OR dec_deg IS NULL OR ");
		List<RectangularShape> boxes = filter.getBoundingRectangles();
		// getBoundingRectangles must return at least one rectangle, or get(0) throws
		// IndexOutOfBoundsException. At most the first two are turned into SQL and joined with OR.
		sql.append('(').append(makeRaDecSql(boxes.get(0)));
		if (boxes.size() > 1)
			sql.append(" OR ").append(makeRaDecSql(boxes.get(1)));
		sql.append(')');
		// Closes the position_id IN and the id IN subqueries, so the catalog clause that follows
		// applies to the outer source query.
		sql.append("))");

		// Catalog ids are written into the SQL as numbers rather than bound as parameters. A null
		// or empty list adds no catalog clause.
		if (catalogIds != null && !catalogIds.isEmpty())
			sql.append(" AND catalog_id IN (").append(CollectionsUtility.toString(catalogIds, null, null, ", ", null)).append(')');
		
		return sql.toString();
	}

	/**
	 * Treats X as RA and Y as Dec in degrees, with inclusive bounds. For example, a box with x
	 * from 10 to 20 and y from -5 to 5 gives "(ra_deg >= 10.0 AND ra_deg <= 20.0 AND dec_deg >=
	 * -5.0 AND dec_deg <= 5.0)", because the getters return doubles.
	 */
	private String makeRaDecSql(RectangularShape box) {
		StringBuilder sql = new StringBuilder("(");
		sql.append("ra_deg >= ").append(box.getMinX()).append(" AND ra_deg <= ").append(box.getMaxX());
		sql.append(" AND dec_deg >= ").append(box.getMinY()).append(" AND dec_deg <= ").append(box.getMaxY());
		sql.append(')');
		return sql.toString();
	}
	
	/**
	 * Returns null when no catalog has this id.
	 */
	public synchronized SourceCatalog findCatalogById(long id) throws RepositoryException {
		try
        {
            Session s = getSession();
            return (SourceCatalog) s.get(SourceCatalog.class, new Long(id));
        } 
		catch(HibernateException he)
        {
			log.warn("Hibernate get failed for source.id: " + id); 
			throw new RepositoryException(he);
        }        
	}
	
	@SuppressWarnings("unchecked")
	public synchronized List<SourceCatalog> findCatalogByName(String name) throws RepositoryException {
		try
        {
            Session s = getSession();
            Query q = s.createQuery("from SourceCatalog c where c.Name = :name");
            q.setString("name", name);
            List<SourceCatalog> catalogs = new ArrayList<SourceCatalog>();			
            catalogs.addAll(q.list());
            return catalogs;
        } 
		catch(HibernateException he)
        {
			log.warn("Hibernate query failed while searching for Catalog.name: " + name); 
			throw new RepositoryException(he);
        }
	}

	@SuppressWarnings("unchecked")
	public synchronized List<SourceCatalog> findCatalogByName(String name, long ownerId) throws RepositoryException {
		try
        {
            Session s = getSession();
            Query q = s.createQuery("from SourceCatalog c where c.Name = :name AND c.Owner = :id");
            q.setString("name", name);
            q.setLong("id", ownerId);
            List<SourceCatalog> catalogs = new ArrayList<SourceCatalog>();			
            catalogs.addAll(q.list());
            return catalogs;
        } 
		catch(HibernateException he)
        {
			log.warn("Hibernate query failed while searching for Catalog.name: " + name); 
			throw new RepositoryException(he);
        }
	}

	@SuppressWarnings("unchecked")
	public synchronized List<SourceCatalog> findCatalogsOwnedBy(long ownerId) throws RepositoryException {
		try {
            Session s = getSession();
            // Catalogs owned by the user as well as those with a priority entry for the user
            Query q = s.createQuery("from SourceCatalog c where c.Owner = :id OR :id IN indices(c.Priorities)");
            // The single :id parameter fills both the Owner comparison and the
            // indices(c.Priorities) test, which checks the keys of the Priorities collection.
            q.setLong("id", ownerId);
            List<SourceCatalog> catalogs = new ArrayList<SourceCatalog>();			
            catalogs.addAll(q.list());
            return catalogs;
        } 
		catch(HibernateException he)
        {
			log.warn("Hibernate query failed while searching for SourceCatalog.Owner: " + ownerId); 
			throw new RepositoryException(he);
        }
	}
	
	@SuppressWarnings("unchecked")
	public synchronized List<SourceCatalog> findLargeCatalogs() throws RepositoryException {
		try
        {
            Session s = getSession();
            Query q = s.createQuery("from SourceCatalog c where size(c.Entries) >= 1000");
            List<SourceCatalog> catalogs = new ArrayList<SourceCatalog>();			
            catalogs.addAll(q.list());
            return catalogs;
        } 
		catch(HibernateException he)
        {
			log.warn("Hibernate query failed while searching YOURMOM"); 
			throw new RepositoryException(he);
        }
	}
	
	/**
	 * Because this reuses findCatalogsOwnedBy, it also returns catalogs whose Priorities
	 * collection has an entry keyed by NULL_USER_ID.
	 */
	public synchronized List<SourceCatalog> findPublicCatalogs() throws RepositoryException {
		// Public catalogs have a NULL-type owner
		return findCatalogsOwnedBy(UserAccountable.NULL_USER_ID);
	}

	@SuppressWarnings("unchecked")
	public synchronized List<SourceCatalog> getCatalogs() throws RepositoryException {
		try
        {
			Session session = getSession();
            Query query = session.createQuery("from SourceCatalog c");
            List<SourceCatalog> catalogs = new ArrayList<SourceCatalog>();			
            catalogs.addAll(query.list());
            return catalogs;
        } 
		catch(HibernateException he)
        {
			log.warn("Hibernate query failed while searching for all catalogs"); 
			throw new RepositoryException(he);
        }
	}
	
	/**
	 * saveOrUpdate inserts a transient source or updates one that already has an identity. On
	 * failure, the transaction is rolled back before the exception is wrapped.
	 */
	public synchronized void save(Source source) throws RepositoryException {
		try
        {
            Session s = getSession();
            s.saveOrUpdate(source);
        } 
		catch(HibernateException he)
        {
			log.warn("Failed to save Source: " + source);
			rollbackTransaction();
            throw new RepositoryException(he);
        }
	}
	
	/**
	 * Same pattern as save(Source), applied to a whole catalog.
	 */
	public synchronized void save(SourceCatalog catalog) throws RepositoryException {
		try
        {
            Session s = getSession();
            s.saveOrUpdate(catalog);
        } 
		catch(HibernateException he)
        {
			log.warn("Failed to save Catalog: " + catalog);
			rollbackTransaction();
            throw new RepositoryException(he);
        }
	}
	
	/**
	 * Saves every source in one session. The first failure stops the loop and rolls back the
	 * transaction. The warning lists the names of the whole set, not only the source that failed.
	 * An empty set does nothing.
	 */
	public synchronized void save(Set<Source> sources) throws RepositoryException {
		try
        {
            Session s = getSession();
            for (Source source : sources) {
                s.saveOrUpdate(source);
            }
        } 
		catch(HibernateException he)
        {
			// The names in the warning are separated by ';', so a set holding A and B logs "Failed
			// to save Sources:\nA;B;".
			StringBuilder errMsg = new StringBuilder("Failed to save Sources:");
			errMsg.append('\n');
			for (Source source : sources)				
				errMsg.append(source.getName()).append(';');
			log.warn(errMsg.toString());
			rollbackTransaction();
            throw new RepositoryException(he);
        }
	}
	
	/**
	 * A null catalog, or one whose id is zero or negative, is ignored without raising an error.
	 */
	public synchronized void delete(SourceCatalog catalog) throws RepositoryException {
		if (catalog != null) {
			try {
	            Session s = getSession();
	            // Only catalogs that have been persisted are deleted
	            if (catalog.getId() > 0)
		            s.delete(catalog);
	        } 
			catch (HibernateException he) {
				log.warn("Could not delete SourceCatalog: " + catalog);
				rollbackTransaction();
	            throw new RepositoryException(he);
	        }
		}
	}
	
	/**
	 * Native SQL reads only the OWNER column, so unlike findCatalogsOwnedBy it skips catalogs that
	 * reach this user through Priorities. addScalar types the columns as Long and String, which
	 * makes the casts below hold. The map is empty when the owner has no catalogs, and
	 * HibernateException is not wrapped.
	 */
	public synchronized Map<Long,String> findInfoForCatalogsOwnedBy(long ownerId) throws RepositoryException{
		Map<Long,String> results = new HashMap<Long,String>();
		Session s = getSession();
		String sql = "SELECT ID, NAME FROM SOURCE_CATALOG sc WHERE sc.OWNER = :ownerId";
		Query q = s.createSQLQuery(sql).addScalar("ID",new LongType()).addScalar("NAME",new StringType()).setLong("ownerId",ownerId);		   
	    for(Object rowData: q.list()){
	    	Object[] row = (Object[]) rowData;
	    	results.put((Long)row[0],(String)row[1]);
	    }
		return results;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public synchronized Collection<? extends HierarchicalResults.Node<String>> getCatalogTreeIDs(long userId) throws RepositoryException {		
	    Query query = getSession().getNamedQuery("loadSourceTreeIDs").setLong("userId", userId);
	    HierarchicalResults<String> results = new HierarchicalResults<String>();
		results.setNodeFactory(DataModelNode.getNodeFactory());
		results.process(query.scroll());
		return results.getContents();
	}
	
	@Override
	public long getCatalogId(Source source) throws RepositoryException {
		return getCatalogId(source.getId());
	}
	
	@Override
	public Long getCatalogId(long sourceId) throws RepositoryException {
		SQLQuery q = getSession().createSQLQuery("select * from source where id = :id");
		q.setLong("id", sourceId);
		q.addScalar("catalog_id", Hibernate.LONG);
		List<?> ret = q.list();
		if (ret != null && !ret.isEmpty())
			return (Long)ret.get(0);
		throw new IllegalArgumentException("Cannot find catalog for source: " + sourceId);
	}
}
