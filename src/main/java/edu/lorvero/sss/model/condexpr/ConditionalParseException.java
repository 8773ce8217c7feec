package edu.lorvero.sss.model.condexpr;

/**
 * Thrown when the text of a conditional expression cannot be read, or when one of its symbols
 * does not name a scheduling block of the program block.
 */
public class ConditionalParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConditionalParseException(String message) {
		super(message);
	}
}
