/*
 * Holds the operands of an operator in insertion order and supplies the checking, capped counting
 * and text writing that operators inherit, leaving getAuthorizedCount and isCompleted to
 * subclasses. The parser adds children with addChild and marks parenthesized groups with
 * setParenEnclosed.
 */
package edu.lorvero.sss.model.condexpr;

import edu.lorvero.sss.model.project.ProgramBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * An operator of a conditional expression over two or more parts, written as the parts joined by
 * its symbol, e.g. "12 + 13".
 */
public abstract class ConditionalTokenComposite extends ConditionalToken {
	protected final List<ConditionalToken> children = new ArrayList<ConditionalToken>();
	private final String symbol;
	private boolean parenEnclosed = false;

	protected ConditionalTokenComposite(String symbol) {
		this.symbol = symbol;
	}

	public void addChild(ConditionalToken child) {
		children.add(child);
	}

	/** Whether this part is written in parentheses. */
	public boolean isParenEnclosed() {
		return parenEnclosed;
	}

	public void setParenEnclosed(boolean enclosed) {
		parenEnclosed = enclosed;
	}

	@Override
	public Optional<String> checkWellFormed(ProgramBlock progBlock) {
		// An operator with zero or one child is reported before its children are checked.
		if (children.size() < 2) {
			return Optional.of("The operator '" + symbol + "' needs at least two operands: " + children.size());
		}
		// Children are checked in order, and the first problem found, at any depth, is returned.
		for (ConditionalToken child : children) {
			Optional<String> errorMsg = child.checkWellFormed(progBlock);
			if (errorMsg.isPresent()) {
				return errorMsg;
			}
		}
		return Optional.empty();
	}

	/** The children's executions, counted up to this part's authorized count. */
	@Override
	public int getExecutionCount(Map<Long, Integer> pendings, ProgramBlock progBlock) {
		int sumCount = children.stream().mapToInt(child -> child.getExecutionCount(pendings, progBlock)).sum();
		// For example, children at 2 and 3 executions under an authorized count of 4 give 4.
		return Math.min(sumCount, getAuthorizedCount(progBlock));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (ConditionalToken child : children) {
			appendSymbol(builder).append(child.toString());
		}
		return builder.toString();
	}

	@Override
	public String toString(final ProgramBlock pb, final ConditionalSymbolMode resultMode)
		throws ConditionalParseException {
		StringBuilder builder = new StringBuilder();
		for (ConditionalToken child : children) {
			appendSymbol(builder).append(child.toString(pb, resultMode));
		}
		return builder.toString();
	}

	private StringBuilder appendSymbol(StringBuilder builder) {
		// Nothing is written before the first child, so children 12 and 13 give "12 + 13".
		return builder.length() == 0 ? builder : builder.append(" ").append(symbol).append(" ");
	}
}
