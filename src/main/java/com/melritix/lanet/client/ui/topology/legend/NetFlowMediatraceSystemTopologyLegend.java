/*
 * Builds the Mediatrace flow legend: color swatches for four segment states and a polling-disabled
 * icon, then a separator and the shared ACL, not-configured and VLAN labels. The device labels are
 * left out. Static accessors expose a title and the same four label-to-color pairs for use outside
 * the panel.
 */
package com.melritix.lanet.client.ui.topology.legend;

import com.melritix.lanet.client.core.topology.netflow.model.MediatraceFlowSegmentImpl;
import com.melritix.lanet.client.ui.util.ColorIcon;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class NetFlowMediatraceSystemTopologyLegend extends SystemTopologyLegend {

	private final List<JLabel> listLabels = Arrays.asList(
			new JLabel("Normal", new ColorIcon(MediatraceFlowSegmentImpl.GOOD), SwingConstants.LEFT),
			new JLabel("Warning (Packet Drop)", new ColorIcon(MediatraceFlowSegmentImpl.WARNING), SwingConstants.LEFT),
			new JLabel("Failed", new ColorIcon(MediatraceFlowSegmentImpl.FAILED), SwingConstants.LEFT),
			new JLabel("No Data", new ColorIcon(MediatraceFlowSegmentImpl.NO_DATA), SwingConstants.LEFT),
			new JLabel("Flow Polling Disabled Icon", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/overlay_tech_pollingdisabled_small.png"), SwingConstants.LEFT)
			);

	private static final String LEGEND_LABEL = "Mediatrace Color Mapping";
	/**
	 * A LinkedHashMap keeps insertion order, so readers iterate Normal, Warning, Failed and No
	 * Data, which matches the order of the swatch labels above.
	 */
	private static final Map<String, Color> LABEL_TO_COLOR_MAP = new LinkedHashMap<String, Color>() {{
		put("Normal", MediatraceFlowSegmentImpl.GOOD);
		put("Warning (Packet Drop)", MediatraceFlowSegmentImpl.WARNING);
		put("Failed", MediatraceFlowSegmentImpl.FAILED);
		put("No Data", MediatraceFlowSegmentImpl.NO_DATA);
	}};

	public NetFlowMediatraceSystemTopologyLegend() {
		super(false);
		for ( int i = 0; i < listLabels.size(); i++ ) {
			addLabel(listLabels.get(i), i);
		}
		addLabel(new JSeparator(SwingConstants.HORIZONTAL));
		addAclLabel();
		addNotConfiguredLabel();
		addVlanInterfaceLabel();
	}

	public static String getLegendTitle() {
		return LEGEND_LABEL;
	}

	/**
	 * Returns the static map itself, so every caller sees and shares the same instance.
	 */
	public static Map<String, Color> getLabelToColorMap() {
		return LABEL_TO_COLOR_MAP;
	}
}
