package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.TimeDuration;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A user can request that an observation be made at a collection of
 * offset positions relative to the center of the target.  To make 
 * this easier on the user, we provide his with a few standard 
 * positioning patterns to choose from.  This class represents 
 * one of those patterns.
 * <p>Clients cannot subclass this class, nor can they create instances 
 * of this class.</p> You must use the static methods of this class
 * to obtain instances of pointing patterns.
 *
 */
class PointingPattern {

    /**
     * Cached patterns at least this old are reloaded from the data file: 1000 * 60 * 5 = 300,000
     * ms.
     */
    private static final long SHELF_LIFE = 1000 * 60 * 5;    // 5 minutes

    private String name;

    private CelestialCoordinateSystem coordinateSystem;
    private PointingPatternObservationType type;
    private double[] longitudinalOffsets;
    private double[] latitudinalOffsets;

    /**
     * Set when the loader matches this pattern's name, and compared against SHELF_LIFE to decide
     * when the cached copy is stale.
     */
    private long timeStamp;

    /**
     * Constructor is private to prevent creation by clients.  To get
     * a pattern, you must use the static methods of this class.
     */
    private PointingPattern() {
    }

    /**
     * How many offset positions does this pattern use?
     */
    int size() {
        // Both arrays are filled together when the offsets element closes, so unequal lengths mean
        // the instance is broken, and no count is returned for it.
        if (longitudinalOffsets.length != latitudinalOffsets.length) {
            throw new IllegalStateException(
                "PROGRAMMER ERROR in PointingPattern.  #longitudes = " + 
                longitudinalOffsets.length +
                ", #latitudes = " + latitudinalOffsets.length +
                ". They s/b equal.");
        }
        return longitudinalOffsets.length;
    }

    /**
     * What coordinate system does this pattern use?
     */
    CelestialCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    /**
     * dx of the nth position.
     * @param positionNumber Will normally range from zero to (size() -1)
     */
    double getLongitudinalOffset(int positionNumber) {
        // There is no bounds check, so an index outside 0 to size()-1 throws
        // ArrayIndexOutOfBoundsException.
        return longitudinalOffsets[positionNumber];
    }

    /**
     * dy of the nth position.
     * @param positionNumber Will normally range from zero to (size() -1)
     */
    double getLatitudinalOffset(int positionNumber) {
        return latitudinalOffsets[positionNumber];
    }

    /**
     * Produce a list of offset positions derived from this pattern.  
     * @param timeAtOffset This duration will be assigned to each timeAtPosition 
     *                     property of each PointingPosition object in the 
     *                     returned list.  May be null, in which case we create a 
     *                     timeAtPosition of 00:00:00.0.
     * @param multiplier A multiplier applied to the longitudinal and latitudinal 
     *                   offsets defined by this pattern.
     * @return A list of PointingPosition objects, one for each offset defined by
     *         this pattern.  Each created offset object has its timeAtPosition 
     *         property set to the value specified by the timeAtOffset parameter.
     *         The returned list may be empty, but is never null.
     */
    List<PointingPosition> makeOffsets(TimeDuration timeAtOffset, double multiplier) {
        List<PointingPosition> result = new ArrayList<PointingPosition>();
        if (timeAtOffset == null) {
            // A null duration becomes a new TimeDuration, so the clone below always has an object
            // to copy.
            timeAtOffset = new TimeDuration();
        }
        
        for (int posNum = 0; posNum < size(); posNum++) {
            PointingPosition offset = new PointingPosition();
            // Each position gets its own clone rather than the shared argument, so editing one
            // position's time leaves the others alone.
            offset.setTimeAtPosition(timeAtOffset.clone());
            // The stored offset is scaled here. With multiplier 2.0 and a stored longitude of 1.5,
            // the angle is built from BigDecimal.valueOf(3.0), which is 3.0.
            BigDecimal offsetSize = BigDecimal.valueOf(multiplier * getLongitudinalOffset(posNum));
            offset.setLongitude(new Angle(offsetSize));
            offsetSize = BigDecimal.valueOf(multiplier * getLatitudinalOffset(posNum));
            offset.setLatitude(new Angle(offsetSize));
            
            result.add(offset);
        }

        return result;
    }

