package com.melritix.lanet.commons.core.routing;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.routing.events.ForwardingTableEventListener;
import com.melritix.lanet.commons.core.routing.forwardingtable.AddressMaskPrefix;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.routing.FilteredForwardingTableResults;
import com.melritix.lanet.commons.remote.dto.routing.RoutingProtocolFilteredResults;

import java.util.List;
import java.util.Map;

/**
 * Provides access to forwarding table information.
 */
public interface ForwardingTableManager {

    /**
     * Shuts down the manager.
     */
    void shutdown();

    /**
     * Adds a listener for forwarding table events.
     *
     * @param forwardingTableEventListener the listener to add
     */
    void addForwardingTableListener(ForwardingTableEventListener forwardingTableEventListener);

    /**
     * Removes a listener for forwarding table events.
     *
     * @param forwardingTableEventListener the listener to remove
     */
    void removeForwardingTableListener(ForwardingTableEventListener forwardingTableEventListener);

    /**
     * Returns true if the most recent attempt to refresh the routing information ended in error,
     * or false otherwise.
     *
     * @param nodeId   the ID of the node for which to obtain the forwarding table results
     * @param deviceId the device ID for which to obtain the forwarding table
     * @return true if the most recent attempt to refresh the routing information ended in error,
     * or false if no refresh has been attempted or the most recent attempt was successful
     */
    boolean isRoutingRefreshErrored(NodeId nodeId, DeviceSerial deviceId);

    /**
     * Begins the routing refresh process, for all AbbreviatedForwardingTableResults thread safe.
     *
     * @param nodeDeviceIds    the node IDs and corresponding device IDs for which to obtain the
     *                         forwarding table results
     * @param collectorSerials list of all collectors which will need to create a new collector disconnect entry in routing cache
     * @param mask             the mask to use when polling for AbbreviatedForwardingTableResults
     */
    void reloadDeviceAbbreviatedForwardingTables(Map<NodeId, List<DeviceSerial>> nodeDeviceIds, List<DeviceSerial> collectorSerials, AddressMaskPrefix mask);

    /**
     * Begins the routing refresh process, for all FullForwardingTableResults thread safe.
     *
     * @param nodeDeviceIds    the node IDs and corresponding device IDs for which to obtain the
     *                         forwarding table results
     * @param collectorSerials list of all collectors which will need to create a new collector disconnect entry in routing cache
     */
    void reloadDeviceForwardingTables(Map<NodeId, List<DeviceSerial>> nodeDeviceIds, List<DeviceSerial> collectorSerials);

    /**
     * Polls for AbbreviatedForwardingTableResults thread safe.
     *
     * @param nodeId   the node ID of the device to poll
     * @param deviceId the device ID of the device to poll
     * @param mask     the mask to use when polling
     */
    void reloadDeviceAbbreviatedForwardingTable(NodeId nodeId, DeviceSerial deviceId, AddressMaskPrefix mask);

    /**
     * Polls for a FullForwardingTableResults thread safe.
     *
     * @param nodeId   the node ID of the device to poll
     * @param deviceId the device ID of the device to poll
     */
    void reloadDeviceForwardingTable(NodeId nodeId, DeviceSerial deviceId);

    /**
     * Polls for the FullForwardingTableResults of a VRF instance thread safe.
     *
     * @param nodeId   the node ID of the device to poll
     * @param deviceId the device ID of the device to poll
     * @param vrfName  the VRF instance name
     * @return the forwarding table results of the VRF instance
     */
    FullForwardingTableResults reloadDeviceVrfTable(NodeId nodeId, DeviceSerial deviceId, String vrfName);

    /**
     * Cancels reloading of the forwarding tables.
     */
    void cancelReloadDeviceForwardingTables();

