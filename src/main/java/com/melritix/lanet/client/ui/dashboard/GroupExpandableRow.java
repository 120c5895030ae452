/*
 * Shows a group as a tree row. Its name, description and status colour are fetched from the group
 * service by group identifier on each call, not cached. Its icon is a 14x14 rectangle in the
 * status colour, framed by a one-pixel black border and an outer one-pixel border with a null
 * colour. The site, IP-range and tag columns are answered here, and every other column falls
 * through to the base row.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.ui.BorderIcon;
import com.melritix.commons.ui.RectIcon;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusHelper;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import java.awt.Color;

import javax.swing.Icon;

public class GroupExpandableRow extends BaseExpandableRow {
	private final ClientGroupService groupService;
	private GroupIdentifier groupId;

	public GroupExpandableRow(ClientGroupService groupService, GroupIdentifier groupId) {
		// The empty label passed up is not what is displayed; getName asks the service for the
		// name instead.
		super("");
		ValidationUtils.checkNull(groupService);
		ValidationUtils.checkNull(groupId);
		this.groupService = groupService;
		this.groupId = groupId;
	}

	@Override
	public String getName() {
		String name = groupService.getGroupName(groupId);
		// A group the service returns no name for shows an empty name rather than null.
		return (name != null) ? name : "";
	}

	@Override
	public String getDescription() {
		return groupService.getGroupDescription(groupId);
	}

	public GroupIdentifier getId() {
		return groupId;
	}

	public Color getBadge() {
		QosNodeStatus groupStatus = groupService.getGroupStatus(groupId);
		return GroupStatusHelper.getStatusColor(groupStatus);
	}

	@Override
	public Icon getIcon() {
		Icon icon = new RectIcon(14, 14, getBadge());
		icon = new BorderIcon(icon, Color.BLACK, 1);
		icon = new BorderIcon(icon, null, 1);
		return icon;
	}

	/**
	 * @see com.melritix.lanet.client.ui.dashboard.BaseExpandableRow#getValueAt(int)
	 */
	@Override
	public Object getValueAt(int columnIndex) {
		switch (columnIndex) {
		// Columns 8, 9 and 10 hold the site tag, the site's IP ranges as text and the tag names as
		// text; any other index is handled by BaseExpandableRow.
		case 8:
			return getTag(EntityTag.EntityTagType.SITE);

		case 9:
			return getStringRepresentationForIp(getSiteIpRanges());

		case 10:
			return getStringRepresentation(getStringTags());

		default:
			return super.getValueAt(columnIndex);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[groupId=" + getId().getIdString() + "]";
	}
}
