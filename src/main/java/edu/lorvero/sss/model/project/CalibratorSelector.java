/*
 * Gathers calibrator sources from a set of registered providers and groups them by scan mode. The
 * two-argument findCalibratorsFor builds a set of modes, then calls the three-argument form once
 * per mode. That form builds a SourceFilter and merges what every provider returns for it. The
 * provider set is the only shared state, so providers must be added before a query to take part in
 * it.
 */
package edu.lorvero.sss.model.project;

import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.project.scan.ScanMode;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceFilter;
import edu.lorvero.sss.model.source.SourceProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CalibratorSelector {

    /**
     * Being a set, it keeps one entry for a provider added twice, as judged by the provider's
     * equals and hashCode.
     */
    private Set<SourceProvider> providers = new HashSet<SourceProvider>();
    
    public void addProvider(SourceProvider newProvider) {
        // A null provider is dropped without error.
        if (newProvider != null) {
            providers.add(newProvider);
        }
    }
    
    public void removeAllProviders() {
        providers.clear();
    }
    
    public Map<ScanMode, Set<Source>> findCalibratorsFor(Object observationType, SkyPosition sourcePosition)
    {
        Map<ScanMode, Set<Source>> result = new HashMap<ScanMode, Set<Source>>();
        Set<ScanMode> obsModes = determineObservationModes(observationType);
        for (ScanMode obsMode : obsModes)
        {
            Set<Source> sources = findCalibratorsFor(obsMode, observationType, sourcePosition);
            // Each mode gets a key even when no provider returned anything, so callers see an
            // empty set rather than a missing key.
            result.put(obsMode, sources);
        }
        
        return result;
    }
    
    public Set<Source> findCalibratorsFor(
            ScanMode observationMode, 
            Object observationType, 
            SkyPosition sourcePosition) 
    {
        Set<Source> result = new HashSet<Source>();
        
        SourceFilter filter = configureFilterFor(observationMode, observationType, sourcePosition);
        
        for (SourceProvider provider : providers) {
            // A provider throwing RepositoryException adds nothing, but later providers are still
            // asked. Sources returned by several providers appear once in the union.
            try {
                result.addAll(provider.getSources(filter));
            } catch (RepositoryException ex) {
                // providers that fail are skipped
            }
        }
        
        return result;
    }
    
    private Set<ScanMode> determineObservationModes(Object observationType) {
        // TODO determine observation modes based on observationType
        Set<ScanMode> result = new HashSet<ScanMode>();
        // Every ScanMode constant is added, so the resulting map has one key per enum value.
        for (ScanMode type : ScanMode.values()) {
            result.add(type);
        }
        
        return result;
    }
    
    private SourceFilter configureFilterFor(
            ScanMode observationMode, 
            Object observationType,
            SkyPosition sourcePosition) {
        SourceFilter result = new SourceFilter();
        
        // TODO configure filter appropriate for observation 
        
        return result;
    }
    
}
