package edu.lorvero.sss.model.project;

/**
 * Class for conveniently implementing {@link ScheduleIteratorListener} that no-ops.
 * Derived classes can thus define what they want to do in a more readable fashion
 * than if they must define all interface methods.
 */
public abstract class ScheduleIteratorListenerAdapter<S extends ScheduleIteratorState> implements
        ScheduleIteratorListener<S>
{
    public void beforeIterating(S iteratorState) throws ScheduleIteratorException
    {
    }

    public void afterIterating(S iteratorState) throws ScheduleIteratorException
    {
    }

    public void beforeScanLoop(S iteratorState) throws ScheduleIteratorException
    {
    }

    public void afterScanLoop(S iteratorState) throws ScheduleIteratorException
    {
    }

    public void beforeScanLoopIteration(S iteratorState) throws ScheduleIteratorException
    {
    }

    public void afterScanLoopIteration(S iteratorState) throws ScheduleIteratorException
    {
    }

    public void beforeBracketedElement(S iterationState) throws ScheduleIteratorException
    {
    }

    public void afterBracketedElement(S iterationState) throws ScheduleIteratorException
    {
    }

    public void beforeScan(S iteratorState) throws ScheduleIteratorException
    {
    }

    /**
     * processScan has no body here, so a concrete subclass must implement it. The other callbacks
     * can be left as they are, and they then do nothing.
     */
    public void afterScan(S iteratorState) throws ScheduleIteratorException
    {
    }
}
