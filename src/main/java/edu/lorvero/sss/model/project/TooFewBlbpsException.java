package edu.lorvero.sss.model.project;

/**
 * Exception thrown when there are not enough BLBPs available to allocate
 * the number requested.
 */
class TooFewBlbpsException extends Exception {

    /**
     * The id is fixed, so serialized instances stay compatible only while the fields keep their
     * names and types.
     */
    private static final long serialVersionUID = -1L;
    /**
     * The fields are package-private so catching code in this package can read the counts
     * directly.
     */
    int requested;
    int available;

    /**
     * Constructor that accepts the number of requested BLBPs and
     * the number actually available.
     * 
     * @param requested number of BLBPs requested
     * @param available number of BLBPs available
     */
    TooFewBlbpsException(int requested, int available) {
        super("Needed " + requested + " BLBPs but only " + available + " were available.");
        this.requested = requested;
        this.available = available;
    }
}
