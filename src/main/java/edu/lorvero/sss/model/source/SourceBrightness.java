/*
 * Abstract base for a source's brightness description: its distribution type, polarization, the
 * time and frequency ranges where it holds, flux densities, shape values and an optional
 * brightness file. createBrightness picks the concrete subclass for a distribution type.
 * createBrightnesses builds brightnesses from a VLA flux record and links each one back to it. The
 * setters replace null with defaults, so equals, hashCode and compareTo use the fields without
 * null checks, except for the VLA observation. Cloning deep-copies the fields and clears the
 * identity.
 */
package edu.lorvero.sss.model.source;

import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.measure.FluxDensity;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.util.Identifiable;
import edu.lorvero.sss.util.ObjectUtility;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class describes the brightness distribution for a source meaning the polarization content, the frequency range, and the Gaussian
 * description.
 */
@XmlType
public abstract class SourceBrightness implements Identifiable, Cloneable, Comparable<SourceBrightness> {

  /**
   * Used as the brightness file when none is given; it stays null only if building this URL fails.
   */
  static URL DEFAULT_URL;

  static {
    try {
      DEFAULT_URL = new URL("http://www.observatory.example/brokenLink.html");
    }
    catch (MalformedURLException ex) {
      DEFAULT_URL = null;
    }
  }

  /**
   * Stored as an XML attribute; it holds Identifiable.UNIDENTIFIED until an id is assigned.
   */
  @XmlAttribute
  private long id;
  private BrightnessDistribution distributionType;
  private StokesParameter polarization;
  private TimeInterval validTime;
  private FrequencyRange validFrequency;
  private FluxDensity peakFluxDensity;
  private FluxDensity totalFluxDensity;
  private double majorAxisDiameter;
  private double minorAxisDiameter;
  private double positionAngle;
  private double limbDarkening;
  private URL brightnessFile;

  private VlaFluxObservation vlaObservation;

  /**
   * In the code here it is only ever set back to null, together with the id in clearId and in
   * clone.
   */
  private Long rowVersion = null;

  /**
   * UNKNOWN and any unlisted constant both give UnknownBrightness; a null type makes the enum
   * switch throw NullPointerException.
   */
  public static SourceBrightness createBrightness(BrightnessDistribution type) {
    switch (type) {
      case CLEAN_COMPONENTS_FILE:
        return new CleanFileBrightness();
      case DISK:
        return new DiskBrightness();
      case FITS_FILE:
        return new FitsFileBrightness();
      case GAUSSIAN:
        return new GaussianBrightness();
      case POINT:
        return new PointBrightness();
      case UNKNOWN:
        return new UnknownBrightness();
      default:
        return new UnknownBrightness();
    }

  }

  /**
   * The observation creates the array itself, and each element is then linked back to that same
   * record.
   */
  public static SourceBrightness[] createBrightnesses(VlaFluxObservation fluxRec) {
    SourceBrightness[] result = fluxRec.makeBrightnesses();
    for (SourceBrightness sb : result)
      sb.setVlaObservation(fluxRec);
    return result;
  }

  /**
   * Package-private, so subclasses live in this package; each object-valued field starts as a new
   * empty instance.
   */
  SourceBrightness() {
    setValidTime(null);
    setValidFrequency(null);
    setPeakFluxDensity(null);
    setTotalFluxDensity(null);

    initialize();
  }

  /**
   * Leaves the time, frequency and flux fields alone, because reset resets those instances in
   * place.
   */
  private void initialize() {
    setId(Identifiable.UNIDENTIFIED);
    setDistributionType(null);
    setPolarization(null);
    setMajorAxisDiameter(0);
    setMinorAxisDiameter(0);
    setPositionAngle(0);
    setLimbDarkening(0);
    setBrightnessFile(null);
  }

  /**
   * Keeps the existing interval, range and flux objects and resets them, so any reference taken
   * from a getter sees the reset values; the VLA link is dropped.
   */
  public void reset() {
    initialize();

    getValidTime().reset();
    getValidFrequency().reset();
    getPeakFluxDensity().reset();
    getTotalFluxDensity().reset();
    setVlaObservation(null);
  }

  // Start Identifiable Implementation
  public Long getId() {
    return id;
  }

  private void setId(Long id) {
    this.id = id;
  }

