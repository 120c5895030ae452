/*
 * Turns requests keyed by device serial into calls on a ForwardingTableManager that are keyed by
 * node. Each method first looks up the device's NodeId through the SdfConfigManager and then
 * delegates. Batch reloads group their serials by node with getNodeIdMap. The query methods turn
 * the manager's asynchronous callbacks into blocking calls: a one-count latch waits while a
 * MutableSingleton holds the result, and on failure an error-message result takes the place of the
 * data. All client listeners share one recipient list, and its sender is registered with the
 * manager while that list has at least one member.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.routing.ForwardingTableManager;
import com.melritix.lanet.commons.core.routing.events.ForwardingTableEventListener;
import com.melritix.lanet.commons.core.routing.forwardingtable.AddressMaskPrefix;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.routing.FilteredForwardingTableResults;
import com.melritix.lanet.commons.remote.dto.routing.RoutingProtocolFilteredResults;
import com.melritix.lanet.commons.remote.listener.ReplicateForwardingTableEventListener;
import com.melritix.lanet.commons.remote.service.ForwardingTableManagerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSPForwardingTableManager implements ForwardingTableManagerService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ForwardingTableManager forwardingTableManager;
    private final ClientStreamSender sender;
    /**
     * Holds the client stream ids of subscribed listeners. Its size decides when the list's sender
     * is registered with or removed from the manager. Every access in this class synchronizes on
     * the list itself.
     */
    private final ClientStreamSender.RecipientList listeners;
    /**
     * Maps each device serial to the NodeId that the manager calls need.
     */
    private final SdfConfigManager sdfConfigManager;

    /**
     * Throws IllegalArgumentException when the manager or the sender is null. sdfConfigManager is
     * stored as given.
     */
    public SSPForwardingTableManager(
        ForwardingTableManager forwardingTableManager,
            ClientStreamSender sender,
            SdfConfigManager sdfConfigManager) {

        if (forwardingTableManager == null) {
            throw new IllegalArgumentException("forwardingTableManager is null");
        }

        if (sender == null) {
            throw new IllegalArgumentException("sender is null");
        }

        this.forwardingTableManager = forwardingTableManager;
        this.sender = sender;
        // Created once from the sender and empty at the start. Listener registration below uses
        // the same sender to turn listeners into client stream ids.
        this.listeners = this.sender.createRecipientList();
        this.sdfConfigManager = sdfConfigManager;
    }

    /**
     * Resolves the device's node and returns the manager's error flag for that node and serial.
     */
    public boolean isRoutingRefreshErrored(DeviceSerial serial) {
        NodeId nodeId = this.sdfConfigManager.getNodeIdForDevice(serial);
        return forwardingTableManager.isRoutingRefreshErrored(nodeId, serial);
    }

    @Override
    public void cancelReloadDeviceForwardingTables() {
        this.forwardingTableManager.cancelReloadDeviceForwardingTables();
    }

    @Override
    public void reloadDeviceAbbreviatedForwardingTables(List<DeviceSerial> serials,
            AddressMaskPrefix addressMaskPrefix) {
        // The manager receives both the per-node grouping and the original serial list.
        Map<NodeId, List<DeviceSerial>> serialMap = this.getNodeIdMap(sdfConfigManager, serials);
        this.forwardingTableManager.reloadDeviceAbbreviatedForwardingTables(serialMap, serials, addressMaskPrefix);
    }

    @Override
    public void reloadDeviceForwardingTables(List<DeviceSerial> serials) {
        Map<NodeId, List<DeviceSerial>> serialMap = this.getNodeIdMap(sdfConfigManager, serials);
        this.forwardingTableManager.reloadDeviceForwardingTables(serialMap, serials);
    }

    @Override
    public void reloadDeviceForwardingTable(DeviceSerial serial) {
        NodeId nodeId = this.sdfConfigManager.getNodeIdForDevice(serial);
        // Uses the same lookup as getNodeId, done here inline.
        this.forwardingTableManager.reloadDeviceForwardingTable(nodeId, serial);
    }

    @Override
    public void reloadDeviceAbbreviatedForwardingTable(DeviceSerial serial, AddressMaskPrefix addressMaskPrefix) {
        NodeId nodeId = getNodeId(serial);
        this.forwardingTableManager.reloadDeviceAbbreviatedForwardingTable(nodeId, serial, addressMaskPrefix);
    }

    @Override
    public FullForwardingTableResults reloadDeviceVrfTable(DeviceSerial serial, String vrf) {
        NodeId nodeId = getNodeId(serial);
        // Unlike the other reloads, this one returns the manager's results directly to the caller.
        return this.forwardingTableManager.reloadDeviceVrfTable(nodeId, serial, vrf);
    }

    @Override
    public void addForwardingTableEventListener(ReplicateForwardingTableEventListener listener) {
        // Holding the list's lock makes the size check and the add a single step, so two first
        // subscribers at the same time cannot both register the sender with the manager.
        synchronized (listeners) {
            // The sender is registered only when the list is empty, that is, for the first
            // subscriber. Later subscribers only extend the list, so the manager holds one
            // registration whatever the number of clients.
            if (listeners.size() == 0) {
                forwardingTableManager
                        .addForwardingTableListener((ForwardingTableEventListener)
                                listeners.getBeanInvocationSender(ReplicateForwardingTableEventListener.class));
            }

            // The list stores the listener's client stream id, not the listener object.
            listeners.addRecipient(sender.getClientStreamId(listener));
        }
    }

    @Override
    public void removeForwardingTableEventListener(ReplicateForwardingTableEventListener listener) {
        synchronized (listeners) {
            // A size of 1 means this removal will empty the list, so the sender is removed from
            // the manager first. If the stream being removed was never added while one other
            // recipient remains, the sender is still removed from the manager and that recipient
            // stays in the list.
            if (listeners.size() == 1) {
                forwardingTableManager
                        .removeForwardingTableListener((ForwardingTableEventListener) listeners
                                .getBeanInvocationSender(ReplicateForwardingTableEventListener.class));
            }

            listeners.removeRecipient(sender.getClientStreamId(listener));
        }
    }

    /**
     * Blocks the caller until the manager runs one of the two callbacks. There is no timeout.
     */
    public FullForwardingTableResults getMostRecentFullForwardingTableResults(DeviceSerial serial) {

        // The anonymous callback can only capture effectively final locals, so the result goes
        // through this holder instead of a plain variable.
        MutableSingleton<FullForwardingTableResults> forwardingTableResults = new MutableSingleton<>();
        // A count of 1 means either onSuccess or onFailure alone releases the waiting thread.
        CountDownLatch completionLatch = new CountDownLatch(1);

        NodeId nodeId = getNodeId(serial);

        forwardingTableManager.getMostRecentFullForwardingTableResults(nodeId, serial, new AsyncCallback<FullForwardingTableResults>() {
            @Override
            public void onSuccess(FullForwardingTableResults results) {
                forwardingTableResults.set(results);
                completionLatch.countDown();
            }

            @Override
            public void onFailure(Throwable t) {
                LOGGER.error("error retrieving forwarding table", t);
                // On failure the caller gets a results object with the current time and an error
                // message instead of an exception.
                forwardingTableResults.set(new FullForwardingTableResults(new Date(), "Could not retrieve forwarding table"));
                completionLatch.countDown();
            }
        });

        try {
            completionLatch.await();
        } catch (InterruptedException ex) {
            LOGGER.error("Waiting for completion latch interrupted", ex);
            // If the wait is interrupted before any callback has stored a value, an error result
            // is used. A value already stored by a callback is kept.
            if (forwardingTableResults.get() == null) {
                forwardingTableResults.set(new FullForwardingTableResults(new Date(), "Could not retrieve forwarding table"));
            }
        }

        return forwardingTableResults.get();
    }

    /**
     * Same blocking pattern, but the manager filters by routeFilterSettings and caps the output at
     * maxResultEntries. Error results here carry only a message, without a timestamp.
     */
    public FilteredForwardingTableResults getMostRecentFullForwardingTableResults(DeviceSerial serial, RouteFilterSettings routeFilterSettings, int maxResultEntries) {
        MutableSingleton<FilteredForwardingTableResults> result = new MutableSingleton<>();
        CountDownLatch completionLatch = new CountDownLatch(1);

        NodeId nodeId = getNodeId(serial);

        forwardingTableManager.getMostRecentFullForwardingTableResults(nodeId, serial, routeFilterSettings, maxResultEntries, new AsyncCallback<FilteredForwardingTableResults>() {
            @Override
            public void onSuccess(FilteredForwardingTableResults results) {
                result.set(results);
                completionLatch.countDown();
            }

            @Override
            public void onFailure(Throwable t) {
                LOGGER.error("Error retrieving filtered forwarding table results", t);

                result.set(new FilteredForwardingTableResults("Could not retrieve forwarding table"));
                completionLatch.countDown();
            }
        });

        try {
            completionLatch.await();
        } catch (InterruptedException ie) {
            LOGGER.error("Waiting for completion latch interrupted", ie);

            if (result.get() == null) {
                result.set(new FilteredForwardingTableResults("Could not retrieve forwarding table"));
            }
        }

        return result.get();
    }

    /**
     * Same blocking pattern as above. fullTable is passed to the manager unchanged.
     */
    public FullForwardingTableResults getFullForwardingTableResults(DeviceSerial serial, boolean fullTable) {
        MutableSingleton<FullForwardingTableResults> forwardingTableResults = new MutableSingleton<>();
        CountDownLatch completionLatch = new CountDownLatch(1);

        NodeId nodeId = getNodeId(serial);

        forwardingTableManager.getFullForwardingTableResults(nodeId, serial, fullTable, new AsyncCallback<FullForwardingTableResults>() {
            @Override
            public void onSuccess(FullForwardingTableResults results) {
                forwardingTableResults.set(results);
                completionLatch.countDown();
            }

            @Override
            public void onFailure(Throwable t) {
                LOGGER.error("error retrieving forwarding table", t);
                forwardingTableResults.set(new FullForwardingTableResults(new Date(), "Could not retrieve forwarding table"));
                completionLatch.countDown();
            }
        });

        try {
            completionLatch.await();
        } catch (InterruptedException ex) {
            LOGGER.error("Waiting for completion latch interrupted", ex);
            if (forwardingTableResults.get() == null) {
                forwardingTableResults.set(new FullForwardingTableResults(new Date(), "Could not retrieve forwarding table"));
            }
        }

        return forwardingTableResults.get();
    }

    /**
     * Same blocking pattern. A failed query returns results carrying an error message, as does a
     * wait that throws before anything was stored.
     */
    public ForwardingTableResults getForwardingTableResults(DeviceSerial serial, boolean fullTable) {
        MutableSingleton<ForwardingTableResults> forwardingTableResults = new MutableSingleton<>();
        CountDownLatch completionLatch = new CountDownLatch(1);

        NodeId nodeId = getNodeId(serial);

        forwardingTableManager.getForwardingTableResults(nodeId, serial, fullTable, new AsyncCallback<ForwardingTableResults>() {
            @Override
            public void onSuccess(ForwardingTableResults results) {
                forwardingTableResults.set(results);
                completionLatch.countDown();
            }

            @Override
            public void onFailure(Throwable t) {
                LOGGER.error("error retrieving forwarding table", t);
                forwardingTableResults.set(new ForwardingTableResults(new Date(), "Could not retrieve forwarding table"));
                completionLatch.countDown();
            }
        });

        try {
            completionLatch.await();
        } catch (Exception ex) {
            LOGGER.error("Waiting for completion latch interrupted", ex);
            if (forwardingTableResults.get() == null) {
                forwardingTableResults.set(new ForwardingTableResults(new Date(), "Could not retrieve forwarding table"));
            }
        }

        return forwardingTableResults.get();
    }

    /**
     * Filtered query for a single VRF named by vrfName. Filter, cap and error handling are the
     * same as in the filtered overload above.
     */
    public FilteredForwardingTableResults getVrfFullForwardingTableResults(DeviceSerial serial, String vrfName,
            RouteFilterSettings routeFilterSettings, int maxResultEntries) {

        MutableSingleton<FilteredForwardingTableResults> result = new MutableSingleton<>();
        CountDownLatch completionLatch = new CountDownLatch(1);

        NodeId nodeId = getNodeId(serial);
        forwardingTableManager.getVrfFullForwardingTableResults(nodeId, serial, vrfName, routeFilterSettings,
                maxResultEntries, new AsyncCallback<FilteredForwardingTableResults>() {
                    @Override
                    public void onSuccess(FilteredForwardingTableResults results) {
                        result.set(results);
                        completionLatch.countDown();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        LOGGER.error("Error retrieving filtered forwarding table results", t);

                        result.set(new FilteredForwardingTableResults("Could not retrieve forwarding table"));
                        completionLatch.countDown();
                    }
                });

        try {
            completionLatch.await();
        } catch (Exception ex) {
            LOGGER.error("Waiting for completion latch interrupted", ex);

            if (result.get() == null) {
                result.set(new FilteredForwardingTableResults("Could not retrieve forwarding table"));
            }
        }

        return result.get();
    }

    /**
     * Blocks for the manager's per-protocol breakdown of the device's entries that match
     * routeFilterSettings.
     */
    public RoutingProtocolFilteredResults getForwardingTableEntriesByProtocol(DeviceSerial serial,
            RouteFilterSettings routeFilterSettings) {

        MutableSingleton<RoutingProtocolFilteredResults> protocolResults = new MutableSingleton<>();
        CountDownLatch completionLatch = new CountDownLatch(1);

        NodeId nodeId = getNodeId(serial);
        forwardingTableManager.getForwardingTableEntriesByProtocol(nodeId, serial, routeFilterSettings,
                new AsyncCallback<RoutingProtocolFilteredResults>() {
                    @Override
                    public void onSuccess(RoutingProtocolFilteredResults results) {
                        protocolResults.set(results);
                        completionLatch.countDown();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        LOGGER.error("error retrieving forwarding table", t);
                        protocolResults
                                .set(new RoutingProtocolFilteredResults("Could not retrieve forwarding table"));
                        completionLatch.countDown();
                    }
                });

        try {
            completionLatch.await();
        } catch (Exception ex) {
            LOGGER.error("Waiting for completion latch interrupted", ex);
            // Here the error result replaces whatever is stored, even when a callback has already
            // set a value, unlike the other query methods.
            protocolResults.set(new RoutingProtocolFilteredResults("Could not retrieve forwarding table"));
        }

        return protocolResults.get();
    }

    private NodeId getNodeId(DeviceSerial serial) {
        return this.sdfConfigManager.getNodeIdForDevice(serial);
    }

    /**
     * Groups serials by the node that owns each one, keeping input order within each group and
     * keeping duplicates. For example, with serials [A, B, C], where A and C are on node 1 and B
     * is on node 2, the result is {1: [A, C], 2: [B]}. An empty list gives an empty map. A null
     * NodeId becomes an ordinary HashMap key.
     */
    public static Map<NodeId, List<DeviceSerial>> getNodeIdMap(SdfConfigManager configManager,
            List<DeviceSerial> serials) {

        Map<NodeId, List<DeviceSerial>> result = new HashMap<>();
        for (DeviceSerial serial : serials) {
            NodeId nodeId = configManager.getNodeIdForDevice(serial);
            List<DeviceSerial> list = result.get(nodeId);
            if (null == list) {
                // Wrapped in an ArrayList because Arrays.asList returns a fixed-size list, and the
                // later add for the same node would throw UnsupportedOperationException.
                result.put(nodeId, new ArrayList<>(Arrays.asList(serial)));
            } else {
                list.add(serial);
            }
        }

        return result;
    }

}
