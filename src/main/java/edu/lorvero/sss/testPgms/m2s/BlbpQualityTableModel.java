/*
 * Table model for a 5 by 17 grid. Its first row and column hold labels, and its other cells are
 * blank text coloured by a quality read from a status provider. One renderer is shared by every
 * column of every table this model makes. So update swaps the provider in the model and in that
 * renderer together, relabels the source, and fires a data change to repaint.
 */
package edu.lorvero.sss.testPgms.m2s;

import edu.lorvero.evla.widar.blbpStatus.BlbpStatusProvider;

import java.awt.Color;
import java.awt.Component;
import java.util.WeakHashMap;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class BlbpQualityTableModel extends AbstractTableModel {
	
    private static final long serialVersionUID = -1;
    private BlbpStatusProvider blbpStatusProvider;
    private BlbpCellRenderer tabCellRenderer;
    private JLabel providerLabel;

    BlbpQualityTableModel(BlbpStatusProvider provider, JLabel providerLabel) {
        blbpStatusProvider = provider;
        tabCellRenderer = new BlbpCellRenderer(provider);
        this.providerLabel = providerLabel;
    }

    void update(BlbpStatusProvider newProvider) {
        blbpStatusProvider = newProvider;
        tabCellRenderer.update(newProvider);
        providerLabel.setText(newProvider.getDataSource());
        fireTableDataChanged();
    }
    
    BlbpStatusProvider getBlbpStatusProvider() {
        return blbpStatusProvider;
    }
    
    public int getRowCount() {
        return 5;
    }

    public int getColumnCount() {
        return 17;
    }

    /**
     * Column 0 is checked first, so cell (0,0) is "BlBP:" from the row header. The rest of row 0
     * reads "0" to "15", and the rest of column 0 reads "Q1" to "Q4".
     */
    public Object getValueAt(int row, int col) {
        if (col == 0)
            return getRowHeader(row);
        else if (row == 0)
            return getColHeader(col);
        else
            return "";
    }
    
    private String getRowHeader(int row) {
        if (row == 0)
            return "BlBP:";
        else
            return "Q" + row;
    }
    
    private String getColHeader(int col) {
        if (col == 0)
            return "BlBP:";
        else
            return (new Integer(col - 1)).toString();
    }

    /**
     * Weak keys record each table made without keeping it from being garbage collected.
     */
    private WeakHashMap<JTable, Object> tablesMade = new WeakHashMap<JTable, Object>();

    public JTable makeTable() {
        JTable table = new JTable(this);
        TableColumnModel colModel = table.getColumnModel();
        // Width is 40 for the label column and 20 for the rest. Min, max and preferred widths are
        // equal, so the columns cannot be resized.
        for (int c = getColumnCount() - 1; c >= 0; c--) {
            TableColumn tabCol = colModel.getColumn(c);
            int colWidth = c == 0 ? 40 : 20;
            tabCol.setPreferredWidth(colWidth);
            tabCol.setMaxWidth(colWidth);
            tabCol.setMinWidth(colWidth);
            tabCol.setCellRenderer(tabCellRenderer);
        }
        table.setShowGrid(true);
        tablesMade.put(table, null);
        return table;
    }
    
    private static class BlbpCellRenderer extends DefaultTableCellRenderer {
        
        private static final long serialVersionUID = -1;
        private Color normalBackground;
        private BlbpStatusProvider blbpStatusProvider;

        BlbpCellRenderer(BlbpStatusProvider provider) {
            blbpStatusProvider = provider;
            normalBackground = getBackground();
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        void update(BlbpStatusProvider newProvider) {
            blbpStatusProvider = newProvider;
        }
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {
            // Header cells keep the renderer's starting background. Data cells map table column c
            // to provider column c-1, so cell (2,5) asks getQuality(2,4). Qualities other than
            // GOOD, SUSPECT and BAD show white.
            Color bg = normalBackground;
            if (row > 0 && col > 0) {
                switch (blbpStatusProvider.getQuality(row, col-1)) {
                    case GOOD:
                        bg = Color.green;
                        break;
                    case SUSPECT:
                        bg = Color.yellow;
                        break;
                    case BAD:
                        bg = Color.black;
                        break;
                    default:
                        bg = Color.white;
                }
            }
            Component rc = super.getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, col);
            // Set after the super call, which assigns its own background, so the quality colour
            // also replaces the selection colour.
            rc.setBackground(bg);
            return rc;
        }
    }

}
