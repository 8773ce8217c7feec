package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.electronics.LocalOscillator;
import edu.lorvero.sss.electronics.LocalOscillatorPath;
import edu.lorvero.sss.electronics.Signal;
import edu.lorvero.sss.electronics.SignalMixer;
import edu.lorvero.sss.electronics.SignalMultiplier;
import edu.lorvero.sss.electronics.SignalSwitch;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencySpectrum;
import edu.lorvero.sss.model.resource.AntennaFrontEnd;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Tunes the UX chain: L301-1 through the front end multiplier, an optional second conversion
 * through L301-2, then one L302 per baseband, the output switches and quantization. Every mode
 * first tries one conversion that puts the whole sky span in the AC pass band, and falls back to
 * two conversions when that cannot hold.
 */
class EvlaTunerUX extends EvlaTunerAbs {

    final static Frequency OFFSET_3_BIT_AC = new Frequency("3.072");
    final static Frequency OFFSET_3_BIT_BD = new Frequency("3.072");
    final static Frequency OFFSET_8_BIT_MIX_AC = new Frequency("2.560");
    final static Frequency OFFSET_8_BIT_MIX_BD = new Frequency("2.560");
    final static Frequency OFFSET_8_BIT_BYPASS_AC = new Frequency("1.536");
    final static Frequency OFFSET_8_BIT_BYPASS_BD = new Frequency("1.536");

    /**
     * WIDE is passed for 3-bit basebands and NARROW for 8-bit ones.
     */
    final static boolean WIDE = true;
    final static boolean NARROW = false;

    final static BigDecimal THREE = new BigDecimal("3.0");
    final static BigDecimal FOUR = new BigDecimal("4.0");

    // the Executor assumes, for the purposes of calculating the L301-1 frequency, that
    // the T304 output filter is 4.0 GHz wide.
    private static final Frequency EXECUTORS_VIEW_OF_T304_FILTER = new Frequency("4.0");

    private BigDecimal multL301_1;
    private BigDecimal multL301_2;

    private AntennaFrontEnd frontEnd;
    private Frequency acLowerLimit;

    // this is created so that we can use an extremely finely-graded granularity to
    // place the FrontEndMixer's input spectrum as close to the "center of the window"
    // as we can.
    //
    // THIS IS NOT A TUNABLE DEVICE!
    private SignalMixer frontEndL301MixerProxy;

    // === UxConverter

    private SignalSwitch uxOutTop1;
    private SignalSwitch uxOutTop2;
    private SignalSwitch uxOutBottom1;
    private SignalSwitch uxOutBottom2;

    private FrequencyRange passBandAC;
    private FrequencyRange passBandBD;
    private Frequency l301Step;
    private Frequency executorsCopyPathSignalSpreadLimit;

    private LocalOscillator locOsc301_1;
    private LocalOscillator locOsc301_2;

    // These theoretically match the range of the corresponding Local Oscillators,
    // but configured on the front end (PRE- Multiplication).
    private LocalOscillator restrictedL301_1;
    private LocalOscillator restrictedL301_2;

    EvlaTunerUX(EvlaAntennaElectronicsFull target) {

        super(target);

        // Map.get returns null for a missing name, which would only surface when setUxSwitches
        // runs.
        Map<String, SignalSwitch> switches = client.getSwitches();

        uxOutTop1 = switches.get("UX.TOP.output-switch-1");
        uxOutTop2 = switches.get("UX.TOP.output-switch-2");
        uxOutBottom1 = switches.get("UX.BOTTOM.output-switch-1");
        uxOutBottom2 = switches.get("UX.BOTTOM.output-switch-2");

        passBandAC = client.getUxConverter().getDirectPathFilterPassBand();
        passBandBD = client.getUxConverter().getLocOscPathFilterPassBand();

        // This must be set before initL301Variables, which divides the LO2 filter band by it.
        multL301_2 = client.getUxConverter().getLocOsc2Multiplier();

        initL301Variables();

    }

    private void initL301Variables() {
        frontEndL301MixerProxy = SignalMixer.makeSubtractiveMixer("L301-1 Mixer");

        locOsc301_1 = client.getLocalOscillators().get("L301-1");
        locOsc301_2 = client.getLocalOscillators().get("L301-2");

        l301Step = locOsc301_1.getStepSize();

        configureRestrictedL301_2();
    }

