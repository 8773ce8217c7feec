/*
 * Validation checks for antenna-electronics and correlator setups, applied only when the
 * resource's user-defined "UI" value marks it as the "OSRO" layout. Each check extends Validation:
 * passesTest clears its saved state, reads tuning specs from the container's target and keeps the
 * numbers it compared, and displayMessage and debugMessage then build text from those saved
 * fields. So the message methods describe only the most recent passesTest call and should run
 * after it. Two of the checks also set the container's foundCriticalViolation flag when a hard
 * limit fails. Doppler conversion errors are caught and saved so the messages can report them.
 */
package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.model.resource.AntennaElectronics;
import edu.lorvero.sss.model.resource.CorrelatorSubband;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.ResourceComponentValidator;
import edu.lorvero.sss.model.resource.TuningSpecification;
import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the OSRO resource classifiers and four nested checks that share them as a gate, so that
 * non-OSRO resources pass without being examined.
 */
class OsroValidations
{
    /**
     * True only for a non-null resource whose "UI" user-defined value is exactly "OSRO";
     * "OSRO_EXPANDED" does not match here.
     */
    static boolean looksLikeOsroOriginal(Resource r)
    {
        return ((r != null) && "OSRO".equals(r.getUserDefinedValues().get("UI")));
    }


    /**
     * True only for a non-null resource whose "UI" value is exactly "OSRO_EXPANDED". A null
     * resource gives false.
     */
    static boolean looksLikeOsroExpanded(Resource r)
    {
        return ((r != null) && "OSRO_EXPANDED".equals(r.getUserDefinedValues().get("UI")));
    }


    /**
     * Because both classifiers return false for null, a null resource counts as normal here, as
     * does any resource whose "UI" value is missing or is some other string.
     */
    static boolean looksNormal(Resource r)
    {
        return (!looksLikeOsroOriginal(r) && !looksLikeOsroExpanded(r));
    }


