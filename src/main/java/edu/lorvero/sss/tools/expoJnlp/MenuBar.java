/*
 * Menu bar with no menus that shows one bold version label centered between two glues, its text
 * and colour taken from the version.text and version.fgColor system properties.
 */
package edu.lorvero.sss.tools.expoJnlp;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JMenuBar;

class MenuBar extends JMenuBar {
  static final long serialVersionUID = -1L;
  
  MenuBar() {       
	  Color versFgColor;
	  try {
		  // The property holds hex digits without the '#', so "000099" decodes as "#000099"; a
		  // malformed value falls back to black.
		  versFgColor = Color.decode("#" + System.getProperty("version.fgColor", "000099"));
	  } catch (Exception ex) {
		  versFgColor = Color.black;
	  }
	  
  	setBorderPainted(true);
    add(Box.createHorizontalGlue());

    JLabel versLabel = new JLabel(System.getProperty("version.text", "DEVELOPER VERSION"));
    versLabel.setForeground(versFgColor);
    versLabel.setFont(versLabel.getFont().deriveFont(Font.BOLD));
    add(versLabel);
    add(Box.createHorizontalGlue());
  }    
}
