package com.melritix.lanet.client.ui.ipsla.configure.tree;

import com.jidesoft.grid.DefaultExpandableRow;

/**
 * Fixed top row for ungrouped tests. Only column 0 has a label.
 */
public class IpslaParentRow extends DefaultExpandableRow {
	@Override
	public Object getValueAt(int columnIndex) {
		switch (columnIndex) {
		case 0: return "Tests";
		default: return "";
		}
	}
}
