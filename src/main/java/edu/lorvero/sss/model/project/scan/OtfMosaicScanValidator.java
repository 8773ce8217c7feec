/*
 * Builds the ordered list of checks run against an OtfMosaicScan: name, intent and resource, the
 * start and end sources, the timing option, the duration, and whether that duration covers at
 * least one stripe. The inner checks read the scan through the inherited target and container
 * fields. Several checks pass on missing data because another check in the list reports it.
 * IsTooShort sets its severity inside passesTest, and displayMessage reads that severity, so the
 * message is only meaningful once the test has run.
 */
package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.DataNotEnteredValidation;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Tests {@link OtfMosaicScan} objects for validity.
 */
public class OtfMosaicScanValidator extends ScanValidator<OtfMosaicScan> {

    public OtfMosaicScanValidator() {
        // Registers this validator under its own class name and ties it to the OtfMosaicScan type,
        // so the base class knows which objects it accepts.
        super(OtfMosaicScanValidator.class.getName(), OtfMosaicScan.class);
    }
    
    
    /*
     * @see edu.lorvero.sss.validation.AbstractValidator#makeValidationList(edu.lorvero.sss.validation.ValidationPurpose)
     */
    @Override
    protected List<Validation<OtfMosaicScan>> makeValidationList(ValidationPurpose purpose) {
        
        // A new list is built on each call, so checks made for one purpose never share instances
        // with those made for another.
        List<Validation<OtfMosaicScan>> validations = new ArrayList<Validation<OtfMosaicScan>>();
        
        validations.add(new HasName(this, purpose));
        validations.add(new HasIntent(this, purpose));
        validations.add(new HasResource(this, purpose));
        // The boolean picks the start source when true and the end source when false; separate
        // instances let a missing start and a missing end be reported on their own.
        validations.add(new HasSource(this, purpose, true));
        validations.add(new HasSource(this, purpose, false));
        // These stationary checks pass when a source is absent, leaving that case to the HasSource
        // entries above.
        validations.add(new SourceIsStationary(this, purpose, true));
        validations.add(new SourceIsStationary(this, purpose, false));
        validations.add(new SourceNameLengthMax(this, purpose, true));
        validations.add(new SourceNameLengthMax(this, purpose, false));
        validations.add(new HasValidTimeType(this, purpose));
        validations.add(new HasDurationOrTime(this, purpose));
        // IsTooShort compares the total duration against calculateStripeDuration, which depends on
        // the resource's WIDAR integration time, the step count and the integrations per step.
        validations.add(new IsTooShort(this, purpose));
        
        return validations;
    }
    
    
    class HasResource extends DataNotEnteredValidation<OtfMosaicScan> {

        /**
         * Uses "scan" and "resource" as the labels for the data-not-entered check; getCurrentValue
         * supplies the value that is tested.
         */
        protected HasResource(AbstractValidator<OtfMosaicScan> validationContainer,
                ValidationPurpose reasonForValidation) {
            
            super(validationContainer,
                  reasonForValidation,
                  "scan", "resource", null);
        }

        protected String getCurrentValue() {

            // Stores the scan's name in the inherited specificTargetName before the value is read,
            // so any report can name the scan.
            this.specificTargetName = target.getName();
            
            Resource rsrc = target.getResource();
            // A scan with no resource yields null rather than a name.
            return ( rsrc == null ? null : rsrc.getName() );
        }
    }
    
    class HasSource extends DataNotEnteredValidation<OtfMosaicScan> {

        /**
         * True selects the scan's catalog source through getSourceStart; false selects
         * getSourceEnd, which resolves the end source at the current date.
         */
        private boolean isStart;
        
        protected HasSource(AbstractValidator<OtfMosaicScan> validationContainer,
                            ValidationPurpose reasonForValidation,
                            boolean isStart)
        {
            super(validationContainer,
                  reasonForValidation,
                  "scan", (isStart ? "start source" : "end source"), null);

            this.isStart = isStart;
        }

