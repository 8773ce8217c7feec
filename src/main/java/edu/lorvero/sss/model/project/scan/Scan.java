/*
 * Models one scan of a scheduling block: its source, resource, timing, intents, reference
 * antennas, calibration flags and Doppler tracking specs, which are keyed by tuning name.
 * createFor picks the concrete subclass and starting intent from a ScanMode. JAXB reads and writes
 * the scan through package-private getXml/setXml accessors, and fromXml then notifies the
 * resource's backends. Resource changes are announced to registered ScanListeners, and
 * getTuningSpecs merges the scan's Doppler specs into the resource's tunings, filling gaps from
 * the source. clone, equals and hashCode treat the resource as irrelevant whenever the prior
 * scan's resource is used.
 */
package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.astronomy.DopplerSpecification;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.astronomy.VelocityConvention;
import edu.lorvero.sss.astronomy.VelocityFrame;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.project.NormalSchedBlock;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.TelescopeBackend;
import edu.lorvero.sss.model.resource.TuningSpecification;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceCatalogEntry;
import edu.lorvero.sss.model.source.SourceLookupTable;
import edu.lorvero.sss.model.source.SourceVelocity;
import edu.lorvero.sss.model.source.Subsource;
import edu.lorvero.sss.util.ObjectUtility;
import edu.lorvero.sss.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamException;

/**
 * The propOrder names must match the JAXB property names of the annotated accessors below, so
 * renaming one of those accessors means updating this list too.
 */
@XmlType(propOrder = {"useResourceOfPriorScan", "resource", "intents", "referenceAntennas", "xmlDopplerSpecs",
		"xmlTimeSpec", "xmlSource", "xmlSourceLookupTable"})
public abstract class Scan extends ScanLoopElement {

	// A scan still carrying this name counts as unnamed in nameMayBeAutoUpdated, so choosing a
	// source renames it after that source.
	public static final String DEFAULT_NAME = "[New Scan]";

	private ScanMode mode;
	// Element 0 is the scan's source entry; setSourceCatalogEntry clears the list before adding,
	// so it holds one entry, which may be null.
	private List<SourceCatalogEntry> sceList;
	private Resource resource;
	// When true, the scan's own resource is skipped by getTuningSpecs, equals and hashCode, and
	// resource-replaced events are not sent.
	private boolean useResourceOfPriorScan;
	private ScanTimeSpecification timeSpec;
	private boolean applyLastPhase;
	private boolean applyLastReferencePointing;
	private boolean applyLastReferenceFocus;
	private boolean applyLastReferenceDelay;
	private boolean recordOnMark5;
	private boolean solarObserving;
	private boolean allowOverTheTop;
	private AntennaWrap antennaWrap;
	private List<String> referenceAntennas;
	private SortedSet<ScanIntent> intents;
	// Keys are tuning names, matched against TuningSpecification.getName() in getTuningSpecs; the
	// sorted map keeps the XML output order stable.
	private SortedMap<String, DopplerSpecification> dtSpecs;
	// A copy-on-write list lets a listener add or remove listeners while a fire method is
	// iterating, without a ConcurrentModificationException.
	private List<ScanListener> listeners;

	// Both pointing modes build a PointingScan and differ only in the intent added; any mode
	// without its own case gets a SimpleScan observing the target.
	public static Scan createFor(ScanMode scanMode) {
		if (scanMode == null) {
			throw new IllegalArgumentException("Cannot create scan for NULL scanMode.");
		}
		Scan newScan = null;
		switch (scanMode) {
		case STATIONARY:
			newScan = new StationaryScan();
			newScan.getIntents().add(ScanIntent.OBSERVE_TARGET);
			break;
		case HOLOGRAPHY:
			newScan = new HolographyScan();
			newScan.getIntents().add(ScanIntent.MAP_ANTENNA_SURFACE);
			break;
		case INTERFEROMETRIC_POINTING:
			newScan = new PointingScan();
			newScan.getIntents().add(ScanIntent.CALIBRATE_OFFSET_POINTING);
			break;
		case MOSAICKING:
			newScan = new MosaicScan();
			newScan.getIntents().add(ScanIntent.OBSERVE_TARGET);
			break;
		case REFERENCE_FOCUSING:
			newScan = new FocusScan();
			newScan.getIntents().add(ScanIntent.CALIBRATE_FOCUS);
			break;
		case SINGLE_DISH_POINTING:
			newScan = new PointingScan();
			newScan.getIntents().add(ScanIntent.DETERMINE_SINGLE_DISH_POINTING);
			break;
		case FAST_SWITCHING:
			newScan = new SwitchingScan();
			newScan.getIntents().add(ScanIntent.OBSERVE_TARGET);
			break;
		case TIPPING:
			newScan = new TippingScan();
			newScan.getIntents().add(ScanIntent.DETERMINE_OPACITY_TIPPING_STYLE);
			break;
		default:
			newScan = new SimpleScan();
			newScan.getIntents().add(ScanIntent.OBSERVE_TARGET);
			break;
		}
		// In the shown code the mode is set only here, after the intents, because setMode is
		// private.
		newScan.setMode(scanMode);
		return newScan;
	}

