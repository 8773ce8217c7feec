/**
 * Users as the CAS user query service returns them (its "nrao:query-result" XML), and the
 * UserProvider lookups that fetch them.
 */
@XmlSchema(namespace = "urn:lorvero:user", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.FIELD)
package edu.lorvero.user;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
