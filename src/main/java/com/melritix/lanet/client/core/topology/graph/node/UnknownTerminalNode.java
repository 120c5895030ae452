package com.melritix.lanet.client.core.topology.graph.node;

/**
 * The end of a path whose far side is unknown. Each instance stands for its own unknown end, so
 * it equals only itself.
 */
public class UnknownTerminalNode {

	private final String label;

	public UnknownTerminalNode(String label) {
		this.label = label == null || label.isEmpty() ? "Unknown" : label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}
}
