/*
 * Builds and runs a Swing window that turns a chosen scheduling block into script and VCI files.
 * Every panel built in run() reads or writes one shared ScriptParams, and the scheduling block
 * panel stays locked until a database button is first used. Pressing Generate wires the reused
 * iterator, the optional validator and the script builder into a listener chain. It then runs the
 * iteration and file writing on a worker thread behind a modal busy dialog, and reports either the
 * numbered failures or the time the run took. Closing the window closes the database session if a
 * DAO exists.
 */
package edu.lorvero.sss.testPgms.m2s;

import edu.lorvero.evla.widar.blbpStatus.BlbpStatusFileBasedProvider;
import edu.lorvero.evla.widar.blbpStatus.BlbpStatusProvider;
import edu.lorvero.network.cas.CASQuery;
import edu.lorvero.sss.dao.project.HibernateSchedulingBlockDao;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.project.EvlaScriptBuilder;
import edu.lorvero.sss.model.project.ObservationIterator;
import edu.lorvero.sss.model.project.ObservationIteratorState;
import edu.lorvero.sss.model.project.ScheduleIteratorException;
import edu.lorvero.sss.model.project.SchedulingBlockSubmissionValidator;
import edu.lorvero.sss.util.StringUtil;
import edu.lorvero.sss.validation.ValidationFailure;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.effect.BufferedImageOpEffect;
import org.jdesktop.jxlayer.plaf.effect.LayerEffect;
import org.jdesktop.jxlayer.plaf.ext.LockableUI;

/**
 * Implements Runnable so that main can hand the instance to the event thread; all component
 * construction happens inside run(), never in the constructor.
 */
public class ScriptMaker2 implements Runnable {

	private JFrame pgmFrame;
	private MessagePanel errMsgPanel;
	private ScriptParams scriptParams;
	private SchedBlockPanel sbPanel;
	/**
	 * Layer lock over the scheduling block panel; run() locks it and DbSelectionListener releases
	 * it on the first database action.
	 */
	private LockableUI sbPanelLock;
	private CASQuery userProvider;
	private DatabaseSelector dbSelector;
	/**
	 * Besides feeding the status table, this model supplies the status provider handed to the
	 * builder at each generation, so the builder gets whichever provider the model holds at that
	 * moment.
	 */
	private BlbpQualityTableModel blbpTableModel;
	private JLabel dataSourceDisplay;

