/*
 * Builds the Help menu with three items: a How To Use window, a History dialog and an About
 * dialog. Each item shows an HTML page that makeHelpScreen loads from the class path into a
 * read-only editor pane inside a scroll pane. The How To Use window is kept in a field and built
 * only the first time it is asked for, so later requests reopen that same window. History and
 * About build a new pane on every selection and show it in a modal message dialog over
 * parentFrame.
 */
package edu.lorvero.sss.testPgms.m2s;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

class HelpMenu extends JMenu {
    static final long serialVersionUID = -1;
    private JFrame parentFrame;
    /**
     * Null until the How To Use item is first chosen; after that it holds the one window that is
     * reused.
     */
    private JFrame helpFrame; 

    HelpMenu(JFrame parentFrame) {
        super("Help");
        this.parentFrame = parentFrame;
        setMnemonic(KeyEvent.VK_H);
        setForeground(Color.white);

        this.addHowTo();
        this.addHistory();
        this.addSeparator();
        this.addAbout();
    }
    
    private void addHowTo() {
        JMenuItem howTo = new JMenuItem("How To Use", KeyEvent.VK_U);
        // F1 with no modifier triggers this item without the menu being opened; the U mnemonic
        // only works while the menu is showing.
        howTo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        howTo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The frame is built once. With JFrame's default close operation, closing it only
                // hides it, so the next request shows the same frame and scroll position.
                if (helpFrame == null) {
                    JEditorPane helpScreen = makeHelpScreen("howToUse.html");
                    JScrollPane helpPane = new JScrollPane(helpScreen);
                    
                    helpFrame = new JFrame("How to Use this Program");
                    helpFrame.getContentPane().add(helpPane);
                    
                    helpFrame.setPreferredSize(new Dimension(600, 800));
                    helpFrame.pack();
                }
                
                // A minimized window would stay minimized after setVisible, so it is restored to
                // normal first.
                if (helpFrame.getExtendedState() == Frame.ICONIFIED) {
                    helpFrame.setExtendedState(Frame.NORMAL);
                }
                helpFrame.setVisible(true);
            }
        });
        this.add(howTo);
    }

    private void addHistory() {
        JMenuItem about = new JMenuItem("History", KeyEvent.VK_H);
        about.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                JEditorPane helpScreen = makeHelpScreen("history.html");
                JScrollPane helpPane = new JScrollPane(helpScreen);
                helpPane.setPreferredSize(new Dimension(500, 800));
                // showMessageDialog blocks until the dialog is dismissed. The pane is then dropped
                // and rebuilt on the next selection.
                JOptionPane.showMessageDialog(parentFrame, helpPane, "History",
                                              JOptionPane.PLAIN_MESSAGE);
            }
        });        
        this.add(about);
    }

    private void addAbout() {
        JMenuItem about = new JMenuItem("About", KeyEvent.VK_A);
        about.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                JEditorPane helpScreen = makeHelpScreen("about.html");
                JScrollPane helpPane = new JScrollPane(helpScreen);
                helpPane.setPreferredSize(new Dimension(325, 300));
                JOptionPane.showMessageDialog(parentFrame, helpPane, "About",
                                              JOptionPane.PLAIN_MESSAGE);
            }
        });        
        this.add(about);
    }

    private static JEditorPane makeHelpScreen(String helpFile) {
        JEditorPane helpScreen = new JEditorPane();
        helpScreen.setEditable(false);
        // The name is resolved relative to MenuBar's package, so the HTML files must sit beside
        // these classes on the class path.
        URL helpPage = MenuBar.class.getResource(helpFile);
        // Both failure branches still return a pane, whose text names the file that is missing or
        // unreadable. Callers therefore never get null and always have something to show.
        if (helpPage != null) {
            try {
                helpScreen.setPage(helpPage);
            } catch (IOException ex) {
                System.err.println("Problem reading from URL: " + helpPage);
                helpScreen.setText("Problem reading help file (" +
                                   helpFile + ").");
            }
        } else {
            System.err.println("Couldn't find file: " + helpFile);
            helpScreen.setText("Could not find help file (" +
                               helpFile + ").");
        }
        return helpScreen;
    }
}
