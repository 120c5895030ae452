/*
 * Implements configuration export, staged import and restarts. requestImportConfigUponShutdown
 * writes uploaded bytes to a temporary file and keeps its path, password, session and user name in
 * volatile fields. restartOvaServer later hands those values to an import shutdown hook on a
 * separate thread and stops the server, so a request must come first for the hook to get a file.
 * resetAllConfigAndRestartOvaServer registers a reset hook with six app data files instead.
 * exportConfig, under a lock, stops every other session and writes the archive with or without a
 * password.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.InvalidPasswordException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.LogoutSource;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.remote.service.SdfConfigManagerService;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.session.InvalidSessionIdException;
import com.melritix.lanet.server.core.session.ReplicableSessionManager;
import com.melritix.lanet.server.core.util.ImportConfigurationRestartShutdownHook;
import com.melritix.lanet.server.core.util.ResetAllConfigurationRestartShutdownHook;
import com.melritix.lanet.server.core.util.SystemConfigUtils;
import com.melritix.lanet.server.main.LiveActionServerMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.DataFormatException;
import java.util.zip.ZipException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemConfigurationsServiceImpl implements SystemConfigurationsService {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String SERVER_CONF_FILE = "server.conf";
    private static final String SERVER_CONF_XML_FILE = "server.conf.xml";
    private static final String SITES_XML_FILE = "sites.xml";
    private static final String ENTITY_PROPERTIES_XML_FILE = "EntityProperties.xml";
    private static final String ALERT_IDENTIFIERS_XML_FILE = "alertIdentifiers.xml";
    private static final String USERID_JSON_FILE = "userid.json";

    private final FileLocations fileLocations;
    private final SdfConfigManagerService sdfConfigManager;
    private final ReplicableSessionManager sessionManager;
    /**
     * Makes exports run one at a time, so a scheduled backup and a user export cannot interleave
     * their logouts and writes.
     */
    private final Object exportSystemConfigLock = new Object();

    // Information for the restart/shutdown hook
    private volatile File configFilePath;
    /**
     * Written by the request thread and read by the restart thread, hence volatile; each new
     * request overwrites the previous values.
     */
    private volatile String password;
    private volatile SessionId sessionId;
    private volatile String userName;

    public SystemConfigurationsServiceImpl(FileLocations fileLocations, RemoteServerServices remoteServerServices) {
        ValidationUtils.checkAllNull(fileLocations, remoteServerServices, remoteServerServices.getConfigManagerService(),
                remoteServerServices.getSessionManager());
        this.fileLocations = fileLocations;
        this.sdfConfigManager = remoteServerServices.getConfigManagerService();
        this.sessionManager = remoteServerServices.getSessionManager();
    }

    @Override
    public void requestImportConfigUponShutdown(byte[] systemConfigBytes, String password, SessionId sessionId, String userName)
            throws IOException, ZipException, DataFormatException, InvalidPasswordException {

        ValidationUtils.checkAllNull(systemConfigBytes, sessionId, userName);
        // A new temporary file is created on every call, and the field then points to the newest
        // one.
        configFilePath = File.createTempFile("system_config", ".lfg");
        try (FileOutputStream fos = new FileOutputStream(configFilePath)) {
            fos.write(systemConfigBytes);
        }

        // The password is kept only when SystemConfigUtils accepts it for this file.
        if (SystemConfigUtils.isValidPassword(configFilePath, password)) {
            this.password = password;
        } else {
            // An unprotected file sent without a password: drop an earlier request's password.
            this.password = null;
        }

        this.sessionId = sessionId;
        this.userName = userName;
    }

    @Override
    public void restartOvaServer() throws Exception {
        // Runs on a separate thread: the hook is registered before stop is called and receives
        // whatever the last request stored, or nulls if none was made.
        ThreadManagement.performInThread(() -> {
                    ImportConfigurationRestartShutdownHook.register(configFilePath, password, sessionId, userName);
                    LiveActionServerMain.stop();},
                getClass().getSimpleName() + ".restartTask");
    }

    @Override
    public void resetAllConfigAndRestartOvaServer() throws Exception {
        ThreadManagement.performInThread(() -> {
            // All six files sit directly in the app data directory and are passed to the hook in
            // this order.
            final File serverConfigFile = new File(fileLocations.getAppDataDir(), SERVER_CONF_FILE);
            final File serverConfigXmlFile = new File(fileLocations.getAppDataDir(), SERVER_CONF_XML_FILE);
            final File alertIdentifiersFile = new File(fileLocations.getAppDataDir(), ALERT_IDENTIFIERS_XML_FILE);
            final File entityPropertiesFile = new File(fileLocations.getAppDataDir(), ENTITY_PROPERTIES_XML_FILE);
            final File sitesConfigFile = new File(fileLocations.getAppDataDir(), SITES_XML_FILE);
            final File userIdJsonFile = new File(fileLocations.getAppDataDir(), USERID_JSON_FILE);
            ResetAllConfigurationRestartShutdownHook.register(serverConfigFile, serverConfigXmlFile, alertIdentifiersFile,
                    entityPropertiesFile, sitesConfigFile, userIdJsonFile);
            LiveActionServerMain.stop();},
                getClass().getSimpleName() + ".resetAllConfigurationAndRestartTask");
    }

    @Override
    public File exportConfig(String password, File outputPath, byte[] webConfigBytes) throws IOException {
        // Only outputPath must be non-null; password and webConfigBytes may be null.
        ValidationUtils.checkAllNull(outputPath);
        synchronized (exportSystemConfigLock) {
            // First logout all other users
            logoutOtherUsers();
            // Null or empty selects the unprotected export; the scheduled backup passes null and
            // so takes this branch.
            if (password == null || password.isEmpty()) {
                SystemConfigUtils.exportConfig(outputPath.getAbsolutePath(),
                        fileLocations.getAppDataDir(),
                        sdfConfigManager.getConfigSnapshot(),
                        webConfigBytes);
            } else {
                SystemConfigUtils.exportConfig(outputPath.getAbsolutePath(),
                        password,
                        fileLocations.getAppDataDir(),
                        sdfConfigManager.getConfigSnapshot(),
                        webConfigBytes);
            }
        }
        // Returns the caller's own outputPath, whichever branch wrote it.
        return outputPath;
    }

    private void logoutOtherUsers() {
        List<SessionId> sessionIdList = sessionManager.getSessionInfos()
                .stream()
                .map(SessionInfo::getSessionId)
                .collect(Collectors.toList());
        SessionId currentSessionId = null;
        try {
            // If there is no current session the id stays null, so no session is spared and every
            // session is stopped.
            currentSessionId = CurrentSession.getSessionId();
        } catch (NoSuchObjectException e) {
            LOGGER.error("No current session exist", e);
        }
        if (sessionIdList != null) {
            String currentUserName = null;
            if (currentSessionId != null) {
                // Removing the caller's own session keeps the exporting user logged in while all
                // others are stopped.
                sessionIdList.remove(currentSessionId);
                SessionInfo sessionInfo = sessionManager.getSessionInfo(currentSessionId);
                if (sessionInfo != null) {
                    currentUserName = sessionInfo.getUsername();
                }
            }
            final StringBuilder logoutDescription =
                    new StringBuilder("Logout user due to export server configuration");
            if (currentUserName != null) {
                // Example: a caller named admin gives "Logout user due to export server
                // configuration by admin".
                logoutDescription.append(" by ").append(currentUserName);
            }
            for (SessionId sessionId : sessionIdList) {
                try {
                    // An invalid id is logged and the loop goes on, so one stale session does not
                    // block the rest.
                    sessionManager.stopSession(sessionId, LogoutSource.SERVER, logoutDescription.toString());
                } catch (InvalidSessionIdException e) {
                    LOGGER.error("Invalid session id: " + sessionId.getSessionIdString(), e);
                }
            }
        }
    }
}
