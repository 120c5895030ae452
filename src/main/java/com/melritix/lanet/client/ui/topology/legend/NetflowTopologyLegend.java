package com.melritix.lanet.client.ui.topology.legend;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.event.NFColorMappingAggregationDataUpdateEvent;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.ColorIcon;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;

import java.awt.Color;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Flow legend whose slot 0 is always the color-mapping panel. setAggregateColorMapping and
 * setSimpleColorMapping swap that panel by index.
 */
public class NetflowTopologyLegend extends SystemTopologyLegend implements ModelSubscriber {

	private static final Logger LOGGER = LogManager.getLogger();
	
	private final ClientServices clientServices;

	private final List<JComponent> listLabels = Arrays.asList(
			new JLabel("Flow Polling Disabled Icon", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/overlay_tech_pollingdisabled_small.png"), SwingConstants.LEFT)
			); 

	private final NFViewId viewId;

	public NetflowTopologyLegend(ClientServices clientServices, boolean addSystemTopologyLegend, NFViewId viewId) {
		super(addSystemTopologyLegend);

		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(viewId);

		this.clientServices = clientServices;
		this.viewId = viewId;

		// Inserts start at index 0, so with addSystemTopologyLegend true they land above the five
		// base device rows. The final order is then mapping panel, separator, polling-disabled
		// row, separator, five device rows, and the ACL, not-configured and VLAN rows.
		int i;
		for (i = 0; i < listLabels.size(); i++) {
			addLabel(listLabels.get(i), i);
		}
		addLabel(new JSeparator(SwingConstants.HORIZONTAL), i);

		// The empty title and empty map make a placeholder panel, so the first removeLabel(0)
		// drops it and no other row.
		String title = "";
		JPanel mappingPanel = createAggregateColorMappingPanel(title, new LinkedHashMap<>());
		addLabel(mappingPanel, 0);

		//Separator for scrolling colormap and color label part
		addLabel(new JSeparator(SwingConstants.HORIZONTAL), 1);

		//historical playback does not show these labels
		if (this.viewId != NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK)) {
			addAclLabel();
			addNotConfiguredLabel();
			addVlanInterfaceLabel();
		}

	}

	/**
	 * Rates are shown in Kbps and byte counts in bytes. Any ColorMappingType without a case here
	 * throws UnsupportedOperationException, so a new constant needs its own branch.
	 */
	public static String getStandardLegendTitle(ColorMappingType colorMappingType) {
		ValidationUtils.checkNull(colorMappingType);
		switch(colorMappingType) {
			case PORT:
				return "Color Mapping By Ports";
			case DSCP:
				return "Color Mapping By " + ColorMappingType.DSCP.getDisplayName();
			case RATE:
				return "Color Mapping By Rates (Kbps)";
			case BYTE_COUNT:
				return "Color Mapping By Byte Count (Bytes)";
			case IP_ADDRESS:
				return "Color Mapping By " + ColorMappingType.IP_ADDRESS.getDisplayName();
			case DISPLAY_FILTER:
				return "Color Mapping By " + ColorMappingType.DISPLAY_FILTER.getDisplayName();
			case PERFORMANCE:
				return "Color Mapping By Performance";
			default:
				throw new UnsupportedOperationException(colorMappingType + " is not currently supported");
		}
	}

	/**
	 * use to create a legend title and display list of simple label map to Color
	 */
	private JPanel createSimpleColorMappingPanel(String title, Map<String, Color> labelToColorMap) {

		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		panel.add(new JLabel(title));

		JPanel innerPanel = new JPanel();
		innerPanel.setOpaque(false);
		innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.PAGE_AXIS));
		// this is in order to indent the colormap values when they are displayed
		innerPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		// Rows follow the map's iteration order. An empty map leaves only the title above an empty
		// indented block.
		for (Map.Entry<String, Color> entry : labelToColorMap.entrySet()) {

			String labelText = entry.getKey();
			Color color = entry.getValue();

			ColorIcon colorIcon = new ColorIcon(color);
			JLabel jLabel = new JLabel(labelText, colorIcon,  SwingConstants.LEFT);
			//show entry as tooltip in case its is chopped off
			jLabel.setToolTipText(labelText);
			innerPanel.add(jLabel);
		}

		panel.add(innerPanel);

		return panel;
	}

	/**
	 * use to display entity flow data
	 */
	private JPanel createAggregateColorMappingPanel(String legendTitle, Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> legendData) {

		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		panel.add(new JLabel(legendTitle));
		JPanel innerPanel = new JPanel();
		innerPanel.setOpaque(false);
		innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.PAGE_AXIS));
		// this is in order to indent the colormap values when they are displayed
		innerPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		// iterate over each filter entry and display icon with entity flow stats
		// this will display the filter color map label and the aggregate byte count and flow count
		for (Map.Entry<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> entry : legendData.entrySet()) {

			ResolvedColorMappingDefinitionAlternateLabelWrapper colorMappingEntry = entry.getKey();
			AggregateFilterData aggregateData = entry.getValue();

			// The row shows the alternate label, while the tooltip carries the full label.
			ColorIcon colorIcon = new ColorIcon(colorMappingEntry.getColor());
			JLabel jLabel = new JLabel(colorMappingEntry.getAlternateLabel(), colorIcon,  SwingConstants.LEFT);
			//show entry as tooltip in case its is chopped off
			jLabel.setToolTipText(colorMappingEntry.getLabel());
			innerPanel.add(jLabel);

			//now put the FLOW count and byte count
			if (aggregateData.getAggregateFlowCount() > 0) {
				// Only entries with a flow count above zero get a second row with bytes and flow
				// count. Zero-flow entries show just the color row.
				String flowLogistics = NFResources.formatLegendFlows(aggregateData.getAggregateBytes(), aggregateData.getAggregateFlowCount());
				jLabel = new JLabel(flowLogistics, SwingConstants.LEFT);
				//show entry as tooltip in case its is chopped off
				jLabel.setToolTipText(colorMappingEntry.getLabel());
				innerPanel.add(jLabel);
			}
		}

		panel.add(innerPanel);

		return panel;
	}

	/**
	 * used to set the filter color map and the flow count and byte count legend
	 * @param title	this is the label for "color mapping by app" for example
	 */
	public void setAggregateColorMapping(String title, Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> legendData) {
		// This relies on slot 0 holding the mapping panel. revalidate makes the layout pick up the
		// swapped component.
		removeLabel(0);
		addLabel(createAggregateColorMappingPanel(title, legendData), 0);
		revalidate();
	}

	/**
	 * use this used when we need to display a legend with a simple title and simple string label with the color
	 * @param title	this is the label for "color mapping by status" for example
	 * @param labelToColorMap	this contains the entity status string with the associated color
	 */
	public void setSimpleColorMapping(String title, Map<String, Color> labelToColorMap) {
		// Same slot-0 swap as setAggregateColorMapping.
		removeLabel(0);
		addLabel(createSimpleColorMappingPanel(title, labelToColorMap), 0);
		revalidate();
	}



	@Override
	public void update(ModelEvent event) {
		// Other event types are ignored.
		if ( event instanceof NFColorMappingAggregationDataUpdateEvent ) {
			NFColorMappingAggregationDataUpdateEvent dataEvent = (NFColorMappingAggregationDataUpdateEvent)event;
			setAggregateColorMapping(dataEvent.getLegendTitle(), dataEvent.getData());
		}
	}
}
