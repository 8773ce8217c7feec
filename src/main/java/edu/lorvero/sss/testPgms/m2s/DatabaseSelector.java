/*
 * Offers three radio buttons that point a single scheduling-block DAO at the production, test or
 * local database. The buttons share one group and none is selected at first. Selecting one builds
 * a Hibernate configuration resource name from the button's action command. The DAO is created on
 * first use and reconfigured afterwards, any failure is reported in a dialog, and the event is
 * then forwarded to registered listeners.
 */
package edu.lorvero.sss.testPgms.m2s;

import edu.lorvero.sss.dao.UpdateInterceptor;
import edu.lorvero.sss.dao.project.HibernateSchedulingBlockDao;
import edu.lorvero.sss.util.StringUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

public class DatabaseSelector {

    private HibernateSchedulingBlockDao dao;
    private DbConnector dbConnector = new DbConnector();
    private ButtonGroup group = new ButtonGroup();
    private List<JRadioButton> buttons = new ArrayList<JRadioButton>();
    private List<ActionListener> listeners = new ArrayList<ActionListener>();

    DatabaseSelector() {
        addButton("prod", false, "Production");     // first one used for popups
        addButton("test", false, "Test");
        addButton("local", false, "Local");
    }

    HibernateSchedulingBlockDao getDao() {
        return dao;
    }

    private void addButton(String actionCmd, boolean selected, String labelText) {
        JRadioButton button = new JRadioButton(labelText);
        button.setActionCommand(actionCmd);
        button.setSelected(selected);
        button.addActionListener(dbConnector);
        buttons.add(button);
        group.add(button);
    }

    void addActionListener(ActionListener al) {
        listeners.add(al);
    }
    
    void removeActionListener(ActionListener al) {
        listeners.remove(al);
    }
    
    List<JRadioButton> getButtons() {
        // Returns a copy, so callers can lay out the buttons but cannot change this list.
        return new ArrayList<JRadioButton>(buttons);
    }
    
    private class DbConnector implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            if (((JRadioButton)e.getSource()).isSelected()) {
                // The action command "test" gives "/project_hibernate_test.cfg.xml".
                String cfgFileName = "/project_hibernate_" + e.getActionCommand() + ".cfg.xml";
                try {
                    // The DAO is created once and afterwards only re-pointed, so earlier callers
                    // of getDao keep the same object.
                    if (dao == null)
                        dao = new HibernateSchedulingBlockDao(cfgFileName,
                                new UpdateInterceptor(1L));
                    else
                        dao.setConfigurationFileName(cfgFileName);
                } catch (Exception ex) {
                    StringBuilder errMsg = new StringBuilder("Message from database access code:");
                    errMsg.append(StringUtil.EOL).append(ex.getMessage()).append(StringUtil.EOL);
                    MessagePanel errObj = new MessagePanel();
                    errObj.set(errMsg);
                    Throwable cause = ex;
                    // Walks to the deepest cause. Its message is added only when that cause
                    // differs from the top exception.
                    while (cause.getCause() != null)
                        cause = cause.getCause();
                    if (cause != ex) {
                        errMsg.append(StringUtil.EOL).append("Root cause:").append(StringUtil.EOL);
                        errMsg.append(cause.getMessage()).append(StringUtil.EOL);
                    }
                    JOptionPane.showMessageDialog(buttons.get(0), errObj, "Database Problem",
                            JOptionPane.ERROR_MESSAGE);
                }
                // Listeners are told even after a failure, when getDao may still be null if the
                // first creation failed.
                for (ActionListener al : listeners)
                    al.actionPerformed(e);
            }
        }

    }

}
