package com.melritix.lanet.commons.core.topology.groups;

/**
 * Listens for changes in the {@code GroupService}.
 *
 */
public interface GroupServiceChangeListener {

    /**
     * Called after a group setting change has been applied to the group service.
     */
    void groupSettingsChanged(GroupsChangedEvent groupsChangedEvent);

    /**
     * Called after a group status change has been applied to the group service.
     */
    void groupStatusChanged(GroupStatusChangedEvent groupStatusChangedEvent);
}