    /**
     * Obtains the most recent full forwarding table results for the specified device.
     *
     * @param nodeId                    the ID of the node for which to obtain the forwarding table
     *                                  results
     * @param deviceId                  the device ID for which to obtain the forwarding table
     *                                  results
     * @param forceLatestFpmCellPolling whether to force polling of the latest FPM cell
     * @param async                     the object that will handle callback events
     */
    void getFullForwardingTableResults(NodeId nodeId,
                                       DeviceSerial deviceId,
                                       boolean forceLatestFpmCellPolling,
                                       AsyncCallback<FullForwardingTableResults> async);

    /**
     * Loads the most recent version of the full forwarding table from the database. This call does
     * not retrieve up-to-date forwarding table data; it only loads the most recent table that is
     * currently stored in the database.
     *
     * @param nodeId   ID of the node for which to obtain the forwarding table
     * @param deviceId device ID for which to obtain the forwarding table
     * @param async    object that will handle callback events
     */
    void getMostRecentFullForwardingTableResults(NodeId nodeId,
                                                 DeviceSerial deviceId,
                                                 AsyncCallback<FullForwardingTableResults> async);

    /**
     * Loads the most recent version of the full forwarding table from the database, filtered using
     * the specified RouteFilterSettings. This call does not retrieve up-to-date forwarding table
     * data; it only loads the most recent table that is currently stored in the database.
     *
     * @param nodeId         ID of the node for which to obtain the forwarding table
     * @param deviceId       device ID for which to obtain the forwarding table
     * @param filterSettings the settings describing the filter that should be applied to the
     *                       retrieved forwarding entries (ie forwarding entries not matching the
     *                       filter will not be considered up to max entries)
     * @param maxEntries     maximum number of entries that can be found for a match to the filter
     * @param async          the object that will handle callback events
     */
    void getMostRecentFullForwardingTableResults(NodeId nodeId,
                                                 DeviceSerial deviceId,
                                                 RouteFilterSettings filterSettings,
                                                 int maxEntries,
                                                 AsyncCallback<FilteredForwardingTableResults> async);

    /**
     * Obtains the most recent forwarding table results for the specified device.
     *
     * @param nodeId                    the ID of the node for which to obtain the forwarding table
     *                                  results
     * @param deviceId                  the device ID for which to obtain the forwarding table
     *                                  results
     * @param forceLatestFpmCellPolling whether to force polling of the latest FPM cell
     * @param async                     the object that will handle callback events
     */
    void getForwardingTableResults(NodeId nodeId,
                                   DeviceSerial deviceId,
                                   boolean forceLatestFpmCellPolling,
                                   AsyncCallback<ForwardingTableResults> async);

    /**
     * Obtains the last or latest forwarding table results for the specified device.
     *
     * @param nodeId         the ID of the node for which to obtain the forwarding table
     *                       results
     * @param deviceId       the device ID for which to obtain the forwarding table
     *                       results
     * @param filterSettings the filter settings (provided by the user), cannot be null
     * @param async          the object that will handle callback events
     */
    void getForwardingTableEntriesByProtocol(NodeId nodeId,
                                             DeviceSerial deviceId,
                                             RouteFilterSettings filterSettings,
                                             AsyncCallback<RoutingProtocolFilteredResults> async);

    /**
     * Obtains the most recent forwarding table results for the specified virtual router instance.
     *
     * @param nodeId         the ID of the node for which to obtain the forwarding table results
     * @param deviceId       the device ID for which to obtain the forwarding table results
     * @param vrfName        the VRF instance name
     * @param filterSettings the settings describing the filter that should be applied to the
     *                       retrieved forwarding entries
     * @param maxEntries     maximum number of entries to retrieve
     * @param async          the object that will handle callback events
     */
    void getVrfFullForwardingTableResults(NodeId nodeId,
                                          DeviceSerial deviceId,
                                          String vrfName,
                                          RouteFilterSettings filterSettings,
                                          int maxEntries,
                                          AsyncCallback<FilteredForwardingTableResults> async);
}
