/*
 * Provides a Swing action that expands groups through the client group service. It covers either
 * the given group ids or, when none are given, all groups. The flag chosen at construction decides
 * whether the expansion is persistent and sets the menu label.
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
import javax.swing.Action;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExpandGroupsAction extends AbstractAction {

    private static final Logger LOGGER = LogManager.getLogger();

    private final Window parent;
    private final boolean persistent;
    private final ClientGroupService groupService;
    /**
     * Always non-null. It is empty when the caller gave null or no ids.
     */
    private final ImmutableSet<GroupIdentifier> groupIds;

    public ExpandGroupsAction(final Window parent,
                              final boolean isPersistent,
                              final ClientGroupService groupService,
                              final Collection<GroupIdentifier> groupIds) {
        // A group service is required, and the check runs before any field is set.
        ValidationUtils.checkNull(groupService);

        this.parent = parent;
        this.persistent = isPersistent;
        this.groupService = groupService;

        if (groupIds == null || groupIds.isEmpty()) {
            this.groupIds = CollectionUtils.emptyImmutableSet();
        } else {
            // The given ids are copied into an ordered immutable set, so later changes to the
            // caller's collection do not affect the action.
            this.groupIds = CollectionUtils.toOrderedImmutableSet(groupIds);
        }

        // Four labels come from two conditions. For example, an empty id set with persistent true
        // gives "Persistent Expand All (disable auto-collapse)".
        final String name;
        if (this.groupIds.isEmpty()) {
            if (persistent) {
                name = "Persistent Expand All (disable auto-collapse)";
            } else {
                name = MenuStrings.Groups.EXPAND_ALL_GROUPS;
            }
        } else {
            if (persistent) {
                name = "Persistent Expand (disable auto-collapse)";
            } else {
                name = "Expand";
            }
        }

        putValue(Action.NAME, name);
    }

    @Override
    public void actionPerformed(final ActionEvent ae) {
        final List<GroupChangeOp> groupChanges = new ArrayList<>();

        final GroupCollapseStateMode collapseStateMode = persistent ? GroupCollapseStateMode.PERSISTENT : GroupCollapseStateMode.NON_PERSISTENT;
        // A single change op sets the groups to not collapsed, passing false, in the chosen mode.
        // The op carries the id set as is, even when it is empty.
        groupChanges.add(GroupChangeOpFactory.createCollapsedStateGroupChangeOp(groupIds, false, collapseStateMode));
        groupService.handleGroupChangeRequest(groupChanges);
    }
}
