/*
 * Leaf row placed under a route map entry that has no match clauses, standing for the implicit
 * match of all packets or routes; only column 0 has content.
 */
package com.melritix.lanet.client.ui.routing.pbr.visualization;

import com.melritix.lanet.client.ui.acl.BaseExpandableRow;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class RouteMapImplicitMatchExpandableRow extends BaseExpandableRow {
	private ImageIcon decorator;

	public RouteMapImplicitMatchExpandableRow() {
		super("match (implicit): all packets or routes"); //$NON-NLS-1$
		decorator = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_in_norm.png");
	}

	@Override
	public Object getValueAt(int columnIndex) {
		switch (columnIndex) {
			case 0:
				return this;
			default:
				return ""; //$NON-NLS-1$
		}
	}

	@Override
	public Icon getIcon() {
		return decorator;
	}
}
