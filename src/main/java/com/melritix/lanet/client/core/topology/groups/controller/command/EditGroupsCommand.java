package com.melritix.lanet.client.core.topology.groups.controller.command;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.GroupModel2;
import com.melritix.lanet.client.core.topology.groups.controller.GroupController;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.EditGroupsResult;
import com.melritix.lanet.client.core.topology.groups.controller.request.EditGroupsRequest;
import com.melritix.lanet.client.core.topology.groups.controller.request.GroupRequest;
import com.melritix.lanet.client.core.topology.groups.model.event.EditGroupsEvent;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupEditSettings2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.Command;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Encapsulates placing one or more devices into groups, removing one or more devices from
 * groups, deleting one or more groups, and editing group names.
 */
public class EditGroupsCommand extends GroupCommandImpl<CommandResult> {

   private static final Logger LOGGER = LogManager.getLogger();
   private static final boolean SHOW_DEBUG_LOGGING = false;
   private static volatile StringBuilder logMessageBuffer = new StringBuilder();
   private static final DateFormat dateFormat = null;

   private static final ScheduledExecutorService loggerExecutor = null;

   private final GroupCommandFactory commandFactory;

   /**
    * Construct an edit groups command object for processing an edit groups request.
    *
    * @param groupController the group controller.
    * @param model the group model.
    * @param request the edit groups request.
    * @param commandFactory the group command factory.
    *
    * @throws NullPointerException if any of the arguments are null.
    */
   public EditGroupsCommand(GroupController groupController, GroupModel2 model, GroupRequest request, GroupCommandFactory commandFactory) {
      super(groupController, model, request);

      // Only the factory is checked here, since the superclass checks the other three arguments;
      // it is needed later to build the persist command.
      ValidationUtils.checkNull(commandFactory);

      this.commandFactory = commandFactory;
   }

   /**
    * Returns the current date/time.
    *
    * @return the current date/time.
    */
   private String getCurrentDateString() {
      return dateFormat.format(new Date());
   }

   private void logMessage(Supplier<String> message) {
   }

   /**
    * Retrieves the set of added members for a group, or creates a new one and adds it to the
    * added member map.
    *
    * @param groupId the group ID.
    * @param addedMembersMap the map containing all added members.
    *
    * @return the set of device serials indicating added group members.
    *
    * @throws NullPointerException if addedMembersMap is null.
    */
   private Set<DeviceSerial> getAddedMembersSet(GroupIdentifier groupId, Map<GroupIdentifier, Set<DeviceSerial>> addedMembersMap) {
      // The returned set stays in the map, so callers add to it directly. LinkedHashSet keeps
      // serials in the order they were recorded.
      Set<DeviceSerial> addedMembersSet = addedMembersMap.get(groupId);

      if( addedMembersSet == null ) {
         addedMembersSet = new LinkedHashSet<>();
         addedMembersMap.put(groupId, addedMembersSet);
      }

      return addedMembersSet;
   }

   /**
    * Retrieves the set of removed members for a group, or creates a new one and adds it to the
    * removed member map.
    *
    * @param groupId the group ID.
    * @param removedMembersMap the map containing all removed members.
    *
    * @return the set of device serials indicating removed members.
    *
    * @throws NullPointerException if removedMembersMap is null.
    */
   private Set<DeviceSerial> getRemovedMembersSet(GroupIdentifier groupId, Map<GroupIdentifier, Set<DeviceSerial>> removedMembersMap) {
      Set<DeviceSerial> removedMembersSet = removedMembersMap.get(groupId);

      if( removedMembersSet == null ) {
         removedMembersSet = new LinkedHashSet<>();
         removedMembersMap.put(groupId, removedMembersSet);
      }

      return removedMembersSet;
   }

