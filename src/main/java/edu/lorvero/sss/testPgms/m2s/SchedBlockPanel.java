/*
 * Displays one scheduling block chosen by its database id, with an editable id field in a grid
 * beside read-only fields for project, array configuration, name, scheduling type and status.
 * Pressing Enter in the id field, leaving it, or calling setSchedBlockId runs updateSchedBlock.
 * That method looks the id up through daoProvider's DAO, stores the result in the shared
 * client.schedBlock, fills the fields and passes the new and previous blocks to
 * sbSelectionListener. An unknown id resets the fields to "---" without notifying the listener. A
 * lookup error is reported in a dialog, and then the fields are cleared.
 */
package edu.lorvero.sss.testPgms.m2s;

import edu.lorvero.sss.model.project.SchedulingBlock;
import edu.lorvero.sss.model.project.SchedulingType;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;
import edu.lorvero.sss.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SchedBlockPanel extends JPanel {
	private static final long serialVersionUID = -1;
	private ScriptParams client;
	private DatabaseSelector daoProvider;
	private SchedBlockSelectionListener sbSelectionListener;

	private JFormattedTextField sbIdInput;
	private JTextField project;
	private JTextField arrayCfg;
	private JTextField sbName;
	private JTextField schedType;
	private JTextField execStatus;

	SchedBlockPanel(ScriptParams sp, DatabaseSelector dbs,
			SchedBlockSelectionListener sbSelListener) {
		client = sp;
		daoProvider = dbs;
		sbSelectionListener = sbSelListener;
		initPanel();
	}

	/**
	 * Setting the value in code fires no Enter or focus event, so the lookup is started here
	 * directly.
	 */
	void setSchedBlockId(long sbId) {
		sbIdInput.setValue(sbId);
		updateSchedBlock();
	}

	private void initPanel() {
		initComponents();
		layoutComponents();
		connectComponents();
		setVisible(true);
	}

	private void initComponents() {

		// ID
		NumberFormat intFormat = NumberFormat.getIntegerInstance();
		// With grouping off, an id like 123456 is shown and parsed as plain digits rather than
		// 123,456.
		intFormat.setGroupingUsed(false);

		sbIdInput = new JFormattedTextField(intFormat);
		sbIdInput.setColumns(10);
		// Starting with a Long keeps getValue a Long, which the cast in updateSchedBlock relies
		// on.
		sbIdInput.setValue(0L);
		sbIdInput.setHorizontalAlignment(JTextField.RIGHT);

		project = new JTextField();
		arrayCfg = new JTextField();
		sbName = new JTextField();
		schedType = new JTextField();
		execStatus = new JTextField();

		// Make the text fields appear read-only and inactive
		project.setEditable(false);
		arrayCfg.setEditable(false);
		sbName.setEditable(false);
		schedType.setEditable(false);
		execStatus.setEditable(false);
		project.setFocusable(false);
		arrayCfg.setFocusable(false);
		sbName.setFocusable(false);
		schedType.setFocusable(false);
		execStatus.setFocusable(false);

		// Generous size for Project or SB Name:
		project.setColumns(10);
		arrayCfg.setColumns(2);
		sbName.setColumns(14);
		schedType.setColumns(6);
		execStatus.setColumns(16);

		clearFields();
	}

	private void layoutComponents() {
		project.setHorizontalAlignment(JTextField.CENTER);
		arrayCfg.setHorizontalAlignment(JTextField.CENTER);
		sbName.setHorizontalAlignment(JTextField.CENTER);
		schedType.setHorizontalAlignment(JTextField.CENTER);
		execStatus.setHorizontalAlignment(JTextField.CENTER);

		Component[] headers = new Component[] { new JLabel(" Database ID "),
				new JLabel(" Project "), new JLabel(" Array Cfg "),
				new JLabel(" SB Name "), new JLabel(" Sched Type "),
				new JLabel(" Status "), Box.createHorizontalGlue() };

		Component[] data = new Component[] { sbIdInput, project, arrayCfg,
				sbName, schedType, execStatus, Box.createHorizontalGlue() };

		// Row 0 holds the headers and row 1 the matching fields, so each header sits above its
		// field. The trailing glue in both rows takes up spare width.
		Component[][] components = { headers, data };
		groupLayout(this, components);
	}

	private void groupLayout(Container container, Component[][] components) {
		GroupLayout layout;
		GroupLayout.SequentialGroup hGrp, vGrp;
		GroupLayout.ParallelGroup colGroup, rowGroup;
		int c, r, rowCount, colCount;

		layout = new GroupLayout(container);
		container.setLayout(layout);

		layout.setAutoCreateGaps(true);

		rowCount = components.length;
		// The column count comes from row 0, so components must have at least one row and no row
		// may be shorter than row 0. Each cell joins one column group, centred horizontally, and
		// one row group, aligned on the baseline, because GroupLayout needs every component placed
		// in both dimensions.
		colCount = components[0].length;

		hGrp = layout.createSequentialGroup();

		for (c = 0; c < colCount; c++) {
			colGroup = layout.createParallelGroup(GroupLayout.Alignment.CENTER);
			for (r = 0; r < rowCount; r++) {
				colGroup.addComponent(components[r][c]);
			}
			hGrp.addGroup(colGroup);
		}

		layout.setHorizontalGroup(hGrp);

		vGrp = layout.createSequentialGroup();

		for (r = 0; r < rowCount; r++) {
			rowGroup = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
			for (c = 0; c < colCount; c++) {
				rowGroup.addComponent(components[r][c]);
			}
			vGrp.addGroup(rowGroup);
		}

		layout.setVerticalGroup(vGrp);
	}

	private void connectComponents() {
		SbIdListener listener = new SbIdListener();
		sbIdInput.addActionListener(listener);
		sbIdInput.addFocusListener(listener);
	}

	private class SbIdListener implements ActionListener, FocusListener {
		public void focusGained(FocusEvent e) {
			// Deferring selectAll to a later event lets it apply after the field finishes its own
			// focus handling, so the whole id ends up selected for overtyping.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					sbIdInput.selectAll();
				}
			});
		}

		public void focusLost(FocusEvent e) {
			sbIdInput.select(0, 0);
			updateSchedBlock();
		}

		public void actionPerformed(ActionEvent e) {
			// Re-setting the value rewrites the text from it, so edits the formatter did not
			// accept are dropped and the display matches the id that is looked up.
			sbIdInput.setValue(sbIdInput.getValue());
			sbIdInput.setCaretPosition(sbIdInput.getText().length());
			updateSchedBlock();
		}
	}

	private void clearFields() {
		String empty = "---";
		project.setText(empty);
		arrayCfg.setText(empty);
		sbName.setText(empty);
		schedType.setText(empty);
		execStatus.setText(empty);
	}

	private void updateSchedBlock() {
		long sbId = ((Long) sbIdInput.getValue()).longValue();
		SchedulingBlock sbOld = client.schedBlock;
		try {
			// If getDao or findById throws, client.schedBlock keeps its old block; a failure later
			// in this block leaves the new one in place. A null result leaves client.schedBlock
			// null and clears the fields.
			client.schedBlock = daoProvider.getDao().findById(sbId);
			if (client.schedBlock != null) {
				project.setText(client.schedBlock.getProjectName());
				// Only the first acceptable array configuration is shown.
				final List<TelescopeConfiguration> arrayCfgs = client.schedBlock.getProgramBlock()
						.getAcceptableConfigurations();
				// An empty configuration list shows "none".
				final String cfgText = (arrayCfgs.size() > 0) ? arrayCfgs.get(0)
						.getHistoricalCode() : "none";
				arrayCfg.setText(cfgText);
				sbName.setText(client.schedBlock.getName());
				schedType.setText(client.schedBlock.getType().toString());
				execStatus.setText(client.schedBlock.getSchedulingStatus().toString());

				if (client.schedBlock.getType().equals(SchedulingType.FIXED_DATE)) {
					schedType.setForeground(Color.red);
				} else {
					// Copies the normal text colour from another field, so a block shown after a
					// fixed-date one is no longer red.
					schedType.setForeground(sbName.getForeground());
				}
				sbSelectionListener.schedBlockSelected(client.schedBlock, sbOld);
			} else { // (sb == null)
				clearFields();
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			final StringBuilder errMsg = new StringBuilder(
					"Message from database access code:");
			errMsg.append(StringUtil.EOL);
			errMsg.append(ex.getMessage()).append(StringUtil.EOL);
			final MessagePanel errObj = new MessagePanel();

			// Walks the cause chain to its deepest exception. For a wrapper around a driver error,
			// both messages are shown, the wrapper's first; an exception with no cause adds no
			// root-cause section.
			Throwable cause = ex;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			if (cause != ex) {
				errMsg.append(StringUtil.EOL).append("Root cause:")
						.append(StringUtil.EOL);
				errMsg.append(cause.getMessage()).append(StringUtil.EOL);
			}
			errObj.set(errMsg);

			JOptionPane.showMessageDialog(this, errObj, "Database Problem",
					JOptionPane.ERROR_MESSAGE);

			clearFields();
		}
	}
}
