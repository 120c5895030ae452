package com.melritix.lanet.node.distribution.connection;

import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import java.util.Collection;
import java.util.UUID;

/**
 * Results are delivered asynchronously through resultsFired, keyed by the request ID given when
 * the request was submitted.
 */
public interface NodeConnectionSetupDistributionService
{
	/**
	 * Adds a listener to this service
	 * @param listener The listener to add
	 */
	void addListener(AsyncConnectionSetupResultsListener listener);
	
	/**
	 * Removes a listener from this service
	 * @param listener The listener to remove
	 */
	void removeListener(AsyncConnectionSetupResultsListener listener);
	
	
	public static interface AsyncConnectionSetupResultsListener
	{
		/**
		 * nodeResults is empty when the request was cancelled before its task ran.
		 */
		public void resultsFired(UUID requestId, Collection<NodeResult> nodeResults);
	}
}