   /**
    * Due to the fact that a device serial can be a member of only one group then when that device
    * serial is being added to another group this method will check the original group and remove
    * the device serial if so.  If a device serial is removed from an original group, then it will
    * be added to the removed member map for that original group and added to the updated group
    * set, original group map and the updated group builder map.
    *
    * @param idOfGroupWithAddedMembers the group ID of the group that the device is getting added
    *    to.
    * @param addedGroupMembers the collection of group members being added to that group.
    * @param removedMembersMap the map containing all removed members.
    * @param updatedGroupIds the collection of group IDs that were updated.
    * @param originalGroupsMap the map containing the model group data before it was modified.
    * @param updatedGroupsMap the map containing the updated model group data.
    *
    * @throws NullPointerException if idOfGroupWithAddedMembers, addedGroupMembers,
    *    removedMembersMap, updatedGroupIds, originalGroupsMap, or updatedGroupsMap is null.
    */
   private void checkForRemovedMembersFromOtherGroups(GroupIdentifier idOfGroupWithAddedMembers,
         Collection<DeviceSerial> addedGroupMembers,
         Map<GroupIdentifier, Set<DeviceSerial>> removedMembersMap, Set<GroupIdentifier> updatedGroupIds,
         Map<GroupIdentifier, Group2> originalGroupsMap, Map<GroupIdentifier, Group2.Builder> updatedGroupsMap) {

      GroupModel2 model = getModel();

      // Each device may belong to only one group, so moving it here means taking it out of
      // whatever group the model currently has it in.
      for( DeviceSerial addedGroupMember : addedGroupMembers ) {
         // Check if device serial being added to this group is actually a member of another
         // group as each device serial is allowed to belong to only one group.
         if( !model.hasGroup(addedGroupMember) ) {
            continue;
         }

         // hasGroup was checked just above, so this lookup finds a group.
         Group2 containingGroup = model.getGroup(addedGroupMember);
         GroupIdentifier containingGroupId = containingGroup.getId();

         // A device already in the target group is not being moved and needs no removal.
         if( idOfGroupWithAddedMembers.equals(containingGroupId) ) {
            continue;
         }

         Set<DeviceSerial> removedMembersSet = getRemovedMembersSet(containingGroupId, removedMembersMap);
         removedMembersSet.add(addedGroupMember);

         // Keep only the first snapshot, so the map holds the group as it was before this request
         // and not a copy that an earlier step in this request already changed.
         if( !originalGroupsMap.containsKey(containingGroupId) ) {
            originalGroupsMap.put(containingGroupId, containingGroup);
         }

         // Add the device serial to be removed from the group to the builder map.
         Group2.Builder updatedGroup = updatedGroupsMap.get(containingGroupId);

         // Reuse the builder from an earlier step so that several devices leaving the same group
         // build up in one builder.
         if( updatedGroup == null ) {
            updatedGroup = Group2.Builder.toBuilder(containingGroup);
            updatedGroupsMap.put(containingGroupId, updatedGroup);
         }

         updatedGroup.removeMember(addedGroupMember);

         // Add the updated group so that any subsequent call for this group ID will obtain the
         // updated group containing this device removed as a group member.
         model.addOrUpdateGroup(updatedGroup.build());

         // Add the containing group ID to the set of updated groups.
         updatedGroupIds.add(containingGroupId);
      }
   }

   /**
    * Processes a group to be added.
    *
    * @param addedGroupSettings the group settings for the group to add.
    * @param originalGroupsMap the map containing the model group data before it was modified.
    * @param addedGroupIds the set of added group IDs.
    * @param updatedGroupIds the set of updated group IDs.
    * @param updatedGroupsMap the map containing the updated model group data.
    * @param addedMembersMap the map containing all added members.
    * @param removedMembersMap the map containing all removed members.
    *
    * @throws NullPointerException if addedGroupSettings, originalGroupsMap, addedGroupIds,
    *    updatedGroupIds, updatedGroupsMap, addedMembersMap, or removedMembersMap are null.
    */
   private void processAddedGroup(Group2 addedGroupSettings, Map<GroupIdentifier, Group2> originalGroupsMap,
            Set<GroupIdentifier> addedGroupIds, Set<GroupIdentifier> updatedGroupIds,
            Map<GroupIdentifier, Group2.Builder> updatedGroupsMap,
            Map<GroupIdentifier, Set<DeviceSerial>> addedMembersMap,
            Map<GroupIdentifier, Set<DeviceSerial>> removedMembersMap) {

      GroupModel2 model = getModel();

      GroupIdentifier addedGroupId = addedGroupSettings.getId();
      Set<DeviceSerial> addedGroupMembers = addedGroupSettings.getMembers();

      // With no members there is nothing to move, and no added-members entry is created for this
      // group.
      if( !addedGroupMembers.isEmpty() ) {
         // This runs before the new group is put into the model, so each lookup still sees the
         // group the device was in before this request.
         checkForRemovedMembersFromOtherGroups(addedGroupId, addedGroupMembers, removedMembersMap,
               updatedGroupIds, originalGroupsMap, updatedGroupsMap);

         Set<DeviceSerial> addedMembersSet = getAddedMembersSet(addedGroupId, addedMembersMap);
         addedMembersSet.addAll(addedGroupMembers);
      }


      // Add the group to the model and record a builder for the added group.
      model.addOrUpdateGroup(addedGroupSettings);

      addedGroupIds.add(addedGroupId);
      // The builder is stored so that an update of the same ID later in this request builds on it,
      // and a removal later in this request drops it. The ID goes into addedGroupIds and not into
      // updatedGroupIds.
      updatedGroupsMap.put(addedGroupId, Group2.Builder.toBuilder(addedGroupSettings));
   }

