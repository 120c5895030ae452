/*
 * Builds the QoS legend on top of the parent's device status labels.
 */
package com.melritix.lanet.client.ui.topology.legend;

import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class QosSystemTopologyLegend extends SystemTopologyLegend {

	private final List<JComponent> listLabels = Arrays.asList(
			new JLabel("QoS Policy Applied", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/overlay_policy.png"), SwingConstants.LEFT)
			); 
	
	public QosSystemTopologyLegend() {
		super(true);
		
		int i;
		// super(true) has already added the five device labels, so inserting the policy label at 0
		// and the separator at 1 places both above them. The plain addLabel calls after the loop
		// append below the device labels.
		for (i = 0; i < listLabels.size(); i++) {
			addLabel(listLabels.get(i), i);
		}
		addLabel(new JSeparator(SwingConstants.HORIZONTAL), i);
		addLabel(new JLabel("QoS Polling Disabled Icon", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/overlay_tech_pollingdisabled_small.png"), SwingConstants.LEFT));
		addLabel(new JSeparator(SwingConstants.HORIZONTAL));
		addAclLabel();
		addNotConfiguredLabel();
		addVlanInterfaceLabel();
	}
	
}