    private void configureRestrictedL301_2() {
        // limit the L301-2 to the tunable frequencies that, once multiplied,
        // fall inside the UX LO2 filter pass band.

        FrequencyRange uxLo2FilterRange = client.getUxConverter().getLocOsc2FilterPassBand();
        // The pass band is divided back to pre-multiplication values. For example, a band low of
        // 10.0 and a multiplier of 3 give 3.333…; if the nearest tunable value is 3.33, it lies
        // below, so one step (say 0.01) is added to give 3.34.
        Frequency tempLow = uxLo2FilterRange.getLowFrequency().divideBy(multL301_2);
        Frequency tempHigh = uxLo2FilterRange.getHighFrequency().divideBy(multL301_2);
        Frequency low = locOsc301_2.getClosestTunableFrequency(tempLow);
        Frequency high = locOsc301_2.getClosestTunableFrequency(tempHigh);
        // add and subtract change the Frequency in place. The two checks keep both ends inside the
        // filter band after multiplication.
        if (low.compareTo(tempLow) < 0) low.add(l301Step);
        if (high.compareTo(tempHigh) > 0) high.subtract(l301Step);

        restrictedL301_2 = new LocalOscillator(new FrequencyRange(low, high), l301Step);
    }

    private void configureRestrictedL301_1() {
        // limit the L301-1 to the tunable frequencies that, once multiplied,
        // fall inside the output range of the front end's LO path.

        LocalOscillatorPath loPath = frontEnd.getLocalOscillatorPath();
        FrequencyRange loPathRange = loPath.getOutputRange();
        multL301_1 = loPath.getMultiplier();
        Frequency tempLow = loPathRange.getLowFrequency().divideBy(multL301_1);
        Frequency tempHigh = loPathRange.getHighFrequency().divideBy(multL301_1);
        Frequency low = locOsc301_1.getClosestTunableFrequency(tempLow);
        Frequency high = locOsc301_1.getClosestTunableFrequency(tempHigh);
        if (low.compareTo(tempLow) < 0) low.add(l301Step);
        if (high.compareTo(tempHigh) > 0) high.subtract(l301Step);

        restrictedL301_1 = new LocalOscillator(new FrequencyRange(low, high), l301Step);
    }

    private final FrequencySpectrum skySpectrum = new FrequencySpectrum();