   /**
    * Processes a group to be updated.
    *
    * @param updatedGroupSettings the group edit settings for the group to update.
    * @param originalGroupsMap the map containing the model group data before it was modified.
    * @param updatedGroupIds the set of updated group IDs.
    * @param updatedGroupsMap the map containing the updated model group data.
    * @param addedMembersMap the map containing all added members.
    * @param removedMembersMap the map containing all removed members.
    *
    * @throws NullPointerException if updatedGroupSettings, originalGroupsMap, updatedGroupIds,
    *    updatedGroupsMap, addedMembersMap, or removedMembersMap are null.
    */
   private void processUpdatedGroup(GroupEditSettings2 updatedGroupSettings, Map<GroupIdentifier, Group2> originalGroupsMap,
         Set<GroupIdentifier> updatedGroupIds,
         Map<GroupIdentifier, Group2.Builder> updatedGroupsMap,
         Map<GroupIdentifier, Set<DeviceSerial>> addedMembersMap,
         Map<GroupIdentifier, Set<DeviceSerial>> removedMembersMap) {

      // If this group was not modified, then do not process it any further.
      if( !updatedGroupSettings.hasChanges() ) {
         return;
      }

      GroupModel2 model = getModel();

      GroupIdentifier updatedGroupId = updatedGroupSettings.getId();
      // The group must already be in the model, either from before or added earlier in this
      // request. It may already hold changes made earlier in this request, such as devices moved
      // out of it.
      Group2 originalGroup = model.getGroup(updatedGroupId);

      //
      // First check if there's a previous builder for this group, if not then create a builder
      // from the current group data.
      //
      Group2.Builder updatedGroup = updatedGroupsMap.get(updatedGroupId);

      // A new builder only goes into the map when it ends up modified, so a group whose settings
      // produce no change leaves no entry.
      if( updatedGroup == null ) {
         updatedGroup = Group2.Builder.toBuilder(originalGroup);
      }

      //
      // Determine whether name or description changed.
      //
      if( updatedGroupSettings.hasNameChange() ) {
         updatedGroup.setName(updatedGroupSettings.getName());
      }

      if( updatedGroupSettings.hasDescriptionChange() ) {
         updatedGroup.setDescription(updatedGroupSettings.getDescription());
      }

      // Update the collapsed state.
      if( updatedGroupSettings.hasCollapsedStateChange() ) {
         updatedGroup.setCollapsedState(updatedGroupSettings.isCollapsed());
      }

      //
      // Determine if there are any added or removed members.
      //
      if( updatedGroupSettings.hasMemberChanges() ) {
         // Copied before any member changes so that the differences are measured against the
         // current members. Example: existing {A,B}, added {B,C} gives actual added {C}; removed
         // {A,D} gives actual removed {A}.
         Set<DeviceSerial> existingMembers = new LinkedHashSet<>(originalGroup.getMembers());

         // Determine which of the added members are not already members of this group.
         Set<DeviceSerial> addedMembers = updatedGroupSettings.getAddedMembers();
         Set<DeviceSerial> actualAddedMembers = CollectionUtils.setDifference(addedMembers, existingMembers);

         // If any of the added members are assigned to other groups, then they must be removed
         // from the other groups and added to this one.
         checkForRemovedMembersFromOtherGroups(updatedGroupId, addedMembers, removedMembersMap,
                  updatedGroupIds, originalGroupsMap, updatedGroupsMap);

         if( !actualAddedMembers.isEmpty() ) {
            // Record the actually added members for this group and add the added members since they are
            // going to be added to the updated group.
            Set<DeviceSerial> addedMemberDeviceSerials = addedMembersMap.get(updatedGroupId);

            if( addedMemberDeviceSerials == null ) {
               addedMemberDeviceSerials = new LinkedHashSet<>();
               addedMembersMap.put(updatedGroupId, addedMemberDeviceSerials);
            }

            addedMemberDeviceSerials.addAll(actualAddedMembers);
            updatedGroup.addMembers(actualAddedMembers);
         }

         // Determine whether any of the deleted members are actually members of this group.
         Set<DeviceSerial> removedMembers = updatedGroupSettings.getRemovedMembers();
         Set<DeviceSerial> actualRemovedMembers = CollectionUtils.setIntersection(removedMembers, existingMembers);

         if( !actualRemovedMembers.isEmpty() ) {
            // Record the actually removed members for this group and remove the deleted members that
            // have belonged to this group since they are going to be removed from the updated group.
            Set<DeviceSerial> removedMemberDeviceSerials = removedMembersMap.get(updatedGroupId);

            if( removedMemberDeviceSerials == null ) {
               removedMemberDeviceSerials = new LinkedHashSet<>();
               removedMembersMap.put(updatedGroupId, removedMemberDeviceSerials);
            }

            removedMemberDeviceSerials.addAll(actualRemovedMembers);
            updatedGroup.removeMembers(actualRemovedMembers);
         }
      }

      // Only a builder that reports changes updates the model and is recorded, so an edit that
      // changes nothing leaves the result untouched.
      if( updatedGroup.isModified() ) {
         // Update the model and add a builder for the updated group.
         model.addOrUpdateGroup(updatedGroup.build());

         // Capture the original group data, unless it was already captured.
         if( !originalGroupsMap.containsKey(updatedGroupId) ) {
            originalGroupsMap.put(updatedGroupId, originalGroup);
         }

         updatedGroupIds.add(updatedGroupId);
         updatedGroupsMap.put(updatedGroupId, updatedGroup);
      }

   }

