package edu.lorvero.sss.model.source;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * This enumerated type is used to represent the possible distributions of brightness for Source
 * models, from simple point sources to complex file-based brightness distributions.
 */
public enum BrightnessDistribution {
  /**
   * FITS_FILE and CLEAN_COMPONENTS_FILE override toString with fixed labels, which take precedence
   * over the enum-wide toString below.
   */
  POINT, GAUSSIAN, DISK, FITS_FILE {
    @Override
    public String toString() {
      return "FITS File";
    }
  },
  CLEAN_COMPONENTS_FILE {
    @Override
    public String toString() {
      return "CLEAN Components File";
    }
  },
  UNKNOWN;

  /**
   * UNKNOWN is the default distribution.
   */
  public static BrightnessDistribution getDefault() {
    return BrightnessDistribution.UNKNOWN;
  }

  @Override
  public String toString() {
    return EnumerationUtility.getSharedInstance().enumToString(this);
  }

  /**
   * Parsing is delegated to EnumerationUtility; the cast is needed because it returns a general
   * enum.
   */
  public static BrightnessDistribution fromString(String text) {
    return EnumerationUtility.getSharedInstance().enumFromString(BrightnessDistribution.class, text);
  }

}