	// The collections are created here rather than in initialize because reset clears them in
	// place instead of replacing them.
	Scan() {
		initialize();
		timeSpec = new ScanTimeSpecification();
		intents = new TreeSet<>();
		referenceAntennas = new ArrayList<>();
		dtSpecs = new TreeMap<>();
		listeners = new CopyOnWriteArrayList<>();
		setSceList(new ArrayList<SourceCatalogEntry>());
	}

	private void initialize() {
		resource = null;
		useResourceOfPriorScan = false;
		applyLastPhase = false;
		applyLastReferencePointing = false;
		applyLastReferenceFocus = false;
		applyLastReferenceDelay = false;
		recordOnMark5 = false;
		solarObserving = false;
		allowOverTheTop = false;
		antennaWrap = AntennaWrap.NO_PREFERENCE;
	}

	// Restores the state of a new scan but keeps the mode and the same collection objects, and
	// also drops every listener.
	@Override
	public void reset() {
		super.reset();
		initialize();
		getTimeSpec().reset();
		getIntents().clear();
		getReferenceAntennas().clear();
		dtSpecs.clear();
		getSceList().clear();
		clearScanListeners();
	}

	// Clears the ids of the resource and source entry this scan holds as well as its own.
	@Override
	public void clearId() {
		super.clearId();
		Resource resrc = getResource();
		if (resrc != null) {
			resrc.clearId();
		}
		SourceCatalogEntry entry = getSourceCatalogEntry();
		if (entry != null) {
			entry.clearId();
		}
	}

	@Override
	protected String getDefaultName() {
		return DEFAULT_NAME;
	}

	// For example, a scan named after its source "3C286" is renamed "3C48" when that source is
	// swapped in, but a scan named "Target A" keeps its name. getName must not return null here.
	boolean nameMayBeAutoUpdated() {
		String currentScanName = this.getName();
		SourceCatalogEntry sce = this.getSourceCatalogEntry();
		return currentScanName.equals(getDefaultName())
				|| (sce != null && currentScanName.equals(sce.getName()));
	}

	@XmlAttribute(required = true)
	public ScanMode getMode() {
		return mode;
	}

	private void setMode(ScanMode newMode) {
		mode = newMode == null ? ScanMode.getDefault() : newMode;
	}

	@Override
	public boolean isLoop() {
		return false;
	}

	@Override
	public boolean isRootLoop() {
		return false;
	}

	public ScanTimeSpecification getTimeSpec() {
		return timeSpec;
	}

	/**
	 * Sets the time specification for the scan.
	 *
	 * Passing a null value is a "no operation".
	 *
	 * @param newSpec the new time specification.
	 */
	private void setTimeSpec(ScanTimeSpecification newSpec) {
		if (newSpec != null) {
			timeSpec = newSpec;
		}
	}

	@XmlElement(name = "timeSpec")
	ScanTimeSpecification getXmlTimeSpec() {
		return getTimeSpec();
	}

	void setXmlTimeSpec(ScanTimeSpecification newSpec) {
		setTimeSpec(newSpec);
	}

	// Resolves the entry at the current time, since a lookup table can yield a different Source at
	// different times.
	public Source getSource() {
		return this.getSource(new Date());
	}

