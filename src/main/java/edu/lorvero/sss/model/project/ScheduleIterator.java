package edu.lorvero.sss.model.project;

import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanLoop;
import edu.lorvero.sss.model.project.scan.ScanLoopElement;

import java.util.List;

/**
 * Walks the schedule of a scheduling block scan by scan, in the order the telescope runs it,
 * keeping the walk's state in an {@link ScheduleIteratorState} and calling back its
 * {@link ScheduleIteratorListener}s. The root loop has no loop callbacks of its own; every nested
 * loop gets beforeScanLoop, then beforeScanLoopIteration and afterScanLoopIteration around each
 * iteration, the bracketing callbacks around the extra run of its first element when it is
 * bracketed, and afterScanLoop. Each scan gets beforeScan, processScan and afterScan.
 */
public class ScheduleIterator<S extends ScheduleIteratorState> implements HasScheduleIteratorListeners<S> {

    /** The state of the current walk. */
    protected S state;

    private final ScheduleIteratorListenerGuardian<S> listeners = new ScheduleIteratorListenerGuardian<S>() { };

    public ScheduleIterator(ScheduleIteratorListener<S> firstListener, ScheduleIteratorListener<S>... nextListeners) {
        addListener(firstListener);
        for (ScheduleIteratorListener<S> listener : nextListeners) {
            addListener(listener);
        }
    }

    public ScheduleIterator() {
    }

    public void addListener(ScheduleIteratorListener<S> listener) {
        listeners.addListener(listener);
    }

    public boolean hasListener(ScheduleIteratorListener<S> listener) {
        return listeners.hasListener(listener);
    }

    public void removeListener(ScheduleIteratorListener<S> listener) {
        listeners.removeListener(listener);
    }

    public void removeAllListeners() {
        listeners.removeAllListeners();
    }

    /**
     * Walks the given block, filling the given state. A manual block has no scans, so its
     * listeners only hear beforeIterating and afterIterating.
     */
    public void go(SchedulingBlock sb, S iterState) throws ScheduleIteratorException {
        state = iterState;
        state.initialize(sb);
        beforeSchedBlockIterationAction();
        listeners.beforeIterating(state);
        if (state.hasNormalSchedBlock()) {
            iterateOver(state.getNormalSchedBlock().getScanLoop());
        }
        state.endIteration();
        listeners.afterIterating(state);
        state.finish();
    }

    // The root loop's first iteration is already counted by the state.
    private void iterateOver(ScanLoop loop) throws ScheduleIteratorException {
        boolean nested = !loop.isRootLoop();
        List<ScanLoopElement> elements = loop.getElements();
        for (int i = 0; i < loop.getIterationCount(); i++) {
            if (nested || i > 0) {
                state.startLoopIteration();
            }
            if (nested) {
                listeners.beforeScanLoopIteration(state);
            }
            for (ScanLoopElement element : elements) {
                iterateOver(element);
            }
            if (nested) {
                listeners.afterScanLoopIteration(state);
            }
        }
        if (loop.getBracketed() && !elements.isEmpty()) {
            if (nested) {
                listeners.beforeBracketedElement(state);
            }
            iterateOver(elements.get(0));
            if (nested) {
                listeners.afterBracketedElement(state);
            }
        }
    }

    private void iterateOver(ScanLoopElement element) throws ScheduleIteratorException {
        if (element.isLoop()) {
            ScanLoop loop = (ScanLoop) element;
            state.startLoop(loop);
            listeners.beforeScanLoop(state);
            iterateOver(loop);
            state.endLoop(loop);
            listeners.afterScanLoop(state);
        } else {
            state.startScan((Scan) element);
            beforeScanAction();
            listeners.beforeScan(state);
            listeners.processScan(state);
            listeners.afterScan(state);
        }
    }

    /**
     * Called once per walk, after the state is initialized and before the listeners hear
     * beforeIterating.
     */
    protected void beforeSchedBlockIterationAction() {
    }

    /**
     * Called for each scan after the state has started it and before the listeners hear
     * beforeScan.
     */
    protected void beforeScanAction() throws ScheduleIteratorException {
    }
}
