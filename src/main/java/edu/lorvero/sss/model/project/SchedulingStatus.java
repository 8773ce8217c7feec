package edu.lorvero.sss.model.project;

import edu.lorvero.sss.util.EnumerationUtility;

import java.util.EnumSet;

/**
 * Defines the set of states associated with a scheduling block.
 */
public enum SchedulingStatus {
    /**
     * The allowed transitions are built lazily in init, not in constructors. While an enum
     * constant is being constructed, later constants such as EXPIRED are still null, so EnumSet.of
     * would fail there.
     */
    NOT_SUBMITTED {
        @Override
        void init() {
            validNextStatuses = EnumSet.of(SUBMITTED, EXPIRED);
            initialized = true;
        }
    },
    SUBMITTED {
        @Override
        void init() {
            validNextStatuses = EnumSet.of(APPROVED, NOT_SUBMITTED, EXPIRED);
            initialized = true;
        }
    },
    APPROVED {
        @Override
        void init() {
            validNextStatuses = EnumSet.of(SCHEDULABLE, NOT_SUBMITTED, EXPIRED);
            initialized = true;
        }
    },
    SCHEDULABLE {
        @Override
        void init() {
            validNextStatuses = EnumSet.of(COMPLETED, NOT_SUBMITTED, EXPIRED, ON_HOLD);
            initialized = true;
        }
    },
    ON_HOLD {
        @Override
        void init() {
            validNextStatuses = EnumSet.of(SCHEDULABLE, EXPIRED);
            initialized = true;
        }
    },
    /**
     * COMPLETED and EXPIRED use the base init, so they get an empty successor set and count as
     * final.
     */
    COMPLETED,
    EXPIRED;

    /**
     * The lazy state is unsynchronized. Concurrent first calls may both run init, which only
     * rebuilds the same set.
     */
    boolean                      initialized       = false;
    EnumSet<SchedulingStatus>    validNextStatuses;
    
    // Lazily sets the allowed transitions; final states have none.
    void init() {
        validNextStatuses = EnumSet.noneOf(SchedulingStatus.class);
        initialized = true;
    }
    
    public boolean isFinal() {
        if (!initialized) {
            init();
        }

        // A status is final exactly when it has no allowed successors.
        return (validNextStatuses.size() == 0);
    }
    
    public EnumSet<SchedulingStatus> validNextStatuses() {
        if (!initialized) {
            init();
        }
        
        // The returned set is a clone, so callers cannot change the shared transition table.
        return validNextStatuses.clone();
    }

    /**
     * Returns a user friendly string representation of this enumerated value.
     * The returned value is created by replacing underscores with blanks 
     * and using title case for all words.
     * 
     * @return the value as a string
     */
    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }
    
    /**
     * Gets the SchedulingStatus representation of the string.
     * See enumFromString in EnumerationUtility for details on how
     * the string parameter is processed.
     * @see edu.lorvero.sss.util.EnumerationUtility#enumFromString(Class, String) 
     * 
     * @param text the name of the SchedulingStatus
     * @return the corresponding SchedulingStatus value or
     *     null if a there is no match 
     */
    public static SchedulingStatus fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(SchedulingStatus.class, text);
    }
}
