/*
 * Callback that receives the newly selected scheduling block and the one it replaces.
 */
package edu.lorvero.sss.testPgms.m2s;

import edu.lorvero.sss.model.project.SchedulingBlock;

public interface SchedBlockSelectionListener {
	public void schedBlockSelected(SchedulingBlock sbNew, SchedulingBlock sbOld);
}