    /**
     * Checks that one output pair's subband center sky frequency leaves room for half the subband
     * bandwidth inside the pair's lowest and highest tunable frequencies. A failure is an ERROR
     * and marks the container as having a critical violation.
     */
    static class CenterFreqMinMaxValidation
        extends Validation<EvlaAntennaElectronics>
    {
        /**
         * Tuning spec name for the pair, such as "A0/C0". Messages show "AC" when it starts with
         * "A" and "BD" otherwise.
         */
        private String                   specName;
        /**
         * Set when the spec holds a rest frequency, so the sky center is computed through the
         * Doppler shift.
         */
        private boolean                  isRestFreq;
        private boolean                  tooLow;
        private boolean                  tooHigh;
        /**
         * Lowest allowed subband center: the pair's lowest frequency plus half the bandwidth.
         * Stays null if no bandwidth could be deduced.
         */
        private Frequency                centerLow;
        /**
         * Highest allowed subband center. It is only computed when the low test passed, so it can
         * be null even after a run.
         */
        private Frequency                centerHigh;
        private Frequency                sbCenterSky;
        /**
         * Saved conversion failure. When it is non-null the messages report it instead of the
         * limits.
         */
        private CoordinateConversionException coordConvEx;
        private ResourceComponentValidator    resourceProvider;
        private TuningSpecification          ts;
        /**
         * Time of the target's latest auto-tuning, used as the moment for Doppler shifting.
         */
        private Date                         timeTunedAt;


        /**
         * The constructor calls reset so the fields and severity are set before any passesTest or
         * message call.
         */
        protected CenterFreqMinMaxValidation(
            AbstractValidator<EvlaAntennaElectronics> validationContainer,
            ResourceComponentValidator resourceProvider,
            ValidationPurpose reasonForValidation,
            String specificationName)
        {
            super(validationContainer, reasonForValidation);
            this.resourceProvider = resourceProvider;
            this.specName = specificationName;
            reset();
        }


        /**
         * Puts severity back to ERROR and clears every saved result, so values from an earlier run
         * cannot leak into this run's messages.
         */
        private void reset()
        {
            severity    = FailureSeverity.ERROR;
            isRestFreq  = false;
            tooLow      = false;
            tooHigh     = false;
            centerLow   = null;
            centerHigh  = null;
            sbCenterSky = null;
            coordConvEx = null;
            ts          = null;
            timeTunedAt = null;
        }


        /**
         * Non-OSRO resources pass at once, without reset. The saved fields then still hold the
         * results of any earlier run.
         */
        protected boolean passesTest()
        {
            if (!looksLikeOsroOriginal(resourceProvider.getResource()))
            {
                return true;
            }

            // Clears the state only after the OSRO gate, so this run starts from all-false flags.
            reset();
            ts          = container.getTarget().getTuningSpec(specName);
            timeTunedAt = container.getTarget().getTimeOfMostRecentAutoTuning();

            // A missing or dormant spec leaves both flags false, so the check passes.
            if ((ts != null) && !ts.isDormant())
            {
                isRestFreq = ts.isForRestFrequency();
                try
                {
                    // Rest frequencies are shifted to sky frequencies at the tuning time. Sky
                    // frequencies are used as given.
                    sbCenterSky = (isRestFreq ? ts.calcDopplerShiftedFrequency(timeTunedAt)
                                              : ts.getFrequency());
                }
                catch (CoordinateConversionException cce)
                {
                    // On a conversion failure the raw spec frequency is kept for the messages and
                    // the test fails at once. This return comes before the critical-violation flag
                    // is set.
                    sbCenterSky = ts.getFrequency();
                    coordConvEx = cce;
                    return false;
                }

                // Bandwidth comes from the spec's offset via the lookup table. An offset not in
                // the table gives null and skips both edge tests, so the check passes.
                Frequency sbHalfBw = deduceSubbandBandwidth(ts.getOffsetFromCenter());

                if (sbHalfBw != null)
                {
                    // The result of divideBy is not kept, so the halving works only through
                    // sbHalfBw itself. That object is new from deduceSubbandBandwidth, so no
                    // shared value changes.
                    sbHalfBw.divideBy("2.0");

                    // Example: a lowest frequency of 2000 MHz and a 128 MHz subband give half 64
                    // and centerLow 2064 MHz. A sky center of 2050 MHz then sets tooLow.
                    centerLow = container.getTarget().getLowestFrequency(specName, true).add(sbHalfBw).normalize();
                    tooLow    = (sbCenterSky.compareTo(centerLow) < 0);

                    // At most one of tooLow and tooHigh can become true. The display and debug
                    // messages rely on this and show only the low branch when tooLow is set.
                    if (!tooLow)
                    {
                        // can avoid high test if low value already identified as a problem
                        centerHigh = container.getTarget().getHighestFrequency(specName, true).subtract(sbHalfBw).normalize();
                        tooHigh    = (sbCenterSky.compareTo(centerHigh) > 0);
                    }
                }
            }

            // Any failed edge test flags the container, which is cast to EvlaAntennaElecValidator.
            // This cast assumes the container is always of that type.
            boolean passes = !tooHigh && !tooLow;

            if (!passes)
            {
                ((EvlaAntennaElecValidator) container).foundCriticalViolation = true;
            }

            // Returns the same value as passes.
            return (!tooHigh && !tooLow);
        }


        // maps a tuning spec offset (MHz) to the subband bandwidth (MHz) it implies
        private static final HashMap<Double, Double> OFFSET_TO_BW = new HashMap<Double, Double>();
        /**
         * Keys are offsets in MHz and values are bandwidths in MHz. For example, an offset of 64.0
         * maps to a bandwidth of 128.0, which deduceSubbandBandwidth returns as a 128 MHz
         * Frequency.
         */
        static
        {
            OFFSET_TO_BW.put(64.0, 128.0);
            OFFSET_TO_BW.put(96.0, 64.0);
            OFFSET_TO_BW.put(80.0, 32.0);
            OFFSET_TO_BW.put(72.0, 16.0);
            OFFSET_TO_BW.put(68.0, 8.0);
            OFFSET_TO_BW.put(70.0, 4.0);
            OFFSET_TO_BW.put(69.0, 2.0);
            OFFSET_TO_BW.put(68.5, 1.0);
            OFFSET_TO_BW.put(68.25, 0.5);
            OFFSET_TO_BW.put(68.375, 0.25);
            OFFSET_TO_BW.put(68.3125, 0.125);
            OFFSET_TO_BW.put(68.28125, 0.0625);
            OFFSET_TO_BW.put(68.265625, 0.03125);
        }


        /**
         * Turns the spec's offset into a MHz value, reduces it onto the subband grid, rounds it to
         * six decimals and looks it up. Returns null when no table key matches.
         */
        private Frequency deduceSubbandBandwidth(Frequency tuningSpecOffset)
        {
            // have to convert to MHz and use limited decimal places to make good hash map lookups down the road
            BigDecimal offsetMHz = tuningSpecOffset.toUnits(FrequencyUnits.MEGAHERTZ);

            // offsets beyond the subband grid width are reduced to their remainder within the grid
            if (tuningSpecOffset.compareTo(WidarBaseband.SB_GRID_WIDTH) > 0)
            {
                // Keeps only the remainder of the division. For instance, an offset of one grid
                // width plus 64 MHz reduces to 64 and maps to 128 MHz.
                offsetMHz = offsetMHz.divideAndRemainder(WidarBaseband.SB_GRID_WIDTH.toUnits(FrequencyUnits.MEGAHERTZ))[1];
            }

            // Six decimal places cover the finest keys, such as 68.265625. Rounding here removes
            // tiny extra digits so the double key equals the table entry exactly.
            offsetMHz          = MathUtil.setDecimalPlaces(offsetMHz, 6);
            Double  bwMHz      = OFFSET_TO_BW.get(offsetMHz.doubleValue());
            // The bandwidth is wrapped in a new Frequency in MHz, so callers can change it, as
            // passesTest does when it halves it.
            return ((bwMHz != null) ? new Frequency(BigDecimal.valueOf(bwMHz.doubleValue()), FrequencyUnits.MEGAHERTZ) : null);
        }


        /**
         * Chooses one of three texts: the conversion error, a "valid" note, or the out-of-range
         * explanation with the bandwidth-dependent limit and the absolute band edge.
         */
        protected String displayMessage()
        {
            StringBuilder msg         = new StringBuilder();
            // Spec names starting with "A" display as "AC". Every other name, including the
            // "B0/D0" pair, displays as "BD".
            String        displayName = (specName.startsWith("A") ? "AC" : "BD");

            // A conversion error takes precedence. Both flags are still false in that case, so
            // without this branch the pair would be reported as valid.
            if (coordConvEx != null)
            {
                msg.append("There was a problem converting the Doppler tracking position ")
                    .append("information for ")
                   .append(displayName)
                   .append(".  The problem reported by the coordinate system conversion logic ")
                   .append("was: ")
                   .append(coordConvEx.getMessage());
            }
            else if (!tooLow && !tooHigh)
            {
                msg.append("Output Pair ")
                   .append(displayName)
                   .append(" is valid.");
            }
            else
            {
                msg.append("The ");
                if (isRestFreq)
                {
                    msg.append("calculated ");
                }
                msg.append("center sky frequency ")
                   .append("for Output Pair ")
                   .append(displayName)
                   .append(", ")
                   .append(sbCenterSky.normalize().toString(1, 9));

                // For the absolute edge this calls getLowestFrequency without the boolean
                // argument. It is the pair's limit regardless of bandwidth, unlike centerLow,
                // which includes the half-bandwidth margin.
                if (tooLow)
                {
                   msg.append(", is too low.  The minimum value for this pair at its ")
                      .append("current bandwidth is ")
                      .append(centerLow.normalize().toString(1, 9))
                      .append(".  Regardless of bandwidth, the low edge ")
                      .append("of this pair must be at or above ")
                      .append(container.getTarget().getLowestFrequency(specName).normalize().toString(1, 9))
                      .append('.');
                }
                else
                {
                   msg.append(", is too high.  The maximum value for this pair at its ")
                      .append("current bandwidth is ")
                      .append(centerHigh.normalize().toString(1, 9))
                      .append(".  Regardless of bandwidth, the high edge ")
                      .append("of this pair must be at or below ")
                      .append(container.getTarget().getHighestFrequency(specName).normalize().toString(1, 9))
                      .append('.');
                }
            }

            return msg.toString();
        }


        /**
         * Unlike displayMessage, this adds the conversion note and then also appends the limit
         * result, which after a conversion failure reads as no problems.
         */
        protected String debugMessage()
        {
            StringBuilder msg = new StringBuilder();

            // After a conversion failure, passesTest returned before testing limits, so the text
            // that follows always reports no problems.
            if (coordConvEx != null)
            {
                msg.append("Problem getting sky freq from rest freq for ")
                   .append(specName)
                   .append(", CoordConvEx: ")
                   .append(coordConvEx.getMessage())
                   .append(".  Used sky freq in test.  ");
            }

            if (!tooLow && !tooHigh)
            {
                msg.append("No problems for ")
                   .append(specName)
                   .append('.');
            }
            else
            {
                msg.append(specName)
                   .append(" SB center = ")
                   .append(sbCenterSky.normalize().toString(1, 9));

                if (tooLow)
                {
                   msg.append(", low limit = ")
                      .append(centerLow)
                      .append('.');
                }
                else
                {
                   msg.append(", high limit = ")
                      .append(centerHigh)
                      .append('.');
                }

                if (isRestFreq)
                {
                    msg.append("  However, this was a rest frequency.");
                }
            }

            return msg.toString();
        }
    }

