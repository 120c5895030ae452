/*
 * Mirrors per-user CLI connection settings and user records received as listener invocations, and
 * pushes to each node's service only the part that concerns devices mapped to that node. At
 * construction the actor subscribes to node service add/remove notices and to device-to-node
 * mapping updates; those notices fill deviceNodeMap and nodeServiceMap. Incoming settings and user
 * events update userConfigMap and userMap first, then are split by node and sent on
 * asynchronously. When a node service appears, the whole stored state is replayed to it. Device
 * mapping changes only affect events handled afterwards; nothing is resent when a device moves.
 */
package com.melritix.lanet.server.core.user.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.user.UserConnectionSettingsEvent;
import com.melritix.lanet.server.core.user.UserConnectionSettingsListener;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;
import com.melritix.lanet.server.node.actor.DeviceNodeMapActor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * Server-side actor that keeps track of user CLI connection settings and users, and forwards
 * them to the service of each node, restricted to the devices mapped to that node.
 *
 * Messaging interface:
 * - Watches node services via the AggTx helper and device-node map updates.
 * - Forwards per-node {@link UserConnectionSettingsEvent} events.
 * - Forwards per-node {@link UserManagerEvent} events.
 */
public class AggTxUserConnectionSettingsResolverActor extends AbstractActor {

