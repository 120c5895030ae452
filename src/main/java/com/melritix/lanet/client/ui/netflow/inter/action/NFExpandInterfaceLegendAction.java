/*
 * Toggles a split pane between a saved first-pane proportion and a proportion of 0, from a button
 * action or a double-click. The expanded flag is kept in client preferences for each device serial
 * and interface. The constructor only sets the button's icon and tooltip from that flag.
 */
package com.melritix.lanet.client.ui.netflow.inter.action;

import com.jidesoft.swing.JideSplitPane;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

public class NFExpandInterfaceLegendAction extends MouseAdapter implements ActionListener {

	private final ClientPreferences preferences;
	private final DeviceSerial serial;
	private final String interfaceName;
	private final JButton button;
	private final JideSplitPane splitPane;
	/**
	 * First-pane proportion to restore on collapse; it is loaded from preferences and overwritten
	 * with the live value each time the pane expands.
	 */
	private double proportion;

	public NFExpandInterfaceLegendAction(DeviceSerial serial, String interfaceName, JButton button, JideSplitPane splitPane, ClientPreferences preferences) {
		this.serial = serial;
		this.interfaceName = interfaceName;
		this.button = button;
		this.splitPane = splitPane;
		this.preferences = preferences;
		proportion = preferences.getInterfaceDoublePreference("nfLegendProportion", serial, interfaceName);
		if (isExpanded()) {
			setExpandedDisplay();
		} else {
			setCollapsedDisplay();
		}
	}

	private void setExpanded() {
		if (isExpanded()) {
			collapse();
		} else {
			expand();
		}
		// isExpanded still reads the old preference at this point, so storing its negation records
		// the new state.
		preferences.putInterfaceBooleanPreference("nfLegendExpanded", serial, interfaceName, !isExpanded());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		setExpanded();
	}

	private void expand() {
		proportion = splitPane.getProportions()[0];
		// A proportion of 0 gives the first pane no share of the split.
		splitPane.setProportions(new double[] {0});
		setExpandedDisplay();
	}

	private void collapse() {
		splitPane.setProportions(new double[]{proportion});
		setCollapsedDisplay();
	}

	private void setExpandedDisplay() {
		button.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/collapse.png"));
		button.setToolTipText("Collapse legend panel");
	}

	private void setCollapsedDisplay() {
		button.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/expand.png"));
		button.setToolTipText("Expand legend panel");
	}

	@Override
	public void mouseClicked(MouseEvent me) {
		if (me.getClickCount() == 2) {
			setExpanded();
		}
	}

	private boolean isExpanded() {
		return preferences.getInterfaceBooleanPreference("nfLegendExpanded", serial, interfaceName);
	}
}
