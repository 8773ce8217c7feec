// Stands in for the Sesame name resolver's SOAP service (Axis, operation "sesame"), which
// edu.lorvero.sss.util.SourceNameResolver calls: a small HTTP server on this machine that
// resolves source names from a table of catalog positions and answers in the Sesame XML that
// the edu.lorvero.sss.astronomy.sesame classes read.
package stubs.sesame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Usage: {@code SesameServer [PORT]} (8091 by default, on the loopback address), serving
 * {@code /axis/services/Sesame}. The SOAP request's {@code name} is looked up, case and blanks
 * ignored, among the names of {@link #TABLE}; the reply's Target holds one Resolver with the
 * J2000 position, or, for a name not in the table, only an INFO line saying so.
 */
public class SesameServer {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

    /** Names (separated by '|'), then J2000 RA (h m s) and Dec (d m s), as the catalogs give them. */
    private static final String[][] TABLE = {
        {"M31|NGC 224|Andromeda Galaxy", "00 42 44.330", "+41 16 07.50"},
        {"3C 48", "01 37 41.2994", "+33 09 35.133"},
        {"M1|Crab Nebula|Taurus A", "05 34 31.94", "+22 00 52.2"},
        {"3C 147", "05 42 36.1379", "+49 51 07.234"},
        {"3C 273", "12 29 06.6997", "+02 03 08.598"},
        {"M87|Virgo A|3C 274", "12 30 49.42338", "+12 23 28.0439"},
        {"3C 286", "13 31 08.2881", "+30 30 32.959"},
        {"Sgr A*", "17 45 40.0409", "-29 00 28.118"},
        {"Cygnus A|Cyg A|3C 405", "19 59 28.3566", "+40 44 02.097"},
        {"Cas A|Cassiopeia A|3C 461", "23 23 24.0", "+58 48 54"}
    };

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        start(port);
        System.out.println("Sesame stand-in on http://localhost:" + port + "/axis/services/Sesame");
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/axis/services/Sesame", SesameServer::sesame);
        server.start();
        return server;
    }

    private static void sesame(HttpExchange ex) throws IOException {
        String reply;
        int status = 200;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document request = f.newDocumentBuilder().parse(ex.getRequestBody());
            Element operation = firstChild(
                    (Element) request.getElementsByTagNameNS(SOAP_NS, "Body").item(0));
            String name = firstChild(operation).getTextContent();
            reply = envelope(f, "sesameResponse", "sesameReturn", resolve(f, name));
        } catch (Exception e) {
            status = 500;
            reply = e.toString();
        }
        byte[] bytes = reply.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** The Sesame XML answer for one name. */
    private static String resolve(DocumentBuilderFactory f, String name) throws Exception {
        Document doc = f.newDocumentBuilder().newDocument();
        Element target = (Element) doc.appendChild(doc.createElement("Sesame"))
                                      .appendChild(doc.createElement("Target"));
        String key = name.replace(" ", "").toUpperCase(Locale.ROOT);
        for (String[] row : TABLE) {
            for (String alias : row[0].split("\\|")) {
                if (alias.replace(" ", "").toUpperCase(Locale.ROOT).equals(key)) {
                    Element resolver = (Element) target.appendChild(doc.createElement("Resolver"));
                    add(resolver, "jpos", row[1].replace(' ', ':') + " " + row[2].replace(' ', ':'));
                    add(resolver, "jradeg", String.format(Locale.ROOT, "%.7f", 15 * degrees(row[1])));
                    add(resolver, "jdedeg", String.format(Locale.ROOT, "%+.7f", degrees(row[2])));
                    return write(doc);
                }
            }
        }
        add(target, "INFO", "Nothing found for '" + name + "'");
        return write(doc);
    }

    /** A SOAP envelope whose body holds operation/returnName with the text of value. */
    private static String envelope(DocumentBuilderFactory f, String operation, String returnName,
                                   String value) throws Exception {
        Document doc = f.newDocumentBuilder().newDocument();
        Element env = (Element) doc.appendChild(doc.createElementNS(SOAP_NS, "soapenv:Envelope"));
        env.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        env.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", XSI_NS);
        Element ret = (Element) env.appendChild(doc.createElementNS(SOAP_NS, "soapenv:Body"))
                                   .appendChild(doc.createElement(operation))
                                   .appendChild(doc.createElement(returnName));
        ret.setAttributeNS(XSI_NS, "xsi:type", "xsd:string");
        ret.setTextContent(value);
        return write(doc);
    }

    private static double degrees(String sexagesimal) {
        String[] parts = sexagesimal.trim().split("\\s+");
        double value = 0;
        for (int i = parts.length - 1; i >= 0; i--) {
            value = Math.abs(Double.parseDouble(parts[i])) + value / 60;
        }
        return sexagesimal.trim().startsWith("-") ? -value : value;
    }

    private static void add(Element parent, String name, String text) {
        parent.appendChild(parent.getOwnerDocument().createElement(name)).setTextContent(text);
    }

    private static Element firstChild(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("No element in " + parent.getNodeName());
    }

    private static String write(Document doc) throws Exception {
        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer()
                          .transform(new DOMSource(doc), new StreamResult(xml));
        return xml.toString();
    }
}
