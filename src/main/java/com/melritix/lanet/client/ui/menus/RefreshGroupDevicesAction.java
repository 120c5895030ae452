/*
 * Swing action labelled "Refresh Group Devices" that asks for a refresh of every device in one
 * group. It keeps only the group's identifier and reads the group from the group service when
 * clicked, so members added or removed after the action was built are taken into account.
 */
package com.melritix.lanet.client.ui.menus;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;

public class RefreshGroupDevicesAction extends AbstractAction {
	private final GroupIdentifier groupId;
	private final ClientGroupService groupService;
	private final ClientActions clientActions;

	public RefreshGroupDevicesAction(GroupIdentifier groupId, ClientGroupService groupService, ClientActions clientActions) {
		super("Refresh Group Devices");

		ValidationUtils.checkNull(groupId);
		ValidationUtils.checkNull(groupService);
		ValidationUtils.checkNull(clientActions);

		this.groupId = groupId;
		this.groupService = groupService;
		this.clientActions = clientActions;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Group2 group = groupService.getGroup(groupId);
		Set<DeviceSerial> groupMembers = group.getMembers();

		// One refresh request is issued per member serial, in the set's iteration order; an empty
		// group issues none.
		for (DeviceSerial groupMember : groupMembers) {
			clientActions.handleRefreshDevice(groupMember);
		}
	}

}