    @Override
    public void tuneTo(Frequency a1c1, Frequency a2c2, Frequency b1d1, Frequency b2d2) {

        prepareToTune();

        List<Frequency> skyFreq = cloneAndAdjust(BW_3_BIT, a1c1, a2c2, b1d1, b2d2);

        Frequency ac1 = skyFreq.get(0);
        Frequency ac2 = skyFreq.get(1);
        Frequency bd1 = skyFreq.get(2);
        Frequency bd2 = skyFreq.get(3);

        FrequencyRange ac1Range = makeRange(ac1, 3);
        FrequencyRange ac2Range = makeRange(ac2, 3);
        FrequencyRange bd1Range = makeRange(bd1, 3);
        FrequencyRange bd2Range = makeRange(bd2, 3);

        // The center is reread so that L302 is computed for the shifted band.
        adjustAC(ac1Range);
        ac1 = ac1Range.getCenterFrequency();

        adjustAC(ac2Range);
        ac2 = ac2Range.getCenterFrequency();

        // if we're looking at no spectrum overlap between BD and AC then we
        // have FFO.  In this case, we can wait until later to determine if we're
        // too wide for T304 to ever satisfy.
        boolean convert = bd1Range.getLowFrequency().compareTo(acLowerLimit) < 0 &&
                          bd2Range.getLowFrequency().compareTo(acLowerLimit) < 0;

        Frequency skySpread = null;
        FrequencyRange skyExtremes = null;
        if (!convert) {
            skySpectrum.addCoveredRange(ac1Range).addCoveredRange(ac2Range);
            skySpectrum.addCoveredRange(bd1Range).addCoveredRange(bd2Range);

            skyExtremes = skySpectrum.getSpan();
            skySpread = skyExtremes.getWidth();

            // At or above the band's spread limit the BD side gets its own second conversion.
            convert = skySpread.compareTo(executorsCopyPathSignalSpreadLimit) >= 0;
        }

        // It is theoretically possible, though perhaps practically implausible, to
        // encounter a spectrum for which the entire sky input can pass BD, but not
        // live in the pass band of AC.  In this situation, we need to center
        // the spectrum on the EXECUTOR's concept of T304's filter, not the EVLA's.
        Frequency L301_1 = null;
        Frequency L301_2 = null;
        if (!convert) {
            // With a subtractive first conversion the output sits at LO*multiplier minus sky.
            // Centering the sky span on AC therefore needs LO = (AC center + sky center) /
            // multiplier; e.g. AC center 10.0, sky center 32.0 and multiplier 3 give 14.0.
            Frequency postL301_1Target = passBandAC.getCenterFrequency();    // AC UX Path is Typically Used!

            Frequency skyFreqCenter = skyExtremes.getCenterFrequency();
            Frequency idealLO = postL301_1Target.clone().add(skyFreqCenter).divideBy(multL301_1);

            if (restrictedL301_1.getTunableRange().contains(idealLO)) {
                L301_1 = locOsc301_1.tuneTo(idealLO);
            } else {
                // in order to place the entire spectrum into the input space of T304, we need
                // only use whatever remains of the EVLA designated output filter after removing the
                // width of our spectrum, and then split the remainder's halves equally.
                // NOTE that EXECUTORS_VIEW_OF_T304_FILTER is already scaled in GHZ
                Frequency wiggleRoom = EXECUTORS_VIEW_OF_T304_FILTER.clone().subtract(skySpread).divideBy("2.0");
                // The ideal LO lies outside the restricted range, so the nearest restricted
                // setting is taken. It is accepted only if it moves the spectrum by no more than
                // the wiggle room; e.g. a spread of 3.0 in the 4.0 window leaves 0.5 on each side.
                // Past that, two conversions are used.
                L301_1 = restrictedL301_1.tuneTo(idealLO);

                Frequency deltaLO = L301_1.compareTo(idealLO) > 0 ?
                    L301_1.clone().subtract(idealLO) :
                    idealLO.clone().subtract(L301_1);

                convert = deltaLO.compareTo(wiggleRoom) > 0;

                if (!convert) {
                    // Tuning the restricted proxy only snapped the value into range; this applies
                    // it to the real L301-1.
                    L301_1 = locOsc301_1.tuneTo(L301_1);
                    L301_2 = null;
                }

            }
        }


        if (convert) {
            L301_1 = tuneL301_1(new Frequency[] {ac1, ac2}, new Frequency[] {bd1, bd2});
            L301_2 = tuneL301_2(new Frequency[] {bd1, bd2}, L301_1);
        }

        // L302-1 and L302-3 take AC basebands, and L302-2 and L302-4 take BD ones. L301_2 is still
        // null here unless a second conversion was tuned.
        Frequency LO2 = calcL302FreqAC(L301_1, ac1, WIDE);
        loMap.get("L302-1").tuneTo(LO2);

        LO2 = calcL302FreqAC(L301_1, ac2, WIDE);
        loMap.get("L302-3").tuneTo(LO2);

        LO2 = calcL302FreqBD(L301_1, L301_2, bd1, WIDE);
        loMap.get("L302-2").tuneTo(LO2);

        LO2 = calcL302FreqBD(L301_1, L301_2, bd2, WIDE);
        loMap.get("L302-4").tuneTo(LO2);

        setUxSwitches(convert);

        client.setQuantization(3, 3, 3, 3);

    }

