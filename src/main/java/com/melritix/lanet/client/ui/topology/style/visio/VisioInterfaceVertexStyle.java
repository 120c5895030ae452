/*
 * Decides how a network-interface vertex of a topology graph looks when exported to a Visio
 * diagram: which master shape it uses, its label text, its shape properties, and which small badge
 * icons sit around it. It delegates all other style questions to a parent style that is wrapped so
 * the label sits below the vertex. The master name comes from a static two-level table that is
 * keyed first by the kind of interface and then by its state. The state is worked out from the
 * status of the owning device and of the interface itself. Badges are chosen from the
 * InterfaceData in the style context and from the technology type fixed at construction.
 */
package com.melritix.lanet.client.ui.topology.style.visio;

import com.aspose.diagram.FormatTxt;
import com.aspose.diagram.Prop;
import com.aspose.diagram.Txt;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.jung.style.StyleContext;
import com.melritix.lanet.client.core.topology.visio.CascadingVisioVertexStyle;
import com.melritix.lanet.client.core.topology.visio.DelegatingVisioVertexStyle;
import com.melritix.lanet.client.core.topology.visio.VisioStyleContext;
import com.melritix.lanet.client.core.topology.visio.VisioUtils;
import com.melritix.lanet.client.core.topology.visio.VisioVertexStyle;
import com.melritix.lanet.client.ui.topology.data.DeviceData;
import com.melritix.lanet.client.ui.topology.data.InterfaceData;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.topology.TopologyIconUtil;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import edu.uci.ics.jung.visualization.renderers.Renderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every method reads the interface's InterfaceData from the context and treats it as optional: a
 * missing data object yields an empty badge list, an empty property list, or the NORMAL master.
 */
public class VisioInterfaceVertexStyle extends DelegatingVisioVertexStyle<InterfaceId> {

	/**
	 * Selects the row of VISIO_INTERFACE_ICON_SETS, that is, which family of master names applies
	 * to an interface.
	 */
	private enum InterfaceIconSet {
		DEFAULT,
		OTHER_INTERFACE,
		LOCAL_INTERFACE,
		NULL0_INTERFACE,
		NON_INTERFACE_VLAN,
		NON_INTERFACE_VLAN_OTHER,
		TRUNK_INTERFACE
	}

	/**
	 * Selects the column within an icon set; getVisioMaster picks one of these from device and
	 * interface status.
	 */
	private enum InterfaceIconState {
		NORMAL,
		DOWN,
		POLLING_OFF,
		CONGESTED,
		CONGESTED_IN,
		CONGESTED_OUT
	}

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * These icons are instance fields, so each style object loads its own copies when it is
	 * constructed.
	 */
	private Icon policyNormalIcon = TopologyIconUtil.createTopologyNodeIcon("overlay_policy_normal.svgz");
	private Icon policyCongestedIcon = TopologyIconUtil.createTopologyNodeIcon("overlay_policy_congested.svgz");

	private Icon policyBasedRoutingIcon = TopologyIconUtil.createTopologyNodeIcon("overlay_PBR.svgz");
	private Icon vrfIcon = TopologyIconUtil.createTopologyNodeIcon("overlay_VRF.svgz");
	private Icon aclIcon = TopologyIconUtil.createTopologyNodeIcon("overlay_ACL.svgz");

	/**
	 * Maps each icon set to a full map of state to Visio master name; getVisioMaster returns these
	 * strings unchanged.
	 */
	private static final Map<InterfaceIconSet, Map<InterfaceIconState, String>> VISIO_INTERFACE_ICON_SETS;

	/**
	 * Chooses the optional badge groups: QOS adds policy badges, while ROUTING and
	 * NEXT_HOP_ROUTING add PBR and VRF badges. NEXT_HOP_ROUTING also enables the next-hop master.
	 */
	private final TechnologyType technologyType;

