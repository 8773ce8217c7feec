package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.validation.Validator;

/**
 * A validator of one part of a resource, which may consult the whole resource.
 */
public interface ResourceComponentValidator extends Validator {

    public void setResource(Resource newResource);

    public Resource getResource();
}
