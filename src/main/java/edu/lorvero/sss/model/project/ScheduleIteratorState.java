/*
 * Holds the mutable cursor of one pass over a scheduling block: the stack of open scan loops with
 * their iteration counts, the current and previous scan, and the source entry, resource and
 * receiver band, each with a flag saying whether it changed at the latest scan. The
 * package-private final mutators must run in the order the stacks need: initialize, then nested
 * startLoop, startLoopIteration, startScan and endLoop calls, then endIteration and finish. Each
 * mutator except finish ends with an empty protected on-hook that a subclass can override to
 * derive extra data. Listeners read the results through the getters, and clientMap lets them keep
 * their own data for one pass.
 */
package edu.lorvero.sss.model.project;

import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanLoop;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceCatalogEntry;
import edu.lorvero.sss.util.ObjectUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The state of an iteration over a scheduling block.
 */
public class ScheduleIteratorState
{
    // Fields follow:

    private SchedulingBlock schedulingBlock;
    /**
     * The same object as schedulingBlock, cast, when the block is normal; null otherwise.
     */
    private NormalSchedBlock normalSchedBlock;
    private boolean sbIsNormal;

    /**
     * Kept in step with scanLoopIterStack: every push or pop on one is matched on the other, so
     * index i of the iteration stack counts the passes of the loop at index i. The bottom entry is
     * the block's top-level loop.
     */
    private Stack<ScanLoop> scanLoopStack;
    private Stack<Integer> scanLoopIterStack;
    private ScanLoop mostRecentlyCompletedLoop;

    private Scan previousScan;
    private Scan currentScan;

    /**
     * The previous source, resource and receiver fields hold the last differing value, not the
     * value at the previous scan: they shift only when the current value changes, whereas
     * previousScan shifts on every scan.
     */
    private SourceCatalogEntry previousSrcCatEntry;
    private SourceCatalogEntry currentSrcCatEntry;

    private Resource previousResource;
    private Resource currentResource;

    private ReceiverBand previousReceiver;
    private ReceiverBand currentReceiver;

    private boolean haveDiffSrcCatEntry;
    private boolean haveDiffResource;
    private boolean haveDiffReceiver;

    /**
     * Zero before the first scan and one-based afterwards; numberOfScans is -1 for a block that is
     * not normal.
     */
    private int scanNumber;
    private int numberOfScans;

    /**
     * Boxed so that a null iterEnd can mean the pass has not been finished yet.
     */
    private Long iterBegin;
    private Long iterEnd;

    private Map<Object, Object> clientMap;

    // Methods follow:

    public ScheduleIteratorState makeShallowCopy()
    {
        ScheduleIteratorState copy = new ScheduleIteratorState();

        copy.schedulingBlock = this.schedulingBlock;
        copy.normalSchedBlock = this.normalSchedBlock;
        copy.sbIsNormal = this.sbIsNormal;

        copy.mostRecentlyCompletedLoop = this.mostRecentlyCompletedLoop;
        copy.previousScan = this.previousScan;
        copy.currentScan = this.currentScan;

        copy.scanNumber = this.scanNumber;
        copy.numberOfScans = this.numberOfScans;

        copy.previousSrcCatEntry = this.previousSrcCatEntry;
        copy.currentSrcCatEntry = this.currentSrcCatEntry;
        copy.haveDiffSrcCatEntry = this.haveDiffSrcCatEntry;

        copy.previousResource = this.previousResource;
        copy.currentResource = this.currentResource;
        copy.haveDiffResource = this.haveDiffResource;

        copy.previousReceiver = this.previousReceiver;
        copy.currentReceiver = this.currentReceiver;
        copy.haveDiffReceiver = this.haveDiffReceiver;

        // Loops, scans, resources and receivers are shared with the original, but the two stacks
        // and the client map get fresh containers, so pushes, pops or puts on the copy leave this
        // state untouched. It needs initialize to have run, since addAll and the HashMap
        // constructor fail on null containers.
        copy.scanLoopStack = new Stack<ScanLoop>();
        copy.scanLoopStack.addAll(this.scanLoopStack);
        copy.scanLoopIterStack = new Stack<Integer>();
        copy.scanLoopIterStack.addAll(this.scanLoopIterStack);
        copy.clientMap = new HashMap<Object, Object>(this.clientMap);

        copy.iterBegin = this.iterBegin;
        copy.iterEnd = this.iterEnd;

        return copy;
    }

