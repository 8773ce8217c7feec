/*
 * Serves both CasUserProvider and UserProvider through one CASQuery. Every UserProvider method
 * forwards straight to that query. The CasUserProvider lookups first set a timeout on the query
 * and then wrap each User they get with fromUser. The query's timeout stays at whatever the last
 * such lookup set, so the forwarding methods run with that value rather than with the timeout
 * field.
 */
package edu.lorvero.sss.dao.user;

import edu.lorvero.network.cas.CASQuery;
import edu.lorvero.sss.model.author.ProjectAuthor;
import edu.lorvero.user.QueryResult;
import edu.lorvero.user.User;
import edu.lorvero.user.UserProvider;
import edu.lorvero.user.UserProviderException;
import edu.lorvero.user.UserType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

public class CasUserQuery implements CasUserProvider, UserProvider{
	private static final Logger log = Logger.getLogger(CasUserQuery.class);
	
	private CASQuery query = null;
	/**
	 * Used only by the overloads that take no timeout. Changing it does not touch the query until
	 * the next lookup.
	 */
	private int timeout = CASQuery.DEFAULT_SO_TIMEOUT;
	
	public CasUserQuery(String casQueryURL, String casQueryAccount, 
				String casQueryPassword) {
		this.query = new CASQuery(casQueryURL, casQueryAccount, casQueryPassword);
	}
	
	public CasUser fromAuthor(ProjectAuthor a)
			throws UserProviderException, LoginException {
		return this.fromAuthor(a, timeout);
	}
	
	public CasUser fromAuthor(ProjectAuthor a, int timeout)
			throws UserProviderException, LoginException {
		// An author whose global id is null fails here with a NullPointerException, before any
		// network call.
		return fromGlobalUID(a.getGlobalId().longValue(), timeout);
	}
	
	public CasUser fromGlobalUID(long globalUID)
			throws UserProviderException, LoginException {
		return fromGlobalUID(globalUID, timeout);
	}
	
	public CasUser fromGlobalUID(long globalUID, int timeout)
			throws UserProviderException, LoginException {
		// This sets the timeout on the shared query, and it stays set for later calls, including
		// the forwarding methods.
		this.query.setTimeout(timeout);
		return fromUser(query.getUserByGlobalId(globalUID));
	}
	
	public List<? extends CasUser> fromLastName(String name)
			throws UserProviderException, LoginException {
		return this.fromLastName(name, timeout);
	}
	
	public List<? extends CasUser> fromLastName(String name, int timeout)
			throws UserProviderException, LoginException {
		List<CasUser> results = new ArrayList<CasUser>();
		// A null or empty name returns an empty list without making a query.
		if(name != null && name.length() > 0){
			try {
			    // The name goes into a query string, so it is URL-encoded. For example, "O'Brien"
			    // becomes "O%27Brien" and a space becomes "+". UTF-8 must exist on every Java
			    // platform, so the raw-name fallback is not reached in practice.
			    name = URLEncoder.encode(name, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
			    log.error("PROGRAMMER ERROR: ", uee);
			}
			this.query.setTimeout(timeout);
			// For "Roe" this sends "usersByLastNameLike=Roe", and the match is left to the
			// service.
			QueryResult r = query.getQueryResult("usersByLastNameLike=" + 
					name);
			// Each returned UserType is wrapped first in a User and then in a CasUser, in the
			// order the service returns them.
			for(UserType t : r.getUser()){
				results.add(fromUser(new User(t)));
			}
		}
		return results;
	}

	public CasUser fromUser(User u) {
		return new CasUser(u);
	}

	/**
	 * Sets the timeout to something other than the default for the network 
	 * query.
	 * 
	 * @param seconds
	 */
	public void setTimeout(int seconds) {
	    // The value is only stored here. It reaches the query the next time a lookup without a
	    // timeout runs.
	    timeout = seconds;
	}

	@Override
	public QueryResult getQueryResult(String first, String second, String third) throws UserProviderException, LoginException {
		// Like every method below, this forwards without applying the timeout field.
		return query.getQueryResult(first, second, third);
	}

	@Override
	public QueryResult getQueryResult(String query)
			throws UserProviderException, LoginException {
		return this.query.getQueryResult(query);
	}

	@Override
	public String getQueryResultXML(String query) throws UserProviderException,
			LoginException {
		return this.query.getQueryResultXML(query);
	}

	@Override
	public String getQueryResultXML(String first, String second, String third) throws UserProviderException,
	LoginException {
		return query.getQueryResultXML(first, second, third);
	}

	@Override
	public User getUserByAccountName(String accountName, String accountSuffix)
			throws UserProviderException, LoginException {
		return query.getUserByAccountName(accountName, accountSuffix);
	}

	@Override
	public User getUserByAccountName(String accountName)
			throws UserProviderException, LoginException {
		return query.getUserByAccountName(accountName);
	}

	@Override
	public User getUserByGlobalId(long globalId) throws UserProviderException,
			LoginException {
		return query.getUserByGlobalId(globalId);
	}

	@Override
	public User getUserById(long id) throws UserProviderException,
			LoginException {
		return query.getUserById(id);
	}

	@Override
	public String getUserXMLByAccountName(String accountName)
			throws UserProviderException, LoginException {
		return query.getUserXMLByAccountName(accountName);
	}

	@Override
	public String getUserXMLByGlobalId(long globalId)
			throws UserProviderException, LoginException {
		return query.getUserXMLByGlobalId(globalId);
	}

	@Override
	public String getUserXMLById(long id) throws UserProviderException,
			LoginException {
		return query.getUserXMLById(id);
	}

	@Override
	public List<User> getUsersByGroupName(String groupName)
			throws UserProviderException, LoginException {
		return query.getUsersByGroupName(groupName);
	}
}
