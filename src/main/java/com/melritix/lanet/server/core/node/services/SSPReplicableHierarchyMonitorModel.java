/*
 * Wraps an out-of-band replicable hierarchy monitor model so each logged-in user receives only the
 * routers and interface connections their device access allows. For each user with open client
 * streams, one filtering listener is registered on the wrapped model, and it fans events out to a
 * recipient list holding that user's stream IDs. The username-to-listener map, guarded by
 * listenerLock, is shared by the add and remove methods, the recipient-removed callback and the
 * device-access change listener. Each listener drops events older than the state sequence number
 * it last synchronised to. An access change resends a full state filtered with the new access.
 * Router, interface and selected-interface lookups pass straight to the wrapped model without
 * filtering.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientRemovedEvent;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModelEvent;
import com.melritix.lanet.commons.core.service.OobReplicableHierarchyMonitorModel;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.remote.dto.state.InterfaceModelDto;
import com.melritix.lanet.commons.remote.dto.state.MonitorModelDto;
import com.melritix.lanet.server.core.user.UserManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.SecurityUtils;

public class SSPReplicableHierarchyMonitorModel implements OobReplicableHierarchyMonitorModel {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final boolean LOG_CLIENT_STREAM_OPS = false;

    /**
     * The unfiltered source: per-user listeners are registered on it, and every state handed out
     * is read from it before filtering.
     */
    private final OobReplicableHierarchyMonitorModel monitorModel;
    private final UserManager userManager;
    private final ClientStreamSender sender;

    private final Object listenerLock = new Object();

    /**
     * Holds one entry per username that has at least one registered stream. An entry and its
     * registration on monitorModel are added and removed together, always under listenerLock.
     */
    @GuardedBy("listenerLock")
    private final Map<String, UserRestrictedOobReplicableListener> usernameToOobStateListenersMap = new HashMap<>();

    public SSPReplicableHierarchyMonitorModel(OobReplicableHierarchyMonitorModel monitorModel, UserManager userManager, ClientStreamSender sender) {
        ValidationUtils.checkNull(monitorModel, "monitorModel is null");
        ValidationUtils.checkNull(userManager, "userManager is null");
        ValidationUtils.checkNull(sender, "sender is null");

        this.monitorModel = monitorModel;
        this.userManager = userManager;

        // Registering here means access changes for users already in the map are applied from
        // construction onwards.
        UserManagerListener userManagerListener = new UserDeviceAccessChangeListener();
        this.userManager.addUserManagerListener(userManagerListener);

        this.sender = sender;
    }

    /**
     * Builds a stream ID from the current Shiro session ID and the size of the owner. The owner
     * must be a Collection, otherwise the cast throws ClassCastException.
     */
    private static ClientStreamId getClientStreamId(Object streamOwner) {
        String sessionId = (String) SecurityUtils.getSubject().getSession().getId();
        int streamNumber = ((Collection) streamOwner).size();
        return new ClientStreamId(sessionId, streamNumber);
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
        // Pass-through lookups like this one apply no device-access filtering.
        return monitorModel.getRouter(serial);
    }

    @Override
    public InterfaceMonitorModel getInterface(DeviceSerial serial, String interfaceName) {
        return monitorModel.getInterface(serial, interfaceName);
    }

    @Override
    public List<InterfaceMonitorModel> getInterfacesForRouter(DeviceSerial deviceSerial) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<DeviceSerial, Map<String, InterfaceMonitorModel>> getAllSelectedInterfaces() {
        return monitorModel.getAllSelectedInterfaces();
    }

    @Override
    public ServicePolicyMonitorModel getServicePolicy(DeviceSerial deviceSerial, String interfaceName, InterfaceDirection direction) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public RouteMapMonitorModel getRouteMap(DeviceSerial deviceSerial, String interfaceName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addOobReplicableListener(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {
        LOGGER.debug("***** addOobReplicableListener");

        // The user is taken from the calling thread's session, so this must run inside the
        // client's session. With no user, the call only logs a warning and registers nothing.
        String username = CurrentSession.getUsernameOrNull();
        if (username != null) {
            synchronized (listenerLock) {
                UserRestrictedOobReplicableListener usernameListener = usernameToOobStateListenersMap.get(username);

                try {
                    // On this user's first stream, the method reads the user's access and builds a
                    // recipient list whose callback cleans up when it empties. The listener starts
                    // at the wrapped model's current sequence number, so events older than that
                    // state are dropped.
                    if (usernameListener == null) {
                        UserDeviceAccess userDeviceAccess = userManager.getUserDeviceAccess(username);

                        ClientStreamSender.RecipientList recipientList = sender.createRecipientList();
                        recipientList.addRecipientCallback(new RecipientCallback(username));

                        ReplicableState<MonitorModelDto> replicableState = monitorModel.getOobReplicableState();

                        usernameListener = new UserRestrictedOobReplicableListener(recipientList, userDeviceAccess, replicableState.getSequenceNumber());
                        usernameToOobStateListenersMap.put(username, usernameListener);

                        // Putting the listener in the map and registering it happen inside the
                        // same lock, so a concurrent add for the same user reuses this listener
                        // instead of registering a second one.
                        monitorModel.addOobReplicableListener(usernameListener);
                    }

                    ClientStreamSender.RecipientList recipientList = usernameListener.getRecipientList();
                    // The caller's listener is not kept. Only its client stream ID joins the
                    // user's recipient list, so all streams of one user share one filtered feed.
                    ClientStreamId streamId = sender.getClientStreamId(listener);
                    recipientList.addRecipient(streamId);

                    logClientStreamListenerOp(() -> "Added stream ID " + streamId + " for user " + username);
                } catch (NoSuchUserException nsue) {
                    LOGGER.error("User " + username + " not found. Some clients will not receive hierarchy monitor model events", nsue);
                }
            }
        } else {
            LOGGER.warn(new IllegalStateException("username is null"));
        }
    }

    @Override
    public void removeOobReplicableListener(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {
        LOGGER.debug("***** removeOobReplicableListener");

        String username = CurrentSession.getUsernameOrNull();
        if (username != null) {
            synchronized (listenerLock) {
                UserRestrictedOobReplicableListener usernameListener = usernameToOobStateListenersMap.get(username);
                if (usernameListener != null) {
                    // The stream ID is resolved the same way as on add, so removal only matches if
                    // sender maps this listener to the same ID.
                    ClientStreamId streamId = sender.getClientStreamId(listener);

                    usernameListener.getRecipientList().removeRecipient(streamId);
                    logClientStreamListenerOp(() -> "Removed stream ID " + streamId + " for user " + username);

                    // When the user's last stream leaves, the map entry and the registration on
                    // the wrapped model are both dropped. A later add then starts again with fresh
                    // access and a fresh sequence number.
                    if (usernameListener.getRecipientList().size() == 0) {
                        usernameToOobStateListenersMap.remove(username);
                        monitorModel.removeOobReplicableListener(usernameListener);
                        logClientStreamListenerOp(() -> "Removed OOB Listener: Listener list is empty for user " + username);
                    }
                }
            }
        } else {
            LOGGER.warn(new IllegalStateException("username is null"));
        }
    }

    @Override
    public ReplicableState<MonitorModelDto> getOobReplicableState() {
        LOGGER.debug("***** getOobReplicableState");

        // Returns the wrapped model's current state filtered by the calling user's access. It
        // returns null when there is no session user or the user is unknown.
        String username = CurrentSession.getUsernameOrNull();
        if (username != null) {
            try {
                UserDeviceAccess userDeviceAccess = userManager.getUserDeviceAccess(username);
                return sanitizeState(monitorModel.getOobReplicableState(), userDeviceAccess);
            } catch (NoSuchUserException nsue) {
                LOGGER.error("", nsue);
            }
        }
        return null;
    }

    @Override
    public ReplicableState<MonitorModelDto> getOobReplicableState(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {
        LOGGER.debug("***** getOobReplicableState2");
        // Registration comes before the state read, so updates raised between the two steps carry
        // sequence numbers at or above the listener's start and are forwarded rather than lost.
        addOobReplicableListener(listener);
        return getOobReplicableState();
    }

    @Override
    public VlanMonitorModel getVlan(DeviceSerial deviceSerial, int vlanIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<VlanMonitorModel> getVlansForRouter(DeviceSerial deviceSerial) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean containsInterfaceConnection(DeviceSerial sourceDeviceSerial, int ifIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public InterfaceInfoConnection getInterfaceConnection(DeviceSerial sourceDeviceSerial, int ifIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Map<Integer, InterfaceInfoConnection> getInterfaceConnectionMap(DeviceSerial sourceDeviceSerial) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> getDevicesInterfaceConnectionsMap() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * A user with effective all-view access gets the input object itself. Otherwise a copy of the
     * router map keeps, in the original order, only the routers whose serial the user can view.
     * For example, routers A, B and C with view access to A and C yields A and C. The interface,
     * VLAN and connection values of kept routers are the same objects as in the input and are not
     * filtered further.
     */
    private static MonitorModelDto sanitizeStateDto(MonitorModelDto state, UserDeviceAccess userDeviceAccess) {
        ValidationUtils.checkNull(state);
        ValidationUtils.checkNull(userDeviceAccess);

        if (!userDeviceAccess.getEffectiveAllViewAccess()) {
            Map<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>> stateRouterInfos = state.getRouterMap();
            // Copying first means iterator.remove only shrinks the copy, never the wrapped model's
            // map.
            Map<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>> newStateRouterInfosMap = new LinkedHashMap<>(stateRouterInfos);

            Iterator<Map.Entry<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>>> iterator = newStateRouterInfosMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>> entry = iterator.next();

                DeviceSerial deviceSerial = entry.getKey().getSerial();
                if (!userDeviceAccess.hasViewAccess(deviceSerial)) {
                    iterator.remove();
                }
            }

            return new MonitorModelDto(newStateRouterInfosMap);
        }

        return state;
    }

    /**
     * Applies the same router filtering as sanitizeStateDto but keeps the original sequence number
     * in the rebuilt state. Listeners compare later events against that number.
     */
    private static ReplicableState<MonitorModelDto> sanitizeState(ReplicableState<MonitorModelDto> state, UserDeviceAccess userDeviceAccess) {
        ValidationUtils.checkNull(state);
        ValidationUtils.checkNull(userDeviceAccess);

        if (!userDeviceAccess.getEffectiveAllViewAccess()) {
            Map<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>> stateRouterInfos = state.getState().getRouterMap();
            Map<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>> newStateRouterInfosMap = new LinkedHashMap<>(stateRouterInfos);

            Iterator<Map.Entry<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>>> iterator = newStateRouterInfosMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>> entry = iterator.next();

                DeviceSerial deviceSerial = entry.getKey().getSerial();
                if (!userDeviceAccess.hasViewAccess(deviceSerial)) {
                    iterator.remove();
                }
            }

            return new ReplicableState<>(state.getSequenceNumber(), new MonitorModelDto(newStateRouterInfosMap));
        }

        return state;
    }

    /**
     * Returns the event to forward, or null to drop it. Full-state events are filtered like any
     * state. Connection-change updates are rebuilt around a filtered connection map. Every other
     * update type passes unchanged only if the user can view its device serial.
     */
    private static ReplicableEvent<MonitorModelDto, HierarchyMonitorModelEvent> sanitizeEvent(ReplicableEvent<MonitorModelDto, HierarchyMonitorModelEvent> event, UserDeviceAccess userDeviceAccess) {
        ValidationUtils.checkNull(event);
        ValidationUtils.checkNull(userDeviceAccess);

        if (!userDeviceAccess.getEffectiveAllViewAccess()) {
            if (event.isState()) {
                MonitorModelDto state = sanitizeStateDto(event.getState(), userDeviceAccess);
                return ReplicableEvent.createStateEvent(event.getSequenceNumber(), state);
            } else {
                HierarchyMonitorModelEvent updateEvent = event.getUpdate();
                switch (updateEvent.getType()) {
                    case DEVICE_INTERFACE_CONNECTIONS_CHANGED: {
                        Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap = sanitizeDeviceIfConnectionsMap(updateEvent.getChangedDeviceIfConnections(), userDeviceAccess);
                        // The rebuilt update carries only its type and the filtered connection
                        // map; all other fields of the original update are left null.
                        updateEvent = new HierarchyMonitorModelEvent(HierarchyMonitorModelEvent.Type.DEVICE_INTERFACE_CONNECTIONS_CHANGED, null, null, null, null, null, null, null, changedDeviceIfConnectionsMap, null);
                        return ReplicableEvent.createUpdateEvent(event.getSequenceNumber(), updateEvent);
                    }
                    default: {
                        // This check applies to every update type except connection changes, and
                        // it uses the single device serial the update names.
                        if (userDeviceAccess.hasViewAccess(updateEvent.getDeviceSerial())) {
                            return event;
                        }

                        return null;
                    }
                }
            }
        }

        return event;
    }

    /**
     * Devices the user cannot view keep their key but map to an empty map instead of being
     * removed. For viewable devices, each connection to an unviewable device is replaced by a copy
     * whose connected serial is null, while the name, group and interface fields stay. For
     * example, if viewable device A has ifIndex 3 linked to hidden device B, entry 3 remains and
     * still names B's interface, but carries no serial for B.
     */
    private static Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> sanitizeDeviceIfConnectionsMap(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> deviceIfConnectionsMap, UserDeviceAccess userDeviceAccess) {
        ValidationUtils.checkNull(deviceIfConnectionsMap);
        ValidationUtils.checkNull(userDeviceAccess);

        if (!userDeviceAccess.getEffectiveAllViewAccess()) {
            // The outer map is copied here and each inner map further down, so the setValue calls
            // write only into copies, never into the caller's maps.
            deviceIfConnectionsMap = new LinkedHashMap<>(deviceIfConnectionsMap);
            Iterator<Map.Entry<DeviceSerial, Map<Integer, InterfaceInfoConnection>>> iterator = deviceIfConnectionsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<DeviceSerial, Map<Integer, InterfaceInfoConnection>> deviceEntry = iterator.next();

                DeviceSerial deviceSerial = deviceEntry.getKey();
                if (!userDeviceAccess.hasViewAccess(deviceSerial)) {
                    deviceEntry.setValue(Collections.emptyMap());
                } else {
                    Map<Integer, InterfaceInfoConnection> ifIndexConnectionMap = new LinkedHashMap<>(deviceEntry.getValue());
                    for (Map.Entry<Integer, InterfaceInfoConnection> entry : ifIndexConnectionMap.entrySet()) {
                        InterfaceInfoConnection ifInfoConnection = entry.getValue();

                        DeviceSerial connectedDeviceSerial = ifInfoConnection.getConnectedDeviceSerial();
                        // A connection with no connected serial has nothing to hide and is left as
                        // it is.
                        if (connectedDeviceSerial != null) {
                            if (!userDeviceAccess.hasViewAccess(connectedDeviceSerial)) {
                                entry.setValue(new InterfaceInfoConnection(ifInfoConnection.getInterfaceConnectionDataSource(),
                                    ifInfoConnection.getConnectedDeviceName(),
                                    null,
                                    ifInfoConnection.getConnectedGroupIndex(),
                                    ifInfoConnection.getConnectedGroupIfName(),
                                    ifInfoConnection.getConnectedIfIndex(),
                                    ifInfoConnection.getConnectedIfName()));
                            }
                        }
                    }
                    deviceEntry.setValue(ifIndexConnectionMap);
                }
            }
            return deviceIfConnectionsMap;
        }

        return deviceIfConnectionsMap;
    }

    private void logClientStreamListenerOp(Supplier<String> message) {
    }

    /**
     * Called when the sender removes stream IDs from the user's recipient list. Once that list is
     * empty, it performs the same cleanup as removeOobReplicableListener.
     */
    private class RecipientCallback implements RecipientListCallback {
        private final String username;

        public RecipientCallback(String username) {
            ValidationUtils.checkEmptyString(username);
            this.username = username;
        }

        public void recipientRemoved(RecipientRemovedEvent event) {
            logClientStreamListenerOp(() -> "Removed stream IDs: " + event.getStreamIds());

            ClientStreamSender.RecipientList recipientList = event.getRecipientList();

            // The size check runs outside the lock. Because the map removal inside the lock is
            // checked for null, a user already cleaned up by removeOobReplicableListener is not
            // unregistered twice.
            if (recipientList.size() == 0) {
                synchronized (listenerLock) {
                    UserRestrictedOobReplicableListener usernameListener = usernameToOobStateListenersMap.remove(username);
                    if (usernameListener != null) {
                        // Unhooking this callback stops it from firing again for a list that is no
                        // longer used.
                        usernameListener.getRecipientList().removeRecipientCallback(this);
                        monitorModel.removeOobReplicableListener(usernameListener);
                        logClientStreamListenerOp(() -> "RecipientRemoved: Listener list is empty for user " + username);
                    }
                }
            }
        }
    }

    /**
     * The single listener per user registered on the wrapped model. It filters each event with the
     * user's current access and sends the result to every stream in the recipient list through a
     * proxy obtained from that list.
     */
    private static class UserRestrictedOobReplicableListener implements ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> {

        private final ClientStreamSender.RecipientList recipientList;
        /**
         * These fields are volatile because the access-change listener replaces them while the
         * wrapped model may be delivering events on another thread.
         */
        private volatile UserDeviceAccess userDeviceAccess;
        private volatile long lastStateSequenceNumber;

        public UserRestrictedOobReplicableListener(ClientStreamSender.RecipientList recipientList, UserDeviceAccess userDeviceAccess, long lastStateSequenceNumber) {
            ValidationUtils.checkNull(recipientList);
            ValidationUtils.checkNull(userDeviceAccess);

            this.recipientList = recipientList;
            this.userDeviceAccess = userDeviceAccess;
            this.lastStateSequenceNumber = lastStateSequenceNumber;
        }

        public ClientStreamSender.RecipientList getRecipientList() {
            return recipientList;
        }

        /**
         * Called with the sequence number of the state that is about to be resent, so events older
         * than that state are dropped afterwards.
         */
        public void setUserDeviceAccess(UserDeviceAccess userDeviceAccess, long lastStateSequenceNumber) {
            ValidationUtils.checkNull(userDeviceAccess);
            this.userDeviceAccess = userDeviceAccess;
            this.lastStateSequenceNumber = lastStateSequenceNumber;
        }

        @Override
        public void replicableEvent(ReplicableEvent<MonitorModelDto, HierarchyMonitorModelEvent> event) {
            // Events at or above the last synchronised state number go through. For example, after
            // a resend at sequence 42, an update numbered 41 is logged and dropped, while 42 and
            // later are filtered and forwarded.
            if (event.getSequenceNumber() >= lastStateSequenceNumber) {
                ReplicableEvent<MonitorModelDto, HierarchyMonitorModelEvent> sanitizedEvent = sanitizeEvent(event, userDeviceAccess);
                // A null result means the update concerns a device the user cannot view, so no
                // stream is sent anything.
                if (sanitizedEvent != null) {
                    ((ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent>)
                        recipientList.getBeanInvocationSender(ReplicableListener.class)).replicableEvent(sanitizedEvent);
                }
            } else {
                LOGGER.info("Event with sequence number " +
                    event.getSequenceNumber() + " was dropped because it was out of date");
            }
        }
    }

    /**
     * Keeps filtering in step with access changes, but only for users who currently have streams.
     * Users not in the map need nothing here, because their access is read again on their next
     * add.
     */
    private class UserDeviceAccessChangeListener implements UserManagerListener {

        @Override
        public void userManagerEvent(UserManagerEvent event) {
            if (event.getType() == UserManagerEvent.Type.USER_DEVICE_ACCESS_CHANGED) {
                String username = event.getUsername();
                synchronized (listenerLock) {
                    UserRestrictedOobReplicableListener listener = usernameToOobStateListenersMap.get(username);
                    if (listener != null) {
                        // Under listenerLock, the new access and the current state's sequence
                        // number are stored first. Then a full state filtered with the new access
                        // goes through the listener's own replicableEvent, so clients replace
                        // their view and older in-flight events are dropped.
                        ReplicableState<MonitorModelDto> replicableState = monitorModel.getOobReplicableState();
                        listener.setUserDeviceAccess(event.getUserDeviceAccess(), replicableState.getSequenceNumber());
                        listener.replicableEvent(ReplicableEvent.createStateEvent(replicableState.getSequenceNumber(),
                            sanitizeStateDto(replicableState.getState(), event.getUserDeviceAccess())));
                    }
                }
            }
        }

        /**
         * Bulk user events cause no access refresh or state resend.
         */
        @Override
        public void userManagerBulkEvent(UserManagerBulkEvent event) {
            // No-op
        }
    }
}
