/*
 * Binds BaseEnumConverter to the ReceiverBand enum by passing that enum's class to the superclass
 * constructor.
 */
package edu.lorvero.sss.dao.resource;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.resource.ReceiverBand;

public class ReceiverBandConverter extends BaseEnumConverter<ReceiverBand> {

    public ReceiverBandConverter() {
        super(ReceiverBand.class);
    }

}
