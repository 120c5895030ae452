package com.melritix.lanet.commons.core.discovery;

/**
 * Interface for entities that expose NE discovery completed events
 */
public interface DiscoveryCompletedStatusProvider {
	
	/**
	 * A listener added here stays registered until removeDiscoveryCompletedListener is called.
	 */
	public void addDiscoveryCompletedListener(DiscoveryCompletedListener listener);
	
	public void removeDiscoveryCompletedListener(DiscoveryCompletedListener listener);

}