	public Source getSource(Date dateTime) {
		SourceCatalogEntry sce = getSourceCatalogEntry();
		return sce == null ? null : sce.get(dateTime);
	}

	/**
	 *
	 * Sets the source specification for the scan.
	 *
	 * The method accepts both a 'Source' entry from the catalog as well as
	 * a 'SourceLookupTable' entry from the catalog.
	 *
	 * @param sourceOrTable the source specification for the scan.
	 */
	public void setSourceCatalogEntry(SourceCatalogEntry sourceOrTable) {
		// The rename check runs before the list is replaced, because nameMayBeAutoUpdated compares
		// the name against the old entry.
		List<SourceCatalogEntry> list = getSceList();
		if (sourceOrTable != null && nameMayBeAutoUpdated()) {
			setName(sourceOrTable.getName());
		}
		if (list == null) {
			setSceList(new ArrayList<SourceCatalogEntry>());
			list = getSceList();
		} else {
			list.clear();
		}
		// A null argument is stored too, leaving a one-element list whose entry reads back as
		// null.
		list.add(sourceOrTable);
	}

	@XmlTransient
	public SourceCatalogEntry getSourceCatalogEntry() {
		List<SourceCatalogEntry> list = getSceList();
		return (list == null || list.isEmpty()) ? null : list.get(0);
	}

	/**
	 * Hook for scans that observe more sources than their own; they add them to the given list
	 * and return it.
	 */
	protected List<Source> appendExtraSources(List<Source> sourceList) {
		return sourceList;
	}

	// Compares against the catalog entry itself rather than a time-resolved Source, plus whatever
	// a subclass adds to a fresh list through appendExtraSources.
	public boolean isUsing(Source source) {
		return source != null && (source.equals(getSourceCatalogEntry())
				|| appendExtraSources(new ArrayList<Source>()).contains(source));
	}

	public boolean isUsing(Resource rsrc) {
		return rsrc != null && rsrc.equals(getResource());
	}

	/**
	 * Adds this scan's source to its scheduling block and takes back the block's instance, so
	 * that the scan and the block share one object per source.
	 */
	@Override
	public void syncSourcesWithSchedBlock() {
		NormalSchedBlock sb = getSchedulingBlock();
		SourceCatalogEntry sce = getSourceCatalogEntry();
		// Only a single Source is synced; a lookup table is left as it is. The sync goes through
		// setSourceCatalogEntry, so the scan's name rule applies.
		if (sb != null && sce instanceof Source) {
			setSourceCatalogEntry(sb.addSource((Source) sce));
		}
	}

	/** As syncSourcesWithSchedBlock, for the resource; the scan listeners are not told. */
	@Override
	public void syncResourcesWithSchedBlock() {
		NormalSchedBlock sb = getSchedulingBlock();
		if (sb != null && resource != null) {
			resource = sb.addResource(resource);
		}
	}

	private List<SourceCatalogEntry> getSceList() {
		return sceList;
	}

	private void setSceList(List<SourceCatalogEntry> newList) {
		sceList = newList;
	}

	// Exactly one of the source and sourceLookupTable elements is written, chosen by isCollection;
	// the other getter returns null, so its element is omitted.
	@XmlElement(name = "source")
	Source getXmlSource() {
		SourceCatalogEntry sce = this.getSourceCatalogEntry();
		return (sce == null || sce.isCollection()) ? null : (Source) sce;
	}

	@XmlElement(name = "sourceLookupTable")
	SourceLookupTable getXmlSourceLookupTable() {
		SourceCatalogEntry sce = this.getSourceCatalogEntry();
		return (sce == null || !sce.isCollection()) ? null : (SourceLookupTable) sce;
	}

	// Both XML setters replace the single entry, so if both elements were present the one read
	// last would win.
	void setXmlSource(Source s) {
		setSourceCatalogEntry(s);
	}

	void setXmlSourceLookupTable(SourceLookupTable slt) {
		setSourceCatalogEntry(slt);
	}

	// Fires an event on every call, even when the value does not change.
	public void setUseResourceOfPriorScan(boolean usePriorResource) {
		useResourceOfPriorScan = usePriorResource;
		if (useResourceOfPriorScan) {
			fireNowUsingResourceOfPriorScan(this);
		} else {
			fireNowUsingOwnResource(this);
		}
	}

