package com.melritix.lanet.server.core.tech.nodedistro;

/**
 * Interface for a service running on the node-side that extends {@link ServerNodeDistributionService} and must be notified about when the server is added or removed.
 *
 */
public interface NodeNodeDistributionService extends ServerNodeDistributionService {
	/**
	 * Notifies this service when the server has been added.
	 */
	void handleServerAdded();

	/**
	 * Notifies this service when the server has been removed.
	 */
	void handleServerRemoved();
}
