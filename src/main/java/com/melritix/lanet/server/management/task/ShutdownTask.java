/*
 * Shuts the server down and then ends the management connection. It stops session polling and asks
 * the shutdown manager to shut down now or kill the server, passing along the given message. It
 * then acquires the server-running.lock file in the server's data directory through a
 * ServerCheckFileLockTask. Whatever happens in those steps, the finally block disconnects and
 * publishes SERVER_SHUTDOWN.
 */
package com.melritix.lanet.server.management.task;

import com.melritix.lanet.server.management.csp.MCSPServerBackup;
import com.melritix.lanet.server.management.csp.MCSPShutdownManager;
import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.ui.event.ManagementConnectionEvent;
import com.melritix.lanet.server.management.ui.event.ManagementConnectionReason;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bushe.swing.event.EventService;

public class ShutdownTask extends ManagementTask {

    private static final Logger LOGGER = LogManager.getLogger();
    private final String shutdownMessage;

    public ShutdownTask(ManagementServices services, String shutdownMessage) {
        super(services);
        this.shutdownMessage = shutdownMessage;
    }

    @Override
    public void run() {
        final ManagementServices services = getServices();
        final MCSPShutdownManager shutdownManager = services.getMcspShutdownManager();
        final EventService eventService = services.getEdtEventBus();

        try {
            final MCSPServerBackup backupManager = services.getMcspServerBackup();
            // The lock file's path is resolved from the backup manager's data directory before the
            // shutdown request is sent.
            final File lockedFile = new File(backupManager.getServerDataDir(), "server-running.lock");
            // Polling is stopped first, so a poll failing against the stopping server does not
            // take SessionPollTask's lost-connection path.
            services.getMcspSessionManager().stopSessionPolling();
            shutdownManager.shutdownNowOrKill(shutdownMessage);

            final ServerCheckFileLockTask lockTask = new ServerCheckFileLockTask(services, lockedFile);
            // The lock is acquired only after the shutdown request has returned.
            lockTask.acquireLock();

        } catch (FileNotFoundException e) {
            LOGGER.error("Lock file not found", e);
        } catch (IOException e) {
            LOGGER.error("Unable to access lock", e);
        } finally {
            // A disconnect failure is only logged, and SERVER_SHUTDOWN is published in every case,
            // including when an unchecked exception leaves the try.
            try {
                services.getConnectionController().disconnect();
            } catch (Exception e) {
                LOGGER.warn("Failed to disconnect from server", e);
            }
            ManagementConnectionEvent event = new ManagementConnectionEvent(ManagementConnectionReason.SERVER_SHUTDOWN);
            eventService.publish(event);
        }
    }
}
