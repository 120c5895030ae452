/*
 * Imports a configuration file into the server, which first logs out all users and runs a shutdown
 * task before the import. With a password, the file is first read with tryImportConfig, so a wrong
 * password or an unreadable file is reported before the server is shut down. Without a password,
 * shutdown happens first and the import follows. Each failure type is logged and published as an
 * IMPORT_FAILED event, with a message chosen by the exception's type.
 */
package com.melritix.lanet.server.management.task;

import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.controller.ConnectionController;
import com.melritix.lanet.server.management.csp.MCSPServerBackup;
import com.melritix.lanet.server.management.csp.MCSPSessionManager;
import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.ui.event.ServerBackupEvent;
import com.melritix.lanet.server.management.ui.event.ServerBackupReason;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.ZipException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bushe.swing.event.EventService;

public class ImportConfigTask extends  ManagementTask {

    /**
     * Never null, because the constructor rejects a null file.
     */
    private final File path;
    private final String password;
    /**
     * Runs inside logoutAndShutdownServer; it defaults to a ShutdownTask and can be replaced
     * through setShutdownTask.
     */
    private Runnable shutdownTask;

    private static final Logger LOGGER = LogManager.getLogger();

    public ImportConfigTask(ManagementServices services, File path) {
        this(services, path, null);
    }

    public ImportConfigTask(ManagementServices services, File path, String password) {
        super(services);

        ValidationUtils.checkNull(path);

        this.path = path;
        this.password = password;

        // The default shutdown sends this message to the server with its shutdown request.
        shutdownTask = new ShutdownTask(services, "Configuration is being imported.  Server will shutdown now.");
    }

    @Override
    public void run() {
        final ManagementServices services = getServices();
        final EventService edtEventBus = services.getEdtEventBus();
        final MCSPServerBackup mcspServerBackup = services.getMcspServerBackup();

        try {
            if (password != null) {
                // in the case where there's a password, try to grab the config before shutting down, in case the
                // password is wrong.
                mcspServerBackup.tryImportConfig(path, password);

                logoutAndShutdownServer(services);

                // The real import runs only after the server has been shut down.
                mcspServerBackup.importConfig(path, password);

            } else {
                // Without a password there is no pre-check, so shutdown has already run by the
                // time importConfig can fail.
                logoutAndShutdownServer(services);

                mcspServerBackup.importConfig(path);
            }

        } catch (ZipException e){
            // ZipException extends IOException, so it must be caught before IOException. Its
            // toString is matched as text: for example, a message containing "wrong password"
            // gives "Password was incorrect", and any other gives "Error opening zip file".
            if(!e.toString().contains("wrong password")){
                LOGGER.error("Failed to import config", e);

                ServerBackupEvent event = new ServerBackupEvent(ServerBackupReason.IMPORT_FAILED, "Error opening zip file");
                edtEventBus.publish(event);
            } else {
                LOGGER.error("Failed to import config", e);

                ServerBackupEvent event = new ServerBackupEvent(ServerBackupReason.IMPORT_FAILED, "Password was incorrect");
                edtEventBus.publish(event);
            }

        } catch (IOException e) {
            LOGGER.error("Failed to import config", e);

            ServerBackupEvent event = new ServerBackupEvent(ServerBackupReason.IMPORT_FAILED, e.getMessage());
            edtEventBus.publish(event);
        } catch (DataFormatException e) {
            // DataFormatException and PropNodeStoreException below are both reported to the user
            // as unsupported encryption.
            LOGGER.error("Failed to import config", e);

            ServerBackupEvent event = new ServerBackupEvent(ServerBackupReason.IMPORT_FAILED, "Import failed due to unsupported encryption.");
            edtEventBus.publish(event);
        } catch(PropNodeStoreException e){
            LOGGER.error("Failed to import config", e);

            ServerBackupEvent event = new ServerBackupEvent(ServerBackupReason.IMPORT_FAILED, "Import failed due to unsupported encryption.");
            edtEventBus.publish(event);
        }
    }

    /**
     * Sends the start message, logs out all users and then runs the shutdown task synchronously,
     * in that order.
     */
    public void logoutAndShutdownServer(ManagementServices services){
        final ConnectionController connectionController = getServices().getConnectionController();
        final MCSPSessionManager mcspSessionManager = services.getMcspSessionManager();

        connectionController.sendStartMessage();

        mcspSessionManager.logoutAllUsers();

        shutdownTask.run();
    }

    public void setShutdownTask(Runnable shutdownTask){
        // A null task is rejected, so logoutAndShutdownServer always has a task to run.
        ValidationUtils.checkNull(shutdownTask);
        this.shutdownTask = shutdownTask;
    }

}
