/*
 * Looks up its scheduling block in the given program block each time it is asked, by ID, and
 * derives its counts from that block plus the pending count under the same ID. No reference to the
 * block is kept, so a block missing from the program block is reported by checkWellFormed and
 * counts as zero.
 */
package edu.lorvero.sss.model.condexpr;

import edu.lorvero.sss.model.project.ProgramBlock;
import edu.lorvero.sss.model.project.SchedulingBlock;

import java.util.Map;
import java.util.Optional;

/** One scheduling block of a conditional expression, known by its database ID. */
public class ConditionalTokenSchedBlock extends ConditionalToken {
	private final Long schedBlockId;

	public ConditionalTokenSchedBlock(Long schedBlockId) {
		this.schedBlockId = schedBlockId;
	}

	private Optional<SchedulingBlock> find(ProgramBlock progBlock) {
		return progBlock.getSchedulingBlocks().stream()
			.filter(sb -> schedBlockId.equals(sb.getId())).findFirst();
	}

	@Override
	public Optional<String> checkWellFormed(ProgramBlock progBlock) {
		return find(progBlock).isPresent() ? Optional.<String>empty()
			: Optional.of("The program block has no scheduling block with ID " + schedBlockId);
	}

	@Override
	public int getAuthorizedCount(ProgramBlock progBlock) {
		return find(progBlock).map(SchedulingBlock::getAuthorizedCount).orElse(0);
	}

	@Override
	public int getExecutionCount(Map<Long, Integer> pendings, ProgramBlock progBlock) {
		return find(progBlock).map(SchedulingBlock::getCompletedCount).orElse(0)
			+ pendings.getOrDefault(schedBlockId, 0);
	}

	@Override
	public boolean isCompleted(Map<Long, Integer> pendings, ProgramBlock progBlock) {
		// For example, 2 completed plus 1 pending against 3 authorized is completed; a missing
		// block with nothing pending gives 0 >= 0, also completed.
		return getExecutionCount(pendings, progBlock) >= getAuthorizedCount(progBlock);
	}

	@Override
	public String toString() {
		return String.valueOf(schedBlockId);
	}

	@Override
	public String toString(final ProgramBlock pb, final ConditionalSymbolMode resultMode)
		throws ConditionalParseException {
		// ID mode needs no lookup, so it writes the ID even when the block is missing.
		if (resultMode == ConditionalSymbolMode.ID) {
			return toString();
		}
		return find(pb).orElseThrow(() -> new ConditionalParseException(
			"The program block has no scheduling block with ID " + schedBlockId)).getName();
	}
}
