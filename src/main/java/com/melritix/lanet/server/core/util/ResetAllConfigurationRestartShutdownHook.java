/*
 * A JVM shutdown hook that deletes up to six configuration files and then reboots the host with
 * "sudo reboot". Only the first register call in a JVM installs a hook; later calls and their
 * arguments are ignored. Deletion always finishes before the reboot command runs. Each file is
 * handled on its own, so one missing or undeletable file does not stop the others.
 */
package com.melritix.lanet.server.core.util;

import com.melritix.commons.io.FileUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResetAllConfigurationRestartShutdownHook extends Thread {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared by all instances, so the compareAndSet in register succeeds at most once per JVM.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private final File serverConfigFile;
    private final File serverConfigXmlFile;
    private final File alertIdentifiersFile;
    private final File entityPropertiesFile;
    private final File sitesXmlFile;
    private final File userIdJsonFile;

    /**
     * Any of the files may be null, since resetAllConfig skips null entries. The constructor is
     * public, so creating an instance directly neither registers it nor sets REGISTERED.
     */
    public ResetAllConfigurationRestartShutdownHook(File serverConfigFile, File serverConfigXmlFile, File alertIdentifiersFile, File entityPropertiesFile, File sitesXmlFile, File userIdJsonFile) {
        this.serverConfigFile = serverConfigFile;
        this.serverConfigXmlFile = serverConfigXmlFile;
        this.alertIdentifiersFile = alertIdentifiersFile;
        this.entityPropertiesFile = entityPropertiesFile;
        this.sitesXmlFile = sitesXmlFile;
        this.userIdJsonFile = userIdJsonFile;
    }

    public static void register(File serverConfigFile, File serverConfigXmlFile, File alertIdentifiersFile, File entityPropertiesFile, File sitesXmlFile, File userIdJsonFile) {
        if (REGISTERED.compareAndSet(false, true)) {
            LOGGER.info("Registering Reset All Configuration shutdown hook");
            Runtime.getRuntime().addShutdownHook(new ResetAllConfigurationRestartShutdownHook(serverConfigFile, serverConfigXmlFile, alertIdentifiersFile, entityPropertiesFile, sitesXmlFile, userIdJsonFile));
        }
    }

    @Override
    public void run() {
        // A non-zero exit code from the reboot command is turned into an exception and logged
        // together with any other failure here. The method never rethrows.
        try {
            LOGGER.info("Resetting all configuration");
            resetAllConfig();
            LOGGER.info("Server is being restarted.");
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
     * Deletes in a fixed order: entity properties, alert identifiers, server config, server config
     * XML, sites XML, then user id JSON. Each file is skipped when null or absent, and a failed
     * delete only logs an error. The log text uses fixed file names whatever paths were passed in.
     */
    private void resetAllConfig() {
        LOGGER.info("Deleting EntityProperties.xml file");
        if ((entityPropertiesFile != null) && entityPropertiesFile.exists()) {
            if (!FileUtils.deleteRecursively(entityPropertiesFile)) {
                LOGGER.error("Error in deleting the EntityProperties.xml file");
            }
        }
        LOGGER.info("Deleting alertIdentifiers.xml file");
        if ((alertIdentifiersFile != null) && alertIdentifiersFile.exists()) {
            if (!FileUtils.deleteRecursively(alertIdentifiersFile)) {
                LOGGER.error("Error in deleting the alertIdentifiers.xml file");
            }
        }
        LOGGER.info("Deleting server.conf file");
        if ((serverConfigFile != null) && serverConfigFile.exists()) {
            if (!FileUtils.deleteRecursively(serverConfigFile)) {
                LOGGER.error("Error in deleting the server.conf file");
            }
        }
        LOGGER.info("Deleting server.conf.xml file");
        if ((serverConfigXmlFile != null) && serverConfigXmlFile.exists()) {
            if (!FileUtils.deleteRecursively(serverConfigXmlFile)) {
                LOGGER.error("Error in deleting the server.conf.xml file");
            }
        }
        LOGGER.info("Deleting sites.xml file");
        if ((sitesXmlFile != null) && sitesXmlFile.exists()) {
            if (!FileUtils.deleteRecursively(sitesXmlFile)) {
                LOGGER.error("Error in deleting the sites.xml file");
            }
        }
        LOGGER.info("Deleting userid.json file");
        if ((userIdJsonFile != null) && userIdJsonFile.exists()) {
            if (!FileUtils.deleteRecursively(userIdJsonFile)) {
                LOGGER.error("Error in deleting the userid.json file");
            }
        }
    }

}
