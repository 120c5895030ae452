package com.melritix.lanet.server.core.tech.nodedistro;

import com.melritix.lanet.commons.node.NodeId;

/**
 * An {@link ExceptionNodeResult} associated with a particular LANet node.
 *
 */
public class NodeExceptionNodeResult extends ExceptionNodeResult {
	/**
	 * The LANet node ID.
	 */
	private final NodeId nodeId;

	/**
	 * Creates a new {@code NodeExceptionNodeResult}.
	 *
	 * @param nodeId    the LANet node ID
	 * @param exception the exception
	 */
	public NodeExceptionNodeResult(NodeId nodeId, Exception exception) {
		super(exception);

		// Unlike the exception, the node ID is not checked and may be null, in which case toString
		// prints "nodeId=null".
		this.nodeId = nodeId;
	}

	/**
	 * Gets the LANet node ID.
	 *
	 * @return the LANet node ID
	 */
	public NodeId getNodeId() {
		return nodeId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[nodeId=" + nodeId + ", exception=" + getException() + "]";
	}
}
