package edu.lorvero.user;

import java.util.ArrayList;
import java.util.List;

/**
 * A user known to CAS, with the contact details that scripts print. A detail that the record
 * lacks reads as an empty string.
 */
public class User extends UserType {

    public User() {
    }

    /**
     * Copies a user record of a query result.
     */
    public User(UserType t) {
        globalId = t.globalId;
        name = t.name;
        phone = t.phone;
        email = t.email;
        affiliationInfo = t.affiliationInfo;
    }

    /**
     * The users of a query result, in its order; empty if it found none.
     */
    public static List<User> fromQuery(QueryResult result) {
        List<User> users = new ArrayList<User>();
        for (UserType t : result.getUser()) {
            users.add(new User(t));
        }
        return users;
    }

    /**
     * Prefix, first name, last name and suffix, those given, separated by blanks.
     */
    public String getFormalName() {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            for (String s : new String[] {name.getPrefix(), name.getFirstName(),
                                          name.getLastName(), name.getSuffix()}) {
                if (s != null && s.length() > 0) {
                    sb.append(sb.length() > 0 ? " " : "").append(s);
                }
            }
        }
        return sb.toString();
    }

    public String getDefaultPhoneNumber() {
        return phone == null ? "" : phone;
    }

    public String getDefaultEmail() {
        return email == null ? "" : email;
    }
}
