/*
 * Callback interface declaring a single no-argument method with no result, blbpUsageUpdated.
 */
package edu.lorvero.sss.tools.gost;

public interface BlbpUsageListener {
	public	void	blbpUsageUpdated();
}
