package edu.lorvero.sss.model.source.experiment;

import edu.lorvero.sss.geom.SphericalPosition;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.ArcUnits;

import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.math.BigDecimal;

import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Provides the mouse controls of an interactive Source Map: clicking to
 *   recenter or show information, and the mouse wheel to zoom or move the
 *   center.
 *
 * @see SourceMapComponent
 *
 */
class SourceMapMouseControl
   extends MouseAdapter
{
    /**
     * Create the special mouse controls for a given map component.
     *
     * @param client
     */
    SourceMapMouseControl(SourceMapComponent client)
    {
        // Registering on the component keeps this object alive through the listener lists, so the
        // creator need not hold a reference.
        this.client = client;
        this.client.addMouseListener(this);
        this.client.addMouseMotionListener(this);
        this.client.addMouseWheelListener(this);
    }

    private SourceMapComponent client;

    /**
     * A right click shows information about the clicked point; any other
     *   click moves the center of the map to the clicked point.
     */
    @Override
    public void mouseClicked(MouseEvent event)
    {
        // Only the right button shows information; left, middle and any other button recenter the
        // map.
        if(event.getButton() == MouseEvent.BUTTON3)
        {
            showInfo(event.getX(), event.getY());
        }
        else
        {
            moveCenterPositionTo(event.getX(), event.getY());
        }
    }

    /**
     * Prompt the client to move its center position to the indicated position.
     *
     * @param x
     * @param y
     */
    private void moveCenterPositionTo(int x, int y)
    {
        // A pixel with no sky position makes calculatePositionFor throw. The center then stays as
        // it was and nothing is repainted.
        try
        {
            SphericalPosition sp = client.map.calculatePositionFor(x, y);
            client.map.setCenterPosition(sp);
            client.repaint();
            client.firePropertyChange("projection", false, true);
        }
        catch(Exception ex)
        {
            // Really, it's OK. We'll just leave at the current position.
        }
    }

    /**
     * For now, we just pop up a window with a fixed message about the point
     *   the user clicks.
     *
     * @param x
     * @param y
     */
    private void showInfo(int x, int y)
    {
        JDialog dialog = new JDialog();
        dialog.setTitle("TEST (pixel position " + x + "," + y + ")");
        dialog.setLayout(new GridLayout(3, 1));
        dialog.add(new JLabel("Information about"));
        dialog.add(new JLabel("a selected source"));
        dialog.add(new JLabel("would go here."));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setLocation(client.getLocationOnScreen().x + x, client.getLocationOnScreen().y + y);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Without modifier keys the wheel zooms the map in or out. With shift
     *   and/or control it moves the latitude and/or longitude of the center.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent event)
    {
        // Positive values shrink the radius of the sky shown on the map;
        //   negative values enlarge it.
        int clicks = event.getWheelRotation();

        // Both modifiers must be tested first, or the control-only branch would catch this case.
        if(event.isControlDown() && event.isShiftDown())
        {
            changeLongitudeAndLatitude(clicks);
        }
        else if(event.isControlDown())
        {
            changeLongitude(clicks);
        }
        else if(event.isShiftDown())
        {
            changeLatitude(clicks);
        }
        else
        {
            changeRadius(clicks);
        }
    }

    private void changeRadius(int clicks)
    {
        // Quick access.
        SourceMap map = client.map;

        // Each wheel click scales the radius by this factor. It needs to be
        //  less than one.
        final double SMALL_ZOOM_FACTOR = 0.8d;

        // Keep the new radius between a ten-thousandth of a quarter circle
        //   and a full quarter circle.
        double currRad = map.skyRadius.getValue().doubleValue();
        // A radius of 10 and 2 clicks gives 0.8^2 = 0.64, so 6.4. A radius of 10 and -1 click
        // gives 12.5.
        double multiplier = Math.pow(SMALL_ZOOM_FACTOR, clicks);
        double newValue = currRad * multiplier;
        // For a quarter circle of 90, the radius is kept between 0.009 and 90.
        if(newValue > map.skyQuarterCircle)
        {
            newValue = map.skyQuarterCircle;
        }
        else if(newValue < (0.0001d * map.skyQuarterCircle))
        {
            newValue = (0.0001d * map.skyQuarterCircle);
        }
        // The new angle keeps the units of the old radius.
        map.setSkyRadius(new Angle(BigDecimal.valueOf(newValue),
                                    map.skyRadius.getUnits()));

        client.repaint();
        client.firePropertyChange("projection", false, true);
    }

    /**
     * Change both longitude and latitude of the map's central location.
     *
     * @param clicks
     */
    private void changeLongitudeAndLatitude(int clicks)
    {
        // Longitude and latitude both shift by the same angle.
        updateLongitude(clicks);
        updateLatitude(clicks);
        // After the update the center goes back through setCenterPosition, as a recentering click
        // does.
        client.map.setCenterPosition(client.map.centerPosition);
        client.repaint();
        client.firePropertyChange("projection", false, true);
    }

    /**
     * Change the longitude of the map's central location.
     *
     * @param clicks
     */
    private void changeLongitude(int clicks)
    {
        updateLongitude(clicks);
        client.map.setCenterPosition(client.map.centerPosition);
        client.repaint();
        client.firePropertyChange("projection", false, true);
    }

    /**
     * Change the latitude of the map's central location.
     *
     * @param clicks
     */
    private void changeLatitude(int clicks)
    {
        updateLatitude(clicks);
        client.map.setCenterPosition(client.map.centerPosition);
        client.repaint();
        client.firePropertyChange("projection", false, true);
    }

    /**
     * Change the value of the longitude of the center location of the map by
     *   the sky radius times the number of clicks.
     *
     * @param clicks
     */
    private void updateLongitude(int clicks)
    {
        // A clone is scaled, so the map's skyRadius is left as it was. A radius of 2 and 3 clicks
        // moves the center by 6. Negative clicks move it the other way.
        Angle movement = client.map.skyRadius.clone()
            .multiplyBy(new BigDecimal(clicks));
        client.map.centerPosition.getLongitude().add(movement);
    }

    /**
     * Change the value of the latitude of the center location of the map by
     *   the sky radius times the number of clicks.
     *
     * @param clicks
     */
    private void updateLatitude(int clicks)
    {
        Angle movement = client.map.skyRadius.clone()
            .multiplyBy(new BigDecimal(clicks));
        client.map.centerPosition.getLatitude().add(movement);
    }
}
