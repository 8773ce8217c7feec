package edu.lorvero.evla.widar.blbpStatus;

/**
 * Tells the quality of the 64 WIDAR baseline board pairs: quadrants 1 to 4, BlBPs 0 to 15 in each.
 */
public interface BlbpStatusProvider {

    /** Number of quadrants, numbered from 1. */
    int QUADRANTS = 4;

    /** Number of BlBPs in a quadrant, numbered from 0. */
    int BLBPS_PER_QUADRANT = 16;

    /** Returns the quality of BlBP <code>blbp</code> (0-15) of quadrant <code>quadrant</code> (1-4). */
    BlbpQuality getQuality(int quadrant, int blbp);

    /** Returns how many of the 64 BlBPs have the given quality. */
    int countBlbps(BlbpQuality quality);

    /** Returns a description of where the status comes from. */
    String getDataSource();

    /** Reads the status again from its source; returns false if that failed. */
    boolean refresh();
}
