/*
 * Swing panel that lets the user pick how a time is given (the first button, LST or UTC) and edit
 * LST time and day or UTC time and date, storing the results in the shared ScriptParams object.
 * The chosen type code lives in client.timeType, the sidereal value in client.timeLst, and the UTC
 * value in a private UTC Calendar. Each user edit changes one of the two time values, derives the
 * other from it, and then rewrites every input field from those values. Selecting a scheduling
 * block resets both values to the current time or to the block's fixed start time.
 */
package edu.lorvero.sss.testPgms.m2s;

import edu.lorvero.sss.measure.TimeOfDay;
import edu.lorvero.sss.model.project.SchedulingBlock;
import edu.lorvero.sss.model.project.SchedulingType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

class TimePanel extends JPanel implements SchedBlockSelectionListener {
	private static final long serialVersionUID = -1L;

	/**
	 * Shared parameter object; this panel reads and writes its timeType and timeLst fields
	 * directly.
	 */
	private ScriptParams client;

	// external call back to notify of changes in the time type
	ActionListener timeTypeListener;

	// components
	private ButtonGroup     timeTypeButtons;
	private JRadioButton    durButton;
	private JRadioButton    lstButton;
	private JRadioButton    utcButton;
	private JTextField          lstTimeInput;
	private JFormattedTextField lstDayInput;
	private JTextField          utcTimeInput;
	private JFormattedTextField utcDayInput;
	private JFormattedTextField utcMonthInput;
	private JFormattedTextField utcYearInput;
	private JLabel          lstTimeLabel;
	private JLabel          lstDayLabel;
	private JLabel          utcTimeLabel;
	private JLabel          utcDayLabel;
	private JLabel          utcMonthLabel;
	private JLabel          utcYearLabel;

	/**
	 * Components must exist before updateDisplay reads their selection state and writes their
	 * values, so the order of these two calls matters.
	 */
	TimePanel(ScriptParams sp) {
		client = sp;
		initPanel();
		updateDisplay();
	}

	// layout
	private void initPanel() {
		initComponents();
		layoutComponents();
		connectComponents();

		setVisible(true);
	}

	private void initComponents() {
		initLabels();
		initTimeTypeButtons();

		// Grouping is turned off so that a year such as 2024 shows as "2024" rather than "2,024",
		// which would also be harder to type back in.
		NumberFormat intFormat = NumberFormat.getIntegerInstance();
		intFormat.setGroupingUsed(false);

		lstTimeInput = new JTextField();
		lstDayInput = new JFormattedTextField(intFormat);

		utcTimeInput = new JTextField();
		utcDayInput = new JFormattedTextField(intFormat);
		utcMonthInput = new JFormattedTextField(intFormat);
		utcYearInput = new JFormattedTextField(intFormat);

		lstTimeInput.setColumns(8);
		lstDayInput.setColumns(5);

		utcTimeInput.setColumns(8);
		utcDayInput.setColumns(2);
		utcMonthInput.setColumns(2);
		utcYearInput.setColumns(4);

		// Capping the maximum size at the preferred size stops BoxLayout from stretching the
		// fields across the panel's free width.
		lstTimeInput.setMaximumSize(lstTimeInput.getPreferredSize());
		lstDayInput.setMaximumSize(lstDayInput.getPreferredSize());

		utcTimeInput.setMaximumSize(utcTimeInput.getPreferredSize());
		utcDayInput.setMaximumSize(utcDayInput.getPreferredSize());
		utcMonthInput.setMaximumSize(utcMonthInput.getPreferredSize());
		utcYearInput.setMaximumSize(utcYearInput.getPreferredSize());

		lstDayInput.setHorizontalAlignment(SwingConstants.RIGHT);
		utcDayInput.setHorizontalAlignment(SwingConstants.RIGHT);
		utcMonthInput.setHorizontalAlignment(SwingConstants.RIGHT);
		utcYearInput.setHorizontalAlignment(SwingConstants.RIGHT);
	}