	static {
		// The same local variable is reassigned to a fresh EnumMap for each set, so every set owns
		// its own map.
		Map<InterfaceIconSet, Map<InterfaceIconState, String>> visioIconSets = new EnumMap<>(InterfaceIconSet.class);
		Map<InterfaceIconState, String> visioIconStates = new EnumMap<>(InterfaceIconState.class);

		// DEFAULT

		visioIconStates.put(InterfaceIconState.NORMAL,              "Interface Normal");
		visioIconStates.put(InterfaceIconState.DOWN,                "Interface Disabled");
		visioIconStates.put(InterfaceIconState.POLLING_OFF,         "Interface Polling Disabled");
		visioIconStates.put(InterfaceIconState.CONGESTED,           "Interface Congested");
		visioIconStates.put(InterfaceIconState.CONGESTED_IN,        "Interface Congested In");
		visioIconStates.put(InterfaceIconState.CONGESTED_OUT,       "Interface Congested Out");
		visioIconSets.put(InterfaceIconSet.DEFAULT, Collections.unmodifiableMap(visioIconStates));

		// OTHER_INTERFACE

		visioIconStates = new EnumMap<>(InterfaceIconState.class);
		visioIconStates.put(InterfaceIconState.NORMAL,              "Other Interface");
		visioIconStates.put(InterfaceIconState.DOWN,                "Other Interface");
		visioIconStates.put(InterfaceIconState.POLLING_OFF,         "Other Interface Polling Diasbled");
		visioIconStates.put(InterfaceIconState.CONGESTED,           "Other Interface");
		visioIconStates.put(InterfaceIconState.CONGESTED_IN,        "Other Interface");
		visioIconStates.put(InterfaceIconState.CONGESTED_OUT,       "Other Interface");
		visioIconSets.put(InterfaceIconSet.OTHER_INTERFACE, Collections.unmodifiableMap(visioIconStates));

		// LOCAL_INTERFACE

		visioIconStates = new EnumMap<>(InterfaceIconState.class);
		visioIconStates.put(InterfaceIconState.NORMAL,              "Local Interface");
		visioIconStates.put(InterfaceIconState.DOWN,                "Local Interface Disabled");
		visioIconStates.put(InterfaceIconState.POLLING_OFF,         "Local Interface Polling Disabled");
		visioIconStates.put(InterfaceIconState.CONGESTED,           "Local Interface");
		visioIconStates.put(InterfaceIconState.CONGESTED_IN,        "Local Interface");
		visioIconStates.put(InterfaceIconState.CONGESTED_OUT,       "Local Interface");
		visioIconSets.put(InterfaceIconSet.LOCAL_INTERFACE, Collections.unmodifiableMap(visioIconStates));

		// NULL0_INTERFACE

		visioIconStates = new EnumMap<>(InterfaceIconState.class);
		visioIconStates.put(InterfaceIconState.NORMAL,              "Null Interface");
		visioIconStates.put(InterfaceIconState.DOWN,                "Null Interface Disabled");
		visioIconStates.put(InterfaceIconState.POLLING_OFF,         "Null Interface Polling Disabled");
		visioIconStates.put(InterfaceIconState.CONGESTED,           "Null Interface");
		visioIconStates.put(InterfaceIconState.CONGESTED_IN,        "Null Interface");
		visioIconStates.put(InterfaceIconState.CONGESTED_OUT,       "Null Interface");
		visioIconSets.put(InterfaceIconSet.NULL0_INTERFACE, Collections.unmodifiableMap(visioIconStates));

		// NON_INTERFACE_VLAN

		visioIconStates = new EnumMap<>(InterfaceIconState.class);
		visioIconStates.put(InterfaceIconState.NORMAL,              "Vlan Interface");
		visioIconStates.put(InterfaceIconState.DOWN,                "Vlan Interface Disabled");
		visioIconStates.put(InterfaceIconState.POLLING_OFF,         "Vlan Interface Polling Disabled");
		visioIconStates.put(InterfaceIconState.CONGESTED,           "Vlan Interface Congested");
		visioIconStates.put(InterfaceIconState.CONGESTED_IN,        "Vlan Interface Congested In");
		visioIconStates.put(InterfaceIconState.CONGESTED_OUT,       "Vlan Interface Congested Out");
		visioIconSets.put(InterfaceIconSet.NON_INTERFACE_VLAN, Collections.unmodifiableMap(visioIconStates));

		// NON_INTERFACE_VLAN_OTHER

		visioIconStates = new EnumMap<>(InterfaceIconState.class);
		visioIconStates.put(InterfaceIconState.NORMAL,              "Vlan Other Interface");
		visioIconStates.put(InterfaceIconState.DOWN,                "Vlan Other Interface");
		visioIconStates.put(InterfaceIconState.POLLING_OFF,         "Vlan Other Interface Polling Disabled");
		visioIconStates.put(InterfaceIconState.CONGESTED,           "Vlan Other Interface");
		visioIconStates.put(InterfaceIconState.CONGESTED_IN,        "Vlan Other Interface");
		visioIconStates.put(InterfaceIconState.CONGESTED_OUT,       "Vlan Other Interface");
		visioIconSets.put(InterfaceIconSet.NON_INTERFACE_VLAN_OTHER, Collections.unmodifiableMap(visioIconStates));

		// TRUNK_INTERFACE

		visioIconStates = new EnumMap<>(InterfaceIconState.class);
		visioIconStates.put(InterfaceIconState.NORMAL,              "Trunk Interface");
		visioIconStates.put(InterfaceIconState.DOWN,                "Trunk Interface Disabled");
		visioIconStates.put(InterfaceIconState.POLLING_OFF,         "Trunk Interface Polling Disabled");
		visioIconStates.put(InterfaceIconState.CONGESTED,           "Trunk Interface Congested");
		visioIconStates.put(InterfaceIconState.CONGESTED_IN,        "Trunk Interface Congested In");
		visioIconStates.put(InterfaceIconState.CONGESTED_OUT,       "Trunk Interface Congested Out");
		visioIconSets.put(InterfaceIconSet.TRUNK_INTERFACE, Collections.unmodifiableMap(visioIconStates));

		// Both map levels are wrapped unmodifiable, so the shared static table cannot be changed
		// after class initialisation.
		VISIO_INTERFACE_ICON_SETS = Collections.unmodifiableMap(visioIconSets);
	}

