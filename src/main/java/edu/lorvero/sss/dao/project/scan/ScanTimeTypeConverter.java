/*
 * Binds BaseEnumConverter to ScanTimeType and replaces its read path so that four short stored
 * names load as longer enum constants; writing is left to the base class.
 */
package edu.lorvero.sss.dao.project.scan;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.project.scan.ScanTimeType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.HibernateException;

public class ScanTimeTypeConverter extends BaseEnumConverter<ScanTimeType> {

    public ScanTimeTypeConverter() {
        super(ScanTimeType.class);
    }

    /**
     * Returns null when the column is SQL NULL. The alias match ignores case, but any other stored
     * text goes to Enum.valueOf unchanged, so it must equal a constant name exactly or an
     * IllegalArgumentException is thrown.
     */
    @Override
    public Object nullSafeGet(ResultSet resultSet, String[] names, Object owner)
            throws HibernateException, SQLException {

        String value = resultSet.getString(names[0]);
        ScanTimeType result = null;

        if (!resultSet.wasNull()) {
            // For example, a stored "start" or "START" becomes START_LST before the lookup.
            if (value.equalsIgnoreCase("DURATION")) {
                value = "DURATION_SIDEREAL";
            } else if (value.equalsIgnoreCase("ON_SOURCE")) {
                value = "ON_SOURCE_SIDEREAL";
            } else if (value.equalsIgnoreCase("START")) {
                value = "START_LST";
            } else if (value.equalsIgnoreCase("STOP")) {
                value = "STOP_LST";
            }
            result = Enum.valueOf(ScanTimeType.class, value);
        }
        return result;
    }

}
