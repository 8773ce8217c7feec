package edu.lorvero.sss.dao.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsServer;

import edu.lorvero.sss.model.author.ProjectAuthor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.login.LoginException;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.cas.CasQueryServer;

/**
 * Runs CasUserQuery against the CAS stand-in on port 443 of this machine (needs root), with the
 * records of stubs/cas/users.xml and a self-signed key made here. The key is trusted through an
 * https protocol of this test only, since JSSE reads its trust-store settings once per JVM.
 */
public class CasUserQueryTest {

    /**
     * A class rule, so the key store lasts as long as the server that uses it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static HttpsServer server;
    /**
     * Protocol.registerProtocol changes a JVM-wide table, so the earlier https entry is kept for
     * teardown.
     */
    private static Protocol formerHttps;
    /**
     * The URL gives no port, so the port 443 of the https Protocol registered in setup applies.
     */
    private static CasUserQuery query =
        new CasUserQuery("https://localhost/secure/QueryFilter.htm", "QUERY_USER", "QUERY_PASSWORD");

    @BeforeClass
    public static void startStandIn() throws Exception {
        File keyStore = new File(tmp.getRoot(), "cas.p12");
        // keytool from the running JVM's java.home; the key is valid for 2 days, and inheritIO
        // shows keytool's output in the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "cas", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", "changeit").inheritIO().start();
        // A zero exit code is required before the store file is read.
        assertEquals(0, keytool.waitFor());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null key managers and null randomness leave those parts at their defaults; the client
        // only needs the trust managers.
        ssl.init(null, tmf.getTrustManagers(), null);
        formerHttps = Protocol.getProtocol("https");
        Protocol.registerProtocol("https", new Protocol("https", new TrustingFactory(ssl.getSocketFactory()), 443));
        // The users file path is relative, so it is resolved against the working directory.
        server = CasQueryServer.start(new File("stubs/cas/users.xml"), keyStore,
                                      "changeit".toCharArray(), 443);
    }

    @AfterClass
    public static void stopStandIn() {
        // Zero means the server does not wait for exchanges still running.
        server.stop(0);
        Protocol.registerProtocol("https", formerHttps);
    }

    @Test
    public void usersAreFoundByIdAccountNameAndGlobalId() throws Exception {
        assertEquals("Dr. Jane Doe", query.getUserById(5).getFormalName());
        assertEquals("1002", query.getUserByAccountName("jdoerr").getGlobalId());
        CasUser author = query.fromAuthor(new ProjectAuthor(1001L, true));
        // toString gives the formal name, the id in parentheses, then the email address.
        assertEquals("Dr. Jane Doe (1001) jane.doe@example.org", author.toString());
    }

    @Test
    public void missingUserIsReportedAsNoUser() throws Exception {
        try {
            // An id that is not in users.xml must raise LoginException with exactly this message.
            query.fromGlobalUID(4242L);
            fail();
        } catch (LoginException e) {
            assertEquals("no user with global id 4242", e.getMessage());
        }
    }

    /** Opens TLS sockets that trust the stand-in's key. */
    private static class TrustingFactory implements SecureProtocolSocketFactory {
        /**
         * Every createSocket below hands off to this factory, which trusts only the generated key.
         */
        private final SSLSocketFactory factory;

        TrustingFactory(SSLSocketFactory factory) {
            this.factory = factory;
        }

        /**
         * The connection params are not read; the socket comes straight from the wrapped factory.
         */
        public Socket createSocket(String host, int port, InetAddress local, int localPort,
                                   HttpConnectionParams params) throws IOException {
            return factory.createSocket(host, port, local, localPort);
        }

        public Socket createSocket(String host, int port, InetAddress local, int localPort)
                throws IOException {
            return factory.createSocket(host, port, local, localPort);
        }

        public Socket createSocket(String host, int port) throws IOException {
            return factory.createSocket(host, port);
        }

        /**
         * Layers TLS over a socket that is already open.
         */
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {
            return factory.createSocket(socket, host, port, autoClose);
        }
    }
}