	/**
	 * The badge offsets below are built from these sizes; for example, VRF_BADGE_OFFSET works out
	 * to (21, -8) because -16 / 2 = -8.
	 */
	private static final int INTERFACE_RADIUS = 21;
	private static final int BADGE_RADIUS = 16;


	private static final Point IN_BADGE_OFFSET;
	private static final Point OUT_BADGE_OFFSET;

	private static final Point IN_BANDWIDTH_OFFSET;
	private static final Point OUT_BANDWIDTH_OFFSET;

	private static final Point PBR_BADGE_OFFSET;
	private static final Point VRF_BADGE_OFFSET;

	private static final Point IN_ACL_OFFSET;
	private static final Point OUT_ACL_OFFSET;

	private static final Font BANDWIDTH_BADGE_FONT;

	static {
		// Input and output policy badges are mirror images: (5, -21) for input and (-21, 5) for
		// output.
		IN_BADGE_OFFSET = new Point(5, -INTERFACE_RADIUS);
		OUT_BADGE_OFFSET = new Point(-INTERFACE_RADIUS, 5);

		IN_BANDWIDTH_OFFSET = new Point(-38, -19);
		OUT_BANDWIDTH_OFFSET = new Point(4, 4);

		PBR_BADGE_OFFSET = new Point(5, -INTERFACE_RADIUS);
		VRF_BADGE_OFFSET = new Point(INTERFACE_RADIUS, -BADGE_RADIUS / 2);

		IN_ACL_OFFSET = new Point(INTERFACE_RADIUS, -INTERFACE_RADIUS);
		OUT_ACL_OFFSET = new Point(-37, 4);
		BANDWIDTH_BADGE_FONT = new Font("Arial", Font.BOLD, 12);
	}

	/**
	 * The parent is wrapped in a cascading style with the label position set to south. Anything
	 * this class does not override falls back to the parent through that wrapper.
	 */
	public VisioInterfaceVertexStyle(VisioVertexStyle<? super InterfaceId> parent, TechnologyType technologyType) {
		super(new CascadingVisioVertexStyle<>(parent).setPosition(Renderer.VertexLabel.Position.S));

		this.technologyType = technologyType;
	}

