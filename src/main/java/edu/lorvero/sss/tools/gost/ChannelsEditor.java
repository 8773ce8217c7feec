package edu.lorvero.sss.tools.gost;

import edu.lorvero.sss.model.resource.CorrelationProductGroup;
import edu.lorvero.sss.model.resource.evla.EvlaWidarConfiguration;
import edu.lorvero.sss.model.resource.evla.WidarSubband;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

class ChannelsEditor extends DefaultCellEditor {
	private static final long serialVersionUID = -1L;
	private	EvlaWidarConfiguration	widar;
	private SubbandTableModel		tableModel;
	
	ChannelsEditor(SubbandTableModel tabMod, EvlaWidarConfiguration correlator)
	{
		// One combo box serves every row; its model is rebuilt on each edit.
		super (new JComboBox());
		this.tableModel		= tabMod;
		this.widar			= correlator;
	}

	public	Component	getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		@SuppressWarnings("unchecked")
		JComboBox<Integer>	selector = (JComboBox<Integer>) super.getTableCellEditorComponent (table, value, isSelected, row, column); 
		WidarSubband sb = tableModel.getSubband (row);
		if (sb != null) {	
			// Base the maximum BLBP count we offer on the subband's baseband if there's one available,
			// allowing for use by other subbands too.  And if there's not, base it on a value of 64.
			int blbpMax = 64;
			if (sb.getBaseband() != null) {
				// Step down from the subband's maximum until GOST.testBlbpRequest accepts the
				// count; it stops at 1, so one choice is always offered.
				for (blbpMax = sb.getBlbpCountMax(); blbpMax > 1 && ! GOST.testBlbpRequest (widar, sb, blbpMax); blbpMax --)
					;
			}
			Integer[]	validValues = new Integer[blbpMax];
			// Channels per BLBP: 256 split across the polarization products of the first CPG.
			final int	multiplier = (256 / ((CorrelationProductGroup)sb.getCorrelationProductGroups().get(0)).getPolarizationProducts().size());
			for (int i = 1; i <= blbpMax; i ++)
				validValues[i-1]	= i * multiplier;
			DefaultComboBoxModel<Integer> selections = new DefaultComboBoxModel<Integer>(validValues);
			selector.setModel (selections);
			// Entry i holds i+1 BLBPs, so the current count minus one selects it.
			selector.setSelectedIndex(sb.getBlbpCount() - 1);
		}
		return (selector);
	}
}
