/*
 * Supplies rendering data to topology elements. Every topology group receives one shared GroupData
 * object, and every other element goes to the inherited lookup transformer. The group data gets
 * name, collapsed state and size from the system topology controller's model view. It gets status
 * and badge color from the client group service, and two flags from general boolean preferences.
 * setSystemTopologyController must be called before a group's name, collapsed state or dimension
 * is asked for, because those methods dereference the controller directly.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.core.topology.vertex.TopologyGroup;
import com.melritix.lanet.client.ui.topology.data.GroupData;
import com.melritix.lanet.client.ui.topology.data.LiveActionServiceLookupDataTransformer;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import java.awt.Color;
import java.awt.Dimension;

/**
 * Provides topology elements with data based on their representative object
 * (such as state, name, etc.); topology groups get their data from the system topology controller.
 */
public class LiveActionSystemServiceLookupDataTransformer extends LiveActionServiceLookupDataTransformer {
    /**
     * Size returned for any group whose dimension the model view does not know: 800 by 600.
     */
    private static final Dimension DEFAULT_DIMENSION = new Dimension(800, 600);
    private final ClientGroupService groupService;
    private SystemTopologyController systemTopologyController;
    private final GroupData groupData;

    public LiveActionSystemServiceLookupDataTransformer(ClientServices services) {
        // Delegates to the full constructor with a null interface layout.
        this(services, null);
    }

    public LiveActionSystemServiceLookupDataTransformer(ClientServices services, MultiRingInterfaceLayout2 interfaceLayout) {
        super(services, interfaceLayout);
        groupService = services.getGroupService();
        // One instance serves all groups because each method takes the group id as an argument and
        // keeps no per-group state.
        groupData = new LookupGroupData();
    }

    public void setSystemTopologyController(SystemTopologyController systemTopologyController) {
        this.systemTopologyController = systemTopologyController;
    }

    @Override
    public Object transform(Object element) {
        // Groups are caught before the superclass, so they never reach its per-object lookup and
        // all share the same data object.
        if (element instanceof TopologyGroup) {
            return groupData;
        }
        return super.transform(element);
    }

    private class LookupGroupData implements GroupData {

        @Override
        public boolean getScaleName() {
            return preferences.getGeneralBooleanPreference("scaleNameSize");
        }

        @Override
        public boolean isGroupCollapsed(GroupIdentifier groupId) {
            Group2 group = systemTopologyController.getModelView().getGroup(groupId);
            // A group id the model view does not know reads as expanded instead of failing.
            return group != null ? group.isCollapsed() : false;
        }

        @Override
        public String getGroupName(GroupIdentifier groupId) {
            Group2 group = systemTopologyController.getModelView().getGroup(groupId);
            // An unknown group gets an empty name, so callers always receive a non-null string.
            return group != null ? group.getName() : "";
        }

        @Override
        public Color getGroupBadge(GroupIdentifier groupId) {
            return groupService.getGroupStatusColor(groupId);
        }

        @Override
        public QosNodeStatus getGroupStatus(GroupIdentifier groupId) {
            return groupService.getGroupStatus(groupId);
        }

        @Override
        public Dimension getGroupDimension(GroupIdentifier groupId) {
            Dimension groupDimension = systemTopologyController.getModelView().getGroupDimension(groupId);
            // A missing dimension falls back to the shared default instance, so the result is
            // never null.
            if (groupDimension != null) {
                return groupDimension;
            }
            return DEFAULT_DIMENSION;
        }

        @Override
        public boolean getUseFixedSizeCollapsedGroups() {
            return preferences.getGeneralBooleanPreference("useFixedSizeCollapsedGroups");
        }
    }
}
