/*
 * A JVM shutdown hook that, once the JVM begins exiting, imports a saved configuration file and
 * then reboots the host with "sudo reboot". Only the first register call in a JVM installs a hook.
 * Later calls are ignored even when they pass different arguments.
 */
package com.melritix.lanet.server.core.util;

import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.server.machinekey.MachineKey;
import com.melritix.lanet.server.machinekey.MachineKeyUnavailableException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DataFormatException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportConfigurationRestartShutdownHook extends Thread {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private final File configFilePath;
    private final String password;
    private final SessionId sessionId;
    private final String userName;

    private ImportConfigurationRestartShutdownHook(File configFilePath, String password, SessionId sessionId, String userName) {
        this.configFilePath = configFilePath;
        this.password = password;
        this.sessionId = sessionId;
        this.userName = userName;
    }

    /**
     * Installs a hook with no file, so run skips the import and only reboots.
     */
    public static void register() {
        register(null, null, null, null);
    }

    public static void register(File configFilePath, String password, SessionId sessionId, String userName) {
        if (REGISTERED.compareAndSet(false, true)) {
            Runtime.getRuntime().addShutdownHook(new ImportConfigurationRestartShutdownHook(configFilePath, password, sessionId, userName));
        }
    }

    /**
     * The import runs before the reboot command. A RuntimeException escaping the import, or a
     * non-zero reboot exit code, is caught and logged here. In the first case no reboot is
     * attempted.
     */
    @Override
    public void run() {
       LOGGER.info("Server is being restarted.");
        try {
            importConfiguration();
            final Process restart = Runtime.getRuntime().exec("sudo reboot");
            restart.waitFor();
            if (restart.exitValue() != 0) {
                throw new RuntimeException("Reboot was not successful");
            }
        } catch (Exception e) {
            LOGGER.error("Unable to restart OVA server", e);
        }
    }

    /**
     * Does nothing unless the file is set and exists. A null password selects the importConfig
     * overload that takes no password. The file is deleted in the finally block whether or not the
     * import succeeds, so a failed import cannot be retried from that file.
     */
    private void importConfiguration() {
        if (configFilePath != null && configFilePath.exists()) {
            try {
                File dataDir = FileManagement.getAppDataDir();
                MachineKey machineKey = MachineKey.getInstance();
                if (password == null) {
                    SystemConfigUtils.importConfig(machineKey, dataDir, configFilePath, sessionId, userName);
                } else {
                    SystemConfigUtils.importConfig(machineKey, dataDir, configFilePath, password, sessionId, userName);
                }
                configFilePath.deleteOnExit();
            } catch (IOException | DataFormatException | PropNodeStoreException | MachineKeyUnavailableException e) {
                LOGGER.error("Unable to import system configuration", e);
            } finally {
                FileUtils.deleteRecursively(configFilePath);
            }
        }
    }

}
