package edu.lorvero.sss.model.project;

import edu.lorvero.sss.util.EnumerationUtility;

import java.util.EnumSet;

/** Describes the possible statuses that a ExecutionBlock may hold during
 * its lifetime, along with the valid transitions between them.
 */
public enum ExecutionStatus {

	/** Initial state for an ExecutionBlock.  May transition to QUEUED. */
	NOT_SCHEDULED {
		// Transition sets are filled lazily in init(), because the other constants are still
		// unassigned while each constant is being constructed.
		@Override
		void init() {
			validNextStatuses = EnumSet.of(QUEUED);
			initialized = true;
		}
	},

	/** The ExecutionBlock is scheduled to run at some window of time unless the contents
	 * become invalid prior to execution.  May re-enter QUEUED or transition to RUNNING. */
	QUEUED {
		@Override
		void init() {
			// QUEUED lists itself, so queue() may be called again to reschedule.
			validNextStatuses = EnumSet.of(QUEUED, RUNNING);
			initialized = true;
		}
	},
	
	/** The ExecutionBlock is actually in the process of executing a scan.  
	 * May transition to either PENDING_COMPLETION or PENDING_FAILURE. */
	RUNNING {
		@Override
		void init() {
			validNextStatuses = EnumSet.of(PENDING_COMPLETION, PENDING_FAILURE);
			initialized = true;
		}
	},
	
	/** The ExecutionBlock is done with its last scan but the system has determined that
	 * there is probably something wrong with one or more files. May transition to
	 * PENDING_COMPLETION, COMPLETED, or FAILED.
	 */
	PENDING_FAILURE {
		@Override
		void init() {
			validNextStatuses = EnumSet.of(PENDING_COMPLETION, COMPLETED, FAILED);
			initialized = true;
		}
		
		@Override
		public boolean isPending() { return true; }
	},
	
	/** The ExecutionBlock is done with its last scan but the system has determined that
	 * there is some chance that the content is inconsistent and/or incomplete. May 
	 * transition to PENDING_FAILURE, COMPLETED or FAILED.
	 */
	PENDING_COMPLETION {
		@Override
		void init() {
			validNextStatuses = EnumSet.of(PENDING_FAILURE, COMPLETED, FAILED);
			initialized = true;
		}
		
		@Override
		public boolean isPending() { return true; }
	},

	/** The ExecutionBlock terminated in failure to complete.  The SchedulingBlock
	 * may be rescheduled at a later time with a different ExecutionBlock, but
	 * this instance will not change from this status. */
	FAILED,
	
	/** The Execution of the script completed successfully.  The SchedulingBlock
	 * may be rescheduled at a later time.  The ExecutionBlock will not change
	 * from this status. */
	COMPLETED;
	
	boolean initialized = false;
	EnumSet<ExecutionStatus> validNextStatuses;
	
	/**
	 * This is the default for FAILED and COMPLETED: no next status, which is what makes them
	 * final.
	 */
	void init() {
		validNextStatuses = EnumSet.noneOf(ExecutionStatus.class);
		initialized = true;
	}
	
	/** True if this is a final state for an ExecutionBlock. */
	public boolean isFinal() {
		if (! initialized) init();
		// A status is final exactly when it has no valid next status, which is true only for
		// FAILED and COMPLETED.
		return (validNextStatuses.size() == 0);
	}
	
	public boolean isPending() { return false; }
	
	/** Returns a non-null Set of the legal transitions available.  The returned instance
	 * is a fresh copy.
	 * 
	 * @return 0 or more "next" and valid statuses
	 */
	public EnumSet<ExecutionStatus> validNextStatuses() {
		if (! initialized) init();
		// Returned as a copy so callers cannot alter the transition table.
		return validNextStatuses.clone();
	}
	
	/** Returns a human-friendly String representation of this ExecutionStatus instance.
	 * This is not the same as the enum-style naming of the values.
	 * 
	 * @return a friendlier String name for this status
	 */
	public String toString() {
		// Gives the friendly name, not name(), so parse it with fromString rather than valueOf.
		return EnumerationUtility.getSharedInstance().enumToString(this);
	}
	
	/** Returns an ExecutionStatus enum based on the text.
	 * 
	 * @param text non-null String name
	 * @return an ExecutionStatus instance
	 */
	public static ExecutionStatus fromString(String text) {
		return EnumerationUtility.getSharedInstance().enumFromString(ExecutionStatus.class, text);
	}
}
