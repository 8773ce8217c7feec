/*
 * Builds an EvlaAntennaArray from pad coordinates and antenna locations, and checks which antennas
 * it reports as shadowing others when looking at the celestial pole. The test collects Parameter
 * objects in a list, and a ParameterProvider proxy hands that list back for every call, so the
 * array sees only what the test added. getShadowedAntennas is asked with and without a telescope
 * configuration and with different percentage thresholds.
 */
package edu.lorvero.sss.model.resource.evla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.measure.DistanceUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.model.parameter.Parameter;
import edu.lorvero.sss.model.parameter.ParameterProvider;
import edu.lorvero.sss.model.resource.AntennaShadow;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The antenna shadows the observation iterator asks for: antennas closer than a dish diameter as
 * seen from the source, the nearer one shadowing the other.
 */
public class EvlaAntennaArrayTest {

    /**
     * JUnit 4 makes a new instance for each test method, so this list starts empty in every test.
     */
    private final List<Parameter> parameters = new ArrayList<Parameter>();

    /**
     * The entity, parameter name and value fields are written by reflection under their declared
     * names. Renaming any of those fields makes getDeclaredField throw here.
     */
    private void add(String entity, String name, String value) throws Exception {
        Parameter p = new Parameter();
        for (String[] field : new String[][] {{"entity", entity}, {"parameterName", name}, {"value", value}}) {
            Field f = Parameter.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            f.set(p, field[1]);
        }
        parameters.add(p);
    }

    /**
     * One pad is three parameters, X, Y and Z, all under the pad's name.
     */
    private void pad(String name, String x, String y, String z) throws Exception {
        add(name, "X", x);
        add(name, "Y", y);
        add(name, "Z", z);
    }

    /**
     * Every call to array() builds a new array over the same shared list, so later parameters
     * reach every array made afterwards.
     */
    private EvlaAntennaArray array() {
        EvlaAntennaArray array = new EvlaAntennaArray();
        array.setParameterProvider((ParameterProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ParameterProvider.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return parameters;
                }
            }));
        return array;
    }

    @Test
    public void antennasInLineWithThePoleShadowEachOther() throws Exception {
        // N01 and N02 20 m apart along the polar axis, W1 20 m east of N01
        pad("N01", "0", "0", "0");
        pad("N02", "0", "0", "20");
        pad("W1", "0", "20", "0");
        // The locations "N1" and "n02" differ in spelling from the pad names N01 and N02. The ea01
        // and ea02 assertions below only hold if they resolve to those pads.
        add("ea01", "LOCATION", "N1");
        add("ea02", "LOCATION", "n02");
        SimpleSkyPosition pole = new SimpleSkyPosition();
        pole.setLongitude(new Longitude("0.0"));
        pole.setLatitude(new Latitude("90.0"));
        LocalSiderealTime lst = new LocalSiderealTime(new Date());

        // Seen from the pole, N01 and N02 lie one behind the other, giving the full 25 m shadow.
        // W1, 20 m to the side, overlaps by only 5 m, which is 20 percent and falls under the 50
        // threshold.
        List<AntennaShadow> shadows = array().getShadowedAntennas(pole, lst, 50.0);
        assertEquals(1, shadows.size());
        assertEquals("ea01", shadows.get(0).getLookingAntenna());
        assertEquals("ea02", shadows.get(0).getShadowingAntenna());
        assertEquals(25.0, shadows.get(0).getSizeOfShadow().toUnits(DistanceUnits.METER).doubleValue(), 1e-6);

        // in D the pads 1 are used too: W1 beside N01 casts a 5 m shadow, under 50% but over 5%
        shadows = array().getShadowedAntennas(TelescopeConfiguration.VLA_D, pole, lst, 5.0);
        assertEquals(3, shadows.size());
        assertTrue(array().getShadowedAntennas(TelescopeConfiguration.VLA_A, pole, lst, 0.0).isEmpty());
    }
}
