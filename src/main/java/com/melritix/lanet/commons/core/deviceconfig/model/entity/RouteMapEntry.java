/*
 * Represents a route-map entry with a required name, a sequence number and a permit flag. The
 * class is final with final fields, so each setter returns this when the value is unchanged and
 * otherwise builds a new entry through the constructor.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * Route-Map
 */
public final class RouteMapEntry implements Serializable {

	private final String name;
	private final int sequence;
	private final boolean permit;

	public RouteMapEntry(String name, int sequence, boolean permit){
		if(name == null) throw new IllegalArgumentException("name is null");
		this.name = name;
		this.sequence = sequence;
		this.permit = permit;
	}

	public String getRouteMapName() {
		return name;
	}

	public RouteMapEntry setRouteMapName(String name) {
		// A null name is not equal to the stored name, so it reaches the constructor and raises
		// IllegalArgumentException; setting "A" on an entry already named "A" returns this.
		if(this.name.equals(name)) return this;
		return new RouteMapEntry(name, sequence, permit);
	}

	public int getSequence() {
		return sequence;
	}

	public RouteMapEntry setSequence(int sequence) {
		if(this.sequence == sequence) return this;
		return new RouteMapEntry(name, sequence, permit);
	}

	public boolean isPermit() {
		return permit;
	}

	public RouteMapEntry setPermit(boolean permit) {
		if(this.permit == permit) return this;
		return new RouteMapEntry(name, sequence, permit);
	}

	@Override
	public String toString() {
		return "RouteMapEntry[Name=" + name + ",sequence=" + sequence + ",permit=" + permit + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof RouteMapEntry)) return false;

		RouteMapEntry other = (RouteMapEntry) o;
		// All three fields take part, so two entries with the same name and permit flag but
		// sequences 10 and 20 are unequal.
		return name.equals(other.name) &&
				(sequence == other.sequence) &&
				(permit == other.permit);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name) ^ Objects.hashCode(sequence) ^ Objects.hashCode(permit);
	}


}
