/*
 * Checks a WIDAR correlator configuration by building a list of inner Validation checks, each
 * reading the configuration through its container's target. The validator holds a Resource given
 * through setResource and passes itself as the ResourceComponentValidator, so the receiver-limit
 * and baseband-placement checks can read that resource and skip work for resources the OSRO helper
 * methods flag. The checks cover receiver band limits for each sampler output, baseband centers
 * against tuning specifications, the presence of subbands, data rate thresholds and baseline board
 * pair allocation. Each check's passesTest fills state that its displayMessage and debugMessage
 * read afterward, so the messages only mean something after a test has run.
 */
package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.measure.DataRate;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.model.resource.CorrelatorBaseband;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.ResourceComponentValidator;
import edu.lorvero.sss.model.resource.TuningSpecification;
import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Checks the validity of EVLA configurations centered around the WIDAR correlator.
 */
public class EvlaWidarConfigValidator extends AbstractValidator<EvlaWidarConfiguration>
        implements ResourceComponentValidator {
    /**
     * Stays null until setResource is called; the inner checks fetch it on every test run rather
     * than copying it, so a later setResource affects later runs.
     */
    private Resource resource = null;

    /**
     * Constructor.
     */
    public EvlaWidarConfigValidator() {
        // Registers this validator under its own class name and ties it to EvlaWidarConfiguration
        // as the target type.
        super(EvlaWidarConfigValidator.class.getName(), EvlaWidarConfiguration.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setResource(Resource newResource) {
        resource = newResource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Resource getResource() {
        return resource;
    }

    /**
     * Returns the validations that will be run on EvlaWidarConfiguration instances.
     *
     * @param  purpose Explains the types of validations to perform.
     * @return The prescribed collection of validations to be run.
     */
    protected List<Validation<EvlaWidarConfiguration>> makeValidationList(ValidationPurpose purpose) {
        // A fresh list is built on every call, so each set of checks gets its own per-run state;
        // checks are added in the order shown.
        List<Validation<EvlaWidarConfiguration>> validations = new ArrayList<Validation<EvlaWidarConfiguration>>();

        // Each name must match both a tuning specification name and a WIDAR baseband name; if
        // either is missing, that check's guard is false and it passes without checking anything.
        validations.add(new ReceiverLimitsValidation(this, this, purpose, "A0/C0"));
        validations.add(new ReceiverLimitsValidation(this, this, purpose, "B0/D0"));
        validations.add(new ReceiverLimitsValidation(this, this, purpose, "A1/C1"));
        validations.add(new ReceiverLimitsValidation(this, this, purpose, "A2/C2"));
        validations.add(new ReceiverLimitsValidation(this, this, purpose, "B1/D1"));
        validations.add(new ReceiverLimitsValidation(this, this, purpose, "B2/D2"));
        validations.add(new BasebandPlacementValidation(this, this, purpose));
        // The OSRO subband center checks are added only for the two names ending in "0", once from
        // each helper class.
        validations.add(new OsroValidations.SubbandCenterValidation(this, this, purpose, "A0/C0"));
        validations.add(new OsroValidations.SubbandCenterValidation(this, this, purpose, "B0/D0"));
        validations.add(new OsroExpValidations.SubbandCenterValidation(this, this, purpose, "A0/C0"));
        validations.add(new OsroExpValidations.SubbandCenterValidation(this, this, purpose, "B0/D0"));
        validations.add(new HasSubbandValidation(this, purpose));
        validations.add(new DataRateValidation(this, purpose));
        validations.add(new BlbpAllocationValidation(this, purpose));

        return validations;
    }

    /** Ensures that the EvlaWidarConfiguration has one or more subbands. */
    private class HasSubbandValidation extends Validation<EvlaWidarConfiguration> {
        protected HasSubbandValidation(AbstractValidator<EvlaWidarConfiguration> validationContainer,
                                       ValidationPurpose reasonForValidation) {
            super(validationContainer, reasonForValidation);
            severity = FailureSeverity.ERROR;
        }

        protected boolean passesTest() {
            // Saving to the repository always passes; for any other purpose at least one baseband
            // must have a subband, so an empty baseband list fails with an ERROR.
            boolean passes = purpose.equals(ValidationPurpose.SAVE_IN_REPOSITORY);

            if (!passes) {
                for (CorrelatorBaseband baseband : container.getTarget().getBasebands()) {
                    if (baseband.getSubbandCount() > 0) {
                        return true;
                    }
                }
            }

            return passes;
        }

        protected String displayMessage() {
            return "This resource has no subbands and cannot be used on a scan.";
        }

        protected String debugMessage() {
            return "No subbands on EvlaWidarConfiguration.";
        }
    }

    /**
     * This Validation checks whether the center frequency of each
     * baseband matches the center expected from its tuning specification,
     * compared in whole millihertz.  If it does not, the configuration must
     * not be used on a scan.
     */
    private class BasebandPlacementValidation extends Validation<EvlaWidarConfiguration> {
        /**
         * Both center maps are keyed by signal name; comparison works only where a tuning
         * specification name equals a baseband name, and sorted maps make the message lists come
         * out in name order.
         */
        private SortedMap<String, Frequency> bbCentersActual;
        private SortedMap<String, Frequency> bbCentersExpected;
        private ResourceComponentValidator resourceProvider;
        /**
         * Conversion failures, missing-signal notes and mismatched names are kept separately so
         * displayMessage can choose one category to report.
         */
        private SortedMap<String, CoordinateConversionException> coordConvEx;
        private SortedSet<String> logicProblems;
        private SortedSet<String> failures;

        protected BasebandPlacementValidation(AbstractValidator<EvlaWidarConfiguration> validationContainer,
                                              ResourceComponentValidator resourceProvider,
                                              ValidationPurpose reasonForValidation) {
            super(validationContainer, reasonForValidation);
            this.resourceProvider = resourceProvider;
            failures = new TreeSet<String>();
            bbCentersActual = new TreeMap<String, Frequency>();
            bbCentersExpected = new TreeMap<String, Frequency>();
            coordConvEx = new TreeMap<String, CoordinateConversionException>();
            logicProblems = new TreeSet<String>();

            // reset also sets severity to ERROR, which is this check's only severity.
            reset();
        }

        private void reset() {
            severity = FailureSeverity.ERROR;
            failures.clear();
            bbCentersActual.clear();
            bbCentersExpected.clear();
            coordConvEx.clear();
            logicProblems.clear();
        }

        protected boolean passesTest() {
            // Resources that do not look normal to the OSRO helper pass at once, and reset is not
            // reached in that case.
            if (!OsroValidations.looksNormal(resourceProvider.getResource())) {
                return true;
            }

            // Clearing per run keeps names from an earlier run out of this run's result and
            // messages.
            reset();

            // Gather up the expected baseband center frequencies from the
            // active tuning specifications.
            EvlaWidarConfiguration widar = container.getTarget();
            // The cast requires the signal source to be EvlaAntennaElectronics; any other type
            // throws ClassCastException here.
            EvlaAntennaElectronics antElec = (EvlaAntennaElectronics) widar.getSignalSource();

            for (TuningSpecification ts : antElec.getTuningSpecs()) {
                if ((ts != null) && !ts.isDormant()) {
                    // The same most-recent auto-tuning time is used for every active
                    // specification.
                    Date timeTunedAt = antElec.getTimeOfMostRecentAutoTuning();

                    try {
                        FrequencyRange bounds = antElec.getTuningLimits(ts.getName());
                        // A name ending in "0", such as "A0/C0", takes the 8-bit bandwidth;
                        // "A1/C1" or "B2/D2" take the 3-bit bandwidth.
                        boolean is8Bit = ts.getName().endsWith("0");
                        Frequency bw = is8Bit ? EvlaTunerAbs.BW_8_BIT
                                : EvlaTunerAbs.BW_3_BIT;
                        Frequency expectedSkyCenter = ts.calcCenterTuningFrequency(bounds, bw, timeTunedAt);
                        bbCentersExpected.put(ts.getName(), expectedSkyCenter);
                    } catch (CoordinateConversionException cce) {
                        // Only the failing name is recorded and the loop goes on, so every
                        // specification with a conversion problem is reported together.
                        coordConvEx.put(ts.getName(), cce);
                    }
                }
            }

            for (WidarBaseband bb : widar.getWidarBasebands()) {
                // Actual centers come from each baseband's proxied range; a baseband whose name
                // matches no active specification is collected but never compared.
                bbCentersActual.put(bb.getName(), bb.getProxiedRange().getCenterFrequency());
            }

            // Any conversion failure fails the check outright, without comparing centers.
            boolean passes = coordConvEx.isEmpty();

            if (passes) {
                // We didn't get any coordinate conversion exceptions.
                for (String signalName : bbCentersExpected.keySet()) {
                    Frequency actualSkyCenter = bbCentersActual.get(signalName);

                    if (actualSkyCenter != null) {
                        // longValue drops fractional millihertz, so actual 1.4 mHz and expected
                        // 1.9 mHz both become 1 and count as equal, while 1.9 and 2.1 mHz count as
                        // different.
                        long mHzActual = actualSkyCenter.toUnits(FrequencyUnits.MILLIHERTZ).longValue();
                        long mHzExpected = bbCentersExpected.get(signalName).toUnits(FrequencyUnits.MILLIHERTZ)
                                                            .longValue();
                        if (mHzActual != mHzExpected) {
                            failures.add(signalName);
                        }
                    } else {
                        // An active specification with no baseband of the same name is recorded as
                        // a logic problem rather than a mismatch.
                        logicProblems.add("No signal from antenna for " + signalName + ".");
                    }
                }

                // Passing needs every expected center matched exactly and every specification to
                // have a baseband.
                passes = failures.isEmpty() && logicProblems.isEmpty();
            }

            return passes;
        }

        protected String displayMessage() {
            StringBuilder msg = new StringBuilder();

            // Only one category is reported, in this priority: logic problems, then conversion
            // failures, then center mismatches.
            if (!logicProblems.isEmpty()) {
                msg.append("One or more PROGRAMMER ERRORs found:");

                for (String problem : logicProblems) {
                    msg.append("  ").append(problem);
                }
            } else if (!coordConvEx.isEmpty()) {
                msg.append("There was a problem converting the Doppler tracking position information for one or " +
                           "more Sampler Outputs.  ");
                msg.append("The following is a list of the names of the problematic outputs and associated " +
                           "messages from the coordinate system conversion logic.");

                for (String pairName : coordConvEx.keySet()) {
                    msg.append("  ").append(pairName).append(": ").append(coordConvEx.get(pairName).getMessage());
                }

                return msg.toString();
            } else {
                msg.append("The tuning logic was unable to place one or more Sampler Outputs where you requested.  ");
                msg.append("If there are other messages about these Sampler Outputs on your screen, ");
                msg.append("first handle those and this problem may disappear. ");
                msg.append("If there are not any other messages, it is likely that for your ");
                msg.append("particular configuration the frequencies you requested are too far apart ");
                msg.append("for the tuning system.  Try more closely spaced frequencies.");

                // Each mismatched name is present in both maps, since failures only receives names
                // that had an actual and an expected center.
                for (String pairName : failures) {
                    msg.append("  ").append(pairName);
                    msg.append(": requested = ");
                    msg.append(bbCentersExpected.get(pairName).normalize().toString(1, 9));
                    msg.append(", actual = ");
                    msg.append(bbCentersActual.get(pairName).normalize().toString(1, 9));
                    msg.append('.');
                }
            }

            return msg.toString();
        }

        protected String debugMessage() {
            StringBuilder msg = new StringBuilder();

            // Lists conversion failures and center mismatches but leaves out logic problems.
            for (String pairName : coordConvEx.keySet()) {
                msg.append("  CoordConvEx for ").append(pairName).append(": ")
                 .append(coordConvEx.get(pairName).getMessage());
            }

            for (String pairName : failures) {
                msg.append("  ").append(pairName)
                 .append(": expected=").append(bbCentersExpected.get(pairName).normalize())
                 .append(": actual=").append(bbCentersActual.get(pairName).normalize());
            }

            return msg.toString();
        }
    }

    /**
     * Ensures that all subbands attached to a given baseband lie within the nominal range of the
     * first active receiver band of the antenna electronics.
     */
    private class ReceiverLimitsValidation extends Validation<EvlaWidarConfiguration> {
        /**
         * specName selects both the tuning specification and the baseband, so one instance checks
         * exactly one sampler output.
         */
        private String specName;
        /**
         * band and the two limits are set only when the guard in passesTest holds, and stay null
         * otherwise.
         */
        private ReceiverBand band;
        private Frequency limitLow;
        private Frequency limitHigh;
        private List<WidarSubband> tooLowSubbands;
        private List<WidarSubband> tooHighSubbands;
        private ResourceComponentValidator resourceProvider;

        protected ReceiverLimitsValidation(AbstractValidator<EvlaWidarConfiguration> validationContainer,
                                           ResourceComponentValidator resourceProvider,
                                           ValidationPurpose reasonForValidation, String specificationName) {
            super(validationContainer, reasonForValidation);
            this.resourceProvider = resourceProvider;
            specName = specificationName;
            tooLowSubbands = new ArrayList<WidarSubband>();
            tooHighSubbands = new ArrayList<WidarSubband>();
            reset();
        }

        private void reset() {
            band = null;
            limitLow = null;
            limitHigh = null;
            tooLowSubbands.clear();
            tooHighSubbands.clear();
        }

        protected boolean passesTest() {
            // Clearing first keeps subbands flagged in an earlier run out of this run's lists.
            reset();

            EvlaWidarConfiguration widar = container.getTarget();
            EvlaAntennaElectronics antElec = (EvlaAntennaElectronics) widar.getSignalSource();
            TuningSpecification ts = antElec.getTuningSpec(specName);
            WidarBaseband bb = widar.getWidarBaseband(specName);

            // The check is skipped, and so passes, if the specification is missing or dormant, the
            // baseband is missing or has no subbands, or the resource looks like an OSRO original.
            if ((ts != null) && !ts.isDormant() && (bb != null) && (bb.getSubbandCount() > 0) &&
                    !OsroValidations.looksLikeOsroOriginal(resourceProvider.getResource())) {
                //  Use the first active receiver band.
                band = antElec.getActiveReceivers().first();

                //  Look at the nominal range of that receiver band and check
                //  for subband edges outside it.
                FrequencyRange nominalRange = band.getNominalRange();
                // Limits come from the nominal range of the first active receiver band only, even
                // when more than one band is active.
                limitLow = nominalRange.getLowFrequency();
                limitHigh = nominalRange.getHighFrequency();

                // Each subband lands in at most one list: with limits 1–2 GHz, a subband spanning
                // 0.9–2.1 GHz is listed only as too low, because the high edge is not tested once
                // the low edge fails.
                for (WidarSubband sb : bb.getWidarSubbands()) {
                    FrequencyRange sbSkyRange = sb.getProxiedRange();

                    if (sbSkyRange.getLowFrequency().compareTo(limitLow) < 0) {
                        tooLowSubbands.add(sb);
                    } else if (sbSkyRange.getHighFrequency().compareTo(limitHigh) > 0) {
                        tooHighSubbands.add(sb);
                    }
                }
            }

            // Empty lists mean a pass, which includes every case where the guard skipped the
            // check.
            return tooLowSubbands.isEmpty() && tooHighSubbands.isEmpty();
        }

        /**
         * band is non-null here whenever the test failed, since the lists can only fill after band
         * has been set.
         */
        protected String displayMessage() {
            StringBuilder msg = new StringBuilder();

            msg.append("Part of Sampler Output ").append(specName).append(" lies outside the nominal range of the ")
               .append(band.getDisplayName()).append("-band receiver. ");

            if (!tooLowSubbands.isEmpty()) {
                appendTooLowMsg(msg);
            }

            if (!tooHighSubbands.isEmpty()) {
                appendTooHighMsg(msg);
            }

            return msg.toString();
        }

        private void appendTooLowMsg(StringBuilder msg) {
            msg.append("The nominal lower limit is ").append(limitLow);
            msg.append(". The following subbands have low edges below this value:");

            for (WidarSubband sb : tooLowSubbands) {
                msg.append(' ').append(getText(sb)).append(',');
            }

            // The list is non-empty whenever this runs, so the last character is the trailing
            // comma; it is swapped for a period, turning " X(4), 7," into " X(4), 7.".
            msg.deleteCharAt(msg.length() - 1);
            msg.append('.');
        }

        private void appendTooHighMsg(StringBuilder msg) {
            msg.append("The nominal upper limit is ").append(limitHigh);
            msg.append(". The following subbands have high edges above this value:");

            for (WidarSubband sb : tooHighSubbands) {
                msg.append(' ').append(getText(sb)).append(',');
            }

            // Same trailing-comma swap as for the too-low list.
            msg.deleteCharAt(msg.length() - 1);
            msg.append('.');
        }

        protected String debugMessage() {
            StringBuilder msg = new StringBuilder();

            // Shows the receiver band's full nominal range alongside the sampler output name for
            // diagnosis.
            msg.append("Nominal range for ").append(band).append(" is ").append(band.getNominalRange()).append('.');
            msg.append(" IF ").append(specName).append('.');

            if (!tooLowSubbands.isEmpty()) {
                msg.append(" Too-low SBs:");

                for (WidarSubband sb : tooLowSubbands) {
                    // Each entry adds the subband's proxied sky range after its label, so both
                    // edges can be seen against the limits.
                    msg.append(' ').append(getText(sb)).append(": ").append(sb.getProxiedRange()).append(',');
                }

                msg.deleteCharAt(msg.length() - 1);
                msg.append('.');
            }

            if (!tooHighSubbands.isEmpty()) {
                msg.append(" Too-high SBs:");

                for (WidarSubband sb : tooHighSubbands) {
                    msg.append(' ').append(getText(sb)).append(": ").append(sb.getProxiedRange()).append(',');
                }

                msg.deleteCharAt(msg.length() - 1);
                msg.append('.');
            }

            return msg.toString();
        }

        /**
         * A subband named "X" with id 4 is shown as "X(4)"; a null or empty name falls back to the
         * id alone, "4".
         */
        private String getText(WidarSubband sb) {
            String sbName = sb.getName();
            String text;

            if ((sbName != null) && !sbName.isEmpty()) {
                text = sbName + "(" + sb.getSbId() + ")";
            } else {
                text = "" + sb.getSbId();
            }

            return text;
        }
    }

    /**
     * The data rate is judged against two thresholds: at or below the suggested rate it passes;
     * above that but at or below the maximum it fails with a WARNING; above the maximum it fails
     * with an ERROR, or a WARNING when saving to the repository.
     */
    static class DataRateValidation extends Validation<EvlaWidarConfiguration> {
        private static final DataRate MAX_DATA_RATE_SUGGESTED = new DataRate("20.0");
        private static final DataRate MAX_DATA_RATE = new DataRate("60.0");
        /**
         * Set by passesTest and read by displayMessage to decide whether the over-maximum or the
         * over-suggested text is shown.
         */
        private boolean maxViolated;

        public DataRateValidation(AbstractValidator<EvlaWidarConfiguration> parent, ValidationPurpose purpose) {
            super(parent, purpose);
        }

        private DataRate getDataRate() {
            return container.getTarget().getDataRate();
        }

        protected boolean passesTest() {
            maxViolated = false;

            DataRate dataRate = getDataRate();
            // Equality counts as passing, so a rate of exactly 20.0 passes and exactly 60.0 only
            // warns.
            boolean passes = (dataRate.compareTo(MAX_DATA_RATE_SUGGESTED) <= 0);

            if (!passes) {
                if (dataRate.compareTo(MAX_DATA_RATE) <= 0) {
                    severity = FailureSeverity.WARNING;
                } else {
                    // A rate of 75.0 being saved gives a WARNING, while the same rate for any
                    // other purpose gives an ERROR; either way maxViolated is set.
                    severity = purpose.equals(ValidationPurpose.SAVE_IN_REPOSITORY)
                            ? FailureSeverity.WARNING
                            : FailureSeverity.ERROR;
                    maxViolated = true;
                }
            }

            return passes;
        }

        protected String displayMessage() {
            StringBuilder msg = new StringBuilder();

            msg.append("The data rate of this configuration, ");
            // The rate is rounded to one decimal place before display.
            msg.append(getDataRate().round(1).toString());

            if (maxViolated) {
                msg.append(", exceeds the currently allowed maximum of ");
                msg.append(MAX_DATA_RATE.toString());

                // In the over-maximum branch a WARNING can arise only from the repository-save
                // purpose, which is why this text allows saving.
                if (severity.equals(FailureSeverity.WARNING)) {
                    msg.append(".  You are permitted to save this resource in your catalog ");
                    msg.append("but may not currently use it in an observation.");
                } else {
                    msg.append(" and may not be attached to a scan at this time.");
                }
            } else {
                msg.append(", while below the currently allowed maximum of ");
                msg.append(MAX_DATA_RATE.toString());
                msg.append(", is greater than the suggested rate of ");
                msg.append(MAX_DATA_RATE_SUGGESTED.toString());
                msg.append(".  Rates above that value are still undergoing commissioning and may")
                   .append(" not be available until later in the configuration.");
            }

            return msg.toString();
        }

        protected String debugMessage() {
            // Reuses the user-facing text, so it also relies on maxViolated and severity from the
            // last test.
            return displayMessage();
        }
    }

    /**
     * Runs baseline board pair allocation on the configuration and fails if the allocation reports
     * any messages, at WARNING for repository saves and ERROR otherwise.
     */
    static class BlbpAllocationValidation extends Validation<EvlaWidarConfiguration> {
        /**
         * Null until the first passesTest; afterwards it holds the messages of the latest
         * allocation.
         */
        private List<String> allocMsgs = null;

        public BlbpAllocationValidation(AbstractValidator<EvlaWidarConfiguration> parent, ValidationPurpose purpose) {
            super(parent, purpose);
        }

        protected boolean passesTest() {
            // Severity is chosen before the pool is touched, so it reflects the purpose even when
            // allocation succeeds.
            severity = purpose.equals(ValidationPurpose.SAVE_IN_REPOSITORY) ? FailureSeverity.WARNING
                                                                            : FailureSeverity.ERROR;
            EvlaWidarConfiguration widar = container.getTarget();
            BlbpPool blbp = widar.getBaselineBoardPool();

            blbp.clean(); // Start from a clean pool before assigning.
            BlbpAssignments blbpAllocation = blbp.assignBlbps();
            // Any message at all counts as a failure; the check does not sort messages by kind.
            allocMsgs = blbpAllocation.getMessages();

            return allocMsgs.isEmpty();
        }

        protected String displayMessage() {
            StringBuilder msg = new StringBuilder();

            msg.append("The baseline board pair allocation reported the following: {");

            // Messages are joined with single spaces inside braces, leaving a trailing space
            // before the closing brace.
            for (String s : allocMsgs) {
                msg.append(s).append(" ");
            }

            msg.append("}  ");

            // The severity set by the last passesTest decides whether the text allows saving or
            // forbids use on a scan.
            if (severity.equals(FailureSeverity.WARNING)) {
                msg.append("You are permitted to save this resource in your catalog ");
                msg.append("but may not use it in an observation until these problems are addressed.");
            } else {
                msg.append("Because of this you may not use this resource on a scan.");
            }

            return msg.toString();
        }

        protected String debugMessage() {
            // Reports zero when no test has run yet and allocMsgs is still null.
            return "# of alloc msgs = " + ((allocMsgs == null) ? 0 : allocMsgs.size());
        }
    }
}
