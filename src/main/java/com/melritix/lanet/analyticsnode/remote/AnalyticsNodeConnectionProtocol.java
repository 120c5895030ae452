/*
 * Translates the analytics node connection messages to and from flat arrays of alternating String
 * keys and values, and defines the typed message classes that travel between the two sides.
 * externalize turns a connect request or a connect failure into such an array tagged with
 * messageType and passes any other object through unchanged. tryInternalize reverses this for
 * arrays, returning null after logging a warning when an array cannot be parsed. The connect
 * request also carries a protocol version that the receiving side must match exactly.
 */
package com.melritix.lanet.analyticsnode.remote;

import akka.actor.ActorRef;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;
import com.melritix.lanet.server.akka.msg.BasicResponseMsg;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Analytics node connection protocol message definitions.
 */
public final class AnalyticsNodeConnectionProtocol {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Written only into connect requests; tryInternalize rejects a connect request whose version
     * is not this same value, so changing it makes sides holding different values fail to parse
     * each other's requests.
     */
    private static final int CONNECTION_PROTOCOL_VERSION = 1;

    /**
     * Leaves unknown objects untouched, so a caller can pass every outgoing message through it;
     * only the two handled types become arrays built by mapToObjArray.
     */
    public static Object externalize(Object msg) {

        if (msg instanceof ConnectAnalyticsNodeMsg) {

            ConnectAnalyticsNodeMsg connectMsg = (ConnectAnalyticsNodeMsg)msg;

            Map<String, Object> map = new HashMap<>();
            map.put("messageType", "ConnectAnalyticsNodeMsg");
            map.put("connectionProtocolVersion", CONNECTION_PROTOCOL_VERSION);
            map.put("sessionKey", connectMsg.getSessionKey());
            map.put("appVersion", connectMsg.getAppVersion());
            map.put("msgId", connectMsg.getMsgId());
            // The NodeId travels as its UUID string and is rebuilt with UUID.fromString on the
            // receiving side, while the registry ActorRef is placed in the array as is.
            map.put("nodeId", connectMsg.getNodeId().getUuid().toString());
            map.put("analyticsNodeRegistry", connectMsg.getAnalyticsNodeRegistry());
            return mapToObjArray(map);
        }
        else if (msg instanceof ConnectAnalyticsNodeFailedMsg) {

            ConnectAnalyticsNodeFailedMsg failedMsg = (ConnectAnalyticsNodeFailedMsg)msg;

            Map<String, Object> map = new HashMap<>();
            map.put("messageType", "ConnectAnalyticsNodeFailedMsg");
            map.put("sessionKey", failedMsg.getSessionKey());
            map.put("msgId", failedMsg.getMsgId());
            map.put("requestId", failedMsg.getRequestId());
            map.put("reason", failedMsg.getReason());
            map.put("transientFailure", failedMsg.isTransientFailure());
            return mapToObjArray(map);
        }

        return msg;
    }

    /**
     * Only Object[] inputs are parsed; anything else is returned unchanged. An array yields a
     * typed message, or null when it has odd length, a non-String key, an unknown messageType, a
     * wrong version, or a missing or mistyped field, because each of those throws inside the try
     * and is logged there.
     */
    public static Object tryInternalize(Object msg) {

        if (msg instanceof Object[]) {

            try {
                Map<String, Object> map = objArrayToMap((Object[])msg);

                Object connectionProtocolVersion = map.get("connectionProtocolVersion");

                Object messageType = map.get("messageType");
                if (Objects.equals(messageType, "ConnectAnalyticsNodeMsg")) {

                    // Objects.equals compares against the boxed Integer 1, so a missing version,
                    // or a 1 sent as another numeric type such as Long, fails here. Example: a
                    // version of 2 throws, is caught below and the call returns null.
                    if (Objects.equals(connectionProtocolVersion, CONNECTION_PROTOCOL_VERSION)) {

                        // Unboxing a missing msgId or sessionKey throws NullPointerException and a
                        // value of the wrong type throws ClassCastException; both end in the catch
                        // below.
                        int msgId = (Integer)map.get("msgId");
                        int sessionKey = (Integer)map.get("sessionKey");
                        String appVersion = (String)map.get("appVersion");
                        NodeId nodeId = new NodeId(UUID.fromString((String)map.get("nodeId")));
                        ActorRef nodeRegistry = (ActorRef)map.get("analyticsNodeRegistry");

                        return new ConnectAnalyticsNodeMsg(msgId, sessionKey, appVersion, nodeId, nodeRegistry);
                    }
                    else {
                        // Unhandled connectionProtocolVersion
                        throw new RuntimeException("unhandled connectionProtocolVersion: " + connectionProtocolVersion);
                    }
                }
                else  if (Objects.equals(messageType, "ConnectAnalyticsNodeFailedMsg")) {

                    // Failure replies carry no protocol version, so they are parsed without any
                    // version check.
                    int msgId = (Integer)map.get("msgId");
                    int requestId = (Integer)map.get("requestId");
                    int sessionKey = (Integer)map.get("sessionKey");
                    String reason = (String)map.get("reason");
                    boolean transientFailure = (Boolean)map.get("transientFailure");

                    return new ConnectAnalyticsNodeFailedMsg(msgId, requestId, sessionKey, reason, transientFailure);
                }
                else {
                    // Unhandled message type
                    throw new RuntimeException("unhandled messageType: " + messageType);
                }
            }
            catch (Exception e) {
                // Could be a few different things:
                //   - invalid protocol version
                //   - bad data
                LOGGER.warn("connection protocol failure (possible version mismatch for remote peer?)", e);
            }

            // Reached only after a logged failure, telling the caller there is no usable message.
            return null;
        }

        return msg;
    }

