/*
 * Marks objects carrying a Long id, with -1 reserved as UNIDENTIFIED.
 */
package edu.lorvero.sss.util;

public interface Identifiable {

    public static final Long UNIDENTIFIED = new Long(-1L);

    public Long getId();
    
}
