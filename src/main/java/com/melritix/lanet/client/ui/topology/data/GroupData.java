/*
 * Answers display questions about topology groups. Most answers are keyed by a GroupIdentifier,
 * while scaling and fixed-size collapsed groups are single settings that apply to all groups.
 */
package com.melritix.lanet.client.ui.topology.data;

import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import java.awt.Color;
import java.awt.Dimension;

public interface GroupData {

	boolean getScaleName();
	
	boolean isGroupCollapsed(GroupIdentifier identifier);
	
	String getGroupName(GroupIdentifier identifier);
	
	Color getGroupBadge(GroupIdentifier identifier);
	
	QosNodeStatus getGroupStatus(GroupIdentifier identifier);
	
	Dimension getGroupDimension(GroupIdentifier identifier);

	boolean getUseFixedSizeCollapsedGroups();
}