	public boolean getUseResourceOfPriorScan() {
		return useResourceOfPriorScan;
	}

	/**
	 * Replaces the resource of this scan and notifies the scan listeners,
	 * unless this scan uses the resource of its prior scan.
	 */
	public void setResource(Resource newResource) {
		// The old value is captured first so the event can report both resources;
		// fireResourceReplaced drops the event when the prior scan's resource is in use.
		Resource oldResource = getResource();
		resource = newResource;

		// Notify listeners of the change.
		fireResourceReplaced(this, oldResource, newResource);
	}

	public Resource getResource() {
		return resource;
	}

	@XmlList
	public List<String> getReferenceAntennas() {
		return referenceAntennas;
	}

	// Null becomes an empty list because getReferenceAntennas, equals and hashCode dereference
	// this field.
	private void setReferenceAntennas(List<String> replacements) {
		referenceAntennas = replacements == null ? new ArrayList<String>() : replacements;
	}

	/**
	 * Gets a map of the TuningSpecification instances associated with this scan all key'ed by the name
	 * of that tuning declared in the resource associated with this scan. If this scan uses the resource
	 * of the prior scan, or has no resource, an empty map is returned.
	 */
	public Map<String, TuningSpecification> getTuningSpecs(Date time) {
		Map<String, TuningSpecification> tsMap = new HashMap<String, TuningSpecification>();
		// When the prior scan's resource is used, or there is no resource, this scan contributes
		// no tunings and the map stays empty.
		if (!useResourceOfPriorScan && getResource() != null) {
			// A null time means the current time.
			if (time == null) {
				time = new Date();
			}
			// For each tuning, a scan spec stored under the tuning's name replaces the tuning's
			// own spec; otherwise the tuning keeps the spec it already had.
			for (TuningSpecification ts : getResource().getAntennaElectronics().getTuningSpecs()) {
				String tsName = ts.getName();
				DopplerSpecification scanDopSpecs = getDopplerSpecs(tsName);
				if (scanDopSpecs != null) {
					// This calls setDopplerSpecifications on the tuning objects that the resource
					// hands out.
					ts.setDopplerSpecifications(scanDopSpecs);
				}
				DopplerSpecification tsDopSpecs = ts.getDopplerSpecifications();
				if (tsDopSpecs != null) {
					// If any elements of the doppler tracking specs are missing, attempt to provide
					// them from the source selected for this scan.
					Source src = getSource(time);
					Subsource ss = src == null ? null : src.getCentralSubsource();
					// The velocity is looked up at the tuning's frequency, so different tunings
					// can receive different source velocities.
					SourceVelocity sv = ss == null ? null : ss.getVelocity(ts.getFrequency());

					// Only missing parts are filled: a spec with a position but no velocity keeps
					// its position and takes the velocity, frame and convention from the central
					// subsource.
					if (tsDopSpecs.getPosition() == null && ss != null) {
						tsDopSpecs.setPosition(ss.getPosition());
					}
					if (tsDopSpecs.getVelocity() == null && sv != null) {
						tsDopSpecs.setVelocity(sv.getRadialVelocity(), sv.getRestFrame(), sv.getConvention());
					}
					ts.setDopplerSpecifications(tsDopSpecs);
				}
				tsMap.put(tsName, ts);
			}
		}
		return tsMap;
	}

	public void setDopplerSpecs(String key, DopplerSpecification dopplerInfo) {
		dtSpecs.put(key, dopplerInfo);
	}

	public void removeDopplerSpecs(String key) {
		dtSpecs.remove(key);
	}

	public DopplerSpecification getDopplerSpecs(String key) {
		return dtSpecs.get(key);
	}

	// Returns a new map sharing the same spec objects, so callers cannot add or remove entries in
	// dtSpecs through it.
	public SortedMap<String, DopplerSpecification> getDopplerSpecs() {
		return new TreeMap<String, DopplerSpecification>(dtSpecs);
	}

	// Carries the map key as the signalName attribute, so the sorted map can be written as an
	// array of elements and rebuilt on reading.
	private static class XmlScanDopSpec extends DopplerSpecification {
		@XmlAttribute
		String signalName;

		XmlScanDopSpec() {
			super();
		}

