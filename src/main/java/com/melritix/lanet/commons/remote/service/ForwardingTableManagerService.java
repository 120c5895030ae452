package com.melritix.lanet.commons.remote.service;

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
 * Results come in three shapes: ForwardingTableResults, FullForwardingTableResults, and filtered
 * results capped by maxRoutes.
 */
public interface ForwardingTableManagerService
{
    void addForwardingTableEventListener(ReplicateForwardingTableEventListener fwdTableEventListener);
    void removeForwardingTableEventListener(ReplicateForwardingTableEventListener fwdTableEventListener);

    /**
     * Checked per device, so a failure on one device does not show for others.
     */
    boolean isRoutingRefreshErrored(DeviceSerial deviceSerial);

    /**
     * Takes no device or prefix, so it cannot target a single reload.
     */
    void cancelReloadDeviceForwardingTables();

    /**
     * The abbreviated reload is limited to one AddressMaskPrefix. The list form at 406 applies the
     * same prefix to every serial.
     */
    void reloadDeviceAbbreviatedForwardingTable(final DeviceSerial deviceSerial, final AddressMaskPrefix addressMaskPrefix);

    void reloadDeviceAbbreviatedForwardingTables(final List<DeviceSerial> deviceSerials, final AddressMaskPrefix addressMaskPrefix);

    void reloadDeviceForwardingTable(final DeviceSerial deviceSerial);

    void reloadDeviceForwardingTables(final List<DeviceSerial> deviceSerials);

    /**
     * Unlike the other reloads, this one returns the full results for the named VRF.
     */
    FullForwardingTableResults reloadDeviceVrfTable(final DeviceSerial deviceSerial, final String vrfName);

    FullForwardingTableResults getMostRecentFullForwardingTableResults(final DeviceSerial deviceSerial);

    /**
     * This overload narrows the most recent full results by filter and maxRoutes, and returns
     * FilteredForwardingTableResults instead.
     */
    FilteredForwardingTableResults getMostRecentFullForwardingTableResults(final DeviceSerial deviceSerial, final RouteFilterSettings filter, final int maxRoutes);

    /**
     * The reload flag chooses between fetching again and returning what is already held.
     */
    FullForwardingTableResults getFullForwardingTableResults(final DeviceSerial deviceSerial, final boolean reload);

    ForwardingTableResults getForwardingTableResults(final DeviceSerial deviceSerial, final boolean reload);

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
    FilteredForwardingTableResults getVrfFullForwardingTableResults(final DeviceSerial deviceSerial, final String vrfName, final RouteFilterSettings filter, final int maxRoutes);

    /**
     * Get forwarding table entries for
     * a specified set of routing protocols.
     *
     * @param deviceSerial serial number of the device.
     * @param filter context to filter route entries.
     * @return forwarding table entries for the protocols.
     */
    RoutingProtocolFilteredResults getForwardingTableEntriesByProtocol(final DeviceSerial deviceSerial, final RouteFilterSettings filter);
}
