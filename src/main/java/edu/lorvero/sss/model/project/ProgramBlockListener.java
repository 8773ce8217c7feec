package edu.lorvero.sss.model.project;

/**
 * Told when scheduling blocks are added to or removed from a {@link ProgramBlock}.
 */
public interface ProgramBlockListener {

    public void schedulingBlockAdded(ProgramBlock progBlock, SchedulingBlock newSb, int idx);

    /**
     * @param idx the position the scheduling block held before it was removed
     */
    public void schedulingBlockRemoved(ProgramBlock progBlock, SchedulingBlock formerSb, int idx);
}
