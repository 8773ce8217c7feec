/**
 * Makes JAXB bind this package's XML elements to one namespace, with element names qualified.
 */
@XmlSchema(namespace = "http://www.observatory.example/namespaces/sss", elementFormDefault = XmlNsForm.QUALIFIED)
package edu.lorvero.sss.model.source.experiment;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
