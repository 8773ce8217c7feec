package edu.lorvero.sss.model.project;

/**
 * Used to get callbacks from a {@link ScheduleIterator} instance.
 */
public interface ScheduleIteratorListener<S extends ScheduleIteratorState>
{
    //
    // Before/after all iteration.
    //
    public void beforeIterating(S iteratorState) throws ScheduleIteratorException;
    /**
     * Runs once, after every scan loop and scan has had its callbacks.
     */
    public void afterIterating(S iteratorState) throws ScheduleIteratorException;

    //
    // Before/after all scan loop iteration.
    //
    public void beforeScanLoop(S iteratorState) throws ScheduleIteratorException;
    public void afterScanLoop(S iteratorState) throws ScheduleIteratorException;

    //
    // Before/after each scan loop iteration.
    //
    public void beforeScanLoopIteration(S iteratorState) throws ScheduleIteratorException;
    public void afterScanLoopIteration(S iteratorState) throws ScheduleIteratorException;

    //
    // Before/after each nested element.
    //
    public void beforeBracketedElement(S iteratorState) throws ScheduleIteratorException;
    public void afterBracketedElement(S iteratorState) throws ScheduleIteratorException;

    //
    // Callback before/processing/after each scan.
    //
    public void beforeScan(S iteratorState) throws ScheduleIteratorException;
    /**
     * Runs between beforeScan and afterScan for each scan. It is the one callback
     * ScheduleIteratorListenerAdapter gives no body, so every concrete listener must implement it.
     */
    public void processScan(S iteratorState) throws ScheduleIteratorException;
    public void afterScan(S iteratorState) throws ScheduleIteratorException;
}
