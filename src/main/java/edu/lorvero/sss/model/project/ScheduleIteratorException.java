package edu.lorvero.sss.model.project;

/**
 * Thrown when a schedule cannot be iterated. The message tells at which scan it happened.
 */
public class ScheduleIteratorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ScheduleIteratorException(String message, ScheduleIteratorState state) {
        super(message + where(state));
    }

    public ScheduleIteratorException(Throwable cause, ScheduleIteratorState state) {
        super(cause.getMessage() + where(state), cause);
    }

    // E.g. " (scan 3 of 12, '3C286')", or nothing before the first scan.
    private static String where(ScheduleIteratorState state) {
        return (state == null || state.getCurrentScan() == null) ? ""
            : " (scan " + state.getCurrentScanNumber() + " of " + state.getTotalScanCount() + ", '"
                + state.getCurrentScan().getName() + "')";
    }
}
