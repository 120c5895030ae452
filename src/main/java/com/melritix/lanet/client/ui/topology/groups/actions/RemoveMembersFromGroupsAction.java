/*
 * Builds group-change operations that remove the selected devices from their groups and submits
 * them through the group service. Unlike the add action, the device serials are picked out of the
 * selection once, in the constructor, and kept as a fixed set. Every firing of the action
 * therefore sends a request for the same devices.
 */
package com.melritix.lanet.client.ui.topology.groups.actions;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoveMembersFromGroupsAction extends AbstractAction {

    private final static Logger LOGGER = LogManager.getLogger();

    private final Window parent;
    private final ClientGroupService groupService;
    private final Set<DeviceSerial> deviceMembersToRemove;

    public RemoveMembersFromGroupsAction(Window parent, ClientGroupService groupService, Set<Object> selectedObjects) {
        ValidationUtils.checkNull(groupService);
        ValidationUtils.checkNull(selectedObjects);

        this.parent = parent;
        this.groupService = groupService;
        // Sized to the whole selection, since at most every entry is a device serial; entries of
        // other types are skipped.
        Set<DeviceSerial> deviceMembersToRemove = new HashSet<>(selectedObjects.size());
        for (Object selectedObject : selectedObjects) {
            if (selectedObject instanceof DeviceSerial) {
                deviceMembersToRemove.add((DeviceSerial)selectedObject);
            }
        }
        // Made read-only so the snapshot stays fixed, and later edits to selectedObjects are not
        // seen.
        this.deviceMembersToRemove = Collections.unmodifiableSet(deviceMembersToRemove);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // No group id is passed; the factory gets only the service and the serials. There is no
        // empty check here, so an empty set is passed on as is.
        List<GroupChangeOp> groupMemberChangeOps = GroupChangeOpFactory.createRemoveMembersFromGroupChangeOps(groupService, deviceMembersToRemove);
        groupService.handleUiGroupChangeRequest(parent, "Removing device(s) from the group(s)...", groupMemberChangeOps);
    }
}
