/*
 * Decides whether a program block passes based on its acceptable telescope configurations. The
 * allowed set starts full, can be narrowed with `setTelescopeConfigurations`, and `selectFrom`
 * applies `allows` to a mixed collection.
 */
package edu.lorvero.sss.model.project;

import edu.lorvero.sss.model.resource.TelescopeConfiguration;
import edu.lorvero.sss.util.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

public class ProgramBlockFilter implements Filter<ProgramBlock> {
  
  private EnumSet<TelescopeConfiguration> teleCfgs;
  
  public ProgramBlockFilter() {
    teleCfgs = EnumSet.noneOf(TelescopeConfiguration.class);
    clearAll();
  }
  
  public void clearAll() {
    clearTelescopeConfigurations();
  }
  
  public void clearTelescopeConfigurations() {
    // Refills the set with every configuration, so after this call the filter blocks only null
    // blocks and blocks listing no configurations.
    teleCfgs.addAll(Arrays.asList(TelescopeConfiguration.values()));
  }
  
  public void setTelescopeConfigurations(TelescopeConfiguration ... goodCfgs) {
    teleCfgs.clear();
    for (TelescopeConfiguration tc : goodCfgs) {
      teleCfgs.add(tc);
    }    
  }
  
  @Override
  public boolean blocks(ProgramBlock pb) {
    // A block passes only if at least one of its acceptable configurations is in the allowed set.
    // An empty configuration list or an empty allowed set therefore blocks it.
    if (pb == null) return true;
    boolean blockPb = true;
    for (TelescopeConfiguration pbCfg : pb.getAcceptableConfigurations()) {
      if (teleCfgs.contains(pbCfg)) {
        blockPb = false;
        break;
      }
    }
    if (blockPb) return true;    
    return false;
  }

  @Override
  public boolean allows(ProgramBlock pb) {
    return !blocks(pb);
  }

  public Collection<ProgramBlock> selectFrom(Collection<?> bag) {
    Collection<ProgramBlock> selection = new ArrayList<ProgramBlock>();
    // Items that are not `ProgramBlock`s are skipped rather than rejected with an error.
    for (Object candidate : bag) {
      if (candidate instanceof ProgramBlock) {
      ProgramBlock pb = (ProgramBlock) candidate;          
        if (allows(pb)) selection.add(pb);
      }
    }
    return selection;    
  }

}
