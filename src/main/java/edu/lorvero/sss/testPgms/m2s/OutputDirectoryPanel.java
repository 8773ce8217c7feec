/*
 * Lets the user set the output directory held in the shared ScriptParams, either by typing a path
 * or by choosing one with the Find button's directory chooser. Both routes check that the
 * directory is writable before assigning client.outputDirectory. A typed path is also checked for
 * existence and for being a directory, and a rejected entry puts the previous path back into the
 * field.
 */
package edu.lorvero.sss.testPgms.m2s;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

class OutputDirectoryPanel extends JPanel {
	private static final long serialVersionUID = -1;
	private ScriptParams client;
	private JTextField dirTextInput;
	private JButton findButton;
	private JFileChooser dirChooser;

	OutputDirectoryPanel(ScriptParams sp) {
		client = sp;

		findButton = new JButton("Find");
		// initFileChooser attaches its listener to findButton, so the button must exist first. The
		// starting directory must also be stored before initTextField reads it.
		initFileChooser();
		// Until the user chooses, output goes to the chooser's starting directory.
		client.outputDirectory = dirChooser.getCurrentDirectory();
		initTextField();

		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		add(dirTextInput);
		add(findButton);
	}

	private void initFileChooser() {
		dirChooser = new JFileChooser();
		dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		findButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (dirChooser.showDialog(OutputDirectoryPanel.this, "Select") == JFileChooser.APPROVE_OPTION) {
					File chosenDir = dirChooser.getSelectedFile();
					// A cancelled dialog changes nothing. A choice that is not writable keeps the
					// old directory and the old field text.
					if (chosenDir.canWrite()) {
						client.outputDirectory = chosenDir;
						dirTextInput.setText(chosenDir.getAbsolutePath());
					} else {
						JOptionPane.showMessageDialog(OutputDirectoryPanel.this,
								"You do not have permission to write to that directory.",
								"Bad Directory", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
	}

	/**
	 * True while handleNewText shows a dialog or rewrites the field. This stops the focus loss
	 * that the dialog causes from checking the same text again.
	 */
	private boolean softwareIsUpdatingTextField = false;

	private void initTextField() {
		dirTextInput = new JTextField(client.outputDirectory.getAbsolutePath());
		dirTextInput.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!softwareIsUpdatingTextField) {
					handleNewText();
				}
			}
		});
		dirTextInput.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				if (!softwareIsUpdatingTextField) {
					handleNewText();
				}
			}
		});
	}

	private void handleNewText() {
		String dirText = client.outputDirectory.getAbsolutePath();
		String newText = dirTextInput.getText();
		// Text equal to the current path does nothing, so pressing Enter and then leaving the
		// field checks only once. Example: the current directory is /data and the user types
		// /nope, which does not exist; the error appears and the field reverts to /data.
		if (!newText.equals(dirText)) {
			softwareIsUpdatingTextField = true;
			File newDir = new File(newText);
			if (!newDir.exists()) {
				JOptionPane.showMessageDialog(this, "That directory does not exist.",
						"Bad Directory", JOptionPane.ERROR_MESSAGE);
				dirTextInput.setText(dirText);
			} else if (!newDir.isDirectory()) {
				JOptionPane.showMessageDialog(this, "That file is not a directory.",
						"Bad Directory", JOptionPane.ERROR_MESSAGE);
				dirTextInput.setText(dirText);
			} else if (!newDir.canWrite()) {
				JOptionPane.showMessageDialog(this,
						"You do not have permission to write to that directory.",
						"Bad Directory", JOptionPane.ERROR_MESSAGE);
				dirTextInput.setText(dirText);
			} else {
				client.outputDirectory = newDir;
			}
			softwareIsUpdatingTextField = false;
		}
	}
}
