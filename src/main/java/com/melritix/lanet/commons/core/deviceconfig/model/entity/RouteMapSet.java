/*
 * Abstract base for route-map set actions that records only the action's Type, which must be
 * non-null. Its toString, equals and hashCode depend on type alone.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Objects;

public abstract class RouteMapSet implements Serializable {

	public enum Type implements Labeled {
		DEFAULT_INTERFACE_TYPE("Default Interface"),
		INTERFACE_TYPE("Interface"),
		IP_DEFAULT_NEXT_HOP("IP Default Next-Hop"),
		IP_DEFAULT_NEXT_HOP_VERIFY("IP Default Next-Hop Verify-Availability"),
		IP_DF("IP Don't Fragment"),
		IP_NEXT_HOP("IP Next-Hop"),
		IP_NEXT_HOP_VERIFY("IP Next-Hop Verify-Availability"),
		IP_PRECEDENCE("IP Precedence"),
		IP_TOS("IP TOS"),
		UNKNOWN_SET_TYPE("Unknown Set");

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

	protected RouteMapSet(Type type) {
		if(type == null) throw new IllegalArgumentException("type is null");
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	@Override
	public String toString() {
		return "RouteMapSet[type=" + type + "]";
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(!(o instanceof RouteMapSet)) return false;

		RouteMapSet other = (RouteMapSet) o;
		// Because equals uses instanceof on this base class, a subclass without its own equals
		// compares equal to any other RouteMapSet of the same type, including one of a different
		// subclass.
		return Objects.equals(type, other.type);
	}

	@Override
	public int hashCode() {
		// Hashes type only, to match equals; every instance of one type shares the same hash.
		return Objects.hashCode(type);
	}
}
