/*
 * Styles topology groups for Visio export as Rectangle shapes. Expanded groups get a translucent
 * grey fill, a darker edge and a north-west label; other groups take their fill and outline from
 * the badge colour held in GroupData, with the label centred. Highlighting switches the fill to
 * white and doubles the stroke width. The shape size comes from the group's recorded dimension
 * plus a border, or a fixed 800x600 in the cases getVisioShape picks out.
 */
package com.melritix.lanet.client.ui.topology.style.visio;

import com.aspose.diagram.Char;
import com.aspose.diagram.Cp;
import com.aspose.diagram.FormatTxt;
import com.aspose.diagram.Prop;
import com.aspose.diagram.Shape;
import com.aspose.diagram.Txt;
import com.melritix.lanet.client.core.topology.vertex.ExpandedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.TopologyGroup;
import com.melritix.lanet.client.core.topology.visio.VisioCharBuilder;
import com.melritix.lanet.client.core.topology.visio.VisioStyleContext;
import com.melritix.lanet.client.core.topology.visio.VisioVertexStyle;
import com.melritix.lanet.client.ui.topology.data.GroupData;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusHelper;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import edu.uci.ics.jung.visualization.renderers.Renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link VisioGroupStyle} implements a {@link VisioVertexStyle} for {@link TopologyGroup} objects.
 */
public class VisioGroupStyle implements VisioVertexStyle<TopologyGroup> {
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Alpha 120 of 255 lets the shapes inside an expanded group show through its fill.
	 */
	private static final Color EXPANDED_COLOR = new Color(240, 240, 240, 120);
	private static final Color EXPANDED_COLOR_EDGE = EXPANDED_COLOR.darker();
	private static final Color EXPANDED_LABEL_COLOR = Color.WHITE;
	private static final Color EXPANDED_LABEL_BACKGROUND_COLOR = new Color(Color.GRAY.getRed(), Color.GRAY.getGreen(), Color.GRAY.getBlue(), 120);
	private static final Map<QosNodeStatus, Color> EXPANDED_LABEL_BACKGROUND_COLORS;
	static {
		// Builds a status-to-colour table by copying each status colour from GroupStatusHelper
		// with alpha set to 180, then makes it read-only.
		Map<QosNodeStatus, Color> expandedLabelBackgroundColors = new EnumMap<QosNodeStatus, Color>(QosNodeStatus.class);
		
		final int alpha = 180;
		
		// critical
		QosNodeStatus status = QosNodeStatus.CRITICAL;
		Color statusColor = GroupStatusHelper.getStatusColor(status);
		statusColor = new Color(statusColor.getRed(), statusColor.getGreen(), statusColor.getBlue(), alpha);
		expandedLabelBackgroundColors.put(status, statusColor);
		// congested
		status = QosNodeStatus.CONGESTED;
		statusColor = GroupStatusHelper.getStatusColor(status);
		statusColor = new Color(statusColor.getRed(), statusColor.getGreen(), statusColor.getBlue(), alpha);
		expandedLabelBackgroundColors.put(status, statusColor);
		// normal
		status = QosNodeStatus.NORMAL;
		statusColor = GroupStatusHelper.getStatusColor(status);
		statusColor = new Color(statusColor.getRed(), statusColor.getGreen(), statusColor.getBlue(), alpha);
		expandedLabelBackgroundColors.put(status, statusColor);
		// inactive
		status = QosNodeStatus.INACTIVE;
		statusColor = GroupStatusHelper.getStatusColor(status);
		statusColor = new Color(statusColor.getRed(), statusColor.getGreen(), statusColor.getBlue(), alpha);
		expandedLabelBackgroundColors.put(status, statusColor);
		// loading
		status = QosNodeStatus.LOADING;
		statusColor = GroupStatusHelper.getStatusColor(status);
		statusColor = new Color(statusColor.getRed(), statusColor.getGreen(), statusColor.getBlue(), alpha);
		expandedLabelBackgroundColors.put(status, statusColor);
		status = QosNodeStatus.LOADING;
		expandedLabelBackgroundColors.put(status, statusColor);
		EXPANDED_LABEL_BACKGROUND_COLORS = Collections.unmodifiableMap(expandedLabelBackgroundColors);
	}

	/**
	 * Added to each side of a recorded group dimension, so width and height each grow by 200.
	 */
	private static final int GROUP_BORDER = 100;

