/*
 * Local-only implementation of the distribution service with no remote nodes. Each process call
 * checks the request and returns a new, empty, mutable list. The listener overload delegates to
 * the two-argument form. Cancellation does nothing, and request IDs are random UUIDs with no state
 * kept.
 */
package com.melritix.lanet.server.core.tech.nodedistro;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Basic implementation of {@link ServerNodeDistributionService}, which returns no {@link NodeResult}s.
 *
 */
public class ServerNodeDistributionServiceImpl implements ServerNodeDistributionService {
	@Override
	public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest) {
		// Only the request is checked; a null requestId is accepted because it is never read.
		ValidationUtils.checkNull(nodeRequest);

		List<NodeResult> results = new ArrayList<>();

		return results;
	}

	@Override
	public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest, NodeProcessingProgressListener nodeProcessingProgressListener) {
		// The listener is never called, so callers receive no progress updates here.
		return process(requestId, nodeRequest);
	}

	@Override
	public void cancelRequest(UUID requestId, NodeRequest nodeRequest) {
		// Ignore this
	}

	@Override
	public UUID generateRequestId() {
		return UUID.randomUUID();
	}
}