    /**
     * The largest allowed distance between the AC and BD subband centers. It is built from the
     * string "10.0" in Frequency's default units.
     */
    private static final Frequency MAX_SB_CENTER_SPREAD = new Frequency("10.0");

    /**
     * Checks that the Doppler-shifted, offset centers of the "A0/C0" and "B0/D0" specs lie no
     * further apart than MAX_SB_CENTER_SPREAD. If either spec holds a rest frequency, a failure is
     * only a warning.
     */
    static class MaxSpreadValidation
        extends Validation<EvlaAntennaElectronics>
    {
        /**
         * Maps the spec whose conversion threw to the exception. Each run stores at most one
         * entry, because the first throw ends the try block.
         */
        private Map<TuningSpecification, CoordinateConversionException> coordConvExceptions;
        private Frequency                    centerAC;
        private Frequency                    centerBD;
        /**
         * Width of the range between the two centers. It stays null if a conversion failed or a
         * spec was missing or dormant.
         */
        private Frequency                    centerSpread;
        private Date                         timeTunedAt;
        private ResourceComponentValidator   resourceProvider;


        /**
         * The map must exist before reset runs, because reset clears it.
         */
        protected MaxSpreadValidation(
            AbstractValidator<EvlaAntennaElectronics> validationContainer,
            ResourceComponentValidator resourceProvider,
            ValidationPurpose reasonForValidation)
        {
            super(validationContainer, reasonForValidation);
            this.resourceProvider    = resourceProvider;
            coordConvExceptions      = new HashMap<TuningSpecification, CoordinateConversionException>();
            reset();
        }


        /**
         * Also clears the exception map, so messages reflect only this run. Severity goes back to
         * ERROR, which passesTest may lower to WARNING.
         */
        private void reset()
        {
            coordConvExceptions.clear();
            severity     = FailureSeverity.ERROR;
            centerAC     = null;
            centerBD     = null;
            centerSpread = null;
            timeTunedAt  = null;
        }


        /**
         * Like the other OSRO checks, non-OSRO resources return true before reset, so the earlier
         * state stays.
         */
        protected boolean passesTest()
        {
            if (!looksLikeOsroOriginal(resourceProvider.getResource()))
            {
                return true;
            }

            reset();
            boolean               passes     = true;
            EvlaAntennaElectronics antElec    = container.getTarget();
            // The pair names are fixed here, unlike the per-pair checks that take a spec name.
            TuningSpecification   tsAC       = antElec.getTuningSpec("A0/C0");
            TuningSpecification   tsBD       = antElec.getTuningSpec("B0/D0");

            // Both specs must be present and active. Otherwise passes stays true and the failure
            // branch below, which dereferences both specs, is never reached.
            if ((tsAC != null) && (tsBD != null) && !tsAC.isDormant() && !tsBD.isDormant())
            {
                timeTunedAt = antElec.getTimeOfMostRecentAutoTuning();
                try
                {
                    // The AC center is assigned before BD is computed. The catch block relies on
                    // this order to tell which spec threw.
                    centerAC = tsAC.calcOffsetDopplerShiftedFrequency(antElec.getTuningLimits(tsAC.getName()),
                                                                      timeTunedAt);
                    centerBD = tsBD.calcOffsetDopplerShiftedFrequency(antElec.getTuningLimits(tsBD.getName()),
                                                                      timeTunedAt);
                }
                catch (CoordinateConversionException cce)
                {
                    // centerAC was nulled by reset, so a null value here means the AC call threw
                    // and a non-null value means the BD call threw.
                    coordConvExceptions.put((centerAC == null ? tsAC : tsBD), cce);
                    passes = false;
                }

                if (passes)
                {
                    // Example, in the limit's units: centers at 3.0 and 8.5 give a width of 5.5
                    // and pass. Centers at 3.0 and 14.0 give 11.0 and fail, since only widths up
                    // to 10.0 are allowed.
                    centerSpread = new FrequencyRange(centerAC, centerBD).getWidth();
                    // A spread exactly equal to the limit passes, because the test is less than or
                    // equal to.
                    passes      = (centerSpread.compareTo(MAX_SB_CENTER_SPREAD) <= 0);
                }

            }

            if (!passes)
            {
                // A rest frequency can change its sky value by observing time, so the failure
                // becomes a WARNING and the container is not flagged. This covers conversion
                // failures as well as a spread that is too wide.
                if (tsAC.isForRestFrequency() || tsBD.isForRestFrequency())
                {
                    severity = FailureSeverity.WARNING;
                }
                else
                {
                    ((EvlaAntennaElecValidator) container).foundCriticalViolation = true;
                }
            }

            return passes;
        }


        /**
         * Lists any conversion failure. Only when there is none does it ask for a smaller spread,
         * adding the rest-frequency note when the severity was lowered to WARNING.
         */
        protected String displayMessage()
        {
            StringBuilder msg     = new StringBuilder();
            boolean       hadCCE = false;

            // The map holds at most one entry per run, so this loop writes at most one conversion
            // message.
            for (TuningSpecification ts : coordConvExceptions.keySet())
            {
                msg.append("There was a problem converting the Doppler tracking position ")
                    .append("information for ")
                   .append(ts.getName())
                   .append(".  The problem reported by the coordinate system conversion logic ")
                   .append("was: ")
                   .append(coordConvExceptions.get(ts).getMessage());

                hadCCE = true;
            }

            // hadCCE stops the spread advice from showing when the failure came from a conversion
            // error rather than from the spread.
            if (!hadCCE)
            {
                msg.append("Please change one of your frequencies so that the spread between ")
                   .append("them is no larger than ")
                   .append(MAX_SB_CENTER_SPREAD)
                   .append('.');

                // Severity is only WARNING when passesTest lowered it for a rest frequency, so
                // this note matches that case.
                if (severity.equals(FailureSeverity.WARNING))
                {
                    msg.append("  Since one or both of your frequencies are rest frequencies ")
                       .append("you are allowed to save this configuration.  However, if ")
                       .append("the resultant sky frequencies are such that AC and BD are far apart ")
                       .append("at the time your scan is executed, your observation may fail. ")
                       .append("It is safer to change your values so that this will not happen.");
                }
            }

            return msg.toString();
        }


        /**
         * Shows whichever centers and spread were computed and skips the null ones, then adds full
         * stack traces for any conversion failure.
         */
        protected String debugMessage()
        {
            StringBuilder msg = new StringBuilder();

            msg.append("Max spread violation.");
            if (centerAC != null)
            {
                msg.append("  A0/C0 center = ")
                   .append(centerAC.normalize())
                   .append('.');
            }
            if (centerBD != null)
            {
                msg.append("  B0/D0 center = ")
                   .append(centerBD.normalize())
                   .append('.');
            }
            if (centerSpread != null)
            {
                msg.append("  Center spread = ")
                   .append(centerSpread.normalize())
                   .append('.');
            }

            msg.append("  ");
            for (TuningSpecification ts : coordConvExceptions.keySet())
            {
                msg.append("Coord conv ex for ")
                   .append(ts.getName())
                   .append(":\n");

                // Writes one stack frame per line after the spec name.
                for (StackTraceElement ste : coordConvExceptions.get(ts).getStackTrace())
                {
                    msg.append(ste.toString()).append("\n");
                }
            }

            return msg.toString();
        }
    }


