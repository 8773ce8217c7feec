package edu.lorvero.user;

import java.io.Reader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Reads the XML of the CAS user query service.
 */
public class UserUtil {

    public static QueryResult makeQueryResultFromXml(Reader xml) throws JAXBException {
        return (QueryResult) JAXBContext.newInstance(QueryResult.class)
                                        .createUnmarshaller().unmarshal(xml);
    }
}
