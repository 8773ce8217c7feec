/*
 * Stores, removes and looks up Parameter rows through Hibernate sessions obtained from the
 * HibernateDao base class. Writes, whether single or batched saves and deletes, run between
 * beginTransaction and commitTransaction, and on failure call rollbackTransaction before
 * rethrowing as RepositoryException. Lookups do one of three things: bind lowercased values into
 * fixed HQL, build HQL text from a SearchRequest whose items become upper(...) LIKE conditions
 * with named parameters, or build a Criteria from a ParameterFilter. Several lookups can narrow
 * results to the highest version for each entity, parameter name and band, using a correlated
 * max(version) subquery. Failure paths log the ids, names or query text before wrapping the
 * exception.
 */
package edu.lorvero.sss.dao.parameter;

import edu.lorvero.sss.dao.HibernateDao;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.parameter.Parameter;
import edu.lorvero.sss.model.parameter.ParameterFilter;
import edu.lorvero.sss.model.parameter.ParameterProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Query;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate-backed provider of Parameter objects.
 * 
 */
public class HibernateParameterDao extends HibernateDao implements
                ParameterProvider {

    /**
     * Shared by all instances; every failure path writes the failing ids, names or query text here
     * before a RepositoryException is thrown.
     */
    private static Logger log = Logger.getLogger(HibernateParameterDao.class);

    /**
     * Constructor.
     */
    public HibernateParameterDao() {
        super();
    }

    /**
     * Constructor.
     * 
     * @param cfg
     * @param i
     */
    public HibernateParameterDao(String cfg, Interceptor i) {
        super(cfg, i);
    }

    /**
     * Delete stored data.
     * 
     * @param parameters
     *            the set of data.
     */
    public void delete(Collection<Parameter> parameters)
                    throws RepositoryException {
        // Every delete in the collection runs in one transaction, so a failure on any element
        // rolls back the whole batch, including deletes already issued for earlier elements. An
        // empty collection simply commits an empty transaction.
        try {

            Session s = getSession();
            beginTransaction();

            for (Parameter parameter : parameters) {
                s.delete(parameter);
            }

            commitTransaction();
        } catch (RepositoryException | HibernateException he) {

            StringBuilder errMsg = new StringBuilder(
                            "Failed to delete Parameters:");
            errMsg.append('\n');

            // Lists the ids of every parameter in the batch, not only the one that failed. For
            // example, ids 3 and 7 produce "3;7;" after the header line.
            for (Parameter parameter : parameters) {

                errMsg.append(parameter.getId()).append(';');
            }
            log.error(errMsg.toString());
            log.error(he);
            rollbackTransaction();
            throw new RepositoryException(he);
        }
    }

    @Override
    public void delete(int id) throws RepositoryException {
        // The int id widens to long for findParameterById. An id with no row is a silent no-op
        // rather than an error, and a found row is removed in the separate transaction opened by
        // delete(Parameter).
        Parameter p = findParameterById(id);
        if (p != null) {
            delete(p);
        }
    }

    @Override
    public void delete(Parameter parameter) throws RepositoryException {
        try {

            Session s = getSession();
            beginTransaction();

            s.delete(parameter);
            commitTransaction();
        } catch (RepositoryException | HibernateException he) {

            // The parameter's toString goes into the log. The rollback then discards the pending
            // delete before the wrapped exception reaches the caller.
            log.error("Failed to delete Parameter: " + parameter);
            log.error(he);
            rollbackTransaction();
            throw new RepositoryException(he);
        }
    }

    /**
     * Returns true if the database answers within timeout seconds.
     */
    @Override
    public boolean ping(int timeout) {
        // A one-element array lets the lambda below store the result, since a lambda may only read
        // effectively final locals. The value stays false if anything fails before isValid
        // returns.
        final boolean[] valid = {false};
        try {
            // doWork hands the session's JDBC Connection to the lambda. isValid waits up to
            // timeout seconds, where 0 means no limit and a negative value makes it throw. A
            // SQLException raised inside doWork reaches the catch below as a HibernateException.
            getSession().doWork(connection -> valid[0] = connection.isValid(timeout));
        } catch (RepositoryException | HibernateException he) {
            // Failures are logged and swallowed, so callers only ever see false, never an
            // exception.
            log.error("Ping failed", he);
        }
        return valid[0];
    }

    @Override
    public Parameter findLatestParameter(String entity, String parameterName,
                    String band) throws RepositoryException {
        try {
            // findParameters orders by version descending, so element 0 is the newest. For
            // example, stored versions 4, 2 and 1 yield the version-4 row. If two rows share the
            // top version, whichever the database returns first wins.
            List<Parameter> l = findParameters(entity, parameterName, band);
            if (l.isEmpty()) {
                return null;
            } else {
                return l.get(0);
            }
        } catch (Exception he) {

            // Catching Exception also wraps anything findParameters throws in a further
            // RepositoryException. That includes its own RepositoryException and the
            // NullPointerException raised by a null entity or name.
            log.error("Hibernate query failed "
                            + "while searching for Parameter.name: "
                            + parameterName + ", Parameter.entity: " + entity
                            + ", Parameter.band: " + band);
            log.error(he);
            throw new RepositoryException(he);
        }
    }

    /**
     * Get Parameter Object by Unique ID.
     * 
     * @param id
     * @return the parameter, or null if none has this id
     * @throws RepositoryException
     */
    @Override
    public Parameter findParameterById(long id) throws RepositoryException {
        try {
            Session s = getSession();
            beginTransaction();
            // new Long(id) boxes the key for Session.get, which returns null rather than throwing
            // when no row has this id. delete(int) relies on that null to skip missing rows.
            return (Parameter)s.get(Parameter.class, new Long(id));

        } catch (RepositoryException | HibernateException he) {

            log.error("Hibernate get failed for parameter.id: " + id);
            log.error(he);
            throw new RepositoryException(he);
        }
    }

    /**
     * Get Parameter Objects by a name
     * 
     * @param name
     * @return List<Parameter>
     * @throws RepositoryException
     */
    @Override
    public List<Parameter> findParameterByName(String name)
                    throws RepositoryException {
        try {
            Session s = getSession();
            beginTransaction();
            // Unlike findParameters, this compares the stored name with the argument as given,
            // without lowercasing. It returns rows of every version, entity and band carrying that
            // name, in no set order.
            Query q = s
                            .createQuery("from Parameter s where s.parameterName = :parameterName");
            q.setString("parameterName", name);

            List<Parameter> parameters = new ArrayList<Parameter>();
            // q.list() is untyped, so its rows are copied into a new typed ArrayList that the
            // caller may modify.
            parameters.addAll(q.list());

            return parameters;
        } catch (RepositoryException | HibernateException he) {

            log.error("Hibernate query failed while searching for "
                            + "Parameter.name: " + name);
            log.error(he);
            throw new RepositoryException(he);
        }
    }

    @Override
    public List<Parameter> findParameters(String entity, String parameterName,
                    String band) throws RepositoryException {

        Query q;

        try {
            Session s = getSession();
            beginTransaction();
            // A non-null band is matched case-insensitively. A null band selects only rows whose
            // band is NULL, not rows with any band.
            if (band != null) {
                // note: order by descending on version to get the newest
                // parameters first
                q = s
                                .createQuery("from Parameter p where "
                                                + "lower(p.parameterName) = :parameterName "
                                                + "and lower(p.entity) = :entity "
                                                + "and lower(p.band) = :band order by p.version desc");
                q.setString("band", band.toLowerCase());
            } else {
                // note: order by descending on version to get the newest
                // parameters first
                q = s
                                .createQuery("from Parameter p where "
                                                + "lower(p.parameterName) = :parameterName "
                                                + "and lower(p.entity) = :entity "
                                                + "and p.band is NULL order by p.version desc");

            }
            // Both sides are lowercased, so entity "Ant" and name "Gain" match stored values "ANT"
            // and "gain". A null entity or name throws NullPointerException here, which this
            // method's catch does not handle.
            q.setString("parameterName", parameterName.toLowerCase());
            q.setString("entity", entity.toLowerCase());

            List<Parameter> parameters = new ArrayList<Parameter>();
            parameters.addAll(q.list());

            return parameters;
        } catch (RepositoryException | HibernateException he) {

            log.error("Hibernate query failed while searching for Parameter.name: "
                            + parameterName
                            + ", Parameter.entity: "
                            + entity
                            + ", Parameter.band: " + band);
            log.error(he);
            throw new RepositoryException(he);
        }
    }

    /**
     * Get a List of all parameters.
     * 
     * @return List<Parameter>
     * @throws RepositoryException
     */
    @Override
    public List<Parameter> getParameters() throws RepositoryException {
        return getParameters(false);
    }

    /**
     * Get a list of all parameters and if mostRecentOnly is true, get only the
     * most recent parameters.
     * 
     * @param mostRecentOnly
     *            mostRecentOnly
     * @return List<Parameter>
     * @throws RepositoryException
     */
    @Override
    public List<Parameter> getParameters(boolean mostRecentOnly)
                    throws RepositoryException {
        try {
            Session session = getSession();
            beginTransaction();

            Query query;
            if (mostRecentOnly) {
                // The correlated subquery keeps a row only when its version equals the maximum
                // within its group of the same entity, name and band. Band needs the explicit null
                // branch because NULL = NULL is not true in SQL. For example, versions 1, 2 and 3
                // of one group leave only version 3, and two rows sharing the top version are both
                // kept.
                query = session
                                .createQuery("from Parameter p where p.version = "
                                                + "( select max(q.version) from Parameter q where "
                                                + "q.entity = p.entity "
                                                + "and q.parameterName = p.parameterName "
                                                + "and ((q.band = p.band) or "
                                                + "(q.band is null and p.band is null)))");

            } else {
                query = session.createQuery("from Parameter p");
            }

            List<Parameter> parameters = new ArrayList<>();
            parameters.addAll(query.list());

            return parameters;

        } catch (RepositoryException | HibernateException he) {

            log.error("Hibernate query failed while searching for all Parameters");
            log.error(he);
            throw new RepositoryException(he);
        }

    }

    @Override
    public List<Parameter> getParameters(ParameterFilter filter)
                    throws RepositoryException {
        return getParameters(filter, false);
    }

    @Override
    public List<Parameter> getParameters(ParameterFilter filter,
                    boolean mostRecentOnly) throws RepositoryException {
        // Unlike the HQL lookups, this builds a Criteria, starts no transaction and catches
        // nothing, so a HibernateException reaches the caller unwrapped.
        Criteria query = getSession().createCriteria(Parameter.class);

        // ParameterFilterCriteria turns each non-null pattern into a regular-expression match on a
        // raw column and ANDs them together. A band equal to BLANK_PATTERN becomes an is-null test
        // instead. A filter with no patterns adds an empty conjunction, which restricts nothing.
        query.add(new ParameterFilterCriteria(getSession(), filter).toHQL());

        if (mostRecentOnly) {
            // This is raw SQL, not HQL. It names the PARAMETERS table and its parameter column,
            // and Hibernate substitutes the root entity's SQL alias for {alias}. It applies the
            // same highest-version-per-group rule as getParameters(boolean).
            query.add(Restrictions
                            .sqlRestriction("{alias}.version = "
                                            + "( select max(q.version) from PARAMETERS q where "
                                            + "q.entity = {alias}.entity and "
                                            + "q.parameter = {alias}.parameter and "
                                            + "((q.band = {alias}.band) or "
                                            + "(q.band is null and {alias}.band is null)))"));
        }

        return query.list();
    }

    @Override
    public List<Parameter> getParameters(SearchRequest searchRequest)
                    throws RepositoryException {
        // With a null request, or with both lists empty, the query stays "from Parameter p" and
        // returns every row in no set order.
        StringBuilder sb = new StringBuilder("from Parameter p");
        List<Parameter> result = new ArrayList<Parameter>();

        if (searchRequest != null) {
            if (!searchRequest.getSearchList().isEmpty()) {

                // Each SearchItem renders as upper(p.field) LIKE :field ESCAPE 'c', and the items
                // are joined with AND. A field name that is not a Java identifier throws
                // IllegalArgumentException here, before the try, so it is not wrapped.
                sb.append(" where " + searchRequest.getSearchHQL("p"));
            }

            if (!searchRequest.getOrderList().isEmpty()) {

                sb.append(" order by " + searchRequest.getOrderHQL("p"));
            }
        }
        log.info("search string is [" + sb.toString() + "]");

        try {
            Session s = getSession();
            Query q = s.createQuery(sb.toString());

            if (searchRequest != null) {

                // Each item binds to the named parameter that matches its field name. The pattern
                // is uppercased to fit the upper(...) in its condition, so "ab%" binds as "AB%".
                // Two items on the same field share one parameter name, so the later pattern is
                // bound for both.
                for (SearchItem si : searchRequest.getSearchList()) {
                    q.setString(si.getFieldName(), si.getFieldPattern()
                                    .toUpperCase());
                }
            }

            result.addAll(q.list());

        } catch (RepositoryException | HibernateException he) {

            log.error("Query failed: " + sb.toString());
            log.error(he);
            throw new RepositoryException(he);
        }

        return result;
    }

    /**
     * Query parameters, returning only the most recent when requested.
     * <p>
     * 'searchRequest' describes the criteria used to select parameters.
     * <p>
     * When 'mostRecentOnly' is true, the results are filtered on Parameter's
     * entity, name, and band, so that just the most recent version is
     * returned for each combination of them.
     * 
     * @param searchRequest
     *            null ok
     * @param mostRecentOnly
     *            return most recent version of the relevant parameters
     * @return List<Parameter>
     * @throws RepositoryException
     */
    @Override
    public List<Parameter> getParameters(SearchRequest searchRequest,
                    boolean mostRecentOnly) throws RepositoryException {

        // Default to the simpler query.
        if (!mostRecentOnly) {
            return getParameters(searchRequest);
        }
        // mostRecentOnly is true.  Add a condition keeping only the highest
        // version for each combination of entity, name, and band.
        StringBuilder sb = new StringBuilder();
        List<Parameter> result = new ArrayList<>();

        // Here the outer alias is q and the subquery's alias is p, the reverse of the other
        // queries, so the search and order fragments are rendered against q. With search items the
        // text reads "where <search> and  q.version = ..."; without them it reads "where
        // q.version = ...".
        sb.append("from Parameter q where");

        if (searchRequest != null && !searchRequest.getSearchList().isEmpty()) {
            sb.append(" ").append(searchRequest.getSearchHQL("q")).append(" and ");
        }
        sb.append(" q.version = (select max(p.version) from Parameter p where " +
                        "q.entity = p.entity and " +
                        "q.parameterName = p.parameterName and " +
                        "((q.band = p.band) or (q.band is null and p.band is null)))");

        if (searchRequest != null && !searchRequest.getOrderList().isEmpty()) {
            sb.append(" order by " + searchRequest.getOrderHQL("q"));
        }
        log.info("search string is [" + sb.toString() + "]");

        try {
            Session s = getSession();
            Query q = s.createQuery(sb.toString());

            // The two progress messages bracket only the parameter binding. The query itself runs
            // later, in q.list().
            log.info("starting query ...");

            if (searchRequest != null) {
                for (SearchItem si : searchRequest.getSearchList()) {
                    q.setString(si.getFieldName(), si.getFieldPattern()
                                    .toUpperCase());
                }
            }

            log.info(" ... done");

            result.addAll(q.list());

        } catch (RepositoryException | HibernateException he) {

            log.error("Query failed: " + sb.toString());
            log.error(he);
            throw new RepositoryException(he);
        }

        return result;
    }

    @Override
    public ScrollableResults getScrollableResults(SearchRequest searchRequest)
                    throws RepositoryException {
        // Builds the same HQL text and bindings as getParameters(SearchRequest), but returns a
        // cursor instead of a list.
        StringBuilder sb = new StringBuilder("from Parameter p");

        if (searchRequest != null) {
            if (!searchRequest.getSearchList().isEmpty()) {

                sb.append(" where " + searchRequest.getSearchHQL("p"));
            }

            if (!searchRequest.getOrderList().isEmpty()) {

                sb.append(" order by " + searchRequest.getOrderHQL("p"));
            }
        }
        log.error("search string is [" + sb.toString() + "]");

        try {
            Session s = getSession();
            Query q = s.createQuery(sb.toString());

            if (searchRequest != null) {

                for (SearchItem si : searchRequest.getSearchList()) {
                    // Patterns are uppercased to match upper(field) in each condition.
                    q.setString(si.getFieldName(), si.getFieldPattern()
                                    .toUpperCase());
                }
            }

            // scroll() fetches rows as the caller moves through them instead of loading them all,
            // so the session from getSession must stay open until the caller has finished reading.
            return q.scroll();

        } catch (RepositoryException | HibernateException he) {

            log.error("Query failed: " + sb.toString());
            log.error(he);
            throw new RepositoryException(he);
        }
    }

    /**
     * Similar to 'getParameters', 'mostRecentOnly' removes parameters that are
     * replaced by the most recent one, when there is more than one.
     * <p>
     * A version higher than another with the first version's entity,
     * parameterName and band values causes the first to appear in no results.
     * 
     * @param searchRequest
     *            null ok
     * @param mostRecentOnly
     *            return most recent version of the relevant parameters
     * @return ScrollableResults
     * @throws RepositoryException
     */
    @Override
    public ScrollableResults getScrollableResults(SearchRequest searchRequest,
                    boolean mostRecentOnly) throws RepositoryException {
        // Default to the simpler query.
        if (!mostRecentOnly) {
            return getScrollableResults(searchRequest);
        }
        // mostRecentOnly is true.  Add a condition keeping only the highest
        // version for each combination of entity, name, and band.
        StringBuilder sb = new StringBuilder();

        // Uses the same HQL, with the same swapped q/p aliases, as getParameters(SearchRequest,
        // true). It differs only in returning a scrolling cursor.
        sb.append("from Parameter q where");

        if (searchRequest != null && !searchRequest.getSearchList().isEmpty()) {
            sb.append(" ").append(searchRequest.getSearchHQL("q")).append(" and ");
        }
        sb.append(" q.version = (select max(p.version) from Parameter p where " +
                                   "q.entity = p.entity and " +
                                   "q.parameterName = p.parameterName and " +
                                   "((q.band = p.band) or (q.band is null and p.band is null)))");

        if (searchRequest != null && !searchRequest.getOrderList().isEmpty()) {
            sb.append(" order by " + searchRequest.getOrderHQL("q"));
        }
        log.error("search string is [" + sb.toString() + "]");

        try {
            Session s = getSession();
            Query q = s.createQuery(sb.toString());

            log.info("starting query ...");

            if (searchRequest != null) {

                for (SearchItem si : searchRequest.getSearchList()) {
                    q.setString(si.getFieldName(), si.getFieldPattern()
                                    .toUpperCase());
                }
            }

            log.info(" ... done");

            return q.scroll();

        } catch (RepositoryException | HibernateException he) {

            log.error("Query failed: " + sb.toString());
            log.error(he);
            throw new RepositoryException(he);
        }
    }

    @Override
    public void save(Parameter parameter) throws RepositoryException {
        try {
            Session s = getSession();
            beginTransaction();
            // saveOrUpdate inserts a transient parameter and updates a detached one that already
            // has an identifier, so this one method serves both new and edited parameters.
            s.saveOrUpdate(parameter);
            commitTransaction();

        } catch (RepositoryException | HibernateException he) {

            log.error("Failed to save Parameter: " + parameter);
            log.error(he);
            rollbackTransaction();
            throw new RepositoryException(he);
        }
    }

    /**
     * Save data.
     * 
     * @param parameters
     *            the set of data.
     */
    @Override
    public void save(Set<Parameter> parameters) throws RepositoryException {
        try {

            Session s = getSession();
            beginTransaction();

            // All saves share one transaction, so a failure on any element rolls back the whole
            // set. The error message then lists every parameter's id in the same "id;" form as the
            // batch delete.
            for (Parameter parameter : parameters) {
                s.saveOrUpdate(parameter);
            }

            commitTransaction();
        } catch (RepositoryException | HibernateException he) {

            StringBuilder errMsg = new StringBuilder(
                            "Failed to save Parameters:");
            errMsg.append('\n');

            for (Parameter parameter : parameters) {

                errMsg.append(parameter.getId()).append(';');
            }
            log.error(errMsg.toString());
            log.error(he);
            rollbackTransaction();
            throw new RepositoryException(he);
        }
    }

}
