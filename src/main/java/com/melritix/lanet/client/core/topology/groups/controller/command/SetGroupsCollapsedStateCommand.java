/*
 * Sets the collapsed state, and optionally whether that state is persistent, for some or all
 * groups in a GroupModel2, then persists and announces the change. The command wraps a
 * GroupCommandImpl and forwards type, controller, model, execution id and background flag to it,
 * so only execute carries its own logic. execute reads a SetGroupsCollapsedStateRequest and builds
 * changed copies of the affected groups. It writes them back in a single addOrUpdateGroups call
 * and runs a PERSIST command through the factory when the current user holds GROUP_MANAGEMENT. It
 * notifies model subscribers only when at least one group changed.
 */
package com.melritix.lanet.client.core.topology.groups.controller.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.GroupModel2;
import com.melritix.lanet.client.core.topology.groups.controller.GroupController;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.SetGroupsCollapsedStateResult;
import com.melritix.lanet.client.core.topology.groups.controller.request.GroupRequest;
import com.melritix.lanet.client.core.topology.groups.controller.request.SetGroupsCollapsedStateRequest;
import com.melritix.lanet.client.core.topology.groups.model.event.SetGroupsCollapsedStateEvent;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.model.GroupCollapseStateMode;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.Command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SetGroupsCollapsedStateCommand implements GroupCommand<SetGroupsCollapsedStateResult> {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Creates the follow-up PERSIST command inside execute; the constructor rejects a null factory
	 * through ValidationUtils.checkNull before anything else is set up.
	 */
	private final GroupCommandFactory commandFactory;

	/**
	 * Holds controller, model and request; each shared accessor delegates here instead of this
	 * class inheriting them.
	 */
	private final GroupCommandImpl<CommandResult> groupCommand;

	public SetGroupsCollapsedStateCommand(GroupController controller, GroupModel2 model, GroupRequest request, GroupCommandFactory commandFactory) {
		super();
		ValidationUtils.checkNull(commandFactory);
		this.commandFactory = commandFactory;
		groupCommand = new GroupCommandImpl<>(controller, model, request);
	}

	@Override
	public GroupCommands getType() {
		return groupCommand.getType();
	}

	@Override
	public GroupController getController() {
		return groupCommand.getController();
	}

	@Override
	public GroupModel2 getModel() {
		return groupCommand.getModel();
	}

	@Override
	public GroupCommandIdentifier getExecutionId() {
		return groupCommand.getExecutionId();
	}

	@Override
	public boolean isDone() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public SetGroupsCollapsedStateResult execute() {
		// The cast requires the request given to the constructor to be a
		// SetGroupsCollapsedStateRequest; any other GroupRequest type fails here with
		// ClassCastException.
		SetGroupsCollapsedStateRequest request = (SetGroupsCollapsedStateRequest) groupCommand.getRequest();
		GroupCollapseStateMode requestMode = request.getCollapseStateMode();
		GroupModel2 model = getModel();
		boolean performCollapse = request.isCollapse();
		List<Group2> updatedGroups = new ArrayList<>();
		Collection<GroupIdentifier> groupIds;
		// With performOnAllGroups the request's own id list is ignored and every id currently in
		// the model is visited.
		if (request.performOnAllGroups()) {
			groupIds = model.getGroupIdList();
		} else {
			groupIds = request.getGroupIds();
		}
		for (GroupIdentifier groupId : groupIds) {
			// existingGroup is dereferenced below without a null check, so each visited id must
			// name a group held by the model.
			Group2 existingGroup = model.getGroup(groupId);
			boolean isCollapsedStatePersistent = model.isGroupCollapsedStatePersistent(groupId);
			switch (requestMode) {
				// AUTO never touches a group whose collapsed state is persistent and never changes
				// persistence. For example, collapse=true on an expanded, non-persistent group
				// yields a collapsed copy, while the same group marked persistent is left out.
				case AUTO:
					if (!isCollapsedStatePersistent && existingGroup.isCollapsed() != performCollapse) {
						final Group2 group;
						final Group2.Builder updatedGroup = Group2.Builder.toBuilder(existingGroup);
						updatedGroup.setCollapsedState(performCollapse);
						group = updatedGroup.build();
						updatedGroups.add(group);
					}
					break;
				case NON_PERSISTENT:
				case PERSISTENT:
					// Both explicit modes share one branch. A group is skipped only when both its
					// collapsed state and its persistence flag already match the request, so a
					// PERSISTENT collapse on a group that is collapsed but non-persistent still
					// produces an update that only flips persistence.
					boolean isRequestPersistent = requestMode == GroupCollapseStateMode.PERSISTENT;
					if (existingGroup.isCollapsed() == performCollapse && isCollapsedStatePersistent == isRequestPersistent) {
						break;
					}
					final Group2.Builder updatedGroup = Group2.Builder.toBuilder(existingGroup);
					updatedGroup.setCollapsedState(performCollapse);
					updatedGroup.setPersistentCollapsedState(isRequestPersistent);

					Group2 group = updatedGroup.build();
					updatedGroups.add(group);
					break;
				default:
					throw new UnsupportedOperationException(requestMode + " is not currently supported");
			}
		}
		// Receives every changed copy in one call, and is reached even when nothing changed and
		// the list is empty.
		model.addOrUpdateGroups(updatedGroups);

		// Persisting depends only on the user's GROUP_MANAGEMENT capability, not on whether any
		// group changed; the persist request names this command as its source.
		if (model.getClientServices().getCurrentUserManager().hasCapabilities(new Capability[]{Capability.GROUP_MANAGEMENT})) {
			GroupRequest persistRequest = new GroupRequest(this, GroupCommands.PERSIST);
			Command<CommandResult> persistCommand = commandFactory.getInstance(getController(), model, persistRequest);
			persistCommand.execute();
		}

		// The result always carries the requested direction and mode, with an empty group list
		// when nothing changed.
		SetGroupsCollapsedStateResult result = new SetGroupsCollapsedStateResult(performCollapse, requestMode, updatedGroups);
		// Subscribers are notified only for real changes; the request source must be a String for
		// the cast below.
		if (!updatedGroups.isEmpty()) {
			GroupController groupController = this.getController();
			SetGroupsCollapsedStateEvent event = new SetGroupsCollapsedStateEvent((String) request.getSource(), result);
			groupController.updateModelSubscribers(event);
		}
		return result;
	}

	@Override
	/**
	 * Cancel this command execution.
	 */
	public void cancel() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Set state of model as it was before calling 'execute'.
	 */
	public void undo() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isBackgroundTask() {
		return groupCommand.isBackgroundTask();
	}

}