		XmlScanDopSpec(SkyPosition pos, LinearVelocity vel, VelocityFrame frame,
				VelocityConvention conv) {
			super(pos, vel, frame, conv);
		}
	}

	@XmlElementWrapper(name = "dopplerTracking")
	@XmlElement(name = "dopplerSpecs")
	private XmlScanDopSpec[] getXmlDopplerSpecs() {
		Map<String, DopplerSpecification> dtSpecsMap = getDopplerSpecs();
		int specCount = dtSpecsMap.size();
		// Returning null for an empty map leaves out the whole dopplerTracking wrapper in the XML.
		if (specCount == 0) {
			return null;
		}
		int s = 0;
		XmlScanDopSpec[] specs = new XmlScanDopSpec[specCount];
		// Iterates the sorted copy, so the elements are written in key order.
		for (String key : dtSpecsMap.keySet()) {
			DopplerSpecification spec = dtSpecsMap.get(key);
			XmlScanDopSpec xmlSpec = new XmlScanDopSpec(spec.getPosition(), spec.getVelocity(),
					spec.getRestFrame(), spec.getVelocityConvention());
			xmlSpec.signalName = key;
			specs[s++] = xmlSpec;
		}
		return specs;
	}

	private void setXmlDopplerSpecs(XmlScanDopSpec[] newSpecs) {
		// Replaces all existing specs; each signalName becomes the key again, and for a repeated
		// name the later element wins.
		dtSpecs.clear();
		for (XmlScanDopSpec xmlSpec : newSpecs) {
			DopplerSpecification spec = new DopplerSpecification(xmlSpec.getPosition(),
					xmlSpec.getVelocity(), xmlSpec.getRestFrame(), xmlSpec.getVelocityConvention());
			dtSpecs.put(xmlSpec.signalName, spec);
		}
	}

	// Stores the given set itself rather than a copy; null becomes an empty set.
	public void setIntents(SortedSet<ScanIntent> replacementSet) {
		intents = replacementSet == null ? new TreeSet<ScanIntent>() : replacementSet;
	}

	@XmlList
	public Set<ScanIntent> getIntents() {
		return intents;
	}

	@XmlAttribute(required = false)
	public void setApplyLastPhase(boolean apply) {
		applyLastPhase = apply;
	}

	public boolean getApplyLastPhase() {
		return applyLastPhase;
	}

	@XmlAttribute(required = false)
	public void setApplyLastReferencePointing(boolean apply) {
		applyLastReferencePointing = apply;
	}

	public boolean getApplyLastReferencePointing() {
		return applyLastReferencePointing;
	}

	@XmlAttribute(required = false)
	public void setApplyLastReferenceFocus(boolean apply) {
		applyLastReferenceFocus = apply;
	}

	public boolean getApplyLastReferenceFocus() {
		return applyLastReferenceFocus;
	}

	@XmlAttribute(required = false)
	public void setApplyLastReferenceDelay(boolean apply) {
		applyLastReferenceDelay = apply;
	}

	public boolean getApplyLastReferenceDelay() {
		return applyLastReferenceDelay;
	}

	@XmlAttribute(required = false)
	public void setRecordOnMark5(boolean record) {
		recordOnMark5 = record;
	}

	public boolean getRecordOnMark5() {
		return recordOnMark5;
	}

	@XmlAttribute(required = false)
	public void setSolarObserving(boolean solar) {
		solarObserving = solar;
	}

	public boolean getSolarObserving() {
		return solarObserving;
	}

	@XmlAttribute(required = false)
	public void setAllowOverTheTop(boolean allow) {
		allowOverTheTop = allow;
	}

	public boolean getAllowOverTheTop() {
		return allowOverTheTop;
	}

	@XmlAttribute(required = false)
	public void setAntennaWrap(AntennaWrap wrap) {
		antennaWrap = wrap == null ? AntennaWrap.NO_PREFERENCE : wrap;
	}

	public AntennaWrap getAntennaWrap() {
		return antennaWrap;
	}

	public void addScanListener(ScanListener newListener) {
		// Identity decides duplicates, so the same listener object is registered only once and
		// null is ignored.
		if (newListener != null && !hasScanListener(newListener)) {
			listeners.add(newListener);
		}
	}