    final void initialize(SchedulingBlock target)
    {
        this.iterBegin = System.currentTimeMillis();
        this.iterEnd = null;
        this.sbIsNormal = target.isNormal();
        this.schedulingBlock = target;
        this.normalSchedBlock = this.sbIsNormal ? (NormalSchedBlock) target : null;
        this.mostRecentlyCompletedLoop = null;
        this.scanLoopStack = new Stack<ScanLoop>();
        this.scanLoopIterStack = new Stack<Integer>();
        this.clientMap = new HashMap<Object, Object>();
        // The top-level loop is pushed directly with count 1 rather than through startLoop, so it
        // is already in its first pass and gets no onStartLoop call. endIteration later pops it
        // through endLoop.
        if (this.sbIsNormal) {
            this.scanLoopStack.push(this.normalSchedBlock.getScanLoop());
            this.scanLoopIterStack.push(1);
        }
        this.currentScan = null;
        this.previousScan = null;
        this.currentSrcCatEntry = null;
        this.previousSrcCatEntry = null;
        this.currentResource = null;
        this.previousResource = null;
        this.currentReceiver = null;
        this.previousReceiver = null;
        this.haveDiffSrcCatEntry = false;
        this.haveDiffResource = false;
        this.haveDiffReceiver = false;
        this.scanNumber = 0;
        // Because scanNumber never becomes negative, isOnLastScan is always false for a block that
        // is not normal.
        this.numberOfScans = this.sbIsNormal ? this.normalSchedBlock.getScanCount() : -1;
        // Runs after every field has been reset, so an override sees a clean state.
        onInit();
    }

    final void endIteration()
    {
        // Clearing the flags means nothing reads as changed once the last scan is over.
        haveDiffSrcCatEntry = false;
        haveDiffResource = false;
        haveDiffReceiver = false;
        // Pops the top-level loop pushed by initialize, which leaves both stacks empty and records
        // that loop as the most recently completed one. getCurrentLoop and
        // getCurrentScanLoopIteration then throw EmptyStackException.
        if (sbIsNormal) {
            endLoop(normalSchedBlock.getScanLoop());
        }
        onEndIteration();
    }

    final void finish()
    {
        this.iterEnd = System.currentTimeMillis();
    }

    final void startLoop(ScanLoop newCurrentLoop)
    {
        scanLoopStack.push(newCurrentLoop);
        // Starts at 0 so that the first startLoopIteration makes the count 1.
        scanLoopIterStack.push(0);
        onStartLoop(newCurrentLoop);
    }

    final void startLoopIteration()
    {
        // Replaces the innermost count with one more, so 2 becomes 3. The stack must be non-empty,
        // so for a block that is not normal this throws until startLoop has run.
        scanLoopIterStack.push(scanLoopIterStack.pop() + 1);
        onStartLoopIteration();
    }

    final void endLoop(ScanLoop finishedLoop)
    {
        mostRecentlyCompletedLoop = finishedLoop;
        // Pops the innermost entry without comparing it with finishedLoop, so callers must end
        // loops in the reverse order of starting them.
        scanLoopStack.pop();
        scanLoopIterStack.pop();
        onEndLoop(finishedLoop);
    }

    final void startScan(Scan newScan)
    {
        previousScan = currentScan;
        currentScan = newScan;
        // The first scan becomes number 1.
        ++scanNumber;

        updateResourceAndReceiver(newScan);

        Source sourceOfNewScan = newScan.getSource();
        // When the source equals the current entry, both current and previous stay as they are and
        // the flag is false.
        haveDiffSrcCatEntry = !ObjectUtility.objectsAreEqual(sourceOfNewScan, currentSrcCatEntry);
        if (haveDiffSrcCatEntry) {
            previousSrcCatEntry = currentSrcCatEntry;
            currentSrcCatEntry = sourceOfNewScan;
        }

        onStartScan(newScan);
    }

    private void updateResourceAndReceiver(Scan newScan)
    {
        // A scan that uses the prior scan's resource keeps the current resource and receiver and
        // reports neither as changed.
        if (!newScan.getUseResourceOfPriorScan()) {
            Resource resourceOfNewScan = newScan.getResource();
            haveDiffResource = !ObjectUtility.objectsAreEqual(resourceOfNewScan, currentResource);
            if (haveDiffResource) {
                previousResource = currentResource;
                currentResource = resourceOfNewScan;
                // The receiver is re-read only when the resource changes: it is the first of the
                // resource's active receivers, or null when the new resource is null.
                ReceiverBand receiverOfNewScan = (resourceOfNewScan == null) ? null
                        : resourceOfNewScan.getAntennaElectronics().getActiveReceivers().first();
                haveDiffReceiver = !ObjectUtility.objectsAreEqual(receiverOfNewScan, currentReceiver);
                if (haveDiffReceiver) {
                    previousReceiver = currentReceiver;
                    currentReceiver = receiverOfNewScan;
                }
            }
            else {
                // An unchanged resource means the receiver is not re-read, so it cannot count as
                // changed.
                haveDiffReceiver = false;
            }
        }
        else {
            haveDiffResource = false;
            haveDiffReceiver = false;
        }
    }

