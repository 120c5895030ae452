package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.GroupController;
import com.melritix.lanet.client.core.topology.groups.controller.request.EditGroupsRequest;
import com.melritix.lanet.client.core.topology.groups.controller.request.GroupCommandRequestFactory;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.ui.topology.mouse.GroupDnDListener;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.geom.Point2D;

public class GroupDragAndDropListener implements GroupDnDListener {
    private final GroupController groupController;

    /**
     * Drag and drop listener, for devices dropped on a collapsed group in the device topology.
     *
     * @param groupController {@link GroupController} group controller
     */
    public GroupDragAndDropListener(GroupController groupController) {
        ValidationUtils.checkNull(groupController);
        this.groupController = groupController;
    }

    @Override
    public void objectDroppedOnGroup(Object eventSource, Object source, Point2D sourcePoint, CollapsedTopologyGroup group) {
        // Only device drops are handled; any other dropped object leaves the group unchanged.
        if (source instanceof DeviceSerial) {
            // device dropped on group vertex, add it as a member of the group
            EditGroupsRequest request = GroupCommandRequestFactory.getAddDeviceMemberToGroupRequest(this.getClass().getName(), group.getId(),
                    (DeviceSerial) source, groupController);
            // Runs synchronously, so the membership change is applied before the drop handler
            // returns.
            this.groupController.executeSync(request);
        }
    }
}
