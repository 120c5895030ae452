package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

/**
 * Enum where are listed the available group names of Lan Nodes for LAN Reports.
 */
public enum LanReportGroupNames implements Labeled {

	/**
	 * The labels are also the display names that getEnumFromDisplayName matches, so renaming one
	 * changes which strings resolve.
	 */
	DEVICE("Device"),
	SYSTEM("System");

	private final String m_groupName;
	LanReportGroupNames(String groupName) {
		this.m_groupName = groupName;
	}

	@Override
	public String getDisplayName() {
		return m_groupName;
	}

	public String getGroupName() {
		return m_groupName;
	}

	/**
	 * Case-sensitive exact match on the label; a name matching no constant throws
	 * IllegalArgumentException.
	 */
	public static LanReportGroupNames getEnumFromDisplayName(String displayName) {
		ValidationUtils.checkEmptyString(displayName);
		for (LanReportGroupNames groupName : LanReportGroupNames.values()) {
			if (groupName.getDisplayName().equals(displayName)) {
				return groupName;
			}
		}

		//Normally, shouldn't get to this point
        String msg = "Unable to retrieve group name with given display name: " + displayName;
		throw new IllegalArgumentException(msg);
	}

}
