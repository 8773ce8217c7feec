package edu.lorvero.sss.model.project.scan;

/**
 * Visits the scans and loops of a scan loop tree; see {@link ScanLoopElement#host}.
 */
public interface ScanLoopElementVisitor {
    void visit(Scan scan);

    void visit(ScanLoop loop);

    /** Once true, the walk stops. */
    boolean isDone();
}
