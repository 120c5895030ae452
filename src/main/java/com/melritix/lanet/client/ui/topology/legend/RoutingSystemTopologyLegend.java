/*
 * Builds the routing legend: adjacency line states, VRF and PBR overlays, route-table error and
 * no-entry overlays and a polling-disabled icon, then a separator and the shared ACL,
 * not-configured and VLAN labels. The device status labels are omitted because false is passed to
 * the parent.
 */
package com.melritix.lanet.client.ui.topology.legend;

import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class RoutingSystemTopologyLegend extends SystemTopologyLegend {

	private final List<JLabel> listLabels = Arrays.asList(
			new JLabel("Adjacency (normal)", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/line_ipsla_normal.png"), SwingConstants.LEFT),
			new JLabel("Adjacency (warning)", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/line_ipsla_drop.png"), SwingConstants.LEFT),
			new JLabel("Adjacency (error)", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/line_ipsla_error.png"), SwingConstants.LEFT),

			new JLabel("VRF Applied", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/overlay_VRF.png"), SwingConstants.LEFT),
			new JLabel("PBR Applied", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/overlay_PBR.png"), SwingConstants.LEFT),
			
			new JLabel("Route Table Retrieval Error", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/overlay_routing_retrievalerror.png"), SwingConstants.LEFT),
			new JLabel("No Route Table Entry", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/overlay_routing_noroute.png"), SwingConstants.LEFT),
			
			new JLabel("Routing Polling Disabled Icon", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/overlay_tech_pollingdisabled_small.png"), SwingConstants.LEFT)
			);
	
	public RoutingSystemTopologyLegend() {
		super(false);
		// The parent added nothing, so the inner panel is empty here and inserting each label at
		// index i keeps the list order. The eight labels fill slots 0 to 7 and the separator lands
		// in slot 8.
		for ( int i = 0; i < listLabels.size(); i++ ) {
			addLabel(listLabels.get(i), i);
		}
		addLabel(new JSeparator(SwingConstants.HORIZONTAL));
		addAclLabel();
		addNotConfiguredLabel();
		addVlanInterfaceLabel();
	}

}