    @Override
    public void tuneTo(Frequency a0c0, Frequency b0d0) {

        prepareToTune();

        List<Frequency> skyFreq = cloneAndAdjust(BW_8_BIT, a0c0, b0d0);

        Frequency ac0 = skyFreq.get(0);
        Frequency bd0 = skyFreq.get(1);

        FrequencyRange acRange = makeRange(ac0, 8);
        FrequencyRange bdRange = makeRange(bd0, 8);

        adjustAC(acRange);
        ac0 = acRange.getCenterFrequency();

        // if we're looking at no spectrum overlap between BD and AC then we
        // have FFO.  In this case, we can wait until later to determine if we're
        // too wide for T304 to ever satisfy.
        boolean convert = bdRange.getLowFrequency().compareTo(acLowerLimit) < 0;

        Frequency skySpread = null;
        if (!convert) {
            skySpectrum.addCoveredRange(acRange).addCoveredRange(bdRange);
            skySpread = skySpectrum.getSpan().getWidth();

            convert = skySpread.compareTo(executorsCopyPathSignalSpreadLimit) >= 0;
        }

        // It is theoretically possible, though perhaps practically implausible, to
        // encounter a spectrum for which the entire sky input can pass BD, but not
        // live in the pass band of AC.  In this situation, we need to center
        // the spectrum on the EXECUTOR's concept of T304's filter, not the EVLA's.
        Frequency L301_1 = null;
        Frequency L301_2 = null;
        if (!convert) {
            Frequency postL301_1Target = passBandAC.getCenterFrequency();    // AC UX Path is Typically Used!

            // Both ranges have the 8-bit width, so the midpoint of the two centers equals the
            // center of their span.
            Frequency skyFreqCenter = bd0.clone().add(ac0).divideBy(TWO);
            Frequency idealLO = postL301_1Target.clone().add(skyFreqCenter).divideBy(multL301_1);

            if (restrictedL301_1.getTunableRange().contains(idealLO)) {
                L301_1 = locOsc301_1.tuneTo(idealLO);
            } else {
                // in order to place the entire spectrum into the input space of T304, we need
                // only use whatever remains of the EVLA designated output filter after removing the
                // width of our spectrum, and then split the remainder's halves equally.
                // NOTE that EXECUTORS_VIEW_OF_T304_FILTER is already scaled in GHZ
                Frequency wiggleRoom = EXECUTORS_VIEW_OF_T304_FILTER.clone().subtract(skySpread).divideBy("2.0");
                L301_1 = restrictedL301_1.tuneTo(idealLO);

                Frequency deltaLO = L301_1.compareTo(idealLO) > 0 ?
                    L301_1.clone().subtract(idealLO) :
                    idealLO.clone().subtract(L301_1);

                convert = deltaLO.compareTo(wiggleRoom) > 0;
                if (!convert) {
                    L301_1 = locOsc301_1.tuneTo(L301_1);
                    L301_2 = null;
                }

            }
        }

        if (convert) {
            L301_1 = tuneL301_1(new Frequency[] {ac0}, new Frequency[] {bd0});
            L301_2 = tuneL301_2(new Frequency[] {bd0}, L301_1);
        }

        Frequency LO2 = calcL302FreqAC(L301_1, ac0, NARROW);
        loMap.get("L302-1").tuneTo(LO2);

        LO2 = calcL302FreqBD(L301_1, L301_2, bd0, NARROW);
        loMap.get("L302-2").tuneTo(LO2);

        setUxSwitches(convert);

        client.setQuantization(8, 8, 8, 8);

    }

