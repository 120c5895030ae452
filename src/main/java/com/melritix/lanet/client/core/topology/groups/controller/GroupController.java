/*
 * Turns group requests into commands from the command factory and runs them either on the caller's
 * thread or queued on a serial executor, always while holding the model's monitor. Ids of queued
 * async commands are kept in jobSet until their command ends. Listeners registered in the
 * constructor feed outside changes back in: router status changes are gathered in a shared queue
 * map that a second executor drains into the model before a GroupStatusChangedEvent is published,
 * device removals queue a request to drop those devices from groups, and device access changes for
 * the current user queue a resynchronisation. Model events always reach subscribers on the Swing
 * event dispatch thread, and the read-only queries pass straight through to the model.
 */
package com.melritix.lanet.client.core.topology.groups.controller;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.GroupModel2;
import com.melritix.lanet.client.core.topology.groups.controller.command.GroupCommandFactory;
import com.melritix.lanet.client.core.topology.groups.controller.request.EditGroupsRequest;
import com.melritix.lanet.client.core.topology.groups.controller.request.GroupCommandRequestFactory;
import com.melritix.lanet.client.core.topology.groups.controller.request.GroupRequest;
import com.melritix.lanet.client.core.topology.groups.controller.request.SynchronizeGroupsRequest;
import com.melritix.lanet.client.core.topology.groups.model.event.GroupStatusChangedEvent;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusHelper;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.core.user.CurrentUserManagerEvent;
import com.melritix.lanet.commons.core.user.CurrentUserManagerListener;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.BasicPublisher;
import com.melritix.lanet.commons.util.pubsub.Command;
import com.melritix.lanet.commons.util.pubsub.CommandId;
import com.melritix.lanet.commons.util.pubsub.CommandIdImpl;
import com.melritix.lanet.commons.util.pubsub.Controller;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.Publisher;
import com.melritix.lanet.commons.util.pubsub.Subscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Gates EDIT_GROUPS and PERSIST requests behind the GROUP_MANAGEMENT capability; requests raised
 * by its own listeners skip that check.
 */
public class GroupController implements Controller<GroupRequest, Void> {

    /** log4j Logger */
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Runs the Runnables built by executeAsyncNoPrivCheck, one per async group command.
     */
    private final SerialExecutor executor;
    /**
     * Runs the drain tasks submitted by setDeviceStatus; each task drains everything queued so
     * far, so status updates are not lost as long as one task runs after the last put.
     */
    private final SerialExecutor deviceStatusProcessorExecutor;

    private final GroupModel2 model;
    private final Object jobSetLock = new Object();
    /**
     * Execution ids of async commands that are queued or running; an id is added when its command
     * is submitted and removed in that command's finally block.
     */
    private Set<CommandId> jobSet = new ConcurrentHashSet<>();
    private final HierarchyMonitorModel monitorModel;
    private final ClientActions clientActions;
    private final CurrentUserManager currentUserManager;

    private final SdfConfigListener configManagerListener;
    private final MonitorModelListener monitorModelListener;
    private final GroupCommandFactory commandFactory;
    private final Object STATUS_LOCK = new Object();
    @GuardedBy("STATUS_LOCK")
    private volatile Map<DeviceSerial, QosNodeStatus> deviceStatusQueueMap = new LinkedHashMap<>();
    private final Publisher publisher = new BasicPublisher();

