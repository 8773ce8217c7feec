package edu.lorvero.sss.math;

import static org.junit.Assert.*;

import java.awt.geom.Point2D;
import java.util.Arrays;

import org.junit.Test;

public class InterpolationTest {

    private static Point2D p(double x, double y) { return new Point2D.Double(x, y); }

    /** Newton's polynomial through three points of t^2 + t + 1 is that polynomial. */
    @Test
    public void newtonInterpolationMatchesParsedPolynomial() {
        NewtonDividedDifference ndd = new NewtonDividedDifference();
        ndd.setPoints(Arrays.asList(p(2, 7), p(0, 1), p(1, 3)));
        Polynomial poly = Polynomial.parse("t^2 + t + 1");
        assertEquals(poly.calculateFor(1.5), ndd.getValueFor(1.5), 1e-12);
        assertEquals(4.0, poly.createDerivative().calculateFor(1.5), 1e-12);
    }

    /** Values and band averages on the straight lines between points. */
    @Test
    public void linearInterpolationAndWeightedAverage() {
        LinearInterpolator lin = new LinearInterpolator();
        lin.setPoints(Arrays.asList(p(0, 0), p(10, 10), p(20, 0)));
        assertEquals(2.5, lin.getValueFor(2.5), 1e-12);
        assertEquals(5.0, lin.getValueFor(15), 1e-12);
        assertEquals(4.0, lin.getWeightedAverageOver(6, 2), 1e-12);
        // Across the peak: (7.5 * 5 + 7.5 * 5) / 10
        assertEquals(7.5, lin.getWeightedAverageOver(5, 15), 1e-12);
        // Cut to the domain, and a range of no width gives the point's value.
        assertEquals(lin.getWeightedAverageOver(10, 20), lin.getWeightedAverageOver(10, 99), 1e-12);
        assertEquals(10.0, lin.getWeightedAverageOver(10, 10), 1e-12);
    }

    /** A point at a held x replaces the old one and the next value follows it; outside the domain throws. */
    @Test
    public void replacedPointsAndDomain() {
        NewtonDividedDifference ndd = new NewtonDividedDifference();
        ndd.setPoints(Arrays.asList(p(0, 0), p(1, 1)));
        assertEquals(0.5, ndd.getValueFor(0.5), 1e-12);
        assertEquals(p(1, 1), ndd.addPoint(p(1, 3)));
        assertEquals(1.5, ndd.getValueFor(0.5), 1e-12);
        assertEquals(2, ndd.size());
        try {
            ndd.getValueFor(1.01);
            fail("outside the domain");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Signs of exponents and terms survive parsing and printing. */
    @Test
    public void polynomialParseRoundTrip() {
        Polynomial poly = Polynomial.parse("2t^-1 + -3 - 4t^2");
        assertEquals(3, poly.getNumberOfTerms());
        assertEquals(2 * 0.5 - 3 - 4 * 4, poly.calculateFor(2), 1e-12);
        assertEquals(poly, Polynomial.parse(poly.toString()));
        assertEquals(-1.0, Polynomial.parse("1 - t").calculateFor(2), 1e-12);
    }
}
