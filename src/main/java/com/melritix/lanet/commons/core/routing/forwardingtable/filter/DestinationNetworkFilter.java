package com.melritix.lanet.commons.core.routing.forwardingtable.filter;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEngine;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEntry;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTable;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;

import java.util.List;

/**
 * This {@code DestinationNetworkFilter} class filters the forwarding table entries that matches the longest matching
 * supernet and the subnets of the given network.
 * The filter first finds the supernet and subnets that matches the given network.
 * Then, any entries that are filtered are approved if they are equal to the found entries.
 */
public class DestinationNetworkFilter implements ForwardingTableFilter {

	/**
	 * First holds the longest matching supernet entry and second the subnet entries. Both are
	 * computed once at construction.
	 */
	private ImmutablePair<FullForwardingTableEntry, List<FullForwardingTableEntry>> matchingEntries;

	public DestinationNetworkFilter(FullForwardingTable forwardingTable, Ipv4Subnet destinationNetwork) {

		if (forwardingTable == null) {
			throw new IllegalArgumentException("forwardingTable is null");
		}

		if (destinationNetwork == null) {
			throw new IllegalArgumentException("destinationNetwork is null");
		}

		this.matchingEntries = ForwardingTableEngine.getForwardingEntriesToNetwork(forwardingTable, destinationNetwork);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean filter(FullForwardingTableEntry entry) {

		if (entry == null) {
			throw new IllegalArgumentException("entry is null");
		}

		// The supernet entry may be null when no supernet matches, so it is checked before use.
		ForwardingTableEntry longestSupernetMatchEntry = this.matchingEntries.getFirst();

		if (longestSupernetMatchEntry != null && longestSupernetMatchEntry.equals(entry)) {
			return true;
		}

		// The subnet list is read without a null check. contains compares by equals and scans the
		// whole list.
		return this.matchingEntries.getSecond().contains(entry);
	}
}
