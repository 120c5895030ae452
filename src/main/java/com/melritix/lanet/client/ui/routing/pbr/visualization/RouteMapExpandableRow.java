/*
 * Top-level tree-table row for one route map, identified by its name and carrying the list of
 * interfaces it is applied to. The model places this row in both column 0 and the interfaces
 * column. Callers can pick an applied or unapplied icon and join the interface names into one
 * display string.
 */
package com.melritix.lanet.client.ui.routing.pbr.visualization;

import com.melritix.lanet.client.ui.acl.BaseExpandableRow;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class RouteMapExpandableRow extends BaseExpandableRow {
	private String routeMapName;
	private List<String> appliedInterfaces;
	private ImageIcon appliedDecorator = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/service_policy.png");
	private ImageIcon unappliedDecorator = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy.png");

	/**
	 * A null interface list is rejected here because getAppliedInterfaceNameDisplayString walks it
	 * without a check; an empty list is accepted.
	 */
	public RouteMapExpandableRow(String routeMapName, List<String> appliedInterfaces) {
		super(routeMapName);
		if (appliedInterfaces == null) {
			throw new IllegalArgumentException("appliedInterfaces is null"); //$NON-NLS-1$
		}
		this.routeMapName = routeMapName;
		this.appliedInterfaces = appliedInterfaces;
	}

	@Override
	public String getId() {
		return routeMapName;
	}

	@Override
	public Object getValueAt(int columnIndex) {
		switch (columnIndex) {
			case 0:
			case RouteMapTreeTableModel.INTERFACES_INDEX:
				return this;
			default:
				return ""; //$NON-NLS-1$
		}
	}

	@Override
	public Icon getIcon() {
		return unappliedDecorator;
	}

	public Icon getIcon(boolean isApplied) {
		if (isApplied) {
			return appliedDecorator;
		} else {
			return unappliedDecorator;
		}
	}

	/**
	 * Sorts the stored list in place with the primary collator, so the list given to the
	 * constructor is reordered, then joins with ", ": ["Gi0/2", "Gi0/1"] gives "Gi0/1, Gi0/2", and
	 * an empty list gives an empty string.
	 */
	public String getAppliedInterfaceNameDisplayString() {
		StringBuffer buf = new StringBuffer();
		Collections.sort(appliedInterfaces, Utils.getPrimaryCollator());

		for (int i = 0; i < appliedInterfaces.size(); i++) {
			buf.append(appliedInterfaces.get(i));
			if (i != appliedInterfaces.size() - 1) {
				buf.append(", "); //$NON-NLS-1$
			}
		}
		return buf.toString();
	}
}
