package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.ResourceComponentValidator;
import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a WIDAR configuration by checking subband centers for two baseband pairs.
 */
public class OsroSubbandPlacementValidator extends AbstractValidator<EvlaWidarConfiguration> implements ResourceComponentValidator {
	/**
	 * Null until setResource is called. This validator is handed to each validation it builds.
	 */
	private Resource resource = null;
	
	public OsroSubbandPlacementValidator(){
		super(OsroSubbandPlacementValidator.class.getName(), EvlaWidarConfiguration.class);
	}

    /**
     * Sets the resource that has been reserved for use during a Scan or portion thereof.
     * 
     * @param newResource The resource being validated.
     */
	@Override
	public void setResource(Resource newResource) {
		resource = newResource;
	}

    /**
     * Returns the resource that has been reserved for use during a Scan or portion thereof.
     * 
     * @return The resource being validated.
     */
	@Override
	public Resource getResource() {
		return resource;
	}

	/**
	 * Builds a new list on each call, with one center check for "A0/C0" and one for "B0/D0". Both
	 * use this object in both of their first two arguments.
	 */
	protected List<Validation<EvlaWidarConfiguration>> makeValidationList(ValidationPurpose purpose) {
		List<Validation<EvlaWidarConfiguration>> validations = new ArrayList<Validation<EvlaWidarConfiguration>>();
		
		validations.add(new OsroValidations.SubbandCenterValidation(this, this, purpose, "A0/C0"));
		validations.add(new OsroValidations.SubbandCenterValidation(this, this, purpose, "B0/D0"));
		
		return validations;
	}
}