        protected String getCurrentValue() {

            this.specificTargetName = target.getName();
            
            // Both getters resolve the source at a date, so the name comes from the source as it
            // stands when validation runs.
            Source src = ( isStart ? target.getSourceStart() : target.getSourceEnd() );
            return ( src == null ? null : src.getName() );
        }
    }
    
    
    class HasValidTimeType extends Validation<OtfMosaicScan> {

        protected HasValidTimeType(AbstractValidator<OtfMosaicScan> validationContainer,
                ValidationPurpose reasonForValidation) {
            
            super(validationContainer, reasonForValidation);
            
            // The severity is fixed at ERROR because only duration-based timing lets the setup
            // time be derived from the total.
            this.severity = FailureSeverity.ERROR;
        }

        protected boolean passesTest() {
            
            boolean passes = false;
            
            ScanTimeSpecification timeSpec = target.getTimeSpec();
            // A scan without a time spec keeps passes at false and so fails this check.
            if ( timeSpec != null ) {
            
                switch ( timeSpec.getTimeType() ) {
                
                    // Sidereal and UT durations are the only accepted options; every other time
                    // type falls through to default and fails.
                    case DURATION_SIDEREAL:
                    case DURATION_UT:
                        passes = true;
                        break;
                        
                    default:
                        passes = false;
                        break;
                }
            }
            
            return passes;
        }

        protected String displayMessage() {
            return "OTF Mosaic Scans must specify a total duration.  Please select a different"
                    + " timing option for scan '" + container.getTarget().getName() + "'.";
        }

        protected String debugMessage() {
            return displayMessage();
        }

        protected String getName() {
            return "scan";
        }
    }
    
    
    class IsTooShort extends Validation<OtfMosaicScan> {

        protected IsTooShort(AbstractValidator<OtfMosaicScan> validationContainer,
                ValidationPurpose reasonForValidation) {
            
            super(validationContainer, reasonForValidation);
        }

        /**
         * Example: with a 2 s integration time, 10 steps and 3 integrations per step, the stripe
         * is 2 × 3 × (10 + 1) = 66 s. A 60 s UT total fails this check, and a 66 s total passes
         * because equality counts as a pass.
         */
        protected boolean passesTest() {
            
            // The comparison is made in the time spec's own units. The stripe, computed in solar
            // time, is converted to sidereal when the total is sidereal. This is the reverse of
            // calculateSetupDuration, which converts the total to solar.
            // A missing time spec passes here because HasValidTimeType reports it.
            if ( target.getTimeSpec() == null ) {
                return true;
            }
            boolean useSidereal = target.getTimeSpec().isSiderealTime();
            
            TimeDuration total = target.getTimeSpec().getDuration();
            TimeDuration stripe = target.calculateStripeDuration();
            if ( useSidereal ) {
                stripe = LocalSiderealTime.solarToSidereal(stripe);
            }
            
            // A missing total duration fails here, and displayMessage then explains that no length
            // could be tested.
            boolean passes = ( total != null && total.compareTo(stripe) >= 0 );
            
            if ( ! passes ) {
                // Severity is raised only when the check fails; displayMessage's too-short wording
                // depends on it being ERROR.
                this.severity = FailureSeverity.ERROR;
            }
            
            return passes;
        }

