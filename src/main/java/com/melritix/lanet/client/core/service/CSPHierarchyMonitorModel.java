/*
 * Client-side OobReplicableHierarchyMonitorModel that serves the out-of-band replication calls by
 * delegating them to remoteMonitorModel. Each local listener is first turned into a client stream
 * through oobReplicableListenerList, and the stream's token, not the listener, is what the remote
 * model registers. After a remote failure, the local stream is either removed so registration can
 * be tried again, or kept so removal can be retried.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModelEvent;
import com.melritix.lanet.commons.core.service.OobReplicableHierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.remote.dto.state.MonitorModelDto;

import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPHierarchyMonitorModel implements OobReplicableHierarchyMonitorModel {
    private static final Logger LOGGER = LogManager.getLogger();


    private final OobReplicableHierarchyMonitorModel remoteMonitorModel;
    private final ClientStreamListenerList<MonitorModelListener> monitorModelListenerList;
    /**
     * Shares the receiver and Camel context with the other list. It is the only list used by the
     * add, remove and stateful getOobReplicableState calls.
     */
    private final ClientStreamListenerList<ReplicableListener> oobReplicableListenerList;

    /**
     * receiver and context are checked because both lists are built from them in this constructor.
     */
    public CSPHierarchyMonitorModel(OobReplicableHierarchyMonitorModel remoteMonitorModel, ClientStreamReceiver receiver, CamelContext context) {
        ValidationUtils.checkNull(receiver, "receiver is null");
        ValidationUtils.checkNull(context, "context is null");

        this.remoteMonitorModel = remoteMonitorModel;
        this.monitorModelListenerList = new ClientStreamListenerList<MonitorModelListener>(receiver, context, MonitorModelListener.class);
        this.oobReplicableListenerList = new ClientStreamListenerList<ReplicableListener>(receiver, context, ReplicableListener.class);
    }

    @Override
    public void addMonitorModelListener(MonitorModelListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeMonitorModelListener(MonitorModelListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<RouterMonitorModel> getRouters() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public RouterMonitorModel getRouter(DeviceSerial serial) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public InterfaceMonitorModel getInterface(DeviceSerial serial, String interfaceName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<InterfaceMonitorModel> getInterfacesForRouter(DeviceSerial serial) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<DeviceSerial, Map<String, InterfaceMonitorModel>> getAllSelectedInterfaces() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ServicePolicyMonitorModel getServicePolicy(DeviceSerial serial, String interfaceName, InterfaceDirection direction) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public RouteMapMonitorModel getRouteMap(DeviceSerial deviceSerial, String interfaceName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * When createListenerStream returns null, the call does nothing and the caller is not told. If
     * remote registration throws, the exception is logged as a warning, and the local stream
     * is dropped so a later call can create it again.
     */
    @Override
    public void addOobReplicableListener(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {
        LOGGER.debug("***** addOobReplicableListener");
        ClientStreamListenerList.ListenerStream<ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent>> stream = oobReplicableListenerList.createListenerStream(listener);
        if (stream != null) {
            try {
                // The token is cast to the raw ReplicableListener type because the remote method
                // takes a listener. Events then reach the local listener through its stream.
                remoteMonitorModel.addOobReplicableListener((ReplicableListener) stream.getStreamToken());
            } catch (Exception e) {
                LOGGER.warn("failed to add client stream", e);
                // remove the stream in the case of failure so the client can re-add it
                stream.remove();
            }
        }
    }

    @Override
    public void removeOobReplicableListener(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {
        LOGGER.debug("***** removeOobReplicableListener");
        // getListenerStream only looks up an existing stream. If the listener was never added, the
        // method does nothing.
        ClientStreamListenerList.ListenerStream<ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent>> stream = oobReplicableListenerList.getListenerStream(listener);
        if (stream != null) {
            // A flag is used so that stream.remove() runs outside the try. An exception from the
            // local removal then propagates instead of being logged as a remote failure. If the
            // remote call fails, the stream is kept so a later call can retry the removal.
            boolean removeStream = false;
            try {
                remoteMonitorModel.removeOobReplicableListener((ReplicableListener) stream.getStreamToken());
                removeStream = true;
            } catch (Exception e) {
                LOGGER.warn("failed to remove client stream", e);
            }
            if (removeStream) {
                stream.remove();
            }
        }
    }

    @Override
    public ReplicableState getOobReplicableState() {
        LOGGER.debug("***** getOobReplicableState");
        // Asks the remote model for state without creating a stream, so no listener is registered.
        ReplicableState replicableState = remoteMonitorModel.getOobReplicableState();
        return replicableState;
    }

    /**
     * Registers the listener and fetches state in one step. Unlike addOobReplicableListener, a
     * null stream here is reported as IllegalStateException rather than ignored.
     */
    @Override
    public ReplicableState getOobReplicableState(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> replicableListener) {
        LOGGER.debug("***** getOobReplicableState");
        ClientStreamListenerList.ListenerStream<ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent>> stream = oobReplicableListenerList.createListenerStream(replicableListener);
        if (stream != null) {
            try {
                // If the remote call throws a RuntimeException, the new local stream is removed
                // before the exception is rethrown. This means a failed call leaves no local
                // registration behind.
                return remoteMonitorModel.getOobReplicableState((ReplicableListener) stream.getStreamToken());
            } catch (RuntimeException re) {
                // remove listener
                stream.remove();
                // throw runtime exception
                throw re;
            }
        } else {
            throw new IllegalStateException("can't add the same listener twice");
        }
    }

    @Override
    public VlanMonitorModel getVlan(DeviceSerial deviceSerial, int vlanIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<VlanMonitorModel> getVlansForRouter(DeviceSerial deviceSerial) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean containsInterfaceConnection(DeviceSerial serial, int ifIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public InterfaceInfoConnection getInterfaceConnection(DeviceSerial serial, int ifIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Map<Integer, InterfaceInfoConnection> getInterfaceConnectionMap(DeviceSerial deviceSerial) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> getDevicesInterfaceConnectionsMap() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