	/**
	 * Returns icon/offset pairs in a fixed order: ACL input, ACL output, QoS input, QoS output,
	 * bandwidth input, bandwidth output, PBR, VRF. The list is fresh and mutable, and it is empty
	 * when the context has no InterfaceData.
	 */
	public List<ImmutablePair<Icon, Point>> getBadges(StyleContext<? extends InterfaceId> context) {
		List<ImmutablePair<Icon, Point>> badges = new ArrayList<>();
		ImmutablePair<Icon, Point> pair = null;

		InterfaceData data = context.getData(InterfaceData.class);
		if (data != null) {
			// An ACL badge is added per direction only when that direction has a non-null ACL
			// name. Both use the same icon and differ only in offset.
			if (data.isShowAclBadge()) {
				String aclName = data.getAclName(InterfaceDirection.INPUT);

				if (aclName != null) {
					badges.add(new ImmutablePair<>(aclIcon, IN_ACL_OFFSET));
				}

				aclName = data.getAclName(InterfaceDirection.OUTPUT);

				if (aclName != null) {
					badges.add(new ImmutablePair<>(aclIcon, OUT_ACL_OFFSET));
				}
			}

			if (TechnologyType.QOS.equals(technologyType)) {
				// check if the interface has QoS policies
				pair = getQosPolicyBadging(data, InterfaceDirection.INPUT);
				if (pair != null) {
					badges.add(pair);
				}
				pair = getQosPolicyBadging(data, InterfaceDirection.OUTPUT);
				if (pair != null) {
					badges.add(pair);
				}
			}

			// Both bandwidth badges are always added together when enabled. A direction with no
			// known bandwidth shows "---" rather than being skipped.
			if (data.isShowBandwidth()) {
				badges.add(new ImmutablePair<>(new BandwidthBadgeIcon(getBandwidthBadgeText(data, InterfaceDirection.INPUT)), IN_BANDWIDTH_OFFSET));
				badges.add(new ImmutablePair<>(new BandwidthBadgeIcon(getBandwidthBadgeText(data, InterfaceDirection.OUTPUT)), OUT_BANDWIDTH_OFFSET));
			}

			if (technologyType == TechnologyType.ROUTING || technologyType == TechnologyType.NEXT_HOP_ROUTING) {
				if (data.getRouteMap() != null) {
					badges.add(ImmutablePair.makePair(policyBasedRoutingIcon, PBR_BADGE_OFFSET));
				}

				if (data.getVrf() != null) {
					badges.add(ImmutablePair.makePair(vrfIcon, VRF_BADGE_OFFSET));
				}
			}
		}

		return badges;
	}

	/**
	 * Returns the congested or normal policy icon at the offset for the given direction. It
	 * returns null when the interface has no policy in that direction or when its status is
	 * anything other than CONGESTED or NORMAL. Any direction other than INPUT is treated as
	 * output.
	 */
	private ImmutablePair<Icon, Point> getQosPolicyBadging(InterfaceData data, InterfaceDirection direction) {
		if (data.hasPolicy(direction)) {
			QosNodeStatus status = data.getInterfaceStatus(direction);
			if (InterfaceDirection.INPUT == direction) {
				if (QosNodeStatus.CONGESTED == status) {
					return ImmutablePair.makePair(policyCongestedIcon, IN_BADGE_OFFSET);
				} else if (QosNodeStatus.NORMAL == status) {
					return ImmutablePair.makePair(policyNormalIcon, IN_BADGE_OFFSET);
				}
			} else {
				if (QosNodeStatus.CONGESTED == status) {
					return ImmutablePair.makePair(policyCongestedIcon, OUT_BADGE_OFFSET);
				} else if (QosNodeStatus.NORMAL == status) {
					return ImmutablePair.makePair(policyNormalIcon, OUT_BADGE_OFFSET);
				}
			}
		}
		return null;
	}

	private static String getBandwidthBadgeText(InterfaceData data, InterfaceDirection direction) {
		if (data == null) {
			throw new IllegalArgumentException("data is null");
		} else if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}

