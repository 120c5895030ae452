package com.melritix.lanet.commons.core.routing.forwardingtable.filter;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEngine;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTable;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;

/**
 * This {@code DestinationAddressFilter} class filters the forwarding table entries that matches the longest prefix to the
 * given network address.
 * The filter first finds the forwarding table entry with the longest prefix that matches the given address.
 * Then, any entry that is equal to the found entry will be approved.
 * <br>
 * See {@link ForwardingTableFilter} for more information.
 */
public class DestinationAddressFilter implements ForwardingTableFilter {

	/**
	 * Set once at construction and never updated. It is null when no entry matches, and then
	 * filter rejects every entry.
	 */
	private FullForwardingTableEntry matchingEntry;

	public DestinationAddressFilter(FullForwardingTable forwardingTable, Ipv4Address destinationAddress) {

		if (forwardingTable == null) {
			throw new IllegalArgumentException("forwardingTable is null");
		}

		if (destinationAddress == null) {
			throw new IllegalArgumentException("destinationAddress is null");
		}

		// The lookup runs only here, so the filter does not see changes made to the table after
		// construction.
		this.matchingEntry = ForwardingTableEngine.findMatchingEntry(forwardingTable, destinationAddress);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean filter(FullForwardingTableEntry entry) {

		if (entry == null) {
			throw new IllegalArgumentException("entry is null");
		}

		// Matching is by equals against the single found entry.
		if (this.matchingEntry != null && this.matchingEntry.equals(entry)) {
			return true;
		}
		return false;
	}
}
