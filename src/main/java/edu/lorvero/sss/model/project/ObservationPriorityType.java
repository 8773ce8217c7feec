package edu.lorvero.sss.model.project;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * Each constant carries a default raw value and weight, and the weighted value is their product.
 * STRINGENCY, LENGTH and OVERRIDE therefore contribute 0 by default. LENGTH's negative weight
 * means a positive value lowers the sum.
 */
public enum ObservationPriorityType {   

  PRIMARY(4.0, 3.0),
  SCIENCE(9.0, 0.03),
  URGENCY(2.0, 1.0),
  STRINGENCY(0.0, 0.33),
  LENGTH(0.0, -0.25),
  NICE(1.0, 1.0),
  OVERRIDE(0.0, 1.0);

  private double defaultValue;
  private double defaultWeight;
  
  private ObservationPriorityType(double v, double w) {
    this.defaultValue = v;
    this.defaultWeight = w;
  }

  /**
   * Returns a double lending to the importance of including observation over
   * other Project or Observation combinations.  A value of 0.0 has no effect,
   * higher values are more important than lower values.
   * 
   * @return Priority value.
   */
  public double getDefaultValue() { 
    return this.defaultValue; 
  }

  /**
   * Returns a double that changes the signifigance, for the observation, of 
   * some property.
   * 
   * @return Default weight.
   */
  public double getDefaultWeight() {
    return this.defaultWeight;
  }
    
  /**
   * toString and fromString both go through EnumerationUtility, so text written by one is read
   * back by the other.
   */
  public String toString() {
    return EnumerationUtility.getSharedInstance().enumToString(this);
  }

  public static ObservationPriorityType fromString(String text) {
    return
      EnumerationUtility.getSharedInstance().enumFromString
        (ObservationPriorityType.class, text);
  }

  
}
