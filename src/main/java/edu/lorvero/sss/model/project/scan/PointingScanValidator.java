package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.TelescopeBackend;
import edu.lorvero.sss.model.resource.vla.CorrelatorMode;
import edu.lorvero.sss.model.resource.vla.IFPair;
import edu.lorvero.sss.model.resource.vla.VlaConfiguration;
import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.DataNotEnteredValidation;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationManager;
import edu.lorvero.sss.validation.ValidationPurpose;
import edu.lorvero.sss.validation.Validator;

import java.util.List;

/**
 * Verifies that a PointingScan is complete and ok to be used.
 * 
 * @see Validator
 */
public class PointingScanValidator extends ScanValidator<PointingScan> {

    /**
     * Found or created lazily in getPointingPositionValidator, and kept on this validator's
     * manager.
     */
    private Validator pointingPositionValidator;

    public PointingScanValidator() {
        super(PointingScanValidator.class.getName(), PointingScan.class);
    }
    
    protected List<Validation<PointingScan>> makeValidationList(ValidationPurpose purpose) {
        List<Validation<PointingScan>> validations = super.makeValidationList(purpose);
        validations.add(new UsesSkyFrequencies(this, purpose));
        // TODO: more? add them here.
        return validations;
    }
    
    protected void validate() {
        // validate the scan itself
        super.validate();        
    }

    public void setManager(ValidationManager newManager) {
        super.setManager(newManager);
        // Keeps the position validator's manager in step with this one.
        if (pointingPositionValidator != null) {
            pointingPositionValidator.setManager(newManager);
        }
    }
    
    public void setPointingPositionValidator(Validator newValidator) {
        pointingPositionValidator = newValidator;
        if (pointingPositionValidator != null) {
            pointingPositionValidator.setManager(getManager());
        }
    }
    
    public Validator getPointingPositionValidator() {
        ValidationManager mgr = getManager();
        // If no validator was set, try to find one, or make a default one.
        if (pointingPositionValidator == null) {
            if (mgr != null) {
                // Prefer the validator the manager has registered for PointingPosition. A default
                // is made only when none is found or there is no manager.
                pointingPositionValidator = mgr.getValidator(PointingPosition.class);
            }
            if (pointingPositionValidator == null) {
                pointingPositionValidator = new PointingPositionValidator();
            }
        }
        // The manager is set again on every call, because it may have changed since the validator
        // was stored. It may also be null.
        pointingPositionValidator.setManager(mgr);
        return pointingPositionValidator;
    }
    
    // INNER CLASSES
    
    /**
     * Verifies that at least one position has been requested.
     */
    class HasPosition extends DataNotEnteredValidation<PointingScan> {
        
        protected HasPosition(AbstractValidator<PointingScan> validationContainer, ValidationPurpose reasonForValidation) {
            super(validationContainer, reasonForValidation, "pointing scan", "pointing position", "0");
        }
        
        protected String getCurrentValue() {
            specificTargetName = PointingScanValidator.this.target.getName();
            // The position count as text. "0" is the value that counts as no position entered.
            return Integer.toString(PointingScanValidator.this.target.getPositions().size());
        }        
    }

    /**
     * Verifies that if the first backend is the VLA correlator, each IF pair
     * (AC, BD) used by its correlator mode has a sky frequency.
     */
    class UsesSkyFrequencies extends Validation<PointingScan> {
        
        protected UsesSkyFrequencies(AbstractValidator<PointingScan> validationContainer, ValidationPurpose reasonForValidation) {
            super(validationContainer, reasonForValidation);
            // if certifying ready to use, it's an error.
            // anywhere else, we report a warning only.
            severity
                = (reasonForValidation == ValidationPurpose.CERTIFY_READY_TO_USE) 
                  ? FailureSeverity.ERROR
                  : FailureSeverity.WARNING;
        }
        
        public boolean passesTest() {
            // if the first backend is vla, we need to test the use of
            // sky or rest frequencies; rest frequencies are not allowed here.
            Resource rsrc = PointingScanValidator.this.target.getResource();
            
            // A scan with no resource, or with no backends, passes.
            if (rsrc != null) {
                List<TelescopeBackend> backEnds = rsrc.getBackends();

                if (backEnds != null && ! backEnds.isEmpty()) {
                    // Only the first backend is checked. Any others are ignored.
                    TelescopeBackend be = backEnds.get(0);
                
                    if (be.getName().equals(CorrelatorName.VLA)) {
                        // This cast assumes a backend named VLA is a VlaConfiguration. Any other
                        // class throws ClassCastException.
                        VlaConfiguration conf = (VlaConfiguration)be;
                        CorrelatorMode mode = conf.getCorrelatorMode();
                        // Fails only when the mode uses an IF pair that lacks a sky frequency. A
                        // pair the mode does not use is never checked.
                        if ((mode.uses(IFPair.AC) && ! conf.isSkyFrequency(IFPair.AC))
                            || (mode.uses(IFPair.BD) && ! conf.isSkyFrequency(IFPair.BD))) {
                            return false;
                        }
                    }
                }
            }

            // if all is well.
            return true;
        }
        
        public String debugMessage() {
            return displayMessage();
        }
        
        public String displayMessage() {
            StringBuilder msg = new StringBuilder("Pointing scan: ");
            msg.append(PointingScanValidator.this.target.getName());
            msg.append(" is using a rest frequency ");
            msg.append("as opposed to a sky frequency " );
            msg.append("in its hardware configuration.  ");
            msg.append("Rest frequencies are not allowed in tipping and pointing scans.");
            
            // Only the warning form adds the note that observing will not be possible.
            if (severity != FailureSeverity.ERROR) {
                msg.append("  This is ok for now, but you ");
                msg.append("will not be able to observe with this configuration.");
            }
            
            return msg.toString();
        }
        
    }
}
