/*
 * Menu action that starts an animated zoom to a topology item. When the item is a device serial
 * inside a collapsed group, the group is used as the zoom target instead. The resolved item is
 * animated only when the topology reports vertex bounds for it. The request goes to the animation
 * controller asynchronously, so actionPerformed returns before the zoom runs.
 */
package com.melritix.lanet.client.ui.actions;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.animation.controller.command.AnimationCommands;
import com.melritix.lanet.client.core.topology.groups.animation.controller.request.StartAnimationRequest;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ZoomToDeviceAction extends AbstractAction {
    private Object target;
    private final NetworkTopology topology;
    private final ClientGroupService groupService;
    private final AnimationController animationController;

    public ZoomToDeviceAction(Object target, NetworkTopology topology, ClientGroupService groupService, AnimationController animationController) {
        // The name passed to super becomes the action's display text.
        super("Zoom to Device");
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(topology);
        ValidationUtils.checkNull(groupService);
        ValidationUtils.checkNull(animationController);

        this.target = target;
        this.topology = topology;
        this.groupService = groupService;
        this.animationController = animationController;
    }

    public void actionPerformed(ActionEvent ae) {
        Object resolved = target;
        if (target instanceof DeviceSerial) {
            DeviceSerial device = (DeviceSerial) target;
            // For a device inside a collapsed group, the group's vertex is used as the zoom
            // target.
            if (groupService.hasCollapsedGroupWithMember(device)) {
                GroupIdentifier group = groupService.getGroupIdWithMember(device);
                // The target field keeps the DeviceSerial, so later invocations resolve it again
                // against the current group state.
                resolved = new CollapsedTopologyGroup(group);
            }
        }

        // Null bounds for the resolved item skip the animation entirely, so the action then does
        // nothing.
        if (topology.getVertexBounds(resolved) != null) {
            // The request carries the START command, the resolved item and the topology for the
            // controller to animate.
            StartAnimationRequest request = new StartAnimationRequest(this, AnimationCommands.START, resolved, topology);
            animationController.executeAsync(request);
        }
    }
}
