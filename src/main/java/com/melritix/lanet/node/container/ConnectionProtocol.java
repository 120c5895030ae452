/*
 * Converts connection-handshake messages to and from a flat array of alternating string keys and
 * values, and defines the three handshake message types. externalize turns ConnectNodeMsg and
 * ConnectNodeFailedMsg into such arrays and returns any other object unchanged. tryInternalize
 * reverses this for any Object[] it receives and returns other messages unchanged. Both directions
 * go through mapToObjArray and objArrayToMap, so every key written on one side must be read under
 * the same name on the other. NodeConnectedMsg has no array form and travels as itself.
 */
package com.melritix.lanet.node.container;

import akka.actor.ActorRef;

import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;
import com.melritix.lanet.server.akka.msg.BasicResponseMsg;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ConnectionProtocol {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Written only into ConnectNodeMsg arrays. tryInternalize rejects a ConnectNodeMsg array whose
     * version is not exactly this value: a peer sending 2 gets a logged warning and a null result.
     */
    private static final int CONNECTION_PROTOCOL_VERSION = 1;

    /**
     * Only the two failure and request types are converted; any other object, including
     * NodeConnectedMsg and null, is returned as is.
     */
    public static Object externalize(Object msg) {
        if (msg instanceof ConnectNodeMsg) {
            ConnectNodeMsg connectMsg = (ConnectNodeMsg) msg;
            Map<String, Object> map = new HashMap<>();
            map.put("messageType", "ConnectNodeMsg");
            map.put("connectionProtocolVersion", CONNECTION_PROTOCOL_VERSION);
            map.put("sessionKey", connectMsg.getSessionKey());
            map.put("appVersion", connectMsg.getAppVersion());
            map.put("msgId", connectMsg.getMsgId());
            // The NodeId is reduced to its UUID string, and tryInternalize rebuilds it with
            // UUID.fromString, so the two sides must stay matched.
            map.put("nodeId", connectMsg.getNodeId().getUuid().toString());
            // Stored as the ActorRef object itself rather than as a string; tryInternalize casts
            // it straight back.
            map.put("nodeRegistry", connectMsg.getNodeRegistry());
            return mapToObjArray(map);
        }
        if (msg instanceof ConnectNodeFailedMsg) {
            ConnectNodeFailedMsg failedMsg = (ConnectNodeFailedMsg) msg;
            Map<String, Object> map = new HashMap<>();
            map.put("messageType", "ConnectNodeFailedMsg");
            map.put("sessionKey", failedMsg.getSessionKey());
            map.put("msgId", failedMsg.getMsgId());
            map.put("requestId", failedMsg.getRequestId());
            map.put("reason", failedMsg.getReason());
            // ConnectNodeFailedMsg arrays carry no protocol version, so tryInternalize does not
            // version-check them.
            map.put("transientFailure", failedMsg.isTransientFailure());
            return mapToObjArray(map);
        }
        return msg;
    }

    /**
     * Any Object[] is treated as a protocol message. An array that is not a well-formed
     * ConnectNodeMsg or ConnectNodeFailedMsg makes this method log a warning and return null, so
     * callers must expect null for arrays. That covers odd length, a non-string key, an unknown
     * messageType, and a missing or mistyped field.
     */
    public static Object tryInternalize(Object msg) {
        if (!(msg instanceof Object[])) {
            return msg;
        }
        try {
            Map<String, Object> map = objArrayToMap((Object[]) msg);
            Object connectionProtocolVersion = map.get("connectionProtocolVersion");
            Object messageType = map.get("messageType");
            if (Objects.equals(messageType, "ConnectNodeMsg")) {
                // Objects.equals compares the boxed value with the autoboxed int constant. A
                // version carried as a Long or String, or missing, therefore fails the check as
                // well.
                if (!Objects.equals(connectionProtocolVersion, CONNECTION_PROTOCOL_VERSION)) {
                    throw new RuntimeException("unhandled connectionProtocolVersion: " + connectionProtocolVersion);
                }
                // A missing key yields null, and unboxing null to int throws NullPointerException,
                // which the catch below turns into a null result. These casts require integers to
                // arrive as Integer.
                int msgId = (Integer) map.get("msgId");
                int sessionKey = (Integer) map.get("sessionKey");
                String appVersion = (String) map.get("appVersion");
                NodeId nodeId = new NodeId(UUID.fromString((String) map.get("nodeId")));
                ActorRef nodeRegistry = (ActorRef) map.get("nodeRegistry");
                return new ConnectNodeMsg(msgId, sessionKey, appVersion, nodeId, nodeRegistry);
            }
            // Any messageType other than the two known names, including a missing one, ends here.
            if (!Objects.equals(messageType, "ConnectNodeFailedMsg")) {
                throw new RuntimeException("unhandled messageType: " + messageType);
            }
            int msgId = (Integer) map.get("msgId");
            int requestId = (Integer) map.get("requestId");
            int sessionKey = (Integer) map.get("sessionKey");
            String reason = (String) map.get("reason");
            boolean transientFailure = (Boolean) map.get("transientFailure");
            return new ConnectNodeFailedMsg(msgId, requestId, sessionKey, reason, transientFailure);
        }
        catch (Exception e) {
            LOGGER.warn("connection protocol failure (possible version mismatch for remote peer?)", e);
            return null;
        }
    }

    /**
     * Puts each key at an even index and its value at the next odd index. Order follows HashMap
     * iteration, so readers must look up by key, never by position. The seven ConnectNodeMsg
     * entries give a 14-element array.
     */
    private static Object[] mapToObjArray(Map<String, Object> map) {
        Object[] params = new Object[map.size() * 2];
        int i = 0;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            params[i] = entry.getKey();
            params[i + 1] = entry.getValue();
            i += 2;
        }
        return params;
    }

    /**
     * An odd length is rejected before any work. A non-String key at an even index throws
     * ClassCastException. A repeated key keeps its last value, since later puts overwrite earlier
     * ones.
     */
    private static Map<String, Object> objArrayToMap(Object[] params) {
        if (params.length % 2 != 0) {
            throw new IllegalArgumentException("number of params should be even; was: " + params.length);
        }
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            String key = (String) params[i];
            Object value = params[i + 1];
            map.put(key, value);
        }
        return map;
    }

    /**
     * nodeId and nodeRegistry must be non-null; appVersion is not checked and may be null.
     */
    public static final class ConnectNodeMsg extends BasicRequestMsg {
        private final int sessionKey;
        private final String appVersion;
        private final NodeId nodeId;
        private final ActorRef nodeRegistry;

        public ConnectNodeMsg(int msgId, int sessionKey, String appVersion, NodeId nodeId, ActorRef nodeRegistry) {
            super(msgId);
            if (nodeId == null) {
                throw new IllegalArgumentException("nodeId is null");
            }
            if (nodeRegistry == null) {
                throw new IllegalArgumentException("nodeRegistry is null");
            }
            this.sessionKey = sessionKey;
            this.appVersion = appVersion;
            this.nodeId = nodeId;
            this.nodeRegistry = nodeRegistry;
        }

        public int getSessionKey() {
            return sessionKey;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public NodeId getNodeId() {
            return nodeId;
        }

        public ActorRef getNodeRegistry() {
            return nodeRegistry;
        }
    }

    /**
     * reason must be non-null. NodeConnectionActor disconnects the transport when transientFailure
     * is true and stops retrying when it is false.
     */
    public static final class ConnectNodeFailedMsg extends BasicResponseMsg {
        private final int sessionKey;
        private final String reason;
        private boolean transientFailure;

        public ConnectNodeFailedMsg(int msgId, int requestId, int sessionKey, String reason, boolean transientFailure) {
            super(msgId, requestId);
            if (reason == null) {
                throw new IllegalArgumentException("reason is null");
            }
            this.sessionKey = sessionKey;
            this.reason = reason;
            this.transientFailure = transientFailure;
        }

        public int getSessionKey() {
            return sessionKey;
        }

        public String getReason() {
            return reason;
        }

        public boolean isTransientFailure() {
            return transientFailure;
        }
    }

    /**
     * Has no array form in externalize or tryInternalize, so it reaches the receiver only through
     * tryInternalize's pass-through for non-array objects.
     */
    public static final class NodeConnectedMsg extends BasicResponseMsg {
        private final int sessionKey;
        private final ActorRef serverRegistry;

        public NodeConnectedMsg(int msgId, int requestId, int sessionKey, ActorRef serverRegistry) {
            super(msgId, requestId);
            if (serverRegistry == null) {
                throw new IllegalArgumentException("serverRegistry is null");
            }
            this.sessionKey = sessionKey;
            this.serverRegistry = serverRegistry;
        }

        public int getSessionKey() {
            return sessionKey;
        }

        public ActorRef getServerRegistry() {
            return serverRegistry;
        }
    }
}
