package edu.lorvero.sss.model.project;

import java.util.Collection;
import java.util.EnumSet;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Base class to get a single numeric weighting for an observation
 * based on other priority related information.
 */
public class ObservationPriority implements Cloneable
, Comparable<ObservationPriority>
{
  private ObservationPriorityType type;
  private double rawValue;
  private double weight;

  /**
   * The NICE defaults (value 1.0, weight 1.0) are kept, but the type is left null. Until setType
   * runs, equals, hashCode and compareTo throw NullPointerException.
   */
  ObservationPriority() {
    this(ObservationPriorityType.NICE);
    this.type = null; // the type is filled in later through setType.
  }

  public ObservationPriority(ObservationPriorityType type) {
    this(type, type.getDefaultValue(), type.getDefaultWeight());
  }

  public ObservationPriority
     (ObservationPriorityType type, double rawValue, double weight)
  {
    if (type == null) throw new IllegalArgumentException
       ("Cannot have NULL ObservationPriorityType.");
    this.type = type;
    this.rawValue = rawValue;
    this.weight = weight;
  }

  public ObservationPriorityType getType() { return type; }

  @XmlAttribute(required = true)
  private void setType(ObservationPriorityType newType) {
    this.type = newType;
  }
  
  public double getRawValue() { return rawValue; }

  @XmlAttribute(name = "value", required = true)
  public void setRawValue(double newRawValue) { this.rawValue = newRawValue; }

  public double getWeight() { return weight; }

  @XmlAttribute(required = true)
  public void setWeight(double newWeight) { this.weight = newWeight; }

  /**
   * For PRIMARY defaults this is 4.0 * 3.0 = 12.0.
   */
  public double getWeightedValue() {
    return rawValue * weight;
  }

  public static double getWeightedValue
     (Collection<ObservationPriority> priorities)
  {
    return getWeightedValue(priorities, false);
  }

  /**
   * Sum of heaviness of different types of priority on an observation.
   * 
   * @param priorities Set of ObservationPriorities to evaluate.
   * @param ensureCollectionIsComplete If true, and a complete set of all 
   * the different types of ObservationPriorityTypes are not represented in
   * the given Collection, this method will return the NOT-A-NUMBER double
   * value.
   * 
   * @return Weighted priority sum.
   */
  public static double getWeightedValue
     (Collection<ObservationPriority> priorities
     , boolean ensureCollectionIsComplete
     ) 
  {
    // If completeness is not checked, a null collection throws NullPointerException and an empty
    // one gives 0.0. If it is checked, both give NaN.
    if (ensureCollectionIsComplete && !isCompleteCollection(priorities))
       return Double.NaN;
    double score = 0.0;
    for (ObservationPriority p : priorities) score += p.getWeightedValue();
    return score;
  }

  public static boolean isCompleteCollection
     (Collection<ObservationPriority> priorities)
  {
    if (priorities == null || priorities.isEmpty()) return false;
    EnumSet<ObservationPriorityType> allTypes = 
       EnumSet.allOf(ObservationPriorityType.class);
    // Complete means exactly one entry per type. Sizes must match and every remove must succeed,
    // so a duplicate or a null type fails.
    if (allTypes.size() != priorities.size()) return false;
    for (ObservationPriority p : priorities) {
      if (!allTypes.remove(p.getType())) return false;
    }
    return allTypes.isEmpty();
  }
    

  /**
   * A shallow copy is enough because the fields are an enum and primitives.
   */
  public ObservationPriority clone() {
    ObservationPriority clone = null;
    try {
      clone = (ObservationPriority) super.clone();
    }
    catch(Exception ex) {
      throw new RuntimeException(ex);
    }
    return clone;
  }

  /**
    <p>Used to determine uniqueness in a hash collection.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null) return false;
    // The classes must match exactly, so a subclass instance never equals a base instance.
    if (!o.getClass().equals(this.getClass())) return false;
    ObservationPriority that = (ObservationPriority) o;
    return 
      this.getType().equals(that.getType())
      && this.getRawValue() == that.getRawValue()
      && this.getWeight() == that.getWeight()
    ;
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 37 * result + this.getType().hashCode();
    result = 37 * result + (new Double(this.getRawValue())).hashCode();
    result = 37 * result + (new Double(this.getWeight())).hashCode();
    return result;
  }

  @Override
  public int compareTo(ObservationPriority other) {
    // Sorts by the type's string form, then by raw value ascending, then by weight descending (the
    // operands are swapped).
    int answer = this.getType().toString().compareTo
       (other.getType().toString());
    if (answer == 0) {
      answer = Double.compare(this.getRawValue(), other.getRawValue());
      if (answer == 0) {
        answer = Double.compare(other.getWeight(), this.getWeight());
      }
    }
    return answer;
  }
}
