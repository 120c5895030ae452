package com.melritix.lanet.commons.core.routing.forwardingtable.filter;

import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;

/**
 * This {@code ForwardingTableFilter} interface defines a strategy for filtering out, by specific criteria, entries of a
 * runtime database forwarding table.
 * The runtime database forwarding table is a representation of the one found in the device state, with additional
 * information such as the route protocol that added an entry.
 */
public interface ForwardingTableFilter {

	/**
	 * Filters the given entry depending on the strategy that implement this method.
	 *
	 * @param entry the runtime database forwarding table entry to check.
	 * @return {@code true} if the entry passes the filter, {@code false} otherwise.
	 */
	public boolean filter(FullForwardingTableEntry entry);
}