    /**
     * Creates a new GroupController instance.
     * 
     * @param model the model
     * @param commandFactory the command factory
     * @param clientServices the client services (not null)
     */
    public GroupController(final GroupModel2 model, final GroupCommandFactory commandFactory, final ClientServices clientServices) {
        checkNull(commandFactory);
        checkNull(clientServices);

        this.model = model;
        this.commandFactory = commandFactory;

        this.executor = new SerializingExecutor(getClass().getSimpleName() + " Executor");
        this.deviceStatusProcessorExecutor = new SkipToLastSerialExecutor(getClass().getSimpleName() + " Device Status Processor Executor");

        this.monitorModel = clientServices.getHierarchyMonitorModel();

        this.clientActions = clientServices.getClientActions();
        this.currentUserManager = clientServices.getCurrentUserManager();

        // From here on, listener callbacks can arrive on other threads and use the executors and
        // model set above.
        this.monitorModelListener = new MonitorModelListener();
        this.monitorModel.addMonitorModelListener(this.monitorModelListener);
        this.configManagerListener = new GroupsConfigManagerListener();
        clientServices.getSdfConfigManager().addSdfConfigListener(this.configManagerListener);

        this.currentUserManager.addCurrentUserManagerListener(new CurrentUserManagerListener() {

            @Override
            public void currentUserManagerEvent(final CurrentUserManagerEvent event) {
                // Only DEVICE_ACCESS_CHANGED events for the user now logged in cause a resync; the
                // resync request is queued without a privilege check.
                final String currentUsername = model.getClientServices().getCurrentUserManager().getUsername();
                if (event.getUsername().equals(currentUsername) && (event.getType() == CurrentUserManagerEvent.Type.DEVICE_ACCESS_CHANGED)) {
                    executeAsyncNoPrivCheck(new SynchronizeGroupsRequest(GroupController.this.getClass().getSimpleName()));
                }
            }
        });
    }

