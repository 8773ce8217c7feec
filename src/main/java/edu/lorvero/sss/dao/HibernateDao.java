package edu.lorvero.sss.dao;

import edu.lorvero.sss.model.RepositoryException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;

/**
 * Base of the Hibernate DAOs. It builds a SessionFactory from a configuration resource and keeps
 * one session, opened with the optional Interceptor, whose work is one transaction: getSession
 * starts it, commitTransaction makes it permanent, rollbackTransaction and closeSession discard
 * it.
 * 
 * A connection URL in the configuration may contain ${sss.db.dir}; it is replaced by the system
 * property of that name, or by "db" (a folder under the working directory) when it is not set.
 */
public class HibernateDao {

    private static Logger log = Logger.getLogger(HibernateDao.class);

    private static final String DB_DIR = "${sss.db.dir}";

    private String configurationFileName;
    private Interceptor interceptor;
    private SessionFactory sessionFactory;
    private Session session;
    private List<DaoListener> listeners = new ArrayList<DaoListener>();

    /**
     * Uses Hibernate's default configuration resource, /hibernate.cfg.xml, once a session is
     * first needed.
     */
    public HibernateDao() { }

    /**
     * Builds the SessionFactory from the given configuration resource; sessions are opened with
     * the given interceptor, which may be null.
     */
    public HibernateDao(String cfg, Interceptor i) {
        interceptor = i;
        setConfigurationFileName(cfg);
    }

    /**
     * Discards the current session and rebuilds the SessionFactory from the given configuration
     * resource.
     */
    public synchronized void setConfigurationFileName(String name) {
        discardSession();
        Configuration cfg = (name == null) ? new Configuration().configure() : new Configuration().configure(name);
        String url = cfg.getProperty(Environment.URL);
        if (url != null)
            cfg.setProperty(Environment.URL, url.replace(DB_DIR, System.getProperty("sss.db.dir", "db")));
        SessionFactory old = sessionFactory;
        sessionFactory = cfg.buildSessionFactory();
        configurationFileName = name;
        if (old != null)
            old.close();
        log.debug("Built SessionFactory from " + name);
    }

    /**
     * Returns the open session, opening one if needed, with a transaction running.
     */
    protected synchronized Session getSession() throws RepositoryException {
        try {
            if (sessionFactory == null)
                setConfigurationFileName(configurationFileName);
            if (session == null || !session.isOpen())
                session = (interceptor == null) ? sessionFactory.openSession() : sessionFactory.openSession(interceptor);
            if (!session.getTransaction().isActive())
                session.beginTransaction();
            return session;
        } catch (HibernateException he) {
            throw new RepositoryException(he);
        }
    }

    /**
     * Makes sure a transaction is running; getSession starts one when none is.
     */
    public synchronized void beginTransaction() throws RepositoryException {
        getSession();
    }

    /**
     * Flushes the session and commits its transaction. The session stays open, and the next
     * getSession starts a new transaction.
     */
    public synchronized void commitTransaction() throws RepositoryException {
        try {
            getSession().getTransaction().commit();
        } catch (HibernateException he) {
            rollbackTransaction();
            throw new RepositoryException(he);
        }
    }

    /**
     * Rolls back the running transaction, closes the session, whose state can no longer be
     * trusted, and tells every DaoListener.
     */
    public synchronized void rollbackTransaction() {
        try {
            discardSession();
        } catch (HibernateException he) {
            log.warn("Rollback failed", he);
        }
        DaoEvent event = new DaoEvent(this);
        for (DaoListener listener : listeners)
            listener.daoRolledBack(event);
    }

    /**
     * Closes the session; work not yet committed is rolled back.
     */
    public synchronized void closeSession() throws RepositoryException {
        try {
            discardSession();
        } catch (HibernateException he) {
            throw new RepositoryException(he);
        }
    }

    public synchronized void addDaoListener(DaoListener listener) {
        listeners.add(listener);
    }

    private void discardSession() {
        Session s = session;
        session = null;
        if (s != null && s.isOpen()) {
            try {
                if (s.getTransaction().isActive())
                    s.getTransaction().rollback();
            } finally {
                s.close();
            }
        }
    }
}
