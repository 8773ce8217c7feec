package edu.lorvero.sss.dao;

import edu.lorvero.sss.model.UserAccountable;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;
import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;

/**
 * Hooks into the Hibernate framework to quickly update fields
 * in classes that implement the UserAccountable interface
 * 
 * This is initialized with a long representing the current userId,
 * which is then applied on all user-accountable classes when they are saved or flushed.
 *
 */
public class UpdateInterceptor extends EmptyInterceptor {
	
	private static final long serialVersionUID = 1L;
	private static Logger      log = Logger.getLogger(UpdateInterceptor.class);
	
	private Long userId = null;
	private boolean idSet = false;

	/**
	 * Instantiate this interceptor, providing the current user's id.
	 * This will be used to set the createdBy and lastUpdatedBy fields
	 * on all applicable classes
	 * 
	 * @param userId
	 */
	public UpdateInterceptor(Long userId) {
		// Rejects null, zero, negative ids and UserAccountable.NULL_USER_ID.
		if (userId == null || userId <= 0 || userId.equals(UserAccountable.NULL_USER_ID)) {
			IllegalArgumentException ie = new IllegalArgumentException("User Ids must be non-null positive longs. Got: " + userId);
			log.error("Tried to use an invalid user id to create an UpdateInterceptor", ie);
			throw ie;
		}
		
		// Going through setUserId marks the id as set, so any later non-null id throws.
		setUserId(userId);
		
		log.debug("Created an UpdateInterceptor for User " + userId);
	}
	
	/**
	 * Instantiate this interceptor, but do not set a userId.
	 * 
	 * Note: Make sure to call {@link UpdateInterceptor#setUserId(Long)} at some point! 
	 */
	public UpdateInterceptor() {
		// Until setUserId is called, onSave and onFlushDirty leave every entity unchanged.
		log.debug("Created an UpdateInterceptor with no user id!");
	}
	
	/**
	 * Sets the user id that this interceptor will use to do its updates.
	 * 
	 * This may be set only once.
	 * 
	 * Will not do anything (and will not set that the userId has been set once) if the id is null.
	 * 
	 * @param id 
	 */
	public void setUserId(Long id){
		// Only set if non-null
		if (id != null) {
			// A second non-null id throws; a null is ignored whether or not an id was set.
			if (idSet) {
				// Do not allow setting an existing id
				throw new IllegalStateException("User Id has already been set for this UpdateInterceptor!");
			}
			idSet = true;
			userId = id;
		}
	}
	
	/**
	 * Called when an entity is saved.
	 */
	public boolean onSave(Object entity,
						  Serializable     id,
						  Object[]             state,
						  String[]         propertyNames,
						  Type[]             types) {
		boolean changed = false;
		
		// Without a user id, saves pass through untouched and false is returned.
		if (entity instanceof UserAccountable && userId != null) {
			// One Date for all fields, so CreatedOn and LastUpdatedOn are equal on insert.
			Date updatedDate = new Date();

			// Set values based on field names
			for (int i = 0; i < propertyNames.length; i++) 
			{
				// Names must match exactly, including case; other properties are left as they are.
				switch (propertyNames[i]) {
					case "CreatedOn":
					case "LastUpdatedOn":
						// Hibernate takes changes from the state array; returning true tells it
						// the array was modified.
						state[i] = updatedDate;
						changed = true;
						break;
					case "CreatedBy":
					case "LastUpdatedBy":
						state[i] = userId;
						changed = true;
						break;
					default:
						break;
				}
			}
		}
		
		return changed;
	} 
	
	/**
	 * Called when a dirty entity is flushed.
	 */
	public boolean onFlushDirty(Object entity,
								Serializable     id,
								Object[]             currentState,
								Object[]             previousState,
								String[]         propertyNames,
								Type[]             types) {
		boolean changed = false;
		
		// On update, only set updated info
		if (entity instanceof UserAccountable && userId != null) {
			Date updatedDate = new Date();
			for (int i = 0; i < propertyNames.length; i++) 
			{
				// On update the Created fields keep their stored values; only the LastUpdated pair
				// is rewritten.
				switch (propertyNames[i]) {
					case "LastUpdatedOn":
						currentState[i] = updatedDate;
						changed = true;
						break;
					case "LastUpdatedBy":
						currentState[i] = userId;
						changed = true;
						break;
					default:
						break;
				}
			}
		}
		
		return changed;
	}
}
