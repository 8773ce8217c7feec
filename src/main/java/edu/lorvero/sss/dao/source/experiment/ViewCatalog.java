/*
 * Opens a window holding a ControlledSourceMapPanel and fills its bullseye with the sources of
 * each catalog named on the command line. Catalogs are read through one static Hibernate DAO,
 * which is built when the class loads and therefore before main runs. main fixes the JVM time
 * zone, then hands all Swing work to the event thread. That work shows the frame, loads the
 * catalogs, sets the title and adds an F1 key handler that opens mouse help.
 */
package edu.lorvero.sss.dao.source.experiment;

import edu.lorvero.sss.dao.UpdateInterceptor;
import edu.lorvero.sss.dao.source.HibernateSourceDao;
import edu.lorvero.sss.model.source.SourceCatalog;
import edu.lorvero.sss.model.source.experiment.ControlledSourceMapPanel;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.TimeZone;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Utility class to view catalogs in the map panel.
 *
 */
public class ViewCatalog {

    /**
     * Final, so it can only be assigned in the static block; if that block fails, the class is
     * unusable and main never runs.
     */
    private final static HibernateSourceDao DAO;

    private static final Logger log = Logger.getLogger(ViewCatalog.class);

    static {
        try {
            // A failure to build the DAO is logged as fatal and rethrown as
            // ExceptionInInitializerError, which stops class loading.
            DAO =
                    new HibernateSourceDao("/source_hibernate_prod.cfg.xml",
                            new UpdateInterceptor(21212L));
        } catch (Throwable t) {
            log.fatal("Could not Initialize dao layer!", t);
            throw new ExceptionInInitializerError(t);
        }
    }

    public static void main(String[] args) throws Exception {

        log.debug("Setting default timezone to UTC.");
        // This is set before any catalog query runs on the event thread, and it changes the
        // default for the whole JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

        // Default to the VLA catalog when no catalog names are given.
        if (args.length == 0) {
            args = new String[] { "VLA" };
        }
        final String[] names = args;

        // Building the frame and querying the DAO both happen on the Swing event thread, after
        // main has returned.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame.setDefaultLookAndFeelDecorated(true);
                // Create the JFrame, add stuff to it
                final JFrame frame = new JFrame();
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                final ControlledSourceMapPanel mapPanel = new ControlledSourceMapPanel();
                frame.add(mapPanel);
                frame.pack();
                frame.setVisible(true);

                // Create the sources from the names of the catolog and display
                // them.
                try {
                    final SourceCatalog sc[] = new SourceCatalog[names.length];
                    int c = 0;
                    StringBuilder title = new StringBuilder();
                    for (String name : names) {
                        title.append(name).append(' ');
                        // Only the first catalog matching each name is used. A name with no match
                        // makes get(0) throw, and the code below rethrows that. For the args "VLA
                        // X", the title becomes "VLA X " with a trailing space.
                        sc[c++] = DAO.findCatalogByName(name).get(0);
                    }
                    frame.setTitle(title.toString());

                    // add our real catalog's sources
                    for (SourceCatalog sci : sc) {
                        // Each catalog's sources are added under that catalog's name.
                        mapPanel.getBullseye().addSources(sci.getSources(),
                                sci.getName());
                    }
                } catch (Exception ex) {
                    // The frame is already visible at this point, so a failed lookup leaves an
                    // open window and the wrapped exception escapes on the event thread.
                    throw new RuntimeException(ex);
                }

                // add a popup help feature
                frame.addKeyListener(new KeyAdapter() {
                    public void keyPressed(KeyEvent e) {
                        if (e.getKeyCode() == KeyEvent.VK_F1) {
                            System.out.println("F1 was pressed");
                            // Each F1 press builds a new dialog that is not modal, closed by
                            // dispose; the listener is on the frame itself.
                            final JDialog helpScreen = new JDialog(frame,
                                    "Mouse Help", false); // not
                                                          // modal
                            helpScreen.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                            // The help text is HTML built by the bullseye and shown read as
                            // text/html.
                            helpScreen.add(new JEditorPane("text/html", mapPanel.getBullseye()
                                    .appendHtmlMouseHelp(null).toString()));
                            helpScreen.setSize(400, 500);
                            helpScreen.setVisible(true);
                        }
                    }
                });
            }
        });
    }

}
