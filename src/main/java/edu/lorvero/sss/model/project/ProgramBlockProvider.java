package edu.lorvero.sss.model.project;

import edu.lorvero.sss.model.RepositoryException;

import java.util.List;

/**
 * Implemented by anything that can be used as a source of ProgramBlock data.
 */
public interface ProgramBlockProvider {
  
  /**
   * Retrieve a collection of ProgramBlocks that meet the criteria specified by the 
   * provided filter object.
   * 
   * @param filter ProgramBlockFilter used to retrieve only specifc ProgramBlock(s).
   * 
   * @return A list of matching ProgramBlocks.
   * 
   * @throws RepositoryException Thrown if there is a problem retrieving the ProgramBlocks.
   */
  public List<ProgramBlock> getProgBlocks(ProgramBlockFilter filter) throws RepositoryException;

  /**
   * Retrieve a collection of all ProgramBlocks.
   * 
   * @return A list of ProgramBlocks.
   * 
   * @throws RepositoryException Thrown if there is a problem retrieving the ProgramBlocks.
   */
  public List<ProgramBlock> getAllProgBlocks() throws RepositoryException;

}