    public void run() {
        // Height in pixels of the vertical struts placed between the stacked sections.
        final int spacerSize = 10;
        // -----------------------------------------------------------------
        // create params and data providers.
        // -----------------------------------------------------------------
        errMsgPanel      = new MessagePanel();
        scriptParams     = new ScriptParams();
        // The query endpoint comes from the cas.queryUrl system property, falling back to a
        // built-in default; this client is later passed into the builder's configuration.
        userProvider     = new CASQuery(System.getProperty("cas.queryUrl", "https://portal.example/secure/QueryFilter.htm"), "QUERY_USER", "QUERY_PASSWORD");
        BlbpStatusProvider blbpStatusProvider = new BlbpStatusFileBasedProvider();
        // The same label is given to the table model and is shown beneath the status table, so it
        // starts out showing the provider's data source.
        dataSourceDisplay = new JLabel(blbpStatusProvider.getDataSource());
        blbpTableModel   = new BlbpQualityTableModel(blbpStatusProvider, dataSourceDisplay);
        BlbpStatusActions actions = new BlbpStatusActions(blbpTableModel);
        // -----------------------------------------------------------------
        // construct the main window; create other components and add to
        // window.
        // -----------------------------------------------------------------
        pgmFrame = new JFrame("EVLA SSS Model-To-Script (m2s)");
        // Window listeners are notified before the frame's exit-on-close handling runs, which lets
        // the windowClosing listener call onExit before the program ends.
        pgmFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Container contentPane = pgmFrame.getContentPane();
        // Sections stack top to bottom; constrainHeight stops each section from growing taller
        // than its preferred size, so leftover height goes to the final vertical glue.
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
        contentPane.add(Box.createVerticalStrut(10));
        // -----------------------------------------------------------------
        // Add the menu bar.
        // -----------------------------------------------------------------
        MenuBar menuBar = new MenuBar(pgmFrame, actions);
        pgmFrame.setJMenuBar(menuBar);
        // -----------------------------------------------------------------
        // Add the database selector.
        // -----------------------------------------------------------------
        dbSelector = new DatabaseSelector();
        JPanel dbPanel = new JPanel();
        // Each database choice is a radio button owned by the selector; this panel only displays
        // them.
        for (JRadioButton button : dbSelector.getButtons())
        	dbPanel.add(button);
        dbPanel.add(Box.createHorizontalGlue());
        dbPanel.setLayout(new BoxLayout(dbPanel, BoxLayout.LINE_AXIS));
        addBorder(dbPanel, "Project Database");
        constrainHeight(dbPanel);
        contentPane.add(dbPanel);
        contentPane.add(Box.createVerticalStrut(spacerSize));
        // -----------------------------------------------------------------
        // Add the script output directory.
        // -----------------------------------------------------------------
        OutputDirectoryPanel outDirPanel = new OutputDirectoryPanel(scriptParams);
        addBorder(outDirPanel, "Output Directory for Script & VCI Files");
        constrainHeight(outDirPanel);
        contentPane.add(outDirPanel);
        contentPane.add(Box.createVerticalStrut(spacerSize));
        // -----------------------------------------------------------------
        // Add the scheduling block panel.
        // -----------------------------------------------------------------
        TimePanel timePanel = new TimePanel(scriptParams); //must define first b/c used by SchedBlockPanel
        sbPanel = new SchedBlockPanel(scriptParams, dbSelector, timePanel);
        addBorder(sbPanel, "Scheduling Block");
        sbPanelLock = new LockableUI();
        // The JXLayer, not sbPanel itself, goes into the content pane, so the lock and its visual
        // effect cover the whole scheduling block panel.
        JXLayer<JComponent> sbLayer = new JXLayer<JComponent>(sbPanel, sbPanelLock);
        sbPanelLock.setLocked(true); //unlocked on first database selection.
        // Installs the convolution effect that is drawn over the panel while it is locked.
        setLockedLook(sbPanelLock);
        constrainHeight(sbLayer);
        contentPane.add(sbLayer);
        contentPane.add(Box.createVerticalStrut(spacerSize));
        // -----------------------------------------------------------------
        // Add the time spec panel.
        // -----------------------------------------------------------------
        addBorder(timePanel, "Schedule Start Time");
        constrainHeight(timePanel);
        contentPane.add(timePanel);
        contentPane.add(Box.createVerticalStrut(spacerSize));
        // -----------------------------------------------------------------
        // Add the bottom panel (telecope pointing, schedblck validation, and
        // baseline board pair status)
        // -----------------------------------------------------------------
        JPanel bottomLeftPanel = new JPanel();
        bottomLeftPanel.setLayout(new BoxLayout(bottomLeftPanel, BoxLayout.PAGE_AXIS));
        	// This panel writes the typed azimuth and elevation into scriptParams, where
        	// prepareForScriptGeneration reads them.
        	TelescopePointingPanel telescopePanel = new TelescopePointingPanel(scriptParams);
            addBorder(telescopePanel, "Initial Telescope Pointing");
        bottomLeftPanel.add(telescopePanel);
        bottomLeftPanel.add(Box.createHorizontalStrut(spacerSize));
        	JPanel validationPanel = makeValidationPanel();
            addBorder(validationPanel, "Scheduling Block Validation");
        bottomLeftPanel.add(validationPanel);
        bottomLeftPanel.add(Box.createVerticalGlue());
    
        dataSourceDisplay.setFont(dataSourceDisplay.getFont().deriveFont(Font.PLAIN));
        dataSourceDisplay.setAlignmentX(JLabel.LEFT_ALIGNMENT);
	    JPanel bottomRightPanel = new JPanel();
	    bottomRightPanel.setLayout(new BoxLayout(bottomRightPanel, BoxLayout.PAGE_AXIS));
	    addBorder(bottomRightPanel, "Baseline Board Pair Status");
	        // The table comes from the model, so its rows follow whatever provider the model
	        // currently holds.
	        bottomRightPanel.add(blbpTableModel.makeTable());
	        JPanel p = new JPanel();
	        p.add(dataSourceDisplay);
	    bottomRightPanel.add(p);
	    // Capping the width at the preferred width keeps the status column narrow, so any extra
	    // horizontal room goes to the left column.
	    constrainWidth(bottomRightPanel);

	    JPanel bottomPanel = new JPanel();
	    bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.LINE_AXIS));
	        bottomPanel.add(bottomLeftPanel);
	        bottomPanel.add(bottomRightPanel);
	    constrainHeight(bottomPanel);
	    contentPane.add(bottomPanel);
	    contentPane.add(Box.createVerticalStrut(spacerSize));
        // -----------------------------------------------------------------
        // Add the generate button.
        // -----------------------------------------------------------------
	    final JButton doItButton = new JButton("Generate");
        JPanel doItPanel = new JPanel();
        doItPanel.setLayout(new BoxLayout(doItPanel, BoxLayout.LINE_AXIS));
        	doItPanel.add(doItButton);
        constrainHeight(doItPanel);
        contentPane.add(doItPanel);
        contentPane.add(Box.createVerticalStrut(spacerSize));
        // Generation runs from this listener on the event thread; generateOutput blocks inside it
        // until the worker thread finishes.
        doItButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	generateOutput();
            }
		});
        // -----------------------------------------------------------------
        // Final items.
        // -----------------------------------------------------------------
        contentPane.add(Box.createVerticalGlue());
        
        // Both listeners register themselves from their constructors, so the instances need not be
        // stored.
        new DbSelectionListener(dbSelector);
        new TimeSpecListener(timePanel);

        pgmFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent winEvt) {
                onExit();
            }
        });
        pgmFrame.setLocation(200, 200);
        // Packing before showing sizes the frame to the preferred sizes computed after all the
        // height and width caps above.
        pgmFrame.pack();
        pgmFrame.setVisible(true);
    }

    /**
     * Wraps the component in an etched border that carries the given title.
     */
    private void addBorder(JComponent component, String title) {
        EtchedBorder eb = new EtchedBorder();
        component.setBorder(new TitledBorder(eb, title));
    }
    
    /**
     * Keeps the current maximum width but lowers the maximum height to the preferred height; for
     * example, a preferred height of 40 caps the height at 40, while the width can still stretch.
     */
    private void constrainHeight(JComponent c) {
    	c.setMaximumSize(new Dimension(c.getMaximumSize().width,
    			c.getPreferredSize().height));
    }
    
    /**
     * Mirror of constrainHeight: the maximum width becomes the preferred width and the maximum
     * height is kept.
     */
    private void constrainWidth(JComponent c) {
    	c.setMaximumSize(new Dimension(c.getPreferredSize().width,
    			c.getMaximumSize().height));
    }
    
    /**
     * Builds the On/Off validation toggle; each button's listener writes
     * scriptParams.performValidation directly, and reportResults and prepareForScriptGeneration
     * read it later.
     */
    private JPanel makeValidationPanel() {
    	// construct the panel.
        final JRadioButton onButton  = new JRadioButton("On");
        final JRadioButton offButton = new JRadioButton("Off");
        // The group makes the two buttons mutually exclusive, so selecting one deselects the
        // other.
        final ButtonGroup group = new ButtonGroup();
        group.add(onButton);
        group.add(offButton);
        onButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	scriptParams.performValidation = true;
            }
        });
        offButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	scriptParams.performValidation = false;
            }
        });
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
        panel.add(onButton);
        panel.add(offButton);
        panel.add(Box.createHorizontalGlue());
        // initialize from current params.
        onButton.setSelected(scriptParams.performValidation);
        return panel;
    }
    
    /**
     * Unlocks the scheduling block panel on the first database action and clears the block id
     * whenever a database button becomes selected.
     */
    private class DbSelectionListener implements ActionListener {
    	
    	/**
    	 * True until the first event arrives; it makes the unlock happen once.
    	 */
    	private boolean firstAction = true;

    	DbSelectionListener(DatabaseSelector dbSelector) {
    		dbSelector.addActionListener(this);
    	}
    	
        public void actionPerformed(ActionEvent e) {
        	if (firstAction) {
        		sbPanelLock.setLocked(false);
        		firstAction = false;
        	}
        	// The cast assumes every event comes from one of the selector's radio buttons; only a
        	// button that ends up selected resets the id.
        	if (((JRadioButton) e.getSource()).isSelected()) {
        		sbPanel.setSchedBlockId(0L);
        	}
        }
    };

    /**
     * Registers itself as the time panel's time-type listener; the events it receives cause no
     * action here.
     */
    private class TimeSpecListener implements ActionListener {
    	TimeSpecListener(TimePanel timePanel) {
    		timePanel.timeTypeListener = this;
    	}
        public void actionPerformed(ActionEvent e) { }
    };
    
    /**
     * Builds a 5x5 convolution from the fixed kernel and makes it the only effect painted over the
     * locked layer.
     */
    private void setLockedLook(LockableUI ui) {
        float[] buttonMatrix = new float[] {
          -0.1f, -0.3f, -0.5f, -0.3f, 0.1f,
          -0.3f, -0.5f, -0.7f, -0.5f, 0.3f,
          -0.5f, -0.7f,  1.0f,  0.7f, 0.5f,
          -0.3f,  0.5f,  0.7f,  0.5f, 0.3f,
          -0.1f,  0.3f,  0.5f,  0.3f, 0.0f   
        };
        // EDGE_NO_OP copies the border pixels where the 5x5 kernel does not fit without change,
        // and null means no rendering hints.
        BufferedImageOp op = new ConvolveOp(
            new Kernel(5, 5, buttonMatrix), 
            ConvolveOp.EDGE_NO_OP, null);

        BufferedImageOpEffect e = new BufferedImageOpEffect(op);
        ui.setLockedEffects(new LayerEffect[] { e } );        
        
    }

    // -----------------------------------------------------------------
    // Action effected when the generate button is pushed.
    // -----------------------------------------------------------------
    private ObservationIterator<ObservationIteratorState> iterator = new ObservationIterator<ObservationIteratorState>();
    private EvlaScriptBuilder builder = new EvlaScriptBuilder();
    private SchedulingBlockSubmissionValidator validator = new SchedulingBlockSubmissionValidator();
    /**
     * Runs one generation: it configures the shared objects, runs the work on a worker thread
     * while a modal dialog blocks this event-thread call, then reports the result.
     */
    private void generateOutput() {
    	// A null block means nothing has been loaded, so only an error dialog is shown and no work
    	// starts.
    	if (scriptParams.schedBlock != null) {
        	// The listener chain must be in place before the worker starts iterating.
        	prepareForScriptGeneration();
        	// Written by the worker and read by reportResults once the dialog closes; an empty
        	// buffer means the iteration and the file writing raised no problem.
        	final StringBuilder exMsg = new StringBuilder();
        	// A fresh state for each run holds the begin and end times that reportResults turns
        	// into the elapsed time.
        	final ObservationIteratorState iterState = new ObservationIteratorState();
            // -------------------------------------------------------------
            // Put up a "busy" dialog while the actual work goes on in a worker
            // thread.
            // -------------------------------------------------------------
            final JProgressBar progBar = new JProgressBar();
            progBar.setIndeterminate(true);
            // Modal, so setVisible(true) below does not return until the worker hides the dialog.
            final JDialog progDialog = new JDialog(pgmFrame, "Generating Script...", true);
            // Without this the user could close the dialog early, which would return control to
            // reportResults while the worker is still running.
            progDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            progDialog.add(progBar);
            progDialog.setSize(250, 30);
            progDialog.setLocationRelativeTo(pgmFrame);
            // Any exception other than ScheduleIteratorException ends this thread uncaught, but
            // the finally block still hides the dialog, so the event thread is always released.
            Thread t = new Thread(new Runnable() {
            	public void run() {
               		try { 
               			iterator.go(scriptParams.schedBlock, iterState);
               			// Runs only after iteration completes, so the state passed in already
               			// holds the iteration times.
               			builder.insertCreationDuration(iterState);
               			// A false result copies each file problem into exMsg, which makes
               			// reportResults treat the run as failed.
               			if (!builder.writeFiles()) {
							exMsg.append("Problem(s) writing files:").append(StringUtil.EOL);
							for (Map.Entry<String, Exception> problem : builder.getFileWritingProblems().entrySet())
								exMsg.append(problem.getKey()).append(" - ").append(problem.getValue()).append(StringUtil.EOL);
               			}
						
	            	} catch (ScheduleIteratorException ex) {
	            		// A failed iteration skips both the duration step and the file writing.
	            		exMsg.append("Problem during iteration: " + ex.getMessage());
	            		ex.printStackTrace(System.err);
	            	} finally {
	            		// Hiding the dialog releases the blocked setVisible(true) call on the event
	            		// thread. It is done on the event thread, so it runs only after the dialog
	            		// has been shown.
	            		SwingUtilities.invokeLater(new Runnable() {
	            			public void run() {
	            				progDialog.setVisible(false);
	            			}
	            		});
	            	}
	            }
            });
            t.start(); 
            progDialog.setVisible(true); //this will not return until the progDialog is hidden

            // Reached only after the worker has hidden the dialog, so exMsg and iterState are
            // complete by this point.
            reportResults(exMsg, iterState);
            
        } else {
            JOptionPane.showMessageDialog(pgmFrame, "No scheduling block found.  Check the Database ID and SB Name.",
                "No SB", JOptionPane.ERROR_MESSAGE); 
        }
    }
    
    /**
     * Rebuilds the listener chain and the builder settings from the current params before each
     * run.
     */
    private void prepareForScriptGeneration() {
    	ScriptParams sp = scriptParams; //for convenience
    	// Because the iterator is reused, skipping this would leave the previous run's listeners
    	// attached, and every run would then feed them again.
    	iterator.removeAllListeners();
		iterator.setInitialTelescopePointingPosition(sp.telescopeAzimuth, sp.telescopeElevation);
		// Duration mode passes a null start; the LST and UTC modes both pass the date taken from
		// timeLst.
		iterator.setIterationStart(sp.timeType == ScriptParams.TIME_TYPE_DUR ? null : sp.timeLst.toDate());
		// The program name, the version and the include directory each come from a system property
		// with a fallback default; the output path is the absolute form of the chosen directory.
		builder.configure(null, userProvider, System.getProperty("program.name", "m2s"),
				System.getProperty("program.version", "developer"),
				System.getProperty("script.includeFileDirectory", "/home/mchost/evla/include/test/"),
				sp.outputDirectory.getAbsolutePath());
		builder.setBlbpStatusProvider(blbpTableModel.getBlbpStatusProvider());
		builder.setSchedBlockCaching(true);
		builder.setWriteFiles(false);
		// With validation on, the chain is iterator to validator to builder; with it off, the
		// builder listens to the iterator directly.
		if (sp.performValidation) {
			// The validator is reused too, so its old builder link is removed before the new one
			// is added.
			validator.removeAllListeners();
			validator.addListener(builder);
			iterator.addListener(validator);
		} else
			iterator.addListener(builder);
    }
    
    /**
     * Judges the run and shows one dialog: a numbered error list on failure, or the block id, the
     * directory and the duration on success.
     */
    private void reportResults(StringBuilder iterExMsg, ObservationIteratorState iterState) {
		boolean success = iterExMsg.length() == 0;
		final StringBuilder errMsg = new StringBuilder();
		// With validation off, an empty list stands in, so validation can never cause a failure in
		// that mode.
		List<ValidationFailure> validationFailures = scriptParams.performValidation ? validator.getValidationFailures() : new ArrayList<ValidationFailure>();
		// Success requires an empty iteration message, no validation failures and no file-writing
		// problems.
		if (success)
			success = validationFailures.isEmpty() && builder.getFileWritingProblems().isEmpty();
		if (!success) {
			// One counter numbers validation failures first and file problems after them, so 2
			// failures and 1 file problem appear as 1., 2. and 3.
			int i = 0;
			if (iterExMsg.length() > 0)
				errMsg.append(iterExMsg).append(StringUtil.EOL).append(StringUtil.EOL);
			for (ValidationFailure f : validationFailures)
				errMsg.append(++i).append(". ").append(f.getSeverity()).append(" - ").append(f.getDisplayMessage())
				.append(StringUtil.EOL).append(StringUtil.EOL);
			for (Map.Entry<String, Exception> e : builder.getFileWritingProblems().entrySet())
				errMsg.append(++i).append(". ").append(e.getKey()).append(" - ").append(e.getValue())
				.append(StringUtil.EOL).append(StringUtil.EOL);
			errMsgPanel.set(errMsg);
			JOptionPane.showMessageDialog(pgmFrame, errMsgPanel, "Output Error", JOptionPane.ERROR_MESSAGE);
		} else {
			// The approximate creation time is the span between the iteration begin and end times
			// held in the state.
			TimeInterval t = new TimeInterval(iterState.getIterationBeginTime(), iterState.getIterationEndTime());
			StringBuilder msg = new StringBuilder("Successfully wrote files for SB ID ");
			msg.append(scriptParams.schedBlock.getId()).append(StringUtil.EOL);
			msg.append("to directory ").append(scriptParams.outputDirectory).append(StringUtil.EOL).append(StringUtil.EOL);
			msg.append("(Approx time to create script: ");
			msg.append(t.getDuration().toStringHms(0, 0)).append(')');
			JOptionPane.showMessageDialog(pgmFrame, msg, "Successful Generation",
					JOptionPane.INFORMATION_MESSAGE);
		}
    }

    /**
     * Runs when the window is closing; a DAO is present only if a database has been selected.
     */
    private void onExit() {
    	HibernateSchedulingBlockDao dao = dbSelector.getDao();
    	if (dao != null)
			try { 
				System.out.println("Closing database session...");
				dbSelector.getDao().closeSession();
			} catch (RepositoryException ex) {
				// A failure to close the session is rethrown unchecked, so the final timestamp
				// line is skipped.
				throw new RuntimeException(ex);
			}
        System.out.println("Done.  " + new Date());
    }

    public static void main(String[] args) {
        // Set before any component is built, so default-timezone conversions, including the Date
        // printed by onExit, use UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ScriptMaker2 program = new ScriptMaker2();
        // Because ScriptMaker2 is a Runnable, run() and all of its Swing construction happen on
        // the event dispatch thread.
        SwingUtilities.invokeLater(program);
    }
}
