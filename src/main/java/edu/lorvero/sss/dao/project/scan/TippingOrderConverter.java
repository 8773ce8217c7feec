/*
 * Binds BaseEnumConverter to the TippingOrder enum by passing that enum's class to the superclass
 * constructor.
 */
package edu.lorvero.sss.dao.project.scan;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.project.scan.TippingOrder;

public class TippingOrderConverter extends BaseEnumConverter<TippingOrder> {

    public TippingOrderConverter() {
        super(TippingOrder.class);
    }

}
