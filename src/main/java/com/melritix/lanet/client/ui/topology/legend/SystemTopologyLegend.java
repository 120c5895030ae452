/*
 * Provides the shared legend panel that every topology legend here extends. Rows go into a
 * vertical inner panel through addLabel and removeLabel, which take either a component or a slot
 * index, and subclasses rely on those indexes to insert or replace rows. The constructor flag
 * decides whether five device status rows come first. The three helper methods append the common
 * ACL, not-configured and VLAN rows.
 */
package com.melritix.lanet.client.ui.topology.legend;

import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SystemTopologyLegend extends JPanel {

	private final List<JComponent> listLabels = Arrays.asList(
			new JLabel("Normal", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device.png"), SwingConstants.LEFT),
			new JLabel("Drops (See Alerts)", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device_congested.png"), SwingConstants.LEFT),
			new JLabel("Warning", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device_warning.png"), SwingConstants.LEFT),
			new JLabel("Down", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device_down.png"), SwingConstants.LEFT),
			new JLabel("All Polling Disabled", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device_pollingDisabled.png"), SwingConstants.LEFT)
			); 
	
	/**
	 * Holds every legend row; the outer panel only wraps it with a black line border.
	 */
	private JPanel innerPanel = new JPanel();

	public SystemTopologyLegend(boolean addSystemTopologyLegend) {
		setBorder(BorderFactory.createLineBorder(Color.BLACK));
		setBackground(new Color(255, 255, 255, 130));
		setOpaque(false);

		add(innerPanel);
		innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.PAGE_AXIS));
		innerPanel.setOpaque(false);
		innerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		innerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		// When true these five rows take slots 0 to 4, so any later index-based insert by a
		// subclass lands before them. When false the inner panel starts empty.
		if (addSystemTopologyLegend) {
			for (int i = 0; i < listLabels.size(); i++) {
				addLabel(listLabels.get(i));
			}
		}
	}
	
	protected void addLabel(JComponent component) {
		innerPanel.add(component);
	}
	
	protected void addLabel(JComponent component,  int index) {
		innerPanel.add(component, index);
	}
	
	/**
	 * Removing by index shifts later rows up by one, so callers remove and then re-add at the same
	 * index to keep the row order.
	 */
	protected void removeLabel(int index) {
		innerPanel.remove(index);
	}
	
	protected void removeLabel(JComponent component) {
		innerPanel.remove(component);
	}

	protected void addAclLabel() {
		addLabel(new JLabel("ACL Applied", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/overlay_ACL.png"), SwingConstants.LEFT));
	}
	
	protected void addNotConfiguredLabel() {
		addLabel(new JLabel("Not configured", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/monitor_only_lg.png"), SwingConstants.LEFT));
	}
	
	protected void addVlanInterfaceLabel() {
		addLabel(new JLabel("VLAN", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/standard_vlan.png"), SwingConstants.LEFT));
	}
	
}
