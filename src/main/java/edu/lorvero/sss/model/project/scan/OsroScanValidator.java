/*
 * Adds WIDAR subband placement checks to the generic scan checks. They run only when the scan does
 * not reuse the prior scan's resource, has a resource, and its first backend is WIDAR. In that
 * case the antenna electronics are tuned to the scan's tuning specs, and the backend is then
 * handed to the placement validator. Its failures are added to the inherited list.
 */
package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.model.resource.AntennaElectronics;
import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.TelescopeBackend;
import edu.lorvero.sss.model.resource.TuningSpecification;
import edu.lorvero.sss.model.resource.evla.EvlaWidarConfiguration;
import edu.lorvero.sss.model.resource.evla.OsroSubbandPlacementValidator;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class OsroScanValidator extends ScanValidator<Scan> {

	private OsroSubbandPlacementValidator widarValidator = new OsroSubbandPlacementValidator();
	/**
	 * Set once when this validator is built, so every validation by this instance tunes for the
	 * same instant.
	 */
	private Date dummyDopplerDate = new Date();
	
	public OsroScanValidator(){
		super(OsroScanValidator.class.getName(), Scan.class);
	}

    @Override
    protected void validate(){
    	super.validate();
    	if (!target.getUseResourceOfPriorScan()){
    		Resource r = target.getResource();
        	if (r != null){
	    		List<TelescopeBackend> backends = r.getBackends();
	        	if (!backends.isEmpty()){
	        		TelescopeBackend backend = r.getBackends().get(0);
	        		if (backend.getName().equals(CorrelatorName.WIDAR)){
	
	        			AntennaElectronics antElec = r.getAntennaElectronics();
	        			Map<String, TuningSpecification> tuningSpecs = target.getTuningSpecs(dummyDopplerDate);
	        			antElec.tuneTo(tuningSpecs.values(), dummyDopplerDate);
	
	        			EvlaWidarConfiguration widar = (EvlaWidarConfiguration)backend;
	        			failures.addAll(widarValidator.validate(widar, purpose));        		
	        		}
	        	}
        	}
    	}
    }
}
