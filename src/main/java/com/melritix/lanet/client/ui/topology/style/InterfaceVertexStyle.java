/*
 * Decides how each interface vertex of a topology graph is drawn: its base icon, overlaid badges,
 * label and HTML tooltip. getIcon first records the current view zoom in the shared scale field.
 * It then picks a base icon from a fixed table keyed by interface kind and state and, unless the
 * interface is loading, layers badges for ACLs, QoS policies, bandwidth, route maps and VRFs on
 * top. getBaseIcon, getBadges and getLabelText read scale but never set it, so they return null,
 * an empty list or an empty label until getIcon has run with a zoom of at least 18%. The
 * technology type fixed at construction decides which badges and tooltip lines appear.
 */
package com.melritix.lanet.client.ui.topology.style;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.jung.style.CascadingVertexStyle;
import com.melritix.commons.jung.style.DelegatingVertexStyle;
import com.melritix.commons.jung.style.IfPickedOrHighlightedStyleContextTransformer;
import com.melritix.commons.jung.style.StyleContext;
import com.melritix.commons.jung.style.VertexStyle;
import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.commons.ui.LayeredIcon;
import com.melritix.lanet.client.ui.topology.data.DeviceData;
import com.melritix.lanet.client.ui.topology.data.InterfaceData;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.ipsla.UnsignedShortRangeTranslator;
import com.melritix.lanet.commons.core.lan.StpPort;
import com.melritix.lanet.commons.core.lan.StpPortType;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.topology.TopologyIconUtil;
import com.melritix.lanet.commons.core.topology.vertex.InterfaceType;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.renderers.Renderer;
import edu.uci.ics.jung.visualization.transform.MutableTransformer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Vertex style for interfaces.
 */
public class InterfaceVertexStyle extends DelegatingVertexStyle<InterfaceId>
{
    /**
     * Kinds of interface that each get their own group of icons in INTERFACE_ICON_SETS.
     * getBaseIcon picks one from the interface name or, for aggregate interfaces, from the
     * aggregate type, and falls back to DEFAULT.
     */
    private enum InterfaceIconSet {
        /** Styles a normal interface. */
        DEFAULT,
        /** Styles the "Other" interface. */
        OTHER_INTERFACE,
        /** Styles the "Local" interface. */
        LOCAL_INTERFACE,
        /** Styles the "Null0" interface. */
        NULL0_INTERFACE,
        /** Styles VLAN interfaces. */
        NON_INTERFACE_VLAN,
        /** Styles the "Other VLANs" interface. */
        NON_INTERFACE_VLAN_OTHER,
        /** Styles Trunk interfaces. */
        TRUNK_INTERFACE,
    }

    /**
     * States an interface icon can show. getBaseIcon derives the state from the device status
     * first and from the interface status second, and every set in INTERFACE_ICON_SETS has an
     * entry for each of these six states.
     */
    private enum InterfaceIconState {
        /** A normal interface */
        NORMAL,
        /** A disabled interface (down, or associated with a down or loading device). */
        DOWN,
        /** An interface with polling disabled (associated with an inactive device). */
        POLLING_OFF,
        /** A QoS interface with some kind of congestion. */
        CONGESTED,
        /** A QoS interface with incoming congestion. */
        CONGESTED_IN,
        /** A QoS interface with outgoing congestion. */
        CONGESTED_OUT,
    }

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Static icons are loaded once when the class loads and are shared by every instance; they
     * feed the INTERFACE_ICON_SETS table built in the static block below.
     */
    private static final Icon interfaceIcon = TopologyIconUtil.createTopologyNodeIcon("interface_normal.svgz");
    private static final Icon interfaceCongestedInIcon = TopologyIconUtil.createTopologyNodeIcon("interface_congested_in.svgz");
    private static final Icon interfaceCongestedOutIcon = TopologyIconUtil.createTopologyNodeIcon("interface_congested_out.svgz");
    private static final Icon interfaceCongestedBothIcon = TopologyIconUtil.createTopologyNodeIcon("interface_congested.svgz");
    private static final Icon interfaceDisabledIcon = TopologyIconUtil.createTopologyNodeIcon("interface_disabled.svgz");
    private static final Icon interfacePollingDisabledIcon = TopologyIconUtil.createTopologyNodeIcon("interface_pollingdisabled.svgz");

    private static final Icon interfaceOtherIcon = TopologyIconUtil.createTopologyNodeIcon("interface_other.svgz");
    private static final Icon interfacePollingDisabledOtherIcon = TopologyIconUtil.createTopologyNodeIcon("interface_other_disabled.svgz");

    private static final Icon interfaceLocalIcon = TopologyIconUtil.createTopologyNodeIcon("interface_local.svgz");
    private static final Icon interfaceLocalDisabledIcon = TopologyIconUtil.createTopologyNodeIcon("interface_local_disabled.svgz");
    private static final Icon interfaceLocalPollingDisabledIcon = TopologyIconUtil.createTopologyNodeIcon("interface_local_pollingdisabled.svgz");

    private static final Icon interfaceNullIcon = TopologyIconUtil.createTopologyNodeIcon("interface_null.svgz");
    private static final Icon interfaceNullDisabledIcon = TopologyIconUtil.createTopologyNodeIcon("interface_null_disabled.svgz");
    private static final Icon interfaceNullPollingDisabledIcon = TopologyIconUtil.createTopologyNodeIcon("interface_null_pollingdisabled.svgz");
    /**
     * Used only in next-hop routing for an interface whose data marks it as highlighted; it
     * replaces the whole state-based icon choice.
     */
    private static final Icon interfaceNextHopPickIcon  = TopologyIconUtil.createTopologyNodeIcon("interface_route_highlight.svgz");

