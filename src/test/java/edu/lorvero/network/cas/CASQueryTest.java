/*
 * Starts an HTTPS server through CasQueryServer on port 443 before any test runs, serving user
 * records read from stubs/cas/users.xml, and points JSSE's trust store at a freshly generated
 * PKCS12 key so that CASQuery's HTTPS calls accept the server's certificate. All tests but one
 * share a single CASQuery that logs in with a fixed query account. Each test looks up a user by
 * id, account name or global id, or logs in, and then checks the returned fields or the
 * LoginException message. The key store must exist and the trust-store properties must be set
 * before the server starts and before the first request.
 */
package edu.lorvero.network.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsServer;

import edu.lorvero.user.User;

import java.io.File;

import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.cas.CasQueryServer;

/**
 * Runs CASQuery against the CAS stand-in on port 443 of this machine (needs root), with the
 * records of stubs/cas/users.xml and a self-signed key made here, trusted through JSSE's
 * trust-store setting.
 */
public class CASQueryTest {

    private static final String URL = "https://localhost/secure/QueryFilter.htm";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static HttpsServer server;
    /**
     * Built when the class loads, before startStandIn runs; the tests share it, so any state it
     * keeps carries over from one test to the next.
     */
    private static CASQuery query = new CASQuery(URL, "QUERY_USER", "QUERY_PASSWORD");

    @BeforeClass
    public static void startStandIn() throws Exception {
        File keyStore = new File(tmp.getRoot(), "cas.p12");
        // Runs the keytool of the running JDK to make an RSA key pair with CN=localhost, valid for
        // two days; the same file later serves both as the server's key store and as the client's
        // trust store.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "cas", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", "changeit").inheritIO().start();
        // inheritIO shows keytool's output, and a non-zero exit code fails the setup before a
        // server is started on a store that is not there.
        assertEquals(0, keytool.waitFor());
        // JSSE builds its default trust manager from these properties when it first needs one, so
        // they have to be set before the first HTTPS connection in this JVM.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Port 443 because URL names no port; binding a port below 1024 needs privileges on most
        // Unix systems.
        server = CasQueryServer.start(new File("stubs/cas/users.xml"), keyStore,
                                      "changeit".toCharArray(), 443);
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    @Test
    public void userById() throws Exception {
        User u = query.getUserById(5);
        assertEquals("Dr. Jane Doe", u.getFormalName());
        assertEquals("Example Observatory",
                     u.getAffiliationInfo().getDefaultAffiliation().getFormalName());
        // Joining phone and email with a space lets one assertion check both fields.
        assertEquals("+1 555 0100 jane.doe@example.org",
                     u.getDefaultPhoneNumber() + " " + u.getDefaultEmail());
    }

    @Test
    public void userByAccountName() throws Exception {
        User u = query.getUserByAccountName("jdoerr");
        assertEquals("1002 John Doerr Jr.", u.getGlobalId() + " " + u.getFormalName());
        // A user with no phone yields an empty string, not null.
        assertEquals("", u.getDefaultPhoneNumber());
    }

    @Test
    public void userByGlobalId() throws Exception {
        assertEquals("jane.doe@example.org", query.getUserByGlobalId(1001L).getDefaultEmail());
    }

    @Test
    public void missingUserIsReportedAsNoUser() throws Exception {
        try {
            // 4242 has no record, so the lookup must throw; fail() catches the case where it
            // returns instead.
            query.getUserByGlobalId(4242L);
            fail();
        } catch (LoginException e) {
            assertEquals("no user with global id 4242", e.getMessage());
        }
    }

    @Test
    public void passwordWithReservedCharactersLogsIn() throws Exception {
        // The password contains '+' and '@', which have special meanings in URL-encoded form data,
        // so this shows the password reaches the server unchanged.
        assertEquals("Dr. Jane Doe", query.login("jdoe", "jane+pw@1").getFormalName());
    }

    @Test
    public void wrongPasswordFailsTheLogin() throws Exception {
        try {
            // Only the query password is wrong, and the failure shows up on the first lookup
            // rather than when the object is built.
            new CASQuery(URL, "QUERY_USER", "wrong").getUserById(5);
            fail();
        } catch (LoginException e) {
            assertEquals("invalid login credentials", e.getMessage());
        }
    }
}
