/*
 * Gives CLI access to one device described by a replaceable CliConnectionInfo. sendMessage and
 * getLocalIpAddress use a single shared ManagedConnection that is created on first use, while
 * getExclusiveDeviceCli returns a fresh CiscoDeviceCli each time. Each exclusive CLI is tracked
 * through a weak reference together with a record of the call stack that created it.
 * setConnectionInfo, getExclusiveDeviceCli, sendMessage and getLocalIpAddress each acquire the
 * ShutdownSynchronizer first and release it in finally. shutDown uses that synchronizer to wait
 * for those calls before closing any exclusive CLIs still connected and the shared connection.
 */
package com.melritix.lanet.server.core.messenger;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.ManagedConnection;
import com.melritix.lanet.commons.core.cli.managed.Message;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.server.core.cli.devicecli.CiscoDeviceCli;
import com.melritix.lanet.server.core.cli.managed.ManagedConnectionFactory;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionInfoCliMessenger implements CliMessenger {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Volatile so that getConnectionInfo and getExclusiveDeviceCli can read it without the lock;
     * it is only written under the lock in setConnectionInfo.
     */
    private volatile CliConnectionInfo connectionInfo;

    /**
     * Set to null whenever the connection info changes, so that the next getConnection builds a
     * connection from the new info.
     */
    @GuardedBy("this")
    private volatile ManagedConnection managedConnection;

    /**
     * Keys are weak references registered with deviceCliQueue, so the map does not keep a dropped
     * CLI alive. Values are Throwables recording where each CLI was opened, for the shutdown
     * warning.
     */
    private final Map<WeakReference<DeviceCli>, Throwable> deviceCliConnections = new ConcurrentHashMap<>();
    private final ReferenceQueue<DeviceCli> deviceCliQueue = new ReferenceQueue<>();

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * May be null; the one-argument constructor passes null.
     */
    private final File logFileDir;

    public ConnectionInfoCliMessenger(CliConnectionInfo connectionInfo) {
        this(connectionInfo, null);
    }

    public ConnectionInfoCliMessenger(CliConnectionInfo connectionInfo, File logFileDir) {
        if (connectionInfo == null) {
            throw new IllegalArgumentException("connectionInfo is null");
        }
        this.logFileDir = logFileDir;
        this.connectionInfo = connectionInfo;
    }

    @Override
    public CliConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public void setConnectionInfo(CliConnectionInfo connectionInfo) {
        if (connectionInfo == null) {
            throw new IllegalArgumentException("connectionInfo is null");
        }

        // After shutdown has begun the new info is silently ignored instead of throwing.
        if (!shutdownSynchronizer.acquire()) {
            return;
        }

        try {
            synchronized (this) {
                // Equal info keeps the existing shared connection; only a real change discards it.
                if (!Objects.equals(this.connectionInfo, connectionInfo)) {
                    this.connectionInfo = connectionInfo;
                    managedConnection = null;
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public CiscoDeviceCli getExclusiveDeviceCli() throws ConnectionUnavailableException, IOException {
        if (!shutdownSynchronizer.acquire()) {
            throw new ConnectionUnavailableException("cli messenger is closed");
        }
        try {
            // make sure there are no stale references before adding a new one
            removeStaleEntries();

            CiscoDeviceCli connection = new CiscoDeviceCli(connectionInfo, logFileDir);
            // Never thrown; it only captures the current call stack so shutDown can report who
            // left the CLI open.
            Throwable stackTrace = new Throwable();
            deviceCliConnections.put(new WeakReference<>(connection, deviceCliQueue), stackTrace);
            return connection;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void sendMessage(Message message, CliLogger cliLogger)
            throws ConnectionUnavailableException, NotConnectedException, IOTimeoutException,
            UnexpectedModeException, InvalidModeException, UnexpectedResponseException,
            IOException, AuthenticationException, IncompatibleCliException {

        if (!shutdownSynchronizer.acquire()) {
            throw new ConnectionUnavailableException("cli messenger is closed");
        }

        try {
            ManagedConnection connection = getConnection();
            try {
                // The logger is attached only for this one message and is removed in finally even
                // when sending throws.
                connection.addCliLogger(cliLogger);
                connection.sendMessage(message);
            } finally {
                connection.removeCliLogger(cliLogger);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Lazy creation under the instance lock ensures that concurrent callers get one shared
     * connection, not several.
     */
    private ManagedConnection getConnection() {
        synchronized (this) {
            if (managedConnection == null) {
                managedConnection = ManagedConnectionFactory.makeManagedConnection(connectionInfo, logFileDir);
            }
            return managedConnection;
        }
    }

    @Override
    public Ipv4Address getLocalIpAddress() throws ConnectionUnavailableException, NotConnectedException {
        if (!shutdownSynchronizer.acquire()) {
            throw new ConnectionUnavailableException("cli messenger is closed");
        }

        try {
            InetAddress inetAddress = getConnection().getConnection().getLocalAddress();
            // A missing local address is turned into an IllegalArgumentException, which the catch
            // below, like a parse failure, turns into a logged error and a null result, so callers
            // must handle null.
            if (inetAddress == null) {
                throw new IllegalArgumentException("inet address is null!");
            }
            return Ipv4Address.parse(inetAddress.getHostAddress());
        } catch (IllegalArgumentException iae) {
            LOGGER.error("unable to retrieve client ip", iae);
            return null;
        } catch (ParseException pe) {
            LOGGER.error("unable to retrieve client ip", pe);
            return null;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void shutDown() {
        // The close-out runs only when shutdown() returns true. waitForShutdown comes first, so
        // the CLIs and the managed connection are closed after in-flight calls finish.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
            LOGGER.debug("Closing all open connections");
            // Drops entries for collected CLIs before iterating, so only references that may still
            // be live are checked.
            removeStaleEntries();
            for (Map.Entry<WeakReference<DeviceCli>, Throwable> entry : deviceCliConnections.entrySet()) {
                DeviceCli connection = entry.getKey().get();
                if (connection != null && connection.isConnected()) {
                    try {
                        // The stored Throwable is passed as the last argument, so Log4j prints the
                        // stack trace of where the CLI was opened.
                        LOGGER.warn("Connection was left open. Opened by: ", entry.getValue());
                        connection.close();
                    } catch (Exception ex) {
                        LOGGER.error("Unable to close connection", ex);
                    }
                }
            }
            // The field is read into a local and cleared before closing, so the close works on one
            // captured instance.
            ManagedConnection connection = managedConnection;
            managedConnection = null;
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    LOGGER.error("Unable to close connection", e);
                }
            }
        }
    }

    /**
     * The queue hands back the same WeakReference objects used as map keys, and WeakReference
     * compares by identity, so remove finds the exact entry.
     */
    private void removeStaleEntries() {
        Reference<? extends DeviceCli> connection;
        while ((connection = deviceCliQueue.poll()) != null) {
            deviceCliConnections.remove(connection);
        }
    }

    @Override
    public CiscoOsType getOsType() {
        // No OS type is reported; this always returns null.
        return null;
    }
}
