/*
 * Approves forwarding table entries whose output interface, as resolved by ForwardingTableEngine
 * against the table given at construction, has exactly the configured name. The table and name are
 * only stored by the constructor, and the interface is looked up again on each filter call.
 */
package com.melritix.lanet.commons.core.routing.forwardingtable.filter;

import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEngine;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTable;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;

public class OutputInterfaceFilter implements ForwardingTableFilter {

	private FullForwardingTable forwardingTable;
	private String outputInterfaceName;

	public OutputInterfaceFilter(FullForwardingTable forwardingTable, String outputInterfaceName) {

		if (forwardingTable == null) {
			throw new IllegalArgumentException("forwardingTable is null");
		}

		if (outputInterfaceName == null) {
			throw new IllegalArgumentException("outputInterfaceName is null");
		}

		this.forwardingTable = forwardingTable;
		this.outputInterfaceName = outputInterfaceName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean filter(FullForwardingTableEntry entry) {

		if (entry == null) {
			throw new IllegalArgumentException("entry is null");
		}

		// The lookup runs on every call against the stored table, so no per-entry result is cached
		// in this filter.
		String entryOutputInterfaceName = ForwardingTableEngine.getForwardingEntryOutputInterface(forwardingTable,
				entry);
		// An entry whose interface resolves to null is rejected; otherwise the match is an exact,
		// case-sensitive String comparison, so "eth0" does not match "ETH0".
		return entryOutputInterfaceName != null ? outputInterfaceName.equals(entryOutputInterfaceName) : false;
	}
}
