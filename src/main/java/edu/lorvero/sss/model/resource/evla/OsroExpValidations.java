/*
 * Holds two validation rules for resources that OsroValidations treats as OSRO-expanded, each
 * tying a baseband's subband layout to its tuning specification. getSubbandSpan combines the sky
 * ranges of a baseband's subbands into one range. CenterFreqMinMaxValidation uses half that span's
 * width to check that the Doppler-shifted centre keeps the span inside the pair's frequency
 * limits. SubbandCenterValidation checks that the span's midpoint equals that centre. Each
 * passesTest clears its result fields first, and displayMessage and debugMessage read only those
 * fields, so the messages describe the most recent passesTest call.
 */
package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.ResourceComponentValidator;
import edu.lorvero.sss.model.resource.TuningSpecification;
import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.Date;

/**
 * The OSRO checks for resources whose "UI" value is "OSRO_EXPANDED". There a baseband holds a run
 * of adjacent subbands whose span is centred on the sky frequency of the tuning specification;
 * each passesTest returns true for any other resource.
 */
class OsroExpValidations
{
    /**
     * @return the range from the lowest to the highest sky frequency of the subbands of the
     *         named baseband, or null if there are none.
     */
    static FrequencyRange getSubbandSpan(EvlaWidarConfiguration widar, String bbName)
    {
        // A null WIDAR configuration and an unknown baseband name both leave the span null, which
        // both validations treat as nothing to check.
        WidarBaseband bb = (widar == null) ? null : widar.getWidarBaseband(bbName);
        FrequencyRange span = null;

        if (bb != null)
        {
            for (WidarSubband sb : bb.getWidarSubbands())
            {
                FrequencyRange sky = sb.getProxiedRange();
                // This is a running union: the first subband's range starts the span and each
                // later one can only widen its ends. For example, sky ranges 100–110 and 120–130
                // give 100–130, and the gap between them is not detected.
                span = (span == null) ? sky
                                      : new FrequencyRange(min(span.getLowFrequency(), sky.getLowFrequency()),
                                                           max(span.getHighFrequency(), sky.getHighFrequency()));
            }
        }

        return span;
    }

    private static Frequency min(Frequency a, Frequency b)
    {
        // On a tie the first argument is returned; neither min nor max makes a new Frequency.
        return (a.compareTo(b) <= 0) ? a : b;
    }

    private static Frequency max(Frequency a, Frequency b)
    {
        return (a.compareTo(b) >= 0) ? a : b;
    }

    private static String getDisplayName(String specName)
    {
        // Only the first letter is used: any name starting with "A" displays as AC, and every
        // other name displays as BD.
        return (specName.startsWith("A") ? "AC" : "BD");
    }


    /**
     * Checks that the centre sky frequency of one output pair lies at least half the span of its
     * subbands inside the pair's lowest and highest frequencies. A failure is an ERROR and marks
     * the container's critical-violation flag.
     */
    static class CenterFreqMinMaxValidation
        extends Validation<EvlaAntennaElectronics>
    {
        private String                        specName;
        /**
         * tooLow and tooHigh are never both true, because tooHigh is only computed when tooLow is
         * false.
         */
        private boolean                       tooLow;
        private boolean                       tooHigh;
        /**
         * This holds whichever bound was compared last: the lower limit if the centre is too low,
         * otherwise the upper limit.
         */
        private Frequency                     centerLimit;
        private Frequency                     sbCenterSky;
        private CoordinateConversionException coordConvEx;
        private ResourceComponentValidator    resourceProvider;


        protected CenterFreqMinMaxValidation(
            AbstractValidator<EvlaAntennaElectronics> validationContainer,
            ResourceComponentValidator resourceProvider,
            ValidationPurpose reasonForValidation,
            String specificationName)
        {
            super(validationContainer, reasonForValidation);
            this.resourceProvider = resourceProvider;
            this.specName = specificationName;
            this.severity = FailureSeverity.ERROR;
        }


        protected boolean passesTest()
        {
            // Clearing these fields keeps a previous run's result from showing up in this run's
            // messages.
            tooLow      = false;
            tooHigh     = false;
            centerLimit = null;
            sbCenterSky = null;
            coordConvEx = null;

            Resource r = resourceProvider.getResource();

            if (!OsroValidations.looksLikeOsroExpanded(r))
            {
                return true;
            }

            EvlaAntennaElectronics antElec = container.getTarget();
            TuningSpecification    ts      = antElec.getTuningSpec(specName);
            FrequencyRange         span    =
                getSubbandSpan((EvlaWidarConfiguration) r.getBackend(CorrelatorName.WIDAR), specName);

            // With no specification, a dormant one or no subbands, both flags stay false and the
            // test passes.
            if ((ts != null) && !ts.isDormant() && (span != null))
            {
                try
                {
                    // The Doppler shift is evaluated at the time of the electronics' most recent
                    // auto-tuning.
                    sbCenterSky = ts.calcDopplerShiftedFrequency(antElec.getTimeOfMostRecentAutoTuning());
                }
                catch (CoordinateConversionException cce)
                {
                    coordConvEx = cce;
                    // A conversion failure fails the test but leaves both flags false, so it does
                    // not set foundCriticalViolation.
                    return false;
                }

                // For example, a span 256 wide gives a half-span of 128. With a lowest frequency
                // of 1000, the lower limit is 1128, and a centre of 1100 is too low.
                Frequency halfSpan = span.getWidth().divideBy("2.0");

                centerLimit = antElec.getLowestFrequency(specName, true).add(halfSpan).normalize();
                tooLow      = (sbCenterSky.compareTo(centerLimit) < 0);

                if (!tooLow)
                {
                    // The upper limit is checked only after the centre has passed the lower one.
                    centerLimit = antElec.getHighestFrequency(specName, true).subtract(halfSpan).normalize();
                    tooHigh     = (sbCenterSky.compareTo(centerLimit) > 0);
                }
            }

            // The cast needs the container to be an EvlaAntennaElecValidator, or a
            // ClassCastException is thrown.
            if (tooLow || tooHigh)
            {
                ((EvlaAntennaElecValidator) container).foundCriticalViolation = true;
            }

            return !tooLow && !tooHigh;
        }


        protected String displayMessage()
        {
            StringBuilder msg = new StringBuilder();

            if (coordConvEx != null)
            {
                msg.append("There was a problem converting the Doppler tracking position information for ")
                   .append(getDisplayName(specName))
                   .append(".  The problem reported by the coordinate system conversion logic was: ")
                   .append(coordConvEx.getMessage());
            }
            else
            {
                msg.append("The center sky frequency for Output Pair ")
                   .append(getDisplayName(specName))
                   .append(", ")
                   .append(sbCenterSky.normalize().toString(1, 9))
                   .append(tooLow ? ", is too low.  The minimum" : ", is too high.  The maximum")
                   .append(" value for this pair with its subbands is ")
                   .append(centerLimit.toString(1, 9))
                   .append('.');
            }

            return msg.toString();
        }


        protected String debugMessage()
        {
            return specName + (coordConvEx != null ? " CoordConvEx: " + coordConvEx.getMessage()
                                                   : " SB span center = " + sbCenterSky + ", limit = " + centerLimit);
        }
    }


