package edu.lorvero.sss.geom;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * A circle given by its center and radius; as a Shape it can be drawn and filled.
 */
public class Circle extends Ellipse2D.Double {
    private static final long serialVersionUID = 1L;

    public Circle(Point2D center, double radius) {
        super(center.getX() - radius, center.getY() - radius, 2 * radius, 2 * radius);
    }

    public Point2D getCenter() {
        return new Point2D.Double(getCenterX(), getCenterY());
    }

    public double getRadius() {
        return getWidth() / 2;
    }
}
