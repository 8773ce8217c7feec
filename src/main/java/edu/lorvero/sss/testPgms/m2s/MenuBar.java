/*
 * Assembles the application's menu bar: a File menu, an optional Blbp menu, a version label and a
 * Help menu. Glue on each side of the label places it between the menus and pushes Help to the
 * right edge. The bar's colour and the label's text come from the version.bgColor and version.text
 * system properties.
 */
package edu.lorvero.sss.testPgms.m2s;

import java.awt.Color;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;

public class MenuBar extends JMenuBar {
    static final long serialVersionUID = -1;

    MenuBar(JFrame parentFrame, BlbpStatusActions blbpActions) {

    	int versBgColor;
    	try { 
    		// Property value holds an RGB hex string
    		versBgColor = Integer.parseInt(System.getProperty("version.bgColor", "000099"), 16);
    	} catch (Exception ex) {
    		// A value that does not parse as hex, such as "blue", falls back to 0, which is black.
    		versBgColor = 0;
    	}
    	
    	setBackground(new Color(versBgColor));
        setBorderPainted(true);
        
        this.add(new FileMenu(parentFrame));

        // The Blbp menu is left out when no BLBP actions are supplied.
        if (blbpActions != null) {
            this.add(new BlbpMenu(blbpActions));
        }

        this.add(Box.createHorizontalGlue());
        JLabel versLabel = new JLabel(System.getProperty("version.text", "DEVELOPER VERSION"));
        versLabel.setForeground(Color.white);
        this.add(versLabel);
        this.add(Box.createHorizontalGlue());

        this.add(new HelpMenu(parentFrame));
    }
}
