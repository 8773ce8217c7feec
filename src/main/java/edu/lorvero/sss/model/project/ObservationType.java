/*
 * Maps observation kinds to the text written for them in SDM output, with `TEST` as the default
 * kind.
 */
package edu.lorvero.sss.model.project;

import edu.lorvero.sss.util.EnumerationUtility;

public enum ObservationType {
  
  SCIENCE("OBSERVER"),
  TEST("EXPERT"), 
  OPERATIONS("OBSERVATORY");
  
  private String sdmText;
  
  private ObservationType(String sdmText) {
    this.sdmText = sdmText;
  }
  
  public static ObservationType getDefault() {
    return TEST;
  }

  public String getSdmText() {
    return this.sdmText;
  }
  
  public String toString() {
    return EnumerationUtility.getSharedInstance().enumToString(this);
  }

  public static ObservationType fromString(String text) {
    ObservationType type =
    EnumerationUtility.getSharedInstance().enumFromString
      (ObservationType.class, text);
    // When the enum-name lookup yields null, the text is compared case-insensitively with each SDM
    // text. For example, "observer" gives `SCIENCE`; text matching neither form returns null.
    if (type == null) {
      // Fall back to matching the SDM text.
      for (ObservationType ot : ObservationType.values()) {
        if (ot.getSdmText().equalsIgnoreCase(text)) {
          type = ot;
          break;
        }
      }
    }
    return type;
  }

}
