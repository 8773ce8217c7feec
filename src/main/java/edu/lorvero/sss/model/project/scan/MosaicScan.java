package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceCatalog;
import edu.lorvero.sss.model.source.SourceCatalogEntry;
import edu.lorvero.sss.model.source.SourceGroup;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/** Scans of type MosaicScan conform to all the requirements of a standard {@link Scan} 
 * object, and also add mosaic-specific attributes.
 * 
 * Currently, the only available attributes are:
 *     <ul>
 *     <li>Mosaic Name</li>
 *     <li>Positions, including:
 *         <ul>
 *         <li>Name</li>
 *         <li>Right ascension</li>
 *         <li>Declination</li>
 *         </ul>
 *     </li>
 *     </ul>
 *
 */
@XmlRootElement
public class MosaicScan extends Scan {

	private static final Logger LOG = Logger.getLogger(MosaicScan.class);

    /**
     * Kept until a non-null, non-empty name is set, so it is never null or empty.
     */
    private String mosaicName = "[New Mosaic]";
    /**
     * Never null: the constructor and setPositions both supply an empty list in place of null.
     */
    private List<MosaicPosition> positions;

	MosaicScan() { 
        positions = new ArrayList<MosaicPosition>();
	}
	
	/** Creates a single-scan mosaic from the specified SourceGroup.
	 * 
	 * For the precise creation details, see the <code>configureFrom</code> method.
	 * 
	 * @param srcGroup The source group from which to create the mosaic scan.
	 * @return A new Scan which is configured to do a mosaic of the specified 
	 * 		source group's sources.
	 * @see #configureFrom(SourceGroup)
	 */
	public static MosaicScan createFrom(SourceGroup srcGroup) {
		// The cast assumes createFor returns a MosaicScan for MOSAICKING.
		MosaicScan scan = (MosaicScan) Scan.createFor(ScanMode.MOSAICKING);
		return scan.configureFrom(srcGroup);
	}
	
	/** Creates a mosaic scan for each of the specified source catalog's source 
	 * groups.
	 * 
	 * For each source group, the <code>createFrom</code> method is called 
	 * which makes a single mosaic for the entire source group.
	 * 
	 * @param srcCatalog The mosaic catalog from which to create individual 
	 * 		mosaic scans.
	 * @return The list of mosaic scans, each constructed in order from each 
	 * 		of <code>srcCatalog</code>'s source groups.  The order of the mosaic 
	 * 		scans should be identical to the catalog's order.
	 * @see #createFrom(SourceGroup)
	 */
	public static List<MosaicScan> createFrom(SourceCatalog srcCatalog) {
		ArrayList<MosaicScan> scanList = new ArrayList<MosaicScan>();
		// One scan per group, in the catalog's iteration order.
		for(SourceGroup group : srcCatalog.getGroups()) 
			{ scanList.add(MosaicScan.createFrom(group)); }
		return scanList;		
	}

	/** Carries over the catalog name, the scan name, and each of its sources to 
	 * form a MosaicScan.
	 * 
	 * For each source in <code>srcGroup</code>, a new MosaicPosition is created 
	 * and its name set to the source's name.  The new object is then 
	 * added to this mosaic scan's <code>positions</code> list.  Note that if any 
	 * such positions were already in the scan's list, they are removed.
	 * 
	 * @param srcGroup The source group from which to create the mosaic scan's 
	 * 		components.
	 * @return This MosaicScan, as a convenience to the caller.
	 * @see #createFrom(SourceGroup)
	 */
	public MosaicScan configureFrom(SourceGroup srcGroup) {
		// Without a catalog, the existing mosaic name is kept.
		SourceCatalog srcCat = srcGroup.getCatalog();
		if(srcCat != null)
			{ setMosaicName(srcCat.getName()); }
		setName(srcGroup.getName());
		// Cleared before fetching, so old positions are gone even if the fetch below fails.
		getPositions().clear();
		try {
			for(Source src : srcGroup.getSources()) {
				try {
					// Converted to equatorial J2000 so the stored longitude and latitude are right
					// ascension and declination.
					SkyPosition raDecPos = src.getPosition().toPosition(CelestialCoordinateSystem.EQUATORIAL, Epoch.J2000, null, null);
					MosaicPosition newPos = new MosaicPosition(src.getName(), raDecPos.getLongitude(), raDecPos.getLatitude());
					getPositions().add(newPos);
				} catch (CoordinateConversionException ex) {
					LOG.error("Failed to add position for source " + src.getName(), ex);
				} 
			}
		} catch(RepositoryException ex) {
			LOG.error("Could not fetch sources from a group.", ex);			
		}
		return this;
	}
	
	@Override
	/** @see edu.lorvero.sss.model.project.scan.Scan#setSourceCatalogEntry(SourceCatalogEntry)
	 */
	public void setSourceCatalogEntry(SourceCatalogEntry sourceOrTable) { super.setSourceCatalogEntry(null); }
	
	@Override
	/** @see edu.lorvero.sss.model.project.scan.Scan#getTimeSpec()
	 */
	public ScanTimeSpecification getTimeSpec() { return null; }
	
	@Override
	/** @see edu.lorvero.sss.model.project.scan.Scan#getXmlTimeSpec()
	 */
	@XmlElement(name="timeSpec")
	ScanTimeSpecification getXmlTimeSpec() { return null; }
	
	@Override
	/** @see edu.lorvero.sss.model.project.scan.Scan#setXmlTimeSpec(ScanTimeSpecification)
	 */
	void setXmlTimeSpec(ScanTimeSpecification newSpec) { }
	