		// Converts kilobits per second to short text. For example, null gives "---", 0 gives "0K",
		// 0.4 gives "<1K", 512.4 gives "512K" and 1500 gives "1.5M". String.format uses the
		// default locale, so the decimal mark follows it.
		Float bandwidthObj = data.getBandwidthKbps(direction);
		if (bandwidthObj == null) {
			return "---";
		} else {
			// Unboxing happens only after the null check, so a missing value never throws here.
			final float bandwidth = bandwidthObj;
			if (bandwidth == 0) {
				return "0K";
			} else if (bandwidth < 1) {
				return "<1K";
			} else if (bandwidth < 1000) {
				return String.format("%.0fK", bandwidth);
			} else {
				return String.format("%.1fM", bandwidth / 1000);
			}
		}
	}

	@Override
	public Collection<FormatTxt> getLabelText(VisioStyleContext<? extends InterfaceId> context) {
		List<FormatTxt> text = new ArrayList<>();
		text.add(new Txt(context.getElement().getAbbreviatedInterfaceName()));
		return text;
	}

	@Override
	public String getVisioMaster(VisioStyleContext<? extends InterfaceId> context) {
		InterfaceId interfaceId = context.getElement();
		InterfaceData data = context.getData(InterfaceData.class);
		// The status is null when there is no InterfaceData, so a non-null status below implies
		// that data is present.
		QosNodeStatus status = data != null ? data.getInterfaceStatus() : null;
		DeviceData deviceData = context.getVertexData(interfaceId.getDeviceSerial(), DeviceData.class);
		QosNodeStatus deviceStatus = deviceData != null ? deviceData.getDeviceStatus() : null;

		if (technologyType == TechnologyType.NEXT_HOP_ROUTING && data != null && data.isNextHopHighlighed()) {
			return "Interface Next Hop Pick";
		}

		// Prepare the iconSet for the different kind of interface techno
		Map<InterfaceIconState, String> iconSet = null;

		// The special names "Other", "Local" and "Null0" are checked before the aggregate type, so
		// an aggregate with one of these names still gets the named set.
		if ("Other".equals(interfaceId.getInterfaceName())) {
			iconSet = VISIO_INTERFACE_ICON_SETS.get(InterfaceIconSet.OTHER_INTERFACE);
		} else if ("Local".equals(interfaceId.getInterfaceName())) {
			iconSet = VISIO_INTERFACE_ICON_SETS.get(InterfaceIconSet.LOCAL_INTERFACE);
		} else if ("Null0".equals(interfaceId.getInterfaceName())) {
			iconSet = VISIO_INTERFACE_ICON_SETS.get(InterfaceIconSet.NULL0_INTERFACE);
		} else if (interfaceId instanceof AggregateInterfaceId) {
			AggregateInterfaceId aggregateInterfaceId = (AggregateInterfaceId) interfaceId;
			// Aggregate types other than NON_INTERFACE_VLAN and TRUNK leave iconSet null and so
			// fall back to DEFAULT.
			switch (aggregateInterfaceId.getType()) {
				case NON_INTERFACE_VLAN:
					if (aggregateInterfaceId.getInterfaceName().equals("Other VLANs")) {
						iconSet = VISIO_INTERFACE_ICON_SETS.get(InterfaceIconSet.NON_INTERFACE_VLAN_OTHER);
					} else {
						iconSet = VISIO_INTERFACE_ICON_SETS.get(InterfaceIconSet.NON_INTERFACE_VLAN);
					}
					break;
				case TRUNK:
					iconSet = VISIO_INTERFACE_ICON_SETS.get(InterfaceIconSet.TRUNK_INTERFACE);
					break;
			}
		}

		if (iconSet == null) {
			iconSet = VISIO_INTERFACE_ICON_SETS.get(InterfaceIconSet.DEFAULT);
		}

		// If device not active, show polling off icon
		if (deviceStatus != null) {
			// DOWN and LOADING devices both map to the DOWN master, and INACTIVE maps to
			// POLLING_OFF. Any other device status goes on to check the interface.
			switch(deviceStatus) {
				case DOWN:
				case LOADING:
					return iconSet.get(InterfaceIconState.DOWN);
				case INACTIVE:
					return iconSet.get(InterfaceIconState.POLLING_OFF);
				default:
					break;
			}

			// if device is active and interface is down, show down icon
			if (status != null) {
				if (status == QosNodeStatus.DOWN) {
					return iconSet.get(InterfaceIconState.DOWN);
				} else {
					// Directional statuses refine the overall status. With input CONGESTED and
					// output NORMAL the result is CONGESTED_IN, and the reverse gives
					// CONGESTED_OUT. Both CONGESTED, or an overall CONGESTED status, gives
					// CONGESTED. Any other combination falls through to NORMAL.
					QosNodeStatus inStatus = data.getInterfaceStatus(InterfaceDirection.INPUT);
					QosNodeStatus outStatus = data.getInterfaceStatus(InterfaceDirection.OUTPUT);

					// if device is active and (in & out congested | interface congested), show active congested icon
					if ((inStatus == QosNodeStatus.CONGESTED && outStatus == QosNodeStatus.NORMAL)) {
						return iconSet.get(InterfaceIconState.CONGESTED_IN);
					}
					if ((inStatus == QosNodeStatus.NORMAL && outStatus == QosNodeStatus.CONGESTED)) {
						return iconSet.get(InterfaceIconState.CONGESTED_OUT);
					}
					if ((inStatus == QosNodeStatus.CONGESTED && outStatus == QosNodeStatus.CONGESTED) ||
						status == QosNodeStatus.CONGESTED) {
						return iconSet.get(InterfaceIconState.CONGESTED);
					}
				}
			}
		}

		// if device is active and (interface is active|polling unavailable), show active signal icon
		return iconSet.get(InterfaceIconState.NORMAL);
	}

	@Override
	public Collection<Prop> getProperties(VisioStyleContext<? extends InterfaceId> context) {
		List<Prop> properties = new ArrayList<>();
		InterfaceId interfaceId = context.getElement();

		InterfaceData interfaceData = context.getData(InterfaceData.class);
		if (interfaceData == null) {
			return properties;
		}

		properties.add(VisioUtils.newStringProp("Name", interfaceId.getInterfaceName()));

		return properties;
	}

	/**
	 * Draws a fixed-size 44 by 15 rounded box with the bandwidth text. Instances with equal text
	 * are equal, so repeated badges for the same value compare equal.
	 */
	private static class BandwidthBadgeIcon implements Icon {

		private static final int WIDTH = 44;
		private static final int HEIGHT = 15;
		private static final int TEXT_OFFSET_X = 3;
		/**
		 * The text starts 3 pixels in from the left and has its baseline 12 pixels down, inside
		 * the 15-pixel-high box.
		 */
		private static final int TEXT_OFFSET_Y = 12;

		private static final int ARC_SIZE = 5;
		/**
		 * The shape is anchored at (0, 0); paintIcon moves the origin to (x, y) instead of moving
		 * the shape.
		 */
		private static final RoundRectangle2D.Double SHAPE = new RoundRectangle2D.Double(0, 0, WIDTH, HEIGHT, ARC_SIZE, ARC_SIZE);

		private final String text;

		public BandwidthBadgeIcon(String text) {
			if (text == null) {
				throw new IllegalArgumentException("text is null");
			}
			this.text = text;
		}

		@Override
		public void paintIcon(Component component, Graphics graphics, int x, int y) {
			Graphics2D g = (Graphics2D) graphics;

			// The translation is undone at the end of paintIcon so the caller's coordinate system
			// is left as it was.
			g.translate(x, y);

			final Composite oldComposite = g.getComposite();
			// The half-transparent composite applies only to the gray fill and white outline. The
			// old composite is restored before the text is drawn, so the text is drawn with the
			// caller's composite.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

			g.setColor(Color.GRAY);
			g.fill(SHAPE);
			g.setColor(Color.WHITE);
			g.draw(SHAPE);

			g.setComposite(oldComposite);

			// Colour and font stay changed after painting, so the text is drawn in the white set
			// for the outline.
			g.setFont(BANDWIDTH_BADGE_FONT);
			g.drawString(text, TEXT_OFFSET_X, TEXT_OFFSET_Y);

			g.translate(-x, -y);
		}

		@Override
		public int getIconWidth() {
			return WIDTH;
		}

		@Override
		public int getIconHeight() {
			return HEIGHT;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			} else if (!(o instanceof BandwidthBadgeIcon)) {
				return false;
			}

			BandwidthBadgeIcon bbi = (BandwidthBadgeIcon) o;
			return text.equals(bbi.text);
		}

		@Override
		public int hashCode() {
			return text.hashCode();
		}
	}
}
