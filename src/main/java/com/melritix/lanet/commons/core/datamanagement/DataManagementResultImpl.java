/*
 * Holds the outcome of a data-management operation as a list of (node id, exception) pairs, and
 * each constructor fixes that list once.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.node.NodeId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Concrete implementation of {@link DataManagementResult}.
 */
public class DataManagementResultImpl implements DataManagementResult {
	
	private final List<ImmutablePair<NodeId, Exception>> exceptions;

	public DataManagementResultImpl() {
      // Uses the shared immutable empty list, so adding to the list from getExceptions throws
      // UnsupportedOperationException.
      this.exceptions = Collections.emptyList();
	}

	public DataManagementResultImpl(NodeId nodeId, Exception e) {
		this.exceptions = new ArrayList<ImmutablePair<NodeId, Exception>>();
		this.exceptions.add(new ImmutablePair<NodeId, Exception>(nodeId, e));
	}
	
	public DataManagementResultImpl(List<ImmutablePair<NodeId, Exception>> exceptions) {
		// Keeps the caller's list itself, not a copy, so later changes by the caller show through
		// getExceptions.
		this.exceptions = exceptions;
	}
	
	public List<ImmutablePair<NodeId, Exception>> getExceptions() {
		return exceptions;
	}
}
