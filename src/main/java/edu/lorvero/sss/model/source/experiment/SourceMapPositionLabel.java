package edu.lorvero.sss.model.source.experiment;

import edu.lorvero.sss.geom.SphericalPosition;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;

/**
 * This is an ancillary object for a SourceMapComponent instance. It tracks
 *   the mouse over the map and shows the longitude and latitude of the point
 *   under the mouse pointer.
 * 
 */
class SourceMapPositionLabel
   extends JLabel
   implements MouseMotionListener, PropertyChangeListener
{
    private static final long serialVersionUID = 1L;

    /**
     * The map component whose mouse positions are displayed.
     */
    private SourceMapComponent client;

    /**
     * The last known position of the mouse over the client map.
     */
    private int mouseX;
    /**
     * Both are 0 until the mouse first moves over the map.
     */
    private int mouseY;

    SourceMapPositionLabel(SourceMapComponent client)
    {
        this.client = client;
        // Motion events give the pointer position; property events signal projection changes.
        this.client.addMouseMotionListener(this);
        this.client.addPropertyChangeListener(this);
        setText("Longitude, Latitude");
    }

    private void updateText()
    {
        SourceMap map = this.client.map;
        try
        {
            // If this throws, the label shows the map's center only at the exact center pixel.
            // Anywhere else it shows a blank, so no stale position stays visible.
            SphericalPosition sp = map.calculatePositionFor(mouseX, mouseY);
            setText(sp.getLongitude().toStringHms(0, 0) + ", "
                + sp.getLatitude().toStringDms(0, 0));
        }
        catch(Exception ex)
        {
            // When the mouse is not atop a point that can be put on the map.
            if((mouseX == map.pixelCenter)
                && (mouseY == map.pixelCenter))
            {
                // At the center pixel, show the map's center position.
                setText(map.centerPosition.getLongitude().toStringHms(0, 0)
                    + ", " + map.centerPosition.getLatitude().toStringDms(0, 0));
            }
            else
            {
                setText(" ");
            }
        }
        repaint();
    }

    /**
     * While dragging, the label keeps the last position from a plain move.
     */
    @Override
    public void mouseDragged(MouseEvent e)
    {
        // Dragging is ignored.
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
        mouseX = e.getX();
        mouseY = e.getY();
        updateText();
    }

    /**
     * Logs every property change of the client and updates the text when the
     *   projection changes, since it determines how pixel positions map to
     *   spherical coordinates.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        String propertyName = e.getPropertyName();
        System.out.println("Property event: " + propertyName);
        // The match ignores case. The text is recomputed from the last stored mouse position.
        if(propertyName.equalsIgnoreCase("projection"))
        {
            updateText();
        }
    }
}