    /**
     * Compares one pair's sky center with the first active receiver band's extended ranges and
     * then its nominal range. It is always only a WARNING and never flags a critical violation.
     */
    static class ReceiverLimitsValidation
        extends Validation<EvlaAntennaElectronics>
    {
        private String                   specName;
        private boolean                  isRestFreq;
        private boolean                  tooLow;
        private boolean                  tooHigh;
        /**
         * Set only on a low failure, so it is null when limitHigh is set, and the other way round.
         */
        private Frequency                limitLow;
        private Frequency                limitHigh;
        private Frequency                sbCenterSky;
        /**
         * Name of the violated extended range, or "nominal" when only the nominal range was
         * missed.
         */
        private String                   limitName;
        private ReceiverBand             band;
        private CoordinateConversionException coordConvEx;
        private ResourceComponentValidator    resourceProvider;
        private TuningSpecification          ts;
        private Date                         timeTunedAt;


        /**
         * Package-private, unlike the other checks' protected constructors. Like them, it calls
         * reset so the fields start cleared.
         */
        ReceiverLimitsValidation(
            AbstractValidator<EvlaAntennaElectronics> validationContainer,
            ResourceComponentValidator resourceProvider,
            ValidationPurpose reasonForValidation,
            String specificationName)
        {
            super(validationContainer, reasonForValidation);
            this.resourceProvider = resourceProvider;
            this.specName = specificationName;
            reset();
        }


        /**
         * Severity is reset to WARNING on each run. Nothing in this class raises it.
         */
        private void reset()
        {
            // Out-of-band frequencies are brought to the user's attention but do not block the
            // configuration.
            severity    = FailureSeverity.WARNING;
            isRestFreq  = false;
            tooLow      = false;
            tooHigh     = false;
            limitLow    = null;
            limitHigh   = null;
            sbCenterSky = null;
            limitName   = null;
            coordConvEx = null;
            ts          = null;
            timeTunedAt = null;
        }


        /**
         * The OSRO gate, the Doppler handling and the early failure on a conversion error work the
         * same way as in CenterFreqMinMaxValidation.
         */
        protected boolean passesTest()
        {
            if (!looksLikeOsroOriginal(resourceProvider.getResource()))
            {
                return true;
            }

            reset();
            ts          = container.getTarget().getTuningSpec(specName);
            timeTunedAt = container.getTarget().getTimeOfMostRecentAutoTuning();

            if ((ts != null) && !ts.isDormant())
            {
                isRestFreq = ts.isForRestFrequency();
                try
                {
                    // Rest frequencies are shifted to sky at the latest auto-tuning time, so the
                    // band comparison uses the frequency the receiver would actually see.
                    sbCenterSky = (isRestFreq ? ts.calcDopplerShiftedFrequency(timeTunedAt)
                                              : ts.getFrequency());
                }
                catch (CoordinateConversionException cce)
                {
                    // Keeps the unshifted frequency for the messages and fails at once, so neither
                    // range check runs.
                    sbCenterSky = ts.getFrequency();
                    coordConvEx = cce;
                    return false;
                }

                // Uses the first element returned by getActiveReceivers, so only one band is
                // checked even if more are active.
                band = container.getTarget().getActiveReceivers().first();

                List<ReceiverBand.NamedRange> ranges = band.getExtendedRanges();

                // Walks the extended ranges from the end of the list toward the start. It records
                // the first range met that misses the frequency, which is the last such range in
                // list order.
                for (int i = ranges.size() - 1; i >= 0; i--)
                {
                    ReceiverBand.NamedRange  namedRange = ranges.get(i);
                    FrequencyRange          bandRange  = namedRange.getRange();

                    // A frequency inside every extended range leaves both flags false, which lets
                    // the nominal check run.
                    if (!bandRange.contains(sbCenterSky))
                    {
                        limitName = namedRange.getName();

                        // Anything below the range's low edge is too low. Any other miss is
                        // treated as too high.
                        if (sbCenterSky.compareTo(bandRange.getLowFrequency()) < 0)
                        {
                            tooLow = true;
                            limitLow = bandRange.getLowFrequency();
                        }
                        else
                        {
                            tooHigh = true;
                            limitHigh = bandRange.getHighFrequency();
                        }

                        // stop at the last range in the list that does not contain the frequency
                        break;
                    }
                }

                // only if no extended range was violated, check against the nominal range
                if (!tooLow && !tooHigh)
                {
                    // The nominal range is tested only when all extended ranges contain the
                    // frequency, so at most one limit is ever reported.
                    FrequencyRange bandRange = band.getNominalRange();

                    if (!bandRange.contains(sbCenterSky))
                    {
                        // The fixed name "nominal" feeds the message text "receiver band's nominal
                        // lower limit".
                        limitName = "nominal";

                        if (sbCenterSky.compareTo(bandRange.getLowFrequency()) < 0)
                        {
                            tooLow = true;
                            limitLow = bandRange.getLowFrequency();
                        }
                        else
                        {
                            tooHigh = true;
                            limitHigh = bandRange.getHighFrequency();
                        }
                    }
                }
            }

            return (!tooLow && !tooHigh);
        }


        /**
         * Unlike CenterFreqMinMaxValidation, the conversion-error text uses the raw spec name
         * rather than "AC" or "BD".
         */
        protected String displayMessage()
        {
            StringBuilder msg         = new StringBuilder();
            String        displayName = (specName.startsWith("A") ? "AC" : "BD");

            if (coordConvEx != null)
            {
                msg.append("There was a problem converting the Doppler tracking position ")
                    .append("information for ")
                   .append(specName)
                   .append(".  The problem reported by the coordinate system conversion logic ")
                   .append("was: ")
                   .append(coordConvEx.getMessage());
            }
            else if (!tooLow && !tooHigh)
            {
                msg.append("Output Pair ")
                   .append(displayName)
                   .append(" is valid.");
            }
            else
            {
                msg.append("The ");
                if (isRestFreq)
                {
                    msg.append("calculated ");
                }
                msg.append("center sky frequency ")
                   .append("for Output Pair ")
                   .append(displayName)
                   .append(", ")
                   .append(sbCenterSky.normalize().toString(1, 9));

                if (tooLow)
                {
                   msg.append(", is below the receiver band's ")
                      .append(limitName)
                      .append(" lower limit of ")
                      .append(limitLow);
                }
                else
                {
                   msg.append(", is above the receiver band's ")
                      .append(limitName)
                      .append(" upper limit of ")
                      .append(limitHigh);
                }

                // The message tells the user that no change is needed, which matches the WARNING
                // severity set in reset.
                msg.append(".  This is not something you need to change; we just wanted to ")
                   .append("bring it to your attention.");

                if (isRestFreq)
                {
                    msg.append("  Since you entered a rest frequency, this might not ")
                       .append("be an issue at the time of observation.");
                }
            }

            return msg.toString();
        }


        /**
         * The rest-frequency branch prints the spec's stored frequency next to the computed sky
         * center, so both can be compared.
         */
        protected String debugMessage()
        {
            StringBuilder msg = new StringBuilder();

            if (coordConvEx != null)
            {
                msg.append("Problem getting sky freq from rest freq for ")
                   .append(specName)
                   .append(", CoordConvEx: ")
                   .append(coordConvEx.getMessage());
            }
            else if (!tooLow && !tooHigh)
            {
                msg.append("No problems for ")
                   .append(specName)
                   .append('.');
            }
            else
            {
                msg.append(specName)
                   .append(" SB sky center = ")
                   .append(sbCenterSky.normalize().toString(1, 9));

                // ts is non-null here because the limit flags can only be set after ts was found
                // and active.
                if (isRestFreq)
                {
                    msg.append(", rest freq = ")
                       .append(ts.getFrequency());
                }

                if (tooLow)
                {
                   msg.append(", low limit = ")
                      .append(limitLow).append('.');
                }
                else
                {
                   msg.append(", high limit = ")
                      .append(limitHigh).append('.');
                }
            }

            return msg.toString();
        }
    }

