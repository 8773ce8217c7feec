/*
 * Looks up CAS users as CasUser objects by author, by global id or by last name. Each lookup also
 * has a form that takes a timeout. fromUser wraps a User that has already been fetched, and
 * setTimeout changes the value used by the overloads that take no timeout.
 */
package edu.lorvero.sss.dao.user;

import edu.lorvero.sss.model.author.ProjectAuthor;
import edu.lorvero.user.User;
import edu.lorvero.user.UserProviderException;

import java.util.List;

import javax.security.auth.login.LoginException;

public interface CasUserProvider {
	public CasUser fromAuthor(ProjectAuthor a)
		throws UserProviderException, LoginException;
	
	public CasUser fromAuthor(ProjectAuthor a, int timeout)
		throws UserProviderException, LoginException;
	
	public CasUser fromGlobalUID(long globalUID)
		throws UserProviderException, LoginException;
	
	public CasUser fromGlobalUID(long globalUID, int timeout)
		throws UserProviderException, LoginException;
	
	public List<? extends CasUser> fromLastName(String name)
		throws UserProviderException, LoginException;

	public List<? extends CasUser> fromLastName(String name, int timeout)
		throws UserProviderException, LoginException;
	
	public CasUser fromUser(User u);
	
	public void setTimeout(int seconds);
}
