/*
 * Builds a "File" menu whose only item, Exit, hides and disposes the given frame and then ends the
 * program with status 0.
 */
package edu.lorvero.sss.testPgms.m2s;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

class FileMenu extends JMenu {
    
    static final long serialVersionUID = -1;

    private JFrame parentFrame;

    FileMenu(JFrame parentFrame) {
        super("File");
        this.parentFrame = parentFrame;
        setMnemonic('F');
        setForeground(Color.white);
        addExit();
    }

    private void addExit() {
        JMenuItem quit = new JMenuItem("Exit", 'X');
        // The frame is disposed before System.exit, which stops the JVM whatever other windows or
        // threads remain.
        quit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                parentFrame.setVisible(false);
                parentFrame.dispose();
                System.exit(0);
            }
        });
        add(quit);
    }

}
