/*
 * Hands out client ports that share one remote MIB viewer session per router identifier. Ports are
 * counted per identifier: the first port registers the identifier with the remote service, and the
 * last one to be returned unregisters it. Hierarchy loads are shared per device serial. Concurrent
 * requests join one pending remote load, and the result is cached with its arrival time. Instance
 * polling is counted per device serial and instance, and remote events come back through
 * MibViewerControllerListener, which copies the matching ports under the map locks and notifies
 * them outside those locks.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;
import com.melritix.lanet.cbqosviewer.routerimage.inter.InterfaceSummaryStats;
import com.melritix.lanet.cbqosviewer.service.MibViewerClientListener;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerPort;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerPortListener;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerService;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.remote.service.TimeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.CamelContext;

/**
 * Implementation of controller to provide remote access to monitoring devices.
 */
public class ClientMibViewerControllerImpl implements ClientMibViewerController {
    /**
     * Clock used both to stamp cached hierarchies and to judge whether they are still fresh; the
     * listener receives this same instance.
     */
    private final TimeService timeService;
    /**
     * Executor named after this controller, on which every call made through service is
     * dispatched.
     */
    private final SerialExecutor serialExecutor;
    /**
     * Proxy over the remote service; every call this class makes on it is made while holding the
     * monitor of ports, hierarchyLoadInProgress or polledInstances.
     */
    private final MibViewerControllerService service;
    /**
     * Supplies the per-device poll interval that bounds how long a cached hierarchy is served.
     */
    private final SdfConfigManager sdfConfigManager;

    private final MibViewerClientListener listener;
    private final ClientStreamListenerList<MibViewerClientListener> streamListeners;
    /**
     * Listener stream whose token is passed with every register, unregister, hierarchy and polling
     * call to the service.
     */
    private final ClientStreamListenerList.ListenerStream<MibViewerClientListener> stream;

    /**
     * One list of live ports per router identifier, guarded by its own monitor; a key is present
     * exactly while that identifier is registered with the service.
     */
    private final Map<RouterIdentifier, List<MibViewerControllerPort>> ports;
    /**
     * Ports waiting for a hierarchy, per device serial; a key means a remote load is outstanding,
     * and the listener removes it on result or error.
     */
    private final Map<DeviceSerial, List<MibViewerControllerPort>> hierarchyLoadInProgress;
    /**
     * Arrival time in milliseconds paired with the hierarchy; a ConcurrentHashMap because the
     * listener writes it and requestHierarchy reads it without any lock.
     */
    private final Map<DeviceSerial, Pair<Long, Router>> hierarchyCache;
    /**
     * Ports polling each instance, per device serial; inner keys exist only while they have at
     * least one port, and outer keys only while they have at least one instance.
     */
    private final Map<DeviceSerial, Map<InstanceIdentifier, List<MibViewerControllerPort>>> polledInstances;

    public ClientMibViewerControllerImpl(MibViewerControllerService remoteService, ClientStreamReceiver receiver,
                                         CamelContext context, TimeService timeService, SdfConfigManager configManager) {
        if (remoteService == null) {
            throw new IllegalArgumentException("remoteService is null");
        }
        if (timeService == null) {
            throw new IllegalArgumentException("timeService is null");
        }
        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }

        serialExecutor = new SerializingExecutor("ClientMibViewerController");

        // Calls go through the proxy onto serialExecutor rather than straight to remoteService.
        service = ExecutorProxy.wrap(remoteService).on(serialExecutor);
        this.timeService = timeService;
        this.sdfConfigManager = configManager;

        streamListeners = new ClientStreamListenerList<>(receiver, context, MibViewerClientListener.class);
        // The listener is reached through an ExecutorProxy built with async() and onEdt(), so its
        // callbacks can run on another thread than the port methods; hence every shared map is
        // read under its lock.
        listener = ExecutorProxy.wrap(new MibViewerControllerListener(this.timeService, this)).async().onEdt();
        stream = streamListeners.createListenerStream(listener);

