/*
 * Holds three lists of specifications — sky frequency, spectral line and pulsar — that marshal to
 * XML inside wrapper elements. Only the sky frequency list takes part in frequency work:
 * getSpectrum combines its ranges into one spectrum, and modifyToFit narrows it in place to a
 * target range or spectrum. clone copies each list element by element. equals and hashCode compare
 * all three lists.
 */
package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencySpectrum;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.xml.XmlSerializable;
import edu.lorvero.sss.xml.XmlSerializationException;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class ResourceSpecification implements Cloneable, XmlSerializable
{
  /**
   * None of the three lists is ever null after construction or a setter call, because the setters
   * replace null with a new empty list.
   */
  private List<SkyFrequencySpecification> skyFrequencySpecs = new ArrayList<SkyFrequencySpecification>();
  private List<SpectralLineSpecification> spectralLineSpecs = new ArrayList<SpectralLineSpecification>();
  private List<PulsarSpecification> pulsarSpecs = new ArrayList<PulsarSpecification>();

  /**
   * A null argument yields an empty specification, not an exception; the sibling factories behave
   * the same way.
   */
  public static ResourceSpecification makeFrom(SkyFrequencySpecification specs)
  {
    ResourceSpecification result = new ResourceSpecification();

    if (specs != null)
    {
      result.skyFrequencySpecs.add(specs);
    }

    return result;
  }

  public static ResourceSpecification makeFrom(SpectralLineSpecification specs)
  {
    ResourceSpecification result = new ResourceSpecification();

    if (specs != null)
    {
      result.spectralLineSpecs.add(specs);
    }

    return result;
  }

  public static ResourceSpecification makeFrom(PulsarSpecification specs)
  {
    ResourceSpecification result = new ResourceSpecification();

    if (specs != null)
    {
      result.pulsarSpecs.add(specs);
    }

    return result;
  }

  /**
   * The clearId call cascades to every entry in all three lists.
   */
  void clearId()
  {
    for (SkyFrequencySpecification sfs : skyFrequencySpecs)
    {
      sfs.clearId();
    }

    for (SpectralLineSpecification sls : spectralLineSpecs)
    {
      sls.clearId();
    }

    for (PulsarSpecification ps : pulsarSpecs)
    {
      ps.clearId();
    }
  }

  public void setSkyFrequencySpecs(List<SkyFrequencySpecification> newSpecs)
  {
    this.skyFrequencySpecs = newSpecs == null ? new ArrayList<SkyFrequencySpecification>() : newSpecs;
  }

  @XmlElementWrapper
  @XmlElement(name = "skyFrequencySpecification")
  public List<SkyFrequencySpecification> getSkyFrequencySpecs()
  {
    // The live list is returned, so changes made through it change this specification.
    return this.skyFrequencySpecs;
  }

  public void setSpectralLineSpecs(List<SpectralLineSpecification> newSpecs)
  {
    this.spectralLineSpecs = newSpecs == null ? new ArrayList<SpectralLineSpecification>() : newSpecs;
  }

  @XmlElementWrapper
  @XmlElement(name = "spectralLineSpecification")
  public List<SpectralLineSpecification> getSpectralLineSpecs()
  {
    return this.spectralLineSpecs;
  }

  public void setPulsarSpecs(List<PulsarSpecification> newSpecs)
  {
    this.pulsarSpecs = newSpecs == null ? new ArrayList<PulsarSpecification>() : newSpecs;
  }

  @XmlElementWrapper
  @XmlElement(name = "pulsarSpecification")
  public List<PulsarSpecification> getPulsarSpecs()
  {
    return this.pulsarSpecs;
  }

  /**
   * Built from the sky frequency specs only; with none of them, the result is a new spectrum with
   * no covered ranges added.
   */
  public FrequencySpectrum getSpectrum()
  {
    FrequencySpectrum result = new FrequencySpectrum();

    for (SkyFrequencySpecification sfs : skyFrequencySpecs)
    {
      result.addCoveredRange(sfs.getFrequencyRange());
    }

    return result;
  }

  /**
   * This mutates this object and returns it for chaining, so clone first to keep the original.
   */
  public ResourceSpecification modifyToFit(FrequencyRange targetRange)
  {
    modifySkyToFit(targetRange);

    return this;
  }

  private void modifySkyToFit(FrequencyRange targetRange)
  {
    List<SkyFrequencySpecification> nonOverlappingRanges = new ArrayList<SkyFrequencySpecification>();

    for (SkyFrequencySpecification sfs : skyFrequencySpecs)
    {
      FrequencyRange specRange = sfs.getFrequencyRange();

      // This branch does nothing, and every spec still goes on to the overlap test below.
      if (specRange.contains(targetRange))
      {
        // nothing to do
      }

      // if the spec range overlaps the target range, narrow it down
      if (specRange.overlaps(targetRange))
      {
        // The range object obtained from the spec is narrowed in place; no setter is called.
        specRange.intersectWith(targetRange);
      }
      else
      {
        // Non-overlapping specs are collected and removed after the loop, because removing from
        // skyFrequencySpecs during the for-each would throw ConcurrentModificationException.
        nonOverlappingRanges.add(sfs);
      }
    }

    // if we arrive here and there is at least one range covered, then we
    // will not have any ranges that are not contained within the targetRange.
    skyFrequencySpecs.removeAll(nonOverlappingRanges);
  }

  public ResourceSpecification modifyToFit(FrequencySpectrum targetSpectrum)
  {
    // Unlike the range version, this one builds a new list; a list fetched earlier through
    // getSkyFrequencySpecs no longer reflects this object.
    modifySkyToFit(targetSpectrum);

    return this;
  }

  private void modifySkyToFit(FrequencySpectrum targetSpectrum)
  {
    List<SkyFrequencySpecification> newSpecs = new ArrayList<SkyFrequencySpecification>();

    for (SkyFrequencySpecification sfs : skyFrequencySpecs)
    {
      // The intersection is applied to a clone of the target, so the caller's spectrum is not
      // changed.
      FrequencySpectrum fs = targetSpectrum.clone().intersectWith(sfs.getFrequencyRange());

      // for each contiguous range in the intersection,
      // make a copy of the SkyFrequencySpecification
      // and narrow its FrequencyRange to fit it
      for (FrequencyRange coveredRange : fs.getCoveredRanges())
      {
        // One copy per piece, following the comment above: a target covering 1–2 and 3–4 GHz and a
        // spec at 1.5–3.5 GHz give two specs, 1.5–2 and 3–3.5. A spec with no intersection
        // contributes none and is dropped.
        SkyFrequencySpecification newSpec = sfs.clone();

        newSpec.setFrequencyRange(coveredRange);

        // and add it to the collection of SkyFrequencySpecs
        newSpecs.add(newSpec);
      }
    }

    // replace the list of SkyFrequencySpecs with the narrowed down ones
    skyFrequencySpecs = newSpecs;
  }

  public String toXml() throws XmlSerializationException
  {
    try
    {
      // JAXBException is wrapped in XmlSerializationException, the exception toXml declares.
      return ModelUtility.getSharedInstance().getJaxbUtility().objectToXmlString(this);
    }
    catch (JAXBException ex)
    {
      throw new XmlSerializationException(ex);
    }
  }

  public void writeAsXmlTo(Writer writer) throws JAXBException
  {
    ModelUtility.getSharedInstance().getJaxbUtility().writeObjectAsXmlTo(writer, this, null);
  }

  public static ResourceSpecification fromXml(String xmlFile) throws JAXBException, XMLStreamException, FileNotFoundException
  {
    // Unlike ResourceGroup.fromXml, no initialization step runs after reading.
    return ModelUtility.getSharedInstance().getJaxbUtility().
      xmlFileToObject(xmlFile, ResourceSpecification.class);
  }

  public static ResourceSpecification fromXml(Reader reader) throws JAXBException, XMLStreamException
  {
    return ModelUtility.getSharedInstance().getJaxbUtility().
      readObjectAsXmlFrom(reader, ResourceSpecification.class, null);
  }

  @Override
  public ResourceSpecification clone()
  {
    ResourceSpecification clone = null;

    try
    {
      // super.clone is shallow, so each list is rebuilt below with cloned elements and the copy
      // shares no list or spec with the original.
      clone = (ResourceSpecification)super.clone();

      clone.skyFrequencySpecs = new ArrayList<SkyFrequencySpecification>();

      for (SkyFrequencySpecification sfs : skyFrequencySpecs)
      {
        clone.skyFrequencySpecs.add(sfs.clone());
      }

      clone.spectralLineSpecs = new ArrayList<SpectralLineSpecification>();

      for (SpectralLineSpecification sls : spectralLineSpecs)
      {
        clone.spectralLineSpecs.add(sls.clone());
      }

      clone.pulsarSpecs = new ArrayList<PulsarSpecification>();

      for (PulsarSpecification ps : pulsarSpecs)
      {
        clone.pulsarSpecs.add(ps.clone());
      }

      return clone;
    }
    catch (Exception ex)
    {
      // Any failure during copying, including CloneNotSupportedException, is rethrown unchecked.
      throw new RuntimeException(ex);
    }
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == this)
    {
      return true;
    }

    if (o == null)
    {
      return false;
    }

    // An exact class match is required, so an instance of a subclass is never equal to an instance
    // of this class.
    if (!o.getClass().equals(getClass()))
    {
      return false;
    }

    ResourceSpecification other = (ResourceSpecification)o;

    // List equality depends on order, so the same specs in a different order are not equal.
    return other.skyFrequencySpecs.equals(this.skyFrequencySpecs) &&
           other.spectralLineSpecs.equals(this.spectralLineSpecs) &&
           other.pulsarSpecs.equals(this.pulsarSpecs);
  }

  @Override
  public int hashCode()
  {
    int result = 17;

    // Built from the same three lists that equals compares, so equal objects give equal hash
    // codes.
    result = 37 * result +  this.skyFrequencySpecs.hashCode();
    result = 37 * result +  this.spectralLineSpecs.hashCode();
    result = 37 * result +  this.pulsarSpecs.hashCode();

    return result;
  }
}
