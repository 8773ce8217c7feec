package edu.lorvero.sss.util;

/**
 * Thrown when a property of a state machine may not change from one state to another.
 */
public class IllegalTransitionException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param property the name of the property, for example "schedulingStatus".
     * @param from the current state.
     * @param to the refused state.
     * @param explanation why; may be empty.
     */
    public IllegalTransitionException(String property, String from, String to, String explanation)
    {
        super("May not change " + property + " from " + from + " to " + to + "." +
              ((explanation == null || explanation.isEmpty()) ? "" : " " + explanation));
    }
}
