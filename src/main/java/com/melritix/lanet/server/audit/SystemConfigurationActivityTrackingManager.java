/*
 * Records system configuration changes as user activity documents through the storage manager. At
 * construction it checks for a "previous.server.conf" file in the app data directory. If the file
 * is there, it reads the "importedBy" node from the property store and stores one IMPORT activity.
 * insertSystemConfigurationActivity stores an activity on behalf of a live session. Both paths
 * build documents with a random UUID id and the SYSTEM_CONFIGURATION type. They log a duplicate
 * key error rather than passing it to the caller.
 */
package com.melritix.lanet.server.audit;

import com.melritix.commons.io.FileManagement;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.server.audit.pojo.ActivityType;
import com.melritix.lanet.server.audit.pojo.SystemConfigurationActivity;
import com.melritix.lanet.server.audit.pojo.SystemConfigurationActivityType;
import com.melritix.lanet.server.audit.pojo.UserActivity;
import com.melritix.lanet.server.audit.pojo.UserActivityDocument;

import java.io.File;
import java.time.Instant;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemConfigurationActivityTrackingManager {
    private static final Logger LOGGER = LogManager.getLogger();

    private final PropNodeStore propNodeStore;
    private final UserActivityStorageManager userActivityStorageManager;

    public SystemConfigurationActivityTrackingManager(
            PropNodeStore propNodeStore,
            UserActivityStorageManager userActivityStorageManager) {
        ValidationUtils.checkAllNull(propNodeStore, userActivityStorageManager);

        this.propNodeStore = propNodeStore;
        this.userActivityStorageManager = userActivityStorageManager;

        File previousConfigFile = new File(FileManagement.getAppDataDir(), "previous.server.conf");

        // Nothing here deletes the file, so every construction while it is present stores another
        // import record under a new id.
        if (previousConfigFile.exists()) {
            try {
                updateSystemConfigurationActivityIntoDatabase();
            } catch (PropNodeStoreException e) {
                // The store error is only logged, so the manager is still built when the import
                // cannot be recorded.
                LOGGER.error("Unable to update the system configuration activity into database", e);
            }
        }
    }

    private void updateSystemConfigurationActivityIntoDatabase() throws PropNodeStoreException {
        // The work runs inside the property store's perform callback, and the callback's return
        // value is not used.
        propNodeStore.perform(root -> {

            // Without an "importedBy" child, nothing is recorded.
            if (root.hasChild("importedBy")) {
                try {
                    PropNode importedByPropNode = root.getChild("importedBy");

                    String sessionIdString = importedByPropNode.getString("sessionId", null);
                    String userName = importedByPropNode.getString("userName", null);
                    // A missing session id string yields a null SessionId, and userName may also
                    // be null here.
                    SessionId sessionId = sessionIdString != null ? new SessionId(sessionIdString) : null;
                    // If no timestamp was saved, the current time is used.
                    Long timestamp = importedByPropNode.getLong("timestamp", System.currentTimeMillis());
                    // The source depends only on whether a session id was saved: with one the text
                    // ends "from WebUI", without one it ends "from Management Console".
                    String activitySource = sessionId != null ? "WebUI" : "Management Console";

                    String activityDescription = String.format("Successfully imported new system configuration from %s", activitySource);

                    // The activity time is the saved import timestamp, while the two Instant.now()
                    // values in the document mark when the record was written.
                    SystemConfigurationActivity systemConfigurationActivity = new SystemConfigurationActivity(
                            activityDescription,
                            SystemConfigurationActivityType.IMPORT,
                            Instant.ofEpochMilli(timestamp));
                    UserActivity<SystemConfigurationActivity> userActivity = new UserActivity<>(systemConfigurationActivity);

                    userActivityStorageManager.insertUserActivity(new UserActivityDocument(
                            UUID.randomUUID().toString(),
                            userName,
                            ActivityType.SYSTEM_CONFIGURATION,
                            sessionId,
                            Instant.now(),
                            Instant.now(),
                            userActivity));
                } catch (MongoDuplicateKeyException mdke) {
                    // The clashing id is put in the log message so the conflicting record can be
                    // found.
                    LOGGER.error(String.format("Unable to insert system configuration activity into MongoDB due to duplicate key: %s", mdke.getId()), mdke);
                }
            }
            return null;
        });
    }

    /**
     * Builds an activity stamped with the current time and stores it under the session's username
     * and session id.
     */
    public void insertSystemConfigurationActivity(SystemConfigurationActivityType activityType, String activityDescription, SessionInfo sessionInfo) {
        ValidationUtils.checkAllNull(activityType, activityDescription, sessionInfo);

        SystemConfigurationActivity systemConfigurationActivity = new SystemConfigurationActivity(
                activityDescription,
                activityType,
                Instant.now());

        try {
            userActivityStorageManager.insertUserActivity(new UserActivityDocument(
                    UUID.randomUUID().toString(),
                    sessionInfo.getUsername(),
                    ActivityType.SYSTEM_CONFIGURATION,
                    sessionInfo.getSessionId(),
                    Instant.now(),
                    Instant.now(),
                    new UserActivity<SystemConfigurationActivity>(systemConfigurationActivity)));
        } catch (MongoDuplicateKeyException mdke) {
            // A duplicate key is logged and swallowed, so callers never see a failed insert.
            LOGGER.error(String.format("Unable to insert system configuration activity into MongoDB due to duplicate key: %s", mdke.getId()), mdke);
        }
    }
}
