/*
 * Reconciles the group model with a set of target groups by running an EditGroupsCommand and
 * republishing its outcome as a synchronize event. Before the edit, each target group held in
 * newGroupIdMap loses the members the current user cannot view. It also takes its collapsed state
 * and persistence flag from the existing group with the same id. The edit request compares the
 * model's current group list with those target groups. Its result is rebuilt with a copied set of
 * updated ids, sent to model subscribers as a SynchronizeGroupsEvent and returned.
 */
package com.melritix.lanet.client.core.topology.groups.controller.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.configmanager.CSPSdfConfigManager;
import com.melritix.lanet.client.core.topology.groups.GroupModel2;
import com.melritix.lanet.client.core.topology.groups.controller.GroupController;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.EditGroupsResult;
import com.melritix.lanet.client.core.topology.groups.controller.request.EditGroupsRequest;
import com.melritix.lanet.client.core.topology.groups.controller.request.GroupCommandRequestFactory;
import com.melritix.lanet.client.core.topology.groups.controller.request.GroupRequest;
import com.melritix.lanet.client.core.topology.groups.model.event.SynchronizeGroupsEvent;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SynchronizeGroupsCommand extends GroupCommandImpl<CommandResult> {

	/**
	 * Supplies the EditGroupsCommand that execute runs; the constructor rejects null.
	 */
	private final GroupCommandFactory commandFactory;

	public SynchronizeGroupsCommand(GroupController groupController, GroupModel2 model, GroupRequest request, GroupCommandFactory commandFactory) {
		super(groupController, model, request);
		ValidationUtils.checkNull(commandFactory);
		this.commandFactory = commandFactory;
	}

	/**
	 * Indexes groups by id in their iteration order; null or empty input gives an immutable empty
	 * map, and a repeated id keeps the last group seen.
	 */
	private Map<GroupIdentifier, Group2> createGroupIdMap(Collection<Group2> groups) {
		if (groups == null || groups.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<GroupIdentifier, Group2> groupIdMap = new LinkedHashMap<>(groups.size());
		for (Group2 group : groups) {
			groupIdMap.put(group.getId(), group);
		}
		return groupIdMap;
	}

	@Override
	public CommandResult execute() {
		GroupController groupController = getController();
		GroupModel2 groupModel = getModel();
		CSPSdfConfigManager cspConfigManager = groupModel.getClientServices().getSdfConfigManager();
		cspConfigManager.getLocalConfigManager();
		List<Group2> existingGroups = groupModel.getGroupList();
		// This id index lets each target group find its current counterpart so collapse settings
		// can be carried over.
		Map<GroupIdentifier, Group2> existingGroupIdMap = createGroupIdMap(existingGroups);
		Map<GroupIdentifier, Group2> newGroupIdMap = new LinkedHashMap<GroupIdentifier, Group2>();

		UserDeviceAccess userDeviceAccess = getModel().getClientServices().getCurrentUserManager().getDeviceAccess();

		// Entries are rewritten in place with setValue, which is not a structural change to the
		// map, so this iterator stays valid.
		for (Iterator<Map.Entry<GroupIdentifier, Group2>> it = newGroupIdMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<GroupIdentifier, Group2> entry = it.next();
			GroupIdentifier groupId = entry.getKey();
			Group2.Builder newGroup = Group2.Builder.toBuilder(entry.getValue());
			// Members are copied into a LinkedHashSet so removals leave the builder's own
			// collection untouched and member order is kept.
			Set<DeviceSerial> members = new LinkedHashSet<>(newGroup.getMembers());

			// drop members the current user may not view
			Iterator<DeviceSerial> memberIterator = members.iterator();
			while (memberIterator.hasNext()) {
				DeviceSerial member = memberIterator.next();

				if (!userDeviceAccess.hasViewAccess(member)) {
					memberIterator.remove();
				}
			}

			newGroup.setMembers(members);
			Group2 existingGroup = existingGroupIdMap.get(groupId);
			// A target group with no existing counterpart keeps the collapse settings it arrived
			// with. One that matches keeps the current ones: for example, an existing group
			// collapsed persistently stays collapsed persistently.
			if (existingGroup != null) {
				newGroup.setCollapsedState(existingGroup.isCollapsed());
				newGroup.setPersistentCollapsedState(existingGroup.isPersistentCollapsedState());
			}
			entry.setValue(newGroup.build());
		}

		EditGroupsRequest editGroupsRequest = GroupCommandRequestFactory.getEditGroupsRequestForGroups((String) getRequest().getSource(), existingGroups, newGroupIdMap.values(), false, false);
		// The factory must return an EditGroupsCommand for an EditGroupsRequest, or this cast
		// throws ClassCastException; the edit then runs synchronously on this thread.
		EditGroupsCommand editGroupsCommand = (EditGroupsCommand) commandFactory.getInstance(groupController, groupModel, editGroupsRequest);
		EditGroupsResult editGroupsResult = (EditGroupsResult) editGroupsCommand.execute();

		Set<GroupIdentifier> updatedGroupIds = new HashSet<>(editGroupsResult.getUpdatedGroupIds());
		Map<GroupIdentifier, Group2> updatedGroupsMap = editGroupsResult.getUpdatedGroupsMap();

		// The result is rebuilt with false as its second argument and a fresh HashSet of updated
		// ids, while the other id sets and maps are passed through from the edit result unchanged.
		editGroupsResult = new EditGroupsResult(editGroupsResult.getSource(), false, editGroupsResult.getAddedGroupIds(), editGroupsResult.getRemovedGroupIds(),
				updatedGroupIds, editGroupsResult.getOriginalGroupsMap(), updatedGroupsMap, editGroupsResult.getAddedMembersMap(), editGroupsResult.getRemovedMembersMap());
		SynchronizeGroupsEvent synchronizeGroupsEvent = new SynchronizeGroupsEvent((String) getRequest().getSource(), editGroupsResult);
		getController().updateModelSubscribers(synchronizeGroupsEvent);
		// The returned value is the rebuilt result, the same object carried by the event above.
		return editGroupsResult;
	}

}