    /**
     * Checks that the correlator centred the span of the pair's subbands at the requested
     * Doppler-shifted sky frequency, compared in whole millihertz. A mismatch is an ERROR.
     */
    static class SubbandCenterValidation
        extends Validation<EvlaWidarConfiguration>
    {
        private String                        specName;
        private Frequency                     spanCenterActual;
        private Frequency                     spanCenterExpected;
        private ResourceComponentValidator    resourceProvider;
        private CoordinateConversionException coordConvEx;


        protected SubbandCenterValidation(
            AbstractValidator<EvlaWidarConfiguration> validationContainer,
            ResourceComponentValidator resourceProvider,
            ValidationPurpose reasonForValidation,
            String specificationName)
        {
            super(validationContainer, reasonForValidation);
            this.resourceProvider = resourceProvider;
            this.specName = specificationName;
            this.severity = FailureSeverity.ERROR;
        }


        protected boolean passesTest()
        {
            spanCenterActual   = null;
            spanCenterExpected = null;
            coordConvEx        = null;

            EvlaWidarConfiguration widar   = container.getTarget();
            // The WIDAR configuration's signal source must be an EvlaAntennaElectronics for this
            // cast to succeed.
            EvlaAntennaElectronics antElec = (EvlaAntennaElectronics) widar.getSignalSource();
            TuningSpecification    ts      = antElec.getTuningSpec(specName);
            FrequencyRange         span    = getSubbandSpan(widar, specName);

            // Any one of these conditions makes the rule pass without computing either centre.
            if ((ts == null) || ts.isDormant() || (span == null)
                || !OsroValidations.looksLikeOsroExpanded(resourceProvider.getResource()))
            {
                return true;
            }

            try
            {
                Date timeTunedAt   = antElec.getTimeOfMostRecentAutoTuning();
                // The actual centre is the midpoint of the union range, so gaps or uneven subbands
                // shift it.
                spanCenterActual   = span.getCenterFrequency();
                spanCenterExpected = ts.calcDopplerShiftedFrequency(timeTunedAt);
            }
            catch (CoordinateConversionException cce)
            {
                coordConvEx = cce;
                return false;
            }

            // Both centres are cut to whole millihertz by longValue before comparing, so only
            // their whole-millihertz parts must agree.
            return spanCenterActual.toUnits(FrequencyUnits.MILLIHERTZ).longValue()
                == spanCenterExpected.toUnits(FrequencyUnits.MILLIHERTZ).longValue();
        }


        protected String displayMessage()
        {
            if (coordConvEx != null)
            {
                return "There was a problem converting the Doppler tracking position information for "
                    + getDisplayName(specName) + ".  The problem reported by the coordinate system "
                    + "conversion logic was: " + coordConvEx.getMessage();
            }

            // This message is reached only after a mismatch, when both centres have been set.
            return "The tuning logic was unable to place the subbands of Sampler Output " + getDisplayName(specName)
                + " where you requested.  (The tuning logic received a request to center them at "
                + spanCenterExpected.normalize().toString(1, 9) + " but centered them at "
                + spanCenterActual.normalize().toString(1, 9) + ".)";
        }


        protected String debugMessage()
        {
            // Unlike displayMessage, this prints the raw, unnormalized frequencies.
            return "Subbands of sampler output " + specName + " centered at " + spanCenterActual
                + " instead of " + spanCenterExpected + ".";
        }
    }
}
