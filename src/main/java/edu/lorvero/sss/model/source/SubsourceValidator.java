/*
 * Checks that a subsource has usable position data, using one rule whose test depends on the
 * position's type. Table-based positions must be non-empty, an internal-ephemeris position needs a
 * body name, and the other listed types pass. The rule's severity and message depend on the
 * validation purpose. Certifying readiness for use gives an ERROR with a firm requirement; any
 * other purpose gives a WARNING with a softer note.
 */
package edu.lorvero.sss.model.source;

import edu.lorvero.sss.astronomy.EphemerisTable;
import edu.lorvero.sss.astronomy.PolynomialPositionTable;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.astronomy.SolarSystemBodyPosition;
import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.ArrayList;
import java.util.List;

public class SubsourceValidator
    extends AbstractValidator<Subsource>
{
    public SubsourceValidator()
    {
        super(SubsourceValidator.class.getName(), Subsource.class);
    }


    @Override
    protected List<Validation<Subsource>> makeValidationList(ValidationPurpose purpose)
    {
        List<Validation<Subsource>> validations =
            new ArrayList<Validation<Subsource>>();

        // Position is the only rule for a subsource. SourceValidator creates this class when no
        // other subsource validator is set or provided by the manager.
        validations.add(new PositionValidation(this, purpose));
        return validations;
    }


    class PositionValidation
        extends Validation<Subsource>
    {
        /**
         * Set only when a test fails. It begins with "' " to close the quote that displayMessage
         * opens after the name.
         */
        private String missingPositionPhrase;
        
        protected PositionValidation(AbstractValidator<Subsource> validationContainer,
                ValidationPurpose reasonForValidation)
        {
            super(validationContainer, reasonForValidation);
            // The severity is fixed at construction from the purpose and never changes during
            // testing.
            this.severity = (reasonForValidation ==
                ValidationPurpose.CERTIFY_READY_TO_USE) ?
                    FailureSeverity.ERROR : FailureSeverity.WARNING;
        }

        @Override
        protected boolean passesTest()
        {
            SkyPosition position = target.getPosition();
            boolean passes;

            switch (position.getType())
            {
            case EPHEMERIS_TABLE :
                // An EphemerisTable with zero entries fails; one with at least one entry passes.
                passes = ((EphemerisTable)position).size() > 0;
                if (! passes)
                {
                    this.missingPositionPhrase = "' has empty ephemeris table.";
                }
                break;
            case INTERNAL_EPHEMERIS :
                String name = ((SolarSystemBodyPosition)position).getBodyName();
                // A null or empty body name fails; any other string passes.
                passes = (name != null) && ! name.equals("");
                if (! passes)
                {
                    this.missingPositionPhrase = "' has no solar system body name.";
                }
                break;
            case ORBITAL_ELEMENTS :
                // TBD
                passes = true;
                if (! passes)
                {
                    this.missingPositionPhrase = "' has no orbital elements.";
                }
                break;
            case SIMPLE :
                // TBD
                passes = true;
                if (! passes)
                {
                    this.missingPositionPhrase = "' has no position information.";
                }
                break;
            case POLYNOMIAL :
                // TBD
                passes = true;
                if (! passes)
                {
                    this.missingPositionPhrase = "' has no position information.";
                }
                break;
            case POLYNOMIAL_TABLE :
                // Passes only when the table holds at least one entry.
                passes = ((PolynomialPositionTable)position).size() > 0;
                if (! passes)
                {
                    this.missingPositionPhrase = "' has no position information.";
                }
                break;
            default :
                // default case -- shouldn't happen
                passes = false; 
                break;
            }

            return passes;
        }

        @Override
        protected String displayMessage()
        {
            StringBuilder buff = new StringBuilder("Subsource '");
            buff.append(target.getName()).append(this.missingPositionPhrase);

            // The purpose chooses wording that matches the severity set in the constructor.
            if (purpose == ValidationPurpose.CERTIFY_READY_TO_USE)
            {
                buff.append("  You may not use this source until after you have ");
                buff.append("furnished position information.");
            }
            else
            {
                buff.append("  While you may leave the subsource in this state for ");
                buff.append("now, you will need to add position information before ");
                buff.append("being permitted to use this source elsewhere.");
            }

            return buff.toString();
        }

        @Override
        protected String debugMessage()
        {
            StringBuilder buff = new StringBuilder(
                    "No position information found for subsource ");
            // Names the position type, for example EPHEMERIS_TABLE, that the subsource holds.
            buff.append(target.getName()).append(" Expected info of type ").
                append(target.getPosition().getType().name()).
                    append('.');
            return buff.toString();
        }
    }
}
