package edu.lorvero.sss.model.resource;

/**
 * Visits the correlation product groups of a correlator configuration until it is done.
 */
public interface CorrelationProductGroupVisitor {

    public void visit(CorrelationProductGroup productGroup);

    /** Checked before each visit; true stops the tour. */
    public boolean isDone();
}