    private static final Icon vlanInterfaceIcon = TopologyIconUtil.createTopologyNodeIcon("vlan_normal.svgz");
    private static final Icon vlanInterfaceDisabledIcon = TopologyIconUtil.createTopologyNodeIcon("vlan_interface_disabled.svgz");
    private static final Icon vlanInterfacePollingDisabledIcon = TopologyIconUtil.createTopologyNodeIcon("vlan_interface_polling_disabled.svgz");
    private static final Icon vlanInterfaceCongestedIcon = TopologyIconUtil.createTopologyNodeIcon("vlan_congested.svgz");
    private static final Icon vlanInterfaceInCongestedIcon = TopologyIconUtil.createTopologyNodeIcon("vlan_congested_in.svgz");
    private static final Icon vlanInterfaceOutCongestedIcon = TopologyIconUtil.createTopologyNodeIcon("vlan_congested_out.svgz");

    private static final Icon vlanOtherIcon = TopologyIconUtil.createTopologyNodeIcon("vlan_other.svgz");
    private static final Icon vlanOtherPollingDisabledIcon = TopologyIconUtil.createTopologyNodeIcon("vlan_other_polling_disabled.svgz");

    private static final Icon trunkInterfaceIcon = TopologyIconUtil.createTopologyNodeIcon("trunk_normal.svgz");
    private static final Icon trunkInterfaceDisabledIcon = TopologyIconUtil.createTopologyNodeIcon("trunk_disabled.svgz");
    private static final Icon trunkInterfacePollingDisabledIcon = TopologyIconUtil.createTopologyNodeIcon("trunk_polling_disabled.svgz");
    private static final Icon trunkInterfaceCongestedIcon = TopologyIconUtil.createTopologyNodeIcon("trunk_congested.svgz");
    private static final Icon trunkInterfaceInCongestedIcon = TopologyIconUtil.createTopologyNodeIcon("trunk_congested_in.svgz");
    private static final Icon trunkInterfaceOutCongestedIcon = TopologyIconUtil.createTopologyNodeIcon("trunk_congested_out.svgz");

    /**
     * Overlay badge icons are instance fields, so each new style instance loads its own copies;
     * getBadges and getQosPolicyBadging place them around the base icon.
     */
    private Icon policyNormalIcon = TopologyIconUtil.createTopologyNodeIcon("overlay_policy_normal.svgz");
    private Icon policyCongestedIcon = TopologyIconUtil.createTopologyNodeIcon("overlay_policy_congested.svgz");
    private Icon policyBasedRoutingIcon = TopologyIconUtil.createTopologyNodeIcon("overlay_PBR.svgz");
    private Icon vrfIcon = TopologyIconUtil.createTopologyNodeIcon("overlay_VRF.svgz");
    private Icon aclIcon = TopologyIconUtil.createTopologyNodeIcon("overlay_ACL.svgz");
    /**
     * Two-level lookup from interface kind to state to icon, filled in the static block and
     * wrapped read-only at both levels.
     */
    private static final Map<InterfaceIconSet, Map<InterfaceIconState, Icon>> INTERFACE_ICON_SETS;

    /**
     * View zoom factor last seen by getIcon. It starts at 0, which is below every threshold, so
     * icons, badges and labels stay hidden until getIcon runs. It is volatile so a value written
     * while rendering on one thread is seen by readers on another.
     */
    private volatile double scale = 0;

