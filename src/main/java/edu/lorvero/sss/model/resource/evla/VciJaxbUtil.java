package edu.lorvero.sss.model.resource.evla;

import ca.nrc.widar.jaxb.vci.AutoCorrSubset;
import ca.nrc.widar.jaxb.vci.BlbPair;
import ca.nrc.widar.jaxb.vci.PulsarGating;
import ca.nrc.widar.jaxb.vci.StationInputOutput;
import ca.nrc.widar.jaxb.vci.SubArray;
import ca.nrc.widar.jaxb.vci.SummedArray;
import ca.nrc.widar.jaxb.vci.Vdif;
import ca.nrc.widar.jaxb.vci.VciRequest;

import edu.lorvero.sss.astronomy.PolarizationType;
import edu.lorvero.sss.model.ModelUtility;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.SchemaOutputResolver;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;

/**
 * Helpers for the WIDAR VCI JAXB classes. Those classes have no equals, hashCode or clone, so
 * copies and comparisons go through their XML form.
 */
public class VciJaxbUtil {
    private static final Logger LOG = Logger.getLogger(VciJaxbUtil.class);

    private static final QName WRAPPER = new QName("http://www.nrc.ca/namespaces/widar", "vci");
    private static final Map<Class<?>, JAXBContext> CONTEXTS =
        new ConcurrentHashMap<Class<?>, JAXBContext>();
    private static Schema vciRequestSchema;

    private VciJaxbUtil() {
    }

    private static JAXBContext getContext(Class<?> c) throws JAXBException {
        JAXBContext ctx = CONTEXTS.get(c);
        if (ctx == null) {
            ctx = JAXBContext.newInstance(c);
            CONTEXTS.put(c, ctx);
        }
        return ctx;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static String toXml(Object vciObj) {
        try {
            StringWriter writer = new StringWriter();
            getContext(vciObj.getClass()).createMarshaller().marshal(
                new JAXBElement(WRAPPER, vciObj.getClass(), vciObj), writer);
            return writer.toString();
        } catch (JAXBException ex) {
            throw new RuntimeException("Could not write VCI object " + vciObj, ex);
        }
    }

    /**
     * @return a deep copy of the VCI object, or null for null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T vciObj) {
        if (vciObj == null) {
            return null;
        }
        Class<T> c = (Class<T>) vciObj.getClass();
        try {
            return getContext(c).createUnmarshaller()
                .unmarshal(new StreamSource(new StringReader(toXml(vciObj))), c).getValue();
        } catch (JAXBException ex) {
            throw new RuntimeException("Could not copy VCI object " + vciObj, ex);
        }
    }

    /**
     * @return true if both are null, or both hold the same VCI content.
     */
    public static boolean testEquality(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getClass().equals(b.getClass()) && toXml(a).equals(toXml(b));
    }

    /**
     * @return a hash code consistent with testEquality; 0 for null.
     */
    public static int makeHashCode(Object vciObj) {
        return (vciObj == null) ? 0 : toXml(vciObj).hashCode();
    }

    /** Replaces the contents of dest with copies of the pairs in src. */
    public static void copyBlbPairs(List<BlbPair> src, List<BlbPair> dest) {
        dest.clear();
        for (BlbPair pair : src) {
            dest.add(clone(pair));
        }
    }

    public static PulsarGating makePulsarGating() {
        return new PulsarGating();
    }

    public static AutoCorrSubset makeAutoCorrSubset() {
        return new AutoCorrSubset();
    }

    /**
     * Summed array number <code>index</code> (0 or 1) gets the station id 100 + index, with VDIF
     * output not yet enabled.
     */
    public static SummedArray makeSummedArray(int index) {
        SummedArray sa = new SummedArray();
        sa.setSid(100 + index);
        sa.setVdif(new Vdif());
        return sa;
    }

    /** @return the VCI text for a polarization, or null for null. */
    public static String getPolarization(PolarizationType pt) {
        return (pt == null) ? null : pt.name();
    }

    public static XMLGregorianCalendar getXmlGregorianFor(Date date) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
        } catch (DatatypeConfigurationException ex) {
            LOG.error("Could not make XML calendar for " + date, ex);
            return null;
        }
    }

    public static String getVciProtocolVersion() {
        return ModelUtility.getVciProtocolVersion();
    }

    /**
     * The schema that VCI requests are checked against, derived from the VCI classes.
     *
     * @return the schema, or null if it could not be made.
     */
    public static synchronized Schema getVciRequestSchema() {
        if (vciRequestSchema == null) {
            final List<DOMResult> docs = new ArrayList<DOMResult>();
            try {
                getContext(VciRequest.class).generateSchema(new SchemaOutputResolver() {
                    @Override
                    public Result createOutput(String namespaceUri, String fileName) {
                        DOMResult doc = new DOMResult();
                        doc.setSystemId(fileName);
                        docs.add(doc);
                        return doc;
                    }
                });
                Source[] sources = new Source[docs.size()];
                for (int d = 0; d < sources.length; d++) {
                    sources[d] = new DOMSource(docs.get(d).getNode(), docs.get(d).getSystemId());
                }
                vciRequestSchema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                    .newSchema(sources);
            } catch (JAXBException | IOException | org.xml.sax.SAXException ex) {
                LOG.error("Could not make the VCI request schema.", ex);
            }
        }
        return vciRequestSchema;
    }

    /**
     * A new message is needed unless the current subarray asks for the same stations and the same
     * station inputs and outputs as the previous one; ids and time stamps do not count.
     */
    public static boolean needsNewMessage(SubArray prev, SubArray curr) {
        if (prev == null || curr == null) {
            return prev != curr;
        }
        List<StationInputOutput> prevIo = prev.getStationInputOutput();
        List<StationInputOutput> currIo = curr.getStationInputOutput();
        if (prevIo.size() != currIo.size()
                || !testEquality(prev.getListOfStations(), curr.getListOfStations())) {
            return true;
        }
        for (int i = 0; i < prevIo.size(); i++) {
            if (!testEquality(prevIo.get(i), currIo.get(i))) {
                return true;
            }
        }
        return false;
    }
}
