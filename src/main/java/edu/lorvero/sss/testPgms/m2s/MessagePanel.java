/*
 * Shows a multi-line message in a read-only, word-wrapped text area, with dark red text on a pale
 * background. The text scrolls vertically only.
 */
package edu.lorvero.sss.testPgms.m2s;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class MessagePanel extends JPanel {
    private static final long serialVersionUID = -1;
    /**
     * 25 rows by 43 columns sets the preferred size of the panel's content.
     */
    JTextArea outputMsgArea = new JTextArea(25, 43);

    MessagePanel() {
        outputMsgArea.setEditable(false);
        outputMsgArea.setLineWrap(true);
        outputMsgArea.setWrapStyleWord(true);
        outputMsgArea.setForeground(new Color(200, 0, 0));
        outputMsgArea.setBackground(new Color(255, 255, 240));
        JScrollPane scrollPane =
            new JScrollPane(outputMsgArea,
                            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane);
    }

    void set(StringBuilder msg) {
        outputMsgArea.setText(msg.toString());
        // Moving the caret to 0 scrolls back to the top, so a long message is read from its first
        // line.
        outputMsgArea.setCaretPosition(0);
    }
}