    static {
        //All the icon and corresponding state for each interface is
        //mapped here.
        Map<InterfaceIconSet, Map<InterfaceIconState, Icon>> iconSets = new EnumMap<InterfaceIconSet,Map<InterfaceIconState,Icon>>(InterfaceIconSet.class);

        // Each set below maps all six states, so a lookup in getBaseIcon never returns null. Kinds
        // without their own congestion or disabled art reuse their normal icon for those states.
        Map<InterfaceIconState, Icon> iconStates = new EnumMap<InterfaceIconState,Icon>(InterfaceIconState.class);
        iconStates.put(InterfaceIconState.NORMAL, interfaceIcon);
        iconStates.put(InterfaceIconState.DOWN, interfaceDisabledIcon);
        iconStates.put(InterfaceIconState.POLLING_OFF, interfacePollingDisabledIcon);
        iconStates.put(InterfaceIconState.CONGESTED, interfaceCongestedBothIcon);
        iconStates.put(InterfaceIconState.CONGESTED_IN, interfaceCongestedInIcon);
        iconStates.put(InterfaceIconState.CONGESTED_OUT, interfaceCongestedOutIcon);
        iconSets.put(InterfaceIconSet.DEFAULT, Collections.unmodifiableMap(iconStates));

        iconStates = new EnumMap<InterfaceIconState,Icon>(InterfaceIconState.class);
        iconStates.put(InterfaceIconState.NORMAL, interfaceOtherIcon);
        // The "Other" interface shows its normal icon even when down; only polling-off has
        // distinct art.
        iconStates.put(InterfaceIconState.DOWN, interfaceOtherIcon);
        iconStates.put(InterfaceIconState.POLLING_OFF, interfacePollingDisabledOtherIcon);
        iconStates.put(InterfaceIconState.CONGESTED, interfaceOtherIcon);
        iconStates.put(InterfaceIconState.CONGESTED_IN, interfaceOtherIcon);
        iconStates.put(InterfaceIconState.CONGESTED_OUT, interfaceOtherIcon);
        iconSets.put(InterfaceIconSet.OTHER_INTERFACE, Collections.unmodifiableMap(iconStates));

        iconStates = new EnumMap<InterfaceIconState,Icon>(InterfaceIconState.class);
        iconStates.put(InterfaceIconState.NORMAL, interfaceLocalIcon);
        iconStates.put(InterfaceIconState.DOWN, interfaceLocalDisabledIcon);
        iconStates.put(InterfaceIconState.POLLING_OFF, interfaceLocalPollingDisabledIcon);
        iconStates.put(InterfaceIconState.CONGESTED, interfaceLocalIcon);
        iconStates.put(InterfaceIconState.CONGESTED_IN, interfaceLocalIcon);
        iconStates.put(InterfaceIconState.CONGESTED_OUT, interfaceLocalIcon);
        iconSets.put(InterfaceIconSet.LOCAL_INTERFACE, Collections.unmodifiableMap(iconStates));

        iconStates = new EnumMap<InterfaceIconState,Icon>(InterfaceIconState.class);
        iconStates.put(InterfaceIconState.NORMAL, interfaceNullIcon);
        iconStates.put(InterfaceIconState.DOWN, interfaceNullDisabledIcon);
        iconStates.put(InterfaceIconState.POLLING_OFF, interfaceNullPollingDisabledIcon);
        iconStates.put(InterfaceIconState.CONGESTED, interfaceNullIcon);
        iconStates.put(InterfaceIconState.CONGESTED_IN, interfaceNullIcon);
        iconStates.put(InterfaceIconState.CONGESTED_OUT, interfaceNullIcon);
        iconSets.put(InterfaceIconSet.NULL0_INTERFACE, Collections.unmodifiableMap(iconStates));

        iconStates = new EnumMap<InterfaceIconState,Icon>(InterfaceIconState.class);
        iconStates.put(InterfaceIconState.NORMAL, vlanInterfaceIcon);
        iconStates.put(InterfaceIconState.DOWN, vlanInterfaceDisabledIcon);
        iconStates.put(InterfaceIconState.POLLING_OFF, vlanInterfacePollingDisabledIcon);
        iconStates.put(InterfaceIconState.CONGESTED, vlanInterfaceCongestedIcon);
        iconStates.put(InterfaceIconState.CONGESTED_IN, vlanInterfaceInCongestedIcon);
        iconStates.put(InterfaceIconState.CONGESTED_OUT, vlanInterfaceOutCongestedIcon);
        iconSets.put(InterfaceIconSet.NON_INTERFACE_VLAN, Collections.unmodifiableMap(iconStates));

        iconStates = new EnumMap<InterfaceIconState,Icon>(InterfaceIconState.class);
        iconStates.put(InterfaceIconState.NORMAL, vlanOtherIcon);
        // As with "Other", the "Other VLANs" entry changes its icon only for polling-off.
        iconStates.put(InterfaceIconState.DOWN, vlanOtherIcon);
        iconStates.put(InterfaceIconState.POLLING_OFF, vlanOtherPollingDisabledIcon);
        iconStates.put(InterfaceIconState.CONGESTED, vlanOtherIcon);
        iconStates.put(InterfaceIconState.CONGESTED_IN, vlanOtherIcon);
        iconStates.put(InterfaceIconState.CONGESTED_OUT, vlanOtherIcon);
        iconSets.put(InterfaceIconSet.NON_INTERFACE_VLAN_OTHER, Collections.unmodifiableMap(iconStates));

        iconStates = new EnumMap<InterfaceIconState,Icon>(InterfaceIconState.class);
        iconStates.put(InterfaceIconState.NORMAL, trunkInterfaceIcon);
        iconStates.put(InterfaceIconState.DOWN, trunkInterfaceDisabledIcon);
        iconStates.put(InterfaceIconState.POLLING_OFF, trunkInterfacePollingDisabledIcon);
        iconStates.put(InterfaceIconState.CONGESTED, trunkInterfaceCongestedIcon);
        iconStates.put(InterfaceIconState.CONGESTED_IN, trunkInterfaceInCongestedIcon);
        iconStates.put(InterfaceIconState.CONGESTED_OUT, trunkInterfaceOutCongestedIcon);
        iconSets.put(InterfaceIconSet.TRUNK_INTERFACE, Collections.unmodifiableMap(iconStates));

        // The outer map is also unmodifiable, so neither the kinds nor the per-state icons can
        // change after class initialisation.
        INTERFACE_ICON_SETS = Collections.unmodifiableMap(iconSets);
    }

    /**
     * Radius of the circular vertex shape set in the constructor; the badge offsets below are
     * built from it.
     */
    private static final int INTERFACE_RADIUS = 21;
    private static final int BADGE_RADIUS = 16;

    /**
     * Badge positions are passed with their icons to LayeredIcon.addIcon. For example, the input
     * QoS badge sits at (5, -21) and the output one at (-21, 5).
     */
    private static final Point IN_BADGE_OFFSET = new Point(+5, -INTERFACE_RADIUS);
    private static final Point OUT_BADGE_OFFSET = new Point(-INTERFACE_RADIUS, +5);
    /**
     * Works out to (-38, -19) for the input bandwidth box, and (4, 4) for the output one.
     */
    private static final Point IN_BANDWIDTH_OFFSET = new Point(-INTERFACE_RADIUS - 17, -19);
    private static final Point OUT_BANDWIDTH_OFFSET = new Point( +4, +4);
    /**
     * Same point as IN_BADGE_OFFSET. QoS policy badges are added only for the QOS type and this
     * one only for routing types, so the two never share a layered icon.
     */
    private static final Point PBR_BADGE_OFFSET = new Point(+5,-INTERFACE_RADIUS);
    /**
     * Works out to (21, -8), using the integer division 16 / 2.
     */
    private static final Point VRF_BADGE_OFFSET = new Point(+INTERFACE_RADIUS,-BADGE_RADIUS/2);
    private static final Point IN_ACL_OFFSET = new Point(+21,-21);
    private static final Point OUT_ACL_OFFSET = new Point(-37, +4);

