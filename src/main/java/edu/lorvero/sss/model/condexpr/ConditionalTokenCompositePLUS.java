/*
 * Represents a "+" node that requires its children's executions to add up to a set total, which
 * must be set through setTotalCount. The node checks that the total is at least 1 and that the
 * children can supply it, reports completion against the children's execution counts, and prints
 * the total after the inherited text.
 */
package edu.lorvero.sss.model.condexpr;

import edu.lorvero.sss.model.project.ProgramBlock;

import java.util.Map;
import java.util.Optional;

public class ConditionalTokenCompositePLUS extends ConditionalTokenComposite {
	/**
	 * Starts at 0, so checkWellFormed reports an error until setTotalCount gives a value of at
	 * least 1.
	 */
	private int exeCount = 0;

	public ConditionalTokenCompositePLUS() {
		super("+");
	}

	private void appendEquals(StringBuilder builder) {
		final String EqualsStr = "=";
		builder.append(" ");
		builder.append(EqualsStr);
		builder.append(" ");
		builder.append(exeCount);
	}

	@Override
	public Optional<String> checkWellFormed(ProgramBlock progBlock) {
		Optional<String> errorMsg = super.checkWellFormed(progBlock);
		// The inherited check wins, so the count checks run only when it finds no error.
		if (errorMsg.isPresent() == false) {
			if (exeCount < 1) {
				String plainMsg = "The total execution count must be at least 1:  " + exeCount;
				errorMsg = Optional.of(plainMsg);
			} else {
				// With children authorized 2 and 3, a total of 4 passes, but a total of 6 fails
				// with "at most: 5".
				int sumCount = children.stream().mapToInt(child -> child.getAuthorizedCount(progBlock)).sum();
				if (sumCount < exeCount) {
					String plainMsg = "The sum of the allocated counts can be at most: " + sumCount;
					errorMsg = Optional.of(plainMsg);
				}
			}
		}
		return errorMsg;
	}

	@Override
	public int getAuthorizedCount(ProgramBlock progBlock) {
		// A parent composite that sums its children gets this node's required total, not the sum
		// of its children.
		return exeCount;
	}

	@Override
	public boolean isCompleted(Map<Long, Integer> pendings, ProgramBlock progBlock) {
		boolean completed = false;
		int sumCount = children.stream().mapToInt(child -> child.getExecutionCount(pendings, progBlock)).sum();
		// With children executed 1 and 2 and a total of 3, the node is completed.
		if (sumCount >= exeCount) {
			completed = true;
		}
		return completed;
	}

	public void setTotalCount(int count) {
		exeCount = count;
	}

	@Override
	public String toString() {
		final String ParenOpenStr = "(";
		final String ParenCloseStr = ")";
		StringBuilder builder = new StringBuilder();
		if (isParenEnclosed() == true) {
			builder.append(ParenOpenStr);
		}
		builder.append(super.toString());
		// The " = N" suffix goes inside any enclosing parentheses.
		appendEquals(builder);
		if (isParenEnclosed() == true) {
			builder.append(ParenCloseStr);
		}
		return builder.toString();
	}

	@Override
	public String  toString(final ProgramBlock pb, final ConditionalSymbolMode resultMode)
		throws ConditionalParseException {
		final String ParenOpenStr = "(";
		final String ParenCloseStr = ")";
		StringBuilder builder = new StringBuilder();
		if (isParenEnclosed() == true) {
			builder.append(ParenOpenStr);
		}
		// Any ConditionalParseException from the inherited rendering propagates before anything is
		// returned.
		String content = super.toString(pb, resultMode);
		builder.append(content);
		appendEquals(builder);
		if (isParenEnclosed() == true) {
			builder.append(ParenCloseStr);
		}
		return builder.toString();
	}
}