    /**
     * Load the properties of the pattern for this instance's name.
     * @returns The loaded instance, or null if the name cannot be found in the file.
     */
    PointingPattern load() {
        // The loader writes into this instance and returns it only if a pattern whose name
        // attribute matches is found. Otherwise it returns null.
        PatternLoader loader = new PatternLoader(this);
        parse(loader);
        return loader.result;
    }

    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append(name);
        buff.append(',').append(coordinateSystem);
        buff.append(',').append(type);
        buff.append(',').append(new Date(timeStamp));
        // An instance that was never loaded has null arrays. The latitudes are read at the same
        // indexes as the longitudes.
        if (longitudinalOffsets != null)  {
            for (int i=0; i < longitudinalOffsets.length; i++) {
                buff.append(",[").append(longitudinalOffsets[i]);
                buff.append(',').append(latitudinalOffsets[i]).append(']');
            }
        }
        return buff.toString();
    }

    // STATIC CODE AND DATA

    private static final Logger log = Logger.getLogger(PointingPattern.class);

    /**
     * We load pointing patterns as they're requested and let them live here 
     * for future use.  Objects stored here are given a life times (SHELF_LIFE) 
     * and discarded after that much time, to be reloaded as needed.
     */
    private static Map<String, PointingPattern> patterns = new HashMap<String, PointingPattern>();

    private static final String PATTERN_DATA_FILE_NAME = "PointingPatterns.xml";

    private static final String PATTERN_SCHEMA_NAME = "PointingPatterns.xsd";

    private static URL PATTERN_URL;

    private static Schema PATTERN_SCHEMA;

    /**
     * Stays false after a failed initialize(), so every later parse() tries to initialize again.
     */
    private static boolean successfullyInitialized = false;

    private static void initialize() {

        // Resolved relative to this class's package. If the file is missing this is null,
        // openStream below then throws, and the exception is caught, leaving the class
        // uninitialized.
        PATTERN_URL = PointingPattern.class.getResource(PATTERN_DATA_FILE_NAME);

        SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

        try {
            PATTERN_SCHEMA = factory.newSchema(PointingPattern.class.getResource(PATTERN_SCHEMA_NAME));
            Validator validator = PATTERN_SCHEMA.newValidator();
            // The whole data file is validated once up front. A file that fails its schema is
            // never parsed.
            validator.validate(new StreamSource(PATTERN_URL.openStream()));
            successfullyInitialized = true;
        }
        catch (Exception ex) {
            successfullyInitialized = false;
            log.warn("Cannot initialize PointingPattern class.", ex);
        }
    }

    /**
     * Get a set of the names of the available standard pattern.
     */
    static SortedSet<String> getPatternNames() {
        // TreeSet keeps the names sorted and drops duplicates between cached names and names read
        // from the file.
        SortedSet<String> result = new TreeSet<String>();
        // This collection is normally empty.  However, a framework may have
        // called getPattern() for one or more patterns, in which case they're
        // sitting in this collection waiting to be used.  We only add 
        // names that aren't already present.
        if (patterns.size() > 0) {
            result.addAll(patterns.keySet());
        }

        // Scan the pattern file's records.  Add any new names to the
        // result set.
        PatternFinder finder = new PatternFinder();
        // Names read from the data file are added on every call, whether or not they are cached.
        parse(finder);
        result.addAll(finder.patternNames);

        return result;
    }

    /**
     * Get the details about the named pointing pattern.  Loaded patterns
     * are cached and reloaded once they are older than SHELF_LIFE, so the
     * returned object may be shared with later callers.
     *
     * @param patternName The name of the standard pattern to get.
     * @return an object detailing the named standard pattern.  Null
     *         is returned if the given name doesn't match that of any
     *         known standard pattern.
     */
    static PointingPattern getPattern(String patternName) {
        PointingPattern pattern = patterns.get(patternName);
        // A stale entry is reloaded. If the reload finds no such name, null is returned and the
        // old entry stays in the map.
        if (pattern == null || patternIsStale(pattern)) {
            pattern = loadPattern(patternName);
        }
        return pattern;
    }

    private static boolean patternIsStale(PointingPattern pattern) {
        // The boundary counts as stale: a pattern stamped exactly 300,000 ms ago is reloaded.
        return System.currentTimeMillis() - pattern.timeStamp >= SHELF_LIFE;
    }

    private static PointingPattern loadPattern(String patternName) {
        PointingPattern pattern = new PointingPattern();
        pattern.name = patternName;
        // load() returns this same instance or null, so only found patterns are cached.
        pattern = pattern.load();
        if (pattern != null) {
            patterns.put(patternName, pattern);
        }
        return pattern;
    }

    private static void parse(DefaultHandler callbackTarget) {
        
        // Initialization is retried lazily on every parse until it succeeds.
        if (! successfullyInitialized) {
            initialize();
        }

        if (successfullyInitialized) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setSchema(PATTERN_SCHEMA);
            // Namespace awareness is needed because the handlers match on localName, which is not
            // filled in otherwise.
            factory.setNamespaceAware(true);

            try {
                SAXParser parser = factory.newSAXParser();
                // Parse failures are logged and swallowed. A handler keeps whatever it had
                // gathered, so load() may return null or a partly filled pattern.
                parser.parse(PATTERN_URL.openStream(), callbackTarget);
            }
            catch (Exception ex) {
                log.warn("Problem parsing pointing patterns.", ex);
            }
        }
    }

    // INNER CLASSES

    /**
     * Handler for SAX parser events.  Loads details about the target
     * pointing pattern.
     */
    private class PatternLoader extends DefaultHandler {

        // this state is used to determine which characters we want to use.
        private static final int COORDINATE_SYSTEM = 1;
        /**
         * These values only need to be distinct tags for the switch in characters(). They are not
         * bit flags.
         */
        private static final int OBSERVATION_TYPE = 2;
        private static final int LONGITUDE = 4;
        private static final int LATITUDE = 5;

        private PointingPattern destination;
        PointingPattern result;
        private boolean loading;
        /**
         * Never cleared on end tags, so text after a closing tag would still be routed here. Blank
         * text is skipped in characters() for that reason.
         */
        private int element;

        private class Offset implements Comparable<Offset> {
            int index;
            double longitude;
            double latitude;

            public int compareTo(Offset other) {
                // Sorts in ascending position order. This is a subtraction compare, so indices
                // near the int limits would overflow.
                return index - other.index;
            }
        }

        private List<Offset> offsets;
        private Offset currentOffset;

        PatternLoader(PointingPattern destination) {
            this.destination = destination;
            this.offsets = new ArrayList<Offset>();
        }

        /**
         * Reset at the start of each document, so a reused handler starts empty.
         */
        public void startDocument() throws SAXException {
            loading = false;
            result = null;
            offsets.clear();
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (localName.equals("pattern")) {
                // Only the pattern with the requested name is loaded. If several share that name,
                // their offsets all go into the same list.
                if (attributes.getValue(uri, "name").equals(destination.name)) {
                    loading = true;
                    result = destination;

                    result.timeStamp = System.currentTimeMillis();
                }
            } else if (localName.equals("offset")) {
                if (loading) {
                    currentOffset = new Offset();
                    // The position attribute is the sort key. Non-numeric text throws
                    // NumberFormatException out of the parse, where parse() logs it.
                    currentOffset.index = Integer.parseInt(attributes.getValue(uri, "position").trim());
                    offsets.add(currentOffset);
                }
            } else if (localName.equals("coordinateSystem")) {
                element = COORDINATE_SYSTEM;
            } else if (localName.equals("observationType")) {
                element = OBSERVATION_TYPE;
            } else if (localName.equals("longitude")) {
                element = LONGITUDE;
            } else if (localName.equals("latitude")) {
                element = LATITUDE;
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            if (loading) {
                String value = new String(ch, start, length);

                // Whitespace between tags arrives here too. Skipping it keeps that text from
                // replacing values or breaking the number parse.
                if (value == null || value.trim().length() == 0) {
                    return;
                }
                switch (element) {
                    case COORDINATE_SYSTEM:
                        result.coordinateSystem = CelestialCoordinateSystem.fromString(value);
                        break;
                    case OBSERVATION_TYPE:
                        result.type = PointingPatternObservationType.fromString(value);
                        break;
                    case LONGITUDE:
                        currentOffset.longitude = Double.parseDouble(value.trim());
                        break;
                    case LATITUDE:
                        currentOffset.latitude = Double.parseDouble(value.trim());
                        break;
                    default:
                        break;
                }
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Closing the matching pattern stops loading, so offsets in later patterns are
            // ignored.
            if (localName.equals("pattern")) {
                loading = false;
            }

            // Both arrays are built from one list, so they always have equal length.
            // Collections.sort is stable, so duplicate positions keep their document order.
            if (loading && localName.equals("offsets")) {
                // Make really certain the loaded offsets are in the right order.
                // We do this by sorting the offsets on Index.
                Collections.sort(offsets);

                int offsetCount = offsets.size();
                result.longitudinalOffsets = new double[offsetCount];
                result.latitudinalOffsets = new double[offsetCount];
                // Array index is rank, not position number. Positions 3, 1, 2 become indexes 0, 1,
                // 2 holding positions 1, 2, 3.
                for (int i = 0; i < offsetCount; i++) {
                    Offset offset = offsets.get(i);
                    result.longitudinalOffsets[i] = offset.longitude;
                    result.latitudinalOffsets[i] = offset.latitude;
                }
            }
        }
    }
}