	private void initLabels() {
		lstTimeLabel = new JLabel("HH:MM:SS ");
		lstDayLabel = new JLabel("   VLA Day ");
		utcTimeLabel = new JLabel("HH:MM:SS ");
		utcDayLabel = new JLabel("   Day ");
		utcMonthLabel = new JLabel("   Month ");
		utcYearLabel = new JLabel("   Year ");
	}

	// time types: 0 = duration, 1 = LST, 2 = UTC
	private void initTimeTypeButtons() {
		// The initial selection comes from client.timeType, so exactly one button starts selected
		// only when that value is 0, 1 or 2.
		durButton = new JRadioButton("array.time", client.timeType == 0);
		lstButton = new JRadioButton("LST   ", client.timeType == 1);
		utcButton = new JRadioButton("UTC   ", client.timeType == 2);

		durButton.setActionCommand(Integer.toString(0));
		lstButton.setActionCommand(Integer.toString(1));
		utcButton.setActionCommand(Integer.toString(2));

		timeTypeButtons = new ButtonGroup();
		timeTypeButtons.add(durButton);
		timeTypeButtons.add(lstButton);
		timeTypeButtons.add(utcButton);
	}

	private void layoutComponents() {
		// Buttons are stacked in the left column and the matching input rows in the right column,
		// in the same order, so each row lines up with its button.
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.PAGE_AXIS));
		leftPanel.add(durButton);
		leftPanel.add(lstButton);
		leftPanel.add(utcButton);
		add(leftPanel);

		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.PAGE_AXIS));
		rightPanel.add(makeDurationPanel());
		rightPanel.add(makeLstPanel());
		rightPanel.add(makeUtcPanel());
		add(rightPanel);

		add(Box.createHorizontalGlue());
	}

	private JPanel makeDurationPanel() {
		// Holds only a blank label, so this row keeps the same height slot as its button without
		// offering any inputs.
		JPanel panel = new JPanel();

		panel.add(new JLabel("  "));

		return panel;
	}

	private JPanel makeLstPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));

		panel.add(lstTimeLabel);
		panel.add(lstTimeInput);
		panel.add(lstDayLabel);
		panel.add(lstDayInput);
		panel.add(Box.createHorizontalGlue());

		return panel;
	}

	private JPanel makeUtcPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));

		panel.add(utcTimeLabel);
		panel.add(utcTimeInput);
		panel.add(utcDayLabel);
		panel.add(utcDayInput);
		panel.add(utcMonthLabel);
		panel.add(utcMonthInput);
		panel.add(utcYearLabel);
		panel.add(utcYearInput);
		panel.add(Box.createHorizontalGlue());

		return panel;
	}

	// input interaction behavior
	private void connectComponents() {
		// One shared listener serves all three buttons, because it reads the group's selection
		// rather than the event.
		TimeTypeListener ttl = new TimeTypeListener();
		durButton.addActionListener(ttl);
		lstButton.addActionListener(ttl);
		utcButton.addActionListener(ttl);

		// Each field gets the same listener for both Enter (action) and losing focus, so an edit
		// is applied whichever way the user leaves it.
		ValueListener vl = new ValueListener();
		lstTimeInput.addActionListener(vl);
		lstDayInput.addActionListener(vl);
		utcTimeInput.addActionListener(vl);
		utcDayInput.addActionListener(vl);
		utcMonthInput.addActionListener(vl);
		utcYearInput.addActionListener(vl);

		lstTimeInput.addFocusListener(vl);
		lstDayInput.addFocusListener(vl);
		utcTimeInput.addFocusListener(vl);
		utcDayInput.addFocusListener(vl);
		utcMonthInput.addFocusListener(vl);
		utcYearInput.addFocusListener(vl);
	}

	// the utcCal must use the UTC time zone to avoid daylight savings time
	// changes
	private static TimeZone TZ_UTC = TimeZone.getTimeZone("UTC");
	/**
	 * Working store for the UTC value; the UTC fields are read from it, and the update helpers
	 * below change it field by field or replace it from the sidereal value.
	 */
	private Calendar utcCal = Calendar.getInstance(TimePanel.TZ_UTC);

	/**
	 * Refreshes the enabled state first and then the displayed values; neither step reads what the
	 * other writes.
	 */
	private void updateDisplay() {
		updateTimeType();
		updateInputValues();
	}

	/**
	 * updateTimeType selects the active time type and calls the external time
	 * type listener.
	 */
	private void updateTimeType() {
		// set time state according to user's button selection
		if (durButton.isSelected()) {
			// If no button is selected, none of these branches runs and client.timeType keeps its
			// previous value.
			client.timeType = 0;
		}
		else if (lstButton.isSelected()) {
			client.timeType = 1;
		}
		else if (utcButton.isSelected()) {
			client.timeType = 2;
		}

		// synchronize ui state
		boolean isLst = (client.timeType == 1 ? true : false);
		boolean isUtc = (client.timeType == 2 ? true : false);

		lstTimeLabel.setEnabled(isLst);
		lstTimeInput.setEnabled(isLst);
		lstDayLabel.setEnabled(isLst);
		lstDayInput.setEnabled(isLst);
		utcTimeLabel.setEnabled(isUtc);
		utcTimeInput.setEnabled(isUtc);
		utcDayLabel.setEnabled(isUtc);
		utcDayInput.setEnabled(isUtc);
		utcMonthLabel.setEnabled(isUtc);
		utcMonthInput.setEnabled(isUtc);
		utcYearLabel.setEnabled(isUtc);
		utcYearInput.setEnabled(isUtc);

		// notify external parties about this
		if (timeTypeListener != null) {
			// The event id carries the type code (0, 1 or 2), so a receiver can read the new type
			// without looking at this panel.
			ActionEvent e = new ActionEvent(this, client.timeType, "New time type");
			timeTypeListener.actionPerformed(e);
		}
	}

	// lock to disconnect listeners when the UI is updated in software
	private boolean softwareInitiatedComponentUpdate = false;

	/**
	 * Update display values only. Modifies no values in the state model
	 */
	private void updateInputValues() {
		// set flag to tell listeners that the change is software initiated
		softwareInitiatedComponentUpdate = true;

		// update values in the UI
		lstTimeInput.setText(client.timeLst.toTimeOfDay().toString(0, 3));
		// The LST row shows client.timeLst split into a time of day, formatted by toString(0, 3),
		// and a separate day number.
		lstDayInput.setValue(client.timeLst.getDayNumber());

		// The UTC time of day is taken from utcCal rather than from timeLst, so both rows show
		// their own stored value.
		TimeOfDay utcTod = new TimeOfDay();
		utcTod.set(utcCal);
		utcTimeInput.setText(utcTod.toString(0, 3));

		utcDayInput.setValue(utcCal.get(Calendar.DAY_OF_MONTH));
		// Calendar months count from 0, so one is added for display; for example MONTH 0 is shown
		// as 1 (January).
		utcMonthInput.setValue(utcCal.get(Calendar.MONTH) + 1);
		utcYearInput.setValue(utcCal.get(Calendar.YEAR));

		// reset flag to ensure that the UI can receive user input
		softwareInitiatedComponentUpdate = false;
	}

	// selection listener interface

	/**
	 * When an SB is selected, the input is updated with the current time, or
	 * with the SB's fixed start time for fixed date SBs.
	 */
	@Override
	public void schedBlockSelected(SchedulingBlock sbNew, SchedulingBlock sbOld) {
		// A null block is treated as a dynamic, normal block, so deselecting behaves like choosing
		// an ordinary dynamic block.
		SchedulingType schedTypeNew = ((sbNew == null) ? SchedulingType.DYNAMIC : sbNew.getType());
		SchedulingType schedTypeOld = ((sbOld == null) ? SchedulingType.DYNAMIC : sbOld.getType());

		boolean isNormalNew = ((sbNew == null) ? true : sbNew.isNormal());
		boolean isNormalOld = ((sbOld == null) ? true : sbOld.isNormal());

		boolean isDynamic = !schedTypeNew.equals(SchedulingType.FIXED_DATE);
		// Only a fixed-date block supplies its own start time; every other type starts from the
		// current clock time.
		Date sbTime = (isDynamic ? (new Date()) : sbNew.getFixedStartTime());

		// Both time stores are set from the same instant before the fields are refreshed, so the
		// LST and UTC rows agree.
		client.timeLst.setSolarTime(sbTime);
		utcCal.setTime(sbTime);
		updateInputValues();

		// Controls are reset only when the scheduling type or the normal flag differs from the
		// previous block, so moving between two similar blocks keeps the user's chosen time type.
		if (!schedTypeNew.equals(schedTypeOld) || (isNormalNew != isNormalOld)) {

			// select the UTC time type when the SB's scheduling type or
			// normal state has changed
			utcButton.setSelected(true);
			// updateTimeType enables the UTC row for the UTC type; the enable flag set below then
			// overrides that, so a fixed-date or non-normal block leaves every time control, the
			// type buttons included, disabled.
			updateTimeType();

			boolean enable = isDynamic && isNormalNew;

			utcTimeLabel.setEnabled(enable);
			utcTimeInput.setEnabled(enable);
			utcDayLabel.setEnabled(enable);
			utcDayInput.setEnabled(enable);
			utcMonthLabel.setEnabled(enable);
			utcMonthInput.setEnabled(enable);
			utcYearLabel.setEnabled(enable);
			utcYearInput.setEnabled(enable);

			utcTimeInput.setEnabled(enable);
			utcDayInput.setEnabled(enable);
			utcMonthInput.setEnabled(enable);
			utcYearInput.setEnabled(enable);

			durButton.setEnabled(enable);
			lstButton.setEnabled(enable);
			utcButton.setEnabled(enable);

			invalidate();
		}
	}

	// listeners

	// change the active time type
	private class TimeTypeListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			updateTimeType();
		}
	}

	// change one of the input values
	private class ValueListener implements ActionListener, FocusListener {
		@Override
		public void focusGained(FocusEvent e) {
			// The source is either a plain JTextField (the time fields) or a JFormattedTextField
			// (the day, month and year fields).
			Object source = e.getSource();
			if (source instanceof JFormattedTextField) {
				// For formatted fields the select-all is queued to run after the current focus
				// event is handled, so it applies after the field's own focus handling.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						((JFormattedTextField) source).selectAll();
					}
				});
			}
			else {
				((JTextField) source).selectAll();
			}
		}

		@Override
		public void focusLost(FocusEvent e) {
			JTextField jtf = (JTextField) e.getSource();
			textFieldUpdated(jtf);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			textFieldUpdated((JTextField) e.getSource());
		}

		/**
		 * Shared path for Enter and focus loss: read the field, route the value to the helper for
		 * that field, then redisplay everything.
		 */
		private void textFieldUpdated(JTextField source) {
			// do not respond to a update that was generated in software
			if (TimePanel.this.softwareInitiatedComponentUpdate) {
				return;
			}

			// get the text field's value
			String valueText = source.getText();
			Number value = null;

			// For numeric fields, the typed text is committed through the integer formatter, and
			// the parsed Number is used instead of the raw text.
			if (source instanceof JFormattedTextField) {
				JFormattedTextField jftf = (JFormattedTextField) source;
				try {
					jftf.commitEdit();
				}
				catch (Exception ex) {}
				// if the edit can't be committed, the last valid value is kept
				value = (Number) jftf.getValue();
			}

			// classify the time field that was updated
			if (source == TimePanel.this.lstTimeInput) {
				updateLstTime(valueText);
			}
			else if (source == TimePanel.this.lstDayInput) {
				updateLstDay(value);
			}
			else if (source == TimePanel.this.utcTimeInput) {
				updateUtcTime(valueText);
			}
			else if (source == TimePanel.this.utcDayInput) {
				updateUtcDay(value);
			}
			else if (source == TimePanel.this.utcMonthInput) {
				updateUtcMonth(value);
			}
			else if (source == TimePanel.this.utcYearInput) {
				updateUtcYear(value);
			}

			// update output fields
			TimePanel.this.updateInputValues();
		}

		/**
		 * On success the LST value is replaced, and utcCal is cleared and reloaded from the LST
		 * value's Date so that the UTC row follows it.
		 */
		private void updateLstTime(String todText) {
			try {
				TimeOfDay lstTod = TimeOfDay.parse(todText);
				TimePanel.this.client.timeLst.setSiderealTime(lstTod);
				TimePanel.this.utcCal.clear();
				TimePanel.this.utcCal.setTime(TimePanel.this.client.timeLst.toDate());
			}
			catch (Exception ex) {
				// do not update on parse error
			}
		}

		/**
		 * Keeps the current sidereal time of day and changes only the day number, then recomputes
		 * utcCal from the result.
		 */
		private void updateLstDay(Number lstDay) {
			TimePanel.this.client.timeLst.setSiderealTime(lstDay.intValue(),
					TimePanel.this.client.timeLst.toTimeOfDay());
			TimePanel.this.utcCal.clear();
			TimePanel.this.utcCal.setTime(TimePanel.this.client.timeLst.toDate());
		}

		/**
		 * Only the hour, minute, second and millisecond of utcCal change; the date fields stay as
		 * they were before the sidereal value is recomputed.
		 */
		private void updateUtcTime(String todText) {
			try {
				TimeOfDay utcTod = TimeOfDay.parse(todText);
				TimePanel.this.utcCal.set(Calendar.HOUR_OF_DAY,  utcTod.getHourOfDay());
				TimePanel.this.utcCal.set(Calendar.MINUTE,       utcTod.getMinuteOfHour());
				TimePanel.this.utcCal.set(Calendar.SECOND,       utcTod.getSecondOfMinuteWhole());
				TimePanel.this.utcCal.set(Calendar.MILLISECOND,  utcTod.getMilliOfSecond().intValue());

				TimePanel.this.client.timeLst.setSolarTime(TimePanel.this.utcCal.getTime());
			}
			catch (Exception ex) {
				// do not update on parse errors
			}
		}

		private void updateUtcDay(Number day) {
			int d = day.intValue();

			// do not update with bad values
			if ((d < 1) || (d > TimePanel.this.utcCal.getActualMaximum(Calendar.DAY_OF_MONTH))) {
				return;
			}

			TimePanel.this.utcCal.set(Calendar.DAY_OF_MONTH, d);
			TimePanel.this.client.timeLst.setSolarTime(TimePanel.this.utcCal.getTime());
		}

		private void updateUtcMonth(Number month) {
			int m = month.intValue();

			// do not update with bad values
			if ((m < 1) || (m > 12)) {
				return;
			}

			// The day is first moved to 1 so that the month change cannot push the date into
			// another month, then clamped to the new month's length. Example: 31 January changed
			// to month 2 gives 1 February, then min(31, 28) = 28 February in a non-leap year.
			int d = TimePanel.this.utcCal.get(Calendar.DAY_OF_MONTH);
			TimePanel.this.utcCal.set(Calendar.DAY_OF_MONTH, 1);
			TimePanel.this.utcCal.set(Calendar.MONTH, m - 1);
			TimePanel.this.utcCal.set(Calendar.DAY_OF_MONTH,
					Math.min(d, TimePanel.this.utcCal.getActualMaximum(Calendar.DAY_OF_MONTH)));
			TimePanel.this.client.timeLst.setSolarTime(TimePanel.this.utcCal.getTime());
		}

		private void updateUtcYear(Number year) {
			int y = year.intValue();

			// do not update with bad values
			if ((y < 2000) || (y >= 2100)) {
				return;
			}

			// Same clamping as for the month: 29 February 2024 changed to 2023 becomes 1 February
			// 2023, then min(29, 28) = 28 February 2023.
			int d = TimePanel.this.utcCal.get(Calendar.DAY_OF_MONTH);
			TimePanel.this.utcCal.set(Calendar.DAY_OF_MONTH, 1);
			TimePanel.this.utcCal.set(Calendar.YEAR, y);
			TimePanel.this.utcCal.set(Calendar.DAY_OF_MONTH,
					Math.min(d, TimePanel.this.utcCal.getActualMaximum(Calendar.DAY_OF_MONTH)));
			TimePanel.this.client.timeLst.setSolarTime(TimePanel.this.utcCal.getTime());
		}
	}

}
