package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.model.resource.Resource;

/**
 * Told when the resource that a {@link Scan} uses changes.
 */
public interface ScanListener {
    void scanResourceReplaced(Scan scan, Resource oldResource, Resource newResource);

    void scanNowUsingResourceOfPriorScan(Scan scan);

    void scanNowUsingOwnResource(Scan scan);
}