  /**
   * Clears the row version as well, so the object is treated as new on both counts.
   */
  public void clearId() {
    setId(Identifiable.UNIDENTIFIED);
    rowVersion = null;
  }
  // End Identifiable Implementation

  public BrightnessDistribution getDistributionType() {
    return distributionType;
  }

  /**
   * Null is stored as UNKNOWN, so getDistributionType never returns null.
   */
  void setDistributionType(BrightnessDistribution newType) {
    distributionType = newType == null ? BrightnessDistribution.UNKNOWN : newType;
  }

  public StokesParameter getPolarization() {
    return polarization;
  }

  /**
   * Null becomes StokesParameter.getDefault().
   */
  void setPolarization(StokesParameter newPol) {
    polarization = newPol == null ? StokesParameter.getDefault() : newPol;
  }

  public void setValidTime(TimeInterval newValue) {
    validTime = newValue == null ? new TimeInterval() : newValue;
  }

  public TimeInterval getValidTime() {
    return validTime;
  }

  /**
   * Returns true if the given time falls within the valid time interval.
   *
   * @param time the point in time to test.
   * @return true if this brightness is valid at the given time.
   */
  public boolean isValidFor(Date time) {
    // Uses the interval's contains method on the valid time.
    return getValidTime().contains(time);
  }

  public FrequencyRange getValidFrequency() {
    return validFrequency;
  }

  void setValidFrequency(FrequencyRange newValue) {
    validFrequency = newValue == null ? new FrequencyRange() : newValue;
  }

  public FluxDensity getPeakFluxDensity() {
    return peakFluxDensity;
  }

  void setPeakFluxDensity(FluxDensity newValue) {
    peakFluxDensity = newValue == null ? new FluxDensity() : newValue;
  }

  public FluxDensity getTotalFluxDensity() {
    return totalFluxDensity;
  }

  void setTotalFluxDensity(FluxDensity newValue) {
    totalFluxDensity = newValue == null ? new FluxDensity() : newValue;
  }

  public double getMajorAxisDiameter() {
    return majorAxisDiameter;
  }

  void setMajorAxisDiameter(double newValue) {
    majorAxisDiameter = newValue;
  }

  public double getMinorAxisDiameter() {
    return minorAxisDiameter;
  }

  void setMinorAxisDiameter(double newValue) {
    minorAxisDiameter = newValue;
  }

  public double getPositionAngle() {
    return positionAngle;
  }

  void setPositionAngle(double newValue) {
    positionAngle = newValue;
  }

  /**
   * @return the limbDarkening
   */
  public double getLimbDarkening() {
    return limbDarkening;
  }

  /**
   * @param newValue the limbDarkening to set
   */
  void setLimbDarkening(double newValue) {
    limbDarkening = newValue;
  }

  /**
   * True only for FITS_FILE and CLEAN_COMPONENTS_FILE.
   */
  public boolean isFileBased() {
    BrightnessDistribution distType = getDistributionType();
    return distType.equals(BrightnessDistribution.FITS_FILE) || distType.equals(BrightnessDistribution.CLEAN_COMPONENTS_FILE);
  }

  public URL getBrightnessFile() {
    return brightnessFile;
  }

  void setBrightnessFile(URL newValue) {
    // Null becomes DEFAULT_URL.
    brightnessFile = newValue == null ? DEFAULT_URL : newValue;
  }

  /**
   * Returns an empty string when no observation is linked.
   */
  public String getObservation() {
    return getVlaObservation() == null ? "" : getVlaObservation().toString();
  }

  @XmlElement
  public VlaFluxObservation getVlaObservation() {
    return vlaObservation;
  }

  private void setVlaObservation(VlaFluxObservation newObs) {
    vlaObservation = newObs;
  }

  /**
   * The copy gets an unidentified id and a cleared row version. Each mutable field is cloned, and
   * the file URL is rebuilt from its text. Any failure is rethrown as a RuntimeException.
   */
  @Override
  public SourceBrightness clone() {
    SourceBrightness clone = null;
    try {
      clone = (SourceBrightness) super.clone();
      clone.setId(Identifiable.UNIDENTIFIED);
      clone.rowVersion = null;
      clone.setValidFrequency(getValidFrequency().clone());
      clone.setValidTime(getValidTime().clone());
      clone.setPeakFluxDensity(getPeakFluxDensity().clone());
      clone.setTotalFluxDensity(getTotalFluxDensity().clone());
      clone.setBrightnessFile(new URL(getBrightnessFile().toString()));
      if (getVlaObservation() != null)
        clone.setVlaObservation(getVlaObservation().clone());
    }
    catch (Exception ex) {
      throw new RuntimeException(ex);
    }

    return clone;
  }

