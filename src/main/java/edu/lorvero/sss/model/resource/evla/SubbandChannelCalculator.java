package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.model.resource.CorrelationProductGroup;

/**
 * Works out how many spectral channels WIDAR subbands can have. Each bunch of baseline board
 * pairs gives 256 channels, times the recirculation factor, shared by the polarization products;
 * a subband has at most 262144 channels.
 */
public class SubbandChannelCalculator {

    private static final int CHANNELS_PER_BLBP_BUNCH = 256;
    private static final int SUBBAND_CHANNEL_MAX = 262144;
    private static final SubbandChannelCalculator INSTANCE = new SubbandChannelCalculator();

    private SubbandChannelCalculator() {
    }

    public static SubbandChannelCalculator getInstance() {
        return INSTANCE;
    }

    /** 7-bit requantization takes two baseline board pairs for each bunch, 4-bit one. */
    int getBlbpIncrement(WidarSubband sb) {
        return (sb.getRequantization() == 7) ? 2 : 1;
    }

    /** @return the channels each of <code>productCount</code> products gains per bunch. */
    public int getChannelIncrement(int productCount) {
        return CHANNELS_PER_BLBP_BUNCH / productCount;
    }

    /**
     * @return the most channels each of <code>productCount</code> products can have, with all
     *         the baseline board pairs the subband may own and its largest recirculation factor.
     */
    public int getMaxChannels(WidarSubband sb, int productCount) {
        int recirculation = 1;
        for (CorrelationProductGroup group : sb.getCorrelationProductGroups()) {
            recirculation = Math.max(recirculation, ((WidarCorrelationProductGroup) group)
                .getIntegrationTime().getMaximumRecirculationFactor());
        }
        long channels = (long) (sb.getBlbpCountMax() / getBlbpIncrement(sb))
            * CHANNELS_PER_BLBP_BUNCH * recirculation;
        return (int) Math.min(channels, SUBBAND_CHANNEL_MAX) / productCount;
    }
}
