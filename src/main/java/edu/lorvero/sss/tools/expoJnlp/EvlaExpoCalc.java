/*
 * Builds and shows the exposure calculator window on the Swing event thread: main schedules run,
 * and run stacks an input panel, a message panel and a Save button top to bottom, with the input
 * panel's messages sent to the message panel. Control-D and Control-S on the content pane trigger
 * a debug toggle and a screenshot action. The inner DebugToggler uses the frame and contentPane
 * fields that run sets, so run must finish before either key can act.
 */
package edu.lorvero.sss.tools.expoJnlp;

import edu.lorvero.sss.model.resource.evla.EvlaExposureCalculator;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class EvlaExpoCalc implements Runnable {
	private static final Color NRAO_BLUE = new Color(0x0f3658);
	private static final Color NRAO_RED = new Color(0x661a03);

	private JFrame frame;
	private JPanel contentPane;

	public void run() {
		frame = new JFrame("VLA Exposure Calculator");
		// Closing this window ends the whole JVM, not just the window.
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		
		//
		// Create the Swing platform.
		//
		contentPane = new JPanel();
		// PAGE_AXIS places children top to bottom in the order they are added, so the add calls
		// below fix the on-screen order.
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		frame.setContentPane(contentPane);

		frame.setJMenuBar(new MenuBar());
		InputPanel inputPanel = new InputPanel();
		MessagePanel msgPanel = new MessagePanel();

		// The toggler keeps the calculator held by the input panel and reads its debug values only
		// when turned on, so it shows values as of that key press.
		DebugToggler debugToggler = new DebugToggler(inputPanel.calculator);
		ScreenCaptureAction camera = new ScreenCaptureAction(frame);

		inputPanel.addListener(msgPanel);

		// These bindings fire while focus is anywhere inside the content pane; the strings "debug"
		// and "save" must match the action map keys below.
		contentPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
		        KeyStroke.getKeyStroke("control D"), "debug");
		contentPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
		        KeyStroke.getKeyStroke("control S"), "save");

		contentPane.getActionMap().put("debug", debugToggler);
		contentPane.getActionMap().put("save", camera);

		// Set up the tooltips on the inputPanel.
		Properties toolTips = new Properties();
		// The resource is looked up beside this class; if it is absent the stream is null, load
		// fails, and the catch lets the program run without tooltips.
		try (InputStream toolTipStream = getClass().getResourceAsStream("inputPanelFlyover.txt")) {
			toolTips.load(toolTipStream);
			inputPanel.setToolTips(toolTips);
		} catch (Exception ex) {
			System.err.println("Could not load 'inputPanelFlyover.txt', which is the source"
					+ " of fly-over help.  Proceeding with program anyway.");
		}

		// Build up the main panel.
		JButton snapshotButton = new JButton(camera);
		// An X alignment of 0.5 centers the button within the vertical box layout.
		snapshotButton.setAlignmentX(0.5f);

		contentPane.add(Box.createVerticalStrut(3));
		contentPane.add(inputPanel);
		contentPane.add(Box.createVerticalStrut(3));
		contentPane.add(msgPanel);
		contentPane.add(Box.createVerticalStrut(3));
		contentPane.add(snapshotButton);
		contentPane.add(Box.createVerticalStrut(5));

		// Add some nice borders and color.
		inputPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED,
		        NRAO_RED.brighter(), NRAO_RED.brighter().brighter(), NRAO_RED, NRAO_RED.brighter()));

		TitledBorder msgTitleBorder = new TitledBorder("Messages");
		msgTitleBorder.setTitleColor(NRAO_BLUE);
		Border msgBorder = BorderFactory.createCompoundBorder(msgTitleBorder, BorderFactory
		        .createEmptyBorder(0, 5, 0, 5));
		msgPanel.setBorder(msgBorder);

		Color bg = Color.white;

		msgPanel.setBackground(bg);
		contentPane.setBackground(bg);		

		// Finalize...
		frame.setLocation(300, 50);
		// Pack sizes the frame to its contents before resizing by the user is turned off.
		frame.pack();
		frame.setResizable(false);
      frame.setVisible(true);
	}

	private class DebugToggler extends AbstractAction {
		private static final long serialVersionUID = -1L;
		private EvlaExposureCalculator calculator;
		/**
		 * True while debugPanel is in the content pane; each action flips it.
		 */
		private boolean showingDebugValues;
		private JPanel debugPanel;

		DebugToggler(EvlaExposureCalculator calculator) {
			this.calculator = calculator;
			showingDebugValues = false;
			debugPanel = new JPanel();
		}

		public void actionPerformed(ActionEvent e) {
			if (showingDebugValues) {
				// Clearing the labels means the next show rebuilds them from fresh values instead
				// of adding to the old ones.
				debugPanel.removeAll();
				contentPane.remove(debugPanel);
				showingDebugValues = false;
			} else {
				showDebugInfo();				
				showingDebugValues = true;
			}

			// Because the frame is not resizable, this is what grows or shrinks it to fit after
			// the debug panel is added or removed.
			frame.setSize(frame.getPreferredSize());
		}

		private void showDebugInfo() {
			// Zero rows with two columns gives one row per entry, holding a right-aligned key
			// label and its value.
			debugPanel.setLayout(new GridLayout(0, 2));
			for (Map.Entry<String, Object> debugEntry : calculator.getDebugInformation().entrySet()) {
				JLabel key = new JLabel(debugEntry.getKey() + " : ");
				key.setHorizontalAlignment(SwingConstants.TRAILING);
				debugPanel.add(key);
				debugPanel.add(new JLabel(debugEntry.getValue().toString()));
			}
			
			contentPane.add(debugPanel);
		}
	}
	
	public static void main(String[] args) {
		EvlaExpoCalc program = new EvlaExpoCalc();
		// The window is built on the event dispatch thread, as Swing requires, rather than on the
		// main thread.
		SwingUtilities.invokeLater(program);
	}
}