    /**
     * Checks that the correlator actually centered the first subband of a pair's baseband at the
     * Doppler-shifted frequency that the antenna tuning spec requested. Any mismatch is an ERROR.
     */
    static class SubbandCenterValidation
        extends Validation<EvlaWidarConfiguration>
    {
        private String specName;
        /**
         * Worked out once in the constructor: "AC" for names starting with "A", otherwise "BD".
         */
        private String specNameForDisplay;
        private Frequency sbCenterActual;
        private Frequency sbCenterExpected;
        private ResourceComponentValidator resourceProvider;
        private CoordinateConversionException coordConvEx;


        /**
         * Targets the WIDAR configuration, and reaches the antenna electronics through its signal
         * source.
         */
        protected SubbandCenterValidation(
            AbstractValidator<EvlaWidarConfiguration> validationContainer,
            ResourceComponentValidator resourceProvider,
            ValidationPurpose reasonForValidation,
            String specificationName)
        {
            super(validationContainer, reasonForValidation);

            this.resourceProvider = resourceProvider;
            this.specName = specificationName;
            // specName must be non-null here, because startsWith is called on it.
            this.specNameForDisplay = (this.specName.startsWith("A") ? "AC" : "BD");

            this.reset();
        }


        private void reset()
        {
            this.severity = FailureSeverity.ERROR;
            this.sbCenterActual = null;
            this.sbCenterExpected = null;
            this.coordConvEx = null;
        }


        /**
         * Unlike the other checks, reset runs before the OSRO test, and that test is part of the
         * main condition. A non-OSRO resource therefore passes with freshly cleared state.
         */
        protected boolean passesTest()
        {
            reset();
            boolean passes = true;
            // The tuning spec and the auto-tuning time come from the configuration's signal
            // source, not from the configuration itself.
            AntennaElectronics antElec = container.getTarget().getSignalSource();

            TuningSpecification ts = antElec.getTuningSpec(specName);

            // A missing or dormant spec, or a resource that is not "OSRO", leaves passes true.
            if ((ts != null)
                && !ts.isDormant()
                && looksLikeOsroOriginal(resourceProvider.getResource()))
            {
                WidarBaseband bb = container.getTarget().getWidarBaseband(specName);

                if ((bb != null) && (bb.getSubbandCount() > 0))
                {
                    // Only the first subband is compared. A baseband that is missing or has no
                    // subbands passes.
                    CorrelatorSubband sb = bb.getSubbands().get(0);

                    try
                    {
                        Date timeTunedAt = antElec.getTimeOfMostRecentAutoTuning();
                        // Actual center is read from the subband's proxied range. Expected center
                        // is always computed through the Doppler shift, even for sky frequencies.
                        sbCenterActual   = sb.getProxiedRange().getCenterFrequency();
                        sbCenterExpected = ts.calcDopplerShiftedFrequency(timeTunedAt);

                        // Both values are converted to millihertz and cut to whole numbers by
                        // longValue, which drops the fraction. Example: 1000000000.0004 Hz becomes
                        // 1000000000000 mHz, so sub-millihertz differences are ignored.
                        long mHzActual   = sbCenterActual.toUnits(FrequencyUnits.MILLIHERTZ).longValue();
                        long mHzExpected = sbCenterExpected.toUnits(FrequencyUnits.MILLIHERTZ).longValue();

                        // Exact equality of the whole-millihertz values is required. A
                        // one-millihertz difference fails.
                        passes           = (mHzActual == mHzExpected);
                    }
                    catch (CoordinateConversionException cce)
                    {
                        // sbCenterActual may already be set when the Doppler call throws, but
                        // sbCenterExpected stays null. The conversion branch of displayMessage
                        // then avoids using it.
                        coordConvEx = cce;
                        passes      = false;
                    }
                }
            }

            return passes;
        }


        /**
         * When there is no conversion error, the message explains the likely cause, a pair tuned
         * too far apart, and quotes both centers to nine decimals.
         */
        protected String displayMessage()
        {
            StringBuilder msg = new StringBuilder();

            if (coordConvEx != null)
            {
                msg.append("There was a problem converting the Doppler tracking position ")
                    .append("information for ")
                   .append(specNameForDisplay)
                   .append(".  The problem reported by the coordinate system conversion logic ")
                   .append("was: ")
                   .append(coordConvEx.getMessage());
            }
            else
            {
                msg.append("The tuning logic was unable to place the frequency for Sampler Ouput ")
                   .append(specNameForDisplay)
                   .append(" where you requested.  ")
                   .append("If there are other messages about this Sampler Output on your screen, ")
                   .append("first handle those and this problem may disappear. ")
                   .append("If there are not any other messages, it is likely that for your ")
                   .append("particular request the two frequencies you requested are too far apart ")
                   .append("for the tuning system.  Try more closely spaced frequencies.")
                   .append("  (The tuning logic received a request to tune to ")
                   .append(this.sbCenterExpected.normalize().toString(1, 9))
                   .append(" but centered the subband at ")
                   .append(this.sbCenterActual.normalize().toString(1, 9))
                   .append(".)");
            }

            return msg.toString();
        }


        /**
         * The expected center falls back to "unknown" when it was never computed, for example
         * after a conversion failure.
         */
        protected String debugMessage()
        {
            StringBuilder msg = new StringBuilder();

            // Always worded as a tuning failure, so it is meant to be read only after passesTest
            // returned false.
            msg.append("Subband for sampler output ")
               .append(this.specName)
               .append(" was not tuned as requested.  ")
               .append("Wanted SB center at ")
               .append(this.sbCenterExpected == null ? "unknown" : this.sbCenterExpected.normalize().toString())
               .append(" but got SB center of ")
               .append(this.sbCenterActual.normalize().toString())
               .append('.');

            return msg.toString();
        }
    }
}