	@XmlAttribute(required = true)
	public void setMosaicName(String newName)
		{ if((newName != null) && (! newName.isEmpty())) { mosaicName = newName; } }
	
	public String getMosaicName()
		{ return mosaicName; }
	
	public void setPositions(List<MosaicPosition> replacementList)
		{ positions = (replacementList == null) ? new ArrayList<MosaicPosition>() : replacementList; }
	
	@XmlElementWrapper
	@XmlElement(name = "mosaicPosition")
	public List<MosaicPosition> getPositions()
		{ return positions; }
	
	/** Creates a new MosaicPosition and adds it to the <code>positions</code> 
	 * collection.  The position is not explicitly configured; it has the default 
	 * constructor defaults.
	 * 
	 * @return The new MosaicPosition, as a convenience.
	 */
	public MosaicPosition addPosition() {
		MosaicPosition newPosition = new MosaicPosition();
		// Appended at the end of the list.
		getPositions().add(newPosition);
		return newPosition;
	}
	
	public MosaicPosition addPosition(String name, Longitude rightAscension, Latitude declination) {
		MosaicPosition newPosition = new MosaicPosition(name, rightAscension, declination);
		getPositions().add(newPosition);
		return newPosition;
	}
	
	@Override
	/** Overrides the super method in order to provide mosaic-specific 
	 * fields.
	 * 
	 * <ul>
	 * <li>mosaicName</li>
	 * <li>posCnt</li>
	 * </ul>
	 * @see edu.lorvero.sss.model.project.scan.Scan#toSummaryString()
	 */
	public String toSummaryString() {
		StringBuilder buff = new StringBuilder(super.toSummaryString());
		buff.append(", mosaicName=").append(getMosaicName());
		buff.append(", posCnt=").append(getPositions().size());
		return buff.toString();
	}

	/** Creates a new MosaicScan and configures it from a previously created XML 
	 * mosaic scan file.  The file should be located on a resource accessible to 
	 * the model.
	 * 
	 * @param xmlFile The String representation of a path to a file which, when 
	 * 		it exists, is to be read in as an XML mosaic scan representation.
	 * @return The MosaicScan created from the XML file.
	 * @throws JAXBException Is thrown if the file is not a valid XML-encoded 
	 * 		mosaic scan.
	 * @throws XMLStreamException Is thrown if the file cannot be properly 
	 * 		accessed.
	 * @throws FileNotFoundException Is thrown if the filename reference cannot be 
	 * 		resolved.
	 */
	public static MosaicScan fromXml(String xmlFile) throws JAXBException, XMLStreamException, FileNotFoundException {
		return ModelUtility.getSharedInstance().getJaxbUtility().xmlFileToObject(xmlFile, MosaicScan.class);
	}
	
	/** Creates a new MosaicScan and configures it from the contents of a Reader 
	 * object.  The reader must be already initialized to the point where reading 
	 * is to begin.
	 * 
	 * @param reader The reader from which the XML mosaic scan representation 
	 * 		is to be read.
	 * @return The MosaicScan created from the XML.
	 * @throws JAXBException Is thrown if the Reader is not appropriately positioned, 
	 * 		or if the object was not written as an XML mosaic scan.
	 * @throws XMLStreamException Is thrown if the Reader cannot be properly accessed.
	 */
	public static MosaicScan fromXml(Reader reader) throws JAXBException, XMLStreamException {
		return ModelUtility.getSharedInstance().getJaxbUtility().readObjectAsXmlFrom(reader, MosaicScan.class, null);
	}
	
	@Override
	/** Clones a MosaicScan with the clone's collections always being new 
	 * Java objects.  Each collection's constituent Java objects are 
	 * also deep cloned.
	 * 
	 * @see edu.lorvero.sss.model.project.scan.Scan#clone()
	 */
	public MosaicScan clone() {
		MosaicScan clone = null;
		try {
			// Replaces the positions with clones so the two scans share no MosaicPosition objects.
			clone = (MosaicScan) super.clone();
			// Clone the mosaic positions.
			List<MosaicPosition> clonedPositions = new ArrayList<MosaicPosition>();
			for(MosaicPosition pp : getPositions())
				{ clonedPositions.add(pp.clone()); }
			clone.setPositions(clonedPositions);
			return clone;
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Overrides the super method in order to also check mosaic-specific 
	 * characteristics.
	 * 
	 * To be considered equal, the two objects must meet all of the following 
	 * criteria:
	 * 		<ul>
	 * 		<li>The super method call returns true.</li>
	 * 		<li>The two objects have the same mosaic name (with <code>equals</code> used 
	 * 			for the check).</li>
	 * 		<li>The two object have collections that are equal with the list cardinality 
	 * 			and all entries being returned <code>true</code> based upon calling 
	 * 			<code>equals</code>.</li>
	 * 		</ul>
	 */
	@Override
	public boolean equals(Object o) {
		if(o == this) { return true; }
		if(! super.equals(o)) { return false; }
		MosaicScan other = (MosaicScan) o;
		// mosaicName is never null, so this call cannot fail. List equality is order-sensitive.
		return other.getMosaicName().equals(this.getMosaicName()) &&
			   other.getPositions().equals(this.getPositions());			   
	}

	/** Overrides the super method in order to also include mosaic-specific 
	 * information in the computation.
	 */
	@Override
	public int hashCode() {
		int result = 37 * super.hashCode();
		// Uses the same fields as equals.
		result = 37 * result + this.getMosaicName().hashCode();
		result = 37 * result + this.getPositions().hashCode();
		return result;
	}
}