        ports = new HashMap<>();
        hierarchyLoadInProgress = new HashMap<>();
        hierarchyCache = new ConcurrentHashMap<>();
        polledInstances = new HashMap<>();
    }

    @Override
    public MibViewerControllerPort getPort(RouterIdentifier routerIdentifier, MibViewerControllerPortListener listener)
            throws NodeUnavailableException {
        if (routerIdentifier == null) {
            throw new IllegalArgumentException("routerIdentifier is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // The port is built before the lock is taken; its constructor repeats the null checks.
        MibViewerControllerPort port = new MibViewerControllerPortImpl(this, routerIdentifier, listener);

        synchronized (ports) {
            List<MibViewerControllerPort> devicePorts = this.ports.get(routerIdentifier);
            if (devicePorts == null) {
                devicePorts = new ArrayList<>();

                this.ports.put(routerIdentifier, devicePorts);
                // Only the first port for an identifier registers it, so two ports on the same
                // identifier cause one registration and share the stream events.
                service.registerForDevice(routerIdentifier, stream.getStreamToken());
            }
            devicePorts.add(port);
        }

        return port;
    }

    @Override
    public void returnPort(MibViewerControllerPort port) throws NodeUnavailableException {
        if (port == null) {
            throw new IllegalArgumentException("port is null");
        }
        // A port that was already returned, or that is not in this controller's lists, is ignored,
        // so returning a port twice does nothing.
        if (!validatePort(port)) {
            return;
        }
        // Polling is stopped first, so the port no longer receives instance stats and remote
        // polling ends if it was the last poller.
        port.stopPollInstanceStats();

        RouterIdentifier routerIdentifier = port.getRouterIdentifier();
        synchronized (ports) {
            List<MibViewerControllerPort> devicePorts = ports.get(routerIdentifier);
            devicePorts.remove(port);

            // When the last port for this identifier leaves, the identifier is unregistered and
            // the data kept for its device serial is dropped, unless another identifier on that
            // device still has ports.
            if (devicePorts.isEmpty()) {
                service.unregisterForDevice(routerIdentifier, stream.getStreamToken());

                // Runs while the ports monitor is held, which the key scan in removeDevice relies
                // on.
                removeDevice(routerIdentifier);
            }
        }
    }

    /**
     * Removes all data for a device that is no longer monitored.
     *
     * @param routerIdentifier
     */
    private void removeDevice(RouterIdentifier routerIdentifier) {
        // Every entry except ports is keyed by device serial, so that shared data is kept while
        // another router identifier on that device still has ports.
        this.ports.remove(routerIdentifier);
        // Example: identifiers A and B share serial S; returning A's last port drops A, finds B
        // here, and keeps S's cache and polling.
        for (RouterIdentifier other : this.ports.keySet()) {
            if (other.getDeviceSerial().equals(routerIdentifier.getDeviceSerial())) {
                return;
            }
        }
        synchronized (hierarchyLoadInProgress) {
            this.hierarchyLoadInProgress.remove(routerIdentifier.getDeviceSerial());
        }
        this.hierarchyCache.remove(routerIdentifier.getDeviceSerial());
        synchronized (polledInstances) {
            this.polledInstances.remove(routerIdentifier.getDeviceSerial());
        }
    }

    /**
     * True only when the port is in the list of its own router identifier.
     */
    private boolean validatePort(MibViewerControllerPort port) {
        // port disconnected from controller
        synchronized (ports) {
            List<MibViewerControllerPort> devicePorts = ports.get(port.getRouterIdentifier());
            if (devicePorts == null) {
                return false;
            }

            return devicePorts.contains(port);
        }
    }

    private void requestHierarchy(MibViewerControllerPort port) throws NodeUnavailableException {
        if (port == null) {
            throw new IllegalArgumentException("port is null");
        }

        // port disconnected from controller
        if (!validatePort(port)) {
            throw new IllegalArgumentException("port is not registered with controller");
        }

        RouterIdentifier routerIdentifier = port.getRouterIdentifier();

        // check in cache
        Pair<Long, Router> cachedHierarchy = hierarchyCache.get(routerIdentifier.getDeviceSerial());
        // Example: cached at 10000 ms with interval 5000, the hierarchy is served while the time
        // is below 15000; from 15000 on, the code falls through to a new load and the old entry
        // stays until the listener replaces it.
        if (cachedHierarchy != null) {
            //refresh cache if needed
            DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(routerIdentifier.getDeviceSerial());
            // With no settings for the device, its cached hierarchy is dropped and the port gets no
            // callback.
            if (deviceSettings == null) {
                hierarchyCache.remove(routerIdentifier.getDeviceSerial());
                return;
            }
            // Settings are fetched a second time here; the null check above guards only the first
            // lookup.
            long pollingInterval = sdfConfigManager.getDeviceSettings(routerIdentifier.getDeviceSerial())
                    .getPollInterval();
            if (cachedHierarchy.getFirst() + pollingInterval > timeService.getCurrentTimeMillis()) {
                port.hierarchyUpdated(cachedHierarchy.getSecond());
                return;
            }
        }

        synchronized (hierarchyLoadInProgress) {
            List<MibViewerControllerPort> devicePorts = hierarchyLoadInProgress.get(routerIdentifier.getDeviceSerial());
            if (devicePorts == null) {
                devicePorts = new ArrayList<>();
                hierarchyLoadInProgress.put(routerIdentifier.getDeviceSerial(), devicePorts);

                devicePorts.add(port);
                // Only the first waiting port triggers a remote load; ports of other identifiers
                // on the same serial join the same list and share the result.
                service.requestHierarchy(routerIdentifier, stream.getStreamToken());
            } else {
                // A port already waiting is not added again, so it is notified once.
                if (devicePorts.contains(port)) {
                    return;
                }
                devicePorts.add(port);
            }
        }
    }

    private void pollInstanceStats(MibViewerControllerPort port, InstanceIdentifier instanceIdentifier)
            throws NodeUnavailableException {
        if (port == null) {
            throw new IllegalArgumentException("port is null");
        }
        if (instanceIdentifier == null) {
            throw new IllegalArgumentException("instanceIdentifier is null");
        }

        // The check for an existing poller, the remote call and the list insert happen under one
        // lock, so two ports cannot both start remote polling for one instance.
        synchronized (polledInstances) {
            DeviceSerial deviceSerial = port.getRouterIdentifier().getDeviceSerial();
            Map<InstanceIdentifier, List<MibViewerControllerPort>> devicePolledInstances =
                    polledInstances.get(deviceSerial);
            List<MibViewerControllerPort> ports = null;

            if (devicePolledInstances == null) {
                devicePolledInstances = new HashMap<>();

                ports = new ArrayList<>();
                devicePolledInstances.put(instanceIdentifier, ports);

                polledInstances.put(deviceSerial, devicePolledInstances);
                // A serial with no polled instances yet gets its inner map and its first remote
                // poll together.
                service.pollInstanceStats(deviceSerial, instanceIdentifier, stream.getStreamToken());
            } else {
                if (devicePolledInstances.containsKey(instanceIdentifier)) {
                    ports = devicePolledInstances.get(instanceIdentifier);
                } else {
                    ports = new ArrayList<>();
                    devicePolledInstances.put(instanceIdentifier, ports);
                    // An unpolled instance on a serial that already polls others starts its own
                    // remote poll.
                    service.pollInstanceStats(deviceSerial, instanceIdentifier, stream.getStreamToken());
                }
            }

            // The port is appended without a duplicate check; MibViewerControllerPortImpl returns
            // early when asked to poll its current instance again.
            ports.add(port);
        }
    }

    /**
     * Removes the port from the first instance list that contains it, whatever instanceIdentifier
     * says, and reports whether it was found.
     */
    private boolean unpollInstanceStats(MibViewerControllerPort port, InstanceIdentifier instanceIdentifier)
            throws NodeUnavailableException {
        DeviceSerial deviceSerial = port.getRouterIdentifier().getDeviceSerial();
        synchronized (polledInstances) {
            Map<InstanceIdentifier, List<MibViewerControllerPort>> devicePolledInstances =
                    polledInstances.get(deviceSerial);
            if (devicePolledInstances == null) {
                return false;
            }

            for (Map.Entry<InstanceIdentifier, List<MibViewerControllerPort>> entries : devicePolledInstances.entrySet()) {
                List<MibViewerControllerPort> ports = entries.getValue();
                if (ports.remove(port)) {
                    if (ports.isEmpty()) {
                        devicePolledInstances.remove(entries.getKey());
                        // The last poller leaving an instance stops remote polling for that serial
                        // and instance; an emptied serial is dropped from the outer map.
                        service.stopPollInstanceStats(deviceSerial, entries.getKey(), stream.getStreamToken());

                        if (devicePolledInstances.isEmpty()) {
                            polledInstances.remove(deviceSerial);
                        }
                    }

                    // Returning right after the removal means the entry-set loop never advances
                    // over the changed map.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * An object of this class will be notified of device know events.
     */
    private static class MibViewerControllerListener implements MibViewerClientListener {

        private final TimeService timeService;
        /**
         * Back-reference used to reach the controller's maps, locking each one with the same
         * monitor the controller uses.
         */
        private final transient ClientMibViewerControllerImpl clientController;

        public MibViewerControllerListener(TimeService timeService, ClientMibViewerControllerImpl clientController) {
            if (timeService == null) {
                throw new IllegalArgumentException("timeService is null");
            }
            if (clientController == null) {
                throw new IllegalArgumentException("clientController is null");
            }

            this.timeService = timeService;
            this.clientController = clientController;
        }

        @Override
        public void hierarchyUpdated(DeviceSerial deviceSerial, Router hierarchy) {
            List<MibViewerControllerPort> ports = null;

            // The result is cached even when no port is waiting, so later requests within the poll
            // interval are served from cache.
            clientController.hierarchyCache.put(deviceSerial, new ImmutablePair<>(timeService.getCurrentTimeMillis(),
                    hierarchy));

            synchronized (clientController.hierarchyLoadInProgress) {
                // Removing the list, not just reading it, ends the in-progress state, so the next
                // uncached request starts a new load.
                ports = clientController.hierarchyLoadInProgress.remove(deviceSerial);
            }

            if (ports == null) {
                return;
            }
            for (MibViewerControllerPort port : ports) {
                port.hierarchyUpdated(hierarchy);
            }
        }

        @Override
        public void hierarchyUpdateError(DeviceSerial deviceSerial, Exception ex) {
            List<MibViewerControllerPort> ports = null;

            synchronized (clientController.hierarchyLoadInProgress) {
                // Errors are not cached; the waiting ports are released and a later request
                // triggers a fresh load.
                ports = clientController.hierarchyLoadInProgress.remove(deviceSerial);
            }

            if (ports == null) {
                return;
            }

            for (MibViewerControllerPort port : ports) {
                port.hierarchyUpdateError(ex);
            }
        }

        @Override
        public void instanceStatsUpdated(DeviceSerial deviceSerial, InstanceIdentifier instanceIdentifier,
                                         RouterStatsObject routerStatsObject) {
            // Before the normal dispatch below, router stats also go to ports that poll an
            // interface instance, but only for router identifiers with a VLAN number above 0.
            // The ports are collected under the lock and notified outside it.
            List<MibViewerControllerPort> vlanPorts = new ArrayList<>();
            List<MibViewerControllerPort> instancePortsCopy = new ArrayList<>();
            synchronized (clientController.polledInstances) {
                if (instanceIdentifier.getType() == InstanceIdentifier.InstanceType.ROUTER) {
                    // Router stats are also forwarded to every port polling an interface instance
                    // of this device whose router identifier is on a VLAN.
                    Map<InstanceIdentifier, List<MibViewerControllerPort>> routerDevicePorts = clientController.polledInstances.
                            get(deviceSerial);

                    if (routerDevicePorts != null) {
                        Iterator<Map.Entry<InstanceIdentifier, List<MibViewerControllerPort>>> entrySetIterator =
                                routerDevicePorts.entrySet().iterator();

                        while (entrySetIterator.hasNext() == true) {
                            Map.Entry<InstanceIdentifier, List<MibViewerControllerPort>> currentEntry = entrySetIterator.next();
                            if (currentEntry.getKey().getType() == InstanceIdentifier.InstanceType.INTERFACE) {
                                Iterator<MibViewerControllerPort> portsIterator = currentEntry.getValue().iterator();

                                while (portsIterator.hasNext() == true) {
                                    MibViewerControllerPort currentPort = portsIterator.next();

                                    // Only router identifiers with a VLAN number above zero
                                    // qualify; ports on identifiers with VLAN 0 get only stats for
                                    // their own instance.
                                    if (currentPort.getRouterIdentifier().getVlanNumber() > 0) {
                                        vlanPorts.add(currentPort);
                                    }
                                }
                            }
                        }
                    }
                }

                // Continue processing of data here.
                Map<InstanceIdentifier, List<MibViewerControllerPort>> devicePorts = clientController.polledInstances.
                        get(deviceSerial);
                if (devicePorts != null) {
                    List<MibViewerControllerPort> instancePorts = devicePorts.get(instanceIdentifier);
                    if (instancePorts != null) {
                        // Copied so ports are notified after the lock is released, and a callback
                        // that changes polling cannot alter the list being iterated.
                        instancePortsCopy.addAll(instancePorts);
                    }
                }
            }

            for (MibViewerControllerPort currentPort : vlanPorts) {
                currentPort.instanceStatsUpdated(instanceIdentifier, routerStatsObject);
            }
            for (MibViewerControllerPort port : instancePortsCopy) {
                port.instanceStatsUpdated(instanceIdentifier, routerStatsObject);
            }
        }

        @Override
        public void instanceStatsUpdateError(DeviceSerial deviceSerial, InstanceIdentifier instanceIdentifier,
                                             Exception ex) {
            List<MibViewerControllerPort> instancePorts;
            synchronized (clientController.polledInstances) {
                Map<InstanceIdentifier, List<MibViewerControllerPort>> devicePorts = clientController.polledInstances.
                        get(deviceSerial);
                if (devicePorts == null) {
                    return;
                }

                instancePorts = devicePorts.get(instanceIdentifier);
                if (instancePorts == null) {
                    return;
                }
                // Copy taken under the lock for the same reason as in instanceStatsUpdated.
                instancePorts = new ArrayList<>(instancePorts);
            }
            for (MibViewerControllerPort port : instancePorts) {
                port.instanceStatsUpdateError(instanceIdentifier, ex);
            }
        }

        @Override
        public void interfaceStatsUpdated(RouterIdentifier routerIdentifier,
                                          Map<InstanceIdentifier, InterfaceSummaryStats>
                                                  interfaceStats) {
            List<MibViewerControllerPort> portsCopy = new ArrayList<>();
            List<MibViewerControllerPort> ports;

            synchronized (clientController.ports) {
                // Interface stats are keyed by router identifier, not by serial, so only ports of
                // that exact identifier receive them.
                ports = clientController.ports.get(routerIdentifier);

                if (ports != null) {
                    portsCopy.addAll(ports);
                }
            }

            for (MibViewerControllerPort port : portsCopy) {
                port.interfaceStatsUpdated(interfaceStats);
            }
        }
    }

    /**
     * End-point for clients
     */
    public class MibViewerControllerPortImpl implements MibViewerControllerPort {
        private final RouterIdentifier routerIdentifier;
        private final MibViewerControllerPortListener listener;
        /**
         * The one instance this port polls, or null; it keeps the port in at most one instance
         * list of the controller.
         */
        private InstanceIdentifier polledInstance;

        public MibViewerControllerPortImpl(ClientMibViewerController controller, RouterIdentifier routerIdentifier,
                                           MibViewerControllerPortListener listener) {
            if (routerIdentifier == null) {
                throw new IllegalArgumentException("routerIdentifier is null");
            }
            if (listener == null) {
                throw new IllegalArgumentException("listener is null");
            }

            this.routerIdentifier = routerIdentifier;
            this.listener = listener;
        }

        @Override
        public void requestHierarchy() throws NodeUnavailableException {
            ClientMibViewerControllerImpl.this.requestHierarchy(this);
        }

        @Override
        public void pollInstanceStats(InstanceIdentifier instanceIdentifier) throws NodeUnavailableException {
            if (instanceIdentifier == null) {
                throw new IllegalArgumentException("instanceIdentifier is null");
            }

            // Asking for the current instance again is a no-op; asking for another one first
            // removes the port from the list it is in now.
            if (polledInstance != null) {
                if (polledInstance.equals(instanceIdentifier)) {
                    return;
                }
                // The controller method removes this port from whichever list holds it, so passing
                // the new identifier still takes the port off its old instance.
                unpollInstanceStats(this, instanceIdentifier);
            }

            this.polledInstance = instanceIdentifier;
            ClientMibViewerControllerImpl.this.pollInstanceStats(this, instanceIdentifier);
        }

        @Override
        public void stopPollInstanceStats() throws NodeUnavailableException {
            // Clears the field only after the controller removed the port, so a failing remote
            // stop leaves the port marked as polling.
            if (polledInstance != null) {
                unpollInstanceStats(this, polledInstance);
                polledInstance = null;
            }
        }

        @Override
        public void instanceStatsUpdated(InstanceIdentifier instanceIdentifier, RouterStatsObject routerStatsObject) {
            // Each callback below hands the event unchanged to the listener given to getPort.
            listener.instanceStatsUpdated(instanceIdentifier, routerStatsObject);
        }

        @Override
        public void instanceStatsUpdateError(InstanceIdentifier instanceIdentifier, Exception ex) {
            listener.instanceStatsUpdateError(instanceIdentifier, ex);
        }

        @Override
        public void hierarchyUpdated(Router hierarchy) {
            listener.hierarchyUpdated(hierarchy);
        }

        @Override
        public void hierarchyUpdateError(Exception ex) {
            listener.hierarchyUpdateError(ex);
        }

        @Override
        public void interfaceStatsUpdated(Map<InstanceIdentifier, InterfaceSummaryStats> interfaceStats) {
            listener.interfaceStatsUpdated(interfaceStats);
        }

        @Override
        public RouterIdentifier getRouterIdentifier() {
            return routerIdentifier;
        }
    }
}
