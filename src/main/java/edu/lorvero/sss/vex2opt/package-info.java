/**
 * The XML form of a vex2opt file: resources (receiver band, integration time, array summing) whose
 * WIDAR basebands hold subbands, bound with JAXB.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package edu.lorvero.sss.vex2opt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
