/*
 * Builds the form for a route-map entry's ToS set command. It offers a combo box of IpTos values
 * shown by display name and preselects the existing set's value when editing. performChange wraps
 * the selection in a RouteMapSetTos, then passes an add op and, when a set already exists, a
 * remove op for it to replaceSet.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetTos;
import com.melritix.lanet.commons.domain.qos.IpTos;

import java.awt.Component;
import java.awt.Dialog;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;

public class SetTosPanel extends AddEditSetCommandPanel {

	/**
	 * Holds IpTos items, and performChange casts the selected item back to IpTos.
	 */
	private JComboBox tosCombo;

	public SetTosPanel(Dialog parent, ConfigModel model, String routeMapName, int sequence, RouteMapSet existingSet) {
		super(parent, model, routeMapName, sequence, existingSet);
	}

	@Override
	JPanel getPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder("Set TOS"));
		GroupLayout panelLayout = new GroupLayout(panel);
		panel.setLayout(panelLayout);

		// IpTos.values() returns a collection here, not an array, so it is converted with toArray.
		// The combo then selects the first item whenever that array is non-empty.
		tosCombo = new JComboBox(IpTos.values().toArray());
		tosCombo.setRenderer(new ComboBoxRenderer());
		JLabel label = new JLabel("ToS Value");

		panelLayout.setHorizontalGroup(panelLayout.createSequentialGroup()
				.addComponent(label).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(tosCombo));
		panelLayout.setVerticalGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
				.addComponent(label, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(tosCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE));

		// A set of any other type throws RuntimeException before any value is loaded.
		if (existingSet != null) {
			if (!(existingSet instanceof RouteMapSetTos)) {
				// sanity check
				throw new RuntimeException("existing set not of type RouteMapSetTos");
			}

			RouteMapSetTos set = (RouteMapSetTos)existingSet;
			// Selection succeeds only if the stored value equals one of the listed items.
			// Otherwise the first item stays selected.
			tosCombo.setSelectedItem(set.getTosValue());
		}

		((AddEditSetCommandDialog)parent).enableOkButton(true);
		return panel;
	}

	@Override
	void performChange(ConfigEditor editor) {
		// Both ops are built up front. The removal runs first and, if it throws, the add is
		// skipped. The failure is logged and shown to the user, not rethrown.
		RemoveRouteMapSetOp removeOp = null;
		if (existingSet != null) {
			removeOp = ChangeOpFactory.getInstance().makeRemoveRouteMapSetOp(routeMapName, sequence, existingSet);
		}
		// Even an unchanged selection produces a fresh set, so saving without edits still removes
		// and re-adds it.
		RouteMapSetTos set = new RouteMapSetTos((IpTos)tosCombo.getSelectedItem());

		AddRouteMapSetOp addOp = ChangeOpFactory.getInstance().makeAddRouteMapSetOp(routeMapName, sequence, set);

		replaceSet(editor, removeOp, addOp);
	}

	/**
	 * Shows each IpTos by display name and copies the list's selection colours so chosen rows stay
	 * highlighted. A single label is reconfigured and returned for every cell, with a one-pixel
	 * empty border on the left.
	 */
	private static class ComboBoxRenderer extends JLabel implements ListCellRenderer {

		public ComboBoxRenderer() {
			setOpaque(true);
			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);
			setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			// The cast holds because the combo is filled only with IpTos items.
			setText(((IpTos)value).getDisplayName());

			return this;
		}
	}
}
