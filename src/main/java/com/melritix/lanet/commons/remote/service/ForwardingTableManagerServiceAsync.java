package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.routing.forwardingtable.AddressMaskPrefix;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings;
import com.melritix.lanet.commons.remote.dto.routing.FilteredForwardingTableResults;
import com.melritix.lanet.commons.remote.dto.routing.RoutingProtocolFilteredResults;
import com.melritix.lanet.commons.remote.listener.ReplicateForwardingTableEventListener;

import java.util.List;

/**
 * Mirrors ForwardingTableManagerService. Every value it returns is delivered through the trailing
 * AsyncCallback, and void calls get AsyncCallback<Void>.
 */
public interface ForwardingTableManagerServiceAsync
{
    void addForwardingTableEventListener(ReplicateForwardingTableEventListener fwdTableEventListener, AsyncCallback<Void> result);
    void removeForwardingTableEventListener(ReplicateForwardingTableEventListener fwdTableEventListener, AsyncCallback<Void> result);

    /**
     * Delivers a Boolean per device through the callback, so check the result there, not on
     * return.
     */
    void isRoutingRefreshErrored(DeviceSerial deviceSerial, AsyncCallback<Boolean> result);

    /**
     * Cancels without naming a device, so it cannot stop just one reload.
     */
    void cancelReloadDeviceForwardingTables(AsyncCallback<Void> result);

    /**
     * Scoped to one AddressMaskPrefix. The list form at 470 uses that prefix for every serial.
     */
    void reloadDeviceAbbreviatedForwardingTable(final DeviceSerial deviceSerial, final AddressMaskPrefix addressMaskPrefix, AsyncCallback<Void> result);

    void reloadDeviceAbbreviatedForwardingTables(final List<DeviceSerial> deviceSerials, final AddressMaskPrefix addressMaskPrefix, AsyncCallback<Void> result);

    void reloadDeviceForwardingTable(final DeviceSerial deviceSerial, AsyncCallback<Void> result);

    void reloadDeviceForwardingTables(final List<DeviceSerial> deviceSerials, AsyncCallback<Void> result);

    /**
     * The only reload whose callback carries data: the full results for the given VRF.
     */
    void reloadDeviceVrfTable(final DeviceSerial deviceSerial, final String vrfName, AsyncCallback<FullForwardingTableResults> result);

    void getMostRecentFullForwardingTableResults(final DeviceSerial deviceSerial, AsyncCallback<FullForwardingTableResults> result);

    /**
     * The filtered overload. The callback type changes to FilteredForwardingTableResults, and
     * maxRoutes caps the entries.
     */
    void getMostRecentFullForwardingTableResults(final DeviceSerial deviceSerial, final RouteFilterSettings filter, final int maxRoutes, AsyncCallback<FilteredForwardingTableResults> result);

    /**
     * Passing reload as true asks for fresh results; false allows the held results to be returned.
     */
    void getFullForwardingTableResults(final DeviceSerial deviceSerial, final boolean reload, AsyncCallback<FullForwardingTableResults> result);

    void getForwardingTableResults(final DeviceSerial deviceSerial, final boolean reload, AsyncCallback<ForwardingTableResults> result);

    /**
     * In case the last forwarding table was partial
     *  - this call must retrieve the full forwarding table and than cache it
     *
     * In case it's already full version of results
     * - this call must check the modification time of the file
     * - in case modification time is too old - retrieve a new forwarding table.
     * - otherwise - return previous results
     *
     */
    void getVrfFullForwardingTableResults(final DeviceSerial deviceSerial, final String vrfName, final RouteFilterSettings filter, final int maxRoutes, AsyncCallback<FilteredForwardingTableResults> result);

    /**
     * Get forwarding table entries for
     * a specified set of routing protocols.
     *
     * @param deviceSerial serial number of the device.
     * @param filter context to filter route entries.
     * @param result receives the forwarding table entries for the protocols.
     */
    void getForwardingTableEntriesByProtocol(final DeviceSerial deviceSerial, final RouteFilterSettings filter, AsyncCallback<RoutingProtocolFilteredResults> result);
}
