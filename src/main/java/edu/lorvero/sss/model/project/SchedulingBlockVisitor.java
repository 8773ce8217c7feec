/*
 * Callbacks for visiting a scheduling block, one for each kind, normal or manual.
 */
package edu.lorvero.sss.model.project;

public interface SchedulingBlockVisitor {

	void visitNormalSchedBlock(NormalSchedBlock normalBlock);

	void visitManualSchedBlock(ManualSchedBlock manualBlock);
}
