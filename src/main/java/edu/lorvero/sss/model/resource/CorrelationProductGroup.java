package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.util.Identifiable;

import java.util.Collection;
import java.util.Set;
import java.util.SortedSet;

/**
 * CorrelationProductGroup represents a scheme used to determine the 
 * channels and polarization products resulting from correlator
 * observations.
 *
 * AllowablePolarizationProducts - sorted set of allowable polarization
 *                           products.
 * 
 * PolarizationProducts - set of polarization products that are
 *                           being provided as the result of a correlation
 *                           produced by the correlation product group.
 * 
 */
public interface CorrelationProductGroup
    extends Identifiable
{
    /**
     * clearId() clears the implementing type's id value so it can be
     * copied without violating rules of primary keys.
     */
    public void clearId();
    
    /**
     * Simple method to return this object's UUID.
     */
    public String getUUID();


    /**
     * Sorted set of products a group may offer. getPolarizationProducts holds the ones actually
     * selected, as a plain Set.
     */
    public SortedSet<StokesParameter> getAllowablePolarizationProducts();

    /**
     * Adds the allowable products in one call. addPolarizationProduct and addPolarizationProducts
     * add single or listed products instead, reporting whether or how many were added.
     */
    public void addAllAllowablePolarizationProducts();
    
    /**
     * Add a polarization product to the set of selected products.
     * 
     * @param product    Polarization product to add to the set of selected
     *                   polarization products.
     *                   
     * @return a value  true if the value was successfully added, false if  
     *         not. 
     */
    public boolean addPolarizationProduct(StokesParameter product);

    /**
     * Add polarization products to the set of selected products.
     * 
     * @param productsList   List of one or more polarization product enum
     *                       values to be added to the set of selected
     *                       polarization products.
     *                   
     * @return a value       total number of polarization products added 
     *                       to the set of selected products.  
     */
    public int addPolarizationProducts(Collection<StokesParameter> productsList);

    /**
     * Get a unique set of the polarization products selected for this
     * correlation product group.
     *
     * @return                A set of selected StokesParameter instances.
     */
    public Set<StokesParameter> getPolarizationProducts();

    /**
     * Remove a single StokesParameter from the set of selected
     * polarization products.
     *
     * @param    product      Polarization product to remove.
     *
     * @return                The number of StokesParameter objects that
     *                        were removed.
     */
    public int removePolarizationProduct(StokesParameter product);

    /**
     * Remove all selected polarization products.
     */
    public void removeAllPolarizationProducts();
    
    /**
     * Get the number of spectral points.
     *
     * @return                 The number of spectral points.
     */
    public int getSpectralPoints();

    /**
     * Get the spectral point width.
     *
     * @return                 The Frequency representing the spectral
     *                         point width.
     */
    public Frequency getSpectralPointWidth();

    /**
     * Get the spectral point width, in velocity units.
     *
     * @return                 The LinearVelocity representing the spectral
     *                         point width.
     */
    public LinearVelocity getSpectralPointVelocityWidth();
    
    /**
     * The number of spectral channels produced.
     *
     * @return                  The number of channels.
     */
    public int getSpectralChannels();

    /**
     * The number of spectral channels chosen for a specific StokesParameter.
     * 
     * @param   product         Polarization product of interest.
     * @return                  The number of channels.
     */
    public int getSpectralChannels(StokesParameter product);

    /**
     * Set the total amount of time spent integrating for a single correlation
     * product.
     *
     * @param   time        The approximate amount of time spent integrating
     *                      for the correlations in the correlator product.
     */
    public void setTotalIntegrationTime(TimeDuration time);
    
    /**
     * Get the total amount of time spent integrating for a single correlation
     * product.
     *
     * @return              The approximate amount of time spent integrating
     *                      for the correlations in the correlator product.
     */
    public TimeDuration getTotalIntegrationTime();
 
    /**
     * Get the total minimum amount of time spent integrating for a single correlation
     * product.
     *
     * @return              The minimum amount of time spent integrating
     *                      for the correlations in the correlator product.
     */
    public TimeDuration getMinimumTotalIntegrationTime();
 
    /**
     * Accept a visitor; the implementer defers to the visitor for its own
     * type.
     */
    public void host(CorrelationProductGroupVisitor visitor);

}
