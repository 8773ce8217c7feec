/*
 * Declares user lookups by query text, account name, global ID, ID or group name. They return a
 * parsed QueryResult, a User, a list of users, or the raw reply XML. Every method can throw
 * UserProviderException or LoginException.
 */
package edu.lorvero.user;

import java.util.List;

import javax.security.auth.login.LoginException;

/**
 * Looks up users. The queries are those of the CAS user query service, e.g. "userById=5";
 * the three-argument forms log in with the account and password given.
 */
public interface UserProvider {

    public QueryResult getQueryResult(String query)
        throws UserProviderException, LoginException;

    public QueryResult getQueryResult(String query, String accountName, String password)
        throws UserProviderException, LoginException;

    /**
     * Returns the reply as XML text without parsing it. UserUtil.makeQueryResultFromXml can turn
     * such text into a QueryResult.
     */
    public String getQueryResultXML(String query)
        throws UserProviderException, LoginException;

    public String getQueryResultXML(String query, String accountName, String password)
        throws UserProviderException, LoginException;

    public User getUserByAccountName(String accountName)
        throws UserProviderException, LoginException;

    public User getUserByAccountName(String accountName, String password)
        throws UserProviderException, LoginException;

    /**
     * EvlaScriptBuilder counts a null return or a thrown exception from this method as a failed
     * lookup. It then substitutes a placeholder user named Could Not Find that carries the global
     * ID.
     */
    public User getUserByGlobalId(long globalId)
        throws UserProviderException, LoginException;

    public User getUserById(long id)
        throws UserProviderException, LoginException;

    public String getUserXMLByAccountName(String accountName)
        throws UserProviderException, LoginException;

    public String getUserXMLByGlobalId(long globalId)
        throws UserProviderException, LoginException;

    public String getUserXMLById(long id)
        throws UserProviderException, LoginException;

    /**
     * A group with no members may give an empty list, so callers should not assume a first
     * element.
     */
    public List<User> getUsersByGroupName(String groupName)
        throws UserProviderException, LoginException;
}
