// Stands in for the CAS user query service (QueryFilter) and the CAS login form in front of it,
// which edu.lorvero.network.cas.CASQuery talks to: a small HTTPS server on this machine that
// answers user queries from a data file of user records.
package stubs.cas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Usage: {@code CasQueryServer USERS.xml KEYSTORE.p12 STOREPASS [PORT]} (port 443 by default,
 * on the loopback address). USERS.xml is an nrao:query-result holding every user record, each
 * with a password attribute that is its login password and is never served. A GET of any path
 * but /cas/login is a query (userById, userByGlobalId, userByAccountNameEquals,
 * usersByGroupEquals, usersByLastNameLike); without a valid service ticket it gets the login
 * form, whose POST to /cas/login checks the account and redirects back with a one-time ticket.
 */
public class CasQueryServer {

    private static final String NS = "urn:lorvero:user";
    private static final String[][] QUERIES = {{"userById", "id"}, {"userByGlobalId", "global-id"},
        {"userByAccountNameEquals", "account-name"}, {"usersByGroupEquals", "group"},
        {"usersByLastNameLike", "last-name"}};

    private final File users;
    private final Set<String> loginTickets = new HashSet<String>();
    private final Set<String> serviceTickets = new HashSet<String>();

    private CasQueryServer(File users) {
        this.users = users;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        start(new File(args[0]), new File(args[1]), args[2].toCharArray(), port);
        System.out.println("CAS stand-in serving " + args[0] + " on https://localhost:" + port);
    }

    public static HttpsServer start(File users, File keyStore, char[] password, int port)
            throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        CasQueryServer cas = new CasQueryServer(users);
        server.createContext("/", cas::query);
        server.createContext("/cas/login", cas::login);
        server.start();
        return server;
    }

    private void query(HttpExchange ex) throws IOException {
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        // The query spends the service ticket itself and removes it on first use. Real CAS instead
        // has the protected service redeem the ticket at a validate endpoint and expires it after
        // a short time, which this stub never does.
        if (!serviceTickets.remove(query.get("ticket"))) {
            reply(ex, 200, "text/html", loginForm(ex.getRequestURI().toString(), ""));
            return;
        }
        try {
            Document doc = parse();
            NodeList list = doc.getElementsByTagNameNS(NS, "user");
            for (int i = list.getLength() - 1; i >= 0; i--) {
                Element user = (Element) list.item(i);
                if (matches(user, query)) {
                    user.removeAttribute("password");
                } else {
                    user.getParentNode().removeChild(user);
                }
            }
            StringWriter xml = new StringWriter();
            TransformerFactory.newInstance().newTransformer()
                              .transform(new DOMSource(doc), new StreamResult(xml));
            reply(ex, 200, "text/xml", xml.toString());
        } catch (Exception e) {
            reply(ex, 500, "text/plain", e.toString());
        }
    }

    /**
     * Unlike CAS, which shows a blank form on a GET of /cas/login, this handler treats every
     * request as a login attempt. A GET without a login ticket therefore gets the form with the
     * failure message.
     */
    private void login(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        Map<String, String> form = params(body.toString("UTF-8"));
        String service = params(ex.getRequestURI().getRawQuery()).get("service");
        Element user = null;
        try {
            if (loginTickets.remove(form.get("lt")) && service != null) {
                user = find(form.get("username"));
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", e.toString());
            return;
        }
        if (user == null || !user.hasAttribute("password")
                || !user.getAttribute("password").equals(form.get("password"))) {
            reply(ex, 200, "text/html", loginForm(service,
                  "<p>The credentials you provided cannot be determined to be authentic.</p>"));
            return;
        }
        // No ticket-granting cookie is set as CAS does for single sign-on, so each later query
        // without a ticket is sent the login form again.
        String ticket = "ST-" + UUID.randomUUID();
        serviceTickets.add(ticket);
        ex.getResponseHeaders().set("Location",
                service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
        reply(ex, 302, "text/plain", "");
    }

    private String loginForm(String service, String message) throws IOException {
        String lt = "LT-" + UUID.randomUUID();
        loginTickets.add(lt);
        return "<html><body>" + message + "<form id=\"fm1\" action=\"/cas/login?service="
            + URLEncoder.encode(String.valueOf(service), "UTF-8") + "\" method=\"post\">"
            + "<input name=\"username\"/><input type=\"password\" name=\"password\"/>"
            + "<input type=\"hidden\" name=\"lt\" value=\"" + lt + "\"/>"
            + "<input type=\"hidden\" name=\"_eventId\" value=\"submit\"/></form></body></html>";
    }

    private Document parse() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setIgnoringComments(true);
        return f.newDocumentBuilder().parse(users);
    }

    private Element find(String accountName) throws Exception {
        NodeList list = parse().getElementsByTagNameNS(NS, "user");
        for (int i = 0; i < list.getLength(); i++) {
            Element user = (Element) list.item(i);
            if (values(user, "account-name").contains(accountName)) {
                return user;
            }
        }
        return null;
    }

    /** The first query parameter named in QUERIES decides; "Like" is a case-blind prefix match. */
    private static boolean matches(Element user, Map<String, String> query) {
        for (String[] q : QUERIES) {
            String wanted = query.get(q[0]);
            if (wanted != null) {
                for (String value : values(user, q[1])) {
                    if (q[0].endsWith("Like") ? value.toLowerCase().startsWith(wanted.toLowerCase())
                                              : value.equals(wanted)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    private static List<String> values(Element user, String tag) {
        List<String> values = new ArrayList<String>();
        NodeList list = user.getElementsByTagNameNS(NS, tag);
        for (int i = 0; i < list.getLength(); i++) {
            values.add(list.item(i).getTextContent().trim());
        }
        return values;
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"),
                           kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static void reply(HttpExchange ex, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
