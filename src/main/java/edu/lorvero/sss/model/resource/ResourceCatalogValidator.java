/*
 * Checks a resource catalog in two layers. validate first runs the base class's validation, for
 * which makeValidationList supplies one check that flags repeated group names. It then hands the
 * catalog, converted with toGroup, to a group validator and appends that validator's failures,
 * each tagged with the catalog name. The group validator comes from one of three places, in this
 * order: one set explicitly, one the manager has registered for ResourceGroup, or a new
 * ResourceGroupValidator. Manager changes are pushed down so both validators share the same
 * manager.
 */
package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationFailure;
import edu.lorvero.sss.validation.ValidationManager;
import edu.lorvero.sss.validation.ValidationPurpose;
import edu.lorvero.sss.validation.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceCatalogValidator extends AbstractValidator<ResourceCatalog>
{
  /**
   * Cached delegate for the group pass. It stays null until it is set or until getGroupValidator
   * resolves one.
   */
  private Validator groupValidator;

  public ResourceCatalogValidator()
  {
    super(ResourceCatalogValidator.class.getName(), ResourceCatalog.class);
  }

  /**
   * Catalog-level rules for the given purpose are built here; a new catalog rule would be added to
   * this list.
   */
  protected List<Validation<ResourceCatalog>> makeValidationList(ValidationPurpose purpose)
  {
    List<Validation<ResourceCatalog>> validations = new ArrayList<Validation<ResourceCatalog>>();

    validations.add(new DuplicateGroupNameValidation(this, purpose));

    return validations;
  }

  @Override
  protected void validate()
  {
    // The base validation runs first, and the group failures are appended to failures after it.
    super.validate();

    // also validate the members
    List<ValidationFailure> newFailures = getGroupValidator().validate(target.toGroup(),
                                                                       purpose);

    // tag each failure with the catalog it is for
    for (ValidationFailure newFailure : newFailures)
    {
      // Appends a suffix such as [Catalog "Main"] so a failure raised by the group pass can be
      // traced to its catalog; this changes the failure objects themselves.
      newFailure.setDisplayMessage(newFailure.getDisplayMessage() + " [Catalog \"" +
                                   target.getName() + "\"]");
    }

    failures.addAll(newFailures);
  }

  @Override
  public void setManager(ValidationManager newManager)
  {
    // Only a delegate that has already been resolved is updated here; an unresolved one picks up
    // the manager later, in getGroupValidator.
    super.setManager(newManager);

    // propagate to the group validator, if it exists
    if (groupValidator != null)
    {
      groupValidator.setManager(newManager);
    }
  }

  public void setGroupValidator(Validator newValidator)
  {
    this.groupValidator = newValidator;

    // Passing null clears the delegate, so the next getGroupValidator call resolves it again from
    // the manager or the default.
    if (this.groupValidator != null)
    {
      this.groupValidator.setManager(getManager());
    }
  }

  public Validator getGroupValidator()
  {
    ValidationManager mgr = this.getManager();

    // if there is no validator try to get it from the manager
    if (this.groupValidator == null)
    {
      if (mgr != null)
      {
        // this could be null
        this.groupValidator = mgr.getValidator(ResourceGroup.class);
      }

      // if it's still null, add a default one
      if (this.groupValidator == null)
      {
        // This fallback is cached, so later calls reuse the same instance instead of creating
        // another.
        this.groupValidator = new ResourceGroupValidator();
      }
    }

    // keep manager synchronized
    this.groupValidator.setManager(mgr);

    // The manager, possibly null, has just been re-applied on every call, even to a cached
    // delegate, so a manager swapped in later still reaches it.
    return this.groupValidator;
  }

  /**
   * Validator to verify that there are no 2 groups in a catalog with the same name.
   *
   */
  class DuplicateGroupNameValidation extends Validation<ResourceCatalog>
  {
    /**
     * Names seen at least once. repeatedNames holds only names seen two or more times, mapped to
     * their total count. Both are reused between runs and cleared at the start of passesTest.
     */
    private Set<String> names;
    private Map<String, Integer> repeatedNames;

    protected DuplicateGroupNameValidation(AbstractValidator<ResourceCatalog> validationContainer,
                                           ValidationPurpose reasonForValidation)
    {
      super(validationContainer, reasonForValidation);

      // A duplicate group name is an error, while ResourceGroupValidator treats duplicate resource
      // names only as a concern.
      severity = FailureSeverity.ERROR;

      names = new HashSet<String>();

      repeatedNames = new HashMap<String, Integer>();
    }

    protected boolean passesTest()
    {
      names.clear();

      repeatedNames.clear();

      ResourceCatalog catalog = container.getTarget();

      for (ResourceGroup group : catalog.getGroups())
      {
        String groupName = group.getName();

        // if we've already seen it, add or increment it in
        if (names.contains(groupName))
        {
          // The stored count is the total number of occurrences: for groups named A, B, A, A, the
          // second A stores 2 and the third stores 3.
          int nameCount = repeatedNames.containsKey(groupName) ? 1 + repeatedNames.get(groupName) : 2;

          repeatedNames.put(groupName, nameCount);
        }
        else
        {
          // otherwise, add the name to the lookup
          names.add(groupName);
        }
      }

      return repeatedNames.size() == 0;
    }

    protected String displayMessage()
    {
      ResourceCatalog catalog = container.getTarget();

      StringBuilder buff = new StringBuilder("Catalog ");

      buff.append(catalog.getName()).append(" contains groups with identical names. ").
      append(                           "These are the names that appear multiple times, with the ").
      append(                           "number of times that name appears shown in parentheses: ");

      // Names appear in HashMap iteration order, not in catalog order, and the counts are the ones
      // left by the last passesTest run.
      for (String name : repeatedNames.keySet())
      {
        buff.append(' ').append(name).append('(').append(repeatedNames.get(name)).append("),");
      }

      // Each entry ends with "),", so the last character is a comma, which becomes ". " — for
      // example "... A(3)," turns into "... A(3). ".
      int buffLen = buff.length();

      // replace the last comma with a period
      buff.replace(buffLen-1, buffLen, ". ");

      buff.append("Each group must have a unique name. ");
      buff.append("Please change the names of the groups so that no two have the same.");

      return buff.toString();
    }

    protected String debugMessage()
    {
      // The map's toString gives output such as repeats = {A=3}.
      return "Duplicate group names found in catalog " + container.getTarget().getName() +
        "; repeats = " + repeatedNames;
    }
  }
}
