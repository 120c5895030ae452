/*
 * Keeps a route-map match that has no dedicated type as its raw text, with type UNKNOWN, so it can
 * be carried and compared.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

public final class RouteMapMatchUnknown extends RouteMapMatch {

	private final String unknownMatch;

	public RouteMapMatchUnknown(String unknownMatch){
		super(RouteMapMatch.Type.UNKNOWN);
		if(unknownMatch == null) throw new IllegalArgumentException("unknownMatch is null");
		this.unknownMatch = unknownMatch;
	}

	public String getUnknownString() {
		return unknownMatch;
	}

	public RouteMapMatchUnknown setUnknownString(String unknownMatch) {
		// Returns this for equal text; a null argument goes to the constructor and raises
		// IllegalArgumentException.
		if(Objects.equals(this.unknownMatch, unknownMatch)) return this;
		return new RouteMapMatchUnknown(unknownMatch);
	}

	@Override
	public String toString() {
		return "RouteMapMatchUnknown[Type=" + getType() + ",unknownMatch=" + unknownMatch + "]";
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(!(o instanceof RouteMapMatchUnknown)) return false;

		RouteMapMatchUnknown other = (RouteMapMatchUnknown) o;
		// Text is compared exactly, so matches differing only in case or spacing are unequal.
		return unknownMatch.equals(other.unknownMatch);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getType()) ^ Objects.hashCode(unknownMatch);
	}


}
