package edu.lorvero.evla.widar.cbeStatus;

/**
 * The WIDAR correlator back end (CBE) status, read by {@link CbeStatusProviderFile} from a status
 * report that cbeStatus.xsd validates.
 */
public class Cbe {
}
