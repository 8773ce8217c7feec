package edu.lorvero.sss.model.resource;

import java.util.Set;

/**
 * A source of the antennas that may be selected for observing.
 */
public interface AntennaProvider {

    public Set<Antenna> getAvailableAntennas();
}