    /**
     * Creates the command on the caller's thread but runs it later on the executor, locking the
     * model so it cannot interleave with executeSync or other code synchronized on the model.
     * Failures are logged and not rethrown, and the id is removed whether the command succeeds or
     * fails.
     */
    private CommandId executeAsyncNoPrivCheck(final GroupRequest request) {
        final Command<CommandResult> command = this.commandFactory.getInstance(this, this.model, request);

        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    synchronized (model) {
                        command.execute();
                    }
                } catch (final Exception e) {
                    LOGGER.error("Group command failed", e);//$NON-NLS-1$
                }finally{
                    synchronized (jobSetLock) { 
                        jobSet.remove(command.getExecutionId());
                    }
                }
            }
        };
        // Submission and the add share jobSetLock, and the runnable's remove needs that same lock,
        // so the id is always added before it can be removed, even if the command finishes at
        // once.
        synchronized (this.jobSetLock) {
            this.executor.execute(runnable);
            this.jobSet.add(command.getExecutionId());
        }
        // The caller can pass this id to isCommandRunning to poll for completion.
        return command.getExecutionId();
    }

    @Override
    @GuardedBy("jobSetLock")
    public CommandId executeAsync(final GroupRequest request) {
        // When refused, the dialog is shown and a fresh random id is returned; it is never placed
        // in jobSet, so isCommandRunning reports false for it straight away.
        if (hasPrivileges(request)) {
            return executeAsyncNoPrivCheck(request);
        } else {
            showUnauthorizedDialog();
            return new CommandIdImpl(UUID.randomUUID());
        }
    }

    @Override
    public Void executeSync(final GroupRequest request) {
        // Runs on the caller's thread under the model lock and never touches jobSet, so
        // isAnyCommandRunning does not see it. An exception from the command reaches the caller,
        // unlike the async path, which only logs it.
        if (hasPrivileges(request)) {
            synchronized (this.model) {
                final Command<CommandResult> command = this.commandFactory.getInstance(this, this.model, request);
                command.execute();
            }
        } else {
            showUnauthorizedDialog();
        }

        return null;

    }

    private void showUnauthorizedDialog() {
        // The dialog is opened later on the event dispatch thread, so the caller returns before
        // the user sees it; the main frame is read under the model lock.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                final JFrame parent;
                synchronized (GroupController.this.model) {
                    parent = clientActions.getMainFrame();
                }
                ClientDialogs.showUnauthorizedErrorDialog(parent);
            }
        });
    }

    private boolean hasPrivileges(final GroupRequest request) {
        // EDIT_GROUPS and PERSIST need GROUP_MANAGEMENT, checked under the model lock; every other
        // request type passes.
        switch (request.getType()) {
            case EDIT_GROUPS:
            case PERSIST: {
                synchronized (this.model) {
                    return this.currentUserManager.hasCapabilities(Capability.GROUP_MANAGEMENT);
                }
            }
            default:
                return true;
        }
    }

    @Override
    public void addSubscriber(final Subscriber subscriber) {
        this.publisher.addSubscriber(subscriber);
    }

    @Override
    public List<ModelSubscriber> getModelSubscribers() {
        return this.publisher.getModelSubscribers();
    }

    @Override
    public List<ViewSubscriber> getViewSubscribers() {
        return this.publisher.getViewSubscribers();
    }

    @Override
    public void removeSubscriber(final Subscriber subscriber) {
        this.publisher.removeSubscriber(subscriber);
    }

    @Override
    public void updateModelSubscribers(final ModelEvent event) {
        // The Supplier delays building the class name until debug logging is actually enabled.
        LOGGER.debug("Updating model subscribers with event {}", (Supplier<?>) () -> event.getClass().getSimpleName());
        // Delivery always happens on the event dispatch thread: a direct call when already on it,
        // otherwise invokeLater, which returns at once, so the caller may go on before subscribers
        // see the event.
        if (SwingUtilities.isEventDispatchThread()) {
            this.publisher.updateModelSubscribers(event);
        } else {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    GroupController.this.publisher.updateModelSubscribers(event);
                }
            });
        }
    }

    /**
     * Blocking form: off the dispatch thread the caller waits until every model subscriber has
     * handled the event. Interruption or a subscriber exception is logged, and the method then
     * returns normally.
     */
    public void updateModelSubscribersAndWait(final ModelEvent event) {
        if (SwingUtilities.isEventDispatchThread()) {
            this.publisher.updateModelSubscribers(event);
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        GroupController.this.publisher.updateModelSubscribers(event);
                    }
                });
            } catch (InterruptedException | InvocationTargetException e) {
                LOGGER.error("", e);
            }
        }

    }

    @Override
    public void updateViewSubscribers(final ViewEvent event) {
        // View events go out on the caller's thread with no hand-off to the dispatch thread.
        this.publisher.updateViewSubscribers(event);
    }

    /**
     * This query and the ones after it call the model directly without taking the model lock.
     */
    public boolean hasGroups() {
        return this.model.hasGroups();
    }

    public List<Group2> getGroupList() {
        return this.model.getGroupList();
    }

    public List<GroupIdentifier> getGroupIdList() {
        return this.model.getGroupIdList();
    }

    public boolean hasCollapsedGroups() {
        return this.model.hasCollapsedGroups();
    }

    public List<GroupIdentifier> getCollapsedGroupIds() {
        return this.model.getCollapsedGroupIds();
    }

    public List<Group2> getCollapsedGroups() {
        return this.model.getCollapsedGroups();
    }

    public boolean hasExpandedGroups() {
        return this.model.hasExpandedGroups();
    }

    public List<GroupIdentifier> getExpandedGroupIds() {
        return this.model.getExpandedGroupIds();
    }

    public List<Group2> getExpandedGroups() {
        return this.model.getExpandedGroups();
    }

    public boolean hasGroup(final GroupIdentifier id) {
        return this.model.hasGroup(id);
    }

    public boolean isCollapsed(final GroupIdentifier groupId) {
        checkNull(groupId);
        return this.model.isCollapsed(groupId);
    }

    public boolean isGroupCollapsedStatePersistent(final GroupIdentifier groupId) {
        checkNull(groupId);
        return this.model.isGroupCollapsedStatePersistent(groupId);
    }

    public String getGroupName(final GroupIdentifier groupId) {
        // An unknown id yields an empty name rather than null.
        final Group2 group = this.model.getGroup(groupId);
        if (group != null) {
            return group.getName();
        }
        return "";//$NON-NLS-1$
    }

    public String getGroupDescription(final GroupIdentifier groupId) {
        checkNull(groupId);
        final Group2 group = this.model.getGroup(groupId);
        if (group != null) {
            return group.getDescription();
        }
        return "";//$NON-NLS-1$
    }

    public Color getGroupBadge(final GroupIdentifier groupId) {
        checkNull(groupId);
        // A group without a status color is shown with the DOWN status color.
        final Color groupColor = this.model.getGroupStatusColor(groupId);
        if (groupColor != null) {
            return groupColor;
        } else {
            return GroupStatusHelper.getStatusColor(QosNodeStatus.DOWN);
        }
    }

    public QosNodeStatus getGroupStatus(final GroupIdentifier groupId) {
        checkNull(groupId);
        return this.model.getGroupStatus(groupId);
    }

    public Group2 getGroupWithMember(final DeviceSerial serial) {
        checkNull(serial);
        return this.model.getGroup(serial);
    }

    public GroupIdentifier getGroupIdWithMember(final DeviceSerial deviceSerial) {
        checkNull(deviceSerial);
        return this.model.getGroupId(deviceSerial);
    }

    public Group2 getGroup(final GroupIdentifier id) {
        checkNull(id);
        return this.model.getGroup(id);
    }

    public Group2 getGroup(final String groupName) {
        return this.model.getGroup(groupName);
    }

    public boolean hasGroupWithMember(final DeviceSerial serial) {
        checkNull(serial);
        return this.model.hasGroup(serial);
    }

    public Set<DeviceSerial> getGroupDeviceSerials(final GroupIdentifier groupId) {
        checkNull(groupId);
        return this.model.getGroupMembers(groupId);
    }

    public boolean hasCollapsedGroupWithMember(final DeviceSerial deviceSerial) {
        return this.model.hasCollapsedGroupWithMember(deviceSerial);
    }

    public boolean isCommandRunning(final CommandId commandId) {
        checkNull(commandId);
        // Reads jobSet without jobSetLock; the set is a ConcurrentHashSet, so a lone contains call
        // is consistent.
        return this.jobSet.contains(commandId);
    }

    @GuardedBy("jobSetMapLock")
    public boolean isAnyCommandRunning() {
        synchronized (this.jobSetLock) {
            return !this.jobSet.isEmpty();
        }
    }

    private void logConfigModelEvent(final java.util.function.Supplier<String> message) {
    }

    private void logMonitorModelEvent(final java.util.function.Supplier<String> message) {
    }

    private class MonitorModelListener extends MonitorModelAdapter {

        @Override
        public void routerAdded(final RouterMonitorModel router) {
            // Added routers report their own serial, while status changes use the serial passed by
            // the monitor model.
            setDeviceStatus(router.getSerial(), router.getTrueStatus());
        }

        @Override
        public void routerRemoved(final DeviceSerial serial) {
            // Only logs the removal; group membership of removed devices is handled by the config
            // listener's DEVICE_REMOVED events.
            logMonitorModelEvent(new java.util.function.Supplier<String>() {

                @Override
                public String get() {
                    return "Router monitor model device " + serial.getSerialString() + " removed.";//$NON-NLS-1$//$NON-NLS-2$
                }
            });
        }

        @Override
        public void routerStatusChanged(final RouterMonitorModel router, final DeviceSerial serial) {
            setDeviceStatus(serial, router.getTrueStatus());
        }

        /**
         * Holds STATUS_LOCK across the put and the submit, so each drain task is submitted after
         * its status is in the map. Example: statuses for A, B, then A again arrive before any
         * drain runs; the map is {A: third status, B: second}, the first task applies both in one
         * setDeviceStatuses call, and the later tasks find an empty map and do nothing.
         */
        private void setDeviceStatus(final DeviceSerial deviceSerial, final QosNodeStatus deviceStatus) {
            synchronized (STATUS_LOCK) {
                QosNodeStatus newDeviceStatus = deviceStatus;
                final UserDeviceAccess userDeviceAccess = model.getClientServices().getCurrentUserManager().getDeviceAccess();
                // Devices the current user cannot view are reported with the last entry of
                // GROUP_STATUS_PRECEDENCE instead of their real status.
                if (!userDeviceAccess.hasViewAccess(deviceSerial)) {
                    newDeviceStatus = GroupStatusHelper.GROUP_STATUS_PRECEDENCE.get(GroupStatusHelper.GROUP_STATUS_PRECEDENCE.size() - 1);
                }
                deviceStatusQueueMap.put(deviceSerial, newDeviceStatus);
                final Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        Map<DeviceSerial, QosNodeStatus> deviceStatusMap = null;
                        // Swaps in an empty map under the lock and works on the old one outside
                        // it, so new status events keep queuing while the model is updated.
                        synchronized (STATUS_LOCK) {
                            if (!deviceStatusQueueMap.isEmpty()) {
                                deviceStatusMap = deviceStatusQueueMap;
                                deviceStatusQueueMap = new LinkedHashMap<>();
                            }
                        }
                        if (deviceStatusMap != null) {
                            // Each returned group id has its current status read back from the
                            // model into the event; an empty result publishes nothing.
                            final Set<GroupIdentifier> updatedGroups = model.setDeviceStatuses(deviceStatusMap);
                            if (!updatedGroups.isEmpty()) {
                                final Map<GroupIdentifier, QosNodeStatus> groupStatusMap = new LinkedHashMap<>();
                                for (final GroupIdentifier updatedGroup : updatedGroups) {
                                    final QosNodeStatus groupStatus = model.getGroupStatus(updatedGroup);
                                    groupStatusMap.put(updatedGroup, groupStatus);
                                }
                                // getClass() here is the anonymous Runnable's class, so the
                                // event's source name is that Runnable's, not GroupController's.
                                final GroupStatusChangedEvent groupStatusChangedEvent = new GroupStatusChangedEvent(getClass().getName(), groupStatusMap);
                                updateModelSubscribers(groupStatusChangedEvent);
                            }
                        }
                    }
                };
                deviceStatusProcessorExecutor.execute(runnable);
            }
        }
    }

    /**
     * Turns device removals from the config manager into requests that drop those devices from
     * their groups.
     */
    private class GroupsConfigManagerListener extends SdfConfigAdapter {

        @Override
        public void deviceConfigEvent(final DeviceConfigEvent event) {
            if (event.getType() == DeviceConfigEvent.Type.DEVICE_REMOVED) {
                logConfigModelEvent(new java.util.function.Supplier<String>() {

                    @Override
                    public String get() {
                        return event.toString();
                    }
                });

                // A single event's serial is wrapped in a one-element collection so both handlers
                // build the same kind of request.
                final Collection<DeviceSerial> removedDevices = Collections.singleton(event.getSerial());
                // The request is built and queued while holding the model lock; the command itself
                // runs later on the executor, where it takes the model lock again.
                synchronized (model) {
                    final EditGroupsRequest request = GroupCommandRequestFactory.getRemoveDeviceMembersFromGroupsRequest(GroupController.class.getName(), true, removedDevices, GroupController.this);
                    executeAsyncNoPrivCheck(request);
                }
            }
        }

        @Override
        public void deviceConfigBulkEvent(final DeviceConfigBulkEvent event) {
            if (event.getType() == DeviceConfigBulkEvent.Type.DEVICE_REMOVED) {
                logConfigModelEvent(new java.util.function.Supplier<String>() {

                    @Override
                    public String get() {
                        return event.toString();
                    }
                });
                // The bulk event's own serial collection is passed into the request as it is.
                final Collection<DeviceSerial> removedDevices = event.getSerials();
                synchronized (model) {
                    final EditGroupsRequest request = GroupCommandRequestFactory.getRemoveDeviceMembersFromGroupsRequest(GroupController.class.getName(), true, removedDevices, GroupController.this);
                    executeAsyncNoPrivCheck(request);
                }
            }
        }
    }

}
