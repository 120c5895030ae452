/*
 * Orders sibling rows so that every group row comes before every non-group row, and rows of the
 * same kind are ordered by name with the primary collator; for example, groups "b" and "a" sort as
 * "a", "b".
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.lanet.commons.core.ip.util.Utils;

import java.util.Comparator;

public class GroupTreeComparator implements Comparator<BaseExpandableRow> {
	private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();

	@Override
	public int compare(BaseExpandableRow left, BaseExpandableRow right) {
		if ((left instanceof GroupExpandableRow) && (!(right instanceof GroupExpandableRow))) {
			return -1;
		}
		if ((!(left instanceof GroupExpandableRow)) && (right instanceof GroupExpandableRow)) {
			return 1;
		}
		return PRIMARY_COLLATOR.compare(left.getName(), right.getName());
	}
}
