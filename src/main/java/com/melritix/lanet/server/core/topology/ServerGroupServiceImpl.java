/*
 * Keeps the server's groups and their derived statuses in step with device configuration and
 * router monitoring. At construction it restores groups from the prop node store, dropping members
 * that are no longer configured devices. Full states, incremental updates and user change requests
 * are applied under the inherited modelLock write lock. Each change is passed to a
 * DeviceTrackingGroupStatusManager and published to out-of-band replicable listeners with a fresh
 * sequenceNumber. Incremental updates are also saved asynchronously through a serial executor.
 * Device removals and router status changes arrive through two inner listeners and feed the same
 * paths.
 */
package com.melritix.lanet.server.core.topology;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.groups.DeviceTrackingGroupStatusManager;
import com.melritix.lanet.commons.core.topology.groups.EditableGroupServiceImpl;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpChanges;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeRequestResult;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupState;
import com.melritix.lanet.commons.core.topology.groups.GroupStateUpdate;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusHelper;
import com.melritix.lanet.commons.core.topology.groups.InconsistentGroupChangeOperationsException;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.server.core.configmanager.ConfigPropNodeUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class ServerGroupServiceImpl extends EditableGroupServiceImpl implements ServerGroupService {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Gates persist(): when acquire() fails, no write task is queued and persist() throws
   * IllegalStateException instead.
   */
  private final ShutdownSynchronizer shutdownSynchronizer;

  /**
   * Out-of-band replication listeners. Every state or update event is sent through its dispatching
   * proxy.
   */
  private final EventDispatcher<ReplicableListener> replicableListeners;
  private final PropNodeStore serverPropNodeStore;
  private final SdfConfigManager configManager;
  private final SdfConfigListener configManagerListener;
  private final HierarchyMonitorModel monitorModel;
  private final MonitorModelListener monitorModelListener;
  /**
   * Runs config write tasks one at a time. Each task reads the current group list when it runs, so
   * a task that runs after several changes still saves the latest groups.
   */
  private final SerialExecutor persistenceExecutor;

  /**
   * Incremented before each replicable event is built, so events carry strictly increasing
   * numbers. getOobReplicableState reports the last number used.
   */
  @GuardedBy("modelLock")
  private long sequenceNumber;

  /**
   * Derives a status per group from the statuses of its member devices and reports which group
   * statuses result from each change.
   */
  private final DeviceTrackingGroupStatusManager groupStatusManager;

  public ServerGroupServiceImpl(PropNodeStore serverPropNodeStore,
      SdfConfigManager configManager, HierarchyMonitorModel monitorModel) {
    shutdownSynchronizer = new ShutdownSynchronizer();

    replicableListeners = EventDispatcher.makeDispatcher(ReplicableListener.class);
    configManagerListener = new GroupsConfigManagerListener();
    monitorModelListener = new MonitorModelListener();
    sequenceNumber = 0;

    ValidationUtils.checkNull(serverPropNodeStore);
    ValidationUtils.checkNull(configManager);
    ValidationUtils.checkNull(monitorModel);

    this.serverPropNodeStore = serverPropNodeStore;

    this.configManager = configManager;

    this.monitorModel = monitorModel;

    // The name comes from the runtime class, so a subclass's executor is named after that
    // subclass.
    persistenceExecutor = new SkipToLastSerialExecutor(this.getClass().getSimpleName() + "PersistenceExecutor");

    groupStatusManager = new DeviceTrackingGroupStatusManager();

    // Both listeners are registered before restore(). A removal or status change raised on another
    // thread during restore waits for the write lock.
    this.configManager.addSdfConfigListener(configManagerListener);
    this.monitorModel.addMonitorModelListener(monitorModelListener);

    // Must run last: it calls setState, which uses groupStatusManager, monitorModel and the
    // replicable dispatcher, all assigned above.
    restore();
  }

  @Override
  public void addOobReplicableListener(ReplicableListener<GroupState, GroupStateUpdate> listener) {
    ValidationUtils.checkNull(listener);

    replicableListeners.addListener(listener);
  }

  @Override
  public void removeOobReplicableListener(ReplicableListener<GroupState, GroupStateUpdate> listener) {
    ValidationUtils.checkNull(listener);

    replicableListeners.removeListener(listener);
  }

  @Override
  public ReplicableState<GroupState> getOobReplicableState() {
    modelLock.readLock().lock();
    try {
      // Taking the read lock makes the sequence number and the state a consistent pair, since
      // every writer holds the write lock while incrementing.
      return new ReplicableState<>(sequenceNumber, model.getState());
    } finally {
      modelLock.readLock().unlock();
    }
  }

  @Override
  public ReplicableState<GroupState> getOobReplicableState(ReplicableListener<GroupState, GroupStateUpdate> listener) {
    // The listener is added before the snapshot is taken, so an update between the two calls
    // reaches it. It can therefore receive an event whose number is not above the snapshot's, and
    // should ignore such events.
    addOobReplicableListener(listener);
    return getOobReplicableState();
  }

  @Override
  public GroupChangeOpChanges setState(GroupState state) {
    modelLock.writeLock().lock();
    try {
      // The superclass replaces the model and reports the added and removed groups and members.
      // The status manager below is brought to match that diff.
      GroupChangeOpChanges groupChangeOpChanges = super.setState(state);

      // Initialize the group status from the model.
      for (GroupIdentifier addedGroupId : groupChangeOpChanges.getAddedGroupIds()) {
        Group2 addedGroup = groupChangeOpChanges.getAddedGroup(addedGroupId);
        if (addedGroup != null) {
          groupStatusManager.addGroup(addedGroup);
        } else {
          // An ID without a Group2 object is skipped with a warning rather than failing the whole
          // state change.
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

      // Runs after the group adds and removes, so member changes apply to the final set of tracked
      // groups.
      groupStatusManager.updateGroupMembers(groupChangeOpChanges.getAddedMembersMap(), groupChangeOpChanges.getRemovedMembersMap(), groupChangeOpChanges.getDeletedDevices());

      // Worked order on restore from zero: the state event gets 1. If device statuses change any
      // group, setDeviceStatuses fires update 2. A non-empty status map below then fires update 3.
      ReplicableEvent<GroupState, GroupStateUpdate> event = ReplicableEvent.createStateEvent(++sequenceNumber,
          state);
      replicableListeners.getDispatchingProxy().replicableEvent(event);

      List<RouterMonitorModel> routers = monitorModel.getRouters();
      // Collects the current true status of every router, keyed by serial, so the newly loaded
      // groups start from live device statuses.
      Map<DeviceSerial, QosNodeStatus> deviceStatusMap = new LinkedHashMap<>();

      for (RouterMonitorModel router : routers) {
        deviceStatusMap.put(router.getSerial(), router.getTrueStatus());
      }

      setDeviceStatuses(deviceStatusMap);

      // The full map of all tracked groups, not just changed ones, so listeners get every group's
      // status after a full state replacement.
      Map<GroupIdentifier, QosNodeStatus> groupStatusMap = getGroupStatusMap();
      if (!groupStatusMap.isEmpty()) {
        List<GroupChangeOp> statusChangeOps = GroupChangeOpFactory.createGroupStatusChangeOps(groupStatusMap);
        GroupStateUpdate stateUpdate = new GroupStateUpdate("", statusChangeOps);

        // A failing dispatch is logged so the local group-status event below is still fired. The
        // sequence number has already been used either way.
        try {
          replicableListeners.getDispatchingProxy().replicableEvent(ReplicableEvent.createUpdateEvent(++sequenceNumber, stateUpdate));
        }
        catch (Exception e) {
          LOGGER.error("An exception occurred while attemping to update the groups states.", e);
        }

        fireGroupStatusChangedEvent(new GroupStatusChangedEvent(groupStatusMap));
      }

      return groupChangeOpChanges;
    } finally {
      modelLock.writeLock().unlock();
    }
  }

  @Override
  public GroupChangeOpChanges updateState(GroupStateUpdate updateState) throws InconsistentGroupChangeOperationsException {
    modelLock.writeLock().lock();
    try {
      // If the ops are inconsistent, the superclass throws before anything here runs, so nothing
      // is persisted or published.
      GroupChangeOpChanges groupChangeOpChanges = super.updateState(updateState);

      // Only queues the save. If the service is shut down this throws, and the finally block still
      // releases the lock.
      persist();

      Map<GroupIdentifier, QosNodeStatus> groupStatusMap = new LinkedHashMap<>();

      for (GroupIdentifier addedGroupId : groupChangeOpChanges.getAddedGroupIds()) {
        Group2 addedGroup = groupChangeOpChanges.getAddedGroup(addedGroupId);
        if (addedGroup != null) {
          QosNodeStatus groupStatus = groupStatusManager.addGroup(addedGroup);
          groupStatusMap.put(addedGroupId, groupStatus);
        } else {
          LOGGER.warn("Group2 object is missing for ID " + addedGroupId);
        }
      }

      // Same removal bookkeeping as setState, keeping the status manager's groups equal to the
      // model's.
      for (GroupIdentifier removedGroupId : groupChangeOpChanges.getRemovedGroupIds()) {
        Group2 removedGroup = groupChangeOpChanges.getRemovedGroup(removedGroupId);
        if (removedGroup != null) {
          groupStatusManager.removeGroup(removedGroup);
        } else {
          LOGGER.warn("Group2 object is missing for ID " + removedGroupId);
        }
      }

      Map<GroupIdentifier, QosNodeStatus> updatedGroupStatusMap = groupStatusManager.updateGroupMembers(groupChangeOpChanges.getAddedMembersMap(), groupChangeOpChanges.getRemovedMembersMap(), groupChangeOpChanges.getDeletedDevices());
      groupStatusMap.putAll(updatedGroupStatusMap);

      // The event carries the caller's update exactly as given, so replicas apply the same ops in
      // the same sequence.
      ReplicableEvent<GroupState, GroupStateUpdate> event = ReplicableEvent.createUpdateEvent(++sequenceNumber,
          updateState);
      replicableListeners.getDispatchingProxy().replicableEvent(event);

      return groupChangeOpChanges;
    } finally {
      modelLock.writeLock().unlock();
    }
  }

  @Override
  public GroupChangeRequestResult requestChanges(String username, List<GroupChangeOp> changes) {
    modelLock.writeLock().lock();
    try {
      // Only the ops the superclass accepted are forwarded. They are tagged with the requesting
      // username and go through updateState, which saves and publishes them.
      GroupChangeRequestResult result = super.requestChanges(username, changes);
      if (!result.getSuccessfulChanges().isEmpty()) {
        GroupStateUpdate updateState = new GroupStateUpdate(username, result.getSuccessfulChanges());
        try {
          updateState(updateState);
        } catch (Exception e) {
          // A failure in updateState is logged and the request result is still returned to the
          // caller.
          LOGGER.error("", e);
        }
        // Called only when at least one change succeeded.
        replicableListeners.syncListeners();
      }
      return result;
    } finally {
      modelLock.writeLock().unlock();
    }
  }


  @Override
  public QosNodeStatus getGroupStatus(GroupIdentifier groupId) {
    ValidationUtils.checkNull(groupId);

    return groupStatusManager.getGroupStatus(groupId);
  }

  @Override
  public ImmutableMap<GroupIdentifier, QosNodeStatus> getGroupStatusMap() {
    return groupStatusManager.getGroupStatusMap();
  }

  @Override
  public Color getGroupStatusColor(GroupIdentifier groupId) {

    // The status is mapped to a display color by GroupStatusHelper.
    QosNodeStatus groupStatus = getGroupStatus(groupId);

    return GroupStatusHelper.getStatusColor(groupStatus);
  }

  /**
   * Callers must hold the write lock, since this increments sequenceNumber. The only caller here,
   * the monitor listener, takes it. Local listeners are notified first, then replicas get one
   * update with a status op per group in the returned map.
   */
  private ImmutableMap<GroupIdentifier, QosNodeStatus> setDeviceStatus(DeviceSerial deviceSerial, QosNodeStatus status) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(status);

    ImmutableMap<GroupIdentifier, QosNodeStatus> groupStatusMap = groupStatusManager.setDeviceStatus(deviceSerial, status);

    if (!groupStatusMap.isEmpty()) {
      listeners.getDispatchingProxy().groupStatusChanged(new GroupStatusChangedEvent(groupStatusMap));

      List<GroupChangeOp> statusGroupChangeOps = new ArrayList<>();

      for (Map.Entry<GroupIdentifier, QosNodeStatus> entry : groupStatusMap.entrySet()) {
        GroupIdentifier groupId = entry.getKey();
        QosNodeStatus groupStatus = entry.getValue();

        statusGroupChangeOps.add(GroupChangeOpFactory.createStatusGroupChangeOp(groupId, groupStatus));
      }

      // Updates made by the system rather than a user carry an empty username.
      GroupStateUpdate groupStateUpdate = new GroupStateUpdate("", statusGroupChangeOps);

      // Create an update event
      replicableListeners.getDispatchingProxy().replicableEvent(ReplicableEvent.createUpdateEvent(++sequenceNumber, groupStateUpdate));
    }

    return groupStatusMap;
  }

  /**
   * Batch form of setDeviceStatus. Any number of device changes yields at most one local event and
   * one replicable update. The caller must hold the write lock.
   */
  private ImmutableMap<GroupIdentifier, QosNodeStatus> setDeviceStatuses(Map<DeviceSerial, QosNodeStatus> deviceStatusMap) {
    ValidationUtils.checkNull(deviceStatusMap);

    ImmutableMap<GroupIdentifier, QosNodeStatus> groupStatusMap = groupStatusManager.setDeviceStatuses(deviceStatusMap);

    if (!groupStatusMap.isEmpty()) {
      listeners.getDispatchingProxy().groupStatusChanged(new GroupStatusChangedEvent(groupStatusMap));

      List<GroupChangeOp> statusGroupChangeOps = new ArrayList<>();

      for (Map.Entry<GroupIdentifier, QosNodeStatus> entry : groupStatusMap.entrySet()) {
        GroupIdentifier groupId = entry.getKey();
        QosNodeStatus groupStatus = entry.getValue();

        statusGroupChangeOps.add(GroupChangeOpFactory.createStatusGroupChangeOp(groupId, groupStatus));
      }

      GroupStateUpdate groupStateUpdate = new GroupStateUpdate("", statusGroupChangeOps);

      // Create an update event
      replicableListeners.getDispatchingProxy().replicableEvent(ReplicableEvent.createUpdateEvent(++sequenceNumber, groupStateUpdate));
    }

    return groupStatusMap;
  }

  private void restore() {
    try {
      // The whole read-and-clean runs inside one store operation on the root node.
      serverPropNodeStore.perform(new PropNodeOp<Object>() {
        @Override
        public Object perform(PropNode root) throws Exception {
          Collection<Group2> groups = ConfigPropNodeUtils.getGroupConfig(root);
          List<Group2.Builder> groupBuilders = groups.stream().map(g -> Group2.Builder.toBuilder(g)).collect(Collectors.toList());

          // Example: with configured devices {A} and a stored group holding A and B, B is removed,
          // modified becomes true, and the group is restored with only A.
          Set<DeviceSerial> currentDeviceSerials = new HashSet<>(configManager.getDeviceSerials());
          boolean modified = false;
          for (Group2.Builder groupBuilder : groupBuilders) {
            List<DeviceSerial> membersToRemove = new ArrayList<>();
            for (DeviceSerial groupMember : groupBuilder.getMembers()) {
              if (!currentDeviceSerials.contains(groupMember)) {
                membersToRemove.add(groupMember);
                modified = true;
              }
            }
            if (!membersToRemove.isEmpty()) {
              groupBuilder.removeMembers(membersToRemove);
            }
          }
          if (modified) {
            // Queues a write so the store drops the stale members too. The task runs later on the
            // executor and saves whatever groups exist then.
            persist();
          }

          groups = groupBuilders.stream().map(Group2.Builder::build).collect(Collectors.toList());
          LOGGER.info("Restoring Groups: {}", createGroupsLogString(groups));

          // setState loads the cleaned groups, initialises their statuses and publishes the first
          // state event.
          setState(new GroupState(groups));
          return null;
        }
      });
    } catch (PropNodeStoreException e) {
      // A store failure is only logged, so construction still completes.
      LOGGER.error("Failed to restore the group settings.", e);
    }
  }

  private void persist() {
    // The acquire and release bracket only submission. The write itself runs later on the executor
    // thread.
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException("The node group service is closed");
    }
    try {
      Runnable runnable = makeWriteConfigTask();
      persistenceExecutor.execute(runnable);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  /**
   * On a store failure the task queues a fresh copy of itself on the same executor. Each failure
   * leads to another attempt with no delay.
   */
  private Runnable makeWriteConfigTask() {
    return new Runnable() {
      @Override
      public void run() {
        try {
          writeConfig();
        } catch (PropNodeStoreException e) {
          LOGGER.error("Failed to save the group settings. Re-attempting...", e);
          Runnable runnable = makeWriteConfigTask();
          persistenceExecutor.execute(runnable);
        }
      }
    };
  }

  private void writeConfig() throws PropNodeStoreException {
    serverPropNodeStore.perform(new PropNodeOp<Object>() {
      @Override
      public Object perform(PropNode root) throws Exception {
        // The group list is read when the task runs, not when it was queued.
        List<Group2> groups = getGroupList();

        ConfigPropNodeUtils.setGroupConfig(root, groups);
        LOGGER.info("Persisting Groups: {}", createGroupsLogString(groups));
        return null;
      }
    });
  }

  /**
   * Turns device removals from the config manager into delete-device ops applied through
   * updateState, which takes the write lock itself.
   */
  private class GroupsConfigManagerListener extends SdfConfigAdapter {

    public GroupsConfigManagerListener() {
    }

    @Override
    public void deviceConfigEvent(DeviceConfigEvent event) {
      if (event.getType() == DeviceConfigEvent.Type.DEVICE_REMOVED) {
        GroupStateUpdate groupStateUpdate = new GroupStateUpdate("", Collections.singletonList(GroupChangeOpFactory.createDeleteDeviceChangeOp(event.getSerial())));

        try {
          updateState(groupStateUpdate);
        } catch (Exception e) {
          // Errors are logged so none reach the config manager's callback.
          LOGGER.error("An exception occurred while attempting to delete a device from the groups.", e);
        }
      }
    }

    @Override
    public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
      // All removed serials go into a single update, so the batch causes one save and one
      // replicable event instead of one per device.
      if (event.getType() == DeviceConfigBulkEvent.Type.DEVICE_REMOVED) {
        List<GroupChangeOp> groupChanges = new ArrayList<>();
        for (DeviceSerial removedDevice : event.getSerials()) {
          groupChanges.add(GroupChangeOpFactory.createDeleteDeviceChangeOp(removedDevice));
        }
        GroupStateUpdate groupStateUpdate = new GroupStateUpdate("", groupChanges);

        try {
          updateState(groupStateUpdate);
        } catch (Exception e) {
          LOGGER.error("An exception occurred while attempting to delete a device from the groups.", e);
        }
      }
    }
  }

  /**
   * Status changes take the write lock, so they run one at a time and never alongside model
   * writes.
   */
  private class MonitorModelListener extends MonitorModelAdapter {

    public MonitorModelListener() {
    }

    @Override
    public void routerStatusChanged(RouterMonitorModel router, DeviceSerial serial) {
      // setDeviceStatus increments the guarded sequenceNumber, so the lock is required here and
      // not only for ordering.
      modelLock.writeLock().lock();
      try {
        setDeviceStatus(serial, router.getTrueStatus());
      } finally {
        modelLock.writeLock().unlock();
      }
    }
  }

  /**
   * Builds a one-line summary of name and member count per group. For example, "Core" with 3
   * members and "Edge" with 0 give "Core: 3 ;Edge: 0".
   */
  private static String createGroupsLogString(Collection<Group2> groups) {
    ValidationUtils.checkNull(groups);
    return groups.stream().map(group -> group.getName() + ": " + group.getMembers().size()).collect(Collectors.joining(" ;"));
  }
}
