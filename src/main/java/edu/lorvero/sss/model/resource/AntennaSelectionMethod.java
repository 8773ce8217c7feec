package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The ways of picking the antennas for an observation.
 */
public enum AntennaSelectionMethod {
    ALL,
    LIST,
    MINIMUM_NUMBER,
    MINIMUM_NUMBER_SHORTEST_BASELINES,
    MINIMUM_NUMBER_LONGEST_BASELINES,
    MINIMUM_NUMBER_EVEN_DISTRIBUTION;

    public boolean requiresMinimumNumberSpecification() {
        return name().startsWith(MINIMUM_NUMBER.name());
    }

    /** Only LIST takes antennas picked by the user. */
    public boolean requiresManualIdentification() {
        return this == LIST;
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static AntennaSelectionMethod fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(AntennaSelectionMethod.class, text);
    }
}
