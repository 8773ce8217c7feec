package edu.lorvero.sss.util;

/**
 * The status of a single event. {@link EventSetStatus} merges several into one.
 */
public enum EventStatus
{
    NOT_YET_SCHEDULED(false),
    SCHEDULED_BUT_NOT_STARTED(false),
    IN_PROGRESS(false),
    COMPLETED(true),
    CANCELED(true);

    private boolean isFinal;

    private EventStatus(boolean isFinal)
    {
        this.isFinal = isFinal;
    }

    public boolean isFinal()
    {
        return isFinal;
    }

    /** The set status of a set holding only events of this status. */
    public EventSetStatus toEventSetStatus()
    {
        return EventSetStatus.valueOf(name());
    }

    @Override
    public String toString()
    {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static EventStatus fromString(String text)
    {
        return EnumerationUtility.getSharedInstance().enumFromString(EventStatus.class, text);
    }
}
