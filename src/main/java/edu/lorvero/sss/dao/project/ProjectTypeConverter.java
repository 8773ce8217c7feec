/*
 * Binds ProjectType to BaseEnumConverter by passing its class to the superclass constructor.
 */
package edu.lorvero.sss.dao.project;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.project.ProjectType;

public class ProjectTypeConverter extends BaseEnumConverter<ProjectType> {

	public ProjectTypeConverter() {
		super(ProjectType.class);
	}

}
