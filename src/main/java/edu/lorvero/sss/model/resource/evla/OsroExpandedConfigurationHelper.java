package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.TuningSpecification;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the "OSRO_EXPANDED" setups of the 8-bit pairs A0/C0 and B0/D0: each pair gets a run of
 * adjacent subbands of one bandwidth, centred on the sky frequency of its tuning specification.
 */
class OsroExpandedConfigurationHelper {

    /** The setup of one pair. */
    private static class PairSetup {
        int sbCount;
        Frequency sbBandwidth;
        Frequency sbCenterFreq;
        TimeDuration intTime;
        int blbpsPerSb;
        List<StokesParameter> products = new ArrayList<StokesParameter>();
    }

    private ReceiverBand band;
    private PairSetup ac = new PairSetup();
    private PairSetup bd = new PairSetup();

    OsroExpandedConfigurationHelper() {
    }

    void setReceiverBand(ReceiverBand newBand) {
        band = newBand;
    }

    /**
     * Sets up pair A0/C0 (<code>isAC</code>) or B0/D0. A count of 0 leaves the pair unused; a null
     * integration time or a BlBP count of 0 leaves the subbands' own values.
     */
    void configureBaseband(boolean isAC, int sbCount, Frequency sbBandwidth, Frequency sbCenterFreq,
                           TimeDuration intTime, int blbpsPerSb,
                           boolean ll, boolean rr, boolean lr, boolean rl) {
        PairSetup setup = new PairSetup();
        setup.sbCount = sbCount;
        setup.sbBandwidth = sbBandwidth;
        setup.sbCenterFreq = sbCenterFreq;
        setup.intTime = intTime;
        setup.blbpsPerSb = blbpsPerSb;
        addIf(setup.products, ll, StokesParameter.LL);
        addIf(setup.products, rr, StokesParameter.RR);
        addIf(setup.products, lr, StokesParameter.LR);
        addIf(setup.products, rl, StokesParameter.RL);
        if (isAC) {
            ac = setup;
        } else {
            bd = setup;
        }
    }

    private static void addIf(List<StokesParameter> products, boolean wanted, StokesParameter p) {
        if (wanted) {
            products.add(p);
        }
    }

    /**
     * The specification is for the centre of the subbands. With an odd count the baseband centre
     * sits half a subband off it, so that the subbands' edges fall where an even count's would.
     * An unused pair gets a dormant specification at the centre of the receiver band.
     */
    TuningSpecification makeTuningSpecs(boolean isAC) {
        PairSetup setup = isAC ? ac : bd;
        String name = isAC ? "A0/C0" : "B0/D0";
        TuningSpecification ts;
        if (setup.sbCount > 0) {
            ts = new TuningSpecification(name, setup.sbCenterFreq);
            if (setup.sbCount % 2 == 1) {
                ts.setOffsetFromCenter(setup.sbBandwidth.clone().divideBy("2.0"));
            }
        } else {
            ts = new TuningSpecification(name, band.getNominalRange().getCenterFrequency());
            ts.setDormant(true);
        }
        return ts;
    }

    /**
     * Replaces the subbands of the pair's (tuned) baseband with the configured run of subbands.
     *
     * @return the new subbands, from low to high sky frequency.
     */
    List<WidarSubband> makeSubbands(WidarBaseband bb) {
        PairSetup setup = bb.getName().startsWith("A") ? ac : bd;
        List<WidarSubband> subbands = new ArrayList<WidarSubband>();
        bb.removeAllSubbands();
        for (int i = 0; i < setup.sbCount; i++) {
            WidarSubband sb = bb.makeNewSubband();
            sb.setBandwidth(setup.sbBandwidth);
            // Narrower subbands need the second mixer to be placed off their grid cell's centre.
            sb.setUseStage2Mixer(setup.sbBandwidth.compareTo(WidarBaseband.SB_GRID_WIDTH) < 0);
            bb.addSubband(sb);
            double steps = i - (setup.sbCount - 1) / 2.0;
            Frequency shift = setup.sbBandwidth.clone().multiplyBy(BigDecimal.valueOf(Math.abs(steps)));
            Frequency center = setup.sbCenterFreq.clone();
            sb.setCentralProxiedFrequency((steps < 0) ? center.subtract(shift) : center.add(shift));
            WidarCorrelationProductGroup pg =
                (WidarCorrelationProductGroup) sb.getCorrelationProductGroups().get(0);
            pg.addPolarizationProducts(setup.products);
            if (setup.intTime != null) {
                pg.setTotalIntegrationTime(setup.intTime);
            }
            if (setup.blbpsPerSb > 0) {
                pg.setBlbpCount(setup.blbpsPerSb);
            }
            subbands.add(sb);
        }
        return subbands;
    }
}
