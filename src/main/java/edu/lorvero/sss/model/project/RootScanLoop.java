package edu.lorvero.sss.model.project;

import edu.lorvero.sss.model.project.scan.ScanLoop;

/**
 * The outermost scan loop of a normal scheduling block. It belongs to that block and may not be
 * nested in another loop.
 */
public class RootScanLoop extends ScanLoop {

    private NormalSchedBlock schedBlock;

    RootScanLoop() {
    }

    RootScanLoop(NormalSchedBlock owner) {
        schedBlock = owner;
    }

    void simplySetSchedBlock(NormalSchedBlock owner) {
        schedBlock = owner;
    }

    @Override
    public NormalSchedBlock getSchedulingBlock() {
        return schedBlock;
    }

    @Override
    public boolean isRootLoop() {
        return true;
    }

    /**
     * @return a deep copy of this loop that belongs to the given block.
     */
    RootScanLoop cloneFor(NormalSchedBlock newOwner) {
        RootScanLoop clone = (RootScanLoop) clone();
        clone.schedBlock = newOwner;
        return clone;
    }
}
