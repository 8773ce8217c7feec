/*
 * Checks a resource group, then each of its members. validate first runs the base class's
 * validation, for which makeValidationList supplies one check for members that share a name. It
 * then runs every member through a resource validator and appends those failures unchanged. The
 * resource validator comes from one of three places, in this order: one set explicitly, one the
 * manager has registered for Resource, or a new ResourceValidator. Manager changes are propagated
 * to it.
 */
package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationManager;
import edu.lorvero.sss.validation.ValidationPurpose;
import edu.lorvero.sss.validation.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceGroupValidator extends AbstractValidator<ResourceGroup>
{
  /**
   * Cached delegate for the member pass. It stays null until it is set or until
   * getResourceValidator resolves one.
   */
  private Validator resourceValidator;

  public ResourceGroupValidator()
  {
    super(ResourceGroupValidator.class.getName(), ResourceGroup.class);
  }

  /**
   * Group-level rules for the given purpose are built here, and only the duplicate-name check is
   * added.
   */
  protected List<Validation<ResourceGroup>> makeValidationList(ValidationPurpose purpose)
  {
    List<Validation<ResourceGroup>> validations = new ArrayList<Validation<ResourceGroup>>();

    validations.add(new DuplicateMemberNameValidation(this, purpose));

    return validations;
  }

  @Override
  protected void validate()
  {
    super.validate();

    // also validate the members
    Validator resourceVal = getResourceValidator();

    // Each member is validated on its own with the same purpose. Its failures are appended without
    // the catalog-style name tag, and an empty group adds nothing.
    for (Resource member : target.getAll())
    {
      failures.addAll(resourceVal.validate(member, purpose));
    }
  }

  @Override
  public void setManager(ValidationManager newManager)
  {
    // Only an already resolved delegate is updated here; an unresolved one is synced when
    // getResourceValidator first runs.
    super.setManager(newManager);

    // propagate to the resource validator, if it exists
    if (resourceValidator != null)
    {
      resourceValidator.setManager(newManager);
    }
  }

  public void setResourceValidator(Validator newValidator)
  {
    this.resourceValidator = newValidator;

    // Passing null clears the delegate, so the next getResourceValidator call resolves it again.
    if (this.resourceValidator != null)
    {
      this.resourceValidator.setManager(getManager());
    }
  }

  public Validator getResourceValidator()
  {
    ValidationManager mgr = this.getManager();

    // if there is no validator try to get it from the manager
    if (this.resourceValidator == null)
    {
      if (mgr != null)
      {
        // this could be null
        this.resourceValidator = mgr.getValidator(Resource.class);
      }

      // if it's still null, add a default one
      if (this.resourceValidator == null)
      {
        // Cached once created, so every later call reuses this default instance.
        this.resourceValidator = new ResourceValidator();
      }
    }

    // keep manager synchronized
    this.resourceValidator.setManager(mgr);

    // Before this return the manager, possibly null, has been re-applied on every call, even to a
    // cached delegate.
    return this.resourceValidator;
  }

  /**
   * Validator to check whether 2 resources in a group have the same name.
   *
   */
  class DuplicateMemberNameValidation extends Validation<ResourceGroup>
  {
    /**
     * First-seen member names. repeatedNames keeps only the names seen twice or more, mapped to
     * their total count. Both are cleared at the start of each passesTest run.
     */
    private Set<String> names;
    private Map<String, Integer> repeatedNames;

    protected DuplicateMemberNameValidation(AbstractValidator<ResourceGroup> validationContainer,
                                          ValidationPurpose reasonForValidation)
    {
      super(validationContainer, reasonForValidation);

      // Duplicate member names only raise a concern, matching the display text below, which says
      // duplicates are discouraged rather than forbidden.
      severity = FailureSeverity.CONCERN;

      names = new HashSet<String>();

      repeatedNames = new HashMap<String, Integer>();
    }

    protected boolean passesTest()
    {
      names.clear();

      repeatedNames.clear();

      ResourceGroup group = container.getTarget();

      for (Resource member : group.getAll())
      {
        String memberName = member.getName();

        // if we've already seen it, add or increment it in
        if (names.contains(memberName))
        {
          // The stored value is the total number of occurrences: for members X, Y, X, X, the
          // second X stores 2 and the third stores 3.
          int nameCount = repeatedNames.containsKey(memberName) ? 1 + repeatedNames.get(memberName) : 2;

          repeatedNames.put(memberName, nameCount);
        }
        else
        {
          // otherwise, add the name to the lookup
          names.add(memberName);
        }
      }

      return repeatedNames.size() == 0;
    }

    protected String displayMessage()
    {
      ResourceGroup group = container.getTarget();

      // The message starts with the group's own name; the catalog validator adds its tag later if
      // this runs inside a catalog pass.
      StringBuilder buff = new StringBuilder(group.getName());

      buff.append(" contains entries with identical names. ").
      append(                           "These are the names that appear multiple times, with the ").
      append(                           "number of times that name appears shown in parentheses: ");

      for (String name : repeatedNames.keySet())
      {
        buff.append(' ').append(name).append('(').append(repeatedNames.get(name)).append("),");
      }

      // The last character is the comma after the final entry, which is replaced so that "...
      // X(3)," reads "... X(3). ".
      int buffLen = buff.length();

      // replace the last comma with a period
      buff.replace(buffLen-1, buffLen, ". ");

      buff.append("While having duplicate names is not strictly prohibited, ");
      buff.append("it may lead to problems with your catalog and is strongly discouraged.");

      return buff.toString();
    }

    protected String debugMessage()
    {
      // The map's toString yields text such as repeats = {X=3}.
      return "Duplicate resource names found in " + container.getTarget().getName() +
        "; repeats = " + repeatedNames;
    }
  }
}
