/*
 * Bridges ForwardingTableManager calls to a remote forwarding table service. Reload and cancel
 * calls go through service, which the constructor wraps with ExecutorProxy on its own
 * SerializingExecutor, while result queries go straight to serviceAsync along with the caller's
 * callback. The constructor registers one inner MasterForwardingTableEventListener as a remote
 * stream. Each event it receives first updates the refreshErrors set and is then passed on to the
 * local listeners added through addForwardingTableListener. isRoutingRefreshErrored reads that
 * set, so it reflects only events received since this instance was built. Every method that takes
 * a single device serial rejects a null serial with IllegalArgumentException before any remote
 * call.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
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
import com.melritix.lanet.commons.remote.service.ForwardingTableManagerServiceAsync;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *  CSP client side class that bridges between the client and server methods. This layer is responsible for delegating
 *  calls to their corresponding remote service method and to register a remote stream
 *  {@link MasterForwardingTableEventListener} that notify each {@link ForwardingTableEventListener} registered
 *  when the remote forwarding table was updated.
 */
public class CSPForwardingTableManager implements ForwardingTableManager {
    /**
     * Executor created per instance, so each manager wraps its service on its own executor rather
     * than a shared one.
     */
    private final SerialExecutor serialExecutor;
    /**
     * Holds the ExecutorProxy wrapper, not the constructor argument, so every synchronous call in
     * this class passes through the proxy bound to serialExecutor.
     */
    private final ForwardingTableManagerService service;
    private final ForwardingTableManagerServiceAsync serviceAsync;
    /**
     * Turns a listener into a client stream whose token is what the remote service registers;
     * addStream and removeStream both look listeners up here.
     */
    private final ClientStreamListenerList<ReplicateForwardingTableEventListener> streamListenerList;
    /**
     * A CopyOnWriteArrayList lets the master listener iterate while other threads add or remove
     * listeners, without ConcurrentModificationException. Duplicates are allowed, so a listener
     * added twice is notified twice per event.
     */
    private final Collection<ForwardingTableEventListener> listeners;
    /**
     * Serials whose most recently received results were errored. It is written only by the master
     * listener and read by isRoutingRefreshErrored, and it is synchronized because those two run
     * on different callers.
     */
    private final Set<DeviceSerial> refreshErrors = Collections.synchronizedSet(new HashSet<DeviceSerial>());
    private final SdfConfigManager sdfConfigManager;

    public CSPForwardingTableManager(ForwardingTableManagerService service, ForwardingTableManagerServiceAsync serviceAsync,
                                     ClientStreamListenerList<ReplicateForwardingTableEventListener> streamListenerList, SdfConfigManager sdfConfigManager) {
        if (service == null) {
            throw new IllegalArgumentException("service is null");
        } else if (serviceAsync == null) {
            throw new IllegalArgumentException("serviceAsync is null");
        } else if (streamListenerList == null) {
            throw new IllegalArgumentException("streamListenerList is null");
        }

        // service and streamListenerList must be assigned before the addStream call at the end of
        // the constructor, because addStream uses both of them.
        this.serialExecutor = new SerializingExecutor("ForwardingTableManagerService");
        // Only the synchronous service is wrapped; serviceAsync is kept as given, so query calls
        // do not go through serialExecutor.
        this.service = ExecutorProxy.wrap(service).on(serialExecutor);
        this.serviceAsync = serviceAsync;
        this.streamListenerList = streamListenerList;
        this.listeners = new CopyOnWriteArrayList<ForwardingTableEventListener>();
        this.sdfConfigManager = sdfConfigManager;

        // Register the master listener as a remote forwarding table stream.
        addStream(new MasterForwardingTableEventListener());
    }

    /*
     *  (non-Javadoc)
     * @see ForwardingTableManager#shutdown()
     */
    @Override
    public void shutdown() {
        throw new UnsupportedOperationException();
    }

    /**
     * Registers a remote listener. The stream list creates a stream for the wrapped listener, and
     * its token is sent to the service. When createListenerStream returns null, nothing is
     * registered remotely and the caller gets no error.
     */
    public void addStream(ReplicateForwardingTableEventListener listener) {
        ValidationUtils.checkNull(listener);
        // The stream list stores this ExecutorProxy async().onEdt() wrapper, not the raw listener,
        // so events reach the listener through the wrapper.
        ReplicateForwardingTableEventListener wrapper = ExecutorProxy.wrap(listener).async().onEdt();
        ClientStreamListenerList.ListenerStream<ReplicateForwardingTableEventListener> listenerStream = streamListenerList.createListenerStream(wrapper);
        if (listenerStream != null) {
            service.addForwardingTableEventListener(listenerStream.getStreamToken());
        }
    }

    /**
     * Looks up the stream for a wrapper built the same way as in addStream and unregisters its
     * token remotely. If no stream is found, the call does nothing.
     */
    public void removeStream(ReplicateForwardingTableEventListener listener) {
        ValidationUtils.checkNull(listener);
        ReplicateForwardingTableEventListener wrapper = ExecutorProxy.wrap(listener).async().onEdt();
        ClientStreamListenerList.ListenerStream<ReplicateForwardingTableEventListener> listenerStream = streamListenerList.getListenerStream(wrapper);
        if (listenerStream != null) {
            service.removeForwardingTableEventListener(listenerStream.getStreamToken());
        }
    }

