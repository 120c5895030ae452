package com.melritix.lanet.client.ui.topology.system;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.awt.Dimension;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Read-only view of device and group bounds in the topology, used while laying out and dragging
 * groups.
 */
public interface GroupBoundsTracker {

    // area occupied by all the devices
    Area getOccupiedArea();

    Rectangle2D getDeviceBounds(DeviceSerial deviceSerial);

    Rectangle2D getGroupBounds(GroupIdentifier id);

    Point2D getGroupCenter(GroupIdentifier id);

    Dimension getGroupDimension(GroupIdentifier id);

    boolean isDraggingGroup(GroupIdentifier id);

    // returns true if the device is being moved together with a group
    boolean isInDraggingGroup(DeviceSerial serial);

    /**
     * Position of a device as a group member, used while the group is moved.
     */
    Point2D getGroupMemberPosition(DeviceSerial serial);

    boolean hasDeviceBounds(DeviceSerial deviceSerial);
}
