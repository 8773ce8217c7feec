/*
 * Tests HibernateParameterDao against a database that is refilled once per class with five
 * parameters: ea01 LOCATION versions 1 and 2, ea10 LOCATION version 1, and ea01 DELAY for band X
 * (version 1) and band L (version 3). The five values are all distinct, so comparing values shows
 * exactly which rows a query returned. Searches go through SearchRequest with SQL LIKE patterns,
 * and filters go through ParameterFilter with regular expressions. Several queries are also run
 * with the most-recent-only flag.
 */
package edu.lorvero.sss.dao.parameter;

import static org.junit.Assert.assertEquals;

import edu.lorvero.sss.model.parameter.EntityType;
import edu.lorvero.sss.model.parameter.Parameter;
import edu.lorvero.sss.model.parameter.ParameterFilter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.hibernate.ScrollableResults;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HibernateParameterDao on the PostgreSQL database of parameter_hibernate.cfg.xml (database and
 * user rascl on this machine, as .ci/run sets them up), emptied first.
 */
public class HibernateParameterDaoTest {

    /**
     * Shared by all tests and built once in fillDatabase.
     */
    private static HibernateParameterDao dao;

    /**
     * Sets private fields by reflection, so the names in fields must match Parameter's declared
     * fields; effectiveDate is always the current time.
     */
    private static Parameter parameter(String entity, String name, String band, int version,
                                       String value, String modifiedBy) throws Exception {
        Parameter p = new Parameter();
        String[] fields = {"entity", "parameterName", "band", "version", "value", "modifiedBy", "effectiveDate"};
        Object[] values = {entity, name, band, version, value, modifiedBy, new Date()};
        for (int i = 0; i < fields.length; i++) {
            Field f = Parameter.class.getDeclaredField(fields[i]);
            f.setAccessible(true);
            f.set(p, values[i]);
        }
        return p;
    }

    @BeforeClass
    public static void fillDatabase() throws Exception {
        dao = new HibernateParameterDao("/parameter_hibernate.cfg.xml", null);
        // Deletes whatever is already stored, so the expected lists see only the five rows below.
        dao.delete(dao.getParameters());
        dao.save(new HashSet<Parameter>(Arrays.asList(
            parameter("ea01", "LOCATION", null, 1, "N1", "jane"),
            parameter("ea01", "LOCATION", null, 2, "N2", "jane"),
            parameter("ea10", "LOCATION", null, 1, "W3", "o'brien"),
            parameter("ea01", "DELAY", "X", 1, "1.5", "o'brien"),
            parameter("ea01", "DELAY", "L", 3, "2.5", "jane"))));
    }

    /** The values of the parameters, sorted unless ordered is set. */
    private static List<String> values(List<?> parameters, boolean ordered) {
        List<String> values = new ArrayList<String>();
        for (Object p : parameters) {
            values.add(((Parameter) p).getValue());
        }
        if (!ordered) {
            Collections.sort(values);
        }
        return values;
    }

    private static ParameterFilter filter(Pattern entity, Pattern band, Pattern modifiedBy) {
        ParameterFilter f = new ParameterFilter();
        f.setEntityPattern(entity);
        f.setBandPattern(band);
        f.setModifiedByPattern(modifiedBy);
        return f;
    }

    @Test
    public void parametersAreSavedAndSearched() throws Exception {
        SearchRequest request = new SearchRequest();
        // A LIKE pattern with backslash as the escape character; "ea0%" matches ea01 but not ea10.
        request.addSearchItem(new SearchItem("entity", "ea0%", '\\'));
        // Sorted by version descending, then by value ascending: 2.5 (v3), N2 (v2), then 1.5 and
        // N1 (both v1).
        request.addOrderItem(new OrderItem("version", OrderItem.DESCENDING));
        request.addOrderItem(new OrderItem("value", OrderItem.ASCENDING));
        assertEquals(Arrays.asList("2.5", "N2", "1.5", "N1"), values(dao.getParameters(request), true));
        // With most-recent-only, N1 drops out because LOCATION version 2 replaces it. DELAY X
        // stays because its band differs from DELAY L's.
        assertEquals(Arrays.asList("2.5", "N2", "1.5"), values(dao.getParameters(request, true), true));
        // The entity and name are given in a different case from the stored ones, and N2 is still
        // found.
        assertEquals("N2", dao.findLatestParameter("EA01", "location", null).getValue());
    }

    @Test
    public void filtersUseTheRegexMatchAndBlankMeansNoBand() throws Exception {
        // "ea0" selects ea01's rows even though it does not match the whole name. Values are
        // sorted as strings, so digits come before letters.
        assertEquals(Arrays.asList("1.5", "2.5", "N1", "N2"),
                     values(dao.getParameters(filter(Pattern.compile("ea0"), null, null)), false));
        // The blank band pattern keeps only rows without a band, which here are the three LOCATION
        // rows of ea01 and ea10.
        ParameterFilter noBand = filter(EntityType.ANTENNA.getPattern(), ParameterFilter.BLANK_PATTERN, null);
        assertEquals(Arrays.asList("N1", "N2", "W3"), values(dao.getParameters(noBand), false));
        assertEquals(Arrays.asList("N2", "W3"), values(dao.getParameters(noBand, true), false));
        // Only DELAY X is both in band X or L and modified by o'brien; W3 is also by o'brien but
        // has no band.
        assertEquals(Arrays.asList("1.5"),
                     values(dao.getParameters(filter(null, Pattern.compile("[XL]"), Pattern.compile("o'b.*"))), false));
    }

    @Test
    public void scrollingFindsWhatListingFinds() throws Exception {
        SearchRequest request = new SearchRequest();
        request.addSearchItem(new SearchItem("parameterName", "loc%", '\\'));
        for (boolean mostRecentOnly : new boolean[] {false, true}) {
            List<Object> scrolled = new ArrayList<Object>();
            // The first column of each row holds a Parameter, as values casts it; the rows are
            // closed once they have been read.
            ScrollableResults rows = dao.getScrollableResults(request, mostRecentOnly);
            while (rows.next()) {
                scrolled.add(rows.get(0));
            }
            rows.close();
            assertEquals(values(dao.getParameters(request, mostRecentOnly), false), values(scrolled, false));
        }
    }
}
