/*
 * Read-only, word-wrapped red text area in a scroll pane that shows the latest message it
 * receives.
 */
package edu.lorvero.sss.tools.expoJnlp;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

class MessagePanel extends JPanel implements MessageListener {
	private static final long serialVersionUID = -1L;
	private JScrollPane scrollPane;
	/**
	 * Ten rows by 43 columns sets the preferred size; wrapping is why the horizontal scrollbar is
	 * never shown.
	 */
	private JTextArea msgArea = new JTextArea(10,43);
	
	MessagePanel() {
		msgArea.setEditable(false);
		msgArea.setLineWrap(true);
		msgArea.setWrapStyleWord(true);
		msgArea.setForeground(new Color(200, 0, 0));
		msgArea.setBackground(new Color(255, 255, 240));

		scrollPane = new JScrollPane(msgArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		add(scrollPane);
	}
	
	/**
	 * Each message replaces the previous text, and the caret goes to 0 so the view scrolls to its
	 * start.
	 */
	public void receiveMessage(String msg) {
		msgArea.setText(msg);
		msgArea.setCaretPosition(0);
	}
}
