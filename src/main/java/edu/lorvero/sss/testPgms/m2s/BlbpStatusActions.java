/*
 * Holds the five menu actions that choose or reload the quality data for one table model. Each
 * source change builds a provider and passes it to the model's update, while a refresh reloads the
 * current provider in place. Any load that fails shows an error dialog and falls back to the
 * all-good provider. So the table still has a provider after a failed choice.
 */
package edu.lorvero.sss.testPgms.m2s;

import edu.lorvero.evla.widar.blbpStatus.BlbpStatusAllGoodProvider;
import edu.lorvero.evla.widar.blbpStatus.BlbpStatusFileBasedProvider;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

class BlbpStatusActions {

    Action refresh = new BlbpStatRefresh();
    Action useDefault = new BlbpStatDefault();
    Action useOldDefault = new BlbpStatDefaultOld();
    Action useNew = new BlbpStatNew();
    /**
     * Initialised along with the other fields before any action can run, so tellUserBadData can
     * rely on it.
     */
    Action usePhony = new BlbpStatPerfect();

    private BlbpQualityTableModel tableModel;

    BlbpStatusActions(BlbpQualityTableModel target) {
        tableModel = target;
    }

    private void tellUserBadData() {
        JOptionPane
                .showMessageDialog(
                        null,
                        "<html>URL or file not found, or content was not valid XML.<br/><br/>Look for details on console.<br/><br/>Switching to Ideal Correlator.</html>",
                        "Bad Input", JOptionPane.ERROR_MESSAGE);
        // A null event is accepted because this action ignores its argument.
        usePhony.actionPerformed(null);
    }

    private class BlbpStatRefresh extends AbstractAction {
        
        private static final long serialVersionUID = -1;

        BlbpStatRefresh() {
            super("Refresh Data from Current Source");
            putValue(MNEMONIC_KEY, KeyEvent.VK_R);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        }
        /**
         * A successful refresh only fires a data change, since the provider object is the same. A
         * failed one replaces it with the all-good provider.
         */
        public void actionPerformed(ActionEvent e) {
            if (tableModel.getBlbpStatusProvider().refresh())
                tableModel.fireTableDataChanged();
            else
                tellUserBadData();
            
        }
    }

    private class BlbpStatNew extends AbstractAction {
        
        private static final long serialVersionUID = -1;

        BlbpStatNew() {
            super("Specify New Data Source...");
            putValue(MNEMONIC_KEY, KeyEvent.VK_N);
        }
        
        /**
         * Prefills the input dialog. It is updated only after a source loads, so a failed entry is
         * not offered next time.
         */
        private String lastSuccessfulInput = "";
        
        public void actionPerformed(ActionEvent e) {
            String src = JOptionPane.showInputDialog("URL or Name of File", lastSuccessfulInput);
            // Cancel gives null and a blank entry gives an empty string; both leave the current
            // provider untouched.
            if (src != null && !src.isEmpty()) {
                BlbpStatusFileBasedProvider provider = new BlbpStatusFileBasedProvider();
                if (provider.setDataSource(src)) {
                    tableModel.update(provider);
                    lastSuccessfulInput = src;
                } else {
                    tellUserBadData();
                }
            }
        }
    }

    private class BlbpStatDefault extends AbstractAction {
        
        private static final long serialVersionUID = -1;

        BlbpStatDefault() {
            super("Use Default Data Source");
            putValue(MNEMONIC_KEY, KeyEvent.VK_D);
        }
        
        public void actionPerformed(ActionEvent e) {
            // Uses a fresh file-based provider as built, with no call to setDataSource.
            tableModel.update(new BlbpStatusFileBasedProvider());
        }
    }

    private class BlbpStatDefaultOld extends AbstractAction {

        private static final long serialVersionUID = -1;

        BlbpStatDefaultOld() {
            super("Use Old Default Data Source");
            putValue(MNEMONIC_KEY, KeyEvent.VK_O);
        }

        public void actionPerformed(ActionEvent e) {
            BlbpStatusFileBasedProvider provider = new BlbpStatusFileBasedProvider();
            // Same path as a new source, but with a fixed address instead of user input.
            String oldOne = "https://data.example/schemas/widar/widarBlbpQuality.xml";
            if (provider.setDataSource(oldOne))
                tableModel.update(provider);
            else
                tellUserBadData();
        }
    }

    private class BlbpStatPerfect extends AbstractAction {
        
        private static final long serialVersionUID = -1;

        BlbpStatPerfect() {
            super("Use Phony All-Good Source");
            putValue(MNEMONIC_KEY, KeyEvent.VK_P);
        }
        
        public void actionPerformed(ActionEvent e) {
            tableModel.update(new BlbpStatusAllGoodProvider());
        }

    }

}
