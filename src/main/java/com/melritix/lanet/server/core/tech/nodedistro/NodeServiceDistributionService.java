package com.melritix.lanet.server.core.tech.nodedistro;

import java.util.UUID;

/**
 * Abstract helper class for implementing a service running on the node-side that extends {@link ServerNodeDistributionService}.
 *
 */
public abstract class NodeServiceDistributionService implements NodeNodeDistributionService {
	@Override
	public UUID generateRequestId() {
		// Node-side callers must reuse a request ID generated on the server; this method always
		// throws.
		throw new UnsupportedOperationException("Not supported on node side. Request IDs are generated on server side.");
	}

	@Override
	public abstract void handleServerAdded();

	@Override
	public abstract void handleServerRemoved();
}
