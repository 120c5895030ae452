/*
 * Supplies how topology groups look in a JUNG graph view: fill and outline paint, label text,
 * colors and position, font, shape, stroke and tooltip. Each getter reads the group from the
 * StyleContext, and most also fetch the shared GroupData from it to look up values by the group's
 * id. ExpandedTopologyGroup vertices get fixed translucent colors and a top-left label, while
 * other groups take their badge color from GroupData and a centered label. getFont keeps the last
 * view scale and derived font in instance fields, so one instance carries state between render
 * calls.
 */
package com.melritix.lanet.client.ui.topology.style;

import com.melritix.commons.jung.style.StyleContext;
import com.melritix.commons.jung.style.VertexStyle;
import com.melritix.lanet.client.core.topology.vertex.ExpandedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.TopologyGroup;
import com.melritix.lanet.client.ui.topology.data.GroupData;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusHelper;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.renderers.Renderer;
import edu.uci.ics.jung.visualization.transform.MutableTransformer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToolTip;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-group values are looked up through GroupData on every call; the only per-instance state is
 * the font cache and the icon, popup and shadow fields.
 */
public class GroupStyle implements VertexStyle<TopologyGroup> {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Labels will be scaled starting with this font
     */
    private static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 100);
    /**
     * Color used for expanded groups
     */
    private static final Color EXPANDED_COLOR = new Color(240, 240, 240, 120);
    /**
     * Edge-color used for expanded groups
     */
    private static final Color EXPANDED_COLOR_EDGE = EXPANDED_COLOR.darker();
    /**
     * Color used for label on expanded groups
     */
    private static final Color EXPANDED_LABEL_COLOR = Color.WHITE;
    /**
     * Labels for extended groups will have this background color
     */
    private static final Color EXPANDED_LABEL_BACKGROUND_COLOR = new Color(Color.GRAY.getRed(), Color.GRAY.getGreen(), Color.GRAY.getBlue(), 120);
    /**
     * Labels for extended group background colors vary as a function of the group's status
     */
    private static final Map<QosNodeStatus, Color> EXPANDED_LABEL_BACKGROUND_COLORS;
    static {
        // we only set up the status-based background colors once since we re-use them later
        Map<QosNodeStatus, Color> expandedLabelBackgroundColors = new EnumMap<>(QosNodeStatus.class);
        // Alpha 180 of 255 keeps each status color partly see-through; the map is an EnumMap keyed
        // by status and wrapped read-only so it can be shared as a constant.
        int alpha = 180;
        QosNodeStatus status;

        status = QosNodeStatus.CRITICAL;
        Color statusColor = GroupStatusHelper.getStatusColor(status);
        // Color is immutable, so the status color is rebuilt from its RGB parts to replace only
        // its alpha.
        statusColor = new Color(statusColor.getRed(), statusColor.getGreen(), statusColor.getBlue(), alpha);
        expandedLabelBackgroundColors.put(status, statusColor);

        status = QosNodeStatus.CONGESTED;
        statusColor = GroupStatusHelper.getStatusColor(status);
        statusColor = new Color(statusColor.getRed(), statusColor.getGreen(), statusColor.getBlue(), alpha);
        expandedLabelBackgroundColors.put(status, statusColor);

        status = QosNodeStatus.NORMAL;
        statusColor = GroupStatusHelper.getStatusColor(status);
        statusColor = new Color(statusColor.getRed(), statusColor.getGreen(), statusColor.getBlue(), alpha);
        expandedLabelBackgroundColors.put(status, statusColor);

        status = QosNodeStatus.INACTIVE;
        statusColor = GroupStatusHelper.getStatusColor(status);
        statusColor = new Color(statusColor.getRed(), statusColor.getGreen(), statusColor.getBlue(), alpha);
        expandedLabelBackgroundColors.put(status, statusColor);

        status = QosNodeStatus.LOADING;
        statusColor = GroupStatusHelper.getStatusColor(status);
        statusColor = new Color(statusColor.getRed(), statusColor.getGreen(), statusColor.getBlue(), alpha);
        expandedLabelBackgroundColors.put(status, statusColor);

        status = QosNodeStatus.LOADING;
        expandedLabelBackgroundColors.put(status, statusColor);

        EXPANDED_LABEL_BACKGROUND_COLORS = Collections.unmodifiableMap(expandedLabelBackgroundColors);
    }
    /**
     * Border ensures there is sufficient room for the group label
     */
    private static final int GROUP_BORDER = 100;
    /**
     * Returned unchanged by getIcon; null means the vertex has no icon.
     */
    private Icon icon = null;
    // The popup component for this vertex object. When null, the UI doesn't create a popup window.
    private JComponent popupComponent = null;
    private volatile Color labelShadowColor = null; // null so no drop shadow is drawn behind the labels
    /**
     * A set of variables to keep track of scaled-name data
     */
    private volatile boolean scaleNames = true;
    /**
     * font is only assigned inside getFont's change check, so it stays null until the view scale
     * or the scaleNames flag first differs from these starting values.
     */
    private volatile double scale = 0;
    private volatile Font font;

    public GroupStyle() {

    }

    /**
     * Expanded groups get a fixed outline; other groups get a darker shade of their GroupData
     * badge, or null when GroupData has no badge for the id.
     */
    @Override
    public Paint getDrawPaint(StyleContext<? extends TopologyGroup> context) {

        TopologyGroup group = context.getElement();

        if (group instanceof ExpandedTopologyGroup) {
            return EXPANDED_COLOR_EDGE;
        }

        GroupIdentifier groupId = group.getId();
        GroupData groupData = context.getData(GroupData.class);

        // darker() scales each RGB part by 0.7, so a badge of (200,100,50) is outlined in
        // (140,70,35).
        Color color = groupData.getGroupBadge(groupId);
        if (color == null) {
            return null;
        } else {
            return color.darker();
        }
    }

    /**
     * GroupData is fetched before the type check but used only for groups that are neither
     * expanded nor highlighted; the badge it returns may be null.
     */
    @Override
    public Paint getFillPaint(StyleContext<? extends TopologyGroup> context) {

        TopologyGroup group = context.getElement();
        GroupIdentifier groupId = group.getId();
        GroupData groupData = context.getData(GroupData.class);

        if (group instanceof ExpandedTopologyGroup) {
            return EXPANDED_COLOR;
        } else {
            if (group.isHighlighted()) {
                return Color.WHITE;
            } else {
                return groupData.getGroupBadge(groupId);
            }
        }
    }

    /**
     * Builds a font that grows as the view zooms out, so labels stay readable, and reuses it until
     * the zoom or the GroupData flag changes.
     */
    @Override
    public Font getFont(StyleContext<? extends TopologyGroup> context) {

        // GroupData tells whether the names are scaled
        GroupData groupData = context.getData(GroupData.class);
        boolean scaleNames = groupData.getScaleName();

        MutableTransformer transformer = context.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW);

        // Only update the font when necessary (when the scale changes)
        double currentScale = transformer.getScale();
        // Deriving a Font is skipped when neither input changed, so repeated calls at one zoom
        // level return the cached instance.
        if (this.scale != currentScale || scaleNames != this.scaleNames) {
            this.scaleNames = scaleNames;
            this.scale = currentScale;
            if (scaleNames) {
                // Dividing by the view scale aims for about 10 points on screen: at scale 0.05
                // this gives 200, and at scale 0.5 it gives 20, which the next line raises to the
                // 100-point minimum.
                int fontSize = (int) Math.round(10 / this.scale);
                fontSize = fontSize < DEFAULT_FONT.getSize() ? DEFAULT_FONT.getSize() : fontSize;
                this.font = DEFAULT_FONT.deriveFont(DEFAULT_FONT.getStyle(), fontSize);
            } else {
                this.font = DEFAULT_FONT;
            }
        }
        return this.font;
    }

    @Override
    public Icon getIcon(StyleContext<? extends TopologyGroup> context) {
        return this.icon;
    }

    /**
     * Expanded groups always get the translucent gray background; other groups get solid gray only
     * while picked, and null otherwise, so no background is drawn.
     */
    @Override
    public Color getLabelBackgroundColor(StyleContext<? extends TopologyGroup> context) {

        TopologyGroup group = context.getElement();

        if (group instanceof ExpandedTopologyGroup) {
            return EXPANDED_LABEL_BACKGROUND_COLOR;
        } else {
            return context.isPicked() ? Color.GRAY : null;
        }
    }

    /**
     * White text on picked groups matches the gray background chosen above; unpicked, non-expanded
     * groups get black text.
     */
    @Override
    public Color getLabelForegroundColor(StyleContext<? extends TopologyGroup> context) {

        TopologyGroup group = context.getElement();

        if (group instanceof ExpandedTopologyGroup) {
            return EXPANDED_LABEL_COLOR;
        } else {
            return context.isPicked() ? Color.WHITE : Color.BLACK;
        }
    }

    /**
     * Uses the HSB brightness, which is the largest RGB part divided by 255: (200,50,50) gives
     * about 0.78 and counts as bright.
     */
    @SuppressWarnings("unused")
    private boolean isBrightColor(Color color) {
        float[] hsbvals = new float[3];
        Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsbvals);
        if (hsbvals[2] > .7) {
            return true;
        }
        return false;
    }

    @Override
    public Color getLabelShadowColor(StyleContext<? extends TopologyGroup> context) {

        return this.labelShadowColor;
    }

    /**
     * The name comes from GroupData by group id and also serves as the tooltip text.
     */
    @Override
    public String getLabelText(StyleContext<? extends TopologyGroup> context) {

        TopologyGroup group = context.getElement();
        GroupIdentifier groupId = group.getId();
        GroupData groupData = context.getData(GroupData.class);
        return groupData.getGroupName(groupId);
    }

    @Override
    public JComponent getPopupComponent(StyleContext<? extends TopologyGroup> context) {
        return this.popupComponent;
    }

    /**
     * Expanded groups put the label at the top-left corner (NW); other groups center it.
     */
    @Override
    public Renderer.VertexLabel.Position getPosition(StyleContext<? extends TopologyGroup> context) {

        TopologyGroup group = context.getElement();
        if (group instanceof ExpandedTopologyGroup) {
            return Renderer.VertexLabel.Position.NW;
        } else {
            return Renderer.VertexLabel.Position.CNTR;
        }
    }

    /**
     * Size comes from GroupData's collapse state and stored dimension, not from the vertex type;
     * every result is a rectangle centered on the vertex position.
     */
    @Override
    public Shape getShape(StyleContext<? extends TopologyGroup> context) {

        TopologyGroup group = context.getElement();
        GroupIdentifier groupId = group.getId();
        GroupData groupData = context.getData(GroupData.class);
        Dimension groupDimension = groupData.getGroupDimension(groupId);

        // Collapsed groups use the fixed 800 by 600 box when the fixed-size setting is on or no
        // dimension is stored.
        if (groupData.isGroupCollapsed(groupId)) {
            if (groupData.getUseFixedSizeCollapsedGroups() || groupDimension == null) {
                return TopologyStyleUtils.makeRect(800, 600);
            } else {
                // GROUP_BORDER pads each side, so a 1000 by 500 group becomes a 1200 by 700
                // rectangle.
                return TopologyStyleUtils.makeRect(groupDimension.getWidth() + GROUP_BORDER * 2, groupDimension.getHeight() + GROUP_BORDER * 2);
            }
        } else {
            if (groupDimension != null) {
                return TopologyStyleUtils.makeRect(groupDimension.getWidth() + GROUP_BORDER * 2, groupDimension.getHeight() + GROUP_BORDER * 2);
            } else {
                // 800 by 600 is the fallback when an expanded group has no stored dimension.
                return TopologyStyleUtils.makeRect(800, 600);
            }
        }
    }

    /**
     * Highlighted groups get a stroke twice as wide, 10 instead of 5; a new stroke is created on
     * every call.
     */
    @Override
    public Stroke getStroke(StyleContext<? extends TopologyGroup> context) {
        TopologyGroup group = context.getElement();
        if (group.isHighlighted()) {
            return new BasicStroke(10);
        } else {
            return new BasicStroke(5);
        }
    }

    /**
     * Wraps the plain tooltip text in a borderless JToolTip sized to its preferred size, so its
     * bounds fit the text before it is returned.
     */
    @Override
    public JComponent getToolTipComponent(StyleContext<? extends TopologyGroup> context) {

        JToolTip tooltipComponent = new JToolTip();
        tooltipComponent.setBorder(BorderFactory.createEmptyBorder());
        tooltipComponent.setTipText(getToolTipText(context));
        tooltipComponent.setSize(tooltipComponent.getPreferredSize());
        return tooltipComponent;
    }

    /**
     * Tooltip text is the same as the label text, so both change together if GroupData renames the
     * group.
     */
    @Override
    public String getToolTipText(StyleContext<? extends TopologyGroup> context) {
        return getLabelText(context);
    }

}
