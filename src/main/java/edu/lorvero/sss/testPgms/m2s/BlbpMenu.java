/*
 * Builds the "BlBPs" menu from the shared status actions: four data-source choices, a separator,
 * then refresh. Each item takes its label and mnemonic from the Action it wraps.
 */
package edu.lorvero.sss.testPgms.m2s;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

class BlbpMenu extends JMenu {
    
    static final long serialVersionUID = -1;

    BlbpMenu(BlbpStatusActions blbpStatusAction) {
        super("BlBPs");
        setMnemonic('B');
        setForeground(Color.white);
        addMenuItem(blbpStatusAction.useDefault);
        addMenuItem(blbpStatusAction.useOldDefault);
        addMenuItem(blbpStatusAction.useNew);
        addMenuItem(blbpStatusAction.usePhony);
        add(new JSeparator());
        addMenuItem(blbpStatusAction.refresh);
    }

    private void addMenuItem(Action action) {
        JMenuItem menuItem = new JMenuItem(action);
        add(menuItem);
    }


}
