/*
 * Fills a MySQL-compatible database with three people, a prefix, a suffix, emails and a phone, and
 * then checks CasUserDao against those rows. The JDBC URL comes from the cas.jdbcUrl system
 * property. The tables are cleared and refilled once per class, so both tests see the same data.
 * One test captures what CasUserDao.main prints to standard output and checks which users appear.
 * The other reads one user by global id, and also an id that has no row.
 */
package edu.lorvero.network.cas.kludge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.lorvero.user.User;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs the MariaDB (or MySQL) server that .ci/run starts, with the schema of
 * cas-user-schema.sql loaded; the JDBC URL is the cas.jdbcUrl setting, else the one below.
 */
public class CasUserDaoTest {

    private static final String URL =
        "jdbc:mysql://localhost:3306/casdb?user=casuser&password=casuser&useSSL=false";

    @BeforeClass
    public static void fillDatabase() throws SQLException {
        // Keeps a URL passed with -Dcas.jdbcUrl, and otherwise writes the default back into the
        // property so any later reader of it sees the same value.
        System.setProperty("cas.jdbcUrl", System.getProperty("cas.jdbcUrl", URL));
        try (Connection c = DriverManager.getConnection(System.getProperty("cas.jdbcUrl"))) {
            // email and phone go before person, and person before the prefix and suffix tables, so
            // the rows that refer to others are deleted first and the deletes still succeed if
            // foreign keys link these tables.
            for (String table : new String[] {"email", "phone", "person", "personPrefix", "personSuffix"}) {
                c.createStatement().executeUpdate("DELETE FROM " + table);
            }
            update(c, "INSERT INTO personPrefix VALUES (?, ?)", 1, "Dr.");
            update(c, "INSERT INTO personSuffix VALUES (?, ?)", 1, "Jr.");
            // Values follow the table's column order: 1001 has prefix 1 and no suffix, 1002 has
            // suffix 1 and no prefix, and 1003 has neither.
            String person = "INSERT INTO person VALUES (?, ?, ?, ?, ?, ?)";
            update(c, person, 1001, 1, "Jane", "Doe", null, null);
            update(c, person, 1002, null, "John", "Doerr", "Jack", 1);
            update(c, person, 1003, null, "Ann", "Smith", null, null);
            String email = "INSERT INTO email (person_id, email, defaultEmail) VALUES (?, ?, ?)";
            // 1001 gets two addresses and only the second is the default, so the tests can tell
            // the default apart from the other one.
            update(c, email, 1001, "jane@old.example", false);
            update(c, email, 1001, "jane@example.org", true);
            update(c, email, 1003, "ann@example.org", true);
            update(c, "INSERT INTO phone (person_id, phone, defaultPhone) VALUES (?, ?, ?)",
                   1001, "+1 555 0100", true);
        }
    }

    /**
     * JDBC parameters are numbered from 1, hence i + 1 for the i-th value.
     */
    private static void update(Connection c, String sql, Object... values) throws SQLException {
        PreparedStatement s = c.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            s.setObject(i + 1, values[i]);
        }
        s.executeUpdate();
    }

    @Test
    public void mainListsUsersWhoseLastNameStartsWithDoe() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush makes println output reach the buffer; the finally block restores stdout even
        // if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            CasUserDao.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String printed = out.toString();
        // The expected line is the formal name with its prefix and suffix, then the global id in
        // parentheses, then the default email; 1002 has no email, so its line ends right after the
        // space.
        assertTrue(printed, printed.contains("got user: Dr. Jane Doe (1001) jane@example.org"));
        assertTrue(printed, printed.contains("got user: John Doerr Jr. (1002) "));
        // Smith does not match the name filter, and the non-default address must never be chosen.
        assertFalse(printed, printed.contains("Smith") || printed.contains("old.example"));
    }

    @Test
    public void userForGlobalIdTakesTheDefaultPhoneAndEmail() throws SQLException {
        User u = new CasUserDao().getUserForGlobalId(1001).getUser();
        assertEquals("Dr. Jane Doe", u.getFormalName());
        assertEquals("+1 555 0100", u.getDefaultPhoneNumber());
        assertEquals("jane@example.org", u.getDefaultEmail());
        // An id with no person row gives null rather than an exception.
        assertNull(new CasUserDao().getUserForGlobalId(9999));
    }
}
