/*
 * Builds a Swing window that gathers script-generation settings into one shared ScriptParams
 * object, and on Generate hands them to ObserveScriptBuilder to write an observing script and VCI
 * files to a chosen directory. run lays the panels out top to bottom and keeps the
 * scheduling-block panel locked until the first database-selector event unlocks it. generateOutput
 * configures a fresh builder from the params and writes the output; when mimicExecutor is set, it
 * also writes one delete request per generated VCI request. The outcome is shown in a dialog. main
 * makes UTC the default time zone and then schedules run on the Swing event thread.
 */
package edu.lorvero.sss.testPgms.m2s;

import ca.nrc.widar.jaxb.vci.SubArray;
import ca.nrc.widar.jaxb.vci.SubarrayActionType;
import ca.nrc.widar.jaxb.vci.VciRequest;

import edu.lorvero.network.cas.CASQuery;
import edu.lorvero.sss.model.project.ObserveScriptBuilder;
import edu.lorvero.sss.model.project.scan.FocusScan;
import edu.lorvero.sss.model.project.scan.OsroScanValidator;
import edu.lorvero.sss.model.project.scan.PointingScan;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.SimpleScan;
import edu.lorvero.sss.model.project.scan.TippingScan;
import edu.lorvero.sss.model.resource.evla.EvlaWidarConfiguration;
import edu.lorvero.sss.util.DateUtility;
import edu.lorvero.sss.util.JaxbUtility;
import edu.lorvero.sss.util.StringUtil;
import edu.lorvero.sss.validation.ValidationFailure;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.effect.BufferedImageOpEffect;
import org.jdesktop.jxlayer.plaf.effect.LayerEffect;
import org.jdesktop.jxlayer.plaf.ext.LockableUI;

/**
 * Implements Runnable so main can pass it to invokeLater. All fields are set in run and read later
 * by listeners and generateOutput, so those rely on run having finished.
 */
public class ScriptMaker implements Runnable {
    private JFrame            pgmFrame;
    private MessagePanel      errMsgPanel;
    /**
     * Shared state: the panels and the validation buttons write into it, and generateOutput reads
     * it when Generate is pressed.
     */
    private ScriptParams      scriptParams;
    private SchedBlockPanel   sbPanel;
    /**
     * Lock over sbPanel. run locks it and DbSelectionListener unlocks it once.
     */
    private LockableUI        sbPanelLock;
    /**
     * Handed to every builder as its user provider.
     */
    private CASQuery          userProvider;

