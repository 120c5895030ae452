/*
 * Client-side group service that keeps a replicated copy of the server's group state and adds
 * per-group status tracking on top of it. Full snapshots arrive through processState into
 * setState, and incremental updates through processUpdate into updateState. Both hand the
 * resulting GroupChangeOpChanges to the device-tracking status manager and fire
 * GroupStatusChangedEvents through the inner GroupServiceImpl, which stores the groups and owns
 * the listeners. User requests enter through requestChanges, which applies local ops (collapse
 * state, status) directly and sends the remaining global ops to the remote server service after a
 * capability check. Config device removals and router status changes reach the same state through
 * two inner listeners registered in the constructor.
 */
package com.melritix.lanet.client.core.topology.groups.controller;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.concurrent.EdtExecutor;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.view.ui.GroupChangesFailedDialog;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.replication.AbstractOobReplicate;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.groups.DeviceTrackingGroupStatusManager;
import com.melritix.lanet.commons.core.topology.groups.FailedGroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpChanges;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFailureStrings;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeRequestResult;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceImpl;
import com.melritix.lanet.commons.core.topology.groups.GroupState;
import com.melritix.lanet.commons.core.topology.groups.GroupStateUpdate;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusHelper;
import com.melritix.lanet.commons.core.topology.groups.InconsistentGroupChangeOperationsException;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.server.core.topology.OobReplicableGroupService;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.authz.UnauthorizedException;

/**
 * The {@link ClientGroupServiceImpl} provides group-related information on the
 * Client side, including some processing when groups are updated. 
 */
