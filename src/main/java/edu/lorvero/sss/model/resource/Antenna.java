package edu.lorvero.sss.model.resource;

/**
 * An antenna, known by its own id and by the id of the pad it stands on.
 */
public interface Antenna {

    public String getId();

    public String getPadId();
}
