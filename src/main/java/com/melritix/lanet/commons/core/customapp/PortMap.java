/*
 * Immutable, serializable pairing of a non-empty set of layer-4 protocols with a list of port
 * ranges. Inputs are copied into immutable collections; a null range list becomes an empty list
 * and null entries are dropped, so callers never meet nulls. Equality and hashing use both parts.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

@Immutable
public final class PortMap implements Serializable {
	private final ImmutableSet<StandardIpProtocol> l4Protocols;
	private final ImmutableList<PortRange> portRanges;

	/**
	 * For protocol-only maps; the range list becomes empty.
	 */
	public PortMap(Set<StandardIpProtocol> l4Protocols) {
		this(l4Protocols, null);
	}

	public PortMap(Set<StandardIpProtocol> l4Protocols, List<PortRange> portRanges) {
		// Rejects an empty protocol set before anything is copied.
		ValidationUtils.checkEmptyCollection(l4Protocols);

		this.l4Protocols = CollectionUtils.toImmutableSet(l4Protocols);
		// Null ranges are filtered out, so [r1, null, r2] is stored as [r1, r2].
		this.portRanges = portRanges == null ? CollectionUtils.<PortRange>emptyImmutableList() : CollectionUtils.toImmutableList(portRanges.stream().filter(Objects::nonNull).collect(Collectors.toList()));
	}

	public ImmutableSet<StandardIpProtocol> getL4Protocols() {
		return l4Protocols;
	}

	public ImmutableList<PortRange> getPortRanges() {
		return portRanges;
	}

	@Override
	public String toString() {
		return "PortMap [l4Protocol=" + l4Protocols + ", portRanges=" + portRanges + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}

		PortMap portMap = (PortMap) o;

		// Two maps are equal only when both the protocol set and the range list, in order, match.
		return java.util.Objects.equals(l4Protocols, portMap.l4Protocols) && java.util.Objects.equals(portRanges, portMap.portRanges);

	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(l4Protocols, portRanges);
	}
}