    @Override
    public void tuneTo(Frequency f3Bit1, Frequency f3Bit2, Frequency f8Bit,
                       boolean acIs8Bit) {

        prepareToTune();

        f8Bit = cloneAndAdjust(f8Bit, BW_8_BIT);
        f3Bit1 = cloneAndAdjust(f3Bit1, BW_3_BIT);
        f3Bit2 = cloneAndAdjust(f3Bit2, BW_3_BIT);

        FrequencyRange f8BitRange = makeRange(f8Bit, 8);
        FrequencyRange f3Bit1Range = makeRange(f3Bit1, 3);
        FrequencyRange f3Bit2Range = makeRange(f3Bit2, 3);

        if (acIs8Bit) {
            adjustAC(f8BitRange);
            f8Bit = f8BitRange.getCenterFrequency();
        } else {
            adjustAC(f3Bit1Range);
            f3Bit1 = f3Bit1Range.getCenterFrequency();

            adjustAC(f3Bit2Range);
            f3Bit2 = f3Bit2Range.getCenterFrequency();
        }

        // if we've got FFO Spectrum then we can delay calculating a total
        // spectral range
        boolean convert = true;
        // In the mixed case the side that was not shifted up is the BD side, and it alone decides
        // the early conversion.
        if (acIs8Bit) {
            convert = f3Bit1Range.getLowFrequency().compareTo(acLowerLimit) < 0 &&
                      f3Bit2Range.getLowFrequency().compareTo(acLowerLimit) < 0;
        } else {
            convert = f8BitRange.getLowFrequency().compareTo(acLowerLimit) < 0;
        }


        Frequency skySpread = null;
        FrequencyRange skyExtremes = null;
        if (!convert) {
            skySpectrum.addCoveredRange(f8BitRange);
            skySpectrum.addCoveredRange(f3Bit1Range).addCoveredRange(f3Bit2Range);
            skyExtremes = skySpectrum.getSpan();
            skySpread = skyExtremes.getWidth();
            convert = skySpread.compareTo(executorsCopyPathSignalSpreadLimit) >= 0;
        }

        // the L301 mixer brings signal from the front end into the UX.
        // If possible, try a single conversion that passes the whole
        // sky spectrum through one copy.
        Frequency L301_1 = null;
        Frequency L301_2 = null;
        if (!convert) {
            Frequency postL301_1Target = passBandAC.getCenterFrequency();    // AC UX Path is Typically Used!
            Frequency skyFreqCenter = skyExtremes.getCenterFrequency();
            Frequency idealLO = postL301_1Target.add(skyFreqCenter).divideBy(multL301_1);

            if (restrictedL301_1.getTunableRange().contains(idealLO)) {
                L301_1 = locOsc301_1.tuneTo(idealLO);
            } else {
                Frequency wiggleRoom = EXECUTORS_VIEW_OF_T304_FILTER.clone().subtract(skySpread).divideBy("2.0");
                L301_1 = restrictedL301_1.tuneTo(idealLO);
                Frequency deltaLO = L301_1.compareTo(idealLO) > 0 ?
                    L301_1.clone().subtract(idealLO) :
                    idealLO.clone().subtract(L301_1);

                convert = deltaLO.compareTo(wiggleRoom) > 0;
                if (!convert) {
                    L301_1 = locOsc301_1.tuneTo(L301_1);
                    L301_2 = null;
                }

            }
        }

        if (convert) {
            if (acIs8Bit) {
                L301_1 = tuneL301_1(new Frequency[] {f8Bit}, new Frequency[] {f3Bit1, f3Bit2});
                L301_2 = tuneL301_2(new Frequency[] {f3Bit1, f3Bit2}, L301_1);
            } else {
                L301_1 = tuneL301_1(new Frequency[] {f3Bit1, f3Bit2}, new Frequency[] {f8Bit});
                L301_2 = tuneL301_2(new Frequency[] {f8Bit}, L301_1);
            }
        }

        Frequency LO2;

        if (acIs8Bit) {
            // Quantization follows the path that carries the 8-bit baseband, here AC.
            client.setQuantization(8, 3, 8, 3);

            LO2 = calcL302FreqAC(L301_1, f8Bit, NARROW);
            loMap.get("L302-1").tuneTo(LO2);

            LO2 = calcL302FreqBD(L301_1, L301_2, f3Bit1, WIDE);
            loMap.get("L302-2").tuneTo(LO2);

            LO2 = calcL302FreqBD(L301_1, L301_2, f3Bit2, WIDE);
            loMap.get("L302-4").tuneTo(LO2);
        } else {
            client.setQuantization(3, 8, 3, 8);

            LO2 = calcL302FreqBD(L301_1, L301_2, f8Bit, NARROW);
            loMap.get("L302-2").tuneTo(LO2);

            LO2 = calcL302FreqAC(L301_1, f3Bit1, WIDE);
            loMap.get("L302-1").tuneTo(LO2);

            LO2 = calcL302FreqAC(L301_1, f3Bit2, WIDE);
            loMap.get("L302-3").tuneTo(LO2);

        }

        setUxSwitches(convert);

    }

    /**
     * Moves the whole range up, keeping its width, so its low edge meets acLowerLimit; e.g. limit
     * 18.0 and range 17.0–19.0 become 18.0–20.0. The range is changed in place, so callers reread
     * its center.
     */
    private void adjustAC(FrequencyRange desired) {
        Frequency desiredLow = desired.getLowFrequency();
        if (desiredLow.compareTo(acLowerLimit) < 0) {
            Frequency shift = acLowerLimit.clone().subtract(desiredLow);
            desired.shiftUpBy(shift);
        }
    }