   /**
    * Processes a group that is to be removed.
    *
    * @param groupIdsToRemove the set of group IDs to remove.
    * @param removedGroupIds the set of removed group IDs.
    * @param updatedGroupIds the set of updated group IDs.
    * @param originalGroupsMap the map containing the model group data before it was modified.
    * @param updatedGroupsMap the map containing the updated model group data.
    * @param removedMembersMap the map containing all removed members.
    *
    * @throws NullPointerException if groupIdsToRemove, removedGroupIds, updatedGroupIds,
    *    originalGroupsMap, updatedGroupsMap, or removedMembersMap is null.
    * @throws IllegalStateException if a group to remove does not exist.
    */
   private void processRemovedGroups(Set<GroupIdentifier> groupIdsToRemove,
            Set<GroupIdentifier> removedGroupIds, Set<GroupIdentifier> updatedGroupIds,
            Map<GroupIdentifier, Group2> originalGroupsMap, Map<GroupIdentifier, Group2.Builder> updatedGroupsMap,
            Map<GroupIdentifier, Set<DeviceSerial>> removedMembersMap) {

      GroupModel2 model = getModel();

      for( GroupIdentifier removedGroupId : groupIdsToRemove ) {
         // If this throws, the groups removed earlier in this loop and the adds and updates made
         // before this step are already applied to the model.
         Group2 removedGroup = model.getGroup(removedGroupId);

         if( removedGroup != null ) {
            removedGroupIds.add(removedGroupId);

            // A group edited earlier in this request keeps its snapshot from before the request.
            if( !originalGroupsMap.containsKey(removedGroupId) ) {
               originalGroupsMap.put(removedGroupId, removedGroup);
            }

            Set<DeviceSerial> removedMembers = removedGroup.getMembers();

            // Every current member counts as removed, including devices added to this group
            // earlier in this request.
            if( !removedMembers.isEmpty() ) {
               // Record the removed members from the removed group.
               Set<DeviceSerial> removedMembersSet = getRemovedMembersSet(removedGroupId, removedMembersMap);
               removedMembersSet.addAll(removedMembers);
            }

            // Remove the group from the model and from the builder map.
            model.removeGroup(removedGroupId);

            // A removed group is dropped from the updated IDs and from the builders, so the result
            // does not report it as both updated and removed.
            updatedGroupIds.remove(removedGroupId);
            updatedGroupsMap.remove(removedGroupId);
         } else {
            throw new IllegalStateException("Removed group \"" + removedGroupId.getIdString() +
                     "\" does not exist.");
         }
      }
   }

