/*
 * Collapses or expands groups under the SET_COLLAPSED_STATE command. It stores the direction, the
 * persistence mode and an ordered, read-only, de-duplicated set of target ids. An empty id set is
 * a rule and not an error: performOnAllGroups reports it, and the request then applies to every
 * group.
 */
package com.melritix.lanet.client.core.topology.groups.controller.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.command.GroupCommands;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.model.GroupCollapseStateMode;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class SetGroupsCollapsedStateRequest extends GroupRequest {

    private final boolean collapse;
    private final GroupCollapseStateMode collapseStateMode;
    private final Set<GroupIdentifier> groupIds;

    public SetGroupsCollapsedStateRequest(final String source, final boolean collapse,
            final GroupCollapseStateMode collapseStateMode, final Collection<GroupIdentifier> groupIds) {

        super(source, GroupCommands.SET_COLLAPSED_STATE);

        // The null check runs before the copy, so the null branch of the test below is only
        // reached if checkNull lets null through.
        ValidationUtils.checkNull(groupIds);

        this.collapse = collapse;
        this.collapseStateMode = collapseStateMode;
        if ((groupIds == null) || groupIds.isEmpty()) {
            this.groupIds = Collections.emptySet();
        }
        else {
            // The LinkedHashSet copy removes repeated ids while keeping their first-seen order and
            // separates this set from the caller's collection.
            this.groupIds = Collections.unmodifiableSet(new LinkedHashSet<>(groupIds));
        }
    }

    public boolean isCollapse() {
        return this.collapse;
    }

    public GroupCollapseStateMode getCollapseStateMode() {
        return this.collapseStateMode;
    }

    public Set<GroupIdentifier> getGroupIds() {
        return this.groupIds;
    }

    /**
     * For example, getCollapseAllGroupsRequest passes an empty list and therefore reaches this
     * true branch.
     */
    public boolean performOnAllGroups() {
        return this.groupIds.isEmpty();
    }

}
