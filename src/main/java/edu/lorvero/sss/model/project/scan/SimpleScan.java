package edu.lorvero.sss.model.project.scan;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A scan of a source with nothing beyond what every {@link Scan} has. It is the scan of modes that
 * need no special properties, e.g. {@link ScanMode#STANDARD_OBSERVING}.
 */
@XmlRootElement
public class SimpleScan extends Scan {

    SimpleScan() {
    }
}
