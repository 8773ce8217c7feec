/*
 * Collects optional restrictions on program blocks and turns them into a single Hibernate Criteria
 * query: observation types, telescope configurations, completion status, and whether the owning
 * project is a test. Each restriction pairs a flag with a value, and the public restrict and
 * remove methods only set these fields and return this, so calls can be chained. Nothing reaches
 * the database until findProgramBlocks runs. It builds a fresh Criteria on the given session, adds
 * a restriction for each enabled flag, and lists the result. The private add methods write into
 * the Criteria fields that findProgramBlocks sets first.
 */
package edu.lorvero.sss.dao.project;

import edu.lorvero.sss.model.project.ObservationType;
import edu.lorvero.sss.model.project.ProgramBlock;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;
import edu.lorvero.sss.util.CollectionsUtility;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

@SuppressWarnings({"unchecked"})
public class HibernateProgBlockSearchCriteria {
    
    // handle the Observation Type restrictions
    private boolean restrictObservationTypes = false;
    
    // Null whenever restrictObservationTypes is false, and a non-empty set owned by this object
    // while it is true.
    private Set<ObservationType> obsTypes = null;
    
    // Replaces any earlier type set rather than adding to it, and copies the caller's values so
    // later changes to that set have no effect. A null or empty set lifts the restriction instead
    // of matching nothing.
    public HibernateProgBlockSearchCriteria restrictObservationType(Set<ObservationType> allowedTypes) {
                
        if (allowedTypes != null && !allowedTypes.isEmpty()) { 
            
           if (!restrictObservationTypes) {
               restrictObservationTypes = true;
               obsTypes = new HashSet<ObservationType>(allowedTypes);
           } else {
               obsTypes.clear();
               obsTypes.addAll(allowedTypes);
           }
        } else {
            removeObservationTypeRestrictions();
        }
        
        return this;        
    }

    // Unlike the set form, this adds one type to those already allowed; a null type changes
    // nothing, so an unrestricted search stays unrestricted.
    public HibernateProgBlockSearchCriteria restrictObservationType(ObservationType allowedType) {
           
        if (allowedType != null) {
            
           if (!restrictObservationTypes) {
               restrictObservationTypes = true;
               obsTypes = new HashSet<ObservationType>();
           }
           obsTypes.add(allowedType);           
        }        
        return this;
    }

    
    public HibernateProgBlockSearchCriteria removeObservationTypeRestrictions() {
        restrictObservationTypes = false;
        obsTypes = null;
        return this;        
    }
    
    private void addObservationTypeRestrictions() {
        
        StringBuilder sqlWhere = new StringBuilder();
        
        //  Note: {alias} is a hibernate specific token that resolves to
        //        the main search object's table ("progblock" in this case).
        sqlWhere.append("{alias}.observationtype in (");
        // The types are rendered through CollectionsUtility.toString using their name property
        // with quote and separator arguments, then closed into the SQL IN clause on the
        // observationtype column.
        sqlWhere.append(CollectionsUtility.toString(obsTypes, "'", "'", ", ", "name"));
        sqlWhere.append(')');
        
        // progBlockCriteria is only set inside findProgramBlocks, which is the only caller of this
        // method.
        progBlockCriteria.add(Restrictions.sqlRestriction(sqlWhere.toString()));
    }

    // handle the TelescopeConfiguration restrictions
    private boolean restrictArrayConfigurations = false;
    
    // Null whenever restrictArrayConfigurations is false, and a non-empty set owned by this object
    // while it is true.
    private Set<TelescopeConfiguration> arrayCfgs = null;
    
    
    // Same replace-or-lift rules as the observation type set: a later call replaces the set, and
    // null or empty removes the restriction.
    public HibernateProgBlockSearchCriteria restrictArrayConfiguration(Set<TelescopeConfiguration> allowedConfigurations) {
                
        if (allowedConfigurations != null && !allowedConfigurations.isEmpty()) { 
            
           if (!restrictArrayConfigurations) {
               restrictArrayConfigurations = true;
               arrayCfgs = new HashSet<TelescopeConfiguration>(allowedConfigurations);
           } else {
               arrayCfgs.clear();
               arrayCfgs.addAll(allowedConfigurations);
           }
        } else {
            removeArrayConfigurationRestrictions();
        }
        
        return this;        
    }

    public HibernateProgBlockSearchCriteria restrictArrayConfiguration(TelescopeConfiguration allowedConfiguration) {
           
        if (allowedConfiguration != null) {
            
           if (!restrictArrayConfigurations) {
               restrictArrayConfigurations = true;
               arrayCfgs = new HashSet<TelescopeConfiguration>();
           }
           arrayCfgs.add(allowedConfiguration);           
        }        
        return this;
    }

    
    public HibernateProgBlockSearchCriteria removeArrayConfigurationRestrictions() {
        restrictArrayConfigurations = false;
        arrayCfgs = null;
        return this;        
    }
    
