/*
 * Extends the read-only bounds tracker with the calls that change it: recording device bounds and
 * group drag state, dropping groups or devices, and resetting the layout.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Set;

public interface GroupBoundsTrackerSetter extends GroupBoundsTracker {

    void setGroupMembershipBoundsChanged(GroupIdentifier groupId);

    void setDraggingGroupPosition(GroupIdentifier groupId, Point2D lastPopupLocation);

    void setGroupsDragging(Set<GroupIdentifier> groupIds, boolean isDraggingGroup);

    void updateDeviceBounds(DeviceSerial deviceSerial, Rectangle2D nodeBounds);

    void removeGroup(GroupIdentifier groupId);

    void removeDevice(DeviceSerial deviceSerial);

    void resetLayout();

}
