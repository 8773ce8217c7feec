/*
 * Checks that the BlBP quality table shows a quality file's boards as cell colours and that the
 * all-good action replaces them. A provider reads the file, and a table model built on it and a
 * status label makes the JTable. The action works on that model, so the table and the label
 * reflect the new source without being rebuilt.
 */
package edu.lorvero.sss.testPgms.m2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.lorvero.evla.widar.blbpStatus.BlbpStatusFileBasedProvider;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ScriptMaker2's BlBP status table: a quality file's boards in their cells, then the all-good choice. */
public class BlbpStatusActionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tableShowsTheLoadedQualityUntilTheAllGoodSourceReplacesIt() throws Exception {
        File quality = tmp.newFile("quality.xml");
        Files.write(quality.toPath(), ("<widarBlbpQuality><blbp quadrant='1' index='2' quality='BAD'/>"
            + "<blbp quadrant='4' index='15' quality='SUSPECT'/></widarBlbpQuality>").getBytes(StandardCharsets.UTF_8));
        BlbpStatusFileBasedProvider provider = new BlbpStatusFileBasedProvider();
        assertTrue(provider.setDataSource(quality.getPath()));
        JLabel label = new JLabel();
        BlbpQualityTableModel model = new BlbpQualityTableModel(provider, label);
        JTable table = model.makeTable();
        // Row 1 is labelled Q1, and index 2 heads column 3, so board indexes sit one column to the
        // right.
        assertEquals("Q1 2", model.getValueAt(1, 0) + " " + model.getValueAt(0, 3));
        // BAD shows black, SUSPECT yellow, and an unlisted board green.
        assertEquals(Color.black, background(table, 1, 3));
        assertEquals(Color.yellow, background(table, 4, 16));
        assertEquals(Color.green, background(table, 1, 2));

        // The action does not read its event, so null is passed.
        new BlbpStatusActions(model).usePhony.actionPerformed(null);
        assertEquals(Color.green, background(table, 1, 3));
        assertEquals("Ideal correlator (all BlBPs good)", label.getText());
    }

    private static Color background(JTable table, int row, int col) {
        // prepareRenderer returns the component as the table would paint it, including its
        // background colour.
        return table.prepareRenderer(table.getCellRenderer(row, col), row, col).getBackground();
    }
}