@ThreadSafe
public class ClientGroupServiceImpl extends AbstractOobReplicate<GroupState, GroupStateUpdate> implements ClientGroupService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * This set defines which types of {@link GroupChangeOp} are local or
     * global. Local changes are immediately processed on the Client side and do
     * not result in an outbound call to the LANet Server. On the other hand,
     * global changes are sent to the server via OOB and take longer to be
     * applied.
     * 
     * <p>
     * For example, group collapsing/expanding is a local change and group
     * renaming is a global change.
     */
    private static final Set<GroupChangeOp.Type> LOCAL_GROUP_CHANGE_OPS = EnumSet.of(
            GroupChangeOp.Type.CHANGE_COLLAPSED_STATE,
            GroupChangeOp.Type.CHANGE_STATUS);

    /**
     * Holds the actual group data and listener list; every group query below delegates here, and
     * events are fired through it.
     */
    private final GroupService groupService;
    /**
     * Client-only status tracking, kept in step with groupService by setState, updateState and the
     * monitor listener; it is never replicated.
     */
    private final DeviceTrackingGroupStatusManager groupStatusManager = new DeviceTrackingGroupStatusManager();

    /**
     * Serves as the replication source passed to super and as the target for global change
     * requests in requestChanges.
     */
    private final OobReplicableGroupService remoteServerGroupService;
    private final SdfConfigManager configManager;
    /**
     * Created at field initialisation so that it already exists when the constructor registers it.
     */
    private final SdfConfigListener configManagerListener = new GroupsConfigManagerListener();

    private final HierarchyMonitorModel monitorModel;
    /**
     * Turns router status changes into group status events; registered with monitorModel in the
     * constructor.
     */
    private final MonitorModelListener monitorModelListener = new MonitorModelListener();
    
    private final CurrentUserManager currentUserManager;

    /**
     * The config manager and monitor model are validated with checkNull before any listener is
     * registered on them.
     */
    public ClientGroupServiceImpl(
            OobReplicableGroupService remoteServerGroupService,
            SdfConfigManager configManager,
            HierarchyMonitorModel monitorModel,
            CurrentUserManager currentUserManager) {
        super(remoteServerGroupService);

        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(monitorModel);

        this.remoteServerGroupService = remoteServerGroupService;
        // The inner service hands its listener notifications to this serial executor, so callers
        // of fire and update methods do not deliver events themselves.
        SerialExecutor eventDispatchExecutor = new EdtExecutor();
        this.groupService = new GroupServiceImpl(eventDispatchExecutor);

        this.configManager = configManager;
        // Both listeners are registered before startAndWait() so that config and router events
        // arriving once replication starts reach this instance.
        this.configManager.addSdfConfigListener(configManagerListener);

        this.monitorModel = monitorModel;
        this.monitorModel.addMonitorModelListener(monitorModelListener);
        
        this.currentUserManager = currentUserManager;

        // Replication starts only after every field is assigned, because an incoming state goes
        // through setState, which reads configManager and monitorModel.
        super.startAndWait();
    }

    /**
     * Takes a Supplier so that the callers' string concatenation is evaluated only if the supplier
     * is invoked.
     */
    private void logDebugMessage(Supplier<String> message) {
    }

    @Override
    public GroupChangeRequestResult requestChanges(String username, List<GroupChangeOp> changes)
            throws UnauthorizedException {
        // Rejected on the EDT so that the remote call for global changes never runs on the UI
        // thread; handleGroupChangeRequest and handleUiGroupChangeRequest move the call off the
        // EDT for this reason.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Cannot invoke requestChanges() on the EDT");
        }
        
        // The requesting user is always taken from the current user manager.
        username = currentUserManager.getUsername();
        LOGGER.info("Group changes requested by user " + username + ": " + changes);

        // Ops are partitioned by type; for example, a collapse op and a rename op in one request
        // produce one local op and one global op.
        List<GroupChangeOp> localChanges = new ArrayList<>();
        List<GroupChangeOp> globalChanges = new ArrayList<>();

        for (GroupChangeOp groupChangeOp : changes) {
            if (LOCAL_GROUP_CHANGE_OPS.contains(groupChangeOp.getType())) {
                localChanges.add(groupChangeOp);
            } else {
                globalChanges.add(groupChangeOp);
            }
        }

        // Local ops are applied first. With no global ops, their changes are the returned result;
        // with global ops present, the local result is dropped and the server's result is
        // returned. A local failure is only logged, and processing continues.
        if (!localChanges.isEmpty()) {
            try {
                GroupChangeOpChanges groupChangeOpChanges = updateState(new GroupStateUpdate(username, localChanges));
                if (globalChanges.isEmpty()) {
                    return new GroupChangeRequestResult(username, groupChangeOpChanges, "");
                }
            } catch (Exception e) {
                LOGGER.error("An exception occurred while processing the following changes: " + localChanges, e);
            }
        }

        if (!globalChanges.isEmpty()) {
            
            // The capability check covers only global ops, so any local ops in the same request
            // have already been applied when this throws.
            if(!currentUserManager.hasCapabilities(Capability.GROUP_MANAGEMENT)) {
            	throw new UnauthorizedException();
            }
        	
            // The server's result is returned as it is, without merging in the local changes
            // applied above.
            GroupChangeRequestResult result = remoteServerGroupService.requestChanges(username, globalChanges);
            LOGGER.info("Request changes result: " + result);
            return result;
        }

        // Reached when the request was empty, or when it held only local ops and applying them
        // threw.
        return new GroupChangeRequestResult(username, GroupChangeOpChanges.getEmptyInstance(), "");
    }

    @Override
    protected void processState(GroupState state) {
        // A full snapshot from replication replaces the whole state and rebuilds all group
        // statuses through setState.
        setState(state);
    }

    @Override
    protected void processUpdate(GroupStateUpdate update) {
        // Exceptions are logged and swallowed so that a failing update does not propagate back
        // into the replication callback.
        try {
            updateState(update);
        } catch (Exception e) {
            LOGGER.error("An exception occurred while updating the " + getClass().getSimpleName() + " state.", e);
        }
    }

    @Override
    public GroupState getState() {
        return groupService.getState();
    }

    /**
     * @implNote When setting a new group state, notify the group status
     *           manager of the new groups and group members. The group status
     *           manager tracks the status of groups based on the status of
     *           devices. An event is fired if any groups have a status.
     *           <p>
     *           Monitoring states must also be processed to update the status
     *           of groups. Note that this client-side group service maintains
     *           knowledge of {@link RouterMonitorModel} in addition to its
     *           {@link GroupState}.
     */
    @Override
    public GroupChangeOpChanges setState(GroupState state) {
        // The inner service computes the differences between the old and new state; everything
        // after this step keeps the status manager in line with those differences.
        GroupChangeOpChanges groupChangeOpChanges = groupService.setState(state);

        logDebugMessage(() -> "processState() with " + state);

        // Added groups are registered with the status manager; an ID whose Group2 object is
        // missing is logged and skipped, not treated as an error.
        for (GroupIdentifier addedGroupId : groupChangeOpChanges.getAddedGroupIds()) {
            Group2 addedGroup = groupChangeOpChanges.getAddedGroup(addedGroupId);
            if (addedGroup != null) {
                groupStatusManager.addGroup(addedGroup);
            } else {
                LOGGER.warn("Group2 object is missing for ID " + addedGroupId);
            }
        }
        // Removed groups are dropped from the status manager under the same missing-object rule as
        // added groups.
        for (GroupIdentifier removedGroupId : groupChangeOpChanges.getRemovedGroupIds()) {
            Group2 removedGroup = groupChangeOpChanges.getRemovedGroup(removedGroupId);
            if (removedGroup != null) {
                groupStatusManager.removeGroup(removedGroup);
            } else {
                LOGGER.warn("Group2 object is missing for ID " + removedGroupId);
            }
        }

        /*
         * #updateGroupMembers() is used when the state of a group changes
         * because devices are added to or removed from the group.
         */
        groupStatusManager.updateGroupMembers(
                groupChangeOpChanges.getAddedMembersMap(),
                groupChangeOpChanges.getRemovedMembersMap(),
                groupChangeOpChanges.getDeletedDevices());

        // Device statuses are rebuilt from every configured serial that has a router in the
        // monitor model; serials without a router model are left out, and LinkedHashMap keeps the
        // config order.
        List<DeviceSerial> deviceSerials = configManager.getDeviceSerials();
        Map<DeviceSerial, QosNodeStatus> deviceStatusMap = new LinkedHashMap<>();
        for (DeviceSerial deviceSerial : deviceSerials) {
            RouterMonitorModel router = monitorModel.getRouter(deviceSerial);
            if (router != null) {
                deviceStatusMap.put(router.getSerial(), router.getTrueStatus());
            }
        }

        // The returned map of affected groups is ignored here, because the event below is built
        // from the full status map.
        setDeviceStatuses(deviceStatusMap);

        /*
         * Fire a group status changed event with the current status of all groups.
         */
        Map<GroupIdentifier, QosNodeStatus> groupStatusMap = groupStatusManager.getGroupStatusMap();
        // A snapshot announces every tracked group, not only changed ones; no event is fired when
        // no group has a status.
        if (!groupStatusMap.isEmpty()) {
            groupService.fireGroupStatusChangedEvent(new GroupStatusChangedEvent(groupStatusMap));
        }

        return groupChangeOpChanges;
    }

    /**
     * @implNote The group status manager is notified of the added/removed
     *           groups and of the added/removed group members and deleted
     *           devices.
     *           <p>
     *           At the end, if group status were changed, an event must be
     *           fired.
     */
    @Override
    public GroupChangeOpChanges updateState(GroupStateUpdate updateState)
            throws InconsistentGroupChangeOperationsException {
        // Unlike setState, an update announces only the groups it touched and does not re-read
        // device statuses from the monitor model.
        GroupChangeOpChanges groupChangeOpChanges = groupService.updateState(updateState);

        // Collects the statuses to announce: new groups contribute the status returned by
        // addGroup, and removed groups contribute nothing.
        Map<GroupIdentifier, QosNodeStatus> groupStatusMap = new LinkedHashMap<>();

        for (GroupIdentifier addedGroupId : groupChangeOpChanges.getAddedGroupIds()) {
            Group2 addedGroup = groupChangeOpChanges.getAddedGroup(addedGroupId);
            if (addedGroup != null) {
                // addGroup returns the group's initial status, which is announced at once.
                QosNodeStatus groupStatus = groupStatusManager.addGroup(addedGroup);
                groupStatusMap.put(addedGroupId, groupStatus);
            } else {
                LOGGER.warn("Group2 object is missing for ID " + addedGroupId);
            }
        }

        for (GroupIdentifier removedGroupId : groupChangeOpChanges.getRemovedGroupIds()) {
            Group2 removedGroup = groupChangeOpChanges.getRemovedGroup(removedGroupId);
            if (removedGroup != null) {
                groupStatusManager.removeGroup(removedGroup);
            } else {
                LOGGER.warn("Group2 object is missing for ID " + removedGroupId);
            }
        }

        /*
         * Collect the statuses of groups whose members changed.
         */
        Map<GroupIdentifier, QosNodeStatus> updatedGroupStatusMap = groupStatusManager.updateGroupMembers(
                groupChangeOpChanges.getAddedMembersMap(),
                groupChangeOpChanges.getRemovedMembersMap(),
                groupChangeOpChanges.getDeletedDevices());

        // putAll lets a member-change status overwrite an addGroup status for the same ID; for
        // example, adding group A and moving a device into group B yields an event holding A and
        // B.
        groupStatusMap.putAll(updatedGroupStatusMap);

        // No event is fired when no group was added and no membership changed.
        if (!groupStatusMap.isEmpty()) {
            groupService.fireGroupStatusChangedEvent(new GroupStatusChangedEvent(groupStatusMap));
        }

        logDebugMessage(() -> "processUpdate() with " + updateState);

        return groupChangeOpChanges;
    }

    @Override
    public void addListener(GroupServiceChangeListener listener) {
        // Null listeners are rejected before delegating to the inner service.
        ValidationUtils.checkNull(listener);
        groupService.addListener(listener);
    }

    @Override
    public void removeListener(GroupServiceChangeListener listener) {
        ValidationUtils.checkNull(listener);
        groupService.removeListener(listener);
    }

    @Override
    public void fireGroupStatusChangedEvent(GroupStatusChangedEvent event) {
        // Callers outside this class can push their own status events through the same inner
        // service and executor.
        ValidationUtils.checkNull(event);
        groupService.fireGroupStatusChangedEvent(event);
    }

    @Override
    public boolean hasGroups() {
        return groupService.hasGroups();
    }

    @Override
    public List<GroupIdentifier> getGroupIdList() {
        return groupService.getGroupIdList();
    }

    @Override
    public List<Group2> getGroupList() {
        return groupService.getGroupList();
    }

    @Override
    public boolean hasGroup(GroupIdentifier id) {
        return groupService.hasGroup(id);
    }

    @Override
    public Group2 getGroup(GroupIdentifier id) {
        return groupService.getGroup(id);
    }

    @Override
    public boolean hasGroupWithName(String name) {
        return groupService.hasGroupWithName(name);
    }

    @Override
    public Group2 getGroup(String groupName) {
        return groupService.getGroup(groupName);
    }

    @Override
    public boolean isCollapsed(GroupIdentifier groupId) {
        return groupService.isCollapsed(groupId);
    }

    @Override
    public boolean isGroupCollapsedStatePersistent(GroupIdentifier groupId) {
        return groupService.isGroupCollapsedStatePersistent(groupId);
    }

    @Override
    public String getGroupName(GroupIdentifier groupId) {
        return groupService.getGroupName(groupId);
    }

    @Override
    public String getGroupDescription(GroupIdentifier groupId) {
        return groupService.getGroupDescription(groupId);
    }

    @Override
    public QosNodeStatus getGroupStatus(GroupIdentifier groupId) {
        // Statuses come from the status manager, not from groupService, so a group unknown to the
        // manager yields whatever the manager returns for it.
        ValidationUtils.checkNull(groupId);
        return groupStatusManager.getGroupStatus(groupId);
    }

    @Override
    public ImmutableMap<GroupIdentifier, QosNodeStatus> getGroupStatusMap() {
        // Builds a snapshot in the order of getGroupIdList(), looking up each group's status
        // through getGroupStatus.
        ImmutableMapBuilder<GroupIdentifier, QosNodeStatus> groupStatusMapBuilder = new ImmutableMapBuilder<>(true);
        for (GroupIdentifier groupId : getGroupIdList()) {
            groupStatusMapBuilder.put(groupId, getGroupStatus(groupId));
        }
        return groupStatusMapBuilder.freeze();
    }

    @Override
    public Color getGroupStatusColor(GroupIdentifier groupId) {
        // Maps the tracked status to a display colour through GroupStatusHelper.
        return GroupStatusHelper.getStatusColor(getGroupStatus(groupId));
    }

    /**
     * Used by the monitor listener for a single router; the status manager's returned map is what
     * the caller announces, and an empty map means no event.
     */
    private ImmutableMap<GroupIdentifier, QosNodeStatus> setDeviceStatus(DeviceSerial deviceSerial, QosNodeStatus status) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(status);
        ImmutableMap<GroupIdentifier, QosNodeStatus> groupStatusMap = groupStatusManager.setDeviceStatus(deviceSerial, status);
        return groupStatusMap;
    }

    /**
     * Applies a batch of device statuses in one status manager call; setState uses it after
     * rebuilding statuses from config.
     */
    private ImmutableMap<GroupIdentifier, QosNodeStatus> setDeviceStatuses(Map<DeviceSerial, QosNodeStatus> deviceStatusMap) {
        ValidationUtils.checkNull(deviceStatusMap);
        ImmutableMap<GroupIdentifier, QosNodeStatus> groupStatusMap = groupStatusManager.setDeviceStatuses(deviceStatusMap);
        return groupStatusMap;
    }

    @Override
    public Set<DeviceSerial> getGroupDeviceSerials(GroupIdentifier groupId) {
        return groupService.getGroupDeviceSerials(groupId);
    }

    @Override
    public boolean hasGroupWithMember(DeviceSerial serial) {
        return groupService.hasGroupWithMember(serial);
    }

    @Override
    public boolean hasCollapsedGroupWithMember(DeviceSerial deviceSerial) {
        return groupService.hasCollapsedGroupWithMember(deviceSerial);
    }

    @Override
    public GroupIdentifier getGroupIdWithMember(DeviceSerial deviceSerial) {
        return groupService.getGroupIdWithMember(deviceSerial);
    }

    @Override
    public Group2 getGroupWithMember(DeviceSerial deviceSerial) {
        return groupService.getGroupWithMember(deviceSerial);
    }

    @Override
    public boolean hasCollapsedGroups() {
        return groupService.hasCollapsedGroups();
    }

    @Override
    public List<GroupIdentifier> getCollapsedGroupIds() {
        return groupService.getCollapsedGroupIds();
    }

    @Override
    public List<Group2> getCollapsedGroups() {
        return groupService.getCollapsedGroups();
    }

    @Override
    public List<GroupIdentifier> getPersistentCollapsedStateGroupIds() {
        return groupService.getPersistentCollapsedStateGroupIds();
    }

    @Override
    public boolean hasExpandedGroups() {
        return groupService.hasExpandedGroups();
    }

    @Override
    public List<GroupIdentifier> getExpandedGroupIds() {
        return groupService.getExpandedGroupIds();
    }

    @Override
    public List<Group2> getExpandedGroups() {
        return groupService.getExpandedGroups();
    }

    @Override
    public void handleGroupChangeRequest(final List<GroupChangeOp> groupChangeOps) throws UnauthorizedException {
        // The list is validated here on the calling thread, before any work is moved to another
        // thread.
        ValidationUtils.checkNull(groupChangeOps);
        
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // An empty username is passed because requestChanges replaces it with the current
                // user's name; the result is discarded.
                requestChanges("", groupChangeOps);
            }
        };

        // On the EDT the request runs on a new thread through ThreadManagement, since
        // requestChanges throws on the EDT; off the EDT it runs inline and blocks the caller.
        if (SwingUtilities.isEventDispatchThread()) {
            ThreadManagement.performInThread(runnable,
                    getClass().getSimpleName() + " Group Change Request");
        } else {
            runnable.run();
        }
    }

    @Override
    public GroupChangeRequestResult handleUiGroupChangeRequest(final Window parent, final String progressMessage, final List<GroupChangeOp> groupChangeOps) {
        ValidationUtils.checkNull(progressMessage);
        ValidationUtils.checkNull(groupChangeOps);
        
        // The name is read once and used for the empty results returned on failure below.
        String username = currentUserManager.getUsername();

        if (SwingUtilities.isEventDispatchThread()) {
            // The callable must not run on the EDT or requestChanges throws, so this branch relies
            // on runWithProgressWindow to call it on another thread while the progress window is
            // shown.
            Callable<GroupChangeRequestResult> callable = new Callable<GroupChangeRequestResult>() {
                @Override
                public GroupChangeRequestResult call() throws Exception {
                    return requestChanges(username, groupChangeOps);
                }
            };

            try {
                final GroupChangeRequestResult result = UiUtils.runWithProgressWindow(callable, parent, progressMessage);
                // Failed ops from the server are reported in a dialog; this code already runs on
                // the EDT, so the runnable is called directly rather than queued.
                if (!result.getFailedChanges().isEmpty()) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Builds an HTML list with one item per failed op, each worded by
                            // GroupChangeOpFailureStrings using the result's changes and the
                            // config manager.
                            StringBuilder message = new StringBuilder("<HTML><HEAD><STYLE type='text/css'>body {font-family: sans-serif; font-size: 12pt}</STYLE></HEAD><BODY>");
                            message.append("<UL>");
                            for (FailedGroupChangeOp failedChange : result.getFailedChanges()) {
                                message.append("<LI>")
                                .append(GroupChangeOpFailureStrings.getGroupChangeOpFailureString(failedChange.getGroupChangeOp(), failedChange.getCause(), result.getGroupChangeOpChanges(), configManager))
                                .append("</LI>");
                            }
                            message.append("</UL></BODY></HTML>");

                            GroupChangesFailedDialog dialog = new GroupChangesFailedDialog(parent, "Group Changes Failed", message.toString());
                            UiUtils.centerWindow(dialog);
                            // dispose() sits in finally so the dialog's resources are released
                            // even if showing it throws.
                            try {
                                dialog.setVisible(true);
                            } finally {
                                dialog.dispose();
                            }
                        }
                    };
                    runnable.run();
                }

                return result;
            } catch (UnauthorizedException ue) {
                displayUnauthorizedDialog(parent);
                return new GroupChangeRequestResult(username, GroupChangeOpChanges.getEmptyInstance(), "");
            } catch (Exception e) {
                LOGGER.error("An exception occurred while \"" + progressMessage + "\".", e);
                return new GroupChangeRequestResult(username, GroupChangeOpChanges.getEmptyInstance(), "");
            }
        } else {
            try {
                // Off the EDT no progress window or failure dialog is shown, and only
                // UnauthorizedException is caught; other exceptions reach the caller.
                return requestChanges("", groupChangeOps);
            } catch (UnauthorizedException ue) {
                displayUnauthorizedDialog(parent);
                return new GroupChangeRequestResult(username, GroupChangeOpChanges.getEmptyInstance(), "");
            }
        }
    }

    /**
     * Ensures the error dialog is shown on the EDT: it runs directly when already there, and
     * otherwise is queued with invokeLater, so a background caller does not wait for it.
     */
    private void displayUnauthorizedDialog(final Window parent) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ClientDialogs.showUnauthorizedErrorDialog(parent);
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Groups device statuses by the group that contains each device; a null or empty input gives
     * an empty map, and devices in no group are dropped. For example, {d1: s1, d2: s2, d3: s3}
     * with d1 and d2 in group G and d3 in no group gives {G: {d1: s1, d2: s2}}.
     */
    private Map<GroupIdentifier, Map<DeviceSerial, QosNodeStatus>> groupDeviceStatusMapByGroup(
            Map<DeviceSerial, QosNodeStatus> deviceStatusMap) {
        if ((deviceStatusMap == null) || deviceStatusMap.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<GroupIdentifier, Map<DeviceSerial, QosNodeStatus>> groupToDevicesStatusMap = new LinkedHashMap<>();
        for (Map.Entry<DeviceSerial, QosNodeStatus> entry : deviceStatusMap.entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            GroupIdentifier groupId = groupService.getGroupIdWithMember(deviceSerial);

            if (groupId != null) {

                // Get the Groups of devices' statuses.
                Map<DeviceSerial, QosNodeStatus> groupDevicesStatusMap = groupToDevicesStatusMap.get(groupId);
                if (groupDevicesStatusMap == null) {
                    groupDevicesStatusMap = new LinkedHashMap<>();
                    groupToDevicesStatusMap.put(groupId, groupDevicesStatusMap);
                }

                // Map each device to its status.
                QosNodeStatus deviceStatus = entry.getValue();
                groupDevicesStatusMap.put(deviceSerial, deviceStatus);
            }
        }

        return groupToDevicesStatusMap;
    }

    /**
     * Listens for config events and updates the group state to be in sync with
     * the config. Removed devices trigger a delete device change.
     */
    private class GroupsConfigManagerListener extends SdfConfigAdapter {

        /**
         * Only DEVICE_REMOVED is acted on; other event types are ignored.
         */
        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            if (event.getType() == DeviceConfigEvent.Type.DEVICE_REMOVED) {

                // The update carries an empty username because it comes from config, not from a
                // user, and it is applied locally without going to the server.
                GroupStateUpdate groupStateUpdate = new GroupStateUpdate("",
                        Collections.singletonList(GroupChangeOpFactory.createDeleteDeviceChangeOp(event.getSerial())));
                try {
                    updateState(groupStateUpdate);
                } catch (Exception e) {
                    LOGGER.error("An exception occurred while attempting to delete a device from the groups.", e);
                }
            }
        }

        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
            // All removed serials go into one update, so the state changes once and at most one
            // status event is fired; an empty serial list gives an update with no ops.
            if (event.getType() == DeviceConfigBulkEvent.Type.DEVICE_REMOVED) {
                List<GroupChangeOp> groupChanges = new ArrayList<>();
                for (DeviceSerial removedDevice : event.getSerials()) {
                    groupChanges.add(GroupChangeOpFactory.createDeleteDeviceChangeOp(removedDevice));
                }

                GroupStateUpdate groupStateUpdate = new GroupStateUpdate("", groupChanges);
                // A failure is logged and leaves the group state as the inner service left it; no
                // removal is retried.
                try {
                    updateState(groupStateUpdate);
                } catch (Exception e) {
                    LOGGER.error("An exception occurred while attempting to delete a device from the groups.", e);
                }
            }
        }
    }

    /**
     * Updates group statuses when the status of a {@link RouterMonitorModel} changes.
     */
    private class MonitorModelListener extends MonitorModelAdapter {

        @Override
        public void routerStatusChanged(RouterMonitorModel router, DeviceSerial serial) {
            // Uses the serial from the callback and the router's true status, the same status
            // setState reads for each device.
            ImmutableMap<GroupIdentifier, QosNodeStatus> groupStatusMap = setDeviceStatus(serial, router.getTrueStatus());
            // An event is fired only when the status manager reports affected groups.
            if (!groupStatusMap.isEmpty()) {
                groupService.fireGroupStatusChangedEvent(new GroupStatusChangedEvent(groupStatusMap));
            }
        }
    }
}
