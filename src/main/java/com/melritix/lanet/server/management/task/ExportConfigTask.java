/*
 * Exports the server configuration to a file path, with a password when one was given. Before the
 * export it sends the connection controller's start message and logs out all users. It sends the
 * stop message once the export finishes or fails. An IOException from the export is logged and
 * published as an EXPORT_FAILED event carrying the exception's message.
 */
package com.melritix.lanet.server.management.task;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.controller.ConnectionController;
import com.melritix.lanet.server.management.csp.MCSPServerBackup;
import com.melritix.lanet.server.management.csp.MCSPSessionManager;
import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.ui.event.ServerBackupEvent;
import com.melritix.lanet.server.management.ui.event.ServerBackupReason;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportConfigTask extends  ManagementTask {

    /**
     * Never null, because the constructor rejects a null path.
     */
    private final String path;
    /**
     * Null means the export uses the overload without a password.
     */
    private final String password;

    private static final Logger LOGGER = LogManager.getLogger();

    public ExportConfigTask(ManagementServices services, String path) {
        // Delegates with a null password, which selects the export without a password in run.
        this(services, path, null);
    }

    public ExportConfigTask(ManagementServices services, String path, String password) {
        super(services);

        ValidationUtils.checkNull(path);

        this.path = path;
        this.password = password;
    }

    @Override
    public void run() {
        final ManagementServices services = getServices();
        final ConnectionController connectionController = getServices().getConnectionController();
        final MCSPSessionManager sessionManager = services.getMcspSessionManager();

        // These two calls run before the try, so the finally's stop message follows only once they
        // have returned normally.
        connectionController.sendStartMessage();
        sessionManager.logoutAllUsers();

        try {
            // The password chooses between the two exportConfig overloads.
            if(password == null) {
                final MCSPServerBackup serverBackup = services.getMcspServerBackup();
                serverBackup.exportConfig(path);
            }else {
                final MCSPServerBackup serverBackup = services.getMcspServerBackup();
                serverBackup.exportConfig(path, password);
            }

        } catch (IOException e) {
            LOGGER.error("Failed to export config", e);

            // The event shows the IOException's own message to the user.
            ServerBackupEvent event = new ServerBackupEvent(ServerBackupReason.EXPORT_FAILED, e.getMessage());
            services.getEdtEventBus().publish(event);
        } finally{
            // Runs on success and on failure alike; an exception other than IOException still
            // passes out of run after this call.
            connectionController.sendStopMessage();
        }
    }

}