    /**
     * Font for the text drawn inside BandwidthBadgeIcon.
     */
    private static final Font BANDWIDTH_BADGE_FONT = new Font("Arial", Font.BOLD, 12);

    /**
     * Chosen at construction and never changed. It selects the next-hop icon, which badges are
     * added and which tooltip lines appear.
     */
    private final TechnologyType technologyType;

    /**
     * Wraps the parent style in a cascading style with a circle of radius 21 and null draw and
     * fill paints, so only the icon is visible. The label sits south of the vertex. Label colors
     * come from IfPickedOrHighlightedStyleContextTransformer, with white foreground and gray
     * background as the first value and null as the second.
     */
    public InterfaceVertexStyle(VertexStyle<? super InterfaceId> parent, TechnologyType technologyType) {
        super(new CascadingVertexStyle(parent)
                .setShape(TopologyStyleUtils.makeCircle(INTERFACE_RADIUS))
                .setDrawPaint((Paint)null, false)
                .setFillPaint((Paint)null, false)
                .setPosition(Renderer.VertexLabel.Position.S)
                .setLabelForegroundColor(new IfPickedOrHighlightedStyleContextTransformer(Color.WHITE, (Color)null))
                .setLabelBackgroundColor(new IfPickedOrHighlightedStyleContextTransformer(Color.GRAY, (Color)null))
        );

        this.technologyType = technologyType;
    }

    @Override
    public Icon getIcon(StyleContext<? extends InterfaceId> context) {
        // The VIEW layer transformer carries the user's zoom, so its scale is the zoom factor the
        // thresholds below compare against.
        MutableTransformer transformer = context.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW);
        double currentScale = transformer.getScale();
        // Writes only when the zoom changed, which avoids a volatile write on every repaint.
        if (scale != currentScale) {
            scale = currentScale;
        }

        //It hides all icons of the interfaces when the zoom
        //percentage of a topology is less than 18%.
        if (scale < 0.18d) return null;

