/*
 * Relays each iterator callback first to an overridable do-hook and then, unless notification has
 * been switched off, to every registered listener in the order they were added. The public
 * callbacks are final, so a subclass changes behaviour only through the package-private do-methods
 * and the stop/resume switch. That switch is state shared by all eleven callbacks: once
 * stopTalkingToListeners runs, every later callback skips the listeners until
 * resumeTalkingToListeners is called, because nothing in this class resets it.
 */
package edu.lorvero.sss.model.project;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which assumes the responsibility for managing a list of
 * {@link ScheduleIteratorListener} objects.
 * <p>
 * For each callback to interested objects, it will first call a corresponding
 * <code>do...</code> method ("<code>do<i>CallbackName</i>;</code>") for objects of a derived class
 * and then call that <code>Callback</code> for each of its managed listeners. The callback
 * methods themselves are final; a derived class can suppress the subsequent listener
 * notifications only by calling {@link #stopTalkingToListeners()}.
 */
public abstract class ScheduleIteratorListenerGuardian<S extends ScheduleIteratorState> implements
        ScheduleIteratorListener<S>
{
    // Fields follow:

    private List<ScheduleIteratorListener<S>> listeners = new ArrayList<ScheduleIteratorListener<S>>();
    /**
     * Starts true so listeners hear from the very first callback. It is read after the do-hook
     * runs, so a hook can silence the listeners for that same callback and for every one after it.
     */
    private boolean soFarSoGood = true;

    // Methods follow:

    public void addListener(ScheduleIteratorListener<S> newListener)
    {
        // A null is ignored, so the relay loops never call through a null reference. Duplicates
        // are not checked, so a listener added twice is notified twice per callback.
        if (newListener != null) {
            listeners.add(newListener);
        }
    }

    /**
     * Matches by equals on each element, as List.contains does.
     */
    public boolean hasListener(ScheduleIteratorListener<S> potentialListener)
    {
        return listeners.contains(potentialListener);
    }

    /**
     * List.remove drops only the first matching entry, so a listener added twice stays registered
     * once. An unknown or null argument leaves the list unchanged.
     */
    public void removeListener(ScheduleIteratorListener<S> oldListener)
    {
        listeners.remove(oldListener);
    }

    public void removeAllListeners()
    {
        listeners.clear();
    }

    /**
     * Takes effect at the next callback, which reads the flag right after its do-hook.
     */
    protected void resumeTalkingToListeners()
    {
        soFarSoGood = true;
    }

    protected void stopTalkingToListeners()
    {
        soFarSoGood = false;
    }

    protected boolean stillTalkingToListeners()
    {
        return soFarSoGood;
    }

    //
    // Before/after all iteration.
    //

    void doBeforeIterating(S iteratorState) throws ScheduleIteratorException
    {
    }

    /**
     * Each do-method is an empty hook with package access, so only subclasses in this package can
     * override it. It runs before the listeners, and an exception it throws skips them entirely
     * for that callback.
     */
    void doAfterIterating(S iteratorState) throws ScheduleIteratorException
    {
    }

    //
    // Before/after all scan loop iteration.
    //

    void doBeforeScanLoop(S iteratorState) throws ScheduleIteratorException
    {
    }

    void doAfterScanLoop(S iteratorState) throws ScheduleIteratorException
    {
    }

    //
    // Before/after each scan loop iteration.
    //
    void doBeforeScanLoopIteration(S iteratorState) throws ScheduleIteratorException
    {
    }

    void doAfterScanLoopIteration(S iteratorState) throws ScheduleIteratorException
    {
    }

    //
    // Before/after each nested element.
    //
    void doBeforeBracketedElement(S iteratorState) throws ScheduleIteratorException
    {
    }

    void doAfterBracketedElement(S iteratorState) throws ScheduleIteratorException
    {
    }

    //
    // Callbacks before/processing/after each scan.
    //
    void doBeforeScan(S iteratorState) throws ScheduleIteratorException
    {
    }

    void doProcessScan(S iteratorState) throws ScheduleIteratorException
    {
    }

    void doAfterScan(S iteratorState) throws ScheduleIteratorException
    {
    }

    //
    // Before/after all iteration.
    //

    public final void beforeIterating(S iteratorState) throws ScheduleIteratorException
    {
        // The hook runs first so a subclass sees the state before any listener does and can call
        // stopTalkingToListeners to keep them out of this call.
        doBeforeIterating(iteratorState);
        if (soFarSoGood) {
            // Listeners must not be added or removed from inside a callback, because this for-each
            // over an ArrayList would then throw ConcurrentModificationException. An exception
            // from one listener propagates at once and the remaining listeners are not called.
            for (ScheduleIteratorListener<S> listener : listeners) {
                listener.beforeIterating(iteratorState);
            }
        }
    }

    public final void afterIterating(S iteratorState) throws ScheduleIteratorException
    {
        doAfterIterating(iteratorState);
        if (soFarSoGood) {
            for (ScheduleIteratorListener<S> listener : listeners) {
                listener.afterIterating(iteratorState);
            }
        }
    }

    //
    // Before/after all scan loop iteration.
    //

    public final void beforeScanLoop(S iteratorState) throws ScheduleIteratorException
    {
        doBeforeScanLoop(iteratorState);
        if (soFarSoGood) {
            for (ScheduleIteratorListener<S> listener : listeners) {
                listener.beforeScanLoop(iteratorState);
            }
        }
    }

    public final void afterScanLoop(S iteratorState) throws ScheduleIteratorException
    {
        doAfterScanLoop(iteratorState);
        if (soFarSoGood) {
            for (ScheduleIteratorListener<S> listener : listeners) {
                listener.afterScanLoop(iteratorState);
            }
        }
    }

    //
    // Before/after each scan loop iteration.
    //
    public final void beforeScanLoopIteration(S iteratorState) throws ScheduleIteratorException
    {
        doBeforeScanLoopIteration(iteratorState);
        if (soFarSoGood) {
            for (ScheduleIteratorListener<S> listener : listeners) {
                listener.beforeScanLoopIteration(iteratorState);
            }
        }
    }

    public final void afterScanLoopIteration(S iteratorState) throws ScheduleIteratorException
    {
        doAfterScanLoopIteration(iteratorState);
        if (soFarSoGood) {
            for (ScheduleIteratorListener<S> listener : listeners) {
                listener.afterScanLoopIteration(iteratorState);
            }
        }
    }

    //
    // Before/after each nested element.
    //
    public final void beforeBracketedElement(S iteratorState) throws ScheduleIteratorException
    {
        doBeforeBracketedElement(iteratorState);
        if (soFarSoGood) {
            for (ScheduleIteratorListener<S> listener : listeners) {
                listener.beforeBracketedElement(iteratorState);
            }
        }
    }

    public final void afterBracketedElement(S iteratorState) throws ScheduleIteratorException
    {
        doAfterBracketedElement(iteratorState);
        if (soFarSoGood) {
            for (ScheduleIteratorListener<S> listener : listeners) {
                listener.afterBracketedElement(iteratorState);
            }
        }
    }

    //
    // Callbacks before/processing/after each scan.
    //
    public final void beforeScan(S iteratorState) throws ScheduleIteratorException
    {
        doBeforeScan(iteratorState);
        if (soFarSoGood) {
            for (ScheduleIteratorListener<S> listener : listeners) {
                listener.beforeScan(iteratorState);
            }
        }
    }

    public final void processScan(S iteratorState) throws ScheduleIteratorException
    {
        doProcessScan(iteratorState);
        if (soFarSoGood) {
            for (ScheduleIteratorListener<S> listener : listeners) {
                listener.processScan(iteratorState);
            }
        }
    }

    public final void afterScan(S iteratorState) throws ScheduleIteratorException
    {
        doAfterScan(iteratorState);
        if (soFarSoGood) {
            for (ScheduleIteratorListener<S> listener : listeners) {
                listener.afterScan(iteratorState);
            }
        }
    }
}
