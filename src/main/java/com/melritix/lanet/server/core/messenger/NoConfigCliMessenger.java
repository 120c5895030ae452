/*
 * Forwards everything to another CLI messenger, except that each message passed to sendMessage is
 * wrapped first. When the wrapper is performed, it hands the real message a connection wrapper in
 * place of the real connection. That connection wrapper rejects any enterMode request that
 * contains config mode, and wraps every nested message it sends in the same way. This keeps the
 * guard in force however deeply messages send further messages. The two wrappers are inner
 * classes, so they share the outer errorMessage.
 */
package com.melritix.lanet.server.core.messenger;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.devicecli.CiscoCliModes;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.AsyncMessage;
import com.melritix.lanet.commons.core.cli.managed.AsyncMessageEventListener;
import com.melritix.lanet.commons.core.cli.managed.ManagedConnection;
import com.melritix.lanet.commons.core.cli.managed.Message;
import com.melritix.lanet.commons.core.cli.managed.context.ContextMode;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.messenger.CliMessenger;

import java.io.IOException;
import java.util.List;

/**
 * A {@link CliMessenger} wrapper implementation that makes sure the CLI never enters "config" mode. Messages that are
 * going to enter "config" mode are not allowed, and an {@link IOException} is thrown if attempted.
 */
public final class NoConfigCliMessenger implements CliMessenger {

    /**
     * The wrapped messenger, which does all the real work once the config guard has been applied.
     */
    private final CliMessenger cliMessenger;
    /**
     * Text of the IOException thrown when a message tries to enter config mode. It is read by
     * NoConfigManagedConnection.enterMode.
     */
    private final String errorMessage;


    public NoConfigCliMessenger(CliMessenger cliMessenger, String errorMessage) {
        if (cliMessenger == null) {
            throw new IllegalArgumentException("cliMessenger is null");
        }

        if (errorMessage == null) {
            throw new IllegalArgumentException("errorMessage is null");
        }

        this.cliMessenger = cliMessenger;
        this.errorMessage = errorMessage;
    }


    @Override
    public DeviceCli getExclusiveDeviceCli() throws ConnectionUnavailableException, IOException {
        return cliMessenger.getExclusiveDeviceCli();
    }


    @Override
    public void sendMessage(Message message, CliLogger cliLogger) throws ConnectionUnavailableException, NotConnectedException,
            IOTimeoutException, UnexpectedModeException, InvalidModeException, UnexpectedResponseException, IOException, AuthenticationException, IncompatibleCliException {
        // The guard is applied by wrapping the message, not by inspecting it here. A null message
        // fails in the NoConfigMessage constructor with IllegalArgumentException before the
        // delegate is called.
        cliMessenger.sendMessage(new NoConfigMessage(message), cliLogger);
    }


    @Override
    public CliConnectionInfo getConnectionInfo() {
        return cliMessenger.getConnectionInfo();
    }


    @Override
    public Ipv4Address getLocalIpAddress() throws ConnectionUnavailableException, NotConnectedException {
        return cliMessenger.getLocalIpAddress();
    }

    /**
     * Forwards every Message and AsyncMessage call to the nested message, but substitutes a
     * guarded connection in perform. It is an inner class so it can create
     * NoConfigManagedConnection instances bound to this messenger's errorMessage.
     */
    private class NoConfigMessage implements AsyncMessage {

        private final Message message;


        public NoConfigMessage(Message message) {
            if (message == null) {
                throw new IllegalArgumentException("message is null");
            }

            this.message = message;
        }


        @Override
        public boolean isComplete() {
            return message.isComplete();
        }


        @Override
        public Message.MessageStatus getStatus() {
            return message.getStatus();
        }


        @Override
        public void perform(ManagedConnection managedConnection) throws NotConnectedException, IOTimeoutException, UnexpectedModeException, InvalidModeException,
                UnexpectedResponseException, IOException, IncompatibleCliException {
            if (managedConnection == null) {
                throw new IllegalArgumentException("connection is null");
            }

            // The nested message never sees the raw connection, so every mode change it requests
            // passes through the config check.
            message.perform(new NoConfigManagedConnection(managedConnection));
        }


        @Override
        public void cancelOperation() throws IOException {
            message.cancelOperation();
        }