    private void prepareToTune() {
        frontEnd = client.getActiveFrontEnds().get(0);
        switch(frontEnd.getBand()) {
        case EVLA_K:     acLowerLimit = EvlaAntennaElectronics.K_AC_LOWER_LIMIT;
                         // anything wider than this causes us to have to shift BD to the left
                         executorsCopyPathSignalSpreadLimit = new Frequency("3.744");
                         break;
        case EVLA_Ka:    acLowerLimit = EvlaAntennaElectronics.KA_AC_LOWER_LIMIT;
                         // has to be a little wider to make sure we can shift BD to the left and
                         // still fit into 4.0 GHz of bandwidth at T304's input
                         executorsCopyPathSignalSpreadLimit = new Frequency("3.616");
                         break;
        case EVLA_Q:     acLowerLimit = EvlaAntennaElectronics.Q_AC_LOWER_LIMIT;
                         // anything wider than this causes us to have to shift BD to the left
                         executorsCopyPathSignalSpreadLimit = new Frequency("3.616");
                         break;
        // For an unlisted band no AC shift is applied, and the zero spread limit is always
        // reached, so tuning always takes the two-conversion path.
        default:         acLowerLimit = new Frequency("0.0");
                         executorsCopyPathSignalSpreadLimit = new Frequency("0.0");
                         break;
        }

        // skySpectrum is reused across calls; clearing it keeps ranges from an earlier tuning out
        // of the span.
        skySpectrum.clear();
        // This must follow the front end lookup, since the restricted L301-1 range and multL301_1
        // come from that front end's LO path. Every tuneTo calls prepareToTune before anything
        // else.
        configureRestrictedL301_1();
    }

    /**
     * Scans L301-1 from the top of its restricted range down in l301Step steps and keeps the
     * setting that places the most AC and BD bandwidth inside passBandAC and passBandBD. Only a
     * strictly larger overlap replaces the best, so among equal results the highest LO wins. If
     * nothing ever overlaps, the top of the range is returned.
     */
    private Frequency tuneL301_1(Frequency[] acCenterFreqs, Frequency[] bdCenterFreqs) {

        // feed the L301-1, through the front end multiplier, into the LO input
        // of the mixer proxy.
        SignalMultiplier multiplier = new SignalMultiplier("Front End Mixer", multL301_1);
        multiplier.getInputPipe().connectInputTo(locOsc301_1);
        frontEndL301MixerProxy.getLocalOscillatorInputPipe().connectInputTo(multiplier.getOutputPipe());


        // Two centers on a side mean two 3-bit basebands; any other count is treated as 8-bit.
        int acBits = acCenterFreqs.length == 2 ? 3 : 8;
        int bdBits = bdCenterFreqs.length == 2 ? 3 : 8;
        Signal[] acSignals = new Signal[acCenterFreqs.length];
        Signal[] bdSignals = new Signal[bdCenterFreqs.length];
        for (int i = 0; i < acSignals.length; i++) acSignals[i] = new Signal(makeRange(acCenterFreqs[i], acBits), null);
        for (int i = 0; i < bdSignals.length; i++) bdSignals[i] = new Signal(makeRange(bdCenterFreqs[i], bdBits), null);

        FrequencyRange restrictedRange = restrictedL301_1.getTunableRange();

        // we're going to iterate over the whole Restricted LO spectrum to put BOTH AC + BD
        // inside their respective filter windows.
        Frequency low = restrictedRange.getLowFrequency();
        Frequency current = restrictedRange.getHighFrequency();

        Frequency bestLO = current.clone();
        Frequency bestOverlap = new Frequency("0.0");
        Frequency overlap = new Frequency();

        Frequency totalOverlap;
        // The bit sums are 3+3=6 for all 3-bit, 8+8=16 for all 8-bit and 3+8=11 for a mixed pair.
        switch (acBits + bdBits) {
            case 6  : totalOverlap = TOTAL_BW_3_BIT;
                      break;
            case 16 : totalOverlap = TOTAL_BW_8_BIT;
                      break;
            default : totalOverlap = TOTAL_BW_MIXED_BIT;
                      break;
        }

        // start at the top of the restricted range and step down until the
        // whole bandwidth fits or the range is exhausted.
        while (current.compareTo(low) >= 0) {

            locOsc301_1.tuneTo(current);

            overlap.reset();
            // mix each signal and add up how much of it lands in its filter
            for (Signal ac : acSignals) {
                FrequencyRange r = frontEndL301MixerProxy.mix(ac).getCurrentRange().getOverlapWith(passBandAC);
                if (r != null) overlap.add(r.getWidth());
            }

            for (Signal bd : bdSignals) {
                FrequencyRange r = frontEndL301MixerProxy.mix(bd).getCurrentRange().getOverlapWith(passBandBD);
                if (r != null) overlap.add(r.getWidth());
            }

            if (overlap.compareTo(bestOverlap) > 0) {
                // copy values, since current and overlap are modified in place
                bestLO.set(current.getValue(), current.getUnits());
                bestOverlap.set(overlap.getValue(), overlap.getUnits());

                // The scan stops early once the whole bandwidth of the bit mix fits.
                if (bestOverlap.compareTo(totalOverlap) >= 0) break;
            }

            current.subtract(l301Step);
        }
        return locOsc301_1.tuneTo(bestLO);
    }

