package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.model.project.SchedulingBlock;

/**
 * Told when elements are added to or removed from a {@link ScanLoop}.
 */
public interface ScanLoopListener {
    void elementAdded(SchedulingBlock parent, ScanLoop parentLoop, ScanLoopElement newElement, int idx);

    void elementRemoved(SchedulingBlock parent, ScanLoop parentLoop, ScanLoopElement formerElement, int idx);
}