    protected void onInit()
    {
    }

    protected void onStartLoop(ScanLoop newLoop)
    {
    }

    protected void onEndLoop(ScanLoop finishedLoop)
    {
    }

    protected void onStartLoopIteration()
    {
    }

    protected void onStartScan(Scan newScan)
    {
    }

    protected void onEndIteration()
    {
    }

    //
    // Get methods:
    //
    // These methods allow users of an instance
    // of this class to pull the data they need
    // at a given moment.
    //

    public SchedulingBlock getSchedulingBlock()
    {
        return this.schedulingBlock;
    }

    public NormalSchedBlock getNormalSchedBlock()
    {
        return this.normalSchedBlock;
    }

    public boolean hasNormalSchedBlock()
    {
        return this.sbIsNormal;
    }

    public ScanLoop getCurrentLoop()
    {
        // Throws EmptyStackException when no loop is open, as for a block that is not normal or
        // after endIteration.
        return scanLoopStack.peek();
    }

    public ScanLoop getMostRecentlyCompletedLoop()
    {
        return this.mostRecentlyCompletedLoop;
    }

    /**
     * Returns a new list with the outermost loop first. For example, on pass 3 of an inner loop
     * inside pass 2 of the top-level loop, this gives [top, inner] and getLoopPathIterations gives
     * [2, 3].
     */
    public List<ScanLoop> getLoopPath()
    {
        List<ScanLoop> path = new ArrayList<ScanLoop>();
        if (!scanLoopStack.isEmpty()) {
            path.addAll(scanLoopStack.subList(0, scanLoopStack.size()));
        }
        return path;
    }

    public List<Integer> getLoopPathIterations()
    {
        List<Integer> path = new ArrayList<Integer>();
        if (!scanLoopIterStack.isEmpty()) {
            path.addAll(scanLoopIterStack.subList(0, scanLoopIterStack.size()));
        }
        return path;
    }

    public Scan getPreviousScan()
    {
        return this.previousScan;
    }

    public Scan getCurrentScan()
    {
        return this.currentScan;
    }

    public boolean isOnLastScan()
    {
        // With 5 scans in total this is true only once startScan has run for the fifth time and
        // scanNumber is 5.
        return (this.getCurrentScanNumber() == this.getTotalScanCount());
    }

    public SourceCatalogEntry getPreviousSourceCatalogEntry()
    {
        return this.previousSrcCatEntry;
    }

    public SourceCatalogEntry getCurrentSourceCatalogEntry()
    {
        return this.currentSrcCatEntry;
    }

    public Source getPreviousSource(Date timestamp)
    {
        // The entry is resolved to a concrete Source at the given time each time this is called.
        return (this.previousSrcCatEntry == null) ? null : this.previousSrcCatEntry.get(timestamp);
    }

    public Source getCurrentSource(Date timestamp)
    {
        return (this.currentSrcCatEntry == null) ? null : this.currentSrcCatEntry.get(timestamp);
    }

    public Resource getPreviousResource()
    {
        return this.previousResource;
    }

    public Resource getCurrentResource()
    {
        return this.currentResource;
    }

    public ReceiverBand getPreviousReceiverBand()
    {
        return this.previousReceiver;
    }

    public ReceiverBand getCurrentReceiverBand()
    {
        return this.currentReceiver;
    }

    public boolean sourceCatalogEntryChanged()
    {
        return this.haveDiffSrcCatEntry;
    }

    public boolean resourceChanged()
    {
        return this.haveDiffResource;
    }

    public boolean receiverChanged()
    {
        return this.haveDiffReceiver;
    }

    public int getTotalScanCount()
    {
        return this.numberOfScans;
    }

    public int getCurrentScanNumber()
    {
        return this.scanNumber;
    }

    public int getCurrentScanLoopIteration()
    {
        return this.scanLoopIterStack.peek();
    }

    public Date getIterationBeginTime()
    {
        // Requires initialize to have run; before that iterBegin is null and unboxing it throws
        // NullPointerException.
        return new Date(this.iterBegin);
    }

    public boolean iterationIsFinished()
    {
        return (this.iterEnd != null);
    }

    public Date getIterationEndTime()
    {
        return (this.iterEnd == null) ? null : new Date(this.iterEnd);
    }

    public TimeDuration getIterationDuration()
    {
        // Stays null until finish has set the end time.
        TimeDuration td = null;
        if (this.iterationIsFinished()) {
            td = new TimeInterval(this.getIterationBeginTime(), this.getIterationEndTime())
                    .getDuration();
        }
        return td;
    }

    public Map<Object, Object> getClientMap()
    {
        // Returns the live map, so puts made by a caller are seen by every later reader of this
        // state.
        return this.clientMap;
    }
}