    /**
     * Converts Map to a flat Object[].
     */
    private static Object[] mapToObjArray(Map<String, Object> map) {

        // Each entry takes two slots, the key at an even index and its value at the next odd one;
        // a 7-entry map gives a 14-element array. Entry order follows HashMap iteration, which
        // objArrayToMap does not rely on.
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
     * Converts a flat Object[] to Map.
     */
    private static Map<String, Object> objArrayToMap(Object[] params) {

        // An odd length cannot pair every key with a value; inside tryInternalize this exception
        // is caught and logged.
        if ((params.length % 2) != 0) {
            throw new IllegalArgumentException("number of params should be even; was: " + params.length);
        }

        Map<String, Object> map = new HashMap<>();

        for (int i = 0; i < params.length; i += 2) {
            String key = (String)params[i];
            Object value = params[i + 1];
            // A key repeated in the array keeps only its last value.
            map.put(key, value);
        }

        return map;
    }


    /**
     * Message sent to connect to a node.
     */
    public static final class ConnectAnalyticsNodeMsg extends BasicRequestMsg {

        private final int sessionKey;
        private final String appVersion;
        private final NodeId nodeId;
        private final ActorRef analyticsNodeRegistry;

        /**
         * nodeId and the registry are checked with ValidationUtils.checkNull, while appVersion is
         * not checked.
         */
        public ConnectAnalyticsNodeMsg(int msgId, int sessionKey, String appVersion,
                                       NodeId nodeId, ActorRef analyticsNodeRegistry) {

            super(msgId);

            ValidationUtils.checkNull(nodeId);
            ValidationUtils.checkNull(analyticsNodeRegistry);

            this.sessionKey = sessionKey;
            this.appVersion = appVersion;
            this.nodeId = nodeId;
            this.analyticsNodeRegistry = analyticsNodeRegistry;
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

        public ActorRef getAnalyticsNodeRegistry() {
            return analyticsNodeRegistry;
        }


    }

    /**
     * Message sent in response to a failed connection attempt.
     */
    public static final class ConnectAnalyticsNodeFailedMsg extends BasicResponseMsg {

        /**
         * Carried so the receiving actor can match the failure against its current session key.
         */
        private final int sessionKey;
        private final String reason;
        private boolean transientFailure;

        public ConnectAnalyticsNodeFailedMsg(int msgId, int requestId, int sessionKey,
                                             String reason, boolean transientFailure) {

            super(msgId, requestId);
            ValidationUtils.checkNull(reason);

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
     * Response indicating successful connection to the node.
     */
    public static final class AnalyticsNodeConnectedMsg extends BasicResponseMsg {

        private final int sessionKey;
        private final ActorRef nodeRegistry;

        /**
         * AnalyticsNodeToNodeConnectionActor accepts this reply only when its sessionKey equals
         * the key of its current session.
         */
        public AnalyticsNodeConnectedMsg(int msgId, int requestId, int sessionKey, ActorRef nodeRegistry) {
            super(msgId, requestId);

            ValidationUtils.checkNull(nodeRegistry);

            this.sessionKey = sessionKey;
            this.nodeRegistry = nodeRegistry;
        }

        public int getSessionKey() {
            return sessionKey;
        }

        public ActorRef getNodeRegistry() {
            return nodeRegistry;
        }
    }

}