    /*
     *  (non-Javadoc)
     * @see ForwardingTableManager#addForwardingTableListener(ForwardingTableEventListener)
     */
    @Override
    public void addForwardingTableListener(ForwardingTableEventListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // Duplicates are not filtered, so adding the same listener twice means it must be removed
        // twice.
        listeners.add(listener);
    }

    /*
     *  (non-Javadoc)
     * @see ForwardingTableManager#removeForwardingTableListener(ForwardingTableEventListener)
     */
    @Override
    public void removeForwardingTableListener(ForwardingTableEventListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // Removes one occurrence; removing a listener that was never added is silently ignored.
        listeners.remove(listener);
    }

    /*
     *  (non-Javadoc)
     * @see ForwardingTableManager#isRoutingRefreshErrored(com.melritix.lanet.commons.node.NodeId, com.melritix.lanet.common.domain.device.DeviceSerial)
     */
    @Override
    public boolean isRoutingRefreshErrored(NodeId nodeId, DeviceSerial deviceSerial) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        // Returns true only if the last event the master listener received for this serial had
        // errored results. A serial with no events yet returns false.
        return refreshErrors.contains(deviceSerial);
    }

    /*
     *  (non-Javadoc)
     * @see ForwardingTableManager#reloadDeviceAbbreviatedForwardingTables(java.util.Map, java.util.List, AddressMaskPrefix)
     */
    @Override
    public void reloadDeviceAbbreviatedForwardingTables(Map<NodeId, List<DeviceSerial>> serialsByNode,
                                                        List<DeviceSerial> deviceSerials, AddressMaskPrefix addressPrefix) {
        // Both the serial list and the prefix are checked here, so a null never reaches the remote
        // call.
        if (deviceSerials == null) {
            throw new IllegalArgumentException("deviceSerials is null");
        } else if (addressPrefix == null) {
            throw new IllegalArgumentException("prefix is null");
        }
        // Runs through the wrapped service, the same as the other reload calls.
        service.reloadDeviceAbbreviatedForwardingTables(deviceSerials, addressPrefix);
    }

    /*
     *  (non-Javadoc)
     * @see ForwardingTableManager#reloadDeviceForwardingTables(java.util.Map, java.util.List)
     */
    @Override
    public void reloadDeviceForwardingTables(Map<NodeId, List<DeviceSerial>> serialsByNode, List<DeviceSerial> deviceSerials) {
        if (deviceSerials == null) {
            throw new IllegalArgumentException("deviceSerialsl is null");
        }
        service.reloadDeviceForwardingTables(deviceSerials);
    }

    /*
     *  (non-Javadoc)
     * @see ForwardingTableManager#reloadDeviceForwardingTable(com.melritix.lanet.commons.node.NodeId, com.melritix.lanet.common.domain.device.DeviceSerial)
     */
    @Override
    public void reloadDeviceForwardingTable(NodeId nodeId, DeviceSerial deviceSerial) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        service.reloadDeviceForwardingTable(deviceSerial);
    }

    /*
     *  (non-Javadoc)
     * @see ForwardingTableManager#reloadDeviceAbbreviatedForwardingTable(com.melritix.lanet.commons.node.NodeId, com.melritix.lanet.common.domain.device.DeviceSerial, AddressMaskPrefix)
     */
    @Override
    public void reloadDeviceAbbreviatedForwardingTable(NodeId nodeId, DeviceSerial deviceSerial, AddressMaskPrefix addressPrefix) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("serial is null");
        } else if (addressPrefix == null) {
            throw new IllegalArgumentException("prefix is null");
        }
        service.reloadDeviceAbbreviatedForwardingTable(deviceSerial, addressPrefix);
    }

    /*
     *  (non-Javadoc)
     * @see ForwardingTableManager#reloadDeviceVrfTable(com.melritix.lanet.commons.node.NodeId, com.melritix.lanet.common.domain.device.DeviceSerial, java.lang.String)
     */
    @Override
    public FullForwardingTableResults reloadDeviceVrfTable(NodeId nodeId, DeviceSerial deviceSerial, String vrfName) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("serial is null");
        } else if (vrfName == null) {
            throw new IllegalArgumentException("vrfName is null");
        }
        // Unlike the other reload calls, this one returns the service's results directly to the
        // caller.
        return service.reloadDeviceVrfTable(deviceSerial, vrfName);
    }

    /*
     *  (non-Javadoc)
     * @see ForwardingTableManager#cancelReloadDeviceForwardingTables()
     */
    @Override
    public void cancelReloadDeviceForwardingTables() {
        // Passed straight to the wrapped service with no arguments or checks.
        service.cancelReloadDeviceForwardingTables();
    }

    /*
     *  (non-Javadoc)
     * @see ForwardingTableManager#getMostRecentFullForwardingTableResults(com.melritix.lanet.commons.node.NodeId, com.melritix.lanet.common.domain.device.DeviceSerial, AsyncCallback)
     */
    @Override
    public void getMostRecentFullForwardingTableResults(NodeId nodeId, DeviceSerial deviceSerial,
                                                        AsyncCallback<FullForwardingTableResults> listener) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        // Delivery of the result, and any failure, is left entirely to serviceAsync and the given
        // callback.
        serviceAsync.getMostRecentFullForwardingTableResults(deviceSerial, listener);
    }

    /*
     *  (non-Javadoc)
     * @see ForwardingTableManager#getMostRecentFullForwardingTableResults(com.melritix.lanet.commons.node.NodeId, com.melritix.lanet.common.domain.device.DeviceSerial, com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings, int, AsyncCallback)
     */
    @Override
    public void getMostRecentFullForwardingTableResults(NodeId nodeId, DeviceSerial deviceSerial,
                                                        RouteFilterSettings filterSettings, int maxEntries,
                                                        AsyncCallback<FilteredForwardingTableResults> listener) {
        // This overload also requires a non-null listener, and it passes filterSettings and
        // maxEntries through unchanged.
        if (deviceSerial == null) {
            throw new IllegalArgumentException("serial is null");
        } else if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        serviceAsync.getMostRecentFullForwardingTableResults(deviceSerial, filterSettings, maxEntries, listener);
    }

    /*
     *  (non-Javadoc)
     * @see ForwardingTableManager#getFullForwardingTableResults(com.melritix.lanet.commons.node.NodeId, com.melritix.lanet.common.domain.device.DeviceSerial, boolean, AsyncCallback)
     */
    @Override
    public void getFullForwardingTableResults(NodeId nodeId, DeviceSerial deviceSerial, boolean completeTable,
                                              AsyncCallback<FullForwardingTableResults> listener) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        serviceAsync.getFullForwardingTableResults(deviceSerial, completeTable, listener);
    }

    /*
     * (non-Javadoc)
     * @see com.melritix.lanet.commons.core.routing.ForwardingTableManager#getForwardingTableResults(com.melritix.lanet.commons.node.NodeId
     * , com.melritix.lanet.common.domain.device.DeviceSerial, boolean, AsyncCallback)
     */
    @Override
    public void getForwardingTableResults(NodeId nodeId, DeviceSerial deviceSerial, boolean completeTable,
                                          AsyncCallback<ForwardingTableResults> listener) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        serviceAsync.getForwardingTableResults(deviceSerial, completeTable, listener);
    }

    /*
     *  (non-Javadoc)
     * @see ForwardingTableManager#getVrfFullForwardingTableResults(com.melritix.lanet.commons.node.NodeId, com.melritix.lanet.common.domain.device.DeviceSerial, java.lang.String, com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings, int, AsyncCallback)
     */
    @Override
    public void getVrfFullForwardingTableResults(NodeId nodeId, DeviceSerial deviceSerial, String vrfName,
                                                 RouteFilterSettings filterSettings, int maxEntries,
                                                 AsyncCallback<FilteredForwardingTableResults> listener) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        serviceAsync.getVrfFullForwardingTableResults(deviceSerial, vrfName, filterSettings, maxEntries, listener);
    }

    /*
     *  (non-Javadoc)
     * @see ForwardingTableManager#getForwardingTableEntriesByProtocol(com.melritix.lanet.commons.node.NodeId, com.melritix.lanet.common.domain.device.DeviceSerial, com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings, AsyncCallback)
     */
    @Override
    public void getForwardingTableEntriesByProtocol(NodeId nodeId, DeviceSerial deviceSerial,
                                                    RouteFilterSettings filterSettings,
                                                    AsyncCallback<RoutingProtocolFilteredResults> listener) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("serial is null");
        } else if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        serviceAsync.getForwardingTableEntriesByProtocol(deviceSerial, filterSettings, listener);
    }

    /**
     * Registered once in the constructor as the remote stream. It keeps refreshErrors in step with
     * incoming results and then fans each event out to the local listeners.
     */
    private class MasterForwardingTableEventListener implements ReplicateForwardingTableEventListener {
        @Override
        public void forwardingTableChanged(DeviceSerial deviceSerial, FullForwardingTableResults results) {
            // The error state is updated before any listener is called, so a listener that calls
            // isRoutingRefreshErrored from inside its callback already sees the new state.
            if (results.isErrored()) {
                refreshErrors.add(deviceSerial);
            } else {
                // A later successful result clears an earlier error: an errored event followed by
                // a clean one for the same serial leaves isRoutingRefreshErrored returning false.
                refreshErrors.remove(deviceSerial);
            }

            // Iterates a snapshot of the copy-on-write list, so a listener added during the loop
            // is not called for this event. An exception from one listener propagates and skips
            // the listeners after it.
            for (ForwardingTableEventListener listener : listeners) {
                listener.forwardingTableChanged(deviceSerial, results);
            }
        }
    }

}
