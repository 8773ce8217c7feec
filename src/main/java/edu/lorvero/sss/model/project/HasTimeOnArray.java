package edu.lorvero.sss.model.project;

import edu.lorvero.sss.measure.TimeDuration;

/**
 * Implemented by entities that serve as a 'time dispersal' point,
 * whereby a pot of time is given to its dependent entities.  Providing
 * accessors for the total time given to dependent entities can then
 * serve as an aggregation until such time as more granular
 * representation is required.
 */
public interface HasTimeOnArray {

    /**
     * Get the total amount of time used by the implementing class.
     *
     * @return TimeDuration
     */
    public TimeDuration getTimeUsedTotal();

    /**
     * Get the amount of time that was used to successfully complete
     * observations.
     *
     * @return TimeDuration
     */
    public TimeDuration getTimeUsedOnSuccesses();

    /**
     * Get the amount of time that was used to complete observations
     * that were never completed successfully.
     *
     * @return TimeDuration
     */
    public TimeDuration getTimeUsedOnFailures();
}
