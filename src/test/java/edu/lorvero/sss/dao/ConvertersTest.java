/*
 * Finds every Hibernate UserType in the dao packages by walking the compiled class directory. It
 * then round-trips null and sample values through each one using an in-memory HSQL table. For each
 * converter it creates a one-column table T, with the type the dialect names for the converter's
 * first SQL type. Each value is written, read back and passed through disassemble and assemble,
 * and the table is dropped before the next converter. Non-enum converters take their values from
 * samples(), keyed by the class the converter returns.
 */
package edu.lorvero.sss.dao;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.measure.FluxDensity;
import edu.lorvero.sss.measure.FluxDensityUnits;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.model.resource.AntennaElectronics;
import edu.lorvero.sss.model.resource.AntennaElectronicsConfiguration;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.TelescopeType;
import edu.lorvero.sss.model.resource.TuningSpecification;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.hibernate.usertype.UserType;
import org.junit.Test;

/**
 * Every Hibernate converter of edu.lorvero.sss.dao and its sub-packages stores values in a column
 * of the type it reports, as Hibernate's HSQL dialect creates it, and reads them back (null
 * too); so does its cache form. Enum converters are tried with every constant, the others with
 * the values below.
 */
public class ConvertersTest {

    /**
     * Non-enum converters take their values from here, keyed by returned class; a converter whose
     * returned class has no entry fails the test. The infinity constants check that MathUtil's
     * unbounded values survive storage, not only finite numbers.
     */
    private static Map<Class<?>, List<?>> samples() throws Exception {
        AntennaElectronics x = TelescopeType.EVLA.makeElectronics();
        x.configureFor(ReceiverBand.EVLA_X);
        // Configured for the X band and tuned, so the sample carries a band and a tuning, not only
        // the telescope type.
        x.tuneTo(null, new TuningSpecification("A0/C0", new Frequency("9.0")));
        XMLGregorianCalendar t = DatatypeFactory.newInstance().newXMLGregorianCalendar("2011-02-03T04:05:06.789Z");
        Map<Class<?>, List<?>> samples = new HashMap<Class<?>, List<?>>();
        samples.put(BigDecimal.class, Arrays.asList(new BigDecimal("12.5"), new BigDecimal("-0.001"),
                                                    MathUtil.POSITIVE_INFINITY, MathUtil.NEGATIVE_INFINITY));
        samples.put(XMLGregorianCalendar.class, Arrays.asList(t));
        samples.put(Frequency.class, Arrays.asList(new Frequency("1420.405752", FrequencyUnits.MEGAHERTZ),
                                                   new Frequency(MathUtil.POSITIVE_INFINITY)));
        samples.put(FluxDensity.class, Arrays.asList(new FluxDensity("250", FluxDensityUnits.MILLIJANSKY)));
        samples.put(AntennaElectronicsConfiguration.class, Arrays.asList(x));
        return samples;
    }

    @Test
    public void convertersRoundTripTheirValues() throws Exception {
        List<Class<?>> converters = new ArrayList<Class<?>>();
        // Starts from the directory holding BaseEnumConverter.class. File(URI) accepts only file
        // URIs, so this works only when the classes sit in a directory rather than a jar.
        find(new File(BaseEnumConverter.class.getResource("BaseEnumConverter.class").toURI()).getParentFile(),
             "edu.lorvero.sss.dao", converters);
        // Guards against a walk that finds nothing, which would let the loop below pass without
        // checking anything.
        assertFalse(converters.isEmpty());
        Map<Class<?>, List<?>> samples = samples();
        Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:converters", "SA", "");
        Statement st = c.createStatement();
        for (Class<?> type : converters) {
            UserType conv = (UserType) type.newInstance();
            // Null goes first so every converter's null path is tried.
            List<Object> values = new ArrayList<Object>(Arrays.asList((Object) null));
            if (conv instanceof BaseEnumConverter) {
                values.addAll(Arrays.asList(conv.returnedClass().getEnumConstants()));
            } else {
                assertNotNull("no sample values for " + type, samples.get(conv.returnedClass()));
                values.addAll(samples.get(conv.returnedClass()));
            }
            st.execute("CREATE TABLE T (V "
                       + new CascadingHSQLDialect().getTypeName(conv.sqlTypes()[0], 255, 19, 2) + ")");
            for (Object v : values) {
                PreparedStatement insert = c.prepareStatement("INSERT INTO T VALUES (?)");
                conv.nullSafeSet(insert, v, 1);
                insert.executeUpdate();
                ResultSet rs = st.executeQuery("SELECT V FROM T");
                rs.next();
                String what = type.getSimpleName() + ": " + v;
                // Equality is judged by the converter's own equals, not by Object.equals.
                assertTrue(what, conv.equals(v, conv.nullSafeGet(rs, new String[] {"V"}, null)));
                // Checks the cache form: disassemble and then assemble must give back an equal
                // value.
                assertTrue(what, conv.equals(v, conv.assemble(conv.disassemble(v), null)));
                // Emptying T leaves exactly one row for the next value, since only the first row
                // is read.
                st.execute("DELETE FROM T");
            }
            // Dropping T lets the next converter create it with its own column type.
            st.execute("DROP TABLE T");
        }
        c.close();
    }

    /**
     * Recurses into subdirectories, extending pkg by each directory name; a "project" directory
     * under edu.lorvero.sss.dao gives edu.lorvero.sss.dao.project. Names containing "$" (nested
     * and anonymous classes) are skipped, and the six characters of ".class" are cut off.
     */
    private static void find(File dir, String pkg, List<Class<?>> converters) throws Exception {
        for (File f : dir.listFiles()) {
            String name = f.getName();
            if (f.isDirectory()) {
                find(f, pkg + "." + name, converters);
            } else if (name.endsWith(".class") && !name.contains("$")) {
                // Not initialized: the programs among these classes open databases when they load.
                Class<?> c = Class.forName(pkg + "." + name.substring(0, name.length() - 6), false,
                                           ConvertersTest.class.getClassLoader());
                // BaseEnumConverter itself is left out. Each class that is kept must have a
                // no-argument constructor, because the test creates it with newInstance.
                if (UserType.class.isAssignableFrom(c) && c != BaseEnumConverter.class) {
                    converters.add(c);
                }
            }
        }
    }
}
