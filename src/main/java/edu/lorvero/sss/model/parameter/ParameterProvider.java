package edu.lorvero.sss.model.parameter;

import edu.lorvero.sss.dao.parameter.SearchRequest;
import edu.lorvero.sss.model.RepositoryException;

import java.util.List;
import java.util.Set;

import org.hibernate.ScrollableResults;

/**
 * This interface defines a means for clients to use to acquire
 * parameters and for prospective providers to implement. The repository
 * could be a file, a database, or some other external service.
 *
 */

public interface ParameterProvider {

    /**
     * Search for and return a list of parameters that match the provided
     * parameters. The search is a conjunctive search, meaning that the
     * parameters supplied are and'ed together. <code>Null</code>
     * values for the fields are interpreted as wildcard values.
     *
     * @param entity the entity of interest or null
     * @param parameterName the parameter name of interest or null
     * @param modifiedBy the name of the person who last modified the parameter
     * or null
     * @return a collection of parameters matching the search criteria
     *
     */

    public List<Parameter> findParameters(
                            String entity,
                            String parameterName,
                            String modifiedBy
                            ) throws RepositoryException;

    /**
     * Given a parameter's id, find and then return the parameter or
     * null if the id is unrecognized.
     *
     * @param id the id of interest
     * @return the parameter having the suplied id
     *
     */

    public Parameter findParameterById(long id) throws RepositoryException;

	/**
	 * Given a parameter name, return a list of the parameters having that
	 * name.
	 *
	 * @param parameterName the name of the parameter to resolve
	 * @return a list of parameters that matches the parameterName
	 */

	public List<Parameter> findParameterByName(String parameterName)
	                                                   throws RepositoryException;

	/**
	 * Return a list of the parameters held by the repository.
	 *
	 * @return a List of the parameters
	 */

	public List<Parameter> getParameters() throws RepositoryException;

	/**
	 * Return a list of the parameters held by the repository, optionally
	 * forcing the repository contents to be reread.
	 *
	 * @param fresh
	 * If set to true force a copy to be repopulated. If set to false, a cached
	 * copy of the repository contents may be used.
	 * @return a List of the parameters
	 */

	public List<Parameter> getParameters(boolean fresh) throws RepositoryException;

	/**
	 * Return a list of the parameters held by the repository that the given
	 * filter allows.
	 *
	 * @param filter a parameter filter
	 * @return a List of the parameters
	 */

	public List<Parameter> getParameters(ParameterFilter filter)  throws RepositoryException;

    /**
     * Returns true if a parameter repository connection can be established
     * within the timeout limit and false otherwise.
     *
     * @param timeout a timeout used to abort a connection attempt
     * @return true is a connection is established before the time out
     * elapses and false if the connection isn't established
     *
     */

    public boolean ping(int timeout);

	/**
	 * Return a list of the parameters held by the repository that the given
	 * filter allows, optionally forcing the repository contents to be reread.
	 *
	 * @param filter a parameter filter
	 * @param fresh
	 * If set to true force a copy to be repopulated. If set to false, a cached
	 * copy of the repository contents may be used.
	 * @return a List of the parameters
	 */

	public List<Parameter> getParameters(ParameterFilter filter, boolean fresh) throws RepositoryException;

	/**
	 * Return the parameter of the entity, name and band (null: no band) with the highest
	 * version, or null if there is none.
	 */
	public Parameter findLatestParameter(String entity, String parameterName, String band)
	                                                   throws RepositoryException;

	/** Return the parameters that the search request selects, in its order. */
	public List<Parameter> getParameters(SearchRequest searchRequest) throws RepositoryException;

	/**
	 * As getParameters(SearchRequest), keeping only the highest version of each entity, name and
	 * band when mostRecentOnly is true.
	 */
	public List<Parameter> getParameters(SearchRequest searchRequest, boolean mostRecentOnly)
	                                                   throws RepositoryException;

	/** As getParameters(SearchRequest), as a cursor that the caller closes. */
	public ScrollableResults getScrollableResults(SearchRequest searchRequest)
	                                                   throws RepositoryException;

	/** As getParameters(SearchRequest, boolean), as a cursor that the caller closes. */
	public ScrollableResults getScrollableResults(SearchRequest searchRequest,
	                                              boolean mostRecentOnly) throws RepositoryException;

	public void save(Parameter parameter) throws RepositoryException;

	public void save(Set<Parameter> parameters) throws RepositoryException;

	public void delete(Parameter parameter) throws RepositoryException;

	/** Delete the parameter with this id; an unknown id is ignored. */
	public void delete(int id) throws RepositoryException;
}
