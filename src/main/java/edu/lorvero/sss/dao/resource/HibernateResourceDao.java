/*
 * Reads and writes resources, resource groups and resource catalogs through the Hibernate session
 * that HibernateDao's getSession supplies. Lookups use session get or queries and copy the results
 * into new lists. Writes use saveOrUpdate or delete, call rollbackTransaction before rethrowing on
 * failure, and commit nothing themselves. Most public methods are synchronized on the DAO, so
 * calls on one instance run one at a time. Catalog ordering is kept per owner in a Priorities
 * collection, which both the ownership query and the priority swap read.
 */
package edu.lorvero.sss.dao.resource;

import edu.lorvero.sss.dao.HibernateDao;
import edu.lorvero.sss.dao.util.DataModelNode;
import edu.lorvero.sss.dao.util.HierarchicalResults;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.UserAccountable;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.ResourceCatalog;
import edu.lorvero.sss.model.resource.ResourceCatalogProvider;
import edu.lorvero.sss.model.resource.ResourceGroup;
import edu.lorvero.sss.model.resource.ResourceProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

/**
 * Hibernate based data store for reading and writing of resource catalogs and resources.
 */
public class HibernateResourceDao extends HibernateDao
    implements ResourceProvider, ResourceCatalogProvider  {


    private static Logger log = Logger.getLogger(HibernateResourceDao.class);

    /** Empty constructor */
    public HibernateResourceDao() { }

    /** Call super class signature for HibernateDao */
    public HibernateResourceDao(String cfg, Interceptor i) {
        super(cfg, i);
    }

    /**
     * Session get returns null when no row has this id, so callers must handle a null result.
     * Hibernate failures are logged and rethrown as RepositoryException.
     */
    public synchronized Resource findResourceById(long id) throws RepositoryException {
        try {
            Session s = getSession();
            return (Resource)s.get(Resource.class, new Long(id));
        } catch (HibernateException he) {
            log.warn("Hibernate get failed for resource.id: " + id);
            throw new RepositoryException(he);
        }
    }

    /**
     * Matches the Name property exactly. No match gives an empty list, and several resources with
     * the same name all come back.
     */
    public synchronized List<Resource> findResourceByName(String name) throws RepositoryException {
        try {
            Session s = getSession();
            Query q = s.createQuery("from Resource s where s.Name = :name");
            q.setString("name", name);
            List<Resource> resources = new ArrayList<Resource>();
            resources.addAll(q.list());
            return resources;
        } catch (HibernateException he) {
            log.warn("Hibernate query failed while searching for Resource.name: " + name);
            throw new RepositoryException(he);
        }
    }

    /**
     * Loads every Resource into a new list, which may be empty.
     */
    public synchronized List<Resource> getAllResources() throws RepositoryException {
        try {
            Session session = getSession();
            Query query = session.createQuery("from Resource s");
            List<Resource> resources = new ArrayList<Resource>();
            resources.addAll(query.list());
            return resources;
        } catch (HibernateException he) {
            log.warn("Hibernate query failed while searching for all Resources");
            throw new RepositoryException(he);
        }
    }

    /**
     * Returns null when no group has this id. Unlike the other lookups here, the log entry
     * includes the Hibernate exception.
     */
    public synchronized ResourceGroup findGroupById(long id) throws RepositoryException {
        try {
            Session s = getSession();
            return (ResourceGroup)s.get(ResourceGroup.class, new Long(id));
        } catch (HibernateException he) {
            log.warn("Hibernate query failed while searching for ResourceGroup.id: " + id, he);
            throw new RepositoryException(he);
        }
    }

    /**
     * Returns null when no catalog has this id.
     */
    public synchronized ResourceCatalog findCatalogById(long id) throws RepositoryException {
        try {
            Session s = getSession();
            return (ResourceCatalog)s.get(ResourceCatalog.class, new Long(id));
        } catch (HibernateException he) {
            log.warn("Hibernate get failed for resource.id: " + id);
            throw new RepositoryException(he);
        }
    }

    /**
     * Like findResourceByName, this returns every catalog with exactly that name, or an empty
     * list.
     */
    public synchronized List<ResourceCatalog> findCatalogByName(String name) throws RepositoryException {
        try {
            Session s = getSession();
            Query q = s.createQuery("from ResourceCatalog c where c.Name = :name");
            q.setString("name", name);
            List<ResourceCatalog> catalogs = new ArrayList<ResourceCatalog>();
            catalogs.addAll(q.list());
            return catalogs;
        } catch (HibernateException he) {
            log.warn("Hibernate query failed while searching for Catalog.name: " + name);
            throw new RepositoryException(he);
        }
    }

    /**
     * Narrows the name lookup to catalogs whose Owner equals ownerId, so catalogs that a user
     * reaches only through Priorities are not included.
     */
    public synchronized List<ResourceCatalog> findCatalogByName(String name, long ownerId) throws RepositoryException {
            try {
                Session s = getSession();
                Query q = s.createQuery("from ResourceCatalog c where c.Name = :name AND c.Owner = :id");
                q.setString("name", name);
                q.setLong("id", ownerId);
                List<ResourceCatalog> catalogs = new ArrayList<ResourceCatalog>();
                catalogs.addAll(q.list());
                return catalogs;
            } catch (HibernateException he) {
                log.warn("Hibernate query failed while searching for Catalog.name: " + name);
                throw new RepositoryException(he);
            }
    }

    /**
     * The one id parameter is bound once and used in both branches of the OR.
     */
    public synchronized List<ResourceCatalog> findCatalogsOwnedBy(long ownerId) throws RepositoryException {
        try {
            Session s = getSession();
            // A catalog is owned by a user if they are the catalog provider
            // effectively, or if their (numeric) user id appears as a index
            // key in the list of prioritized catalogs for a user
            //
            // NB: UserAccountable.NULL_USER_ID owns public catalog(s)
            //
            Query q = s.createQuery(
                 "from ResourceCatalog c where c.Owner = :id OR :id IN indices(c.Priorities)"
                 );
            q.setLong("id", ownerId);
            List<ResourceCatalog> catalogs = new ArrayList<ResourceCatalog>();
            catalogs.addAll(q.list());
            return catalogs;
        } catch (HibernateException he) {
            log.warn("Hibernate query failed while searching for ResourceCatalog.Owner: " + ownerId);
            throw new RepositoryException(he);
        }
    }

    /**
     * Unlike findCatalogsOwnedBy, this native SQL reads only the OWNER column, so catalogs held
     * only through Priorities are left out. addScalar types ID and NAME so that each row casts to
     * Long and String. Hibernate failures are not wrapped here.
     */
    public synchronized Map<Long, String> findInfoForCatalogsOwnedBy(long ownerId) throws RepositoryException {
        Map<Long, String> results = new HashMap<Long, String>();

        Session s = getSession();
        String sql = "SELECT ID, NAME FROM RESRC_CATALOG rc WHERE rc.OWNER = :ownerId";
        Query q = s.createSQLQuery(sql)
                .addScalar("ID", new LongType())
                .addScalar("NAME", new StringType())
                .setLong("ownerId", ownerId);
        for (Object rowData : q.list()) {
            Object[] row = (Object[]) rowData;
            results.put((Long) row[0], (String) row[1]);
        }

        return results;
    }

    /**
     * Public catalogs are those belonging to the null user id, found through the same
     * owner-or-priority query.
     */
    public synchronized List<ResourceCatalog> findPublicCatalogs() throws RepositoryException {
        return findCatalogsOwnedBy(UserAccountable.NULL_USER_ID);
    }

    /**
     * Returns every catalog regardless of owner. Unlike the other lookups, this method is not
     * synchronized.
     */
    public List<ResourceCatalog> getCatalogs() throws RepositoryException {
        try {
            Session session = getSession();
            Query query = session.createQuery("from ResourceCatalog c");
            List<ResourceCatalog> catalogs = new ArrayList<ResourceCatalog>();
            catalogs.addAll(query.list());
            return catalogs;
        } catch (HibernateException he) {
            log.warn("Hibernate query failed while searching for all catalogs");
            throw new RepositoryException(he);
        }
    }

    /**
     * saveOrUpdate inserts a new resource or updates a known one. On failure the transaction is
     * rolled back before the exception is wrapped.
     */
    public synchronized void save(Resource resource) throws RepositoryException {
        try {
            Session s = getSession();
            s.saveOrUpdate(resource);
        } catch (HibernateException he) {
            log.warn("Failed to save Resource: " + resource);
            rollbackTransaction();
            throw new RepositoryException(he);
        }
    }

    /**
     * Follows the same pattern as save(Resource), but logs the catalog name on failure.
     */
    public synchronized void save(ResourceCatalog catalog) throws RepositoryException {
        try {
            Session s = getSession();

            s.saveOrUpdate(catalog);

        } catch (HibernateException he) {
            log.warn("Failed to save Catalog: " + catalog.getName());
            rollbackTransaction();
            throw new RepositoryException(he);
        }
    }

    /**
     * All resources go through the one session. If any of them fails, the log lists every name in
     * the set, separated by semicolons, rather than only the failing one, and the transaction is
     * rolled back.
     */
    public synchronized void save(Set<Resource> resources) throws RepositoryException {
        try {
            Session s = getSession();
            for (Resource resource : resources) {
                s.saveOrUpdate(resource);
            }
        } catch (HibernateException he) {
            StringBuilder errMsg = new StringBuilder("Failed to save Resources:");
            errMsg.append('\n');
            for (Resource resource : resources) {
                errMsg.append(resource.getName()).append(';');
            }
            log.warn(errMsg.toString());
            rollbackTransaction();
            throw new RepositoryException(he);
        }
    }

    /**
     * A null catalog is ignored. A catalog whose id is zero or less is treated as never saved and
     * is silently skipped.
     */
    public synchronized void delete(ResourceCatalog catalog) throws RepositoryException {
        if (catalog != null) {
            try {
                Session s = getSession();
                // Only actually delete the catalog if it has been persisted.
                if (catalog.getId() > 0) {
                    s.delete(catalog);
                }
            } catch (HibernateException he) {
                log.warn("Could not delete ResourceCatalog: " + catalog.getName());
                rollbackTransaction();
                throw new RepositoryException(he);
            }
        }
    }

    /**
     * Runs the named query loadResourceTreeIDs for the user and scrolls its rows into a
     * HierarchicalResults built with DataModelNode's node factory, then returns the collected
     * contents.
     */
    public synchronized Collection<? extends HierarchicalResults.Node<String>> getCatalogTreeIDs(long userId) throws RepositoryException {
        Query query = getSession().getNamedQuery("loadResourceTreeIDs").setLong("userId", userId);
        HierarchicalResults<String> results = new HierarchicalResults<String>();
        results.setNodeFactory(DataModelNode.getNodeFactory());
        results.process(query.scroll());
        return results.getContents();
    }

    /**
     * Swaps owner priorities with a neighbour. For example, a catalog at priority 3 with offset -1
     * looks for the same owner's catalog whose Priorities hold 2, gives that catalog 3 and takes 2
     * itself. The query expects exactly one such catalog, and neither object is saved here.
     */
    private void swapCatalogWithOffset(ResourceCatalog catalog, int swapOffset)
           throws RepositoryException {

        int otherPriority = catalog.getOwnerPriority() + swapOffset;

        ResourceCatalog other = (ResourceCatalog)getSession().createQuery(
            "FROM ResourceCatalog WHERE Owner = :owner AND :owner_priority IN elements(Priorities)")
            .setLong("owner", catalog.getOwner())
            .setInteger("owner_priority", otherPriority).uniqueResult();

        other.setOwnerPriority(catalog.getOwnerPriority());
        catalog.setOwnerPriority(otherPriority);
    }

    /**
     * Up means one lower priority number, so the catalog trades places with the catalog just
     * before it.
     */
    public void moveCatalogUp(ResourceCatalog catalog) throws RepositoryException {
        swapCatalogWithOffset(catalog, -1);
    }

    /**
     * Down adds one to the priority number, so the catalog trades places with the catalog just
     * after it.
     */
    public void moveCatalogDown(ResourceCatalog catalog) throws RepositoryException {
        swapCatalogWithOffset(catalog, 1);
    }
}
