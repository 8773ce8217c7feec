// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

public enum StationListActionType { ADD }
