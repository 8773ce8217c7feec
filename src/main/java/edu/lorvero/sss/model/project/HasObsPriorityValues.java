package edu.lorvero.sss.model.project;

import java.util.Map;

/**
 * Implemented by the levels of a project (project, program block, scheduling block) that hold
 * observation priority values.  A type present in the map counts as set.
 */
public interface HasObsPriorityValues {

    /** The values set on this object itself. */
    public Map<ObservationPriorityType, Double> getObsPriorityValues();

    /** The values of the enclosing levels, overridden by the values set on this object. */
    public Map<ObservationPriorityType, Double> getMergedObsPriorityValues();
}
