package edu.lorvero.sss.model.project;

import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.author.ProjectAuthor;

import java.util.List;

/**
 * Implemented by anything that can be used as a source of project data.
 */
public interface ProjectProvider {
  
  /**
   * Find the Project with the given unique database ID.
   * 
   * @param id Project ID.
   * 
   * @return Found Project or null.
   * 
   * @throws RepositoryException Thrown if there is a problem retrieving the Project.
   */
  public Project findById(long id) throws RepositoryException;
  
  /**
   * Find the Project with the given Project code.
   * 
   * @param code Project code.
   * 
   * @return Found Project or null.
   * 
   * @throws RepositoryException Thrown if there is a problem retrieving the Project.
   */  
  public Project findByCode(String code) throws RepositoryException;

  /**
   * Find all the Projects associated with the given user (Investigator).
   * 
   * @param userId User (Investigator) ID.
   * 
   * @return A possibly empty List of Projects.
   * 
   * @throws RepositoryException Thrown if there is a problem retrieving the Projects.
   */
  public List<Project> findByUserId(long userId) throws RepositoryException;
    
  /**
   * Find all the Projects associated with the given user (Investigator) and matching
   * the partial project code name.
   * 
   * @param userId User (Investigator) ID.
   * @param partialProjectCode Partial project code to match.
   * 
   * @return A possibly empty List of Projects.
   * 
   * @throws RepositoryException Thrown if there is a problem retrieving the Projects.
   */
  public List<Project> findProjects(Long userId, String partialProjectCode) throws RepositoryException;
  
  /**
   * Find all the Test Projects associated with the given user (Investigator).
   * 
   * @param userId User (Investigator) ID.
   * 
   * @return A possibly empty List of Projects.
   * 
   * @throws RepositoryException Thrown if there is a problem retrieving the Projects.
   */
  public List<Project> findTestProjects(Long userId) throws RepositoryException;
  
  /**
   * Retrieve a collection of all the Projects known to the given ProjectProvider.
   * 
   * @return List of all the Projects.
   * 
   * @throws RepositoryException Thrown if there is a problem retrieving the Projects.
   */    
  public List<Project> getAllProjects() throws RepositoryException;
  
  /**
   * Retrieve a collection of all Project codes.
   * 
   * @return List of all the Project codes.
   * 
   * @throws RepositoryException Thrown if there is a problem retrieving the codes.
   */
  public List<String> getProjectCodes() throws RepositoryException;

  public ProjectAuthor findOrCreateAuthor(long globalId) throws RepositoryException;

  public ProjectAuthor findOrCreateAuthor(long globalId, boolean onProposal) throws RepositoryException;

  public void save(Project project) throws RepositoryException;

  public void deleteById(long id) throws RepositoryException;

  public void delete(Project project) throws RepositoryException;

  public String getCodeForProjectWithID(long projectId) throws RepositoryException;

  public String getNextTestProjectCode(long globalId) throws RepositoryException;
}
