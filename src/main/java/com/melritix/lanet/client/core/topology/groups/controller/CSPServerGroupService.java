/*
 * Client-side group service that forwards group queries, state changes and change requests to a
 * remote OobReplicableGroupService and returns its answers unchanged. Out-of-band replicable
 * listeners are bridged through client streams: each listener gets a local stream in the
 * ClientStreamListenerList, and only the stream's token is sent to the remote service. Adding a
 * listener creates the local stream first and drops it if the remote call fails. Removing one
 * calls the remote service first and drops the local stream only when that call returns normally.
 * The plain listener and event-firing methods throw UnsupportedOperationException.
 */
package com.melritix.lanet.client.core.topology.groups.controller;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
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
import com.melritix.lanet.server.core.topology.OobReplicableGroupService;

import java.util.List;
import java.util.Set;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPServerGroupService implements OobReplicableGroupService {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Every query and state method delegates to this service; the listener methods pass it stream
   * tokens instead of listener objects.
   */
  private final OobReplicableGroupService remoteGroupService;
  /**
   * Shared by the add, remove and stateful get methods, which keep it in step with the server
   * through the stream tokens.
   */
  private final ClientStreamListenerList<ReplicableListener> oobReplicableListenerList;

  public CSPServerGroupService(OobReplicableGroupService remoteGroupService, ClientStreamReceiver receiver, CamelContext context) {
    ValidationUtils.checkNull(remoteGroupService);
    ValidationUtils.checkNull(receiver);
    ValidationUtils.checkNull(context);
    this.remoteGroupService = remoteGroupService;
    // The list is bound to the given receiver and Camel context and typed to ReplicableListener;
    // the service keeps no other reference to the receiver or the context.
    oobReplicableListenerList = new ClientStreamListenerList<>(receiver, context, ReplicableListener.class);
  }


  /**
   * Forwarded with the same user name and change list; the remote service's result, or any runtime
   * exception it throws, reaches the caller unchanged.
   */
  @Override
  public GroupChangeRequestResult requestChanges(String username, List<GroupChangeOp> changes) {
    return remoteGroupService.requestChanges(username, changes);
  }

  @Override
  public GroupState getState() {
    return remoteGroupService.getState();
  }

  /**
   * The state is sent to the remote service and its GroupChangeOpChanges is returned as is;
   * nothing is cached here, so the next getState asks the remote service again.
   */
  @Override
  public GroupChangeOpChanges setState(GroupState groupState) {
    return remoteGroupService.setState(groupState);
  }

  @Override
  public GroupChangeOpChanges updateState(GroupStateUpdate groupStateUpdate) throws InconsistentGroupChangeOperationsException {
    return remoteGroupService.updateState(groupStateUpdate);
  }

  /**
   * Plain change listeners have no stream bridge, so registering one fails at once; only the
   * out-of-band listener methods below are bridged.
   */
  @Override
  public void addListener(GroupServiceChangeListener listener) {
    throw new UnsupportedOperationException("addListener() not supported");
  }

  @Override
  public void removeListener(GroupServiceChangeListener listener) {
    throw new UnsupportedOperationException("removeListener() not supported");
  }

  @Override
  public void fireGroupStatusChangedEvent(GroupStatusChangedEvent event) {
    throw new UnsupportedOperationException("fireGroupStatusChangedEvent() not supported");
  }

  /**
   * This method and each query below pass their arguments to the remote service and return its
   * answer unchanged, with no local caching.
   */
  @Override
  public boolean hasGroups() {
    return remoteGroupService.hasGroups();
  }

  @Override
  public List<GroupIdentifier> getGroupIdList() {
    return remoteGroupService.getGroupIdList();
  }

  @Override
  public List<Group2> getGroupList() {
    return remoteGroupService.getGroupList();
  }

  @Override
  public boolean hasGroup(GroupIdentifier id) {
    return remoteGroupService.hasGroup(id);
  }

  @Override
  public Group2 getGroup(GroupIdentifier id) {
    return remoteGroupService.getGroup(id);
  }

  @Override
  public boolean hasGroupWithName(String name) {
    return remoteGroupService.hasGroupWithName(name);
  }

  @Override
  public Group2 getGroup(String groupName) {
    return remoteGroupService.getGroup(groupName);
  }

  @Override
  public boolean isCollapsed(GroupIdentifier groupId) {
    return remoteGroupService.isCollapsed(groupId);
  }

  @Override
  public boolean isGroupCollapsedStatePersistent(GroupIdentifier groupId) {
    return remoteGroupService.isGroupCollapsedStatePersistent(groupId);
  }

  @Override
  public String getGroupName(GroupIdentifier groupId) {
    return remoteGroupService.getGroupName(groupId);
  }

  @Override
  public String getGroupDescription(GroupIdentifier groupId) {
    return remoteGroupService.getGroupDescription(groupId);
  }

  @Override
  public Set<DeviceSerial> getGroupDeviceSerials(GroupIdentifier groupId) {
    return remoteGroupService.getGroupDeviceSerials(groupId);
  }

  @Override
  public boolean hasGroupWithMember(DeviceSerial deviceSerial) {
    return remoteGroupService.hasGroupWithMember(deviceSerial);
  }

  @Override
  public boolean hasCollapsedGroupWithMember(DeviceSerial deviceSerial) {
    return remoteGroupService.hasCollapsedGroupWithMember(deviceSerial);
  }

  @Override
  public GroupIdentifier getGroupIdWithMember(DeviceSerial deviceSerial) {
    return remoteGroupService.getGroupIdWithMember(deviceSerial);
  }

  @Override
  public Group2 getGroupWithMember(DeviceSerial deviceSerial) {
    return remoteGroupService.getGroupWithMember(deviceSerial);
  }

  @Override
  public boolean hasCollapsedGroups() {
    return remoteGroupService.hasCollapsedGroups();
  }

  @Override
  public List<GroupIdentifier> getCollapsedGroupIds() {
    return remoteGroupService.getCollapsedGroupIds();
  }

  @Override
  public List<Group2> getCollapsedGroups() {
    return remoteGroupService.getCollapsedGroups();
  }

  @Override
  public List<GroupIdentifier> getPersistentCollapsedStateGroupIds() {
    return remoteGroupService.getPersistentCollapsedStateGroupIds();
  }

  @Override
  public boolean hasExpandedGroups() {
    return remoteGroupService.hasExpandedGroups();
  }

  @Override
  public List<GroupIdentifier> getExpandedGroupIds() {
    return remoteGroupService.getExpandedGroupIds();
  }

  @Override
  public List<Group2> getExpandedGroups() {
    return remoteGroupService.getExpandedGroups();
  }

  /**
   * Example: the first call for listener L makes a stream and sends its token. A second call for L
   * gets a null stream and returns silently, while getOobReplicableState(listener) throws in that
   * case.
   */
  @Override
  public void addOobReplicableListener(ReplicableListener<GroupState, GroupStateUpdate> listener) {
    //A null stream means a stream already exists for this listener.
    final ClientStreamListenerList.ListenerStream<ReplicableListener<GroupState, GroupStateUpdate>> stream = oobReplicableListenerList.createListenerStream(listener);

    if (stream != null) {
      // A failure is rethrown so the caller can tell that registration failed. The local stream
      // is dropped first.
      try {
        //Calling de facto server proxy method
        remoteGroupService.addOobReplicableListener(stream.getStreamToken());
      } catch (Exception e) {
        //If we have an exception then we need to remove the stream, otherwise we will produce a leak
        stream.remove();
        // After this cleanup the listener has no local stream, so a later call can create one
        // instead of being taken for a duplicate.
        throw e;
      }
    }
  }

  @Override
  public void removeOobReplicableListener(ReplicableListener<GroupState, GroupStateUpdate> listener) {
    // If the lookup returns null, nothing is sent to the remote service and nothing is removed.
    final ClientStreamListenerList.ListenerStream<ReplicableListener<GroupState, GroupStateUpdate>> stream = oobReplicableListenerList.getListenerStream(listener);
    if (stream != null) {
      //The local stream is removed only if the server removed the listener successfully
      boolean removed = false;
      // Unlike the add methods, this method does not rethrow a failure: it logs it, keeps the
      // stream in the list and returns normally to the caller.
      try {
        // Only the token identifies the listener to the remote service, so the remote call must
        // happen while the local stream still exists.
        remoteGroupService.removeOobReplicableListener(stream.getStreamToken());
        //sign we have method passed without exceptions
        removed = true;
      } catch (Exception e) {
        //we need to have an exception in the log
        LOGGER.warn("failed to remove client stream", e);
      }
      //If we have no exception then we can remove the stream.
      if (removed) {
        stream.remove();
      }
    }
  }

  /**
   * Asks for the state without a listener, so no client stream is created and the local list does
   * not change.
   */
  @Override
  public ReplicableState<GroupState> getOobReplicableState() {
    return remoteGroupService.getOobReplicableState();
  }

  /**
   * Creates the listener's stream and fetches the state with its token in one remote call; after a
   * normal return the stream stays registered.
   */
  @Override
  public ReplicableState<GroupState> getOobReplicableState(ReplicableListener<GroupState, GroupStateUpdate> listener) {
    //A null stream means a stream already exists for this listener.
    final ClientStreamListenerList.ListenerStream<ReplicableListener<GroupState, GroupStateUpdate>> stream = oobReplicableListenerList.createListenerStream(listener);

    if (stream != null) {
      try {
        //Call de facto server proxy method.
        return remoteGroupService.getOobReplicableState(stream.getStreamToken());
      } catch (RuntimeException re) {
        //we need to remove the client stream.
        stream.remove();
        // The same exception object is rethrown after the stream is dropped, so the caller sees
        // the remote failure itself.
        throw re;
      }
    } else {
      // Reached when createListenerStream returned null; no remote call is made and the existing
      // stream is left untouched.
      throw new IllegalStateException("can't add the same listener twice");
    }
  }
}
