/*
 * Turns a selection into group-membership changes that add devices to one existing group. When the
 * action fires, it keeps only the selected device serials and asks the group-change factory for
 * the matching add operations. It then hands them to the group service with the parent window and
 * a progress message.
 */
package com.melritix.lanet.client.ui.topology.groups.actions;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddToExistingGroupAction extends AbstractAction {

    private final static Logger LOGGER = LogManager.getLogger();
    private Window parent;
    private ClientGroupService groupService;
    /**
     * Kept by reference, so the filtering in actionPerformed sees the set's contents when the
     * action fires, not when it was built.
     */
    private Set<Object> selected;
    private GroupIdentifier groupId;

    public AddToExistingGroupAction(Window parent, ClientGroupService groupService, Set<Object> selected, GroupIdentifier groupId) {
        // Group service, selection and group id are checked here; parent is passed on without a
        // check.
        ValidationUtils.checkNull(groupService);
        ValidationUtils.checkNull(selected);
        ValidationUtils.checkNull(groupId);

        this.parent = parent;
        this.groupService = groupService;
        this.selected = selected;
        this.groupId = groupId;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Entries of any other type are ignored, and duplicate serials collapse in the set.
        Set<DeviceSerial> addedMembers = new HashSet<>();
        for (Object object : selected) {
            if (object instanceof DeviceSerial) {
                DeviceSerial deviceSerial = (DeviceSerial)object;
                addedMembers.add(deviceSerial);
            }
        }

        // If no device serial was selected, no request is sent at all.
        if (!addedMembers.isEmpty()) {
            List<GroupChangeOp> groupMemberChangeOps = GroupChangeOpFactory.createAddMembersToGroupChangeOps(groupService, groupId, addedMembers);
            groupService.handleUiGroupChangeRequest(parent, "Adding device(s) to the group...", groupMemberChangeOps);
        }
    }
}
