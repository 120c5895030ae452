/*
 * Keeps the current groups in a GroupModel and guards it with one read/write lock: every query
 * takes the read lock and delegates to the model, while setState and updateState take the write
 * lock. setState replaces the whole state and derives the change list by comparing the old and new
 * states. updateState applies a batch of change operations to a builder seeded from the current
 * state, and writes to the model only once every operation has succeeded. Both notify registered
 * GroupServiceChangeListeners through an EventDispatcher, and group status events are forwarded to
 * the same listeners without touching the model.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class GroupServiceImpl implements GroupService {
    /*
     * GroupServiceImpl is responsible for the following:
     *   -Maintaining the service's state
     *   -Defining operations available to interact with or modify the state
     *   -Thread-safety
     *   -Firing change events
     *
     * The above responsibilities have been divided among the following classes:
     *   -GroupModel defines the model holding the groups and performs simple read/write
     *    operations on the model. It is not responsible for thread-safety or change events
     *   -GroupChangeOpsProcessor is responsible for validating, processing and applying
     *    sets of group change operations to the model. Like GroupModel, it is not responsible
     *    for thread-safety or change events.
     *   -GroupServiceChangeListener receives change events notifying clients that changes to
     *    the model have occurred. The actual listener implementation is provided by other
     *    classes. GroupServiceImpl fires the appropriate change events.
     *   -GroupService provides an interface for interfacing with the service (GroupServiceImpl).
     *    The implementation of this interface is responsible for synchronizing access to the model.
     */

    protected final ReadWriteLock modelLock = new ReentrantReadWriteLock();
    /**
     * Read or written only while modelLock is held: queries hold its read lock, while setState and
     * updateState hold its write lock.
     */
    @GuardedBy("modelLock") protected final GroupModel model;

    /**
     * Listener registration and dispatch go through this dispatcher and do not take modelLock.
     */
    protected final EventDispatcher<GroupServiceChangeListener> listeners;

    /**
     * Builds the dispatcher without an executor, leaving the delivery mode to
     * EventDispatcher.makeDispatcher's default.
     */
    public GroupServiceImpl() {
        model = new GroupModel();
        listeners = EventDispatcher.makeDispatcher(GroupServiceChangeListener.class);
    }

    /**
     * Same as the no-argument constructor, except that events are dispatched through the given
     * SerialExecutor, which must not be null.
     */
    public GroupServiceImpl(SerialExecutor eventDispatchExecutor) {
        checkNull(eventDispatchExecutor);
        model = new GroupModel();
        listeners = EventDispatcher.makeDispatcher(GroupServiceChangeListener.class, eventDispatchExecutor);
    }

    @Override
    public GroupState getState() {
        // The read lock lets any number of queries run together while excluding the two writers;
        // the finally block releases it even if the model throws.
        modelLock.readLock().lock();
        try {
            // The state is built while the lock is held, so it reflects one consistent moment even
            // if an update follows right after.
            return new GroupState(model.getGroupList());
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public GroupChangeOpChanges setState(GroupState state) {
        checkNull(state);
        modelLock.writeLock().lock();
        try {
            // Generate the update
            GroupState oldState = model.getState();
            // The old state must be read before this line, or the diff would compare the new state
            // with itself.
            model.setState(state);
            // The event sent next carries an empty username and goes out even when the diff holds
            // no changes, unlike updateState, which fires only when at least one change succeeded.
            GroupChangeOpChanges groupChangeOpChanges
                    = GroupChangeOpFactory.generateGroupChangeOps(oldState, state);
            // Notify the listener that there have been updates
            listeners.getDispatchingProxy().groupSettingsChanged(
                    new GroupsChangedEvent("", groupChangeOpChanges));
            return groupChangeOpChanges;
        } finally {
            modelLock.writeLock().unlock();
        }
    }

    /**
     * Applies the batch's operations in order, then writes the accumulated result to the model and
     * returns it. If any operation fails, InconsistentGroupChangeOperationsException is thrown
     * before the model is touched, so the model keeps its previous groups and last user. An
     * unknown operation type throws UnsupportedOperationException at the same point.
     */
    @Override
    public GroupChangeOpChanges updateState(GroupStateUpdate updateState)
            throws InconsistentGroupChangeOperationsException {
        checkNull(updateState);
        modelLock.writeLock().lock();
        try {
            // The builder starts from the current model state and is handed to every apply call,
            // so changes accumulate here rather than in the model until the batch is complete.
            GroupChangeOpChanges.Builder groupChangeOpChangesBuilder
                    = new GroupChangeOpChanges.Builder(model.getState());
            GroupChangeOpResult result;
            // Collapsed state changes are collected here and applied after all other change operations
            List<CollapsedStateGroupChangeOp> collapsedStateGroupChangeOps = new ArrayList<>();
            // Apply each change operation to the new state
            for (GroupChangeOp groupChangeOp : updateState.getUpdates()) {
                // Each case casts to the class matching the reported type, so getType must agree
                // with the object's actual class, or the cast throws ClassCastException.
                switch (groupChangeOp.getType()) {
                    case ADD_GROUP: {
                        AddGroupChangeOp addGroupChangeOp = (AddGroupChangeOp) groupChangeOp;
                        result = GroupChangeOpsProcessor.apply(addGroupChangeOp, groupChangeOpChangesBuilder);
                    } break;
                    case REMOVE_GROUP: {
                        RemoveGroupChangeOp removeGroupChangeOp = (RemoveGroupChangeOp) groupChangeOp;
                        result = GroupChangeOpsProcessor.apply(removeGroupChangeOp, groupChangeOpChangesBuilder);
                    } break;
                    case RENAME: {
                        RenameGroupChangeOp renameGroupChangeOp = (RenameGroupChangeOp) groupChangeOp;
                        result = GroupChangeOpsProcessor.apply(renameGroupChangeOp, groupChangeOpChangesBuilder);
                    } break;
                    case CHANGE_DESCRIPTION: {
                        DescriptionGroupChangeOp descriptionGroupChangeOp = (DescriptionGroupChangeOp) groupChangeOp;
                        result = GroupChangeOpsProcessor.apply(descriptionGroupChangeOp, groupChangeOpChangesBuilder);
                    } break;
                    // Collapsed-state operations are only queued here and reported as successful
                    // at once. They run after the loop, against the groups as they stand after
                    // every other operation, including groups added later in the same batch.
                    case CHANGE_COLLAPSED_STATE: {
                        CollapsedStateGroupChangeOp collapsedStateGroupChangeOp = (CollapsedStateGroupChangeOp) groupChangeOp;
                        collapsedStateGroupChangeOps.add(collapsedStateGroupChangeOp);
                        result = GroupChangeOpResult.newSuccessfulResult(collapsedStateGroupChangeOp);
                    } break;
                    case ADD_MEMBER: {
                        AddMemberGroupChangeOp addMemberGroupChangeOp = (AddMemberGroupChangeOp) groupChangeOp;
                        result = GroupChangeOpsProcessor.apply(addMemberGroupChangeOp, groupChangeOpChangesBuilder);
                    } break;
                    case REMOVE_MEMBER: {
                        RemoveMemberGroupChangeOp removeMemberGroupChangeOp = (RemoveMemberGroupChangeOp) groupChangeOp;
                        result = GroupChangeOpsProcessor.apply(removeMemberGroupChangeOp, groupChangeOpChangesBuilder);
                    } break;
                    case REASSIGN_MEMBER: {
                        ReassignMemberGroupChangeOp reassignMemberGroupChangeOp = (ReassignMemberGroupChangeOp) groupChangeOp;
                        result = GroupChangeOpsProcessor.apply(reassignMemberGroupChangeOp, groupChangeOpChangesBuilder);
                    } break;
                    case DELETE_DEVICE: {
                        DeleteDeviceGroupChangeOp deleteDeviceGroupChangeOp = (DeleteDeviceGroupChangeOp) groupChangeOp;
                        result = GroupChangeOpsProcessor.apply(deleteDeviceGroupChangeOp, groupChangeOpChangesBuilder);
                    } break;
                    // The finally block still releases the write lock when this throws.
                    default: {
                        throw new UnsupportedOperationException("Group change operation of type "
                                + groupChangeOp.getType() + " is not currently supported.");
                    }
                }
                // The first failure stops the batch. Its message is built from the changes
                // accumulated up to that point, and no config manager is supplied.
                if (result.isFailure()) {
                    throw new InconsistentGroupChangeOperationsException(
                            result.getGroupChangeOp().getType(), getFailureCauseString(result,
                                    groupChangeOpChangesBuilder.build(), null));
                }
            }
            // Apply collapsed-state changes last
            for (CollapsedStateGroupChangeOp collapsedStateGroupChangeOp : collapsedStateGroupChangeOps) {
                // Queued operations run in the order they appeared in the batch, after all other
                // operations.
                GroupChangeOpsProcessor.apply(collapsedStateGroupChangeOp, groupChangeOpChangesBuilder);
            }
            // Build the state update from our changes
            GroupChangeOpChanges groupChangeOpChanges = groupChangeOpChangesBuilder.build();
            // Update the state
            model.addOrUpdateGroups(groupChangeOpChanges.getAddedAndUpdatedGroupsMap().values());
            // This is the first write to the model in updateState, so an exception anywhere in the
            // loops above leaves it unchanged.
            model.removeGroups(groupChangeOpChanges.getRemovedGroupIds());
            // The username is recorded whenever the batch gets this far; only the event below
            // depends on whether any change succeeded.
            model.setLastUserRequestingChange(updateState.getUsername());
            // Notify listeners that the state changed
            if (!groupChangeOpChanges.getSuccessfulChanges().isEmpty()) {
                // A batch that produced no successful changes notifies no one.
                listeners.getDispatchingProxy().groupSettingsChanged(
                        new GroupsChangedEvent(updateState.getUsername(), groupChangeOpChanges));
            }
            return groupChangeOpChanges;
        } finally {
            modelLock.writeLock().unlock();
        }
    }

    /**
     * Registration does not take modelLock, so it is not blocked by a model update in progress.
     */
    @Override
    public void addListener(GroupServiceChangeListener listener) {
        checkNull(listener);
        listeners.addListener(listener);
    }

    @Override
    public void removeListener(GroupServiceChangeListener listener) {
        checkNull(listener);
        listeners.removeListener(listener);
    }

    /**
     * Forwards a caller-built status event to listeners without reading or locking the model.
     */
    @Override
    public void fireGroupStatusChangedEvent(GroupStatusChangedEvent event) {
        checkNull(event);
        listeners.getDispatchingProxy().groupStatusChanged(event);
    }

    /**
     * Builds the message from the failed operation, its failure cause and the changes gathered so
     * far; the config manager argument may be null, as it is when called from updateState.
     */
    private String getFailureCauseString(GroupChangeOpResult groupChangeOpResult,
                                         GroupChangeOpChanges groupOpChanges, SdfConfigManager configManager) {
        return GroupChangeOpFailureStrings.getGroupChangeOpFailureString(
                groupChangeOpResult.getGroupChangeOp(), groupChangeOpResult.getFailureCause(),
                groupOpChanges, configManager);
    }

    @Override
    public boolean hasGroups() {
        modelLock.readLock().lock();
        try {
            return model.hasGroups();
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public List<GroupIdentifier> getGroupIdList() {
        modelLock.readLock().lock();
        try {
            return model.getGroupIdList();
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public List<Group2> getGroupList() {
        modelLock.readLock().lock();
        try {
            return model.getGroupList();
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public boolean hasGroup(GroupIdentifier id) {
        modelLock.readLock().lock();
        try {
            return model.hasGroup(id);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public Group2 getGroup(GroupIdentifier id) {
        modelLock.readLock().lock();
        try {
            return model.getGroup(id);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public boolean hasGroupWithName(String name) {
        modelLock.readLock().lock();
        try {
            return model.hasGroupWithName(name);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public Group2 getGroup(String groupName) {
        modelLock.readLock().lock();
        try {
            return model.getGroup(groupName);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public boolean isCollapsed(GroupIdentifier groupId) {
        modelLock.readLock().lock();
        try {
            return model.isCollapsed(groupId);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public boolean isGroupCollapsedStatePersistent(GroupIdentifier groupId) {
        modelLock.readLock().lock();
        try {
            return model.isGroupCollapsedStatePersistent(groupId);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    /**
     * Returns null when no group has this id. The name is read under the same lock as the lookup,
     * so it belongs to the group that was found.
     */
    @Override
    public String getGroupName(GroupIdentifier groupId) {
        modelLock.readLock().lock();
        try {
            Group2 group = model.getGroup(groupId);
            if (group == null) {
                return null;
            }
            return group.getName();
        } finally {
            modelLock.readLock().unlock();
        }
    }

    /**
     * Follows the same null rule as getGroupName, but returns the description.
     */
    @Override
    public String getGroupDescription(GroupIdentifier groupId) {
        modelLock.readLock().lock();
        try {
            Group2 group = model.getGroup(groupId);
            if (group == null) {
                return null;
            }
            return group.getDescription();
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public Set<DeviceSerial> getGroupDeviceSerials(GroupIdentifier groupId) {
        modelLock.readLock().lock();
        try {
            return model.getGroupMembers(groupId);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    /**
     * Answers through the model's hasGroup overload that takes a DeviceSerial.
     */
    @Override
    public boolean hasGroupWithMember(DeviceSerial serial) {
        modelLock.readLock().lock();
        try {
            return model.hasGroup(serial);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public boolean hasCollapsedGroupWithMember(DeviceSerial deviceSerial) {
        modelLock.readLock().lock();
        try {
            return model.hasCollapsedGroupWithMember(deviceSerial);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public GroupIdentifier getGroupIdWithMember(DeviceSerial deviceSerial) {
        modelLock.readLock().lock();
        try {
            return model.getGroupId(deviceSerial);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public Group2 getGroupWithMember(DeviceSerial deviceSerial) {
        modelLock.readLock().lock();
        try {
            return model.getGroup(deviceSerial);
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public boolean hasCollapsedGroups() {
        modelLock.readLock().lock();
        try {
            return model.hasCollapsedGroups();
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public List<GroupIdentifier> getCollapsedGroupIds() {
        modelLock.readLock().lock();
        try {
            return model.getCollapsedGroupIds();
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public List<Group2> getCollapsedGroups() {
        modelLock.readLock().lock();
        try {
            return model.getCollapsedGroups();
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public List<GroupIdentifier> getPersistentCollapsedStateGroupIds() {
        modelLock.readLock().lock();
        try {
            return model.getPersistentCollapsedStateGroupIds();
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public boolean hasExpandedGroups() {
        modelLock.readLock().lock();
        try {
            return model.hasExpandedGroups();
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public List<GroupIdentifier> getExpandedGroupIds() {
        modelLock.readLock().lock();
        try {
            return model.getExpandedGroupIds();
        } finally {
            modelLock.readLock().unlock();
        }
    }

    /**
     * Like every other query here, the list is returned after the read lock is released, so it
     * does not reflect updates made after this call.
     */
    @Override
    public List<Group2> getExpandedGroups() {
        modelLock.readLock().lock();
        try {
            return model.getExpandedGroups();
        } finally {
            modelLock.readLock().unlock();
        }
    }
}