    /**
     * Aims the BD bands at the center of the T304 input pass band. Two bands are centered as a
     * pair when bd2 - bd1 plus one 3-bit width fits that band; otherwise bd2 alone is centered. A
     * single band is centered directly.
     */
    private Frequency tuneL301_2(Frequency[] bdCenterFreqs, Frequency L301_1) {


        Frequency postL301_2Target = passBandT304Input.getCenterFrequency();
        Frequency skyFreqAtTgt;
        if (bdCenterFreqs.length == 2) {
            Frequency bd1 = bdCenterFreqs[0];
            Frequency bd2 = bdCenterFreqs[1];
            Frequency bdSpread = bd2.clone().subtract(bd1).add(BW_3_BIT);
            if (bdSpread.compareTo(passBandT304Input.getWidth()) <= 0) {
                skyFreqAtTgt = bd2.clone().add(bd1).divideBy(TWO);
            } else {
                skyFreqAtTgt = bd2;
            }
        } else {
            Frequency bdSpread = BW_3_BIT;
            skyFreqAtTgt = bdCenterFreqs[0];
        }

        // For example, 14.0 * 3 = 42.0, plus a target of 6.0, minus a sky of 32.0 gives 16.0;
        // divided by a multiplier of 4, that is 4.0.
        Frequency idealLO = L301_1.clone().multiplyBy(multL301_1).add(postL301_2Target).
                                                subtract(skyFreqAtTgt).divideBy(multL301_2);

        // The result is always snapped to a tunable step inside the restricted L301-2 range.
        Frequency restrictedLO = restrictedL301_2.getClosestTunableFrequency(idealLO);

        return locOsc301_2.tuneTo(restrictedLO);

    }

    // L302 = L301-1 * multiplier + offset - sky frequency
    Frequency calcL302FreqAC(Frequency L301_1, Frequency skyFreq, boolean wide) {

        // WIDE selects the 3-bit offset and NARROW the 8-bit one. Example: 14.0 * 3 = 42.0, plus
        // 3.072, minus a sky of 40.0, gives 5.072.
        Frequency offset = wide ? OFFSET_3_BIT_AC : OFFSET_8_BIT_MIX_AC;

        return L301_1.clone().multiplyBy(multL301_1).add(offset).subtract(skyFreq);

    }

    // without an L301-2 the BD path is tuned like AC; otherwise
    // L302 = L301-2 * multiplier + sky frequency + offset - L301-1 * multiplier
    Frequency calcL302FreqBD(Frequency L301_1, Frequency L301_2, Frequency skyFreq, boolean wide) {

        // Without a second LO, BD shares the first conversion, so its L302 follows the AC formula
        // and the AC offsets.
        if (L301_2 == null) return calcL302FreqAC(L301_1, skyFreq, wide);

        Frequency offset = wide ? OFFSET_3_BIT_BD : OFFSET_8_BIT_MIX_BD;

        Frequency LO1_1 = L301_1.clone().multiplyBy(multL301_1);
        Frequency LO1_2 = L301_2.clone().multiplyBy(multL301_2);

        return LO1_2.add(skyFreq).add(offset).subtract(LO1_1);

    }

    /**
     * Output switch 1 on both sides always takes the direct path. Switch 2 takes the LO2 input
     * only when a second conversion was tuned, and OUTPUT1 otherwise.
     */
    private void setUxSwitches(boolean convert) {
        uxOutTop1.selectInput("DIRECT");
        uxOutBottom1.selectInput("DIRECT");
        String input = convert ? "LO2" : "OUTPUT1";
        uxOutTop2.selectInput(input);
        uxOutBottom2.selectInput(input);
    }

}
