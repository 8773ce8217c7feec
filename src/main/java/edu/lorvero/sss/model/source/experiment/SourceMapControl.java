package edu.lorvero.sss.model.source.experiment;

import java.awt.Color;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Placeholder panel for controls of an interactive Source Map. At present it
 *   only shows labels naming the controls that could go here.
 *
 */
class SourceMapControl
   extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Create the placeholder control panel for a given map component.
     *
     * @param client
     */
    SourceMapControl(SourceMapComponent client)
    {
        // The labels are stacked vertically; the blank labels are spacers between entries.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(new JLabel(" "));
        add(new JLabel("Controls would go here:"));
        add(new JLabel(" "));
        add(new JLabel("Catalog Selector?"));
        add(new JLabel(" "));
        add(new JLabel("RA Control?"));
        add(new JLabel(" "));
        add(new JLabel("Declination Control?"));
        add(new JLabel(" "));
        add(new JLabel("Frequency Range Selector?"));
        add(new JLabel(" "));
        add(new JLabel("Other Control 1"));
        add(new JLabel(" "));
        add(new JLabel("Other Control 2"));
        add(new JLabel(" "));
        add(new JLabel("..."));
        add(new JLabel(" "));
        add(new JLabel("Other Control n"));
        add(new JLabel(" "));
        add(new JLabel(" "));
        JLabel helpLabel = new JLabel("F1 for help");
        helpLabel.setForeground(Color.PINK);
        add(helpLabel);
        // Vertical glue takes up the spare height, keeping the labels at the top.
        add(Box.createVerticalGlue());
    }
}
