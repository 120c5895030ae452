/*
 * Decides how each device node in a topology graph is drawn: outline and fill colours, stroke,
 * label font, HTML label, status badge icon, circle shape and tooltip. Most decisions depend on
 * the per-device DeviceData in the style context, on the technology view chosen in the constructor
 * and on the current view zoom. getShape reads the zoom from the view transformer and stores it in
 * the shared scale field; the stroke, fill, font, icon and label methods then read that value.
 * Fill colours per device are remembered across calls so that a device in the loading state keeps
 * its last colour.
 */
package com.melritix.lanet.client.ui.topology.style;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.jung.style.CascadingVertexStyle;
import com.melritix.commons.jung.style.DelegatingVertexStyle;
import com.melritix.commons.jung.style.IfPickedOrHighlightedStyleContextTransformer;
import com.melritix.commons.jung.style.StyleContext;
import com.melritix.commons.jung.style.VertexStyle;
import com.melritix.commons.ui.LayeredIcon;
import com.melritix.lanet.client.ui.topology.data.DeviceData;
import com.melritix.lanet.client.ui.topology.layout.TopologyLayoutUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.lan.StpPort;
import com.melritix.lanet.commons.core.lan.StpPortType;
import com.melritix.lanet.commons.core.topology.TopologyIconUtil;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInterfaceId;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.domain.lan.BridgePortId;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.transform.MutableTransformer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceVertexStyle extends DelegatingVertexStyle<DeviceSerial> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Outline colours, one per device status, mapped in getDrawColorFromTrueStatus;
     * SELECTED_DRAW_COLOR is not referenced by the methods here.
     */
    private static final Color SELECTED_DRAW_COLOR = new Color(75, 75, 75);
    private static final Color NORMAL_DRAW_COLOR = new Color(0x8a, 0xc4, 0x3f);
    private static final Color CONGESTED_DRAW_COLOR = new Color(0xf7, 0xad, 0x40);
    private static final Color CRITICAL_DRAW_COLOR = new Color(0xe9, 0x21, 0x27);
    private static final Color POLLING_DISABLED_DRAW_COLOR = new Color(0x53, 0x81, 0xbd);
    private static final Color DOWN_DRAW_COLOR = new Color(0xcc, 0xcc, 0xcc);

    /**
     * Fill colours, one per status, mapped in getFillColorFromTrueStatus; DEFAULT_FILL_COLOR is
     * used only when no status and no remembered fill exist.
     */
    private static final Color NORMAL_FILL_COLOR = new Color(0xed, 0xf6, 0xe2);
    private static final Color CONGESTED_FILL_COLOR = new Color(0xfe, 0xf3, 0xe2);
    private static final Color CRITICAL_FILL_COLOR = new Color(0xfd, 0xe8, 0xe9);
    private static final Color POLLING_DISABLED_FILL_COLOR = new Color(0xe5, 0xec, 0xf5);
    private static final Color DOWN_FILL_COLOR = new Color(0xf2, 0xf2, 0xf2);

    private static final Color DEFAULT_FILL_COLOR = new Color(0xf2, 0xf2, 0xf2);

    /**
     * Position of the first badge icon relative to the node, passed to LayeredIcon.addIcon; later
     * badges are shifted from this point by makeBadge.
     */
    private static final int BADGE_OFFSET_X = -33;
    private static final int BADGE_OFFSET_Y = 15;

    private static final Icon monitorOnlyIcon = TopologyIconUtil.createTopologyNodeIcon("overlay_monitor_only.svgz");
    private static final Icon techPollingDisabledIcon = TopologyIconUtil.createTopologyNodeIcon("overlay_tech_pollingdisabled.svgz");
    private static final Icon routingRefreshErrorIcon = TopologyIconUtil.createTopologyNodeIcon("overlay_routing_retrievalerror.svgz");
    private static final Icon nextHopNoRouteIcon = TopologyIconUtil.createTopologyNodeIcon("overlay_routing_noroute.svgz");

    /**
     * Extra-wide round stroke used for spanning-tree root bridges in the layer 2 view and for
     * every node when zoomed far out.
     */
    private static final Stroke THICK_STROKE = new BasicStroke(14.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0F, (float[]) null, 0.0F);

    private final TechnologyType technologyType;

    /**
     * Last fill paint returned per device for a status other than LOADING, so a device that starts
     * reloading keeps showing its previous colour instead of flickering.
     */
    private final Map<DeviceSerial, Paint> lastDeviceFillPaint = new HashMap<>();
    private final String strDateFormat = "MMM dd, yyyy h:mm a";
    private final SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);

    /**
     * Zoom-dependent state written by getShape and getFont and read by the other style methods;
     * volatile so a write from one thread is seen by reads on another. scale starts at 0, so until
     * getShape has run, every node is styled as fully zoomed out: thick stroke, no label and no
     * icon.
     */
    private volatile boolean scaleName = true;
    private volatile double scale = 0.0d;
    private volatile Font font;
    private volatile boolean updateFont = true;

    /**
     * Wraps the parent style in a cascading style that supplies an 18-point bold font and chooses
     * between two strokes and two label backgrounds by picked or highlighted state; the technology
     * type is fixed for the life of the style and must not be null.
     */
    public DeviceVertexStyle(VertexStyle<? super DeviceSerial> parent, TechnologyType technologyType) {
        super(new CascadingVertexStyle<>(parent)
                .setFont(new Font("Arial", Font.BOLD, 18))
                .setStroke(new IfPickedOrHighlightedStyleContextTransformer<>(new BasicStroke(7), new BasicStroke(3)))
                .setLabelBackgroundColor(new IfPickedOrHighlightedStyleContextTransformer<>(Color.GRAY, (Color) null)));
        if (technologyType == null) {
            throw new IllegalArgumentException("technologyType is null");
        }
        this.technologyType = technologyType;
    }

    @Override
    public Stroke getStroke(StyleContext<? extends DeviceSerial> styleContext) {

        // In the layer 2 view the root bridge always gets the thick stroke, whatever the zoom or
        // pick state.
        if (technologyType == TechnologyType.LAYER2) {
            DeviceData deviceData = styleContext.getData(DeviceData.class);

            boolean stpRootBridge = deviceData.isStpRootBridge();
            if (stpRootBridge) {
                return THICK_STROKE;
            }
        }

        // Below a view scale of 0.08 the normal outline would be too thin to see, so the thick
        // stroke is used instead.
        if (scale < 0.08) {
            return THICK_STROKE;
        }

        return super.getStroke(styleContext);
    }

    @Override
    public Paint getDrawPaint(StyleContext<? extends DeviceSerial> styleContext) {

        // A missing DeviceData or a missing status both fall back to NORMAL for the outline
        // colour.
        DeviceData deviceData = styleContext.getData(DeviceData.class);
        QosNodeStatus status = deviceData != null ? deviceData.getDeviceStatus() : null;
        if (status == null) {
            status = QosNodeStatus.NORMAL;
        }

        // Precedence is root bridge first, then picked, then status, so a picked root bridge still
        // shows Color.BLUE.
        if (technologyType == TechnologyType.LAYER2) {

            boolean stpRootBridge = deviceData.isStpRootBridge();
            if (stpRootBridge) {
                return Color.BLUE;
            }
        }

        if (styleContext.isPicked()) {
            return Color.GRAY;
        }
        return getDrawColorFromTrueStatus(status);
    }

    @Override
    public Paint getFillPaint(StyleContext<? extends DeviceSerial> styleContext) {
        // Fill precedence: next-hop colour in the next-hop routing view, then the outline paint
        // when zoomed out below 0.08 so the node reads as a solid dot, then the status fill.
        DeviceSerial deviceSerial = styleContext.getElement();
        DeviceData deviceData = styleContext.getData(DeviceData.class);

        if (technologyType == TechnologyType.NEXT_HOP_ROUTING) {
            Color color = deviceData.getNextHopDeviceColor();
            if (color != null) {
                return color;
            }
        }

        if (scale < 0.08) {
            return getDrawPaint(styleContext);
        }

        // With no DeviceData the status is taken as NORMAL, so the null-status branch further down
        // is reached only when DeviceData reports no status.
        QosNodeStatus status = deviceData != null ? deviceData.getDeviceStatus() : QosNodeStatus.NORMAL;
        if (status != null) {
            // For LOADING the remembered fill is returned; a device seen for the first time while
            // loading is seeded with DOWN_FILL_COLOR so later loading calls stay consistent.
            if (status == QosNodeStatus.LOADING) {
                if (!lastDeviceFillPaint.containsKey(deviceSerial)) {
                    lastDeviceFillPaint.put(deviceSerial, DOWN_FILL_COLOR);
                }
                return lastDeviceFillPaint.get(deviceSerial);
            }

            // Any other status replaces the remembered fill, so the next LOADING phase shows this
            // colour.
            Paint fillPaint = getFillColorFromTrueStatus(status);
            lastDeviceFillPaint.put(deviceSerial, fillPaint);
            return fillPaint;
        }

        // No status at all: reuse the last known fill if one exists, otherwise the default.
        if (lastDeviceFillPaint.containsKey(deviceSerial)) {
            return lastDeviceFillPaint.get(deviceSerial);
        }

        return DEFAULT_FILL_COLOR;
    }

    @Override
    public Font getFont(StyleContext<? extends DeviceSerial> styleContext) {
        // The font is one cached value shared by every node and is rebuilt only when getShape has
        // flagged a zoom change and a non-empty label is being drawn; while zoomed out below 0.08
        // the label is empty and the cache is left alone.
        String deviceLabel = getLabelText(styleContext);

        if (!"".equals(deviceLabel) && updateFont) {
            updateFont = false;
            DeviceData deviceData = styleContext.getData(DeviceData.class);
            // The scaleName setting of whichever device triggers the rebuild decides the font used
            // for all nodes until the next zoom change.
            boolean scaleName = deviceData.getScaleName();
            this.scaleName = scaleName;

            Font defaultFont = super.getFont(styleContext);
            if (scaleName) {
                // Text grows as the view shrinks so labels stay readable, clamped between the
                // inherited size and 320. Example with an 18-point inherited font: scale 0.1 gives
                // round(10 / 0.1) = 100 points, while scale 1.0 gives 10, which is raised to 18.
                int fontSize = (int) Math.round(10 / scale);
                fontSize = fontSize < defaultFont.getSize() ? defaultFont.getSize() : fontSize;
                fontSize = fontSize > 320 ? 320 : fontSize; // No giant text
                font = defaultFont.deriveFont(defaultFont.getStyle(), fontSize);
            } else {
                font = defaultFont;
            }
        }

        return font;
    }

    @Override
    public Icon getIcon(StyleContext<? extends DeviceSerial> styleContext) {
        // Badges are hidden below a view scale of 0.18; only the monitor-only badge and the
        // polling-disabled, routing-error and no-route badges are produced here.
        if (scale < 0.18) {
            return null;
        }

        Icon tech = null;
        DeviceData data = styleContext.getData(DeviceData.class);
        switch (technologyType) {
        // A device without DeviceData counts as polling disabled in the QoS and layer 2 views, but
        // in the other views no badge is chosen without data.
        case QOS:
            if (data == null || !data.isEnableQosPoll()) {
                tech = techPollingDisabledIcon;
            }
            break;

        case NETFLOW:
            if (data != null && data.isNetflowSupported()) {
                NetflowPollingType pollingType = data.getNetflowPollingType();
                // For NetFlow only devices polled through a collector get the polling-disabled
                // badge; other polling types never do.
                if (pollingType == NetflowPollingType.COLLECTOR && !data.isEnableNetflowPoll()) {
                    tech = techPollingDisabledIcon;
                }
            }
            break;

        case ROUTING:
        case NEXT_HOP_ROUTING:
            if (data != null) {
                // Routing error and no-route badges are skipped for monitor-only devices, and the
                // polling-disabled check that follows overrides either badge when routing polling
                // is off.
                if (!data.isMonitorOnly()) {
                    if (data.isRoutingRefreshErrored()) {
                        tech = routingRefreshErrorIcon;
                    } else if (data.isUnroutableDevice()) {
                        tech = nextHopNoRouteIcon;
                    }
                }

                if (!data.isEnableRoutingPoll()) {
                    tech = techPollingDisabledIcon;
                }
            }
            break;

        case IPSLA:
            IpSlaCommandType ipslaType = data != null ? data.getIpslaCommandType() : null;
            if (data != null && (ipslaType == IpSlaCommandType.MONITOR || ipslaType == IpSlaCommandType.NORMAL)
                    && !data.isEnableIpslaPoll()) {
                tech = techPollingDisabledIcon;
            }
            break;

        case LAYER2:
            if (data == null || !data.isEnableLanPoll()) {
                tech = techPollingDisabledIcon;
            }
            break;

        default:
            break;
        }

        // Monitor-only devices always show the monitor-only badge; when a technology badge also
        // applies, the two are laid out side by side with a 2-pixel gap.
        if (data != null && data.isMonitorOnly()) {
            if (tech != null) {
                return makeBadge(Arrays.asList(monitorOnlyIcon, tech), 0, 2);
            }
            return makeBadge(monitorOnlyIcon);
        }

        if (tech != null) {
            return makeBadge(tech);
        }

        return null;
    }

    @Override
    public Shape getShape(StyleContext<? extends DeviceSerial> styleContext) {

        // Reads the current zoom of the view layer on every shape request and marks the font for
        // rebuilding when it changed, so getShape has to be called before the other zoom-dependent
        // methods for a new zoom to take effect.
        MutableTransformer mutableTransformer = styleContext.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW);
        double currentScale = mutableTransformer.getScale();
        if (scale != currentScale) {
            scale = currentScale;
            updateFont = true;
        }

        DeviceData deviceData = styleContext.getData(DeviceData.class);

        // The circle radius grows with the number of interface rings around the device, as
        // calculated by TopologyLayoutUtils.
        int interfaceCount = deviceData.getOutermostInterfaceRingCount();

        return TopologyStyleUtils.makeCircle(TopologyLayoutUtils.calculateDeviceRadius(interfaceCount));
    }

    @Override
    public String getLabelText(StyleContext<? extends DeviceSerial> styleContext) {

        // Labels are dropped entirely below a view scale of 0.08; this empty string is also what
        // stops getFont from rebuilding the font.
        if (scale < 0.08) {
            return "";
        }

        DeviceData data
         = styleContext.getData(DeviceData.class);

        // Picked or highlighted nodes get light text colours, presumably to contrast with the
        // label background chosen in the constructor for that state.
        boolean pickedOrHighlighted = (styleContext.isPicked() || styleContext.isHighlighted());
        String hostHex = pickedOrHighlighted ? "#ffffff" : "#000000";
        String ipHex = pickedOrHighlighted ? "#cccccc" : "#999999";

        String deviceName = data != null ? data.getDeviceName() : null;
        Ipv4Address address = data != null ? data.getDeviceAddress() : null;
        // Without a device name the serial string of the vertex is shown, so a label always has a
        // first line.
        if (deviceName == null) {
            deviceName = styleContext.getElement().getSerialString();
        }
        String addressString = address != null ? address.format() : "";

        String lastChangedString = "";
        String dateColor = hostHex;
        // The running-config change date is added only above a view scale of 0.3, and a zero or
        // negative timestamp means no date line.
        if (scale > .3) {
            try {
                if (data != null) {
                    long lastRunningConfigChanged = data.getLastRunningConfigChanged();
                    if (lastRunningConfigChanged > 0) {
                        Date lastChangedDate = new Date(data.getLastRunningConfigChanged());
                        lastChangedString = sdf.format(lastChangedDate);
                        if (data.getLastStartConfigChanged() > 0) {
                            Date lastStartupChangedDate = new Date(data.getLastStartConfigChanged());
                            // The date colour switches from the host colour to #FF9900 when the
                            // startup config was last changed before the running config, that is,
                            // when the running config has changed since the last startup change.
                            if (lastStartupChangedDate.before(lastChangedDate)) {
                                dateColor = "#FF9900";
                            }

                        }
                    }
                }
            } catch (Exception ex) {
                // Error converting date, nothing to do, simply don't display
                LOGGER.error("", ex);
            }
        }

        // Three centred lines: device name, IP address in a lighter colour, and the change date in
        // a smaller font, each of which may be empty except the name.
        return "<html><center>" + "<font color=\"" + hostHex + "\">" + deviceName + "<br>" + "<font color=\"" + ipHex + "\">" + addressString + "</font>" + "<br>"
                + "<font size = \"2\" color=\"" + dateColor + "\">" + lastChangedString + "</font>" + "</center></html>";
    }

    /**
     * Prefers the interface name when the bridge port is mapped to a device interface, otherwise
     * falls back to the bridge port number, for example "STP Port #12".
     */
    private String getStpPortIdString(Pair<BridgePortId, DeviceInterfaceId> portIdPair) {
        if (portIdPair.getSecond() != null) {
            return portIdPair.getSecond().getInterfaceId().getInterfaceName();
        }
        return "STP Port #" + portIdPair.getFirst().getPortNumber();
    }

    @Override
    public String getToolTipText(StyleContext<? extends DeviceSerial> styleContext) {
        // Missing data shows as empty name, address and status, and "n/a" for the config change
        // date; the technology-specific lines follow.
        DeviceData data = styleContext.getData(DeviceData.class);

        String deviceName = null;
        Ipv4Address address = null;
        QosNodeStatus status = null;

        if (data != null) {
            deviceName = data.getDeviceName();
            address = data.getDeviceAddress();
            status = data.getDeviceStatus();
        }
        if (deviceName == null) {
            deviceName = "";
        }
        String addressString = address != null ? address.format() : "";
        String statusString = status != null ? status.getDisplayName() : "";

        String lastChangedString = "n/a";
        if (data != null && data.getLastRunningConfigChanged() != 0) {
            Date lastChangedDate = new Date(data.getLastRunningConfigChanged());
            lastChangedString = sdf.format(lastChangedDate);
        }

        StringBuilder string = new StringBuilder();
        string.append("<html>");
        string.append("Device name: " + deviceName + "<BR>");
        string.append("IP address: " + addressString + "<BR>");
        string.append("Status: " + statusString + "<BR>");
        string.append("Running config last changed: " + lastChangedString + "<BR>");

        switch (technologyType) {
        case QOS:
            string.append((data != null && data.isEnableQosPoll()) ? "QoS: Polling enabled<BR>" : "QoS: Polling disabled<BR>");
            break;

        case NETFLOW:
            // NetFlow reports three cases in order: not supported, supported but no polling type
            // set, or polling enabled or disabled.
            if (data != null && data.isNetflowSupported()) {
                if (data != null && data.isNetflowPollingTypeSet()) {
                    if (data != null && data.isEnableNetflowPoll()) {
                        string.append("Flow: Polling enabled<BR>");
                    } else {
                        string.append("Flow: Polling disabled<BR>");
                    }
                } else {
                    string.append("Flow: Polling type not set<BR>");
                }
            } else {
                string.append("Flow: Not supported<BR>");
            }
            break;

        case ROUTING:
            if (data != null && data.isRoutingRefreshErrored()) {
                string.append("Routing: Refresh error<BR>");
            }
            break;

        case IPSLA:
            // IP SLA reports polling enabled or disabled only for supported devices; unsupported
            // devices get a single "Not supported" line.
            if (data != null && data.isIpslaSupported()) {
                if (data != null && !data.isEnableIpslaPoll()) {
                    string.append("IP SLA: Polling disabled<BR>");
                } else {
                    string.append("IP SLA: Polling enabled<BR>");
                }
            } else {
                string.append("IP SLA: Not supported<BR>");
            }
            break;

        case LAYER2:
            // The layer 2 branch reads DeviceData without a null check, unlike the other branches.
            if (data.isEnableLanPoll()) {
                string.append("LAN: Polling enabled<BR/>");

                if (data.getStpBridgeId() != null) {
                    string.append("Spanning Tree Bridge ID: ").append(data.getStpBridgeId().format(BridgeId.Format.DASH)).append("<BR/>");
                }

                boolean stpRootBridge = data.isStpRootBridge();
                if (stpRootBridge) {
                    if (data.getSelectedVlan() != null) {
                        string.append("This is the spanning tree root bridge for VLAN ").append(data.getSelectedVlan()).append("<BR/>");
                    }
                }

                // Builds a two-column table of spanning-tree ports grouped by port type; the first
                // row of each group carries the type label, pluralised when the group has more
                // than one port, and later rows leave that cell blank.
                Map<StpPortType, List<StpPort>> stpPortsMap = data.getStpPortsMap();
                if (!stpPortsMap.isEmpty()) {
                    string.append("<BR/><TABLE CELLSPACING=0 CELLPADDING=0>");
                    string.append("<TR><TD>Spanning Tree Ports&nbsp;&nbsp;</TD>");
                    string.append("<TD>&nbsp;</TD></TR>");

                    for (Map.Entry<StpPortType, List<StpPort>> entry : stpPortsMap.entrySet()) {
                        StpPortType portType = entry.getKey();
                        List<StpPort> ports = entry.getValue();

                        boolean firstRow = true;
                        for (StpPort port : ports) {
                            if (firstRow) {
                                firstRow = false;
                                string.append("<TR><TD ALIGN='right'>").append(portType.getDisplayName()).append(" Port");
                                if (ports.size() > 1) {
                                    string.append("s");
                                }
                                string.append(":&nbsp;</TD><TD>");
                            } else {
                                string.append("<TR><TD>&nbsp;</TD><TD>");
                            }
                            string.append(getStpPortIdString(port.getPortId()));

                            // Ports that are not of the blocked type and are still in the
                            // LISTENING or LEARNING state get that state in brackets, for example
                            // "Gi0/1 (LISTENING)" if that is the interface name.
                            if (portType != StpPortType.BLOCKED) {
                                switch (port.getPortState()) {
                                case LISTENING:
                                case LEARNING:
                                    string.append(" (").append(port.getPortState()).append(")");
                                    break;

                                default:
                                    break;
                                }
                            }

                            string.append("</TD></TR>");
                        }
                    }

                    string.append("</TABLE>");
                }
            } else {
                string.append("LAN: Polling disabled<BR/>");
            }
            break;

        default:
            break;
        }

        string.append("</html>");

        return string.toString();
    }

    /**
     * LOADING and any status not listed share the down colour for outlines; getFillPaint never
     * passes LOADING here, because it handles that status before the lookup.
     */
    private static Paint getDrawColorFromTrueStatus(QosNodeStatus qosNodeStatus) {
        switch (qosNodeStatus) {
        case NORMAL:
            return NORMAL_DRAW_COLOR;
        case CONGESTED:
            return CONGESTED_DRAW_COLOR;
        case CRITICAL:
            return CRITICAL_DRAW_COLOR;
        case INACTIVE:
            return POLLING_DISABLED_DRAW_COLOR;
        case DOWN:
            return DOWN_DRAW_COLOR;
        case LOADING:
            return DOWN_DRAW_COLOR;
        default:
            return DOWN_DRAW_COLOR;
        }
    }

    private Paint getFillColorFromTrueStatus(QosNodeStatus qosNodeStatus) {
        switch (qosNodeStatus) {
        case NORMAL:
            return NORMAL_FILL_COLOR;
        case CONGESTED:
            return CONGESTED_FILL_COLOR;
        case CRITICAL:
            return CRITICAL_FILL_COLOR;
        case INACTIVE:
            return POLLING_DISABLED_FILL_COLOR;
        case DOWN:
            return DOWN_FILL_COLOR;
        case LOADING:
            return DOWN_FILL_COLOR;
        default:
            return DOWN_FILL_COLOR;
        }
    }

    /**
     * Wraps a single icon in a LayeredIcon at the fixed badge offset.
     */
    private static Icon makeBadge(Icon icon) {
        LayeredIcon layeredIcon = new LayeredIcon(true);
        layeredIcon.addIcon(icon, BADGE_OFFSET_X, BADGE_OFFSET_Y);
        return layeredIcon;
    }

    /**
     * Places icons one after another starting at the badge offset: direction 0 advances x by each
     * icon's width plus the gap, any other value advances y by its height plus the gap. For
     * example, a 16-pixel-wide first icon with gap 2 puts the second icon at x = -33 + 16 + 2 =
     * -15.
     */
    private static Icon makeBadge(List<Icon> icons, int direction, int gap) {
        LayeredIcon layeredIcon = new LayeredIcon(true);

        int x = BADGE_OFFSET_X;
        int y = BADGE_OFFSET_Y;
        for (Icon icon : icons) {
            layeredIcon.addIcon(icon, x, y);

            if (direction == 0) {
                x = x + icon.getIconWidth() + gap;
            } else {
                y = y + icon.getIconHeight() + gap;
            }
        }
        return layeredIcon;
    }
}
