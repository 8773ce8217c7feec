package edu.lorvero.sss.dao.user;

import edu.lorvero.user.User;

/**
 * A user copy for the source UI. 
 *
 */
public class CasUser {

	private User user = null;
	
	private Long id = null;
	

	/**
	 * Rejects null, and copies the global id into a Long once so getGlobalId no longer reads the
	 * wrapped User.
	 */
	public CasUser(User u) {
		
		if (u == null) {
			
			throw new IllegalArgumentException("Cannot create a UserUIActions from a null User.");
		}
		
		
		user = u;		
		id = new Long(user.getGlobalId()); 
	}
	
	public String getDefaultEmail() {
		return user.getDefaultEmail();
	}

	public String getFormalName() {
		return user.getFormalName();
	}
	
	public Long getGlobalId() {
		return id;
	}
		
	public User getUser() {
		return user;
	}
}