  /**
   * The exact class must match, so instances of two different subclasses are never equal. URLs are
   * compared by their text, not with URL.equals, and valid times are compared by compareTo.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (o == null)
      return false;
    if (!o.getClass().equals(this.getClass()))
      return false;
    SourceBrightness other = (SourceBrightness) o;
    return other.getDistributionType().equals(this.getDistributionType()) && other.getPolarization().equals(this.getPolarization())
        && other.getMajorAxisDiameter() == this.getMajorAxisDiameter() && other.getMinorAxisDiameter() == this.getMinorAxisDiameter()
        && other.getPositionAngle() == this.getPositionAngle() && other.getLimbDarkening() == this.getLimbDarkening()
        && other.getBrightnessFile().toString().equals(this.getBrightnessFile().toString())
        && other.getPeakFluxDensity().equals(this.getPeakFluxDensity()) && other.getValidFrequency().equals(this.getValidFrequency())
        && other.getValidTime().compareTo(this.getValidTime()) == 0 && ObjectUtility.objectsAreEqual(other.getVlaObservation(), this.getVlaObservation());

  }

  /**
   * Starts from 17 and multiplies by 37 for each field; the VLA observation adds to the hash only
   * when present, and each double is hashed as a boxed Double.
   */
  @Override
  public int hashCode() {
    int result = 17;

    result = 37 * result + this.getDistributionType().hashCode();
    result = 37 * result + this.getPolarization().hashCode();
    result = 37 * result + this.getValidTime().hashCode();
    result = 37 * result + this.getValidFrequency().hashCode();
    result = 37 * result + this.getBrightnessFile().toString().hashCode();
    result = 37 * result + this.getPeakFluxDensity().hashCode();
    if (this.getVlaObservation() != null)
      result = 37 * result + this.getVlaObservation().hashCode();
    result = 37 * result + new Double(this.getMajorAxisDiameter()).hashCode();
    result = 37 * result + new Double(this.getMinorAxisDiameter()).hashCode();
    result = 37 * result + new Double(this.getPositionAngle()).hashCode();
    result = 37 * result + new Double(this.getLimbDarkening()).hashCode();

    return result;
  }

  /**
   * Compares in this order: frequency range, valid time, polarization, distribution type, peak
   * flux, file URL text, then the four shape values. The first field that differs decides the
   * result.
   */
  @Override
  public int compareTo(SourceBrightness other) {
    int answer;

    answer = this.getValidFrequency().compareTo(other.getValidFrequency());
    if (answer != 0)
      return answer;

    answer = this.getValidTime().compareTo(other.getValidTime());
    if (answer != 0)
      return answer;

    answer = this.getPolarization().compareTo(other.getPolarization());
    if (answer != 0)
      return answer;

    answer = this.getDistributionType().compareTo(other.getDistributionType());
    if (answer != 0)
      return answer;

    answer = this.getPeakFluxDensity().compareTo(other.getPeakFluxDensity());
    if (answer != 0)
      return answer;

    answer = this.getBrightnessFile().toString().compareTo(other.getBrightnessFile().toString());
    if (answer != 0) {
      return answer;
    }

    // The sign of the difference turns each double into -1, 0 or 1; for example 2.5 against 1.0
    // gives signum(1.5) = 1.
    answer = (int) Math.signum(this.getMajorAxisDiameter() - other.getMajorAxisDiameter());
    if (answer != 0)
      return answer;

    answer = (int) Math.signum(this.getMinorAxisDiameter() - other.getMinorAxisDiameter());
    if (answer != 0)
      return answer;

    answer = (int) Math.signum(this.getPositionAngle() - other.getPositionAngle());
    if (answer != 0)
      return answer;

    answer = (int) Math.signum(this.getLimbDarkening() - other.getLimbDarkening());
    if (answer != 0)
      return answer;

    // All compared fields are equal.
    return 0;
  }
}