        // Starts empty, so a loading interface is drawn with its base icon alone.
        List<ImmutablePair<Icon,Point>> badges = Collections.emptyList();
        final Icon baseIcon = getBaseIcon(context);
        final InterfaceData data = context.getData(InterfaceData.class);
        final QosNodeStatus status = (data != null ? data.getInterfaceStatus() : null);
        // Badges are skipped only while the interface status is LOADING; an interface with no data
        // or no status still gets them.
        if (status == null || !status.equals(QosNodeStatus.LOADING)) badges = getBadges(context);
        if (!badges.isEmpty()) {
            // The base icon is centered and each badge is placed at its offset in list order, so
            // later badges are painted over earlier ones where they overlap.
            LayeredIcon layeredIcon = new LayeredIcon(true);
            layeredIcon.addCenteredIcon(baseIcon);
            for (ImmutablePair<Icon,Point> badge:badges) layeredIcon.addIcon(badge.getFirst(), badge.getSecond());
            return layeredIcon;
        }
        return baseIcon;
    }

    /**
     * Returns null under 18% zoom. In next-hop routing, a highlighted interface gets the highlight
     * icon. Otherwise the result is picked first by kind (name checks, then aggregate type, then
     * DEFAULT) and then by state (device status, then interface status, then per-direction
     * congestion).
     */
    public Icon getBaseIcon(StyleContext<? extends InterfaceId> context) {
        //If the zoom percentage of a topology is
        //less than 18%, then don't display anything on the screen.
        if (scale < 0.18d) return null;

        InterfaceId interfaceId = context.getElement();
        InterfaceData data = context.getData(InterfaceData.class);
        QosNodeStatus status = (data != null) ? data.getInterfaceStatus(): null;
        // Device status comes from the vertex of the owning device, found by the interface's
        // device serial; it can be null when that vertex has no DeviceData.
        DeviceData deviceData = context.getVertexData(interfaceId.getDeviceSerial(), DeviceData.class);
        QosNodeStatus deviceStatus = (deviceData != null) ? deviceData.getDeviceStatus(): null;
        if (technologyType == TechnologyType.NEXT_HOP_ROUTING && data != null && data.isNextHopHighlighed()) return interfaceNextHopPickIcon;

        Map<InterfaceIconState,Icon> iconSet = null;
        // Names are checked before the aggregate type, so an aggregate interface named "Other",
        // "Local" or "Null0" gets that named set.
        if ("Other".equals(interfaceId.getInterfaceName())) {
            iconSet = INTERFACE_ICON_SETS.get(InterfaceIconSet.OTHER_INTERFACE);
        } else if ("Local".equals(interfaceId.getInterfaceName())) {
            iconSet = INTERFACE_ICON_SETS.get(InterfaceIconSet.LOCAL_INTERFACE);
        } else if ("Null0".equals(interfaceId.getInterfaceName())) {
            iconSet = INTERFACE_ICON_SETS.get(InterfaceIconSet.NULL0_INTERFACE);
        } else if (interfaceId instanceof AggregateInterfaceId) {
            AggregateInterfaceId aggregateInterfaceId = (AggregateInterfaceId)interfaceId;
            switch (aggregateInterfaceId.getType()) {
                case NON_INTERFACE_VLAN:
                    // Within VLAN aggregates, only the exact name "Other VLANs" selects the
                    // special set.
                    if (aggregateInterfaceId.getInterfaceName().equals("Other VLANs")) {
                        iconSet = INTERFACE_ICON_SETS.get(InterfaceIconSet.NON_INTERFACE_VLAN_OTHER);
                    } else {
                        iconSet = INTERFACE_ICON_SETS.get(InterfaceIconSet.NON_INTERFACE_VLAN);
                    }
                    break;
                case TRUNK:
                    iconSet = INTERFACE_ICON_SETS.get(InterfaceIconSet.TRUNK_INTERFACE);
                    break;
                // Other aggregate types keep iconSet null and fall to DEFAULT below.
                default:
                    break;
            }
        }

        if (iconSet == null) {
            iconSet = INTERFACE_ICON_SETS.get(InterfaceIconSet.DEFAULT);
        }

        // The device status decides first: a down or loading device greys out all its interfaces
        // and an inactive one marks them polling-off, whatever the interface status. With no
        // device status, the interface status is ignored and the normal icon is returned.
        if (deviceStatus != null) {
            switch (deviceStatus) {
                case DOWN:
                case LOADING:
                    return iconSet.get(InterfaceIconState.DOWN);
                case INACTIVE:
                    return iconSet.get(InterfaceIconState.POLLING_OFF);
                default:
                    // status is non-null only when data is non-null, so the per-direction calls
                    // below cannot dereference null.
                    if (status != null) {
                        if (status == QosNodeStatus.DOWN) {
                            return iconSet.get(InterfaceIconState.DOWN);
                        } else {
                            QosNodeStatus inStatus = data.getInterfaceStatus(InterfaceDirection.INPUT);
                            QosNodeStatus outStatus = data.getInterfaceStatus(InterfaceDirection.OUTPUT);
                            // Example: input CONGESTED with output NORMAL gives CONGESTED_IN. Both
                            // CONGESTED, or an overall CONGESTED with any other mix such as input
                            // CONGESTED and output null, gives CONGESTED.
                            if (inStatus == QosNodeStatus.CONGESTED && outStatus == QosNodeStatus.NORMAL) {
                                return iconSet.get(InterfaceIconState.CONGESTED_IN);
                            } else if (inStatus == QosNodeStatus.NORMAL && outStatus == QosNodeStatus.CONGESTED) {
                                return iconSet.get(InterfaceIconState.CONGESTED_OUT);
                            } else if ((inStatus == QosNodeStatus.CONGESTED && outStatus == QosNodeStatus.CONGESTED) || status == QosNodeStatus.CONGESTED) {
                                return iconSet.get(InterfaceIconState.CONGESTED);
                            }
                        }
                    }
                // Reached when no rule above matched, for example both directions NORMAL and an
                // overall status that is not DOWN or CONGESTED; the code then drops to the normal
                // icon.
                break;
            }
        }

        return iconSet.get(InterfaceIconState.NORMAL);
    }

    /**
     * Under 30% zoom the list is empty. Otherwise the order is ACL badges, QoS policy badges (QOS
     * only), the two bandwidth boxes, then route map and VRF badges (routing types only). Each
     * badge is added only if its condition holds, and nothing is added without interface data.
     */
    public List<ImmutablePair<Icon,Point>> getBadges(StyleContext<? extends InterfaceId> context) {
        final List<ImmutablePair<Icon,Point>> badges = new ArrayList<ImmutablePair<Icon,Point>>();
        // Hide the badges if the zoom percentage of a topology is less than 30%.
        if (scale < 0.3d) return badges;

        ImmutablePair<Icon,Point> pair = null;
        InterfaceData data = context.getData(InterfaceData.class);
        if (data != null) {

            // With the ACL flag set, each direction gets the same ACL icon at its own offset, but
            // only if an ACL name exists for that direction.
            if(data.isShowAclBadge()){
                String aclName = data.getAclName(InterfaceDirection.INPUT);
                if(aclName != null) badges.add(new ImmutablePair<Icon,Point>(aclIcon, IN_ACL_OFFSET));
                aclName = data.getAclName(InterfaceDirection.OUTPUT);
                if(aclName != null) badges.add(new ImmutablePair<Icon,Point>(aclIcon, OUT_ACL_OFFSET));
            }

            if (TechnologyType.QOS.equals(technologyType)) {
                pair = getQosPolicyBadging(data, InterfaceDirection.INPUT);
                if (pair != null) badges.add(pair);
                pair = getQosPolicyBadging(data, InterfaceDirection.OUTPUT);
                if (pair != null) badges.add(pair);
            }
            if (data.isShowBandwidth()) {
                // Both boxes are added whenever bandwidth display is on, even with no reading; a
                // missing value shows "---".
                badges.add(new ImmutablePair<Icon,Point>(new BandwidthBadgeIcon(getBandwidthBadgeText(data, InterfaceDirection.INPUT)), IN_BANDWIDTH_OFFSET));
                badges.add(new ImmutablePair<Icon,Point>(new BandwidthBadgeIcon(getBandwidthBadgeText(data, InterfaceDirection.OUTPUT)), OUT_BANDWIDTH_OFFSET));
            }

            // A route map gives the PBR badge and a VRF gives the VRF badge, each checked
            // independently.
            if (technologyType == TechnologyType.ROUTING || technologyType == TechnologyType.NEXT_HOP_ROUTING) {
                if (data.getRouteMap() != null) badges.add(ImmutablePair.makePair(policyBasedRoutingIcon, PBR_BADGE_OFFSET));
                if (data.getVrf()!= null) badges.add(ImmutablePair.makePair(vrfIcon, VRF_BADGE_OFFSET));
            }
        }
        return badges;
    }

    /**
     * Returns null when the direction has no policy, or when its status is neither CONGESTED nor
     * NORMAL, for example DOWN or null. Otherwise it returns the congested or normal policy icon
     * at the input or output offset.
     */
    private ImmutablePair<Icon,Point> getQosPolicyBadging(InterfaceData data, InterfaceDirection direction) {
        if (data.hasPolicy(direction)) {
            QosNodeStatus status = data.getInterfaceStatus(direction);
            if (InterfaceDirection.INPUT == direction) {
                if (QosNodeStatus.CONGESTED == status) return ImmutablePair.makePair(policyCongestedIcon, IN_BADGE_OFFSET);
                else if (QosNodeStatus.NORMAL == status) return ImmutablePair.makePair(policyNormalIcon, IN_BADGE_OFFSET);
            } else {
                if (QosNodeStatus.CONGESTED == status) return ImmutablePair.makePair(policyCongestedIcon, OUT_BADGE_OFFSET);
                else if (QosNodeStatus.NORMAL == status) return ImmutablePair.makePair(policyNormalIcon, OUT_BADGE_OFFSET);
            }
        }
        return null;
    }

    /**
     * Badge text for a kbps reading. Below 1000 it is rounded to whole kilobits, e.g. 512.4 gives
     * "512K"; from 1000 up it is in megabits with one decimal, e.g. 1536 gives "1.5M".
     * String.format uses the default locale, so the decimal separator follows it. Zero gives "0K",
     * and values under 1, negatives included, give "<1K".
     */
    private static String getBandwidthBadgeText(InterfaceData data, InterfaceDirection direction) {
        if (data == null) throw new IllegalArgumentException("data is null");
        if (direction == null) throw new IllegalArgumentException("direction is null");

        Float bandwidthObj = data.getBandwidthKbps(direction);
        if (bandwidthObj == null) return "---";

        float bandwidth = bandwidthObj;
        if (bandwidth == 0.0F) return "0K";
        if (bandwidth < 1.0F) return "<1K";
        if (bandwidth < 1000.0F) return String.format("%.0fK", bandwidth);
        else return String.format("%.1fM", bandwidth / 1000.0F);
    }

    @Override
    public String getLabelText(StyleContext<? extends InterfaceId> context) {
        // Labels are hidden below 30% zoom; otherwise the abbreviated interface name is used.
        if (scale < 0.3d) return "";

        return context.getElement().getAbbreviatedInterfaceName();
    }

    /**
     * Builds an HTML tooltip. "Other" and "Local" get fixed text, and an aggregate "Other VLANs"
     * gets its VLAN list wrapped to the root pane width. Every other interface gets name, address,
     * type, description and the lines its technology type needs, ending with bandwidth in both
     * directions. The interface name must be non-null, since equals is called on it directly.
     */
    @Override
    public String getToolTipText(StyleContext<? extends InterfaceId> context) {
        InterfaceId interfaceId = context.getElement();
        String interfaceName = interfaceId.getInterfaceName();
        InterfaceData data = context.getData(InterfaceData.class);

        if (interfaceName.equals("Other")) {
            return "All other interfaces";
        } else if (interfaceName.equals("Local")) {
            return "Local";
        } else if (interfaceName.equals("Other VLANs") && interfaceId instanceof AggregateInterfaceId) {
            AggregateInterfaceId otherVlans = (AggregateInterfaceId)interfaceId;
            // A non-aggregate "Other VLANs" entry has no member list to show.
            if (!otherVlans.isAggregateInterface()) {
                return "Other VLANs";
            }

            // The set removes duplicate VLAN indexes. Members without an index, or any member when
            // there is no data, are skipped.
            Set<Integer> vlanIndexes = new HashSet<Integer>();
            for (InterfaceId vlanId : otherVlans.getAggregateInterfaces()) {
                if(data != null) {
                    final Integer vlanIndex = data.getVlanIndex(vlanId);
                    if(vlanIndex != null) vlanIndexes.add(vlanIndex);
                }
            }

            final UnsignedShortRangeTranslator rangeTranslator = new UnsignedShortRangeTranslator(vlanIndexes);
            final List<UnsignedShortRange> vlanRanges = rangeTranslator.getRangeValues();
            final List<String> vlanRangeStrings = new ArrayList<String>();
            // A range is written start-end, e.g. "10-12", and a single value alone, e.g. "7".
            for (final UnsignedShortRange vlanRange: vlanRanges) {
                final String vlanRangeString = vlanRange.isRange() ?
                        vlanRange.getStart().toString() + '-' + vlanRange.getEnd().toString(): vlanRange.getValue().toString();
                vlanRangeStrings.add(vlanRangeString);
            }

            // Wrap the VLAN list into lines no wider than the root pane
            final Dimension screenSize = context.getRenderContext().getScreenDevice().getRootPane().getSize();
            final FontMetrics fontMetrics = context.getRenderContext().getScreenDevice().getFontMetrics(context.getRenderContext().getScreenDevice().createToolTip().getFont());
            final StringBuilder tooltip = new StringBuilder();
            StringBuilder tooltipLine = new StringBuilder();
            for (final Iterator<String> iterator = vlanRangeStrings.listIterator(); iterator.hasNext();) {
                // The "<HTML>Other VLANs: " header is added only at the start of the first line.
                if (tooltip.length() == 0 && tooltipLine.length() == 0) {
                    tooltipLine.append("<HTML>").append("Other VLANs").append(": ");
                }
                String vlanName = iterator.next();
                // Every entry except the last carries a trailing comma and space.
                if (iterator.hasNext()) vlanName += ", ";
                // If adding the next entry would make the line wider than the pane, the current
                // line is flushed and the entry starts a new one. An entry that is wider than the
                // pane on its own still goes on its own line, and the header alone is flushed
                // first if the very first entry does not fit.
                if (fontMetrics.stringWidth(tooltipLine.toString() + vlanName) > screenSize.width) {
                    if (tooltip.length() == 0) tooltip.append(tooltipLine);
                    else tooltip.append("<BR\\>").append(tooltipLine);
                    tooltipLine = new StringBuilder();
                }
                tooltipLine.append(vlanName);
            }
            // Flushes the last partly filled line, which the loop itself never appends.
            if (tooltipLine.length() > 0) {
                if (tooltip.length() == 0) tooltip.append(tooltipLine);
                else tooltip.append("<BR\\>").append(tooltipLine);
            }
            // With no VLAN indexes the loop never runs, leaving just "<HTML>Other VLANs</HTML>".
            if (tooltip.length() == 0) tooltip.append("<HTML>").append("Other VLANs");
            tooltip.append("</HTML>");
            return tooltip.toString();
        }

        // A non-interface VLAN aggregate later gets only name, VLAN name, type and bandwidth
        // lines.
        boolean isNonInterfaceVlan = false;
        if (interfaceId instanceof AggregateInterfaceId) {
            final AggregateInterfaceId aggregateInterface = (AggregateInterfaceId)interfaceId;
            if (aggregateInterface.getType() == InterfaceType.NON_INTERFACE_VLAN) {
                isNonInterfaceVlan = true;
            }
        }

        // Bandwidth defaults to "N/A" when there is no data or no reading; the other fields become
        // empty strings below.
        String address = null, type = null, description = null, inPolicy = null, outPolicy = null, inBandwidthString="N/A", outBandwidthString="N/A", inAclName = null, outAclName = null, routeMap = null, vrf = null;
        Integer vlanIndex = null;

        if(data != null) {
            address = data.getInterfaceAddress();
            type = data.getInterfaceType();
            description = data.getInterfaceDescription();
            inPolicy = data.getPolicyName(InterfaceDirection.INPUT);
            outPolicy = data.getPolicyName(InterfaceDirection.OUTPUT);
            Float inBandwidth = data.getBandwidthKbps(InterfaceDirection.INPUT);
            Float outBandwidth = data.getBandwidthKbps(InterfaceDirection.OUTPUT);
            inAclName = data.getAclName(InterfaceDirection.INPUT);
            outAclName = data.getAclName(InterfaceDirection.OUTPUT);
            vlanIndex = data.getVlanIndex(interfaceId);

            if (TechnologyType.ROUTING.equals(technologyType)) {
                // VRF is read only for ROUTING, while the route map is read for both routing
                // types, matching the lines printed later.
                vrf = data.getVrf();
            }

            if (TechnologyType.ROUTING.equals(technologyType) || TechnologyType.NEXT_HOP_ROUTING.equals(technologyType)) {
                routeMap = data.getRouteMap();
            }

            if(inBandwidth != null) {
                // Uses the truncating tooltip formatter, which can differ from the badge text;
                // e.g. 1536 gives "1M" here but "1.5M" on the badge.
                inBandwidthString = formatBandwidthKbps(inBandwidth);
            }
            if(outBandwidth != null) {
                outBandwidthString = formatBandwidthKbps(outBandwidth);
            }
        }

        // Nulls become empty strings so the labels below print as "Label: " rather than "null".
        if (address == null) address = "";
        if (type == null) type = "";
        if (description == null) description = "";
        if (inPolicy == null) inPolicy = "";
        if (outPolicy == null) outPolicy = "";
        if (inAclName == null) inAclName = "";
        if (outAclName == null) outAclName = "";
        if (vrf == null) vrf = "";
        if (routeMap == null) routeMap = "";

        final StringBuilder string = new StringBuilder();
        string.append("<html>");
        string.append("Name: " + interfaceName + "<BR>");

        // vlanIndex can be non-null only when data is non-null, so data is safe to use here.
        if(vlanIndex != null) {
            String vlanName = data.getVlanName(vlanIndex);
            // The VLAN name is shown only when it is non-empty and differs from the interface name
            // ignoring case, so a VLAN named like its interface is not repeated.
            if(!vlanName.isEmpty() && !interfaceName.equalsIgnoreCase(vlanName)) {
                string.append("VLAN Name: ").append(vlanName).append("<BR>");
            }
        }

        if (isNonInterfaceVlan) {
            string.append("Type: VLAN<BR>");
        } else {
            string.append("IP address: " + address + "<BR>");
            string.append("Type: " + type + "<BR>");
            string.append("Description: " + description + "<BR>");

            if (TechnologyType.ROUTING.equals(technologyType)) {
                string.append("VRF: " + vrf + "<BR>");
            }

            if (TechnologyType.ROUTING.equals(technologyType) || TechnologyType.NEXT_HOP_ROUTING.equals(technologyType)) {
                string.append("Route Map: " + routeMap + "<BR>");
            }

            if (TechnologyType.QOS.equals(technologyType)) {
                string.append("Input policy: " + inPolicy + "<BR>");
                string.append("Output policy: " + outPolicy + "<BR>");
            }

            // The spanning-tree lines appear only for LAYER2 with data, and only when the
            // interface has STP port information.
            if (TechnologyType.LAYER2.equals(technologyType) && data != null) {
                final StpPort stpPort = data.getStpPortInfo();
                if (stpPort != null) {

                    string.append("Spanning Tree Bridge ID: ");
                    final BridgeId bridgeId = data.getStpBridgeId();
                    // Without a bridge ID the line reads "Unknown" instead of the dash-formatted
                    // ID.
                    if (bridgeId != null) {
                        string.append(bridgeId.format(BridgeId.Format.DASH));
                    } else {
                        string.append("Unknown");
                    }
                    string.append("<BR/>");

                    final StpPortType portType = stpPort.getPortType();
                    final String portTypeString = portType.getDisplayName();
                    string.append("Spanning Tree ").append(portTypeString).append(" Port #")
                        .append(stpPort.getPortId().getFirst().getPortNumber())
                        .append(" (");
                    // Blocked ports omit the port state. For other ports only LISTENING and
                    // LEARNING are printed, followed by "; ". The fall-through into the empty
                    // default adds nothing.
                    if (portType != StpPortType.BLOCKED) {
                        switch (stpPort.getPortState()) {
                            case LISTENING:
                            case LEARNING:
                                string.append(stpPort.getPortState()).append("; ");
                            default:
                                //do nothing
                        }
                    }
                    // The parenthesised part always ends with the formatted time of the port's
                    // last state change.
                    string.append("last state change: ").append(NFResources.getFormattedDateTime(stpPort.getTimestamp())).append(")<BR/>");
                }
            }

            string.append("Input ACL: " + inAclName + "<BR>");
            string.append("Output ACL: "+ outAclName + "<BR>");
        }
        // Both bandwidth lines are added for every interface that reaches this point, VLAN
        // aggregates included.
        string.append("Input bandwidth: " + inBandwidthString + "<BR>");
        string.append("Output bandwidth: " + outBandwidthString + "<BR>");
        string.append("</html>");

        return string.toString();
    }

    /**
     * Tooltip variant. It truncates instead of rounding, e.g. 999.9 gives "999K", 1536 gives "1M"
     * and 2999 gives "2M". "&LT;" escapes the less-than sign because the tooltip is HTML. Negative
     * values take the "<1K" branch.
     */
    private static String formatBandwidthKbps(float bandwidth) {
        if (bandwidth == 0.0F) return "0K";
        if (bandwidth < 1.0) return "&LT;1K";
        if (bandwidth >= 1000.0F) return (int)bandwidth / 1000 + "M";
        return (int)bandwidth + "K";
    }

    private static String getShortened(String s, int maxLength) {
        maxLength = Math.max(maxLength, 3);
        if (s.length() <= maxLength) return s;
        else return s.substring(0, maxLength - 3 - 1) + "...";
    }

    /**
     * A small translucent gray rounded box with a white outline and text, used for the bandwidth
     * badges. Two instances with the same text are equal.
     */
    private static class BandwidthBadgeIcon implements Icon
    {
        /**
         * Works out to 44 x 15 pixels, with the text baseline at (3, 12) inside the box.
         */
        private static final int WIDTH = BADGE_RADIUS * 2 + 12;
        private static final int HEIGHT = BADGE_RADIUS - 1;
        private static final int TEXT_OFFSET_X = 3;
        private static final int TEXT_OFFSET_Y = BADGE_RADIUS - 4;

        private static final int ARC_SIZE = 5;
        private static final RoundRectangle2D.Double SHAPE =
                new RoundRectangle2D.Double(0, 0, WIDTH, HEIGHT, ARC_SIZE, ARC_SIZE);

        private final String text;

        public BandwidthBadgeIcon(String text) {
            if (text == null) throw new IllegalArgumentException("text is null");
            this.text = text;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D)graphics;
            // Translates so the shape can be drawn at the origin; the matching negative translate
            // at the end restores the caller's coordinates.
            g.translate(x,y);

            Composite oldComposite = g.getComposite();
            // Half transparency applies only to the fill and the outline. The old composite is
            // restored before drawing the text, so the text is opaque and uses white, the last
            // color set.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            g.setColor(Color.GRAY);
            g.fill(SHAPE);
            g.setColor(Color.WHITE);
            g.draw(SHAPE);
            g.setComposite(oldComposite);

            g.setFont(BANDWIDTH_BADGE_FONT);
            g.drawString(text, TEXT_OFFSET_X, TEXT_OFFSET_Y);
            g.translate(-x,-y);
        }

        @Override
        public int getIconWidth() {
            return WIDTH;
        }

        @Override
        public int getIconHeight() {
            return HEIGHT;
        }

        /**
         * Equality and hash code both use only the text, so they stay consistent with each other.
         */
        @Override
        public boolean equals( Object o ) {
            if (this == o) return true;
            if( !(o instanceof BandwidthBadgeIcon )) return false;
            BandwidthBadgeIcon bbi = (BandwidthBadgeIcon)o;
            return text.equals( bbi.text );
        }

        @Override
        public int hashCode() {
            return text.hashCode();
        }
    }
}