    public void run() {
        int spacerSize = 10;
        errMsgPanel    = new MessagePanel();
        scriptParams   = new ScriptParams();
        // The query endpoint comes from the cas.queryUrl system property, falling back to a
        // built-in default.
        userProvider   = new CASQuery(System.getProperty("cas.queryUrl", "https://auth.example/secure/QueryFilter.htm"), "QUERY_USER", "QUERY_PASSWORD");

        pgmFrame = new JFrame("EVLA SSS Model-To-Script (m2s)");
        // Closing the window ends the whole JVM, not just this frame.
        pgmFrame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        Container contentPane = pgmFrame.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
        contentPane.add(Box.createVerticalStrut(spacerSize));

        MenuBar menuBar = new MenuBar(pgmFrame, null);
        pgmFrame.setJMenuBar(menuBar);

        DatabaseSelector dbSelector = new DatabaseSelector();
        JPanel dbPanel = new JPanel();
        for ( JRadioButton button : dbSelector.getButtons() ) {
            dbPanel.add(button);
        }
        dbPanel.add(Box.createHorizontalGlue());
        // The layout is set after the children are added. BoxLayout is bound to dbPanel, so the
        // order does not matter for the result.
        dbPanel.setLayout(new BoxLayout(dbPanel, BoxLayout.LINE_AXIS));
        addBorder(dbPanel, "Project Database");
        // Capped after the border is added, so the preferred height includes the border insets.
        constrainHeight(dbPanel);
        contentPane.add(dbPanel);
        contentPane.add(Box.createVerticalStrut(spacerSize));

        OutputDirectoryPanel outDirPanel = new OutputDirectoryPanel(scriptParams);
        addBorder(outDirPanel, "Output Directory for Script & VCI Files");
        constrainHeight(outDirPanel);
        contentPane.add(outDirPanel);
        contentPane.add(Box.createVerticalStrut(spacerSize));

        TimePanel timePanel  = new TimePanel(scriptParams);
        // timePanel is built before sbPanel because sbPanel takes it as an argument. It is still
        // added to the window below the scheduling-block layer.
        sbPanel = new SchedBlockPanel(scriptParams, dbSelector, timePanel);
        addBorder(sbPanel, "Scheduling Block");
        sbPanelLock = new LockableUI();
        // The layer, not sbPanel itself, goes into the content pane, so the lock and its visual
        // effect cover the whole panel.
        JXLayer<JComponent> sbLayer = new JXLayer(sbPanel, sbPanelLock);
        // Starts locked so a scheduling block cannot be picked before a database has been chosen.
        sbPanelLock.setLocked(true);
        setLockedLook(sbPanelLock);
        constrainHeight(sbLayer);
        contentPane.add(sbLayer);
        contentPane.add(Box.createVerticalStrut(spacerSize));

        addBorder(timePanel, "Schedule Start Time");
        constrainHeight(timePanel);
        contentPane.add(timePanel);
        contentPane.add(Box.createVerticalStrut(spacerSize));
        
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.LINE_AXIS));

        TelescopePointingPanel telescopePanel = new TelescopePointingPanel(scriptParams);
        addBorder(telescopePanel, "Initial Telescope Pointing");
        bottomPanel.add(telescopePanel);
        bottomPanel.add(Box.createHorizontalStrut(spacerSize));

        JPanel validationPanel = makeValidationPanel();
        addBorder(validationPanel, "Scheduling Block Validation");
        bottomPanel.add(validationPanel);

        constrainHeight(bottomPanel);
        contentPane.add(bottomPanel);
        contentPane.add(Box.createVerticalStrut(spacerSize));

        JButton doItButton = new JButton("Generate");
        JPanel  doItPanel  = new JPanel();
        doItPanel.setLayout(new BoxLayout(doItPanel, BoxLayout.LINE_AXIS));
        doItPanel.add(doItButton);
        constrainHeight(doItPanel);
        contentPane.add(doItPanel);
        contentPane.add(Box.createVerticalStrut(spacerSize));
        // generateOutput runs on the event thread, so the window does not respond while files are
        // written.
        doItButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                generateOutput();
            }
        });

        // Glue takes up any extra height, keeping the height-capped panels packed at the top.
        contentPane.add(Box.createVerticalGlue());

        new DbSelectionListener(dbSelector);  // Class needs reference to register with dbSelector.
        new TimeSpecListener(timePanel);  // Class needs reference to register with timePanel.
        // pack comes after every component is added, so the frame is sized to the final preferred
        // sizes.
        pgmFrame.setLocation(200, 200);
        pgmFrame.pack();
        pgmFrame.setVisible(true);
    }

    private void addBorder(JComponent component, String title) {
        EtchedBorder eb = new EtchedBorder();
        component.setBorder(new TitledBorder(eb, title));
    }

    /**
     * Keeps the current maximum width and replaces only the height. Because preferred size depends
     * on content and border, call it after both are set.
     */
    private void constrainHeight(JComponent c) {
        // Limit the maximum height of 'c' to its preferred height.
        c.setMaximumSize(new Dimension(c.getMaximumSize().width, c.getPreferredSize().height));
    }

    /**
     * Builds On/Off radio buttons whose listeners set scriptParams.performValidation directly. The
     * group makes the two buttons mutually exclusive.
     */
    private JPanel makeValidationPanel() {
        JRadioButton onButton  = new JRadioButton("On");
        JRadioButton offButton = new JRadioButton("Off");
        ButtonGroup group = new ButtonGroup();
        group.add(onButton);
        group.add(offButton);
        onButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    scriptParams.performValidation = true;
                }
            }
        );
        offButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    scriptParams.performValidation = false;
                }
            }
        );
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
        panel.add(onButton);
        panel.add(offButton);
        panel.add(Box.createHorizontalGlue());
        // Only the On button is synced. If performValidation starts false, neither button shows as
        // selected until the user clicks one.
        onButton.setSelected(scriptParams.performValidation);
        return panel;
    }

    /**
     * Listens to the database selector. The first event of any kind unlocks the scheduling-block
     * layer, and each selection event resets the chosen block id to 0.
     */
    private class DbSelectionListener implements ActionListener {
        private boolean firstAction = true;
        DbSelectionListener(DatabaseSelector dbSelector) {
            dbSelector.addActionListener(this);
        }
        public void actionPerformed(ActionEvent e) {
            if ( firstAction ) {
                sbPanelLock.setLocked(false);
                firstAction = false;
            }
            // Assumes every event source is a JRadioButton; any other source would throw
            // ClassCastException here.
            if ( ( (JRadioButton) e.getSource() ).isSelected() ) {
                sbPanel.setSchedBlockId(0L);
            }
        }
    }

    private class TimeSpecListener implements ActionListener {
        TimeSpecListener(TimePanel timePanel) {
            // Registers by assigning the panel's field, which replaces any listener stored there
            // before.
            timePanel.timeTypeListener = this;
        }
        public void actionPerformed(ActionEvent e) {
            // does nothing.
        }
    }

    private void setLockedLook(LockableUI ui) {
        // Give a locked panel an embossed look via a convolution filter.
        Kernel opKernel = new Kernel(5,5, new float[] {
            -0.1F, -0.3F, -0.5F, -0.3F, 0.1F,
            -0.3F, -0.5F, -0.7F, -0.5F, 0.3F,
            -0.5F, -0.7F, 1.0F,  0.7F, 0.5F,
            -0.3F,  0.5F,  0.7F, 0.5F, 0.3F,
            -0.1F,  0.3F,  0.5F, 0.3F, 0.0F
        });
        // EDGE_NO_OP leaves unchanged the border pixels where the 5x5 kernel does not fit, a
        // two-pixel margin on each side.
        BufferedImageOp operation = new ConvolveOp(opKernel, ConvolveOp.EDGE_NO_OP, null);
        BufferedImageOpEffect effect = new BufferedImageOpEffect(new BufferedImageOp[] {operation});
        // LockableUI applies these effects only while the layer is locked.
        ui.setLockedEffects(new LayerEffect[] {effect});
    }

    /**
     * One static validator instance is shared by every builder created in generateOutput.
     */
    private static final OsroScanValidator OSRO_VALIDATOR = new OsroScanValidator();

    /**
     * A new builder is made on every click, so no builder state or validation failures carry over
     * from earlier runs.
     */
    private void generateOutput() {
        ScriptParams sp = scriptParams;
        ObserveScriptBuilder builder = new ObserveScriptBuilder();
        builder.setUserProvider(userProvider);
        builder.setIncludeFileDirectory(System.getProperty("script.includeFileDirectory", "/home/obsuser/evla/include/test/"));
        builder.setProgram(System.getProperty("program.name",    "m2s"), 
                           System.getProperty("program.version", "developer"));
        builder.setSimulatorStartPosition(sp.telescopeAzimuth, sp.telescopeElevation);
        builder.setValidatesSchedulingBlock(sp.performValidation);
        // The validator is registered for the base Scan class and for each listed subclass.
        builder.getValidationManager().registerValidator(OSRO_VALIDATOR, Scan.class);
        builder.getValidationManager().registerValidator(OSRO_VALIDATOR, SimpleScan.class);
        builder.getValidationManager().registerValidator(OSRO_VALIDATOR, PointingScan.class);
        builder.getValidationManager().registerValidator(OSRO_VALIDATOR, TippingScan.class);
        builder.getValidationManager().registerValidator(OSRO_VALIDATOR, FocusScan.class);
        
        // A timeType of 0 passes a null start to the builder. Any other value converts the LST
        // field to a Date.
        Date     start   = (sp.timeType == 0) ? null : sp.timeLst.toDate();
        StringBuilder errMsg = null;
        boolean  success = false;
        try {
            success = builder.writeTo(sp.outputDirectory, sp.schedBlock, start);
            // Delete requests are written only when the main write succeeded and mimicExecutor is
            // set.
            if (success && sp.mimicExecutor) {
                List<VciRequest> msgList = builder.getGeneratedVciRequests();
                int              msgCount = msgList.size();
                for (int m = 0; m < msgCount; m++) {
                    VciRequest currMsg = msgList.get(m);
                    // Each delete takes the activation id of the next request. For requests A, B,
                    // C: A's delete uses B's id, B's uses C's, and C's uses FINAL.
                    VciRequest nextMsg = ((m==msgCount-1) ? null : msgList.get(m+1));
                    String activationId = ((nextMsg == null) ? "FINAL" : nextMsg.getSubArray().getActivationId());
                    
                    // create vci request to delete currMsg's SubArray

                    SubArray subarray  = new SubArray();
                    subarray.setAction(SubarrayActionType.DELETE);
                    subarray.setMappingOrder(0);
                    subarray.setActivationId(activationId);
                    subarray.setSubarrayId(currMsg.getSubArray().getSubarrayId());
                    // Both the subarray and the request are stamped with the current time, which
                    // main made UTC by default.
                    subarray.setTimeStamp(DateUtility.createXmlGregorianFor(new Date()));

                    VciRequest deleteMsg = new VciRequest();
                    // Ids grow in steps of 10000 from the list position: m=0 gives 10000, m=2
                    // gives 30000.
                    deleteMsg.setMsgId((m+1)*10000);
                    deleteMsg.setTimeStamp(DateUtility.createXmlGregorianFor(new Date()));
                    deleteMsg.setVersion("3.5");
                    deleteMsg.setSubArray(subarray);

                    // write out the vci request

                    String fileName = currMsg.getSubArray().getActivationId(); // create-request activation id
                    // An activation id abc gives abc_delete.vci in the output directory.
                    fileName += "_delete.vci";
                    File    vciFile = new File(sp.outputDirectory, fileName);
                    FileWriter writer = new FileWriter(vciFile);
                    try {
                        JaxbUtility.getSharedInstance().writeObjectAsXmlTo(writer, deleteMsg, EvlaWidarConfiguration.getVciRequestSchema());
                    } finally {
                        writer.close();
                    }
                    vciFile.setWritable(true, true); // make writable by the owner only.
                }
            }
        } catch ( Exception ex ) {
            // Any exception, whether from writeTo, marshalling or file I/O, turns the run into a
            // failure, and the exception's message is shown.
            success = false;
            errMsg = new StringBuilder();
            errMsg.append("Problem encountered while writing output.").append(StringUtil.EOL);
            errMsg.append("ObserveScriptBuilder said:").append(StringUtil.EOL);
            errMsg.append(ex.getMessage());
        }
        if ( ! success ) {
            if ( errMsg == null ) { errMsg = new StringBuilder(); }
            // Validation failures are appended whether or not an exception occurred. A plain false
            // from writeTo therefore shows only these failures.
            for ( ValidationFailure failure : builder.getValidationFailures() ) {
                errMsg.append(failure.getDisplayMessage()).append(StringUtil.EOL);
            }
            errMsgPanel.set(errMsg);
            JOptionPane.showMessageDialog(pgmFrame, errMsgPanel, "Output Error", JOptionPane.ERROR_MESSAGE);
        } else {
            StringBuilder msg = new StringBuilder("Successfully wrote files for SB ID ");
            // The id and directory are read from scriptParams at this point, the same object sp
            // refers to.
            msg.append(scriptParams.schedBlock.getId()).append(StringUtil.EOL);
            msg.append("to directory ").append(scriptParams.outputDirectory);
            JOptionPane.showMessageDialog(pgmFrame, msg, "Successful Generation", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    public static void main(String args[]) {
        // Set before the window is built, so any later code that uses the default zone works in
        // UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ScriptMaker program = new ScriptMaker();
        // Builds and shows the UI on the Swing event thread rather than the main thread.
        SwingUtilities.invokeLater(program);
    }
}
