/*
 * Abstract base for route-map match conditions that records only which Type of match applies. The
 * three subclasses add the data for address, length and unknown matches and override toString,
 * equals and hashCode.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Objects;

public abstract class RouteMapMatch implements Serializable {

	public enum Type implements Labeled {
		ADDRESS("Address"), LENGTH("Length"), UNKNOWN("Unknown");

		private String displayName;

		Type(String displayName) {
			this.displayName = displayName;
		}

		@Override
		public String getDisplayName() {
			return displayName;
		}
	}

	private final Type type;

	protected RouteMapMatch(Type type) {
		if(type == null) throw new IllegalArgumentException("type is null");
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	@Override
	public String toString() {
		return "RouteMapMatch[type=" + type + "]";
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(!(o instanceof RouteMapMatch)) return false;

		RouteMapMatch other = (RouteMapMatch) o;
		// Compares type alone, so a subclass that did not override equals would treat every
		// instance of its type as equal.
		return Objects.equals(type, other.type);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(type);
	}

}
