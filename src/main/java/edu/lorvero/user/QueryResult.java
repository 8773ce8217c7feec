package edu.lorvero.user;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The users that one query of the CAS user query service returned.
 */
@XmlRootElement(name = "query-result")
public class QueryResult {

    private List<UserType> user = new ArrayList<UserType>();

    public List<UserType> getUser() {
        return user;
    }
}
