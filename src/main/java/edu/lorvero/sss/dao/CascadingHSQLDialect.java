package edu.lorvero.sss.dao;

import org.hibernate.dialect.HSQLDialect;

/**
 * HSQL dialect that reports support for cascading deletes.
 */
public class CascadingHSQLDialect extends HSQLDialect {
    /**
     * Makes Hibernate rely on ON DELETE CASCADE with HSQL.
     */
    @Override
    public boolean supportsCascadeDelete() {
        return true;
    }
}
