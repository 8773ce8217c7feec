/*
 * Wraps a User and keeps its global id as a Long. It can be built from an existing User or from
 * the current row of a ResultSet. Row data is first turned into a User, and the other methods read
 * through to that wrapped User.
 */
package edu.lorvero.sss.dao.user;

import edu.lorvero.user.User;
import edu.lorvero.user.UserType;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A user copy for the source UI. 
 *
 */
public class CasUser {

	private User user = null;
	
	private Long id = null;
	

	public CasUser(User u) {
		
		// A null User is refused, so user is never null for the getters below.
		if (u == null) {
			
			throw new IllegalArgumentException("Cannot create a UserUIActions from a null User.");
		}
		
		
		user = u;		
		id = new Long(user.getGlobalId()); 
	}

	/**
	 * Reads the current row of a CAS user database query (see CasUserDao).
	 */
	public CasUser(ResultSet row) throws SQLException {
		// The row must already be positioned. It needs the columns person_id, personPrefix,
		// firstname, lastname, personSuffix, phone and email.
		this(toUser(row));
	}

	private static User toUser(ResultSet row) throws SQLException {
		User u = new User();
		u.setGlobalId(row.getString("person_id"));
		UserType.Name name = new UserType.Name();
		name.setPrefix(row.getString("personPrefix"));
		name.setFirstName(row.getString("firstname"));
		name.setLastName(row.getString("lastname"));
		name.setSuffix(row.getString("personSuffix"));
		u.setName(name);
		u.setPhone(row.getString("phone"));
		u.setEmail(row.getString("email"));
		return u;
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

	@Override
	public String toString() {
		// Gives, for example, "Dr. Jane Roe (42) jroe@host", with formal name, id, then email.
		return getFormalName() + " (" + id + ") " + getDefaultEmail();
	}
}