	public void removeScanListener(ScanListener unwantedListener) {
		if (unwantedListener != null) {
			// Walks backwards so that removing an entry does not shift the indices still to be
			// visited, and removes every identical occurrence.
			for (int i = listeners.size() - 1; i >= 0; i--) {
				if (listeners.get(i) == unwantedListener) {
					listeners.remove(i);
				}
			}
		}
	}

	public boolean hasScanListener(ScanListener listener) {
		for (ScanListener sl : listeners) {
			if (sl == listener) {
				return true;
			}
		}
		return false;
	}

	public void clearScanListeners() {
		listeners.clear();
	}

	private void fireResourceReplaced(Scan scan, Resource oldResource, Resource newResource) {
		// Listeners hear of resource replacements only while the scan uses its own resource.
		if (!getUseResourceOfPriorScan()) {
			for (ScanListener listener : listeners) {
				listener.scanResourceReplaced(scan, oldResource, newResource);
			}
		}
	}

	private void fireNowUsingResourceOfPriorScan(Scan scan) {
		for (ScanListener listener : listeners) {
			listener.scanNowUsingResourceOfPriorScan(scan);
		}
	}

	private void fireNowUsingOwnResource(Scan scan) {
		for (ScanListener listener : listeners) {
			listener.scanNowUsingOwnResource(scan);
		}
	}

