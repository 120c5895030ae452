/*
 * Leaf row for one match clause of a route map entry, whose text is the match command string built
 * by PBRConfigureDialog; every column other than 0 is blank.
 */
package com.melritix.lanet.client.ui.routing.pbr.visualization;

import com.melritix.lanet.client.ui.acl.BaseExpandableRow;
import com.melritix.lanet.client.ui.routing.pbr.config.PBRConfigureDialog;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class RouteMapMatchExpandableRow extends BaseExpandableRow {
	private ImageIcon decorator;

	public RouteMapMatchExpandableRow(RouteMapMatch match) {
		// The text is computed once at construction, so later changes to the match object do not
		// show in this row.
		super(PBRConfigureDialog.getMatchCommandDisplayString(match));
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
