/*
 * Binds BaseEnumConverter to the ScanIntent enum, passing only the enum class to the superclass
 * constructor.
 */
package edu.lorvero.sss.dao.project.scan;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.project.scan.ScanIntent;

public class ScanIntentConverter extends BaseEnumConverter<ScanIntent> {

    public ScanIntentConverter() {
        super(ScanIntent.class);
    }

}
