package edu.lorvero.sss.model.source.experiment;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Provides a SourceMapComponent together with a label that shows the sky
 *  position under the mouse pointer. The map and the label are stacked
 *  vertically in one panel. Clients needn't communicate directly with any
 *  part of this panel other than through the bullseye SourceMapComponent.
 * 
 */
public class ControlledSourceMapPanel
   extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * The map component displayed by this panel.
     */
    private SourceMapComponent bullseye = new SourceMapComponent();

    /**
     * Shows the longitude and latitude under the mouse pointer on the map.
     */
    private SourceMapPositionLabel positionLabel = new SourceMapPositionLabel(bullseye);

    /**
     * Construct a new panel containing the map view and its position label.
     */
    public ControlledSourceMapPanel()
    {
        configureView();
    }

    /**
     * Set up all user interface elements.
     */
    private void configureView()
    {
        JPanel leftBox;

        // Put up the bullseye with the position label beneath it.
        leftBox = new JPanel();
        // A vertical box stacks the map above its position label.
        leftBox.setLayout(new BoxLayout(leftBox, BoxLayout.Y_AXIS));
        leftBox.add(bullseye);
        leftBox.add(positionLabel);

        // The horizontal outer box holds only the stacked map and label.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(leftBox);

        double prefWidth;
        double prefHeight;
        // Width comes from the map alone. Height adds both parts, so a 500x500 map over a 16-pixel
        // label gives 500x516. The int casts drop any fraction.
        prefWidth = this.bullseye.getPreferredSize().getWidth();
        prefHeight = this.bullseye.getPreferredSize().getHeight()
            + this.positionLabel.getPreferredSize().getHeight();
        this.setPreferredSize(new Dimension((int)prefWidth, (int)prefHeight));
    }

    /**
     * Returns the map component held by this panel.
     * 
     * @return the map component.
     */
    public SourceMapComponent getBullseye()
    {
        return bullseye;
    }
}
