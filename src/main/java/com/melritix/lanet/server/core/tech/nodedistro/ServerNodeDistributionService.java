package com.melritix.lanet.server.core.tech.nodedistro;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Service for processing requests across the LANet cluster, which interacts with the local LANet node and possibly the node's established remote connections.
 *
 */
public interface ServerNodeDistributionService {
	/**
	 * Generates a new request ID.
	 *
	 * @return a new request ID
	 */
	UUID generateRequestId();

	/**
	 * Processes the given request, honoring the {@link AsyncNodeRequest} interface if implemented.
	 *
	 * @param requestId   the request ID generated with {@link #generateRequestId()} (must not be {@code null})
	 * @param nodeRequest the request to process (must not be {@code null})
	 * @return the collection of received results
	 */
	Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest);

	/**
	 * Processes the given request, cast to a list of {@link NodeResult}s of the given type, honoring the {@link AsyncNodeRequest} interface if implemented.
	 *
	 * @param requestId   the request ID generated with {@link #generateRequestId()} (must not be {@code null})
	 * @param nodeRequest the request to process (must not be {@code null})
	 * @param resultClass the {@link NodeResult} type to which results should be cast (must not be {@code null})
	 * @return the list of received results of the given type, or {@code null} if no results were received
	 */
	default <T extends NodeResult> List<T> process(UUID requestId, NodeRequest nodeRequest, Class<T> resultClass) {
		// The class is checked before process is called, so a rejected class never issues the
		// request.
		ValidationUtils.checkNull(resultClass);

		// Delegates to the untyped overload, so implementations only need to supply that one.
		Collection<NodeResult> results = process(requestId, nodeRequest);
		// A null collection stays null rather than becoming an empty list. Results of any other
		// type, such as ExceptionNodeResult, are silently dropped: three results of which one is
		// an exception give a list of two.
		return results == null ? null : results.stream()
			.filter(resultClass::isInstance)
			.map(resultClass::cast)
			.collect(Collectors.toList());
	}

	/**
	 * Processes the given request, honoring the {@link AsyncNodeRequest} interface if implemented, while sending progress updates through the given listener if possible.
	 *
	 * @param requestId                      the request ID generated with {@link #generateRequestId()} (must not be {@code null})
	 * @param nodeRequest                    the request to process (must not be {@code null})
	 * @param nodeProcessingProgressListener the progress listener
	 * @return the collection of received results
	 */
	Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest, NodeProcessingProgressListener nodeProcessingProgressListener);

	/**
	 * Processes the given request, cast to a list of {@link NodeResult}s of the given type, honoring the {@link AsyncNodeRequest} interface if implemented, while sending progress updates through the given listener if possible.
	 *
	 * @param requestId                      the request ID generated with {@link #generateRequestId()} (must not be {@code null})
	 * @param nodeRequest                    the request to process (must not be {@code null})
	 * @param nodeProcessingProgressListener the progress listener
	 * @param resultClass                    the {@link NodeResult} type to which results should be cast (must not be {@code null})
	 * @return the list of received results of the given type, or {@code null} if no results were received
	 */
	default <T extends NodeResult> List<T> process(UUID requestId, NodeRequest nodeRequest, NodeProcessingProgressListener nodeProcessingProgressListener, Class<T> resultClass) {
		ValidationUtils.checkNull(resultClass);

		// Same filtering as the overload without a listener. The listener is passed through
		// unchanged and is not checked here.
		Collection<NodeResult> results = process(requestId, nodeRequest, nodeProcessingProgressListener);
		return results == null ? null : results.stream()
			.filter(resultClass::isInstance)
			.map(resultClass::cast)
			.collect(Collectors.toList());
	}

	/**
	 * Cancels a certain request that is honoring the {@link AsyncNodeRequest} interface.
	 *
	 * @param requestId   the request ID
	 * @param nodeRequest the async node request
	 */
	void cancelRequest(UUID requestId, NodeRequest nodeRequest);
}
