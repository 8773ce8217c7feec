package edu.lorvero.sss.model.condexpr;

import edu.lorvero.sss.model.project.ProgramBlock;

import java.util.Map;
import java.util.Optional;

/**
 * A part of a conditional expression over the scheduling blocks of a program block: one block,
 * or an operator over other parts. The pending counts are keyed by scheduling block ID.
 */
public abstract class ConditionalToken {

	/** Returns why this part is not well formed, or nothing if it is. */
	public abstract Optional<String> checkWellFormed(ProgramBlock progBlock);

	/** The number of executions this part allows. */
	public abstract int getAuthorizedCount(ProgramBlock progBlock);

	/** The executions this part has had: completed ones plus pending ones. */
	public abstract int getExecutionCount(Map<Long, Integer> pendings, ProgramBlock progBlock);

	public abstract boolean isCompleted(Map<Long, Integer> pendings, ProgramBlock progBlock);

	/** Writes this part with its scheduling blocks named as the mode says. */
	public abstract String toString(ProgramBlock pb, ConditionalSymbolMode resultMode)
		throws ConditionalParseException;
}