	@Override
	public void host(ScanLoopElementVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toSummaryString() {
		StringBuilder buff = new StringBuilder();
		buff.append("name=").append(getName());
		buff.append(", id=").append(getId());
		buff.append(", mode=").append(mode);
		return buff.toString();
	}

	public static <T extends Scan> T fromXml(Class<T> scanType, String xmlFile)
			throws JAXBException, XMLStreamException, FileNotFoundException {

		@SuppressWarnings("unchecked")
		T newScan = ModelUtility.getSharedInstance().getJaxbUtility()
				.xmlFileToObject(xmlFile, scanType);
		// Must run after unmarshalling, once the resource and its backends exist, so that each
		// backend learns it was built from XML.
		newScan.testForResourceFromJaxb();
		return newScan;
	}

	public static <T extends Scan> T fromXml(Class<T> scanType, Reader reader)
			throws JAXBException, XMLStreamException {

		@SuppressWarnings("unchecked")
		T newScan = ModelUtility.getSharedInstance().getJaxbUtility().readObjectAsXmlFrom(reader,
				scanType, null);
		newScan.testForResourceFromJaxb();
		return newScan;
	}

	void testForResourceFromJaxb() throws JAXBException {
		Resource rsrc = getResource();
		if (rsrc != null) {
			for (TelescopeBackend tb : rsrc.getBackends()) {
				tb.notifyCreatedFromXml();
			}
		}
	}

	// Joins the enum names in the set's order with " | ", for example "OBSERVE_TARGET |
	// CALIBRATE_FOCUS" for two intents.
	private String getPersistentIntents() {
		Collection<String> strings = new ArrayList<String>(intents.size());
		for (ScanIntent intent : intents) {
			strings.add(intent.name());
		}
		return StringUtil.getInstance().fromCollection(strings, " | ");
	}

	private void setPersistentIntents(String text) {
		// Clears the set even when the text is null; each name is then converted back with
		// ScanIntent.fromString.
		intents.clear();
		if (text != null) {
			Collection<String> intentNames = StringUtil.getInstance().toCollection(text, " | ",
					null);
			for (String intentName : intentNames) {
				intents.add(ScanIntent.fromString(intentName));
			}
		}
	}

	@Override
	public Scan clone() {
		Scan clone = null;
		try {
			// super.clone copies the fields shallowly, so each mutable field below is replaced
			// before the clone is used.
			clone = (Scan) super.clone();

			// Give the clone its own listener list so that it does not
			// share the listeners of the original.
			clone.listeners = new CopyOnWriteArrayList<ScanListener>();

			// Clone non-primitive fields
			ScanTimeSpecification thisSts = getTimeSpec();
			if (thisSts != null) {
				clone.setTimeSpec(thisSts.clone());
			}
			clone.setIntents(new TreeSet<ScanIntent>(getIntents()));
			clone.setReferenceAntennas(new ArrayList<String>(getReferenceAntennas()));
			// A fresh list is needed here; otherwise setSourceCatalogEntry on the clone would
			// clear and refill the original's shared list.
			clone.setSceList(new ArrayList<SourceCatalogEntry>());
			SourceCatalogEntry thisSce = this.getSourceCatalogEntry();
			if (thisSce != null) {
				clone.setSourceCatalogEntry(thisSce.cloneItem());
			}
			Resource thisResource = getResource();
			if (thisResource != null) {
				// setResource fires an event, but the clone's listener list was already replaced
				// with an empty one, so nobody is notified. This order matters.
				clone.setResource(thisResource.cloneItem());
			}
			// Clone the doppler tracking specs.
			clone.dtSpecs = new TreeMap<String, DopplerSpecification>();
			for (String key : dtSpecs.keySet()) {
				clone.dtSpecs.put(key, dtSpecs.get(key).clone());
			}

		} catch (Exception ex) {
			// Wraps the checked CloneNotSupportedException, and anything thrown by the element
			// clones, so clone stays unchecked.
			throw new RuntimeException(ex);
		}
		return clone;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!super.equals(o)) {
			return false;
		}
		Scan other = (Scan) o;
		if (!other.mode.equals(mode) || !other.intents.equals(intents)) {
			return false;
		}
		if (!ObjectUtility.objectsAreEqual(other.getTimeSpec(), this.getTimeSpec())) {
			return false;
		}
		if (!ObjectUtility.objectsAreEqual(getSourceCatalogEntry(),
				other.getSourceCatalogEntry())) {
			return false;
		}
		// Resources are compared only when neither scan uses its prior scan's resource; two scans
		// that both use it are equal whatever their own resource fields hold.
		if (other.useResourceOfPriorScan) {
			if (!useResourceOfPriorScan) {
				return false;
			}
		} else {
			if (useResourceOfPriorScan) {
				return false;
			}
			if (!ObjectUtility.objectsAreEqual(getResource(), other.getResource())) {
				return false;
			}
		}
		if (!other.getReferenceAntennas().equals(getReferenceAntennas())
				|| (other.applyLastPhase != applyLastPhase)
				|| (other.applyLastReferencePointing != applyLastReferencePointing)
				|| (other.applyLastReferenceFocus != applyLastReferenceFocus)
				|| (other.applyLastReferenceDelay != applyLastReferenceDelay)
				|| (other.recordOnMark5 != recordOnMark5)
				|| (other.solarObserving != solarObserving)
				|| (other.allowOverTheTop != allowOverTheTop)
				|| (!other.antennaWrap.equals(antennaWrap))
				|| !other.dtSpecs.equals(dtSpecs)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Mirrors equals: with the prior-scan flag set, a constant stands in for the resource hash
		// so that equal scans hash alike, and a null time spec, source or resource just skips its
		// step.
		int result = super.hashCode();
		result = 37 * result + mode.hashCode();
		result = 37 * result + intents.hashCode();
		ScanTimeSpecification sts = this.getTimeSpec();
		if (sts != null) {
			result = 37 * result + sts.hashCode();
		}
		SourceCatalogEntry sce = this.getSourceCatalogEntry();
		if (sce != null) {
			result = 37 * result + sce.hashCode();
		}
		if (useResourceOfPriorScan) {
			result = 37 * result + Boolean.TRUE.hashCode();
		} else if (getResource() != null) {
			result = 37 * result + getResource().hashCode();
		}
		result = 37 * result + getReferenceAntennas().hashCode();
		result = 37 * result + Boolean.valueOf(applyLastPhase).hashCode();
		result = 37 * result + Boolean.valueOf(applyLastReferencePointing).hashCode();
		result = 37 * result + Boolean.valueOf(applyLastReferenceFocus).hashCode();
		result = 37 * result + Boolean.valueOf(applyLastReferenceDelay).hashCode();
		result = 37 * result + Boolean.valueOf(recordOnMark5).hashCode();
		result = 37 * result + Boolean.valueOf(solarObserving).hashCode();
		result = 37 * result + Boolean.valueOf(allowOverTheTop).hashCode();
		result = 37 * result + antennaWrap.hashCode();
		result = 37 * result + dtSpecs.hashCode();
		return result;
	}
}
