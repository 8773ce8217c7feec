package edu.lorvero.sss.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Job: frequency ranges and spectra as the receiver selection, subband placement and validation
 * code uses them.
 */
public class FrequencyRangeSpectrumTest {

    private static FrequencyRange ghz(String low, String high) {
        return new FrequencyRange(new Frequency(low), new Frequency(high));
    }

    @Test
    public void coversTargetsWithRangesAndSpectra() {
        // Two receivers of a combination, L (1-2 GHz) and S (2-4 GHz), against a 1.5-3 GHz target.
        FrequencySpectrum receivers = new FrequencySpectrum().addCoveredRange(ghz("2.0", "4.0")).addCoveredRange(ghz("1.0", "2.0"));
        FrequencyRange target = ghz("1.5", "3.0");
        assertEquals(1, receivers.getCoveredRanges().size());
        assertEquals(target.getWidth(), target.getOverlapWith(receivers).getAmountCovered());
        assertEquals(1.0, receivers.getAmountCoveredAsFractionOf(target), 0.0);
        assertTrue(ghz("3.5", "5.0").overlaps(receivers));
        assertFalse(ghz("4.5", "5.0").overlaps(receivers));
        assertEquals(new Frequency("0.5"), receivers.getSmallestGapTo(ghz("4.5", "5.0")).getWidth());

        // Subbands placed side by side leave no gap; their span is centered where they were put.
        FrequencySpectrum subbands = new FrequencySpectrum();
        for (String center : new String[] {"8.064", "8.192", "8.320"}) {
            subbands.addCoveredRange(new FrequencyRange().setCenterAndWidth(new Frequency(center), new Frequency("0.128")));
        }
        assertEquals(1.0, subbands.getFractionCovered(), 0.0);
        assertEquals(new Frequency("8192", FrequencyUnits.MEGAHERTZ), subbands.getSpan().getCenterFrequency());

        // A request sticking out of a receiver on both sides, as the VLA validator reports it.
        FrequencyRange widest = ghz("1.0", "2.0");
        List<FrequencyRange> outside = widest.getComplementIn(ghz("0.8", "2.5"));
        assertEquals(2, outside.size());
        assertEquals(new Frequency("0.2"), outside.get(0).getWidth());
        assertEquals(new Frequency("0.5"), outside.get(1).getWidth());

        // Fitting specs to a receiver spectrum: the 1-10 GHz spec splits into two pieces.
        FrequencySpectrum fitted = new FrequencySpectrum().addCoveredRange(ghz("2", "3")).addCoveredRange(ghz("5", "6"))
            .addCoveredRange(ghz("12", "13")).intersectWith(ghz("1", "10"));
        assertEquals(2, fitted.getCoveredRanges().size());

        // A frequency's distance to a range, zero inside it.
        assertEquals(new Frequency("0.5"), new Frequency("2.5").getAbsoluteDistanceFrom(widest));
        assertEquals(0, new Frequency("1.5").getAbsoluteDistanceFrom(widest).getValue().signum());
        assertTrue(new Frequency("2000", FrequencyUnits.MEGAHERTZ).isEndPointOf(widest));
    }
}
