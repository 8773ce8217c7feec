package edu.lorvero.sss.model.source;

import java.util.Collection;

/**
 * Told about changes to the sources of a <code>SourceLookupTable</code>.
 */
public interface SourceTableListener
{
    public void sourceAdded(Source source, SourceLookupTable table);

    public void sourcesAdded(Collection<Source> sources, SourceLookupTable table);

    public void sourceRemoved(Source source, SourceLookupTable table);

    public void entriesCleared(SourceLookupTable table);
}
