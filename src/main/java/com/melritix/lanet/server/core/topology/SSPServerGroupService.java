/*
 * Wraps a ServerGroupService and passes nearly every group query and change straight through to
 * it. Out-of-band replication is the exception. A single nested listener is registered on the
 * wrapped service at construction and relays events to a list of client stream recipients. It
 * sends full state events unchanged and sends update events with CHANGE_STATUS and DELETE_DEVICE
 * ops removed. A caller who adds an out-of-band listener is not registered on the wrapped service.
 * Instead, a client stream id built from the current Shiro session is added to that recipient
 * list.
 */
package com.melritix.lanet.server.core.topology;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpChanges;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeRequestResult;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupState;
import com.melritix.lanet.commons.core.topology.groups.GroupStateUpdate;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.InconsistentGroupChangeOperationsException;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.SecurityUtils;

public class SSPServerGroupService implements OobReplicableGroupService {
    private static final Logger LOGGER = LogManager.getLogger();
    private final ServerGroupService groupService;
    /**
     * This one listener serves every client stream recipient, and nothing in this class removes it
     * from groupService again.
     */
    private final FilteringReplicableListener masterReplicatedOobListener;


    public SSPServerGroupService(ServerGroupService groupService, ClientStreamSender sender) {
        ValidationUtils.checkNull(groupService);
        ValidationUtils.checkNull(sender);
        this.groupService = groupService;
        this.masterReplicatedOobListener = new FilteringReplicableListener(sender);
        this.groupService.addOobReplicableListener(masterReplicatedOobListener);
    }

    /**
     * Builds the stream id from the current Shiro subject's session id, which must be a String,
     * and from the argument's size. The argument must therefore be a Collection, or the cast
     * throws ClassCastException.
     */
    private static ClientStreamId getClientStreamId(Object collection) {
        String sessionId = (String) SecurityUtils.getSubject().getSession().getId();
        int streamId = ((Collection<?>) collection).size();
        return new ClientStreamId(sessionId, streamId);
    }


    @Override
    public GroupChangeRequestResult requestChanges(String username, List<GroupChangeOp> changes) {
        // The username argument is not used. The name comes from the current session and may be
        // null, so a caller cannot request changes under another name.
        String actualUsername = CurrentSession.getUsernameOrNull();
        return groupService.requestChanges(actualUsername, changes);
    }

    /**
     * From here to getExpandedGroups, each call goes straight to the wrapped service with no
     * checks or changes.
     */
    @Override
    public GroupState getState() {
        return groupService.getState();
    }

    @Override
    public GroupChangeOpChanges setState(GroupState state) {
        return groupService.setState(state);
    }

    @Override
    public GroupChangeOpChanges updateState(GroupStateUpdate updateState) throws InconsistentGroupChangeOperationsException {
        return groupService.updateState(updateState);
    }

    @Override
    public void addListener(GroupServiceChangeListener listener) {
        // The null check here makes a null listener fail before it reaches the wrapped service.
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
    public void addOobReplicableListener(ReplicableListener<GroupState, GroupStateUpdate> listener) {
        ValidationUtils.checkNull(listener);
        // The listener object is never called. Only a client stream id derived from it and the
        // current session is added, so events are relayed to that session's client stream.
        masterReplicatedOobListener.addStreamListener(listener);
    }

    @Override
    public void removeOobReplicableListener(ReplicableListener<GroupState, GroupStateUpdate> listener) {
        ValidationUtils.checkNull(listener);
        // Removal computes the id again, so it matches only when it is called from the same
        // session with an argument of the same size as when it was added.
        masterReplicatedOobListener.removeStreamListener(listener);
    }

    @Override
    public ReplicableState<GroupState> getOobReplicableState() {
        // This overload only reads the wrapped service's state and registers nothing.
        return groupService.getOobReplicableState();
    }

    @Override
    public ReplicableState<GroupState> getOobReplicableState(ReplicableListener<GroupState, GroupStateUpdate> listener) {
        // The recipient is added before the state is read, so an update fired between the two
        // calls is sent to it rather than missed.
        addOobReplicableListener(listener);
        return groupService.getOobReplicableState();
    }

    /**
     * The single listener attached to the wrapped service. It relays each event to every recipient
     * in its list rather than to ReplicableListener objects held in memory.
     */
    private static class FilteringReplicableListener implements ReplicableListener<GroupState, GroupStateUpdate> {

        private final ClientStreamSender.RecipientList replicatedOobListeners;

        public FilteringReplicableListener(ClientStreamSender sender) {
            ValidationUtils.checkNull(sender);
            this.replicatedOobListeners = sender.createRecipientList();
        }

        public void addStreamListener(ReplicableListener<GroupState, GroupStateUpdate> listener) {
            replicatedOobListeners.addRecipient(SSPServerGroupService.getClientStreamId(listener));
        }

        public void removeStreamListener(ReplicableListener<GroupState, GroupStateUpdate> listener) {
            replicatedOobListeners.removeRecipient(SSPServerGroupService.getClientStreamId(listener));
        }

        @Override
        public void replicableEvent(ReplicableEvent<GroupState, GroupStateUpdate> events) {
            // Full state events are relayed exactly as received. Only incremental updates are
            // filtered.
            if (!events.isState()) {
                GroupStateUpdate filteredStateUpdate = createFilteredStateUpdate(events.getUpdate());
                // For example, an update holding one CHANGE_STATUS op and one DELETE_DEVICE op
                // filters to an empty list, and nothing is sent. The next relayed update keeps its
                // own sequence number, so recipients can see a gap.
                if (!filteredStateUpdate.isEmpty()) {
                    // The filtered update reuses the original event's sequence number, so
                    // recipients still see the wrapped service's numbering.
                    replicatedOobListeners.getBeanInvocationSender(ReplicableListener.class).replicableEvent(ReplicableEvent.createUpdateEvent(events.getSequenceNumber(), filteredStateUpdate));
                }
            } else {
                replicatedOobListeners.getBeanInvocationSender(ReplicableListener.class).replicableEvent(events);
            }
        }

        private GroupStateUpdate createFilteredStateUpdate(GroupStateUpdate stateUpdate) {
            // Collecting a parallel stream over a List still keeps the remaining ops in their
            // original order.
            List<GroupChangeOp> groupChangeOps = stateUpdate.getUpdates().parallelStream()
                    .filter(t -> t.getType() != GroupChangeOp.Type.CHANGE_STATUS)
                    .filter(t -> t.getType() != GroupChangeOp.Type.DELETE_DEVICE)
                    .collect(Collectors.toList());
            // A new update is built even when no op was removed, carrying the original username.
            return new GroupStateUpdate(stateUpdate.getUsername(), groupChangeOps);
        }
    }
}
