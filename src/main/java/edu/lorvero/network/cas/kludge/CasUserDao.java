/*
 * Reads person rows from a MySQL database over JDBC and turns each row into a CasUser. Each query
 * method first calls reconnect, which opens a connection if none is usable. It then runs a
 * prepared statement and calls closeConnection in finally, so the connection never outlives one
 * call. getUserForGlobalId returns the first matching row or null. getUsersFromLastName returns
 * every row whose last name starts with the given text.
 */
package edu.lorvero.network.cas.kludge;

import edu.lorvero.sss.dao.user.CasUser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CasUserDao {

    private static final Logger LOG = Logger.getLogger(CasUserDao.class);

    /**
     * Read once at class load from the cas.jdbcUrl system property, with a built-in default when
     * it is unset.
     */
    private static final String jdbcUrl = System.getProperty("cas.jdbcUrl", "jdbc:mysql://cas-db.example/casdb?user=casuser&password=CHANGE_ME");

    /**
     * Set by reconnect and reset to null by closeConnection at the end of every query.
     */
    private Connection connection;
    static {
        // Loads the MySQL driver so DriverManager can find it; a failure is only logged, and the
        // later connect then fails with SQLException.
        try {
           Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            LOG.error("Class.forName failed.", ex);
        }
    }

    private void reconnect() throws SQLException{
        // Opens a new connection when there is none, it is closed, or it fails a 10-second
        // validity check.
        if (this.connection == null || this.connection.isClosed() || !this.connection.isValid(10) ){
            try {
                this.connection = DriverManager.getConnection(jdbcUrl);
            } catch (SQLException ex) {
                LOG.error("Unable to connect to CAS database!");
                throw ex;
            }
        }
    }

    /**
     * Called only after reconnect has set the connection; close errors are ignored, and the field
     * is always nulled so the next call reconnects.
     */
    private void closeConnection() {
        try {
            this.connection.close();
        } catch (SQLException e) {
            //doesn't need to be reported again:
            // if there was a problem closing the connection.  
            // Something else has probably gone wrong, and the error 
            // was reported then.
        } finally {
            this.connection = null;
        }
    }

    /**
     * Left joins keep a person with no prefix, suffix, default phone or default email, giving
     * nulls for those columns; more than one default phone or email yields several rows for one
     * person.
     */
    private static final String USER_BY_GLOBAL_ID_QUERY =
        "SELECT "
        + "  p.person_id, personPrefix, p.firstname, p.lastname, p.preferredName, "
        + "  personSuffix, phone, email "
        + "FROM "
        + "  person p "
        + "LEFT OUTER JOIN personSuffix ps "
        + "ON p.suffix = ps.personSuffix_id "
        + "LEFT OUTER JOIN personPrefix pp "
        + "ON p.prefix = pp.personPrefix_id "
        + "LEFT OUTER JOIN phone "
        + "ON phone.person_id = p.person_id AND phone.defaultPhone = TRUE "
        + "LEFT OUTER JOIN email "
        + "ON email.person_id = p.person_id AND email.defaultEmail = TRUE "
        + "WHERE "
        + "  p.person_id = ?";

    public CasUser getUserForGlobalId(long globalId) throws SQLException {

        reconnect();

        PreparedStatement statement = null;
        ResultSet results = null;
        try {
            statement = connection.prepareStatement(USER_BY_GLOBAL_ID_QUERY);
            statement.setLong(1, globalId);
            results = statement.executeQuery();
            // Only the first row is used; with no row there is no user.
            if (!results.first()) {
                return null;
            }
            // CasUser is built from the current row of the result set.
            CasUser casUser = new CasUser(results);

            return casUser;
        } finally {
            // Result set and statement are closed before the connection, each ignoring its own
            // close error.
            if (results != null) {
                try { results.close(); } catch (SQLException e) { }
            }
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) { }
            }
            closeConnection();
        }

    }

    /**
     * Runs a sample last-name search for "Doe" and prints each user found.
     */
    public static void main(String [] args) throws SQLException {

        CasUserDao casUserDao = new CasUserDao();

        List<CasUser> newList = casUserDao.getUsersFromLastName("Doe"); 

        System.out.println("got here");
        for (CasUser casUser: newList){
            System.out.println("got user: " + casUser);
        }
    }


    /**
     * Same columns and joins as the global-id query, filtered by a LIKE pattern on last name.
     */
    private static final String USERS_BY_LAST_NAME_QUERY = 
        "SELECT "
        + "  p.person_id, personPrefix, p.firstname, p.lastname, p.preferredName, "
        + "  personSuffix, phone, email "
        + "FROM "
        + "  person p "
        + "LEFT OUTER JOIN personSuffix ps "
        + "ON p.suffix = ps.personSuffix_id "
        + "LEFT OUTER JOIN personPrefix pp "
        + "ON p.prefix = pp.personPrefix_id "
        + "LEFT OUTER JOIN phone "
        + "ON phone.person_id = p.person_id AND phone.defaultPhone = TRUE "
        + "LEFT OUTER JOIN email "
        + "ON email.person_id = p.person_id AND email.defaultEmail = TRUE "
        + "WHERE "
        + "  p.lastName like ?";

    public List<CasUser> getUsersFromLastName(String nameToSeachFor) throws SQLException {

        reconnect();

        try {
            PreparedStatement statement = connection.prepareStatement(USERS_BY_LAST_NAME_QUERY);
            // The appended "%" makes this a prefix match, e.g. "Doe" matches "Doe" and "Doerr";
            // any wildcards already in the input stay wildcards.
            statement.setString(1, nameToSeachFor + "%");
            ResultSet results = statement.executeQuery();

            List<CasUser> casUsers = new ArrayList<CasUser>();

            // Collects every row, so one person can appear more than once; no match gives an empty
            // list.
            while(results.next()) {
                casUsers.add(new CasUser(results));
            }

            return casUsers;
        } finally {
            // Closing the connection also closes its statement and result set.
            closeConnection();
        }

    }



}
