package edu.lorvero.sss.model;

import java.util.Date;

/**
 * An interface that is intended to be implemented by classes
 * whose instances can be associated with a user account.
 */
public interface UserAccountable {

    /**
     * A shared Long object; compare ids to it with equals rather than ==.
     */
    public static Long NULL_USER_ID = new Long(-1L);

    public Long getLastUpdatedBy();
    public void setLastUpdatedBy(Long lastUpdatedBy);

    public Long getCreatedBy();
    public void setCreatedBy(Long createdBy);

    public Date getLastUpdatedOn();
    public void setLastUpdatedOn(Date lastUpdatedOn);

    public Date getCreatedOn();
    public void setCreatedOn(Date createdOn);

}
