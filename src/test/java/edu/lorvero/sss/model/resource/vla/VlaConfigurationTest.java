/*
 * Checks how a VLA configuration built on EVLA electronics is validated, tidied and turned into
 * LO/IF setup values. Each test builds its configuration through one helper that fixes the
 * bandwidth codes and the integration time, so only the band, the two central frequencies and the
 * correlator mode vary. The expected numbers follow from those fixed codes: A/C spans 50 MHz and
 * B/D spans 12.5 MHz around their centres.
 */
package edu.lorvero.sss.model.resource.vla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.evla.EvlaAntennaElectronics;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.ValidationFailure;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

/**
 * Job: a VLA correlator configuration of an EVLA receiver band, checked by its validator.
 */
public class VlaConfigurationTest {

    /**
     * The electronics must be configured for the band before the configuration wraps them, because
     * the validator and the LO/IF calculation read the band from them. The first frequency is
     * given with BandwidthCode.ZERO and the second with TWO. The integration time starts at 10.
     */
    private static VlaConfiguration configure(ReceiverBand band, String acGHz, String bdGHz, CorrelatorMode mode) {
        EvlaAntennaElectronics electronics = new EvlaAntennaElectronics();
        electronics.configureFor(band);
        VlaConfiguration config = new VlaConfiguration(electronics);
        config.setAll(new Frequency(acGHz), new Frequency(bdGHz), BandwidthCode.ZERO, BandwidthCode.TWO, mode,
                      null, new BigDecimal("10.0"));
        return config;
    }

    @Test
    public void validatorReportsSpreadCoverageAndKaLimits() {
        // Saving with X band, 8.01 GHz and 20.0 GHz in continuum mode yields three failures,
        // checked in the order the validator reports them.
        List<ValidationFailure> failures = new VlaConfigurationValidator().validate(
            configure(ReceiverBand.EVLA_X, "8.01", "20.0", CorrelatorMode.CONTINUUM), ValidationPurpose.SAVE_IN_REPOSITORY);
        // The order is the spread between the pairs, then A/C's coverage, then B/D's coverage.
        assertEquals(3, failures.size());
        // more than 10.5 GHz apart, both sky frequencies
        assertEquals(FailureSeverity.ERROR, failures.get(0).getSeverity());
        // A/C 7.985-8.035 GHz reaches below the nominal 8 GHz: a warning that says how much
        assertEquals(FailureSeverity.WARNING, failures.get(1).getSeverity());
        assertTrue(failures.get(1).getDisplayMessage(), failures.get(1).getDisplayMessage().contains("15.0MHz is in this receiver's extended"));
        // B/D lies outside X band altogether
        assertEquals(FailureSeverity.ERROR, failures.get(2).getSeverity());

        // At Ka an A/C-only mode below 32.24 GHz is refused for use, suggesting the B/D mode
        failures = new VlaConfigurationValidator().validate(
            configure(ReceiverBand.EVLA_Ka, "30.0", "36.0", CorrelatorMode.TWO_AC), ValidationPurpose.CERTIFY_READY_TO_USE);
        // Certifying for use rejects a Ka A/C-only mode with a single error.
        assertEquals(1, failures.size());
        assertEquals(FailureSeverity.ERROR, failures.get(0).getSeverity());
        // The message names the B/D alternative in quotes.
        assertTrue(failures.get(0).getDisplayMessage().contains("\"2BD\""));
    }

    @Test
    public void modesBandwidthsAndIntegrationTimesFollowTheCorrelator() {
        // ONE_B uses only B/D, so tidyUp copies B/D's 11.0 GHz and its code TWO onto A/C.
        VlaConfiguration config = configure(ReceiverBand.EVLA_X, "9.0", "11.0", CorrelatorMode.ONE_B);
        // one-pair modes copy the used pair to the other
        config.tidyUp();
        assertEquals(new Frequency("11.0"), config.getCentralFrequency(IFPair.AC));
        assertEquals(BandwidthCode.TWO, config.getBandwidthCode(IFCode.C));
        // Code TWO gives 12.5 MHz around 11000 MHz: 11000 − 6.25 = 10993.75 and 11000 + 6.25 =
        // 11006.25.
        assertEquals(new FrequencyRange(new Frequency("10993.75", FrequencyUnits.MEGAHERTZ),
                                        new Frequency("11006.25", FrequencyUnits.MEGAHERTZ)),
                     config.getFrequencyRange(IFPair.BD));
        // A mode that runs two B/D correlator halves still counts as one IF pair, while PA counts
        // two.
        assertEquals(1, CorrelatorMode.TWO_BD.getIfPairCount());
        assertEquals(2, CorrelatorMode.PA.getIfPairCount());

        // 3.3 s snaps to 10/3 s, anything from 10 s up to 10 s
        config.setIntegrationTime(new BigDecimal("3.3"));
        // The stored time is the exact fraction 10/3, so it is compared as a double within 1e-12.
        assertEquals(10.0 / 3, config.getIntegrationTime().doubleValue(), 1e-12);
        config.setIntegrationTime(new BigDecimal("60"));
        // compareTo ignores BigDecimal scale, whereas equals would tell 10 from 10.0.
        assertEquals(0, new BigDecimal("10").compareTo(config.getIntegrationTime()));
    }

    @Test
    public void loIfSetupPlacesTheXBandOscillatorsAboveTheBands() throws Exception {
        VlaConfiguration config = configure(ReceiverBand.EVLA_X, "8.4", "8.5", CorrelatorMode.CONTINUUM);
        // The three inputs are null. The oscillator values are each pair's upper edge in MHz: 8400
        // + 50/2 = 8425.0 and 8500 + 12.5/2 = 8506.25.
        assertArrayEquals(new String[] {"X", "8425.0", "8506.25", "0", "not swapped"},
                          config.calcLoIfSetupParams(null, null, null));
    }
}
