/*
 * Writes audit records of device additions and removals to the user activity store. When the
 * server starts, it checks for a saved copy of the previous configuration. If the current
 * configuration carries an "importedBy" marker, it records a removal for every device in the old
 * copy and an addition for every device in the current one, then deletes the saved copy. At run
 * time the inner listener turns device configuration events, single or bulk, into activity
 * documents. Every insert in this class goes through one shared executor.
 */
package com.melritix.lanet.server.audit;

import com.google.common.base.Strings;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.audit.pojo.ActivityType;
import com.melritix.lanet.server.audit.pojo.DeviceActivitySource;
import com.melritix.lanet.server.audit.pojo.DeviceActivityType;
import com.melritix.lanet.server.audit.pojo.UserActivity;
import com.melritix.lanet.server.audit.pojo.UserActivityDocument;
import com.melritix.lanet.server.audit.pojo.UserDeviceAddedRemovedActivity;
import com.melritix.lanet.server.config.AppPropNodeStore;
import com.melritix.lanet.server.core.configmanager.ConfigPropNodeUtils;
import com.melritix.lanet.server.machinekey.MachineKey;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for tracking the user-initiated device additions and removals,
 * including the ones caused by an import of the configuration.
 */
public class UserDeviceActivityTrackingManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Gives the current configuration root to updateDeviceInfosIntoDatabase. That root holds the
     * "importedBy" node and the device list read as the post-import state.
     */
    private final PropNodeStore configStore;

    private final UserActivityStorageManager userActivityStorageManager;
    private final NodeManager nodeManager;
    /**
     * The single executor for all inserts here: the startup import records and both listener
     * paths. Its thread name is the simple class name plus "-EventGeneratingExecutor".
     */
    private final SerialExecutor eventSerializingExecutor = new SerializingExecutor(getClass().getSimpleName () + "-EventGeneratingExecutor");

    public UserDeviceActivityTrackingManager(PropNodeStore configStore,
                                             UserActivityStorageManager userActivityStorageManager,
                                             NodeManager nodeManager) {
        ValidationUtils.checkAllNull(configStore, userActivityStorageManager, nodeManager);
        this.configStore = configStore;
        this.userActivityStorageManager = userActivityStorageManager;
        this.nodeManager = nodeManager;

        // The copy of the configuration from before an import, kept in the application data
        // directory. It is processed only when it exists, and only during construction.
        File previousConfigFile = new File(FileManagement.getAppDataDir(), "previous.server.conf");
        if (previousConfigFile.exists()) {
            try {
                updateDeviceInfosIntoDatabase(previousConfigFile);
            } catch (PropNodeStoreException e) {
                // Failures from the store's perform call are logged and construction continues, so
                // the tracker is still usable without the import records.
                LOGGER.error("Unable to read and update device configuration into database", e);
            }
        }

    }

    /**
     * Runs inside configStore.perform so the "importedBy" node and the current device list come
     * from the same root. Removal entries are built from the previous file and addition entries
     * from the root. Both are converted into documents with a shared user, session and timestamp,
     * then queued as one bulk insert.
     */
    private void updateDeviceInfosIntoDatabase (File previousConfigFile) throws PropNodeStoreException {
        configStore.perform(root -> {

            // Without this marker nothing is recorded and the previous file is left where it is.
            // The delete in the finally block is reached only inside this branch.
            if (root.hasChild("importedBy")) {
                try {
                    Map<NodeId, List<DeviceInfo>> deviceInfoMap = new HashMap<>();
                    try {
                        // A failure to read the previous file is logged and leaves the map empty.
                        // The import then produces addition entries only.
                        deviceInfoMap = ConfigPropNodeUtils.readDeviceInfos(AppPropNodeStore.readBinaryFile(MachineKey.getInstance(), previousConfigFile),
                                nodeManager.getLocalNodeId());
                    } catch (Exception e) {
                        LOGGER.warn("Unable to read previous server config for update the device removed event regarding import configuration.", e);
                    }

                    PropNode importedByPropNode = root.getChild("importedBy");
                    String sessionIdString = importedByPropNode.getString("sessionId", null);
                    String userName = importedByPropNode.getString("userName", "");
                    // A missing sessionId leaves sessionId null. That sets the source to
                    // JAVA_MANAGEMENT_CONSOLE and stores a null session on every document. A
                    // missing userName becomes "", and a missing timestamp becomes the time this
                    // pass runs.
                    SessionId sessionId = sessionIdString != null ?  new SessionId(sessionIdString) : null;
                    Long timestamp = importedByPropNode.getLong("timestamp", System.currentTimeMillis());
                    DeviceActivitySource deviceActivitySource =  sessionId != null ? DeviceActivitySource.USER : DeviceActivitySource.JAVA_MANAGEMENT_CONSOLE;

                    List<UserDeviceAddedRemovedActivity> userDeviceAddedRemovedActivities = new ArrayList<>();

                    if (!deviceInfoMap.isEmpty()) {
                        // With userName "admin" this yields "Device removed on import
                        // configuration by " + the source's display name + " admin". With an empty
                        // userName the text ends in a trailing space.
                        String activityDescription = "Device removed on import configuration by " + deviceActivitySource.getDisplayName() + " " + userName;

                        // Produces one entry per device per node. The nodeId key of the map is
                        // stored on each entry.
                        deviceInfoMap.forEach((nodeId, deviceInfos) -> deviceInfos.forEach(deviceInfo -> {
                            UserDeviceAddedRemovedActivity userDeviceAddedRemovedActivity = new UserDeviceAddedRemovedActivity(
                                    deviceActivitySource,   // config import is either performed by Java Management Console or User
                                    DeviceActivityType.DEVICE_REMOVED,
                                    deviceInfo.getSerial().getSerialString(),
                                    deviceInfo.getSystemName(),
                                    deviceInfo.getAddress().format(),
                                    nodeId,
                                    activityDescription);

                            userDeviceAddedRemovedActivities.add(userDeviceAddedRemovedActivity);
                        }));
                    }

                    // The map is reused for the post-import devices of the current root. An
                    // exception here skips to the outer catch, so no records are inserted, but the
                    // previous file is still deleted.
                    deviceInfoMap = ConfigPropNodeUtils.readDeviceInfos(root, nodeManager.getLocalNodeId());
                    if (!deviceInfoMap.isEmpty()) {
                        String activityDescription = "Device added on import configuration by " + deviceActivitySource.getDisplayName() + " " + userName;

                        deviceInfoMap.forEach((nodeId, deviceInfos) -> deviceInfos.forEach(deviceInfo -> {
                            UserDeviceAddedRemovedActivity userDeviceAddedRemovedActivity = new UserDeviceAddedRemovedActivity(
                                    deviceActivitySource,   // config import is either performed by Java Management Console or User
                                    DeviceActivityType.DEVICE_ADDED,
                                    deviceInfo.getSerial().getSerialString(),
                                    deviceInfo.getSystemName(),
                                    deviceInfo.getAddress().format(),
                                    nodeId,
                                    activityDescription);

                            userDeviceAddedRemovedActivities.add(userDeviceAddedRemovedActivity);
                        }));
                    }

                    if (!userDeviceAddedRemovedActivities.isEmpty()) {
                        // Every document gets a fresh random UUID string. Both Instant arguments
                        // receive the same import timestamp, not the time of the insert.
                        List<UserActivityDocument> userActivityDocumentList = userDeviceAddedRemovedActivities.stream()
                                .map(userDeviceAddedRemovedActivity ->
                                        new UserActivityDocument(
                                                UUID.randomUUID().toString(),
                                                userName,
                                                ActivityType.DEVICE,
                                                sessionId,
                                                Instant.ofEpochMilli(timestamp),
                                                Instant.ofEpochMilli(timestamp),
                                                new UserActivity<>(userDeviceAddedRemovedActivity)))
                                .collect(Collectors.toList());

                        // The list is built fully before it is queued, so the task only performs
                        // the insert. The log line that follows can run before the insert
                        // completes.
                        eventSerializingExecutor.execute(() -> userActivityStorageManager.insertManyUserActivities(userActivityDocumentList));

                        LOGGER.info(String.format("Device added and removed entries updated in database after import configuration. %s", userActivityDocumentList));
                    }

                } catch (Exception e) {
                    LOGGER.warn("Unable to read device config store", e);
                } finally {
                    // Deletes the file whether or not recording succeeded, so a failed import pass
                    // is not retried on the next start.
                    previousConfigFile.delete();
                }
            }

            // perform expects a result, and nothing is needed from this pass.
            return null;
        });
    }

    /**
     * A non-static inner class, so each instance is created from an outer manager and uses that
     * manager's executor and storage manager. Only the single and bulk device events are
     * overridden here.
     */
    public class SdfConfigListenerImpl extends SdfConfigAdapter {

        /**
         * This method listens and inserts the user-initiated device added/removed entries into the database.
         * It listens for events regarding single device added/removed.
         */
        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            ValidationUtils.checkNull(event);
            SessionInfo sessionInfo = event.getSessionInfo() ;
            // Only session-bearing DEVICE_ADDED or DEVICE_REMOVED events are recorded. Events
            // without session info are dropped here, unlike the bulk path.
            if (sessionInfo != null &&
                    (event.getType() == DeviceConfigEvent.Type.DEVICE_ADDED ||
                            event.getType() == DeviceConfigEvent.Type.DEVICE_REMOVED)) {
                DeviceInfo deviceInfo = event.getDeviceInfo();

                DeviceActivityType deviceActivityType;
                if(event.getType() == DeviceConfigEvent.Type.DEVICE_REMOVED) {
                    deviceActivityType= DeviceActivityType.DEVICE_REMOVED;
                } else {
                    deviceActivityType= DeviceActivityType.DEVICE_ADDED;
                }

                // The document is built inside the task, so its timestamps are taken when the
                // executor runs it, not when the event arrived. The task uses the event's node id.
                eventSerializingExecutor.execute(() -> {
                    try {
                        userActivityStorageManager.insertUserActivity(getUserActivityDocument(deviceActivityType, sessionInfo, deviceInfo, event.getNodeId()));
                    } catch (MongoDuplicateKeyException e) {
                        // A duplicate-key failure is logged with the offending id and dropped; it
                        // does not stop later queued tasks.
                        LOGGER.error(String.format("Unable to insert device event into MongoDB due to duplicate key: %s", e.getId()), e);
                    }
                });
            }

        }

        /**
         * This method listens and inserts the device added/removed entries into the database.
         * It listens for events regarding Bulk devices added/removed at once.
         * If the event is User-initiated, then Session Info is present;
         * Otherwise, only removals carrying an activity description are inserted, with the server as source.
         */
        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
            SessionInfo sessionInfo = event.getSessionInfo() ;
            // A session-bearing bulk add or removal is attributed to the session's user. Any other
            // type with a session skips both branches.
            if (sessionInfo != null &&
                    (event.getType() == DeviceConfigBulkEvent.Type.DEVICE_ADDED ||
                            event.getType() == DeviceConfigBulkEvent.Type.DEVICE_REMOVED)) {
                List<UserActivityDocument> userActivityDocumentList = new ArrayList<>();
                // Builds one document per serial. Each uses that serial's DeviceInfo and node id,
                // and its timestamp is taken now, on the calling thread.
                for(DeviceSerial serial: event.getSerials()) {
                    DeviceInfo deviceInfo = event.getDeviceInfo(serial);

                    DeviceActivityType deviceActivityType;
                    if(event.getType() == DeviceConfigBulkEvent.Type.DEVICE_REMOVED) {
                        deviceActivityType= DeviceActivityType.DEVICE_REMOVED;
                    } else {
                        deviceActivityType= DeviceActivityType.DEVICE_ADDED;
                    }
                    userActivityDocumentList.add(getUserActivityDocument(deviceActivityType, sessionInfo, deviceInfo, event.getNodeId(serial)));
                }
                // An event with no serials queues nothing.
                if(!userActivityDocumentList.isEmpty()) {
                    eventSerializingExecutor.execute(() -> userActivityStorageManager.insertManyUserActivities(userActivityDocumentList));
                }
            } else if(!Strings.isNullOrEmpty(event.getActivityDescription()) && event.getType() == DeviceConfigBulkEvent.Type.DEVICE_REMOVED){

                // The no-session path records only removals with a non-empty activity description.
                // These become SERVER-sourced documents with no user or session, and bulk
                // additions without a session are not recorded.
                List<UserActivityDocument> userActivityDocumentList = new ArrayList<>();
                for (DeviceSerial serial : event.getSerials()) {
                    DeviceInfo deviceInfo = event.getDeviceInfo(serial);

                    userActivityDocumentList.add(getUserActivityDocumentWithoutSessionInfo(DeviceActivityType.DEVICE_REMOVED,
                            event.getActivityDescription(),
                            deviceInfo, event.getNodeId(serial)));
                }
                if(!userActivityDocumentList.isEmpty()) {
                    eventSerializingExecutor.execute(() -> userActivityStorageManager.insertManyUserActivities(userActivityDocumentList));
                }
            }
        }

        /**
         * Builds a USER-sourced document whose user name and session id come from sessionInfo.
         * Both Instant arguments are the same instant.
         */
        private UserActivityDocument getUserActivityDocument(DeviceActivityType deviceActivityType,
                                                             SessionInfo sessionInfo, DeviceInfo deviceInfo,  NodeId nodeId) {
            ValidationUtils.checkAllNull(deviceActivityType, sessionInfo, deviceInfo, nodeId);
            Instant currentTime = Instant.now();
            // Any type other than DEVICE_REMOVED gets the "Device Added by " prefix. A removal by
            // user "admin" reads "Device removed by admin".
            String activityDescription = deviceActivityType == DeviceActivityType.DEVICE_REMOVED ? "Device removed by " : "Device Added by ";
            activityDescription = activityDescription + sessionInfo.getUsername() ;
            UserActivity<UserDeviceAddedRemovedActivity> userDeviceActivity =
                    new UserActivity<>(new UserDeviceAddedRemovedActivity(
                            DeviceActivitySource.USER,
                            deviceActivityType,
                            deviceInfo.getSerial().getSerialString(),
                            deviceInfo.getSystemName(),
                            deviceInfo.getAddress().format(),
                            nodeId,
                            activityDescription));

            return new UserActivityDocument(UUID.randomUUID().toString(),
                    sessionInfo.getUsername(),
                    ActivityType.DEVICE,
                    sessionInfo.getSessionId(),
                    currentTime,
                    currentTime,
                    userDeviceActivity);
        }

        /**
         * The session-free version of getUserActivityDocument. The source is fixed to SERVER and
         * the description is the caller's text, used unchanged.
         */
        private UserActivityDocument getUserActivityDocumentWithoutSessionInfo(DeviceActivityType deviceActivityType,
                                                                               String activityDescription,
                                                                               DeviceInfo deviceInfo,  NodeId nodeId) {
            ValidationUtils.checkAllNull(deviceActivityType, activityDescription, deviceInfo, nodeId);
            Instant currentTime = Instant.now();
            UserActivity<UserDeviceAddedRemovedActivity> userDeviceActivity =
                    new UserActivity<>(new UserDeviceAddedRemovedActivity(
                            DeviceActivitySource.SERVER,
                            deviceActivityType,
                            deviceInfo.getSerial().getSerialString(),
                            deviceInfo.getSystemName(),
                            deviceInfo.getAddress().format(),
                            nodeId,
                            activityDescription));

            // The user name and session id are null because no session exists for server-initiated
            // removals.
            return new UserActivityDocument(UUID.randomUUID().toString(),
                    null,
                    ActivityType.DEVICE,
                    null,
                    currentTime,
                    currentTime,
                    userDeviceActivity);
        }
    }
}
