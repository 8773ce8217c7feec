/*
 * Specializes BaseEnumConverter for the ExecutionStatus enum by handing ExecutionStatus.class to
 * the superclass constructor.
 */
package edu.lorvero.sss.dao.project;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.project.ExecutionStatus;

public class ExecutionStatusConverter extends BaseEnumConverter<ExecutionStatus> {
    public ExecutionStatusConverter() { super( ExecutionStatus.class); }
}
