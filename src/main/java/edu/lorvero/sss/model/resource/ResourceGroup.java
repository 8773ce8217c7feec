/*
 * A named group of Resource members inside a ResourceCatalog. It answers resource lookups by
 * scanning its full member list and reads and writes XML through the shared JAXB utility. Members
 * are marshalled as ID references through the private getMember/setMember pair. After
 * unmarshalling, each member gets initAfterMadeFromXml before the group is returned.
 */
package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.catalog.CatalogItemGroup;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.util.Filter;
import edu.lorvero.sss.util.Identifiable;
import edu.lorvero.sss.xml.XmlSerializable;
import edu.lorvero.sss.xml.XmlSerializationException;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class ResourceGroup extends CatalogItemGroup<Resource, ResourceGroup, ResourceCatalog>
  implements
    Identifiable,
    ResourceProvider,
    XmlSerializable
{
  /**
   * Reset to null in clone, so a copy never carries the source's value.
   */
  private Long rowVersion = null;

  public ResourceGroup()
  {
  }

  public ResourceGroup(ResourceCatalog container, String nameOfGroup)
  {
    super(container, nameOfGroup);
  }

  ResourceGroup(ResourceCatalog container)
  {
    super(container);
  }

  protected long getIdOfUnidentified()
  {
    return Identifiable.UNIDENTIFIED;
  }

  @Override
  public ResourceGroup clone()
  {
    ResourceGroup result = super.clone();

    result.rowVersion = null;

    return result;
  }

  @Override
  public List<Resource> getAllResources() throws RepositoryException
  {
    // This method and getResources() both return getAll() unfiltered.
    return getAll();
  }

  public List<Resource> getResources() throws RepositoryException
  {
    return getAll();
  }

  public List<Resource> getResources(Filter<Resource> filter) throws RepositoryException
  {
    // A null filter means no filtering: getAll()'s result is returned as is rather than copied.
    if (filter == null)
    {
      return getAll();
    }

    List<Resource> results = new ArrayList<Resource>();
    
    for (Resource member : getAll())
    {
      if (filter.allows(member))
      {
        results.add(member);
      }
    }
    
    return results;
  }

  @Override
  public Resource findResourceById(long id) throws RepositoryException
  {
    Resource result = null;

    // Linear scan in member order. The first member whose id matches wins, and null is returned
    // when none does.
    for (Resource member : getAll())
    {
      if (member.getId().longValue() == id)
      {
        result = member;
        break;
      }
    }

    return result;
  }

  @Override
  public List<Resource> findResourceByName(String name) throws RepositoryException
  {
    List<Resource> results = new ArrayList<Resource>();

    for (Resource member : getAll())
    {
      // The comparison ignores case and is made on the argument, so name must not be null. Every
      // match is collected, and the list is empty when nothing matches.
      if (name.equalsIgnoreCase(member.getName()))
      {
        results.add(member);
      }
    }

    return results;
  }

  public static ResourceGroup fromXml(String xmlFile) throws JAXBException, XMLStreamException, FileNotFoundException
  {
    ResourceGroup rg = ModelUtility.getSharedInstance().getJaxbUtility().
      xmlFileToObject(xmlFile, ResourceGroup.class);

    // Both readers call initAfterMadeFromXml so each unmarshalled member is finished before the
    // group is handed out.
    return rg.initAfterMadeFromXml();
  }

  public static ResourceGroup fromXml(Reader reader) throws JAXBException, XMLStreamException
  {
    ResourceGroup rg = ModelUtility.getSharedInstance().getJaxbUtility().
      readObjectAsXmlFrom(reader, ResourceGroup.class, null);

    return rg.initAfterMadeFromXml();
  }

  @SuppressWarnings("unchecked")
  ResourceGroup initAfterMadeFromXml()
  {
    List<Resource> members = getInternalMemberList();

    for (Resource r : members)
    {
      r.initAfterMadeFromXml();
    }

    return this;
  }

  public String toXml() throws XmlSerializationException
  {
    try
    {
      return ModelUtility.getSharedInstance().getJaxbUtility().
        objectToXmlString(this);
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

  @SuppressWarnings("unused")
  @XmlIDREF
  private Resource[] getMember()
  {
    // XmlIDREF makes each member be written as a reference to its XML ID instead of as inline
    // content.
    return this.getInternalMemberList().toArray(new Resource[this.size()]);
  }

  @SuppressWarnings("unused")
  private void setMember(Resource[] replacementList)
  {
    List<Resource> internalList = this.getInternalMemberList();

    // The replacement is done in place, keeping the same internal list instance rather than
    // assigning a new one.
    internalList.clear();

    internalList.addAll(Arrays.asList(replacementList));
  }

}
