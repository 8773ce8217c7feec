package edu.lorvero.sss.model.resource.vla;

import edu.lorvero.sss.model.resource.CorrelationProductGroupAbs;

/**
 * The correlation product groups of the VLA correlator. Its subbands hold none, so none is ever
 * made.
 */
public abstract class VlaCorrProdGrp extends CorrelationProductGroupAbs {
}
