package edu.lorvero.sss.model.resource;

/**
 * Visits the subbands of a correlator configuration until it is done.
 */
public interface CorrelatorSubbandVisitor {

    public void visit(CorrelatorSubband subband);

    /** Checked before each visit; true stops the tour. */
    public boolean isDone();
}
