/*
 * Builds the IP SLA topology legend: four line and overlay icon labels, a horizontal separator,
 * then the ACL, not-configured and VLAN labels that SystemTopologyLegend supplies. It passes false
 * to the parent, so none of the device status labels appear.
 */
package com.melritix.lanet.client.ui.topology.legend;

import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class IpSlaSystemTopologyLegend extends SystemTopologyLegend {

	private final List<JComponent> listLabels = Arrays.asList(
			new JLabel("Normal", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/line_ipsla_normal.png"), SwingConstants.LEFT),
			new JLabel("Drops", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/line_ipsla_drop.png"), SwingConstants.LEFT),
			new JLabel("Timeout/Error", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/line_ipsla_error.png"), SwingConstants.LEFT),
			new JLabel("IP SLA Polling Disabled Icon", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/overlay_tech_pollingdisabled_small.png"), SwingConstants.LEFT)
			); 
	
	public IpSlaSystemTopologyLegend() {
		super(false);
		// With super(false) the inner panel starts empty, so inserting at index i is the same as
		// appending in list order.
		for (int i = 0; i < listLabels.size(); i++) {
			addLabel(listLabels.get(i), i);
		}
		addLabel(new JSeparator(SwingConstants.HORIZONTAL));
		addAclLabel();
		addNotConfiguredLabel();
		addVlanInterfaceLabel();
	}

}
