/*
 * Turns the text of a conditional expression into a tree of tokens by recursive descent: parse
 * splits the text into tokens, expression reads operands joined by '+' with an optional '=' count,
 * and operand reads one block or a parenthesized expression. All methods share the token list and
 * the cursor next, which only moves forward, so each parser serves a single call to parse.
 */
package edu.lorvero.sss.model.condexpr;

import edu.lorvero.sss.model.project.ProgramBlock;
import edu.lorvero.sss.model.project.SchedulingBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a conditional expression such as "(A + B = 3) + C = 4": the blocks joined by '+' share
 * the execution count after '='. Scheduling blocks are written as the symbol mode says.
 */
public class ConditionalParser {
	private final List<String> tokens = new ArrayList<String>();
	private final ProgramBlock progBlock;
	private final ConditionalSymbolMode mode;
	/**
	 * Index of the first unread token; peek reads it, take reads it and advances past it.
	 */
	private int next = 0;

	private ConditionalParser(String text, ProgramBlock progBlock, ConditionalSymbolMode mode) {
		this.progBlock = progBlock;
		this.mode = mode;
		// "(A+B)" gives "(", "A", "+", "B", ")"; names may hold spaces.
		for (String token : text.split("(?=[()+=])|(?<=[()+=])")) {
			// Whitespace-only pieces, such as the gaps in "A + B", are dropped.
			if (!token.trim().isEmpty()) {
				tokens.add(token.trim());
			}
		}
	}

	public static ConditionalToken parse(String text, ProgramBlock progBlock, ConditionalSymbolMode mode)
		throws ConditionalParseException {
		ConditionalParser parser = new ConditionalParser(text, progBlock, mode);
		ConditionalToken token = parser.expression();
		// A leftover token means the text went on past a complete expression, such as a stray ')'.
		if (parser.peek() != null) {
			throw new ConditionalParseException("Unexpected '" + parser.peek() + "' in: " + text);
		}
		return token;
	}

	private ConditionalToken expression() throws ConditionalParseException {
		ConditionalToken first = operand();
		// A lone operand is returned as it is, and an '=' after it stays unread.
		if (!"+".equals(peek())) {
			return first;
		}
		ConditionalTokenCompositePLUS sum = new ConditionalTokenCompositePLUS();
		sum.addChild(first);
		while ("+".equals(peek())) {
			next++;
			sum.addChild(operand());
		}
		// For "(A + B = 3) + C = 4", the inner call reads "A + B = 3" and stops at ')', and the
		// outer call reads the group plus C with count 4.
		if ("=".equals(peek())) {
			next++;
			String count = take("a count");
			try {
				sum.setTotalCount(Integer.parseInt(count));
			} catch (NumberFormatException ex) {
				throw new ConditionalParseException("Not a count: " + count);
			}
		}
		return sum;
	}

	private ConditionalToken operand() throws ConditionalParseException {
		String token = take("a scheduling block");
		if (token.equals("(")) {
			ConditionalToken inner = expression();
			String close = take("')'");
			if (!close.equals(")")) {
				throw new ConditionalParseException("Expected ')' but found '" + close + "'");
			}
			if (inner instanceof ConditionalTokenComposite) {
				((ConditionalTokenComposite) inner).setParenEnclosed(true);
			}
			return inner;
		}
		// Reached only by a stray ')', '+' or '=' where a block was expected.
		if ("()+=".contains(token)) {
			throw new ConditionalParseException("Expected a scheduling block but found '" + token + "'");
		}
		return new ConditionalTokenSchedBlock(findId(token));
	}

	private Long findId(String symbol) throws ConditionalParseException {
		if (mode == ConditionalSymbolMode.ID) {
			try {
				return Long.valueOf(symbol);
			} catch (NumberFormatException ex) {
				throw new ConditionalParseException("Not a scheduling block ID: " + symbol);
			}
		}
		// In name mode the first scheduling block with an equal name wins.
		for (SchedulingBlock sb : progBlock.getSchedulingBlocks()) {
			if (symbol.equals(sb.getName())) {
				return sb.getId();
			}
		}
		throw new ConditionalParseException("The program block has no scheduling block named '" + symbol + "'");
	}

	private String peek() {
		return next < tokens.size() ? tokens.get(next) : null;
	}

	private String take(String expected) throws ConditionalParseException {
		if (next == tokens.size()) {
			throw new ConditionalParseException("Expected " + expected + " at the end");
		}
		return tokens.get(next++);
	}
}
