/*
 * Defines the messages passed between the console-side service and its actor. Each message carries
 * a msgId. Commands extend BasicMsg and expect no reply. Queries extend BasicRequestMsg, and each
 * has a result class extending BasicResponseMsg whose constructor also takes a requestId. All
 * classes are final static nested types with no behaviour beyond holding values.
 */
package com.melritix.lanet.node.console.services.managementservice;

import akka.actor.ActorRef;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicensePropertiesSet;
import com.melritix.lanet.node.console.NodeConnectionState;
import com.melritix.lanet.server.akka.msg.BasicMsg;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;
import com.melritix.lanet.server.akka.msg.BasicResponseMsg;

import org.apache.logging.log4j.Level;

public final class NodeConsoleManagementServiceProtocol {

    /**
     * Sent by the console-side shutdown; no result message type is paired with it.
     */
    public static final class ShutdownNodeMsg extends BasicMsg {
        public ShutdownNodeMsg(int msgId) {
            super(msgId);
        }
    }

    public static final class ShuttingDownNodeMsg extends BasicMsg {
        public ShuttingDownNodeMsg(int msgId) {
            super(msgId);
        }
    }

    public static final class RestartNodeMsg extends BasicMsg {
        public RestartNodeMsg(int msgId) {
            super(msgId);
        }
    }

    public static final class RestartedNodeMsg extends BasicMsg {
        public RestartedNodeMsg(int msgId) {
            super(msgId);
        }
    }

    /**
     * checkNull rejects a null reference, which is why the console side sends this only after the
     * InvocationActor has been created.
     */
    public static final class AddNodeConnectionListenerMsg extends BasicMsg {
        private final ActorRef listener;

        public AddNodeConnectionListenerMsg(int msgId, ActorRef listener) {
            super(msgId);
            ValidationUtils.checkNull(listener, "listener cannot be null!");
            this.listener = listener;
        }

        public ActorRef getListener() {
            return listener;
        }
    }

    /**
     * Carries the same wrapper reference that was sent in the add message for that listener, read
     * back from the console-side map.
     */
    public static final class RemoveNodeConnectionListenerMsg extends BasicMsg {
        private final ActorRef listener;

        public RemoveNodeConnectionListenerMsg(int msgId, ActorRef listener) {
            super(msgId);
            ValidationUtils.checkNull(listener, "listener cannot be null!");
            this.listener = listener;
        }

        public ActorRef getListener() {
            return listener;
        }
    }

    public static final class GetNodeConnectionStateRequestMsg extends BasicRequestMsg {
        public GetNodeConnectionStateRequestMsg(int msgId) {
            super(msgId);
        }
    }

    public static final class GetNodeConnectionStateResultMsg extends BasicResponseMsg {
        /**
         * Not null-checked; the console side passes whatever value arrives straight to its
         * callback.
         */
        private final NodeConnectionState nodeConnectionState;

        public GetNodeConnectionStateResultMsg(int msgId, int requestId, NodeConnectionState nodeConnectionState) {
            super(msgId, requestId);
            this.nodeConnectionState = nodeConnectionState;
        }

        public NodeConnectionState getNodeConnectionState() {
            return nodeConnectionState;
        }
    }

    public static final class GetRemoteLogLevelRequestMsg extends BasicRequestMsg {
        public GetRemoteLogLevelRequestMsg(int msgId) {
            super(msgId);
        }
    }

    public static final class GetRemoteLogLevelResultMsg extends BasicResponseMsg {
        /**
         * Although named state, it holds the log level, which is read through getRemoteLogLevel.
         */
        private final Level state;

        public GetRemoteLogLevelResultMsg(int msgId, int requestId, Level state) {
            super(msgId, requestId);
            this.state = state;
        }

        public Level getRemoteLogLevel() {
            return state;
        }
    }

    public static final class SetRemoteLogLevelRequestMsg extends BasicRequestMsg {
        /**
         * The requested new level; it is not null-checked here.
         */
        private final Level logLevel;

        public SetRemoteLogLevelRequestMsg(int msgId, Level logLevel) {
            super(msgId);
            this.logLevel = logLevel;
        }

        public Level getRemoteLogLevel() {
            return logLevel;
        }
    }

    public static final class SetRemoteLogLevelResultMsg extends BasicResponseMsg {
        /**
         * The level the node reports after the change, which the console side only logs.
         */
        private final Level state;

        public SetRemoteLogLevelResultMsg(int msgId, int requestId, Level state) {
            super(msgId, requestId);
            this.state = state;
        }

        public Level getRemoteLogLevel() {
            return state;
        }
    }

    public static final class GetLicensePropertiesSetMsg extends BasicRequestMsg {
        public GetLicensePropertiesSetMsg(int msgId) {
            super(msgId);
        }
    }

    public static final class GetLicensePropertiesSetResponseMsg extends BasicResponseMsg {
        /**
         * May be null; the console side treats null as the node being unavailable and reports
         * NodeUnavailableException.
         */
        private final LicensePropertiesSet propertiesSet;

        public GetLicensePropertiesSetResponseMsg(int msgId, int requestId, LicensePropertiesSet propertiesSet) {
            super(msgId, requestId);
            this.propertiesSet = propertiesSet;
        }

        public LicensePropertiesSet getLicensePropertiesSet() {
            return propertiesSet;
        }
    }

}
