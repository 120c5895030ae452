/*
 * Models an address match holding the aclNames list, with type ADDRESS.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.List;
import java.util.Objects;

public final class RouteMapMatchAddress extends RouteMapMatch {

	private final List<String> aclNames;

	public RouteMapMatchAddress(List<String> aclNames){
		super(RouteMapMatch.Type.ADDRESS);
		if(aclNames == null) throw new IllegalArgumentException("aclName is null");
		// The list is stored as passed and getAclNames returns that same reference, so changes the
		// caller makes to it show through this object, its equality and its hash.
		this.aclNames = aclNames;
	}

	public List<String> getAclNames() {
		return aclNames;
	}

	public RouteMapMatchAddress setAclName(List<String> names) {
		// A null argument is not equal to the stored list, so it reaches the constructor, which
		// throws.
		if(Objects.equals(aclNames, names)) return this;
		return new RouteMapMatchAddress(names);
	}

	@Override
	public String toString() {
		return "RouteMapMatchAddress[Type=" + getType() + ",names=" + aclNames + "]";
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(!(o instanceof RouteMapMatchAddress)) return false;

		RouteMapMatchAddress other = (RouteMapMatchAddress) o;
		return aclNames.equals(other.aclNames);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getType()) ^ Objects.hashCode(aclNames);
	}

}
