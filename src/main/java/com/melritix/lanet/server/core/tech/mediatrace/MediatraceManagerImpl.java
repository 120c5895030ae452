/*
 * Runs mediatrace execute and refresh requests on the caller's thread, with at most one running
 * task per device serial. Each request acquires the ShutdownSynchronizer and registers its task in
 * requestCancellableMap with putIfAbsent. It then runs call(), and in a finally block removes its
 * own entry and releases the synchronizer. cancelMediatraceExecution reaches a running task
 * through the same map. close() shuts the synchronizer down, and a request whose acquire() then
 * fails throws IllegalStateException.
 */
package com.melritix.lanet.server.core.tech.mediatrace;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManager;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerResult;
import com.melritix.lanet.server.core.connection.ConnectionManager;
import com.melritix.lanet.server.core.services.ServerSettings;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MediatraceManagerImpl implements MediatraceManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final SdfConfigManager configManager;

    private final AlertsManager alertsManager;

    private final ConnectionManager connectionManager;

    private final ServerSettings serverSettings;

    /**
     * Maps each device serial to the task now running on it. An entry exists only while that
     * task's call() runs, and it is how another thread finds the task to cancel it.
     */
    private final ConcurrentHashMap<DeviceSerial, Cancellable<MediatraceManagerResult>> requestCancellableMap = new ConcurrentHashMap<>();

    public MediatraceManagerImpl(final SdfConfigManager configManager,
                                 final AlertsManager alertsManager,
                                 final ConnectionManager connectionManager,
                                 final ServerSettings serverSettings) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(connectionManager);
        ValidationUtils.checkNull(serverSettings);

        this.configManager = configManager;
        this.alertsManager = alertsManager;
        this.serverSettings = serverSettings;
        this.connectionManager = connectionManager;
    }

    /**
     * Reports whether full-config settings can be obtained for the user and device; any exception
     * from the lookup counts the same as missing settings.
     */
    @Override
    public boolean checkConnection(final DeviceSerial deviceSerial, final String username) {
        CliConnectionInfo connectionInfo;
        try {
            connectionInfo = this.connectionManager.getFullConfigCliConnectionInfo(username, deviceSerial);
        } catch (Exception e) {
            return false;
        }

        if (connectionInfo == null) {
            return false;
        }

        return true;
    }

    @Override
    public MediatraceManagerResult executeMediatrace(final DeviceSerial deviceSerial,
                                                     final IpAddress sourceIpAddress,
                                                     final int sourcePort,
                                                     final IpAddress destinationIpAddress,
                                                     final int destinationPort,
                                                     final int sessionLifeTime,
                                                     final String username,
                                                     final CliConnectionInfo cliConnectionInfo) {
        // Acquired first; each return path below releases it once, the early rejection directly
        // and the others in the finally block.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("mediatrace manager is closed");
        }

        // A quick rejection that avoids building a task. The putIfAbsent below is the real guard,
        // since another request can register between this check and that call.
        if (requestCancellableMap.containsKey(deviceSerial)) {
            shutdownSynchronizer.release();
            return MediatraceManagerResult.newErrorResult("Mediatrace currently processing on this device from another LiveNX user.");
        }

        Cancellable<MediatraceManagerResult> registeredTask = null;
        try {
            final MediatraceExecutionTask mediatraceExecutionTask = new MediatraceExecutionTask(
                this.configManager,
                this.connectionManager,
                this.alertsManager,
                this.serverSettings,
                deviceSerial,
                sourceIpAddress,
                sourcePort,
                destinationIpAddress,
                destinationPort,
                sessionLifeTime,
                username,
                cliConnectionInfo
            );
            // A request that loses this race leaves registeredTask null, so the finally block's
            // remove(key, null) removes nothing and the winner's entry stays.
            if (requestCancellableMap.putIfAbsent(deviceSerial, mediatraceExecutionTask) != null) {
                return MediatraceManagerResult.newErrorResult("Mediatrace currently processing on this device from another LiveNX user.");
            }
            registeredTask = mediatraceExecutionTask;
            // Runs on this thread, so the caller blocks for the whole configure-and-poll cycle.
            return mediatraceExecutionTask.call();
        } catch (Exception e) {
            LOGGER.error("", e);
            return MediatraceManagerResult.newErrorResult("Unexpected error");
        } finally {
            // The two-argument remove deletes the entry only if it still maps to this call's task,
            // leaving any entry registered by a later request in place.
            requestCancellableMap.remove(deviceSerial, registeredTask);
            shutdownSynchronizer.release();
        }
    }

    @Override
    public MediatraceManagerResult refreshMediatrace(final DeviceSerial deviceSerial,
                                                     final IpAddress sourceIpAddress,
                                                     final int sourcePort,
                                                     final IpAddress destinationIpAddress,
                                                     final int destinationPort) {
        // Same registration and release steps as executeMediatrace, but with a
        // MediatraceRefreshTask. Both methods share one map, so an execute and a refresh on the
        // same device exclude each other.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("mediatrace manager is closed");
        }

        if (requestCancellableMap.containsKey(deviceSerial)) {
            shutdownSynchronizer.release();
            return MediatraceManagerResult.newErrorResult("Mediatrace currently processing on this device from another LiveNX user.");
        }

        Cancellable<MediatraceManagerResult> registeredTask = null;
        try {
            final MediatraceRefreshTask mediatraceRefreshTask = new MediatraceRefreshTask(
                this.configManager,
                this.alertsManager,
                this.connectionManager,
                this.serverSettings,
                deviceSerial,
                sourceIpAddress,
                sourcePort,
                destinationIpAddress,
                destinationPort
            );
            if (requestCancellableMap.putIfAbsent(deviceSerial, mediatraceRefreshTask) != null) {
                return MediatraceManagerResult.newErrorResult("Mediatrace currently processing on this device from another LiveNX user.");
            }
            registeredTask = mediatraceRefreshTask;
            return mediatraceRefreshTask.call();
        } catch (Exception e) {
            LOGGER.error("", e);
            return MediatraceManagerResult.newErrorResult("Unexpected error");
        } finally {
            requestCancellableMap.remove(deviceSerial, registeredTask);
            shutdownSynchronizer.release();
        }
    }

    /**
     * Raises the task's cancel flag and removes its entry at once, so a new request for this
     * serial is accepted even before the cancelled call() returns. The cancelled request's later
     * two-argument remove then finds another value or none. get() can return null if the task
     * finished between the two lookups, hence the null check.
     */
    public void cancelMediatraceExecution(final DeviceSerial deviceSerial) {
        if (requestCancellableMap.containsKey(deviceSerial)) {
            Cancellable<MediatraceManagerResult> cancellable = requestCancellableMap.get(deviceSerial);
            if (cancellable != null) {
                cancellable.cancel();
                requestCancellableMap.remove(deviceSerial);
            }
        }
    }

    /**
     * Waits in waitForShutdown only when shutdown() returned true.
     */
    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
    }
}
