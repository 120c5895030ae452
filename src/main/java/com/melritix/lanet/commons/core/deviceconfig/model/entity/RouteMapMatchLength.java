/*
 * Models a length match as a range from minLength to maxLength. The range is checked on every
 * construction, so the setters, which build new instances, run the same checks.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

public final class RouteMapMatchLength extends RouteMapMatch {

	private final int minLength;
	private final int maxLength;

	public RouteMapMatchLength(int minLength, int maxLength){
		super(RouteMapMatch.Type.LENGTH);
		// Requires 0 <= minLength <= maxLength; for example, (0, 0) and (10, 20) pass, while (-1,
		// 5) and (20, 10) throw.
		if(minLength < 0 || minLength > maxLength) throw new IllegalArgumentException("minLength invalid");
		if(maxLength < minLength) throw new IllegalArgumentException("maxLength less than minLength");

		this.minLength = minLength;
		this.maxLength = maxLength;
	}

	/**
	 * Boxes the int fields, so the Integer result is never null.
	 */
	public Integer getMinLength() {
		return minLength;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	/**
	 * A new bound is checked against the other, unchanged bound; on (10, 20), setMinLength(25)
	 * throws, so to move the range above 20, call setMaxLength first.
	 */
	public RouteMapMatchLength setMinLength(int minLength) {
		if(this.minLength == minLength) return this;
		return new RouteMapMatchLength(minLength, maxLength);
	}

	public RouteMapMatchLength setMaxLength(int maxLength) {
		if(this.maxLength == maxLength) return this;
		return new RouteMapMatchLength(minLength, maxLength);
	}

	@Override
	public String toString() {
		return "RouteMapMatchLength[Type=" + getType() + ",minLength=" + minLength + ",maxLength=" + maxLength + "]";
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(!(o instanceof RouteMapMatchLength)) return false;

		RouteMapMatchLength other = (RouteMapMatchLength) o;
		return (minLength == other.minLength) && (maxLength == other.maxLength);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getType()) ^ Objects.hashCode(minLength) ^ Objects.hashCode(maxLength);
	}

}
