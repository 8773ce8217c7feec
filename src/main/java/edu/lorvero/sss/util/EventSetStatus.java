/*
 * Rolls several component statuses up into one set status, from either EventStatus values (each
 * mapped through toEventSetStatus) or other EventSetStatus values. Both createFrom methods apply
 * their rules in the same order: empty input, then a lone distinct status, then any IN_PROGRESS,
 * then a split into final and non-final statuses using each value's isFinal. Text conversion in
 * both directions goes through the shared EnumerationUtility.
 */
package edu.lorvero.sss.util;

import java.util.EnumSet;

public enum EventSetStatus {
    
    NOT_READY_TO_BE_SCHEDULED(false),
    NOT_YET_SCHEDULED(false),
    SCHEDULED_BUT_NOT_STARTED(false),
    IN_PROGRESS(false),
    UNDER_WAY(false),
    COMPLETED(true),
    ON_HOLD(false),
    CANCELED(true);
    
    /**
     * True only for COMPLETED and CANCELED; the aggregation below treats these as finished
     * components.
     */
    private boolean isFinal;
    
    private EventSetStatus(boolean isFinal) {
        this.isFinal = isFinal;
    }
    
    public boolean isFinal() {
        return isFinal;
    }
    
    public static EventSetStatus createFrom(EventStatus... componentStatuses) {
        EventSetStatus answer = null;
        // A null or empty varargs call counts as nothing ready yet.
        if (componentStatuses == null || (componentStatuses.length == 0)) {
            answer = NOT_READY_TO_BE_SCHEDULED;
        } else {
            if (componentStatuses.length == 1) {
                answer = componentStatuses[0].toEventSetStatus();
            } else {
                // The first element is passed again inside the array, which does no harm because
                // the set drops duplicates; so {COMPLETED, COMPLETED} has size 1 and maps like a
                // single status.
                EnumSet<EventStatus> statuses = EnumSet.of(componentStatuses[0], componentStatuses);
                if (statuses.size() == 1) {
                    answer = statuses.iterator().next().toEventSetStatus();
                } else {
                    // Any component in progress makes the whole set in progress, ahead of every
                    // later rule.
                    if (statuses.contains(EventStatus.IN_PROGRESS))
                        answer = IN_PROGRESS;
                    else {
                        EnumSet<EventStatus> finalStatuses = EnumSet.noneOf(EventStatus.class);
                        EnumSet<EventStatus> nonFinalStatuses = EnumSet.noneOf(EventStatus.class);
                        for (EventStatus eventStatus : statuses) {
                            if (eventStatus.isFinal())
                                finalStatuses.add(eventStatus);
                            else
                                nonFinalStatuses.add(eventStatus);
                        }
                        // With both finished and unfinished components, a single distinct
                        // unfinished status decides the result through its mapping, while two or
                        // more give UNDER_WAY; if every component is finished, one COMPLETED is
                        // enough for COMPLETED.
                        if (!finalStatuses.isEmpty()) {
                            if (!nonFinalStatuses.isEmpty()) {
                                answer = (nonFinalStatuses.size() == 1)
                                    ? nonFinalStatuses.iterator().next().toEventSetStatus()
                                    : UNDER_WAY;
                            } else
                                answer = (finalStatuses.contains(EventStatus.COMPLETED)) ? COMPLETED : CANCELED;
                        } else {
                            // When only unfinished components remain, SCHEDULED_BUT_NOT_STARTED
                            // outranks NOT_YET_SCHEDULED, and a set holding neither reaches the
                            // exception.
                            if (nonFinalStatuses.contains(EventStatus.SCHEDULED_BUT_NOT_STARTED))
                                answer = SCHEDULED_BUT_NOT_STARTED;
                            else if (nonFinalStatuses.contains(EventStatus.NOT_YET_SCHEDULED))
                                answer = NOT_YET_SCHEDULED;
                            else
                                throw new RuntimeException("Logic error: not able to handle this set of non-final statuses: "
                                        + nonFinalStatuses);
                        }
                    }

                }
            }
        }
        return answer;
    }
    
    public static EventSetStatus createFrom(EventSetStatus... componentStatuses) {
        EventSetStatus answer = null;
        if (componentStatuses == null || (componentStatuses.length == 0)) {
            answer = NOT_READY_TO_BE_SCHEDULED;
        } else {
            if (componentStatuses.length == 1) {
                // A single status is returned as is, with no mapping.
                answer = componentStatuses[0];
            } else {
                EnumSet<EventSetStatus> statuses = EnumSet.of(componentStatuses[0], componentStatuses);
                if (statuses.size() == 1) {
                    answer = statuses.iterator().next();
                } else {
                    if (statuses.contains(IN_PROGRESS))
                        answer = IN_PROGRESS;
                    else {
                        EnumSet<EventSetStatus> finalStatuses = EnumSet.noneOf(EventSetStatus.class);
                        EnumSet<EventSetStatus> nonFinalStatuses = EnumSet.noneOf(EventSetStatus.class);
                        // Iterating the raw array rather than the set only repeats adds; each
                        // EnumSet still holds a status once.
                        for (EventSetStatus setStatus : componentStatuses) {
                            if (setStatus.isFinal())
                                finalStatuses.add(setStatus);
                            else
                                nonFinalStatuses.add(setStatus);
                        }
                        // For example, {COMPLETED, ON_HOLD} gives ON_HOLD, {CANCELED, ON_HOLD,
                        // NOT_YET_SCHEDULED} gives UNDER_WAY, and {COMPLETED, CANCELED} gives
                        // COMPLETED.
                        if (!finalStatuses.isEmpty()) {
                            if (!nonFinalStatuses.isEmpty()) {
                                answer = (nonFinalStatuses.size() == 1)
                                    ? nonFinalStatuses.iterator().next()
                                    : UNDER_WAY;
                            } else
                                answer = (finalStatuses.contains(COMPLETED)) ? COMPLETED : CANCELED;
                        } else {
                            // For example, {NOT_YET_SCHEDULED, UNDER_WAY} gives UNDER_WAY, and
                            // {ON_HOLD, NOT_READY_TO_BE_SCHEDULED} gives NOT_READY_TO_BE_SCHEDULED.
                            if (nonFinalStatuses.contains(UNDER_WAY))
                                answer = UNDER_WAY;
                            else if (nonFinalStatuses.contains(SCHEDULED_BUT_NOT_STARTED))
                                answer = SCHEDULED_BUT_NOT_STARTED;
                            else if (nonFinalStatuses.contains(NOT_YET_SCHEDULED))
                                answer = NOT_YET_SCHEDULED;
                            else if (nonFinalStatuses.contains(NOT_READY_TO_BE_SCHEDULED))
                                answer = NOT_READY_TO_BE_SCHEDULED;
                            else
                                throw new RuntimeException("Logic error: not able to handle this set of non-final statuses: "
                                        + nonFinalStatuses);
                        }
                    }

                }
            }
        }
        return answer;
    }
    
    /**
     * Both this and fromString defer to EnumerationUtility, so the text form is defined there, not
     * by Enum's default toString.
     */
    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }
    
    public static EventSetStatus fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(EventSetStatus.class, text);
    }
    
}
