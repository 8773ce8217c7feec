// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

/** Switched basebands, named by the signals that share VCI BB IDs in WidarBaseband.getVciBbIds. */
public enum SwBbType { A0C0, B0D0, A1C1, A2C2, B1D1, B2D2 }
