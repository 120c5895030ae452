/*
 * Client-side VsomServerService that forwards commands (add or remove server, refresh, cancel,
 * query id) to a remote service while keeping local copies of the server list, device list and
 * IP-to-device-name map. The constructor snapshots those from the remote, then registers two inner
 * listeners through client streams. When an event with a newer timestamp arrives, they replace the
 * list; for devices they also rebuild the IP map and notify VsomMappingChangedListeners on the EDT
 * executor. Listener registration pairs a local client stream with a token registered on the
 * remote service, and undoes the local side if the remote call fails.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.vsom.VsomDeviceMappingEvent;
import com.melritix.lanet.commons.core.vsom.VsomDeviceMappingListener;
import com.melritix.lanet.commons.core.vsom.VsomServer;
import com.melritix.lanet.commons.core.vsom.VsomServerMappingEvent;
import com.melritix.lanet.commons.core.vsom.VsomServerMappingListener;
import com.melritix.lanet.commons.core.vsom.VsomServerService;
import com.melritix.lanet.commons.core.vsom.support.VsomDevice;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.server.core.ip.properties.mapping.VsomMappingChangedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPVsomService implements VsomServerService {
    private static final Logger LOGGER = LogManager.getLogger();

    private VsomServerService vsomService; // The actual service obj running
                                           // on the remote server.
    private final EventDispatcher<VsomMappingChangedListener> eventDispatcher;
    private final ClientStreamListenerList<VsomServerMappingListener> vsomServerListenerList; // These are the listeners that
                                                                                              // are registered to be fired
                                                                                              // from the remote vsomService
    private final ClientStreamListenerList<VsomDeviceMappingListener> vsomCameraListenerList;

    private List<VsomServer> servers; // servers kept up to date by the local listener
    private List<VsomDevice> devices; // devices kept up to date by the local listener
    /**
     * Keys are IP strings and values are device names, rebuilt in place by updateIpMappings.
     */
    private Map<String, String> ipMapping; // the map of IPs we pull out of our devices
    /**
     * Timestamps of the last applied server and device events; starting at 0 means the first event
     * with a positive timestamp is always applied.
     */
    public long serverUpdateTime = 0, deviceUpdateTime = 0;

    public CSPVsomService(VsomServerService vsomSevice,
                          ClientStreamReceiver receiver,
                          CamelContext context) {
        ValidationUtils.checkNull(vsomSevice);
        ValidationUtils.checkNull(receiver);
        ValidationUtils.checkNull(context);
        vsomService = vsomSevice;
        this.eventDispatcher = EventDispatcher.makeDispatcher(VsomMappingChangedListener.class, SerialExecutors.EDT_EXECUTOR);
        // Initial snapshots come from the remote service before any listener exists, so events
        // arriving later replace them.
        this.servers = vsomService.getServers();
        this.devices = vsomService.getDevices();
        this.ipMapping = vsomService.getIpMap();
        this.vsomService = vsomSevice;
        // Both listener lists must exist before the addDeviceListener and addServerListener calls
        // below, which use them.
        vsomServerListenerList = new ClientStreamListenerList<>(receiver, context, VsomServerMappingListener.class);
        vsomCameraListenerList = new ClientStreamListenerList<>(receiver, context, VsomDeviceMappingListener.class);
        this.addDeviceListener(new DeviceListener(this));
        this.addServerListener(new ServerListener(this));
    }

    public boolean isVsom(MappingAddress address) {
        return false;
    }

    /**
     * Looks up the device name for an IP string in the local map.
     */
    public String getVsomResolution(String mappingAddress) {
        return ipMapping.get(mappingAddress);
    }

    @Override
    public void addVsomServer(VsomServer newServer) {
        vsomService.addVsomServer(newServer);
    }

    @Override
    public void removeVsomServer(VsomServer host) {
        vsomService.removeVsomServer(host);
    }

    @Override
    public List<VsomServer> getServers() {
        // Returns a read-only copy, so callers never see a later swap of the servers field.
        return Collections.unmodifiableList(new ArrayList<>(servers));
    }

    @Override
    public Map<String, String> getIpMap() {
        return ipMapping;
    }

    @Override
    public List<VsomDevice> getDevices() {
        // Returns the current list reference; a later device event replaces the field, not this
        // list.
        return devices;
    }

    @Override
    public String refreshData(String queryClientId) {
        return vsomService.refreshData(queryClientId);
    }

    @Override
    public String refreshData(List<VsomServer> servers, String queryClientId) {
        return vsomService.refreshData(servers, queryClientId);
    }

    @Override
    public void addServerListener(VsomServerMappingListener listener) {
        ValidationUtils.checkNull(listener);
        // The listener is wrapped through ExecutorProxy with async and onEdt before its stream is
        // created.
        listener = ExecutorProxy.wrap(listener).async().onEdt();
        // create the remote listener
        ClientStreamListenerList.ListenerStream<VsomServerMappingListener> vsomListenerStream = vsomServerListenerList.createListenerStream(listener);
        // A null stream means nothing was created locally, so the remote service is not called.
        if (vsomListenerStream != null) {
            try {
                // add our resolver to the actual vsomService
                vsomService.addServerListener(vsomListenerStream.getStreamToken());
            } catch (Exception e) {
                // The local stream is removed when remote registration throws, so no stream is
                // left without a remote token; the exception is logged, not rethrown.
                vsomListenerStream.remove();
                LOGGER.warn("failed to add client stream", e);
            }
        }
    }

    @Override
    public void addDeviceListener(VsomDeviceMappingListener listener) {
        ValidationUtils.checkNull(listener);
        listener = ExecutorProxy.wrap(listener).async().onEdt();
        // create the remote listener
        ClientStreamListenerList.ListenerStream<VsomDeviceMappingListener> vsomListenerStream = vsomCameraListenerList.createListenerStream(listener);
        if (vsomListenerStream != null) {
            try {
                // add our resolver to the actual vsomService
                vsomService.addDeviceListener(vsomListenerStream.getStreamToken());
            } catch (Exception e) {
                vsomListenerStream.remove();
                LOGGER.warn("failed to add client stream", e);
            }
        }
    }

    @Override
    public void removeServerListener(VsomServerMappingListener listener) {
        ValidationUtils.checkNull(listener);
        listener = ExecutorProxy.wrap(listener).async().onEdt();
        ClientStreamListenerList.ListenerStream<VsomServerMappingListener> vsomlistenerStream = vsomServerListenerList.getListenerStream(listener);
        if (vsomlistenerStream != null) {
            try {
                // The remote token is removed first, then the local stream; if the remote call
                // throws, the local stream is still removed and the exception is dropped.
                vsomService.removeServerListener(vsomlistenerStream.getStreamToken());
                vsomlistenerStream.remove();
            } catch (Exception e) {
                vsomlistenerStream.remove();
            }
        }
    }

    @Override
    public void removeDeviceListener(VsomDeviceMappingListener listener) {
        ValidationUtils.checkNull(listener);
        listener = ExecutorProxy.wrap(listener).async().onEdt();
        ClientStreamListenerList.ListenerStream<VsomDeviceMappingListener> vsomlistenerStream = vsomCameraListenerList.getListenerStream(listener);
        if (vsomlistenerStream != null) {
            try {
                vsomService.removeDeviceListener(vsomlistenerStream.getStreamToken());
                vsomlistenerStream.remove();
            } catch (Exception e) {
                vsomlistenerStream.remove();
            }
        }
    }

    // listens for updates from the service running on the remote server, so we can then update our own list.
    private class DeviceListener implements VsomDeviceMappingListener {
        private CSPVsomService clientService;

        public DeviceListener(CSPVsomService clientService) {
            this.clientService = clientService;
        }

        @Override
        public void mappingsUpdated(VsomDeviceMappingEvent event) {
            // Only a strictly newer timestamp is applied: with deviceUpdateTime 100, an event at
            // 100 is ignored and one at 150 is applied, setting it to 150.
            if (event.getTimestamp() > clientService.deviceUpdateTime) {
                // We have an update!
                clientService.devices = event.getDevices();
                clientService.deviceUpdateTime = event.getTimestamp();
                // The list is assigned before updateIpMappings runs, because that method iterates
                // the devices field.
                clientService.updateIpMappings();
            }
        }
    }

    private class ServerListener implements VsomServerMappingListener {
        private CSPVsomService clientService;

        public ServerListener(CSPVsomService clientService) {
            this.clientService = clientService;
        }

        @Override
        public void mappingUpdated(VsomServerMappingEvent event) {
            // Same strictly-newer rule as devices; server events do not touch the IP map.
            if (event.getTimestamp() > clientService.serverUpdateTime) {
                // We have an update!
                clientService.servers = event.getServers();
                clientService.serverUpdateTime = event.getTimestamp();
            }
        }
    }

    @Override
    public void cancelRefresh(String queryId) {
        vsomService.cancelRefresh(queryId);

    }

    private void updateIpMappings() {
        // The map is cleared and refilled in place, so a map earlier returned by getIpMap shows
        // the new entries. If two devices list the same IP, the later device in the list wins.
        ipMapping.clear();
        for (VsomDevice device : devices) {
            for (String ip : device.getIps()) {
                ipMapping.put(ip, device.getName());
            }
        }
        // Listeners added through addMappingListener are notified after the rebuild, via the
        // dispatcher built with the EDT executor.
        eventDispatcher.getDispatchingProxy().updatedMappings();
    }

    /**
     * Get the query id that is used to query the remote VSOM.
     *
     * @return currently stored queryID.
     */
    @Override
    public String getQueryId() {
        return vsomService.getQueryId();
    }

    public void addMappingListener(VsomMappingChangedListener vsomIpMapping) {
        eventDispatcher.addListener(vsomIpMapping);

    }

}