    /**
     * Directory stamped on every user event this actor builds itself, whatever directory the
     * incoming event named.
     */
    private static final UserDirectory USER_DIRECTORY = UserDirectory.INTERNAL;
    /**
     * Fixed value passed as the "old" device access in every forwarded device-access change, since
     * the previous access is not kept per node; it carries the DEMO_USER role, empty sets and
     * default access settings.
     */
    private static final UserDeviceAccess OLD_USER_DEVICE_ACCESS = new UserDeviceAccess("", Role.DEMO_USER,
        Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), false, false, new UserDeviceAccess.DefaultAccessSettings());

    /**
     * Which node each device belongs to; filled only by DeviceAddedMsg/DeviceRemovedMsg and read
     * when splitting settings and device access by node.
     */
    private final Map<DeviceSerial, NodeId> deviceNodeMap = new HashMap<>();
    /**
     * Live node services keyed by node; every broadcast loops over its values, so a node with no
     * entry receives nothing until its ServiceAddedMsg replays the state.
     */
    private final Map<NodeId, ActorRef> nodeServiceMap = new HashMap<>();
    /**
     * Last known CLI settings per username, kept so they can be replayed to services that appear
     * later.
     */
    private final Map<String, UserConfig> userConfigMap = new HashMap<>();
    /**
     * Last known role, device access and display name per username, also used for replay on
     * service addition.
     */
    private final Map<String, User> userMap = new HashMap<>();

    /**
     * Private because instances are made reflectively through props; both subscriptions are sent
     * here, so the replies arrive as ordinary messages after the actor starts.
     */
    private AggTxUserConnectionSettingsResolverActor(ActorRef aggTxHelper, ActorRef deviceNodeMapActor) {
        if (aggTxHelper == null) {
            throw new IllegalArgumentException("aggTxHelper is null");
        }
        if (deviceNodeMapActor == null) {
            throw new IllegalArgumentException("deviceNodeMapActor is null");
        }

        tell(aggTxHelper, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), NodeActorIds.NODE_USER_CONNECTION_SETTINGS_RESOLVER_AID));
        tell(deviceNodeMapActor, new DeviceNodeMapActor.WatchDeviceNodeMapMsg(nextMsgId()));
    }

    /**
     * Repeats the constructor's null checks so a bad argument fails at the caller instead of
     * inside actor creation.
     */
    public static Props props(ActorRef aggTxHelper, ActorRef deviceNodeMapActor) {
        if (aggTxHelper == null) {
            throw new IllegalArgumentException("aggTxHelper is null");
        }
        if (deviceNodeMapActor == null) {
            throw new IllegalArgumentException("deviceNodeMapActor is null");
        }
        return Props.create(AggTxUserConnectionSettingsResolverActor.class, new Object[] { aggTxHelper, deviceNodeMapActor });
    }

    /**
     * Handles four kinds of topology notice by updating the maps, and routes listener invocations
     * to a handler chosen by the interface that declares the invoked method; returns false only
     * for message types not listed here.
     */
    @Override
    public boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            NodeId nodeId = addedMsg.getNodeId();
            ActorRef serviceActor = addedMsg.getService();
            nodeServiceMap.put(nodeId, serviceActor);

            // Replay to the new service: each stored user's settings, reduced to devices currently
            // mapped to this node, sent as USER_SETTINGS_AVAILABLE even when the reduced map is
            // empty.
            for (Map.Entry<String, UserConfig> entry : userConfigMap.entrySet()) {
                String username = entry.getKey();
                UserConfig config = entry.getValue();

                sendEvent(serviceActor, new UserConnectionSettingsEvent(
                    UserConnectionSettingsEvent.Type.USER_SETTINGS_AVAILABLE,
                    username, config.getDefaultCliSettings(), getNodeServiceSettings(nodeId, config.getCliSettingsMap())));
            }

            // Then every stored user as USER_ADDED, with device access cut down to this node's
            // devices and a fixed activity source.
            for (Map.Entry<String, User> entry : userMap.entrySet()) {
                String username = entry.getKey();
                User user = entry.getValue();

                sendEvent(serviceActor, new UserManagerEvent(UserManagerEvent.Type.USER_ADDED,
                    username, USER_DIRECTORY, user.getRole(), null, getNodeUserDeviceAccess(nodeId,
                    user.getUserDeviceAccess()), null, user.getDisplayName(),
                    null, null, new UserActivitySource("Java Server", "User added")));
            }

            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            // Only the map entry goes; stored user data is kept for replay if the node's service
            // comes back.
            nodeServiceMap.remove(removedMsg.getNodeId());
            return true;
        } else if (msg instanceof DeviceNodeMapActor.DeviceAddedMsg) {
            DeviceNodeMapActor.DeviceAddedMsg addedMsg = (DeviceNodeMapActor.DeviceAddedMsg) msg;
            deviceNodeMap.put(addedMsg.getDeviceSerial(), addedMsg.getNodeId());
            return true;
        } else if (msg instanceof DeviceNodeMapActor.DeviceRemovedMsg) {
            DeviceNodeMapActor.DeviceRemovedMsg removedMsg = (DeviceNodeMapActor.DeviceRemovedMsg) msg;
            deviceNodeMap.remove(removedMsg.getDeviceSerial());
            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // A handler object wraps the sender and message so the invocation can be replayed onto
            // it and the handler can answer the caller.
            Class<?> declaringClass = invocationMsg.getMethod().getDeclaringClass();

            if (declaringClass.equals(UserConnectionSettingsListener.class)) {
                UserConnectionSettingsListener handler = new UserConnectionSettingsListenerInvocationHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
            } else if (declaringClass.equals(UserManagerListener.class)) {
                UserManagerListener handler = new UserManagerListenerInvocationHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
            } else {
                // The message is still reported as handled, so it does not fall through to
                // unhandled-message processing.
                logger.error("received invocation message for unexpected class: " + declaringClass);
            }

            return true;
        }

        return false;
    }

    /**
     * Each overload builds an asynchronous proxy for the listener interface and calls one method
     * on it; nothing waits for the recipient's answer.
     */
    private void sendEvent(ActorRef recipient, UserConnectionSettingsEvent event) {
        AsyncInvocationSender.create(recipient, UserConnectionSettingsListener.class).userConnectionSettingsEvent(event);
    }

    private void sendEvent(ActorRef recipient, UserManagerEvent event) {
        AsyncInvocationSender.create(recipient, UserManagerListener.class).userManagerEvent(event);
    }

    private void sendEvent(ActorRef recipient, UserManagerBulkEvent event) {
        AsyncInvocationSender.create(recipient, UserManagerListener.class).userManagerBulkEvent(event);
    }

    /**
     * Groups device settings by the service of the node owning each device; devices with no node,
     * or whose node has no service, are dropped, and services with no matching device get no
     * entry. Example: A on N1, B on N2, C unmapped, input {A,B,C} gives {service(N1)={A},
     * service(N2)={B}}. Null values are copied through, so removal markers reach the right node.
     */
    private Map<ActorRef, Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>>>
    partitionByNodeService(Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> cliSettingsMap) {
        if (cliSettingsMap == null) {
            throw new IllegalArgumentException("cliSettingsMap is null");
        }

        Map<ActorRef, Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>>> partitioned = new HashMap<>();

        for (Map.Entry<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> entry : cliSettingsMap.entrySet()) {
            DeviceSerial serial = entry.getKey();

            NodeId nodeId = deviceNodeMap.get(serial);
            if (nodeId != null) {
                ActorRef nodeService = nodeServiceMap.get(nodeId);
                if (nodeService != null) {
                    // The inner map is created lazily on the first device for that service.
                    Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> nodeSettingsMap = partitioned.get(nodeService);
                    if (nodeSettingsMap == null) {
                        nodeSettingsMap = new HashMap<>();
                        partitioned.put(nodeService, nodeSettingsMap);
                    }
                    nodeSettingsMap.put(serial, entry.getValue());
                }
            }
        }

        return partitioned;
    }

    /**
     * Keeps only entries whose device is currently mapped to nodeId; unmapped devices never match
     * because nodeId is non-null. The result is frozen through ImmutableMapBuilder.
     */
    private ImmutableMap<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> getNodeServiceSettings(
        NodeId nodeId, Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> cliSettingsMap) {
        if (nodeId == null) {
            throw new IllegalArgumentException("nodeId is null");
        }
        if (cliSettingsMap == null) {
            throw new IllegalArgumentException("cliSettingsMap is null");
        }

        ImmutableMapBuilder<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> nodeSettingsMap = new ImmutableMapBuilder<>();
        for (Map.Entry<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> entry : cliSettingsMap.entrySet()) {
            DeviceSerial serial = entry.getKey();
            if (nodeId.equals(deviceNodeMap.get(serial))) {
                nodeSettingsMap.put(serial, entry.getValue());
            }
        }

        return nodeSettingsMap.freeze();
    }

    /**
     * Produces one entry per known node service, each holding the access reduced to that node's
     * devices, so every service hears about the user even with no devices there.
     */
    private Map<ActorRef, UserDeviceAccess> partitionByNodeService(UserDeviceAccess userDeviceAccess) {
        if (userDeviceAccess == null) {
            throw new IllegalArgumentException("userDeviceAccess is null");
        }

        ImmutableMapBuilder<ActorRef, UserDeviceAccess> map = new ImmutableMapBuilder<>();
        for (Map.Entry<NodeId, ActorRef> entry : nodeServiceMap.entrySet()) {
            NodeId nodeId = entry.getKey();
            ActorRef service = entry.getValue();
            map.put(service, getNodeUserDeviceAccess(nodeId, userDeviceAccess));
        }

        return map.freeze();
    }

    /**
     * Reduces access to devices on nodeId by removing non-matching entries through the iterator of
     * the map returned by getDeviceAccessMap, then hands that map to setDevices and returns its
     * result. Example: access {A,B} with A on N1 and B on N2, called for N1, leaves {A}.
     */
    private UserDeviceAccess getNodeUserDeviceAccess(NodeId nodeId, UserDeviceAccess userDeviceAccess) {
        if (nodeId == null) {
            throw new IllegalArgumentException("nodeId is null");
        }
        if (userDeviceAccess == null) {
            throw new IllegalArgumentException("userDeviceAccess is null");
        }

        Map<DeviceSerial, UserDeviceAccess.DeviceConfigureSettings> deviceConfigureSettingsMap = userDeviceAccess.getDeviceAccessMap();

        Iterator<Map.Entry<DeviceSerial, UserDeviceAccess.DeviceConfigureSettings>> iterator =
            deviceConfigureSettingsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DeviceSerial, UserDeviceAccess.DeviceConfigureSettings> entry = iterator.next();
            DeviceSerial serial = entry.getKey();
            if (!nodeId.equals(deviceNodeMap.get(serial))) {
                iterator.remove();
            }
        }

        return userDeviceAccess.setDevices(deviceConfigureSettingsMap);
    }

    /**
     * Handles settings events for one invocation; inner class so it reads and updates the actor's
     * maps directly.
     */
    private class UserConnectionSettingsListenerInvocationHandlers extends AbstractActor.AbstractInvocationHandlers
        implements UserConnectionSettingsListener {

        public UserConnectionSettingsListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void userConnectionSettingsEvent(UserConnectionSettingsEvent event) {
            // The caller is answered before the event is applied, so it sees success even if
            // handling below throws.
            respondWithSuccessResult(null);

            switch (event.getType()) {
                case USER_SETTINGS_AVAILABLE: {
                    // A fresh HashMap is used because later device updates change this user's
                    // stored map in place.
                    UserConfig config = new UserConfig(event.getDefaultCliSettings(), new HashMap<>(event.getCliSettingsMap()));
                    userConfigMap.put(event.getUsername(), config);

                    Map<ActorRef, Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>>> partitioned = partitionByNodeService(config.getCliSettingsMap());

                    // Every service gets the event; those without matching devices get an empty
                    // map, so each node learns the user's default settings.
                    for (ActorRef nodeService : nodeServiceMap.values()) {
                        Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> cliSettingsMap = partitioned.get(nodeService);
                        if (cliSettingsMap == null) {
                            cliSettingsMap = CollectionUtils.emptyImmutableMap();
                        }

                        sendEvent(nodeService, new UserConnectionSettingsEvent(UserConnectionSettingsEvent.Type.USER_SETTINGS_AVAILABLE,
                            event.getUsername(), config.getDefaultCliSettings(), cliSettingsMap));
                    }

                    break;
                }
                // Forwarded unchanged to all services: it carries no device data to split.
                case USER_SETTINGS_UNAVAILABLE: {
                    userConfigMap.remove(event.getUsername());

                    for (ActorRef nodeService : nodeServiceMap.values()) {
                        sendEvent(nodeService, event);
                    }

                    break;
                }
                // Forwarded to all services even when no config is stored for the user, in which
                // case only a warning is logged.
                case USER_DEFAULT_SETTINGS_CHANGED: {
                    UserConfig config = userConfigMap.get(event.getUsername());
                    if (config != null) {
                        config.setDefaultCliSettings(event.getDefaultCliSettings());
                    } else {
                        logger.warning("missing user config");
                    }

                    for (ActorRef nodeService : nodeServiceMap.values()) {
                        sendEvent(nodeService, event);
                    }

                    break;
                }
                // In the event map a null value means the device's setting was removed; a non-null
                // value adds or replaces it. The stored map is updated only if the user has a
                // config.
                case USER_DEVICE_SETTINGS_CHANGED: {
                    UserConfig config = userConfigMap.get(event.getUsername());
                    if (config != null) {
                        Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> map = config.getCliSettingsMap();

                        for (Map.Entry<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> entry : event.getCliSettingsMap().entrySet()) {
                            DeviceSerial serial = entry.getKey();
                            ImmutableSingleton<CliConnectionSettings> value = entry.getValue();

                            if (value == null) {
                                map.remove(serial);
                            } else {
                                map.put(serial, value);
                            }
                        }
                    } else {
                        logger.warning("missing user config");
                    }

                    // Only services owning at least one changed device are notified, each with
                    // just its own devices and no default settings.
                    for (Map.Entry<ActorRef, Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>>> entry :
                        partitionByNodeService(event.getCliSettingsMap()).entrySet()) {
                        sendEvent(entry.getKey(), new UserConnectionSettingsEvent(UserConnectionSettingsEvent.Type.USER_DEVICE_SETTINGS_CHANGED,
                            event.getUsername(), null, entry.getValue()));
                    }

                    break;
                }
                // Any other type throws, after success has already been sent to the caller.
                default:
                    throw new RuntimeException("unhandled event type: " + event.getType());
            }
        }
    }

    /**
     * Handles user-manager events; unlike the settings handler it sends no reply to the caller.
     */
    private class UserManagerListenerInvocationHandlers extends AbstractActor.AbstractInvocationHandlers
        implements UserManagerListener {

        public UserManagerListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void userManagerEvent(UserManagerEvent event) {
            switch (event.getType()) {
                // A repeated add replaces the stored user and logs a warning, then the user is
                // sent as added to every known service with access limited to that node's devices.
                case USER_ADDED: {
                    User user = new User(event.getRole(), event.getUserDeviceAccess(), event.getDisplayName());
                    if (userMap.put(event.getUsername(), user) != null) {
                        logger.warning("overwrote old user: " + event.getUsername());
                    }

                    Map<ActorRef, UserDeviceAccess> partitioned = partitionByNodeService(user.getUserDeviceAccess());

                    for (Map.Entry<ActorRef, UserDeviceAccess> entry : partitioned.entrySet()) {

                        sendEvent(entry.getKey(), new UserManagerEvent(UserManagerEvent.Type.USER_ADDED, event.getUsername(),
                            USER_DIRECTORY, user.getRole(), null, entry.getValue(), null,
                            event.getDisplayName(), null, event.getSessionInfo(), event.getUserActivitySource()));
                    }

                    break;
                }
                // Removal is forwarded to all services even if the user was not stored.
                case USER_REMOVED: {
                    userMap.remove(event.getUsername());

                    for (ActorRef nodeService : nodeServiceMap.values()) {
                        sendEvent(nodeService, event);
                    }

                    break;
                }
                // Stored role is updated when the user exists, which also updates the stored
                // access; the event is forwarded to all services either way.
                case USER_ROLE_CHANGED:  {
                    User user = userMap.get(event.getUsername());
                    if (user != null) {
                        user.setRole(event.getRole());
                    } else {
                        logger.warning("missing user: " + event.getUsername());
                    }

                    for (ActorRef nodeService : nodeServiceMap.values()) {
                        sendEvent(nodeService, event);
                    }

                    break;
                }
                // Nothing is forwarded for an unknown user. Otherwise each service gets the new
                // access limited to its devices, with OLD_USER_DEVICE_ACCESS as the previous
                // value.
                case USER_DEVICE_ACCESS_CHANGED:  {
                    User user = userMap.get(event.getUsername());
                    if (user != null) {
                        user.setUserDeviceAccess(event.getUserDeviceAccess());
                        Map<ActorRef, UserDeviceAccess> partitioned = partitionByNodeService(user.getUserDeviceAccess());

                        for (Map.Entry<ActorRef, UserDeviceAccess> entry : partitioned.entrySet()) {
                            sendEvent(entry.getKey(), new UserManagerEvent(UserManagerEvent.Type.USER_DEVICE_ACCESS_CHANGED,
                                event.getUsername(), USER_DIRECTORY, null,
                                null, entry.getValue(), OLD_USER_DEVICE_ACCESS, event.getDisplayName(),
                                null, event.getSessionInfo(), event.getUserActivitySource()));
                        }
                    } else {
                        logger.warning("missing user: " + event.getUsername());
                    }

                    break;
                }
                // Here an unknown user ends handling with no forwarding, unlike role changes.
                case USER_DISPLAY_NAME_CHANGED:  {
                    User user = userMap.get(event.getUsername());
                    if (user != null) {
                        user.setDisplayName(event.getDisplayName());
                    } else {
                        logger.warning("missing user: " + event.getUsername());
                        break;
                    }

                    for (ActorRef nodeService : nodeServiceMap.values()) {
                        sendEvent(nodeService, event);
                    }

                    break;
                }

                default:
                    throw new RuntimeException("unhandled event type: " + event.getType());
            }
        }

        @Override
        public void userManagerBulkEvent(UserManagerBulkEvent event) {
            switch (event.getType()) {
                case USERS_ADDED: {

                    for (UserInfo userInfo : event.getUserInfoList()) {
                        User user = new User(userInfo.getRole(), userInfo.getUserDeviceAccess(), userInfo.getDisplayName());
                        if (userMap.put(userInfo.getUsername(), user) != null) {
                            logger.warning("overwrote old user: " + userInfo.getUsername());
                        }

                        Map<ActorRef, UserDeviceAccess> partitioned = partitionByNodeService(user.getUserDeviceAccess());

                        for (Map.Entry<ActorRef, UserDeviceAccess> entry : partitioned.entrySet()) {

                            sendEvent(entry.getKey(), new UserManagerEvent(UserManagerEvent.Type.USER_ADDED, userInfo.getUsername(),
                                USER_DIRECTORY, user.getRole(), null, entry.getValue(), null,
                                userInfo.getDisplayName(), null, event.getSessionInfo(), event.getUserActivitySource()));
                        }
                    }
                    break;
                }

                case USERS_REMOVED: {
                    // Every listed username is dropped from userMap, and a new bulk event built
                    // from the same list is sent to every service.
                    event.getUserInfoList().stream().map(UserInfo::getUsername).forEach(userMap::remove);

                    for (ActorRef nodeService : nodeServiceMap.values()) {
                        sendEvent(nodeService, new UserManagerBulkEvent(UserManagerBulkEvent.Type.USERS_REMOVED,
                            event.getUserInfoList(), event.getSessionInfo(), event.getUserActivitySource()));
                    }

                    break;
                }

                // Other bulk types are ignored without logging, unlike the single-event handler,
                // which throws.
                default:
                    break;
            }
        }
    }

    /**
     * Mutable per-user settings record; its device map is handed out by reference and edited in
     * place by device-setting updates.
     */
    @NotThreadSafe
    private static class UserConfig {
        private CliConnectionSettings defaultCliSettings;
        private final Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> cliSettingsMap;

        /**
         * The given map is copied into the record's own HashMap; the default settings may be null,
         * as no check is made.
         */
        public UserConfig(CliConnectionSettings defaultCliSettings, Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> cliSettingsMap) {
            this.cliSettingsMap = new HashMap<>();

            if (cliSettingsMap == null) {
                throw new IllegalArgumentException("cliSettingsMap is null");
            }

            this.defaultCliSettings = defaultCliSettings;
            this.cliSettingsMap.putAll(cliSettingsMap);
        }

        public CliConnectionSettings getDefaultCliSettings() {
            return defaultCliSettings;
        }

        public void setDefaultCliSettings(CliConnectionSettings defaultCliSettings) {
            this.defaultCliSettings = defaultCliSettings;
        }

        public Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> getCliSettingsMap() {
            return cliSettingsMap;
        }
    }

    /**
     * Mutable per-user record; role and access must be non-null, and the display name is checked
     * with ValidationUtils.
     */
    private static final class User {
        private Role role;
        private UserDeviceAccess userDeviceAccess;
        private String displayName;

        public User(Role role, UserDeviceAccess userDeviceAccess, String displayName) {
            ValidationUtils.checkNull(role, "Role is null");
            ValidationUtils.checkNull(userDeviceAccess, "userDeviceAccess is null");
            ValidationUtils.checkEmptyString(displayName, "displayName is null");

            this.role = role;
            this.userDeviceAccess = userDeviceAccess;
            this.displayName = displayName;
        }

        public Role getRole() {
            return role;
        }

        /**
         * Also replaces the stored access with its setRole result, so the access object carries
         * the same role as the record.
         */
        public void setRole(Role role) {
            if (role == null) {
                throw new IllegalArgumentException("role is null");
            }

            this.role = role;
            this.userDeviceAccess = userDeviceAccess.setRole(role);
        }

        public UserDeviceAccess getUserDeviceAccess() {
            return userDeviceAccess;
        }

        public void setUserDeviceAccess(UserDeviceAccess userDeviceAccess) {
            if (userDeviceAccess == null) {
                throw new IllegalArgumentException("userDeviceAccess is null");
            }

            this.userDeviceAccess = userDeviceAccess;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            ValidationUtils.checkEmptyString(displayName, "displayName is null");
            this.displayName = displayName;
        }
    }
}
