package com.melritix.lanet.client.ui.topology.mouse;

import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;

import java.awt.geom.Point2D;

/**
 * Object DnD listener adapted for group DnD. This class define a callback that is called upon the release of a vertex on top of a group object.
 */
public interface GroupDnDListener {

    /**
     * Callback method upon elements dropping into a group.
     * @param objectClass The class of the plugin that reports the drop.
     * @param object The object being dropped
     * @param originalPosition The original position of the object
     * @param destinationGroup The group that the object is dropped into.
     */
    public void objectDroppedOnGroup(Object objectClass, Object object, Point2D originalPosition, CollapsedTopologyGroup destinationGroup);
}
