package edu.lorvero.evla.widar.blbpStatus;

/**
 * Reports every BlBP as good, as for an ideal correlator.
 */
public class BlbpStatusAllGoodProvider implements BlbpStatusProvider {

    public BlbpQuality getQuality(int quadrant, int blbp) {
        return BlbpQuality.GOOD;
    }

    public int countBlbps(BlbpQuality quality) {
        return quality == BlbpQuality.GOOD ? QUADRANTS * BLBPS_PER_QUADRANT : 0;
    }

    public String getDataSource() {
        return "Ideal correlator (all BlBPs good)";
    }

    public boolean refresh() {
        return true;
    }
}
