/*
 * Answers ConnectionSettingsManager method calls that reach this actor as InvocationMsg messages.
 * Only setSnmpConnectionSettingsSpec is passed on, to the proxy built around the manager given at
 * creation. Every other handler sends the sender a FailureMsg carrying the shared "Not
 * implemented" exception, then returns null, false or nothing. Each FailureMsg gets a new id from
 * nextMsgId() and carries the id of the request it answers, so the caller can match reply to
 * request. Messages aimed at any other interface are reported as unhandled by returning false.
 */
package com.melritix.lanet.node.configmanager;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.FailureMsg;
import com.melritix.lanet.server.akka.msg.InvocationMsg;

import java.util.Map;
import java.util.Set;

/**
 * Actor Informing of changed connection settings.
 */
public class AggTxConnectionSettingsManagerActor extends AbstractActor {

    /**
     * A single instance, created once when the class loads, is reused in every not-implemented
     * FailureMsg this actor sends, so all such replies carry the same exception object.
     */
    private final static UnsupportedOperationException UNSUPPORTED_OPERATION_EXCEPTION = new UnsupportedOperationException("Not implemented");

    /**
     * Set once in the constructor from asyncProxy and read only by setSnmpConnectionSettingsSpec;
     * every other handler answers without touching it.
     */
    private ConnectionSettingsManager connectionSettingsManagerProxy;

    /**
     * Private because Akka builds the actor by reflection from the Props returned by props; the
     * null check runs before the manager is wrapped.
     */
    private AggTxConnectionSettingsManagerActor(ConnectionSettingsManager connectionSettingsManager) {
        ValidationUtils.checkNull(connectionSettingsManager);
        this.connectionSettingsManagerProxy = asyncProxy(connectionSettingsManager);
    }

    /**
     * Repeats the constructor's null check here, on the caller's side, before Akka ever tries to
     * create the actor from these Props.
     */
    public static Props props(ConnectionSettingsManager connectionSettingsManager) {
        ValidationUtils.checkNull(connectionSettingsManager);
        return Props.create(AggTxConnectionSettingsManagerActor.class, connectionSettingsManager);
    }

    /**
     * Returns true only for an InvocationMsg whose method is declared directly on
     * ConnectionSettingsManager. A method inherited from one of its superinterfaces has that
     * superinterface as its declaring class, so it falls through to false like any other message.
     */
    @Override
    public boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Class<?> clazz = invocationMsg.getMethod().getDeclaringClass();
            if (clazz.equals(ConnectionSettingsManager.class)) {
                // A new handler is built for each message so that it holds this message's sender
                // and invocation; getSender() only refers to that caller while the current message
                // is being processed.
                new ConnectionSettingsManagerHandlers(getSender(), invocationMsg).dispatchInvocation();
                return true;
            }
        }
        return false;
    }

    /**
     * Inner rather than static so its methods can reach the actor's tell, nextMsgId and proxy
     * field; it implements the interface so each invoked method has a matching override.
     */
    private class ConnectionSettingsManagerHandlers extends AbstractInvocationHandlers implements ConnectionSettingsManager {

        public ConnectionSettingsManagerHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public CliConnectionSettings getDefaultCliConnectionSettings() {
            // The reply is the FailureMsg itself; the returned null is only there to satisfy the
            // signature and does not reach the caller as a result.
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
            return null;
        }

        @Override
        public boolean hasDefaultCliConnectionSettings() {
            // Same pattern for a boolean query: false is a filler value, and the caller learns the
            // outcome only from the FailureMsg with id invocationMsg.getMsgId().
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
            return false;
        }

        @Override
        public void setDefaultCliConnectionSettings(CliConnectionSettings connectionSettings) {
            // Void setters also reply with the FailureMsg, so a caller waiting on the request id
            // still gets an answer; the settings argument is ignored.
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
        }

        @Override
        public boolean isUsingDefaultCliConnectionSettings(DeviceSerial serial) {
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
            return false;
        }

        @Override
        public boolean isUsingDefaultSnmpConnectionSettings(DeviceSerial serial) {
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
            return false;
        }

        @Override
        public CliConnectionSettings getExplicitCliConnectionSettings(DeviceSerial serial) {
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
            return null;
        }

        @Override
        public void setExplicitCliConnectionSettings(DeviceSerial serial, CliConnectionSettings connectionSettings) {
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
        }

        @Override
        public void setExplicitCliConnectionSettingsBulk(Map<DeviceSerial, CliConnectionSettings> connectionSettingsMap) {
            // The bulk variant ignores the whole map, whether empty or not, and sends one failure
            // for the request.
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
        }

        @Override
        public CliConnectionSettings getEffectiveCliConnectionSettings(DeviceSerial serial) {
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
            return null;
        }

        @Override
        public ConfiguredSnmpConnectionSettings getDefaultConfiguredSnmpConnectionSettings() {
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
            return null;
        }

        @Override
        public SnmpConnectionSettings getDefaultSnmpConnectionSettings() {
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
            return null;
        }

        @Override
        public boolean hasDefaultSnmpConnectionSettings() {
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
            return false;
        }

        @Override
        public void setDefaultSnmpConnectionSettings(ConfiguredSnmpConnectionSettings connectionSettings) {
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
        }

        @Override
        public SnmpConnectionSettingsSpec getSnmpConnectionSettingsSpec(DeviceSerial serial) {
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
            return null;
        }

        @Override
        public void setSnmpConnectionSettingsSpec(DeviceSerial serial, SnmpConnectionSettingsSpec connectionSettingsSpec) throws IllegalArgumentException, IllegalStateException {
            // The only method passed on. The serial and spec go to the proxy unchanged, with no
            // checks here.
            try {
                connectionSettingsManagerProxy.setSnmpConnectionSettingsSpec(serial, connectionSettingsSpec);
            } catch (Exception e) {
                // Any exception thrown by the proxy call, including the declared
                // IllegalArgumentException and IllegalStateException, goes back to the sender as
                // its own FailureMsg in place of the shared one. Without the catch the exception
                // would escape from the handler into the actor.
                AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), e));
            }
        }

        @Override
        public Set<DeviceSerial> setSnmpConnectionSettingsSpecBulk(Map<DeviceSerial, SnmpConnectionSettingsSpec> connectionSettingsSpecMap) {
            // Unlike the single-device setter above, the bulk SNMP spec setter is not passed on;
            // it replies with the shared failure and returns null in place of the set of serials.
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
            return null;
        }

        @Override
        public SnmpConnectionSettings getEffectiveSnmpConnectionSettings(DeviceSerial serial) {
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
            return null;
        }

        @Override
        public SnmpConnectionSettings getEffectiveSnmpConnectionSettings(SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
            // This overload takes a spec rather than a serial and is answered the same way as the
            // serial overload above it.
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
            return null;
        }

        @Override
        public ConnectionInfo getConnectionInfo(DeviceSerial serial) {
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
            return null;
        }

        @Override
        public CliConnectionInfo getCliConnectionInfo(DeviceSerial serial) {
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
            return null;
        }

        @Override
        public SnmpConnectionInfo getSnmpConnectionInfo(DeviceSerial serial) {
            // Last of the connection-info lookups; like getConnectionInfo and getCliConnectionInfo
            // it does not consult the proxy.
            AggTxConnectionSettingsManagerActor.this.tell(AggTxConnectionSettingsManagerActor.this.getSender(), new FailureMsg(AggTxConnectionSettingsManagerActor.this.nextMsgId(), invocationMsg.getMsgId(), UNSUPPORTED_OPERATION_EXCEPTION));
            return null;
        }
    }
}
