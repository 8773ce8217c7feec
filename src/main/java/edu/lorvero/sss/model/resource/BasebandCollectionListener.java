package edu.lorvero.sss.model.resource;

import java.util.EventListener;

/**
 * Hears when basebands are added to or removed from a correlator configuration.
 */
public interface BasebandCollectionListener extends EventListener {

    public void basebandCollectionChanged(BasebandCollectionEvent event);
}
