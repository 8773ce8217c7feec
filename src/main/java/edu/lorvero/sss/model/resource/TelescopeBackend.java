package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.util.Identifiable;

/**
 * The part of a resource that processes the signals of its antenna electronics, e.g. a
 * correlator.
 */
public interface TelescopeBackend extends Identifiable, Cloneable {

    public CorrelatorName getName();

    public BackendType getType();

    public void setSignalSource(AntennaElectronics newSource);

    public AntennaElectronics getSignalSource();

    /** Sets this backend up for the given science requirements. */
    public void configureFrom(ResourceSpecification scienceView);

    /** Lets this backend finish its setup after it was read from XML. */
    public void notifyCreatedFromXml();

    public void clearId();

    /** A copy with no id; the caller gives it its signal source. */
    public TelescopeBackend cloneBackend();
}
