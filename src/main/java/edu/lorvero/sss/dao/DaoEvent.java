/*
 * Event whose source is the HibernateDao that raised it.
 */
package edu.lorvero.sss.dao;

import java.util.EventObject;

public class DaoEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private Object dao;

    public DaoEvent(HibernateDao dao) {
        super(dao);
    }
}
