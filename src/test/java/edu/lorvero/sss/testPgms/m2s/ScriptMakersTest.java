/*
 * Drives the m2s windows through Swing as a user would. Before any test runs, the class setup
 * makes a self-signed key with keytool and installs it as the JVM's default trust. It then starts
 * CasQueryServer with that key and seeds a local database whose first block id is the good block
 * and whose second lacks a resource. Each test builds its window with start, loads a block id and
 * presses Generate, then reads the resulting dialog's message. Helpers search the component tree
 * depth first. After each test every window is disposed, so the next start finds only its own
 * frame.
 */
package edu.lorvero.sss.testPgms.m2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsServer;

import edu.lorvero.sss.model.project.NormalSchedBlock;
import edu.lorvero.sss.model.project.SchedulingType;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.cas.CasQueryServer;

/**
 * The m2s windows driven as a user drives them, against a local database in a temp folder that
 * holds project M2S-01, and the CAS stand-in on port 443 (needs root). Needs a display (run under
 * xvfb-run); skipped when headless.
 */
public class ScriptMakersTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static HttpsServer cas;
    private static SSLContext formerSsl;
    private static List<Long> ids;
    private static String formerDbDir;

    @BeforeClass
    public static void seedDatabaseAndStartCas() throws Exception {
        // When headless the assumption fails, so the whole class is skipped and no server or
        // property is set up.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File keyStore = new File(tmp.getRoot(), "cas.p12");
        // The key pair is valid for 2 days and stored as PKCS12 with the same password that is
        // later passed to the trust store and to the server.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "cas", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start();
        // A non-zero keytool exit fails setup before any server starts.
        assertEquals(0, keytool.waitFor());
        // JSSE reads its trust-store settings once per JVM, so the key is trusted as the default context.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        // The former default is kept so stopCas can put it back.
        formerSsl = SSLContext.getDefault();
        SSLContext.setDefault(ssl);
        System.setProperty("cas.queryUrl", "https://localhost/secure/QueryFilter.htm");
        cas = CasQueryServer.start(new File("stubs/cas/users.xml"), keyStore, "changeit".toCharArray(), 443);
        formerDbDir = System.setProperty("sss.db.dir", tmp.newFolder("db").getPath());
        // With no ids, seed saves two blocks, so ids holds two entries: index 0 is "Good SB" and
        // index 1 is "No resource".
        ids = M2sDatabase.seed("local");
    }

    @AfterClass
    public static void stopCas() throws Exception {
        // cas stays null when setup was skipped or failed early, and the SSL default is then left
        // untouched.
        if (cas != null) {
            cas.stop(0);
            SSLContext.setDefault(formerSsl);
        }
        System.clearProperty("cas.queryUrl");
        // Set only by the ScriptMaker2 test; it is cleared here so it does not leak into other
        // classes.
        System.clearProperty("blbpStatus.dataSource");
        if (formerDbDir != null)
            System.setProperty("sss.db.dir", formerDbDir);
        else
            System.clearProperty("sss.db.dir");
    }

    @After
    public void closeWindows() throws Exception {
        // Runs on the event thread; without it, windows from one test would stay open and start
        // could pick the wrong frame.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    @Test
    public void scriptMakerWritesTheScriptOfTheChosenBlockAndListsValidationFailures() throws Exception {
        File out = tmp.newFolder("out");
        // Output file names follow project code, "_sb", block id and "_1", e.g.
        // M2S-01_sb<id>_1.evla.
        Frame frame = start(new ScriptMaker(), "Local", out);
        load(frame, ids.get(0));
        assertEquals("Successfully wrote files for SB ID " + ids.get(0) + "\nto directory " + out,
                     generate(frame, "Successful Generation"));
        String name = "M2S-01_sb" + ids.get(0) + "_1";
        // The directory listing is sorted, so the expected list must be in alphabetical order.
        assertEquals(Arrays.asList(name + ".evla", name + "_scan1.vci"), sorted(out));
        String script = new String(Files.readAllBytes(new File(out, name + ".evla").toPath()), StandardCharsets.UTF_8);
        assertTrue(script.contains("# SCHEDULING BLOCK Good SB, DB ID " + ids.get(0) + "\n"));
        assertTrue(script.contains("# PRINCIPAL INVESTIGATOR\n#   Dr. Jane Doe\n"));

        // Reusing the same frame checks that a block failing validation yields the error dialog,
        // not output files.
        load(frame, ids.get(1));
        assertEquals("Scheduling block 'No resource' of project 'M2S-01': The current scan, 3C286, has no resource."
                + " (scan 2 of 4, '3C286')\nNo resource has been entered for the scan '3C286'.\n",
                generate(frame, "Output Error"));
    }

    @Test
    public void scriptMaker2WritesScriptAndVciFilesAroundTheBadBlbps() throws Exception {
        File quality = tmp.newFile("quality.xml");
        Files.write(quality.toPath(), "<widarBlbpQuality><blbp quadrant='1' index='2' quality='BAD'/></widarBlbpQuality>"
            .getBytes(StandardCharsets.UTF_8));
        // The quality file marks BlBP index 2 of quadrant 1 as bad; ScriptMaker2 reads the file
        // named by this property.
        System.setProperty("blbpStatus.dataSource", quality.getPath());
        File out = tmp.newFolder("out2");
        Frame frame = start(new ScriptMaker2(), "Local", out);
        load(frame, ids.get(0));
        assertTrue(generate(frame, "Successful Generation").startsWith("Successfully wrote files for SB ID " + ids.get(0)
                + "\nto directory " + out + "\n\n(Approx time to create script: "));
        String name = "M2S-01_sb" + ids.get(0) + "_1";
        assertEquals(Arrays.asList(name + ".evla", name + "_scan1_.vci"), sorted(out));
        String script = new String(Files.readAllBytes(new File(out, name + ".evla").toPath()), StandardCharsets.UTF_8);
        assertTrue(script.contains("WIDAR BlBP Status Provider:   " + quality.getPath()));
        String vci = new String(Files.readAllBytes(new File(out, name + "_scan1_.vci").toPath()), StandardCharsets.UTF_8);
        // The seeded resource asks for 8 BlBPs; runs 0–1 (2 pairs) and 3–8 (6 pairs) make 8 and
        // leave out bad pair 2.
        assertTrue(vci.contains("<widar:blbPair quadrant=\"1\" firstBlbPair=\"0\" numBlbPairs=\"2\"/>"));
        assertTrue(vci.contains("<widar:blbPair quadrant=\"1\" firstBlbPair=\"3\" numBlbPairs=\"6\"/>"));
    }

    @Test
    public void anUnreachableDatabaseShowsTheDatabaseProblem() throws Exception {
        String dbDir = System.getProperty("sss.db.dir");
        // Pointing the database folder at a plain file makes the database unreachable.
        System.setProperty("sss.db.dir", tmp.newFile("not-a-folder").getPath());
        try {
            Frame frame = start(new ScriptMaker(), null, tmp.getRoot());
            // invokeLater, not invokeAndWait, because the click opens a dialog; the test thread
            // must stay free to find and close it.
            SwingUtilities.invokeLater(() -> button(frame, "Production").doClick());
            assertTrue(message(dialog("Database Problem")).startsWith("Message from database access code:\n"));
        } finally {
            // The property was set in class setup, so it is never null here.
            System.setProperty("sss.db.dir", dbDir);
        }
    }

    @Test
    public void timePanelKeepsTheEnteredMonthAndTracksTheForcedUtcType() throws Exception {
        // FIXED_DATE scheduling forces the panel's time type to UTC, which is checked straight
        // after selection.
        ScriptParams sp = new ScriptParams();
        TimePanel panel = new TimePanel(sp);
        NormalSchedBlock fixed = new NormalSchedBlock();
        fixed.setType(SchedulingType.FIXED_DATE);
        panel.schedBlockSelected(null, fixed);
        assertEquals(ScriptParams.TIME_TYPE_UTC, sp.timeType);

        // The UTC day, month and year fields.
        List<JTextField> utc = all(panel, JTextField.class, new ArrayList<JTextField>()).subList(3, 6);
        // Year 2024, month 1 and day 31 are valid; changing the month to 4 makes the panel clamp
        // the day to 30, April's last day, while keeping the entered month.
        type(utc.get(2), "2024");
        type(utc.get(1), "1");
        type(utc.get(0), "31");
        type(utc.get(1), "4");
        assertEquals("30", utc.get(0).getText());
        assertEquals("4", utc.get(1).getText());
    }

    /** Shows the program's window, picks the database (if given) and the output directory. */
    private static Frame start(Runnable program, String database, File out) throws Exception {
        // Runs the program's run method on the event thread; it is expected to show the program's
        // frame.
        SwingUtilities.invokeAndWait(program);
        Frame frame = null;
        // The last showing frame found in getFrames order is taken as the program's window.
        for (Frame f : Frame.getFrames())
            if (f.isShowing())
                frame = f;
        // A final copy, because the lambda cannot capture the reassigned frame variable.
        Frame shown = frame;
        SwingUtilities.invokeAndWait(() -> {
            if (database != null)
                button(shown, database).doClick();
            // Posting an action event makes the field's listeners take the path as if Enter were
            // pressed.
            JTextField dir = find(find(shown, OutputDirectoryPanel.class), JTextField.class);
            dir.setText(out.getPath());
            dir.postActionEvent();
        });
        return frame;
    }

    private static void load(Frame frame, long id) throws Exception {
        // Sets the id on the event thread, as the panel would get it from user input.
        SwingUtilities.invokeAndWait(() -> find(frame, SchedBlockPanel.class).setSchedBlockId(id));
    }

    /** Presses Generate and returns the message of the dialog with the given title, closing it. */
    private static String generate(Frame frame, String title) throws Exception {
        // invokeLater, as the button's dialog would block an invokeAndWait until closed.
        SwingUtilities.invokeLater(() -> button(frame, "Generate").doClick());
        return message(dialog(title));
    }

    /**
     * Used only from the event-free TimePanel test; postActionEvent fires the field's listeners as
     * Enter would.
     */
    private static void type(JTextField field, String text) {
        field.setText(text);
        field.postActionEvent();
    }

    private static JDialog dialog(String title) throws Exception {
        // Polls up to 600 times at 100 ms, about 60 seconds, for a showing JDialog with exactly
        // this title.
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle()))
                    return (JDialog) w;
            Thread.sleep(100);
        }
        // fail throws, so the return below is never reached; it only satisfies the compiler.
        fail("no dialog " + title);
        return null;
    }

    private static String message(JDialog dialog) throws Exception {
        // The first JOptionPane in the dialog holds the message object.
        Object message = find(dialog, JOptionPane.class).getMessage();
        SwingUtilities.invokeAndWait(dialog::dispose);
        // Script-maker dialogs may carry a MessagePanel, whose text area holds the message; other
        // messages are used through toString.
        return message instanceof MessagePanel ? ((MessagePanel) message).outputMsgArea.getText() : message.toString();
    }

    private static AbstractButton button(Container root, String text) {
        // The first button in depth-first order with exactly this text is returned.
        for (AbstractButton b : all(root, AbstractButton.class, new ArrayList<AbstractButton>()))
            if (text.equals(b.getText()))
                return b;
        throw new AssertionError("no button " + text);
    }

    private static <T extends Component> T find(Container root, Class<T> type) {
        // Throws IndexOutOfBoundsException when no component of the type exists under root.
        return all(root, type, new ArrayList<T>()).get(0);
    }

    private static <T extends Component> List<T> all(Container root, Class<T> type, List<T> found) {
        // Pre-order walk that also descends into each child container, adding matches to found as
        // they are met.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                all((Container) c, type, found);
        }
        return found;
    }

    private static List<String> sorted(File dir) {
        // File.list gives names in no set order, so they are sorted for comparison.
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
