package edu.lorvero.sss.model.project;

/**
 * Told when program blocks are added to or removed from a {@link Project}.
 */
public interface ProjectListener {

    public void programBlockAdded(Project project, ProgramBlock newPb, int idx);

    /**
     * @param idx the position the program block held before it was removed
     */
    public void programBlockRemoved(Project project, ProgramBlock formerPb, int idx);
}
