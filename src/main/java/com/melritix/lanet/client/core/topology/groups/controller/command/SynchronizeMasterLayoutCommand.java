/*
 * Runs an EditGroupsCommand that compares the model's current groups with an empty target
 * collection, then pairs the edit outcome with the master topology layout and publishes both. The
 * edit result is rebuilt with a copied set of updated ids and wrapped in a
 * SynchronizeMasterLayoutResult. That result is sent to model subscribers as a
 * SynchronizeMasterLayoutEvent and also returned.
 */
package com.melritix.lanet.client.core.topology.groups.controller.command;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.configmanager.CSPSdfConfigManager;
import com.melritix.lanet.client.core.topology.groups.GroupModel2;
import com.melritix.lanet.client.core.topology.groups.controller.GroupController;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.EditGroupsResult;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.SynchronizeMasterLayoutResult;
import com.melritix.lanet.client.core.topology.groups.controller.request.EditGroupsRequest;
import com.melritix.lanet.client.core.topology.groups.controller.request.GroupCommandRequestFactory;
import com.melritix.lanet.client.core.topology.groups.controller.request.GroupRequest;
import com.melritix.lanet.client.core.topology.groups.model.event.SynchronizeMasterLayoutEvent;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SynchronizeMasterLayoutCommand extends GroupCommandImpl<CommandResult> {

	/**
	 * Supplies the EditGroupsCommand run by execute; the constructor rejects null through
	 * ValidationUtils.checkNull.
	 */
	private final GroupCommandFactory commandFactory;

	public SynchronizeMasterLayoutCommand(GroupController groupController, GroupModel2 model, GroupRequest request, GroupCommandFactory commandFactory) {
		super(groupController, model, request);
		ValidationUtils.checkNull(commandFactory);
		this.commandFactory = commandFactory;
	}

	@Override
	public CommandResult execute() {
		GroupController groupController = getController();
		GroupModel2 groupModel = getModel();
		CSPSdfConfigManager cspConfigManager = groupModel.getClientServices().getSdfConfigManager();
		cspConfigManager.getLocalConfigManager();

		List<Group2> existingGroups = groupModel.getGroupList();

		// The target side of the edit is an immutable empty list, so the request is built from the
		// current groups against no groups at all.
		Collection<Group2> updatedGroups = Collections.emptyList();

		EditGroupsRequest editGroupsRequest = GroupCommandRequestFactory.getEditGroupsRequestForGroups((String) getRequest().getSource(), existingGroups, updatedGroups, false, false);
		// The factory must return an EditGroupsCommand for this request, or the cast throws
		// ClassCastException; the edit runs synchronously before the layout is read.
		EditGroupsCommand editGroupsCommand = (EditGroupsCommand) commandFactory.getInstance(groupController, groupModel, editGroupsRequest);
		EditGroupsResult editGroupsResult = (EditGroupsResult) editGroupsCommand.execute();

		// The master layout is read from the system topology layout service only after the edit
		// has executed.
		PropNode masterLayout = groupModel.getClientServices().getCSPSystemTopologyLayout().getMasterLayout();

		Set<GroupIdentifier> updatedGroupIds = new HashSet<>(editGroupsResult.getUpdatedGroupIds());
		Map<GroupIdentifier, Group2> updatedGroupsMap = editGroupsResult.getUpdatedGroupsMap();

		// Same rebuild as the plain edit result: false as the second argument, a fresh HashSet of
		// updated ids, and every other field passed through.
		editGroupsResult = new EditGroupsResult(editGroupsResult.getSource(), false, editGroupsResult.getAddedGroupIds(), editGroupsResult.getRemovedGroupIds(),
				updatedGroupIds, editGroupsResult.getOriginalGroupsMap(), updatedGroupsMap, editGroupsResult.getAddedMembersMap(), editGroupsResult.getRemovedMembersMap());

		SynchronizeMasterLayoutResult result = new SynchronizeMasterLayoutResult(editGroupsResult, masterLayout);
		// The request source must be a String for this cast; the event and the return value share
		// one result object.
		SynchronizeMasterLayoutEvent event = new SynchronizeMasterLayoutEvent((String) getRequest().getSource(), result);
		getController().updateModelSubscribers(event);
		return result;
	}
}
