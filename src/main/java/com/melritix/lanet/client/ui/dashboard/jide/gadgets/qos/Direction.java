/*
 * Maps each traffic direction, plain or with a Mbps or Kbps unit, to its display label.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

public enum Direction {
	IN("Input"),
	OUT("Output"),
	IN_MBPS("Input (Mbps)"),
	OUT_MBPS("Output (Mbps)"),
	IN_KBPS("Input (Kbps)"),
	OUT_KBPS("Output (Kbps)");

	private final String direction;

	private Direction(String direction) {
		this.direction = direction;
	}

	public String getDisplayName() {
		return direction;
	}

	/**
	 * Searches by exact label; an unknown or null label throws IllegalArgumentException.
	 */
	public static Direction getDirection(String displayName) {
		for (Direction d : Direction.values()) {
			if (d.getDisplayName().equals(displayName)) {
				return d;
			}
		}
		throw new IllegalArgumentException("Invalid display name: " + displayName);
	}
}