	@Override
	public Color getDrawColor(VisioStyleContext<? extends TopologyGroup> context) {
		TopologyGroup group = context.getElement();
		// Expanded groups are answered before GroupData is read, so they need no badge.
		if (group instanceof ExpandedTopologyGroup) {
			return EXPANDED_COLOR_EDGE;
		}
		
		// If badge is null, don't draw anything
		GroupIdentifier groupId = group.getId();
		GroupData groupData = context.getData(GroupData.class);

		// The outline is the badge colour darkened; a group with no badge gets null.
		Color color = groupData.getGroupBadge(groupId);
		if (color == null) {
			return null;
		}
		return color.darker();
	}

	@Override
	public Color getFillColor(VisioStyleContext<? extends TopologyGroup> context) {
		TopologyGroup group = context.getElement();
		GroupIdentifier groupId = group.getId();
		GroupData groupData = context.getData(GroupData.class);
		// Expanded is tested before highlighted, so an expanded group keeps its translucent fill
		// even when highlighted.
		if (group instanceof ExpandedTopologyGroup) {
			return EXPANDED_COLOR;
		}
		if (group.isHighlighted()) {
			return Color.WHITE;
		}
		// May be null when the group has no badge.
		return groupData.getGroupBadge(groupId);
	}

	@Override
	public Collection<Char> getLabelFormat(VisioStyleContext<? extends TopologyGroup> context) {
		VisioCharBuilder format = new VisioCharBuilder(1);
		// A single bold Arial run, matching the single Cp(0) marker in getLabelText.
		format.setFont(0, "Arial").setStyle(0, 1).setSize(0, .0972222238779068);
		return format.getElements();
	}

	@Override
	public Collection<FormatTxt> getLabelText(VisioStyleContext<? extends TopologyGroup> context) {
		List<FormatTxt> text = new ArrayList<>();

		TopologyGroup group = context.getElement();
		GroupIdentifier groupId = group.getId();
		GroupData groupData = context.getData(GroupData.class);

		text.add(new Cp(0));
		text.add(new Txt(groupData.getGroupName(groupId)));
		return text;
	}

	@Override
	public Renderer.VertexLabel.Position getPosition(VisioStyleContext<? extends TopologyGroup> context) {
		TopologyGroup group = context.getElement();
		// Expanded groups put their label at the top-left corner so it does not sit over member
		// devices; collapsed groups centre it.
		if (group instanceof ExpandedTopologyGroup) {
			return Renderer.VertexLabel.Position.NW;
		}
		return Renderer.VertexLabel.Position.CNTR;
	}

	@Override
	public BasicStroke getStroke(VisioStyleContext<? extends TopologyGroup> context) {
		TopologyGroup group = context.getElement();
		// Highlighted groups get a stroke twice as wide, 10 against 5.
		if (group.isHighlighted()) {
			return new BasicStroke(10);
		}
		return new BasicStroke(5);
	}
	
	@Override
	public Shape getVisioShape(VisioStyleContext<? extends TopologyGroup> context)
	{
		Shape shape = new Shape();
		TopologyGroup group = context.getElement();
		GroupIdentifier groupId = group.getId();
		GroupData groupData = context.getData(GroupData.class);
		
		Dimension groupDimension = groupData.getGroupDimension(groupId);
		// Collapsed groups with a recorded dimension grow by the border unless fixed-size
		// collapsed groups are on, in which case they become 800x600. With no dimension they are
		// 800x600 as well. For example, 400x300 becomes 600x500 when not fixed-size.
		if (groupData.isGroupCollapsed(groupId)) {
			if (groupData.getUseFixedSizeCollapsedGroups() == false && groupDimension != null) {
				groupDimension.setSize(groupDimension.getWidth() + GROUP_BORDER * 2, groupDimension.getHeight() + GROUP_BORDER * 2);
			}
			else if (groupDimension == null) {
				groupDimension = new Dimension(800, 600);
			}
			else {
				groupDimension.setSize(800, 600);
			}
		}
		else if (groupDimension != null) {
			groupDimension.setSize(groupDimension.getWidth() + GROUP_BORDER * 2, groupDimension.getHeight() + GROUP_BORDER * 2);
		}
		else {
			// As in GroupStyle, an expanded group with no recorded dimension is 800x600.
			groupDimension = new Dimension(800, 600);
		}
		// The chosen pixel size is divided by 144 for the shape's XForm, so 800x600 becomes about
		// 5.56 wide by 4.17 high.
		shape.getXForm().getHeight().setValue(groupDimension.getHeight() / 144);
		shape.getXForm().getWidth().setValue(groupDimension.getWidth() / 144);

		return shape;
	}

	@Override
	public String getVisioMaster(VisioStyleContext<? extends TopologyGroup> context)
	{
		return "Rectangle";
	}
	
	@Override
	public Collection<Prop> getProperties(VisioStyleContext<? extends TopologyGroup> context)
	{
		// Group shapes carry no custom properties; null is returned here.
		return null;
	}
}