        protected String displayMessage() {
            
            StringBuilder buff = new StringBuilder();
            
            boolean useSidereal = target.getTimeSpec().isSiderealTime();
            
            TimeDuration total = target.getTimeSpec().getDuration();
            if ( total == null ) {
                
                buff.append("OTF Mosaic Scans must specify a total duration.");
                buff.append("  Could not test duration length for scan '");
                buff.append(container.getTarget().getName()).append("'.");
            }
            else {
            
                TimeDuration stripe = target.calculateStripeDuration();
                if ( useSidereal ) {
                    // The stripe is converted the same way as in passesTest, so the figure shown
                    // matches the units of the scan's own duration.
                    stripe = LocalSiderealTime.solarToSidereal(stripe);
                }
                stripe.convertTo(TimeUnits.SECOND).round(0, RoundingMode.UP);
                
                buff.append("The duration of OTF mosaic scan '");
                buff.append(target.getName());
                
                // Without ERROR severity the message stops after the scan name, with no closing
                // text.
                if ( severity.equals(FailureSeverity.ERROR) ) {
                    
                    buff.append("' is too short.");
                    buff.append("  The time needed to complete the stripe without any setup is about ");
                    buff.append(stripe.toString(":", 0, 0));
                    // The unit label follows the time spec: "sidereal" for sidereal durations and
                    // "SI" otherwise.
                    buff.append(" (").append((useSidereal ? "sidereal" : "SI"));
                    buff.append(" units).");
                    buff.append(" Your scan must be at least as long as the stripe duration and");
                    buff.append(" should be a little longer to allow for setup.");
                }
            }
            
            return buff.toString();
        }

        protected String debugMessage() {
            return target.getName() + " is too short.";
        }
    }
    
    
    class SourceNameLengthMax extends Validation<OtfMosaicScan> {

        private boolean isStart;
        
        protected SourceNameLengthMax(AbstractValidator<OtfMosaicScan> validationContainer,
                                      ValidationPurpose reasonForValidation,
                                      boolean isStart)
        {
            super(validationContainer, reasonForValidation);
            
            // Only a warning, because the name is truncated later instead of the scan being
            // rejected.
            this.severity = FailureSeverity.WARNING;
            this.isStart = isStart;
        }

        protected boolean passesTest() {
            
            Source src = ( isStart ? target.getSourceStart() : target.getSourceEnd() );
            // A missing source passes, leaving HasSource to report it. A 14-character name passes,
            // while a 15-character name triggers the warning.
            return ( src == null || (src != null && src.getName().length() <= 14) );
        }

        protected String displayMessage() {
            
            StringBuilder buff = new StringBuilder("The name of the ");
            buff.append(isStart ? "start" : "end");
            buff.append(" source used in scan '").append(target.getName());
            buff.append("' is longer than the ");
            buff.append(14).append(" characters suggested by AIPS.  ");
            buff.append("This software will truncate the source name to comply with the AIPS limit. ");
            buff.append("You should consider renaming the source and then reimporting it to this scan.");
            
            return buff.toString();
        }

        protected String debugMessage() {
            Source src = ( isStart ? target.getSourceStart() : target.getSourceEnd() );
            // This reads the source's name without a null check, relying on the source being
            // present, as it is whenever passesTest failed.
            return (isStart ? "Start" : "End") + " source name '" + src.getName() + "' is too long.";
        }
    }
    
    
    class SourceIsStationary extends Validation<OtfMosaicScan> {

        private boolean isStart;
        
        protected SourceIsStationary(AbstractValidator<OtfMosaicScan> validationContainer,
                                      ValidationPurpose reasonForValidation,
                                      boolean isStart)
        {
            super(validationContainer, reasonForValidation);
            
            // A moving source is an ERROR because OTF mosaic scans do not handle moving sources.
            this.severity = FailureSeverity.ERROR;
            this.isStart = isStart;
        }

        protected boolean passesTest() {
            
            // A missing source is reported by HasSource.
            Source src = ( isStart ? target.getSourceStart() : target.getSourceEnd() );
            // Only a source reporting isMoving() as true fails; the end source is read through
            // getSourceEnd(), at the current date.
            return ( src == null || ! src.isMoving() );
        }

        protected String displayMessage() {
            
            StringBuilder buff = new StringBuilder("The ");
            buff.append(isStart ? "start" : "end");
            buff.append(" source of scan ").append(target.getName());
            buff.append(" is a moving source.  The software is not prepared for moving sources on OTF");
            buff.append(" mosaic scans. Please use a stationary source.");
            
            return buff.toString();
        }

        protected String debugMessage() {
            // The debug text names the scan but not whether the start or end source failed.
            return target.getName() + " has a moving source.";
        }
    }
}