    // Matches blocks by id through a subquery on the progblock_teleconfig link table. A block
    // passes when at least one of its linked configurations is in the allowed set, however many of
    // its other configurations are not.
    private void addArrayConfigurationRestrictions() {
        
        StringBuilder sqlWhere = new StringBuilder();
        
        //  Note: {alias} is a hibernate specific token that resolves to
        //        the main search object's table ("progblock" in this case).
        sqlWhere.append("{alias}.id in (SELECT distinct progblock_id from progblock_teleconfig ");
        sqlWhere.append("where configuration in (");
        sqlWhere.append(CollectionsUtility.toString(arrayCfgs, "'", "'", ", ", "name"));
        sqlWhere.append("))");
        
        progBlockCriteria.add(Restrictions.sqlRestriction(sqlWhere.toString()));
    }
    
    // handle the Complete Status restrictions
    private boolean restrictCompletionStatus = false;
    
    private CompletionType completionType = null;
    
    // Each constant carries a raw SQL fragment over the is_complete and force_complete columns, in
    // which Hibernate replaces {alias} with the program block table. COMPLETE accepts either flag,
    // while NOT_COMPLETE requires both to be false.
    public static enum CompletionType {
        FORCED_COMPLETE("{alias}.force_complete"),
        NATURALLY_COMPLETE("{alias}.is_complete"),
        COMPLETE("({alias}.is_complete OR {alias}.force_complete)"),
        NOT_COMPLETE("NOT {alias}.is_complete AND NOT {alias}.force_complete");

        String   sql;
        
        CompletionType(String sql) {
            this.sql = sql;
        }
        
    }
    
    // Only one completion status is held at a time, so a later call replaces an earlier one;
    // passing null lifts the restriction.
    public HibernateProgBlockSearchCriteria restrictCompletionStatus(CompletionType type) {
                
        if (type != null) {
            restrictCompletionStatus = true;
            completionType           = type;
        } else {
            removeCompletionStatusRestrictions();
        }
        
        return this;        
    }

    
    public HibernateProgBlockSearchCriteria removeCompletionStatusRestrictions() {
        restrictCompletionStatus = false;
        completionType = null;
        return this;        
    }
    
    private void addCompletionStatusRestrictions() {
        
        progBlockCriteria.add(Restrictions.sqlRestriction(completionType.sql));
    }
    
    // handle the Test Project restrictions
    private boolean restrictProjectType = false;
 
    // Arguments for restrictProjectType: OFFICIAL_PROJECT selects projects whose Test property is
    // false, and UNOFFICIAL_PROJECT selects those whose Test property is true.
    public final static boolean OFFICIAL_PROJECT = true;
    public final static boolean UNOFFICIAL_PROJECT = false;
   
    // Holds the negation of the official flag, because the project property being filtered is
    // Test; it is null while no project-type restriction is set.
    private Boolean projectIsTest = null;
    
    // Example: restrictProjectType(OFFICIAL_PROJECT) sets projectIsTest to false, so only blocks
    // whose project has Test equal to false are returned.
    public HibernateProgBlockSearchCriteria restrictProjectType(boolean official) {

        restrictProjectType = true;
        projectIsTest       = !official;

        return this;
    }

    public HibernateProgBlockSearchCriteria removeProjectTypeRestrictions() {

        restrictProjectType  = false;
        projectIsTest        = null;

        return this;
    }

    // Restricts the project subcriteria, not the program block criteria, so findProgramBlocks must
    // create projectCriteria before it calls this.
    private void addProjectTypeRestrictions() {

        // "Test" is the property on the Project Object for non-Official Projects
        projectCriteria.add(Restrictions.eq("Test", projectIsTest));
    }

    // Both are rebuilt on every findProgramBlocks call, and the private add methods write their
    // restrictions through them.
    private Criteria progBlockCriteria;
    private Criteria projectCriteria;
    
    // Synchronized because it rewrites the shared Criteria fields. Each call starts from a new
    // Criteria, so running the same search twice does not stack restrictions.
    // HibernateProgBlockDao.findProgBlocks calls it with that DAO's session.
    synchronized List<ProgramBlock> findProgramBlocks(Session session) {
        
        progBlockCriteria = session.createCriteria( ProgramBlock.class);
        
        if ( restrictCompletionStatus) {
            addCompletionStatusRestrictions();
        }
            
        if ( restrictObservationTypes) {
            addObservationTypeRestrictions();
        }
 
        if ( restrictArrayConfigurations) {
            addArrayConfigurationRestrictions();
        }
 
        if ( restrictProjectType) {
            // we need to create links between objects if we are doing searches against associated objects
            projectCriteria = progBlockCriteria.createCriteria("project");
            addProjectTypeRestrictions();
        }
        
        // Criteria combines the added restrictions with AND; when no flag is enabled, every
        // ProgramBlock is returned.
        return progBlockCriteria.list();
    }

}
