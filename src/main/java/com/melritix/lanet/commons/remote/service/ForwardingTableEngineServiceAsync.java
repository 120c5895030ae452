/*
 * Looks up, through a callback, an entry of a given forwarding table for an IPv4 destination
 * address. The generic EntryType makes the callback's result type match the table's entry type.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.routing.forwardingtable.AbstractForwardingTable;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEntry;

public interface ForwardingTableEngineServiceAsync
{
    <EntryType extends ForwardingTableEntry> void getForwardingEntryList(final AbstractForwardingTable<EntryType> bestFwdTable, Ipv4Address destinationAddress, AsyncCallback<EntryType> result);
}
