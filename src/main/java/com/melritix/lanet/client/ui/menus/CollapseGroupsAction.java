/*
 * Wraps a group-collapse request as a Swing action: the constructor fixes the target group ids,
 * the persistence flag and the menu label, and each firing sends one collapse change to the
 * ClientGroupService.
 */
package com.melritix.lanet.client.ui.menus;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.model.GroupCollapseStateMode;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CollapseGroupsAction extends AbstractAction {
	private static final Logger LOGGER = LogManager.getLogger();

	private final Window parent;
	private final boolean persistent;
	private final ClientGroupService groupService;
	/**
	 * Never null after construction: a null or empty argument becomes the empty set, and any other
	 * collection is turned into an ordered immutable set.
	 */
	private final ImmutableSet<GroupIdentifier> groupIds;

	public CollapseGroupsAction(Window parent, boolean isPersistent, ClientGroupService groupService, Collection<GroupIdentifier> groupIds) {
		ValidationUtils.checkNull(groupService);

		this.parent = parent;
		this.persistent = isPersistent;
		this.groupService = groupService;

		if (groupIds != null && !groupIds.isEmpty()) {
			this.groupIds = CollectionUtils.toOrderedImmutableSet(groupIds);
		} else {
			this.groupIds = CollectionUtils.emptyImmutableSet();
		}

		// The label depends on two inputs: with no ids it reads as a collapse-all, and the
		// persistent flag adds the note about disabling auto-expand; e.g. persistent true with a
		// null collection gives "Persistent Collapse All (disable auto-expand)".
		String name;
		if (this.groupIds.isEmpty()) {
			if (this.persistent) {
				name = "Persistent Collapse All (disable auto-expand)";
			}
			else {
				name = MenuStrings.Groups.COLLAPSE_ALL_GROUPS;
			}
		}
		else {
			if (this.persistent) {
				name = "Persistent Collapse (disable auto-expand)";
			}
			else {
				name = "Collapse";
			}
		}
		putValue(NAME, name);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Sends a single op with collapsed set to true, marked PERSISTENT or NON_PERSISTENT from
		// the flag, and passes the empty set unchanged when no ids were given.
		List<GroupChangeOp> groupChanges = new ArrayList<GroupChangeOp>();
		GroupCollapseStateMode collapseStateMode = this.persistent ? GroupCollapseStateMode.PERSISTENT : GroupCollapseStateMode.NON_PERSISTENT;
		groupChanges.add(GroupChangeOpFactory.createCollapsedStateGroupChangeOp(this.groupIds, true, collapseStateMode));
		groupService.handleGroupChangeRequest(groupChanges);
	}
}
