package edu.lorvero.sss.model.project;

/**
 * Can have listeners attached to it such that the listener is notified of
 * schedule iterator events.
 *
 */
public interface HasScheduleIteratorListeners<S extends ScheduleIteratorState> {

    /**
     * Add a listener.
     *
     * @param listener ScheduleIteratorListener
     */
    void addListener(ScheduleIteratorListener<S> listener);

    /**
     * See if the listener has already been attached.
     *
     * @param listener ScheduleIteratorListener
     * @return boolean true if listener already attached.
     */
    boolean hasListener(ScheduleIteratorListener<S> listener);

    /**
     * Remove the listener.
     *
     * @param listener ScheduleIteratorListener
     */
    void removeListener(ScheduleIteratorListener<S> listener);

    /**
     * Remove all listeners--typically used in owning object's reset method.
     */
    void removeAllListeners();
}
