/*
 * Lets the user enter the initial telescope azimuth and elevation as whole degrees and writes
 * accepted values into the shared ScriptParams angles. Both fields start from the params' degree
 * values. One listener serves both fields and handles Enter and focus loss. It range-checks the
 * number and either stores it or puts the stored value back into the field.
 */
package edu.lorvero.sss.testPgms.m2s;

import edu.lorvero.sss.measure.ArcUnits;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TelescopePointingPanel extends JPanel {

    private static final long serialVersionUID = -1L;
    /**
     * Integer-only format with grouping turned off, so the fields show plain digits such as 180
     * without separators.
     */
    private static final NumberFormat INTEGER_FORMATTER;

	static {
		INTEGER_FORMATTER = NumberFormat.getIntegerInstance();
		INTEGER_FORMATTER.setGroupingUsed(false);
	}

	private ScriptParams client;
	
	// -------------------------------------------------------------------------
	// Components.
	// -------------------------------------------------------------------------
	private JFormattedTextField azimuthInput;	
	private JFormattedTextField elevationInput;
	
	
	TelescopePointingPanel(ScriptParams sp) {
		this.client = sp;
		initPanel();
	}
		
	/**
	 * The components must exist before they are laid out and before listeners are attached, which
	 * fixes this call order.
	 */
	private void initPanel() {
		initComponents();
		layoutComponents();
		connectComponents();
		setVisible(true);
	}
	
	private void initComponents() {
		// -----------------------------------------------------------------
		// construct components.
		// -----------------------------------------------------------------
		azimuthInput   = new JFormattedTextField(INTEGER_FORMATTER);
		elevationInput = new JFormattedTextField(INTEGER_FORMATTER);
		azimuthInput.setColumns(5);
		elevationInput.setColumns(5);
		azimuthInput.setHorizontalAlignment(JFormattedTextField.RIGHT);
		elevationInput.setHorizontalAlignment(JFormattedTextField.RIGHT);
		azimuthInput.setMaximumSize(azimuthInput.getPreferredSize());
		elevationInput.setMaximumSize(elevationInput.getPreferredSize());
		// -----------------------------------------------------------------
		// Initialize component contents.
		// -----------------------------------------------------------------
		azimuthInput.setValue(client.telescopeAzimuth.toUnits(ArcUnits.DEGREE).intValue());
		elevationInput.setValue(client.telescopeElevation.toUnits(ArcUnits.DEGREE).intValue());
	}
	
	private void layoutComponents() {
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		add(new JLabel("   Azimuth "));
		add(azimuthInput);
		add(new JLabel("   Elevation "));
		add(elevationInput);
		add(Box.createHorizontalGlue());
	}

	/**
	 * One listener instance serves both fields and tells them apart by comparing the event source
	 * with azimuthInput.
	 */
	private void connectComponents() {
		InputListener il = new InputListener();
		azimuthInput.addActionListener(il);
		azimuthInput.addFocusListener(il);
		elevationInput.addActionListener(il);
		elevationInput.addFocusListener(il);
	}

	private class InputListener implements ActionListener, FocusListener {	
		/**
		 * The select-all is deferred with invokeLater, so it runs after the current focus event
		 * has been processed.
		 */
		public void focusGained(FocusEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					((JFormattedTextField) e.getSource()).selectAll();
				}
			});
		}
		
		public void focusLost(FocusEvent e) {
			JFormattedTextField jftf = (JFormattedTextField) e.getSource();
			jftf.select(0, 0);
			// commitEdit throws on text the formatter cannot parse; the catch then leaves the
			// params at their previous value.
			try {
				jftf.commitEdit(); //commit typed text before reading the value
				int degrees = ((Number) jftf.getValue()).intValue();
				if (jftf == azimuthInput)
					setAzimuth(degrees);
				else
					setElevation(degrees);
			} catch (Exception ex) {/* do nothing here! keep previous value */}
		}

		/**
		 * Enter reads the field's current value and applies the same range check as focus loss.
		 */
		public void actionPerformed(ActionEvent e) {
			JFormattedTextField jftf = (JFormattedTextField) e.getSource();
			int degrees = ((Number) jftf.getValue()).intValue();
			if (jftf == azimuthInput)
				setAzimuth(degrees);
			else
				setElevation(degrees);
		}
		
		private void setAzimuth(int degrees) {
			// The accepted range is -85 to 445 inclusive; for example, 450 is rejected, and with
			// the default params the field reverts to 180.
			if (degrees >= -85 && degrees <= 445)
				client.telescopeAzimuth.setValue(new BigDecimal(degrees));
			else {
				azimuthInput.setValue(client.telescopeAzimuth.getValue().intValue());
				azimuthInput.repaint();
			}
		}

		private void setElevation(int degrees) {			
			// The accepted range is 8 to 125 inclusive; for example, 5 is rejected, and with the
			// default params the field reverts to 45.
			if (degrees >= 8 && degrees <= 125)
				client.telescopeElevation.setValue(new BigDecimal(degrees));
			else
				elevationInput.setValue(client.telescopeElevation.getValue().intValue());
		}
	}

}
