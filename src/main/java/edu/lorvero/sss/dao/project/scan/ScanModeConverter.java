/*
 * Binds BaseEnumConverter to the ScanMode enum, passing only the enum class to the superclass
 * constructor.
 */
package edu.lorvero.sss.dao.project.scan;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.project.scan.ScanMode;

public class ScanModeConverter extends BaseEnumConverter<ScanMode> {

    public ScanModeConverter() {
        super(ScanMode.class);
    }
}
