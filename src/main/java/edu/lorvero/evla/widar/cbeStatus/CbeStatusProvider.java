/*
 * Declares a single source that supplies the current Cbe status.
 */
package edu.lorvero.evla.widar.cbeStatus;

public interface CbeStatusProvider {
    Cbe fetch();
}