   @Override
   public CommandResult execute() {
      final GroupModel2 model = getModel();

      // The request must be an EditGroupsRequest; any other GroupRequest fails with a
      // ClassCastException here.
      EditGroupsRequest request = (EditGroupsRequest)getRequest();

      LOGGER.debug("Processing EditGroupsRequest {}", () -> request.getInstanceNum());

      // Obtain the group IDs to remove from the request.
      Set<GroupIdentifier> groupIdsToRemove = request.getGroupIdsToRemove();

      // Create collections to track the added, removed and modified groups.
      Set<GroupIdentifier> addedGroupIds = new LinkedHashSet<>();
      Set<GroupIdentifier> removedGroupIds = new LinkedHashSet<>(groupIdsToRemove.size());
      Set<GroupIdentifier> updatedGroupIds = new LinkedHashSet<>();

      Map<GroupIdentifier, Group2> originalGroupsMap = new LinkedHashMap<>();
      Map<GroupIdentifier, Group2.Builder> updatedGroupsBuilderMap = new LinkedHashMap<>();
      Map<GroupIdentifier, Set<DeviceSerial>> addedMembersMap = new LinkedHashMap<>();
      Map<GroupIdentifier, Set<DeviceSerial>> removedMembersMap = new LinkedHashMap<>();

      Map<GroupIdentifier, Group2> groupsToAddMap = request.getAddedGroupsMap();

      // Adds run first so that updates can refer to new groups. Removals run last, so a removal
      // wins over an add or update of the same ID.
      for( Group2 groupSettings : groupsToAddMap.values() ) {
         processAddedGroup(groupSettings, originalGroupsMap, addedGroupIds, updatedGroupIds,
               updatedGroupsBuilderMap, addedMembersMap, removedMembersMap);
      }

      Map<GroupIdentifier, GroupEditSettings2> groupsToUpdateMap = request.getUpdatedGroupsMap();

      for( GroupEditSettings2 updatedGroupSettings : groupsToUpdateMap.values() ) {
         processUpdatedGroup(updatedGroupSettings, originalGroupsMap, updatedGroupIds,
               updatedGroupsBuilderMap, addedMembersMap, removedMembersMap);
      }

      // Process the removed groups by removing the groups from the model and unassign all
      // devices assigned to the removed groups.
      processRemovedGroups(groupIdsToRemove, removedGroupIds, updatedGroupIds,
            originalGroupsMap, updatedGroupsBuilderMap, removedMembersMap);
      addedGroupIds.removeAll(removedGroupIds);
      addedMembersMap.keySet().removeAll(removedGroupIds);

      // Run the persist command if the current user may manage groups.
      if( this.getModel().getClientServices().getCurrentUserManager().hasCapabilities(
               Capability.GROUP_MANAGEMENT) ) {
         // Persisting runs synchronously, after every model change is made, and only for users
         // with GROUP_MANAGEMENT. Its result is not used.
         GroupRequest persistRequest = new GroupRequest(this.getClass().getName(), GroupCommands.PERSIST);
         Command<CommandResult> persistCommand = commandFactory.getInstance(getController(), model,
               persistRequest);

         persistCommand.execute();
      }

      // Map containing the updated group data from the builder map, this will replace the
      // group builder map created for internal use.
      Map<GroupIdentifier, Group2> updatedGroupsMap;

      // Builders are turned into groups only now, after all steps have finished changing them.
      // With none, an empty map is used instead.
      if( !updatedGroupsBuilderMap.isEmpty() ) {
         updatedGroupsMap = new LinkedHashMap<>();

         for( Map.Entry<GroupIdentifier, Group2.Builder> entry : updatedGroupsBuilderMap.entrySet() ) {
            GroupIdentifier groupId = entry.getKey();
            Group2.Builder updatedGroup = entry.getValue();
            updatedGroupsMap.put(groupId, updatedGroup.build());
         }
      } else {
         updatedGroupsMap = Collections.emptyMap();
      }

      // Create the result for this group edit request.
      EditGroupsResult result = new EditGroupsResult((String)request.getSource(), request.isDeviceRemove(),
            addedGroupIds, removedGroupIds, updatedGroupIds, originalGroupsMap, updatedGroupsMap,
            addedMembersMap, removedMembersMap);

      // Notify the model subscribers if requested by the edit groups request.
      if( request.shouldUpdateModelSubscribers() ) {
         // Subscribers are notified only on request; the result is returned either way.
         getController().updateModelSubscribers(new EditGroupsEvent((String)request.getSource(), result));
      }

      return result;
   }
}
