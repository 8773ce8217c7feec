package edu.lorvero.sss.model.resource;

import static org.junit.Assert.assertEquals;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencySpectrum;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.model.resource.evla.WidarSubband;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ResourceRulesTest {

    private static FrequencyRange ghz(String low, String high) {
        return new FrequencyRange(new Frequency(low), new Frequency(high));
    }

    private static List<List<ReceiverBand>> receiversOf(List<ReceiverSelection> selections) {
        List<List<ReceiverBand>> receivers = new ArrayList<List<ReceiverBand>>();
        for (ReceiverSelection selection : selections)
            receivers.add(selection.getReceivers());
        return receivers;
    }

    private static Frequency mhz(String value) {
        return new Frequency(value, FrequencyUnits.MEGAHERTZ);
    }

    @Test
    public void receiversAreChosenForTheRequestedSkyFrequencies() {
        SimpleReceiverSelector selector = new SimpleReceiverSelector(TelescopeType.EVLA);

        // A receiver that covers the range is the only choice.
        assertEquals(Arrays.asList(Arrays.asList(ReceiverBand.EVLA_X)),
                     receiversOf(selector.selectReceivers(ghz("9.0", "10.0"))));

        // Across the L/S boundary: each overlapping receiver, best coverage first, then the best one.
        assertEquals(Arrays.asList(Arrays.asList(ReceiverBand.EVLA_S), Arrays.asList(ReceiverBand.EVLA_L),
                                   Arrays.asList(ReceiverBand.EVLA_S)),
                     receiversOf(selector.selectReceivers(ghz("1.5", "3.0"))));

        // The 4 and P bands together cover both ranges of a spectrum...
        FrequencySpectrum lowBands = new FrequencySpectrum().addCoveredRange(ghz("0.07", "0.08"))
                                                            .addCoveredRange(ghz("0.3", "0.4"));
        assertEquals(Arrays.asList(Arrays.asList(ReceiverBand.EVLA_4, ReceiverBand.EVLA_P)),
                     receiversOf(selector.selectReceivers(lowBands)));

        // ...but covering one range of a spectrum is no cover of it: the receivers of its parts follow.
        FrequencySpectrum pAndC = new FrequencySpectrum().addCoveredRange(ghz("0.3", "0.4"))
                                                         .addCoveredRange(ghz("5.0", "6.0"));
        assertEquals(Arrays.asList(Arrays.asList(ReceiverBand.EVLA_C), Arrays.asList(ReceiverBand.EVLA_P)),
                     receiversOf(selector.selectReceivers(pAndC)));

        // Between bands the nearest receiver is the best.
        assertEquals(ReceiverBand.EVLA_L, TelescopeType.EVLA.selectBestReceiverFor(ghz("0.6", "0.65")));
    }

    @Test
    public void subbandBandwidthSnapsToAnAllowedOne() {
        // WIDAR subbands take 31.25 kHz doubled up to 128 MHz.
        WidarSubband subband = new WidarSubband();
        subband.setBandwidth(mhz("3.0"));
        assertEquals(mhz("2.0"), subband.getBandwidth()); // halfway between 2 and 4: the lower
        subband.setBandwidth(mhz("3.5"));
        assertEquals(mhz("4.0"), subband.getBandwidth());
        subband.setBandwidth(mhz("0.001"));
        assertEquals(mhz("0.03125"), subband.getBandwidth());
        subband.setBandwidth(mhz("1000.0"));
        assertEquals(mhz("128.0"), subband.getBandwidth());

        // The smallest allowed bandwidth not below the request, else the largest.
        assertEquals(mhz("4.0"), subband.getAllowableBandwidthFor(mhz("3.0")));
        assertEquals(mhz("128.0"), subband.getAllowableBandwidthFor(mhz("3000.0")));
    }
}