        @Override
        public boolean isAsyncMessage() {
            return message.isAsyncMessage();
        }


        /**
         * Gives access to the unwrapped message; this method is not part of an overridden
         * interface method.
         */
        public Message getNestedMessage() {
            return message;
        }


        @Override
        public void addMessageListener(AsyncMessageEventListener listener) {
            // The cast below relies on any message that reports isAsyncMessage() as true actually
            // implementing AsyncMessage. A synchronous message gets IllegalStateException instead
            // of a ClassCastException.
            if (!message.isAsyncMessage()) {
                throw new IllegalStateException("Cannot call addMessageListener on non-async message");
            }

            ((AsyncMessage) message).addMessageListener(listener);
        }


        @Override
        public void removeMessageListener(AsyncMessageEventListener listener) {
            // This uses the same guard and cast precondition as addMessageListener.
            if (!message.isAsyncMessage()) {
                throw new IllegalStateException("Cannot call removeMessageListener on non-async message");
            }

            ((AsyncMessage) message).removeMessageListener(listener);
        }


        @Override
        public String toString() {
            return getClass().getSimpleName() + "[message=" + message + "]";
        }

    }

    /**
     * Wraps a managed connection, passing every call straight through except enterMode and
     * sendMessage. It is an inner class so that enterMode can read the outer errorMessage.
     */
    private class NoConfigManagedConnection implements ManagedConnection {

        private final ManagedConnection connection;


        public NoConfigManagedConnection(ManagedConnection connection) {
            if (connection == null) {
                throw new IllegalArgumentException("connection is null");
            }

            this.connection = connection;
        }


        @Override
        public void connect() throws IOTimeoutException, IOException, AuthenticationException, IncompatibleCliException {
            connection.connect();
        }


        @Override
        public void close() throws NotConnectedException, IOException, IncompatibleCliException {
            connection.close();
        }


        @Override
        public void sendMessage(Message message) throws NotConnectedException, IOTimeoutException, UnexpectedModeException, InvalidModeException,
                UnexpectedResponseException, IOException, AuthenticationException, IncompatibleCliException {
            // Messages sent from inside a running message are wrapped again. A message that sends
            // a second message, which in turn tries to enter config mode, is still stopped.
            connection.sendMessage(new NoConfigMessage(message));
        }


        @Override
        public void enterMode(List<ContextMode> contextModes) throws UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, InvalidModeException, IOException {
            // A null list is rejected with IllegalArgumentException. A null element inside the
            // list instead fails with NullPointerException at context.getMode().
            if (contextModes == null) {
                throw new IllegalArgumentException("context is null");
            }

            // The whole list is scanned before anything is delegated. A list of three modes whose
            // last one is CONFIG_MODE is rejected before the first mode is entered, so the
            // connection's context is left untouched.
            for (ContextMode context : contextModes) {
                if (context.getMode().equals(CiscoCliModes.CONFIG_MODE)) {
                    // This is thrown as an IOException carrying the configured text, which fits
                    // the IOException that enterMode already declares.
                    throw new IOException(errorMessage);
                }
            }

            // The call is only reached when no element is CONFIG_MODE. An empty list also reaches
            // the delegate.
            connection.enterMode(contextModes);
        }


        @Override
        public void toGlobalMode() throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
            connection.toGlobalMode();
        }


        @Override
        public ContextMode getCurrentContext() {
            return connection.getCurrentContext();
        }


        @Override
        public DeviceCli getConnection() {
            return connection.getConnection();
        }


        @Override
        public void cancelOperation() throws IOException {
            connection.cancelOperation();
        }


        @Override
        public String gracefulReadCancel() throws IOException {
            return connection.gracefulReadCancel();
        }


        @Override
        public void setOsType(CiscoOsType osType) {
            connection.setOsType(osType);
        }


        @Override
        public CiscoOsType getOsType() {
            return connection.getOsType();
        }


        @Override
        public void addCliLogger(CliLogger cliLogger) {
            connection.addCliLogger(cliLogger);
        }


        @Override
        public void removeCliLogger(CliLogger cliLogger) {
            connection.removeCliLogger(cliLogger);
        }

    }

    @Override
    public CiscoOsType getOsType() {
        return cliMessenger.getOsType();
    }


}
