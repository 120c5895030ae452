/*
 * Builds the fixed Visio export styles for topology edges and vertices, then groups them into
 * class-keyed style sets: one shared edge set, plus vertex sets for the system, IP SLA, NetFlow,
 * routing device, routing system, next hop and layer 2 views. Each style is created from a parent
 * style passed to its constructor and adds plain values or Transformer callbacks. These callbacks
 * read the element and its VisioStyleContext to compute colour, stroke, label text and format,
 * master name and shape. A style set runs an element through a ChainedTransformer:
 * ObjectToClassTransformer first, then a class-to-style map. All state is static final and built
 * in declaration order when the class loads, so every style must be declared below the styles it
 * is built from; the public getters only return these prebuilt sets.
 */
package com.melritix.lanet.client.ui.topology.style.visio;

import com.aspose.diagram.Char;
import com.aspose.diagram.Cp;
import com.aspose.diagram.FormatTxt;
import com.aspose.diagram.Prop;
import com.aspose.diagram.Shape;
import com.aspose.diagram.TextXForm;
import com.aspose.diagram.Txt;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.functor.transformers.MapTransformer;
import com.melritix.commons.functor.transformers.ObjectToClassTransformer;
import com.melritix.commons.util.Labeled;
import com.melritix.lanet.client.core.topology.graph.link.AggregatePortMemberLink;
import com.melritix.lanet.client.core.topology.graph.link.GnoSubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.graph.link.InterGroupTrunkLink;
import com.melritix.lanet.client.core.topology.graph.link.InterfaceSubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.IpslaSegment;
import com.melritix.lanet.client.core.topology.graph.link.NextHopLink;
import com.melritix.lanet.client.core.topology.graph.link.RoutingLink;
import com.melritix.lanet.client.core.topology.graph.link.RoutingNeighborLink;
import com.melritix.lanet.client.core.topology.graph.link.StpLink;
import com.melritix.lanet.client.core.topology.graph.link.SubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.TunnelEdge;
import com.melritix.lanet.client.core.topology.graph.link.VlanHighlightLink;
import com.melritix.lanet.client.core.topology.graph.link.VlanInterfaceHighlightLink;
import com.melritix.lanet.client.core.topology.graph.link.VlanMemberEdge;
import com.melritix.lanet.client.core.topology.graph.node.DeviceEndPointGroup;
import com.melritix.lanet.client.core.topology.graph.node.InterfaceEndpointGroup;
import com.melritix.lanet.client.core.topology.graph.node.IpSlaTerminalNode;
import com.melritix.lanet.client.core.topology.graph.node.MissingNextHopNode;
import com.melritix.lanet.client.core.topology.graph.node.NextHopStartingPoint;
import com.melritix.lanet.client.core.topology.graph.node.RoutingTerminalPoint;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentImpl;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentSubnetEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowSegmentFlowEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.MediatraceFlowSegmentImpl;
import com.melritix.lanet.client.core.topology.netflow.model.PathAnalysisFlowSegment;
import com.melritix.lanet.client.core.topology.routing.RoutingNeighborIpEndPoint;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.ExpandedTopologyGroup;
import com.melritix.lanet.client.core.topology.visio.CascadingVisioEdgeStyle;
import com.melritix.lanet.client.core.topology.visio.CascadingVisioVertexStyle;
import com.melritix.lanet.client.core.topology.visio.VisioCharBuilder;
import com.melritix.lanet.client.core.topology.visio.VisioEdgeStyle;
import com.melritix.lanet.client.core.topology.visio.VisioEdgeStyleSet;
import com.melritix.lanet.client.core.topology.visio.VisioStyleContext;
import com.melritix.lanet.client.core.topology.visio.VisioUtils;
import com.melritix.lanet.client.core.topology.visio.VisioVertexStyle;
import com.melritix.lanet.client.core.topology.visio.VisioVertexStyleSet;
import com.melritix.lanet.client.ui.topology.annotation.AnnotationHandle;
import com.melritix.lanet.client.ui.topology.data.InterfaceData;
import com.melritix.lanet.client.ui.topology.data.Ipv4AddressData;
import com.melritix.lanet.client.ui.topology.data.Ipv4SubnetData;
import com.melritix.lanet.client.ui.topology.data.RoutingNeighborIpEndPointData;
import com.melritix.lanet.client.ui.topology.style.LabelUtil;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.PortFlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.ProtocolApplicationNameFlowEndPoint;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.netflow.formats.NFTruncationUtils;
import com.melritix.lanet.commons.remote.dto.routing.ISISRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.OSPFNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.OSPFRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborStatus;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import edu.uci.ics.jung.visualization.renderers.Renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ChainedTransformer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static holder only: the private constructor at the end blocks instances, and all styles and
 * style sets are built once when the class loads.
 */
@SuppressWarnings({"MagicConstant", "unchecked", "rawtypes"})
public final class VisioTopologyStyles {
  // Read by one place only: the master callback of the missing next-hop node style, which logs a
  // node type it has no master for.
  private static final Logger LOGGER = LogManager.getLogger();
  // Public scale thresholds in descending order (0.3, 0.18, 0.08), followed by one at 0.7; this
  // class only declares them and does not read them itself.
  public static final double STOP_RENDER_SCALE_THRESHOLD1 = 0.3;
  public static final double STOP_RENDER_SCALE_THRESHOLD2 = 0.18;
  public static final double STOP_RENDER_SCALE_THRESHOLD3 = 0.08;
  public static final double CONSTANT_EDGE_THICKNESS_SCALE_THRESHOLD = 0.7;

  // Generic styles
  private static final VisioEdgeStyle<Object> DEFAULT_EDGE_STYLE = new CascadingVisioEdgeStyle<>()
      .setVisioMaster("Dynamic Connector")
      .setShape(new Transformer<VisioStyleContext<?>, Shape>() {
        // Root edge style and the parent of every other edge style here: "Dynamic Connector"
        // master, light grey line, arrow shape and size 1, a 2-wide solid butt-capped stroke and
        // label closeness 0.5. The shape callback returns a new blank Shape on each call, so no
        // two connectors share one Shape object.
        @Override
        public Shape transform(VisioStyleContext<?> context) {
          return new Shape();
        }
      })
      .setLabelFormat(new Transformer<Object, Collection<Char>>() {
        @Override
        public Collection<Char> transform(Object context) {
          // One character-format row at index 0: Arial, style 1, size 7/72 (about 0.097). Label
          // text collections begin with Cp(0), which is the index these builders set. The row
          // collection is rebuilt on every call.
          return new VisioCharBuilder(1)
              .setFont(0, "Arial")
              .setStyle(0, 1)
              .setSize(0, 7f / 72)
              .getElements();
        }
      })
      .setDrawColor(Color.LIGHT_GRAY)
      .setArrowShape(1)
      .setArrowSize(1)
      .setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f))
      .setLabelCloseness(0.5);

  // Shared colour callback for both flow segment styles. It returns the colour that the segment
  // carries, so the colour comes from the segment and not from the style.
  private static final Transformer<VisioStyleContext<? extends FlowSegment>, Color> FLOW_SEGMENT_PAINT = new Transformer<VisioStyleContext<? extends FlowSegment>, Color>() {
    @Override
    public Color transform(VisioStyleContext<? extends FlowSegment> context) {
      return context.getElement().getColor();
    }
  };

  // Style for FlowSegmentImpl: arrow size 2, and a stroke 0.5 wider than the segment's own
  // thickness. For example, thickness 2 gives a 2.5-wide solid stroke, and thickness 0 still gives
  // 0.5.
  private static final VisioEdgeStyle<FlowSegment> FLOW_SEGMENT_STYLE = new CascadingVisioEdgeStyle<FlowSegment>(DEFAULT_EDGE_STYLE)
      .setDrawColor(FLOW_SEGMENT_PAINT)
      .setArrowSize(2)
      .setStroke(new Transformer<VisioStyleContext<? extends FlowSegment>, BasicStroke>() {
        @Override
        public BasicStroke transform(VisioStyleContext<? extends FlowSegment> context) {
          float width = context.getElement().getThickness();
          return new BasicStroke(width + 0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f);
        }
      });

  // Same as the flow segment style except for arrow size 3. It is mapped for
  // MediatraceFlowSegmentImpl and PathAnalysisFlowSegment. Its stroke callback duplicates the one
  // above, so a change to the width rule must be made in both places.
  private static final VisioEdgeStyle<FlowSegment> THICK_FLOW_SEGMENT_STYLE = new CascadingVisioEdgeStyle<FlowSegment>(DEFAULT_EDGE_STYLE)
      .setDrawColor(FLOW_SEGMENT_PAINT)
      .setArrowSize(3)
      .setStroke(new Transformer<VisioStyleContext<? extends FlowSegment>, BasicStroke>() {
        @Override
        public BasicStroke transform(VisioStyleContext<? extends FlowSegment> context) {
          float width = context.getElement().getThickness();
          return new BasicStroke(width + 0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f);
        }
      });

  // User-defined edges get a fixed 4-wide solid stroke and arrow shape 0, in place of the root
  // style's 1.
  private static final VisioEdgeStyle<UserDefinedEdge> USER_DEFINED_EDGE_STYLE = new CascadingVisioEdgeStyle<UserDefinedEdge>(DEFAULT_EDGE_STYLE)
      .setStroke(new BasicStroke(4f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f))
      .setArrowShape(0);

  // Interface-to-subnet edges: the stroke width is the edge's own thickness, label closeness is
  // 0.2 rather than the root's 0.5, and arrow shape is 0.
  private static final VisioEdgeStyle<InterfaceSubnetEdge> INTERFACE_SUBNET_EDGE_STYLE = new CascadingVisioEdgeStyle<InterfaceSubnetEdge>(DEFAULT_EDGE_STYLE)
      .setStroke(new Transformer<VisioStyleContext<? extends InterfaceSubnetEdge>, BasicStroke>() {
        @Override
        public BasicStroke transform(VisioStyleContext<? extends InterfaceSubnetEdge> context) {
          float thickness = context.getElement().getThickness();
          return new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f);
        }
      })
      .setLabelCloseness(0.2)
      .setLabelText(new Transformer<VisioStyleContext<? extends InterfaceSubnetEdge>, Collection<FormatTxt>>() {
        @Override
        public Collection<FormatTxt> transform(VisioStyleContext<? extends InterfaceSubnetEdge> context) {
          Collection<FormatTxt> label = new ArrayList<FormatTxt>();
          label.add(new Cp(0));

          // Looks up the InterfaceData attached to the edge's interface. When there is none, the
          // label holds only the Cp(0) row, so the edge is exported with no text.
          InterfaceData interfaceData = context.getVertexData(
                  context.getElement().getInterfaceId(),
                  InterfaceData.class);
          if (interfaceData != null) {
            // The label text comes from LabelUtil.getQuadString, which takes the interface's
            // address and the prefix length of the edge's subnet (its mask bit count).
            label.add(new Txt(LabelUtil.getQuadString(
                    interfaceData.getInterfaceAddress(),
                    ((InterfaceSubnetEdge) context.getElement()).getIpv4Subnet().getSubnetMaskBitCount())));
          }
          return label;
        }
      })
      .setArrowShape(0);


  // Stroke, closeness and label logic are the same as the interface-subnet style, but this style
  // does not call setArrowShape. It uses a List where the other uses a Collection; either way the
  // result is an ArrayList.
  private static final VisioEdgeStyle<GnoSubnetEdge> GNO_SUBNET_EDGE_STYLE = new CascadingVisioEdgeStyle<GnoSubnetEdge>(DEFAULT_EDGE_STYLE)
      .setStroke(new Transformer<VisioStyleContext<? extends GnoSubnetEdge>, BasicStroke>() {
        @Override
        public BasicStroke transform(VisioStyleContext<? extends GnoSubnetEdge> context) {
          float thickness = context.getElement().getThickness();
          return new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f);
        }
      })
      .setLabelCloseness(0.2)
      .setLabelText(new Transformer<VisioStyleContext<? extends GnoSubnetEdge>, Collection<FormatTxt>>() {
        @Override
        public Collection<FormatTxt> transform(VisioStyleContext<? extends GnoSubnetEdge> context) {
          List<FormatTxt> label = new ArrayList<FormatTxt>();
          label.add(new Cp(0));

          InterfaceData interfaceData = context.getVertexData(
                  context.getElement().getInterfaceId(),
                  InterfaceData.class);
          if (interfaceData != null) {
            label.add(new Txt(LabelUtil.getQuadString(
                    interfaceData.getInterfaceAddress(),
                    ((GnoSubnetEdge) context.getElement()).getIpv4Subnet().getSubnetMaskBitCount())));
          }
          return label;
        }
      });

  // Subnet edges get only a fixed 4-wide solid stroke on top of the root edge style.
  private static final VisioEdgeStyle<SubnetEdge> SUBNET_GENERIC_NETWORK_OBJECT_EDGE_STYLE =
      new CascadingVisioEdgeStyle<SubnetEdge>(DEFAULT_EDGE_STYLE)
          .setStroke(new BasicStroke(4f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f));

  // Colour callback for routing links. The colour is whatever the link reports, so each link can
  // carry its own colour.
  private static final Transformer<VisioStyleContext<? extends RoutingLink>, Color> ROUTING_LINK_PAINT = new Transformer<VisioStyleContext<? extends RoutingLink>, Color>() {
    @Override
    public Color transform(VisioStyleContext<? extends RoutingLink> context) {
      return context.getElement().getLinkColor();
    }
  };

  private static final VisioEdgeStyle<RoutingLink> ROUTING_LINK_STYLE = new CascadingVisioEdgeStyle<RoutingLink>(DEFAULT_EDGE_STYLE)
      .setDrawColor(ROUTING_LINK_PAINT)
      .setStroke(new Transformer<VisioStyleContext<? extends RoutingLink>, BasicStroke>() {
        @Override
        public BasicStroke transform(VisioStyleContext<? extends RoutingLink> context) {
          // The width comes from the link. Default routes get a dash array of {3f}; with one
          // element, Java's BasicStroke repeats it as 3 on and 3 off. Every other route is solid.
          // For example, a width-4 default route draws as a 4-wide line with 3-long dashes.
          float width = context.getElement().getLinkWidth();
          if (context.getElement().isDefaultRoute()) {
            return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{3f}, 0f);
          } else {
            return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f);
          }
        }
      });

  private static final Transformer<VisioStyleContext<? extends NextHopLink>, Color> NEXT_HOP_LINK_PAINT = new Transformer<VisioStyleContext<? extends NextHopLink>, Color>() {
    @Override
    public Color transform(VisioStyleContext<? extends NextHopLink> context) {
      return context.getElement().getColor();
    }
  };

  // Next-hop links take their colour from the link. The stroke is 10 wide when the link is
  // system-merged and 4 wide otherwise, in both cases solid and butt-capped.
  private static final VisioEdgeStyle<NextHopLink> NEXT_HOP_LINK_STYLE = new CascadingVisioEdgeStyle<NextHopLink>(DEFAULT_EDGE_STYLE)
      .setDrawColor(NEXT_HOP_LINK_PAINT)
      .setStroke(new Transformer<VisioStyleContext<? extends NextHopLink>, BasicStroke>() {
        @Override
        public BasicStroke transform(VisioStyleContext<? extends NextHopLink> context) {
          return context.getElement().isSystemMerged() ? new BasicStroke(10f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f) :
              new BasicStroke(4f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f);
        }
      });

  // IP SLA segments are coloured from the colour of the IP SLA test they belong to. The stroke
  // below is a fixed 6-wide solid line.
  private static final Transformer<VisioStyleContext<? extends IpslaSegment>, Color> IPSLA_LINK_PAINT = new Transformer<VisioStyleContext<? extends IpslaSegment>, Color>() {
    @Override
    public Color transform(VisioStyleContext<? extends IpslaSegment> context) {
      return context.getElement().getIpSlaTestDto().getColor();
    }
  };

  private static final VisioEdgeStyle<IpslaSegment> IPSLA_LINK_STYLE = new CascadingVisioEdgeStyle<IpslaSegment>(DEFAULT_EDGE_STYLE)
      .setDrawColor(IPSLA_LINK_PAINT)
      .setStroke(new BasicStroke(6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f));

  // Picks a neighbour colour in this order. An ERROR status returns red for any protocol.
  // Otherwise, OSPF is green only in FULL and orange in every other state. For IS-IS, UP is green;
  // INIT, DOWN and FAILED are orange; any other constant leaves the switch and ends at green, as
  // do all other protocols. For example, a non-error OSPF neighbour in TWO_WAY is orange.
  private static final Transformer<VisioStyleContext<? extends RoutingNeighborLink>, Color> NEW_ROUTING_NEIGHBOR_PAINT = new Transformer<VisioStyleContext<? extends RoutingNeighborLink>, Color>() {
    @Override
    public Color transform(VisioStyleContext<? extends RoutingNeighborLink> context) {
      RoutingNeighborDto dto = context.getElement().getRoutingNeighborData();
      if (dto.getStatus() == RoutingNeighborStatus.ERROR) {
        return Color.red;
      } else if (dto instanceof OSPFRoutingNeighborDto) {
        OSPFRoutingNeighborDto ospfDto = (OSPFRoutingNeighborDto) dto;
        return ospfDto.getNeighborState() == OSPFNeighborState.FULL ? Color.green : Color.orange;
      } else if (dto instanceof ISISRoutingNeighborDto) {
        ISISRoutingNeighborDto isisDto = (ISISRoutingNeighborDto) dto;
        // A null IS-IS neighbour state would throw NullPointerException at this switch.
        switch (isisDto.getNeighborState()) {
          case UP:
            return Color.green;
          case INIT:
            return Color.orange;
          case DOWN:
            return Color.orange;
          case FAILED:
            return Color.orange;
        }
      }
      return Color.green;
    }
  };

  // This style is the one mapped for RoutingNeighborLink. The stroke is always 6 wide. An OSPF
  // neighbour in neither FULL nor TWO_WAY gets a {25f} dash, which draws as 25 on and 25 off. For
  // example, OSPF INIT draws as dashed orange, while TWO_WAY draws as solid orange because the
  // paint callback still treats it as not FULL.
  private static final VisioEdgeStyle<RoutingNeighborLink> NEW_ROUTING_NEIGHBOR_LINK_STYLE = new CascadingVisioEdgeStyle<RoutingNeighborLink>(DEFAULT_EDGE_STYLE)
      .setDrawColor(NEW_ROUTING_NEIGHBOR_PAINT)
      .setStroke(new Transformer<VisioStyleContext<? extends RoutingNeighborLink>, BasicStroke>() {
        @Override
        public BasicStroke transform(VisioStyleContext<? extends RoutingNeighborLink> context) {
          RoutingNeighborDto dto = context.getElement().getRoutingNeighborData();
          if (dto instanceof OSPFRoutingNeighborDto) {
            OSPFRoutingNeighborDto ospfDto = (OSPFRoutingNeighborDto) dto;
            if (ospfDto.getNeighborState() != OSPFNeighborState.FULL && ospfDto.getNeighborState() != OSPFNeighborState.TWO_WAY) {
              return new BasicStroke(6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{25f}, 0f);
            } else {
              return new BasicStroke(6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f);
            }
          } else {
            return new BasicStroke(6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f);
          }
        }
      });

  // Tunnel edges get a 3-wide line with a {5f} dash (5 on, 5 off). The edge map also assigns this
  // style to VlanMemberEdge.
  private static final VisioEdgeStyle<TunnelEdge> TUNNEL_LINK_STYLE = new CascadingVisioEdgeStyle<TunnelEdge>(DEFAULT_EDGE_STYLE)
      .setStroke(new Transformer<VisioStyleContext<? extends TunnelEdge>, BasicStroke>() {
        @Override
        public BasicStroke transform(VisioStyleContext<? extends TunnelEdge> context) {
          return new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{5f}, 0f);
        }
      });

  // Its stroke is identical to the tunnel style's: a 3-wide line with a 5-unit dash. It is typed
  // on TunnelEdge, not VlanMemberEdge.
  private static final VisioEdgeStyle<TunnelEdge> VLAN_MEMBER_LINK_STYLE =
      new CascadingVisioEdgeStyle<TunnelEdge>(DEFAULT_EDGE_STYLE)
          .setStroke(new Transformer<VisioStyleContext<? extends TunnelEdge>, BasicStroke>() {
            @Override
            public BasicStroke transform(VisioStyleContext<? extends TunnelEdge> context) {
              return new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{5f}, 0f);
            }
          });

  // Returns green for every link, whatever the neighbour data says.
  private static final Transformer<VisioStyleContext<? extends RoutingNeighborLink>, Color> ROUTING_NEIGHBOR_LINK_PAINT = new Transformer<VisioStyleContext<? extends RoutingNeighborLink>, Color>() {
    @Override
    public Color transform(VisioStyleContext<? extends RoutingNeighborLink> context) {
      return Color.green;
    }
  };

  // Labels the link with its routing protocol's short display name, placed after Cp(0), and draws
  // a fixed 10-wide solid stroke in the constant green above.
  private static final VisioEdgeStyle<RoutingNeighborLink> ROUTING_NEIGHBOR_LINK_STYLE = new CascadingVisioEdgeStyle<RoutingNeighborLink>(DEFAULT_EDGE_STYLE)
      .setDrawColor(ROUTING_NEIGHBOR_LINK_PAINT)
      .setLabelText(new Transformer<VisioStyleContext<? extends RoutingNeighborLink>, Collection<FormatTxt>>() {
        @Override
        public Collection<FormatTxt> transform(VisioStyleContext<? extends RoutingNeighborLink> context) {
          Collection<FormatTxt> label = new ArrayList<FormatTxt>();
          label.add(new Cp(0));
          label.add(new Txt(context.getElement().getRoutingNeighborData().getRoutingProtocol().getShortDisplayName()));
          return label;
        }
      })
      .setStroke(new Transformer<VisioStyleContext<? extends RoutingNeighborLink>, BasicStroke>() {
        @Override
        public BasicStroke transform(VisioStyleContext<? extends RoutingNeighborLink> context) {
          return new BasicStroke(10f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f);
        }
      });


  // Inter-device trunk links use their own thickness as a solid stroke width; the other settings
  // come from the root edge style.
  private static final VisioEdgeStyle<InterDeviceTrunkLink> INTERDEVICE_TRUNK_LINK_EDGE_STYLE = new CascadingVisioEdgeStyle<InterDeviceTrunkLink>(DEFAULT_EDGE_STYLE)
      .setStroke(new Transformer<VisioStyleContext<? extends InterDeviceTrunkLink>, BasicStroke>() {
        @Override
        public BasicStroke transform(VisioStyleContext<? extends InterDeviceTrunkLink> context) {
          float thickness = context.getElement().getThickness();
          return new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f);
        }
      });

  // Sets nothing of its own on top of the inter-device trunk style, so it gives the same results.
  // It exists as a separate object so that the edge map can key InterGroupTrunkLink to it.
  private static final VisioEdgeStyle<InterDeviceTrunkLink> INTERGROUP_TRUNK_LINK_EDGE_STYLE = new CascadingVisioEdgeStyle<InterDeviceTrunkLink>(INTERDEVICE_TRUNK_LINK_EDGE_STYLE);


  // Member links of an aggregate port get a fixed 3-wide solid stroke.
  private static final VisioEdgeStyle<AggregatePortMemberLink> AGGREGATE_PORT_MEMBER_EDGE_STYLE = new CascadingVisioEdgeStyle<AggregatePortMemberLink>(DEFAULT_EDGE_STYLE)
      .setStroke(new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f));

  private static final VisioEdgeStyle<VlanHighlightLink> VLAN_CONNECTIONS_HIGHLIGHT_EDGE_STYLE = new CascadingVisioEdgeStyle<VlanHighlightLink>(DEFAULT_EDGE_STYLE)
      .setStroke(new Transformer<VisioStyleContext<? extends VlanHighlightLink>, BasicStroke>() {
        @Override
        public BasicStroke transform(VisioStyleContext<? extends VlanHighlightLink> context) {
          // The highlight is 8 wider than the link's thickness, with round caps and joins. For
          // example, thickness 2 gives a 10-wide stroke, drawn in the opaque blue set below.
          return new BasicStroke(context.getElement().getThickness() + 8.0f,
              BasicStroke.CAP_ROUND,
              BasicStroke.JOIN_ROUND,
              10f,
              null,
              0f);
        }
      })
      .setDrawColor(new Color(0, 0, 255, 255));


  // VLAN interface highlights use the link's thickness unchanged, with round caps and joins, drawn
  // in mid grey (0x80 in each channel).
  private static final VisioEdgeStyle<VlanInterfaceHighlightLink> VLAN_INTERFACE_CONNECTIONS_HIGHLIGHT_EDGE_STYLE =
      new CascadingVisioEdgeStyle<VlanInterfaceHighlightLink>(DEFAULT_EDGE_STYLE)
          .setStroke(new Transformer<VisioStyleContext<? extends VlanInterfaceHighlightLink>, BasicStroke>() {
            @Override
            public BasicStroke transform(VisioStyleContext<? extends VlanInterfaceHighlightLink> context) {
              return new BasicStroke(context.getElement().getThickness(),
                  BasicStroke.CAP_ROUND,
                  BasicStroke.JOIN_ROUND,
                  10f,
                  null,
                  0f);
            }
          })
          .setDrawColor(new Color(0x80, 0x80, 0x80));

  // Colours a spanning-tree link by its source port state only: DISABLED is dark grey, BLOCKING
  // and BROKEN are red, LISTENING and LEARNING are yellow, and FORWARDING is green.
  private static final Transformer<VisioStyleContext<? extends StpLink>, Color> SPANNING_TREE_EDGE_PAINT = new Transformer<VisioStyleContext<? extends StpLink>, Color>() {
    @Override
    public Color transform(VisioStyleContext<? extends StpLink> context) {
      StpLink link = context.getElement();
      switch (link.getSourceState()) {
        case DISABLED:
          return Color.DARK_GRAY;
        case BLOCKING:
        case BROKEN:
          return Color.RED;
        case LISTENING:
        case LEARNING:
          return Color.YELLOW;
        case FORWARDING:
          return Color.GREEN;
      }
      // Reached only by an enum constant that has no case above; a new state added to the enum
      // needs a case here, or the export throws. A null state throws NullPointerException at the
      // switch before reaching this line.
      throw new IllegalArgumentException(link.getSourceState() + " is not a currently supported state");
    }
  };

  // Spanning-tree links are drawn with a fixed 20-wide solid stroke and coloured by the state
  // callback above.
  private static final VisioEdgeStyle<StpLink> SPANNING_TREE_EDGE_STYLE = new CascadingVisioEdgeStyle<StpLink>(DEFAULT_EDGE_STYLE)
      .setStroke(new BasicStroke(20f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f))
      .setDrawColor(SPANNING_TREE_EDGE_PAINT);

  // vertex styles

  private final static VisioVertexStyle<Object> DEFAULT_VERTEX_STYLE = new CascadingVisioVertexStyle<Object>()
      .setDrawColor(Color.GRAY)
      .setFillColor(new Color(0xf2, 0xf2, 0xf2))
      .setLabelFormat(new Transformer<Object, Collection<Char>>() {
        // Root vertex style and the parent of most vertex styles here: grey outline, 0xf2 light
        // grey fill, 2-wide stroke, centred label and the "Circle" master. The label format is the
        // same Arial row at size 7/72 that edges use.
        @Override
        public Collection<Char> transform(Object context) {
          return new VisioCharBuilder(1).setFont(0, "Arial").setStyle(0, 1).setSize(0, 7f / 72).getElements();
        }
      })
      .setStroke(new BasicStroke(2f))
      .setPosition(Renderer.VertexLabel.Position.CNTR)
      .setLabelText(new Transformer<VisioStyleContext<?>, Collection<FormatTxt>>() {
        @Override
        public Collection<FormatTxt> transform(VisioStyleContext<?> context) {
          List<FormatTxt> label = new ArrayList<FormatTxt>();
          String string;
          // Labeled elements show their display name; any other element shows its toString(). The
          // text follows Cp(0), so it uses character row 0.
          final Object element = context.getElement();
          if (element instanceof Labeled) {
            Labeled labeled = (Labeled) element;
            string = labeled.getDisplayName();
          } else {
            string = element.toString();
          }
          label.add(new Cp(0));
          label.add(new Txt(string));
          return label;
        }
      })
      .setVisioShape(new Transformer<VisioStyleContext<?>, Shape>() {
        @Override
        public Shape transform(VisioStyleContext<?> style) {
          // Height and width are both radius × 2 / 144, so 21 gives 42/144, about 0.292. A new
          // Shape is built on every call.
          final float radius = 21;
          Shape shape = new Shape();
          shape.getXForm().getHeight().setValue(radius * 2.0 / 144);
          shape.getXForm().getWidth().setValue(radius * 2.0 / 144);
          return shape;
        }

      })
      .setVisioMaster("Circle");
  // Built with no parent style, so every setting it needs is given here. It has a red outline and
  // a green fill with alpha 0x64 (100 of 255), so it is partly see-through. Its label format is
  // evaluated once at class load and passed as a fixed value, not as a callback. The circle uses
  // radius 210, giving 420/144, about 2.917, on each side.
  private static final VisioVertexStyle<Object> ANNOTATION_HANDLE_STYLE = new CascadingVisioVertexStyle<Object>()
      .setDrawColor(Color.RED)
      .setFillColor(new Color(0x64, 0xff, 0x64, 0x64))
      .setLabelFormat(new VisioCharBuilder(1).setFont(0, "Arial").setStyle(0, 1).setSize(0, 7f / 72).getElements())
      .setVisioMaster("Circle")
      .setVisioShape(new Transformer<VisioStyleContext<?>, Shape>() {
        @Override
        public Shape transform(VisioStyleContext<?> style) {
          final float radius = 210;
          Shape shape = new Shape();
          shape.getXForm().getHeight().setValue(radius * 2.0 / 144);
          shape.getXForm().getWidth().setValue(radius * 2.0 / 144);
          return shape;
        }

      })
      .setStroke(new BasicStroke(2f))
      .setPosition(Renderer.VertexLabel.Position.CNTR);

  // Every callback in this style reads the TopologyAnnotation attached to the vertex and branches
  // on its type string. The comparisons are exact, case-sensitive equals against "Text", "Arrow",
  // "Ellipse" and "Rounded Rectangle". Any other type, including null, takes the rectangle path.
  private static final VisioVertexStyle<TopologyAnnotation> ANNOTATION_STYLE = new CascadingVisioVertexStyle<TopologyAnnotation>(DEFAULT_VERTEX_STYLE)
      .setDrawColor(new Transformer<VisioStyleContext<? extends TopologyAnnotation>, Color>() {
        @Override
        public Color transform(VisioStyleContext<? extends TopologyAnnotation> context) {
          // Outline colour by type: Text is fully transparent white (alpha 0), so no border shows;
          // Arrow uses the annotation's fill colour; any other type is 0xbf grey. Without
          // annotation data the outline is transparent.
          if (context.getData(TopologyAnnotation.class) != null) {
            String type = context.getData(TopologyAnnotation.class).getType();
            if ("Text".equals(type)) {
              return new Color(255, 255, 255, 0);
            } else if ("Arrow".equals(type)) {
              return context.getData(TopologyAnnotation.class).getFillColor();
            } else {
              return new Color(0xbf, 0xbf, 0xbf);
            }
          } else {
            return new Color(255, 255, 255, 0);
          }
        }
      })
      .setLabelFormat(new Transformer<VisioStyleContext<? extends TopologyAnnotation>, Collection<Char>>() {
        @Override
        public Collection<Char> transform(VisioStyleContext<? extends TopologyAnnotation> context) {
          Color fillColor;
          int fontSize;
          VisioCharBuilder format = new VisioCharBuilder(1);
          String fontName = "Tahoma";
          // Text annotations draw their text in the annotation's fill colour, because their shape
          // fill is made transparent below; every other type uses black text. The font is Tahoma
          // and the size is fontSize / 144; for example, 24 gives about 0.167. Without data, the
          // text is black at size 24.
          if (context.getData(TopologyAnnotation.class) != null) {
            String type = context.getData(TopologyAnnotation.class).getType();
            if ("Text".equals(type)) {
              fillColor = context.getData(TopologyAnnotation.class).getFillColor();
            } else {
              fillColor = Color.BLACK;
            }
            fontSize = context.getData(TopologyAnnotation.class).getFontSize();

          } else {
            fillColor = new Color(0, 0, 0);
            fontSize = 24;
          }
          format.setFont(0, fontName).setSize(0, fontSize / 144f).setColor(0, VisioUtils.colorToHex(fillColor));
          return format.getElements();
        }
      })
      .setPosition(new Transformer<VisioStyleContext<? extends TopologyAnnotation>, Renderer.VertexLabel.Position>() {
        @Override
        public Renderer.VertexLabel.Position transform(VisioStyleContext<? extends TopologyAnnotation> context) {
          // Text and Arrow annotations centre their label on the shape. Every other type, and a
          // vertex without data, places the label at the south position.
          if (context.getData(TopologyAnnotation.class) != null) {
            String type = context.getData(TopologyAnnotation.class).getType();
            if ("Text".equals(type)) {
              return Renderer.VertexLabel.Position.CNTR;
            } else if ("Arrow".equals(type)) {
              return Renderer.VertexLabel.Position.CNTR;
            } else {
              return Renderer.VertexLabel.Position.S;
            }
          } else {
            return Renderer.VertexLabel.Position.S;
          }
        }
      }).setFillColor(new Transformer<VisioStyleContext<? extends TopologyAnnotation>, Color>() {
        @Override
        public Color transform(VisioStyleContext<? extends TopologyAnnotation> context) {
          // Fill colour by type: Text is transparent, and every other type uses the annotation's
          // own fill colour. Without data the fill is black.
          if (context.getData(TopologyAnnotation.class) != null) {
            String type = context.getData(TopologyAnnotation.class).getType();
            if ("Text".equals(type)) {
              return new Color(255, 255, 255, 0);
            } else if ("Arrow".equals(type)) {
              return context.getData(TopologyAnnotation.class).getFillColor();
            } else {
              return context.getData(TopologyAnnotation.class).getFillColor();
            }
          } else {
            return Color.black;
          }
        }

      })
      .setVisioMaster(new Transformer<VisioStyleContext<? extends TopologyAnnotation>, String>() {
        @Override
        public String transform(VisioStyleContext<? extends TopologyAnnotation> context) {
          // The master defaults to "Rectangle". Ellipse changes it to "Circle" and Text changes it
          // to an empty string. Arrow and unknown types keep "Rectangle". The nested null check
          // repeats the outer getData test.
          String master = "Rectangle";
          if (context.getData(TopologyAnnotation.class) != null) {
            TopologyAnnotation annotation = context.getData(TopologyAnnotation.class);
            if (annotation != null) {
              String type = annotation.getType();
              if (type != null) {
                if ("Ellipse".equals(type)) {
                  master = "Circle";
                } else if ("Text".equals(type)) {
                  master = "";
                } else if ("Arrow".equals(type)) {
                }
              }
            }
          }
          return master;
        }
      })

      .setVisioShape(new Transformer<VisioStyleContext<? extends TopologyAnnotation>, Shape>() {
        @Override
        public Shape transform(VisioStyleContext<? extends TopologyAnnotation> context) {
          Shape shape = new Shape();

          // ShapeSheet formulas size the text block to its text with TEXTWIDTH and TEXTHEIGHT.
          // They also pin the block's centre (TxtWidth/2, TxtHeight/2) to the shape's centre
          // (Width/2, Height/2), so the text stays centred when it grows.
          TextXForm textXForm = shape.getTextXForm();
          textXForm.getTxtWidth().getUfe().setF("TEXTWIDTH(TheText)");
          textXForm.getTxtHeight().getUfe().setF("TEXTHEIGHT(TheText, TxtWidth)");
          textXForm.getTxtPinX().getUfe().setF("Width/2");
          textXForm.getTxtPinY().getUfe().setF("Height/2");
          textXForm.getTxtLocPinX().getUfe().setF("TxtWidth/2");
          textXForm.getTxtLocPinY().getUfe().setF("TxtHeight/2");

          if (context.getData(TopologyAnnotation.class) != null) {
            TopologyAnnotation annotation = context.getData(TopologyAnnotation.class);
            if (annotation != null) {
              // The size is the annotation's rectangle divided by 144. For example, a rectangle
              // 288 wide and 144 high gives 2.0 by 1.0.
              shape.getXForm().getHeight().setValue(annotation.getRectangularShape().getHeight() / 144);
              shape.getXForm().getWidth().setValue(annotation.getRectangularShape().getWidth() / 144);

              String type = annotation.getType();

              // Rounded Rectangle gets a corner rounding of 20/12, about 1.667. Text annotations
              // get height and width formulas as well, so the shape is sized from its text and not
              // only from the numbers set above.
              if ("Rounded Rectangle".equals(type)) {
                shape.getLine().getRounding().setValue(20f / 12);
              } else if ("Text".equals(type)) {
                shape.getXForm().getHeight().getUfe().setF("TEXTHEIGHT(TheText, TxtWidth)");
                shape.getXForm().getWidth().getUfe().setF("TEXTWIDTH(TheText)");
              }
            }
          }
          return shape;

        }

      })
      .setStroke(new Transformer<VisioStyleContext<? extends TopologyAnnotation>, BasicStroke>() {
        @Override
        public BasicStroke transform(VisioStyleContext<? extends TopologyAnnotation> context) {
          // Uses the annotation's thickness with round caps and miter joins. When there is no
          // annotation data, the stroke is null.
          TopologyAnnotation ann = context.getData(TopologyAnnotation.class);
          return ann != null ? new BasicStroke(ann.getThickness(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER) : null;
        }
      })
      .setLabelText(new Transformer<VisioStyleContext<? extends TopologyAnnotation>, Collection<FormatTxt>>() {
        @Override
        public Collection<FormatTxt> transform(VisioStyleContext<? extends TopologyAnnotation> context) {
          TopologyAnnotation ann = context.getData(TopologyAnnotation.class);
          List<FormatTxt> label = new ArrayList<FormatTxt>();
          label.add(new Cp(0));
          // Arrow annotations get only the Cp(0) row and no text, and so does a vertex without
          // annotation data; every other type shows its label.
          if (ann != null && !"Arrow".equals(ann.getType())) {
            label.add(new Txt(ann != null ? ann.getLabel() : ""));
          }
          return label;
        }
      });

  // Interface endpoint groups: 0xbf grey outline, no fill, label above the shape (north), 1.5-wide
  // stroke, Rectangle master and a blank shape. The label is the abbreviated interface name in the
  // same grey. The (Color) cast is needed because setFillColor also accepts a Transformer, so a
  // bare null would be ambiguous.
  private static final VisioVertexStyle<InterfaceEndpointGroup> INTERFACE_ENDPOINT_GROUP_STYLE = new CascadingVisioVertexStyle<InterfaceEndpointGroup>(DEFAULT_VERTEX_STYLE)
      .setDrawColor(new Color(0xbf, 0xbf, 0xbf))
      .setFillColor((Color) null, false)
      .setPosition(Renderer.VertexLabel.Position.N)
      .setStroke(new BasicStroke(1.5f))
      .setVisioMaster("Rectangle")
      .setVisioShape(new Transformer<VisioStyleContext<? extends InterfaceEndpointGroup>, Shape>() {
        @Override
        public Shape transform(VisioStyleContext<? extends InterfaceEndpointGroup> context) {
          Shape shape = new Shape();
          return shape;
        }

      })
      .setLabelFormat(new VisioCharBuilder(1)
          .setFont(0, "Arial")
          .setStyle(0, 1)
          .setColor(0, VisioUtils.colorToHex(new Color(0xbf, 0xbf, 0xbf)))
          .setSize(0, 7f / 72)
          .getElements())
      .setLabelText(new Transformer<VisioStyleContext<? extends InterfaceEndpointGroup>, Collection<FormatTxt>>() {
        @Override
        public Collection<FormatTxt> transform(VisioStyleContext<? extends InterfaceEndpointGroup> context) {
          List<FormatTxt> label = new ArrayList<FormatTxt>();
          label.add(new Cp(0));
          label.add(new Txt(context.getElement().getInterfaceId().getAbbreviatedInterfaceName()));
          return label;
        }
      });

  // Matches the interface endpoint group in outline, fill, label position, stroke and master, but
  // sets no label text or label format of its own.
  private static final VisioVertexStyle<DeviceEndPointGroup> DEVICE_ENDPOINT_GROUP_STYLE = new CascadingVisioVertexStyle<DeviceEndPointGroup>(DEFAULT_VERTEX_STYLE)
      .setDrawColor(new Color(0xbf, 0xbf, 0xbf))
      .setFillColor((Color) null, false)
      .setPosition(Renderer.VertexLabel.Position.N)
      .setStroke(new BasicStroke(1.5f))
      .setVisioMaster("Rectangle")
      .setVisioShape(new Transformer<VisioStyleContext<? extends DeviceEndPointGroup>, Shape>() {
        @Override
        public Shape transform(VisioStyleContext<? extends DeviceEndPointGroup> context) {
          Shape shape = new Shape();
          return shape;
        }
      });

  private static final VisioVertexStyle<Ipv4Address> IPV4_ADDRESS_STYLE = new CascadingVisioVertexStyle<Ipv4Address>(DEFAULT_VERTEX_STYLE)
      .setVisioShape(new Transformer<VisioStyleContext<?>, Shape>() {
        @Override
        public Shape transform(VisioStyleContext<?> style) {
          // Builds a rounded rectangle 22/144 high and 120/144 wide (about 0.153 by 0.833) with
          // corner rounding 7/144. The label below uses a resolved name when one exists.
          final float radius = 21;
          Shape shape = new Shape();
          shape.getXForm().getHeight().setValue(22.0 / 144);
          shape.getXForm().getWidth().setValue(120.0 / 144);
          shape.getLine().getRounding().setValue(7f / 144);
          return shape;
        }
      }).setVisioMaster("Rectangle")
      .setFillColor(Color.WHITE).setLabelText(new Transformer<VisioStyleContext<? extends Ipv4Address>, Collection<FormatTxt>>() {
        @Override
        public Collection<FormatTxt> transform(VisioStyleContext<? extends Ipv4Address> context) {
          List<FormatTxt> label = new ArrayList<FormatTxt>();
          Ipv4AddressData data = context.getData(Ipv4AddressData.class);
          // Prefers the resolved name from Ipv4AddressData. If there is no data, or the data has
          // no name, the label is the formatted address.
          String text = data != null ? data.getResolvedName() : null;
          label.add(new Cp(0));
          label.add(new Txt(text != null ? text : context.getElement().format()));
          return label;
        }
      }).setLabelFormat(new Transformer<VisioStyleContext<? extends Ipv4Address>, Collection<Char>>() {
        @Override
        public Collection<Char> transform(final VisioStyleContext<? extends Ipv4Address> context) {
          // Blacklisted addresses get red text. The colour is set on row 0 before the font calls,
          // and both go into the same single-row builder.
          VisioCharBuilder format = new VisioCharBuilder(1);
          Ipv4AddressData data = context.getData(Ipv4AddressData.class);
          if (data != null && data.isBlacklisted()) {
            format.setColor(0, VisioUtils.colorToHex(Color.RED));
          }
          format.setFont(0, "Arial").setStyle(0, 1).setSize(0, 7f / 72);
          return format.getElements();
        }
      });


  // Base for the simple endpoint styles: string, subnet, next-hop, routing terminal, IP SLA
  // terminal, routing neighbour, flow subnet and generic object id vertices. It uses the same
  // 22/144 by 120/144 rounded rectangle as the IPv4 address style, with a white fill.
  private static final VisioVertexStyle<Object> ENDPOINT_STYLE = new CascadingVisioVertexStyle<Object>(DEFAULT_VERTEX_STYLE)
      .setVisioMaster("Rectangle")
      .setVisioShape(new Transformer<VisioStyleContext<?>, Shape>() {
        @Override
        public Shape transform(VisioStyleContext<?> style) {
          Shape shape = new Shape();
          shape.getXForm().getHeight().setValue(22.0 / 144);
          shape.getXForm().getWidth().setValue(120.0 / 144);
          shape.getLine().getRounding().setValue(7.0 / 144);
          return shape;
        }
      })
      .setFillColor(Color.WHITE);

  // Adds nothing to the endpoint style; String vertices take their label from the root's
  // toString() rule.
  private static final VisioVertexStyle<String> STRING_VERTEX_STYLE = new CascadingVisioVertexStyle<String>(ENDPOINT_STYLE);
  // Subnets use the "Subnet Cloud" master, a blank shape, a label below the shape, and no fill or
  // outline. Each subnet also gets one string property named "Subnet" that holds its formatted
  // value.
  private static final VisioVertexStyle<Ipv4Subnet> IPV4_SUBNET_STYLE = new CascadingVisioVertexStyle<Ipv4Subnet>(ENDPOINT_STYLE)
      .setVisioMaster("Subnet Cloud")
      .setVisioShape(new Transformer<VisioStyleContext<? extends Ipv4Subnet>, Shape>() {
        @Override
        public Shape transform(VisioStyleContext<? extends Ipv4Subnet> context) {
          Shape shape = new Shape();
          return shape;
        }
      })
      .setPosition(Renderer.VertexLabel.Position.S)
      .setFillColor((Color) null, false)
      .setDrawColor((Color) null, false)
      .setProperties(new Transformer<VisioStyleContext<? extends Ipv4Subnet>, Collection<Prop>>() {
        @Override
        public Collection<Prop> transform(VisioStyleContext<? extends Ipv4Subnet> context) {
          List<Prop> properties = new ArrayList<Prop>();
          properties.add(VisioUtils.newStringProp("Subnet", context.getElement().format()));
          return properties;
        }
      });

  private static final VisioVertexStyle<Ipv4Subnet> NEXT_HOP_IPV4_SUBNET_STYLE = new CascadingVisioVertexStyle<Ipv4Subnet>(ENDPOINT_STYLE)
      .setVisioMaster("Subnet Cloud")
      .setVisioShape(new Transformer<VisioStyleContext<?>, Shape>() {
        @Override
        public Shape transform(VisioStyleContext<?> style) {
          Shape shape = new Shape();
          return shape;
        }
      })
      .setPosition(Renderer.VertexLabel.Position.S)
      .setFillColor(new Transformer<VisioStyleContext<? extends Ipv4Subnet>, Color>() {
        @Override
        public Color transform(VisioStyleContext<? extends Ipv4Subnet> context) {
          // Casts the vertex data to Ipv4SubnetData. A subnet marked as next-hop highlighted is
          // filled 0x57abce blue; otherwise the fill is null.
          Ipv4SubnetData data = (Ipv4SubnetData) context.getVertexData(context.getElement());
          if (data != null && data.isNextHopHighlighed()) {
            return new Color(0x57, 0xab, 0xce);
          }
          return null;
        }
      })
      .setDrawColor((Color) null, false);

  private static final VisioVertexStyle<MissingNextHopNode> NEXT_HOP_NODE_STYLE = new CascadingVisioVertexStyle<MissingNextHopNode>(ENDPOINT_STYLE)
      .setVisioShape(new Transformer<VisioStyleContext<?>, Shape>() {
        @Override
        public Shape transform(VisioStyleContext<?> style) {
          Shape shape = new Shape();
          return shape;
        }
      })
      .setPosition(Renderer.VertexLabel.Position.S)
      .setVisioMaster(new Transformer<VisioStyleContext<? extends MissingNextHopNode>, String>() {
        @Override
        public String transform(VisioStyleContext<? extends MissingNextHopNode> context) {
          switch (context.getElement().getType()) {
            case HOST:
              return "Next Hop PC";
            case NEXTHOP:
              return "Next Hop Router";
            default:
              // Any other type is logged as an error and falls through to return null, so the
              // vertex gets no master name.
              LOGGER.error("unhandled MissingNextHopNode type: " + context.getElement().getType());
          }
          return null;
        }
      }, false)
      .setLabelText(new Transformer<VisioStyleContext<? extends MissingNextHopNode>, Collection<FormatTxt>>() {
        @Override
        public Collection<FormatTxt> transform(VisioStyleContext<? extends MissingNextHopNode> context) {
          List<FormatTxt> label = new ArrayList<FormatTxt>();
          label.add(new Cp(0));
          // The label is the node's own label text, placed after Cp(0).
          label.add(new Txt(context.getElement().getLabel()));
          return label;
        }
      });

  private static final VisioVertexStyle<NextHopStartingPoint> NEXT_HOP_START_POINT_STYLE = new CascadingVisioVertexStyle<NextHopStartingPoint>(ENDPOINT_STYLE)
      .setVisioShape(new Transformer<VisioStyleContext<?>, Shape>() {
        @Override
        public Shape transform(VisioStyleContext<?> style) {
          // Starting points are small 20/144 squares (about 0.139) with 7/144 rounding. They are
          // filled with the starting point's own colour, labelled with its formatted subnet below,
          // and have no outline.
          Shape shape = new Shape();
          shape.getXForm().getHeight().setValue(20.0 / 144);
          shape.getXForm().getWidth().setValue(20.0 / 144);
          shape.getLine().getRounding().setValue(7.0 / 144);
          return shape;
        }
      })
      .setVisioMaster("Rectangle")
      .setPosition(Renderer.VertexLabel.Position.S)
      .setFillColor(new Transformer<VisioStyleContext<? extends NextHopStartingPoint>, Color>() {
        @Override
        public Color transform(VisioStyleContext<? extends NextHopStartingPoint> context) {
          return context.getElement().getColor();
        }
      }, false)
      .setLabelText(new Transformer<VisioStyleContext<? extends NextHopStartingPoint>, Collection<FormatTxt>>() {
        @Override
        public Collection<FormatTxt> transform(VisioStyleContext<? extends NextHopStartingPoint> context) {
          List<FormatTxt> label = new ArrayList<FormatTxt>();
          label.add(new Cp(0));
          label.add(new Txt(context.getElement().getSubnet().format()));
          return label;
        }
      })
      .setDrawColor((Color) null, false);

  private static final VisioVertexStyle<RoutingTerminalPoint> ROUTING_TERMINAL_STYLE = new CascadingVisioVertexStyle<RoutingTerminalPoint>(ENDPOINT_STYLE)
      .setVisioShape(new Transformer<VisioStyleContext<?>, Shape>() {
        @Override
        public Shape transform(VisioStyleContext<?> style) {
          Shape shape = new Shape();
          shape.getXForm().getHeight().setValue(20.0 / 144);
          shape.getXForm().getWidth().setValue(20.0 / 144);
          shape.getLine().getRounding().setValue(7.0 / 144);
          return shape;
        }
      })
      .setVisioMaster("Rectangle")
      .setPosition(Renderer.VertexLabel.Position.S)
      .setFillColor(new Transformer<VisioStyleContext<? extends RoutingTerminalPoint>, Color>() {
        @Override
        public Color transform(VisioStyleContext<? extends RoutingTerminalPoint> context) {
          // The fill is the terminal point's node colour, and the outline below is Color.darker()
          // of it, which scales each RGB channel by 0.7. For example, a red channel of 200 becomes
          // 140.
          return context.getElement().getNodeColor();
        }
      }, false)
      .setDrawColor(new Transformer<VisioStyleContext<? extends RoutingTerminalPoint>, Color>() {
        @Override
        public Color transform(VisioStyleContext<? extends RoutingTerminalPoint> context) {
          return context.getElement().getNodeColor().darker();
        }
      }, false).setLabelText(new Transformer<VisioStyleContext<? extends RoutingTerminalPoint>, Collection<FormatTxt>>() {
        @Override
        public Collection<FormatTxt> transform(VisioStyleContext<? extends RoutingTerminalPoint> context) {
          List<FormatTxt> label = new ArrayList<FormatTxt>();
          label.add(new Cp(0));
          label.add(new Txt(context.getElement().getName()));
          return label;
        }
      }, false);

  // IP SLA terminal nodes use the endpoint style with nothing added.
  private static final VisioVertexStyle<IpSlaTerminalNode> IPSLA_TERMINAL_NODE_STYLE = new CascadingVisioVertexStyle<IpSlaTerminalNode>(ENDPOINT_STYLE);
  private static final VisioVertexStyle<RoutingNeighborIpEndPoint> ROUTING_NEIGHBOR_ENDPOINT_NODE_STYLE = new CascadingVisioVertexStyle<RoutingNeighborIpEndPoint>(ENDPOINT_STYLE)
      .setLabelFormat(new Transformer<VisioStyleContext<? extends RoutingNeighborIpEndPoint>, Collection<Char>>() {
        @Override
        public Collection<Char> transform(VisioStyleContext<? extends RoutingNeighborIpEndPoint> context) {
          VisioCharBuilder format = new VisioCharBuilder(1);
          // Blacklisted routing neighbour endpoints get red text, following the same rule as
          // blacklisted IPv4 addresses.
          RoutingNeighborIpEndPointData data = context.getData(RoutingNeighborIpEndPointData.class);
          if (data != null && data.isBlacklisted()) {
            format.setColor(0, VisioUtils.colorToHex(Color.RED));
          }
          format.setFont(0, "Arial")
              .setStyle(0, 1)
              .setSize(0, 7f / 72);
          return format.getElements();
        }
      })
      .setLabelText(new Transformer<VisioStyleContext<? extends RoutingNeighborIpEndPoint>, Collection<FormatTxt>>() {
        @Override
        public Collection<FormatTxt> transform(VisioStyleContext<? extends RoutingNeighborIpEndPoint> context) {
          RoutingNeighborIpEndPointData data = context.getData(RoutingNeighborIpEndPointData.class);
          List<FormatTxt> label = new ArrayList<FormatTxt>();
          label.add(new Cp(0));
          // Uses the resolved name if the endpoint data has one; otherwise it uses the endpoint's
          // display name.
          String text = data != null ? data.getResolvedName() : null;
          label.add(new Txt(text != null ? text : context.getElement().getDisplayName()));
          return label;
        }
      });

  // Flow segment subnet endpoints use the endpoint style with nothing added.
  private static final VisioVertexStyle<FlowSegmentSubnetEndPoint> FLOW_SEGMENT_SUBNET_STYLE = new CascadingVisioVertexStyle<FlowSegmentSubnetEndPoint>(ENDPOINT_STYLE);

  // Built on the root vertex style rather than the endpoint style, but with the same 22/144 by
  // 120/144 rounded rectangle. It is mapped for IP, protocol/application and port flow endpoints.
  private static final VisioVertexStyle<FlowEndPoint<?>> FLOW_SEGMENT_FLOW_STYLE = new CascadingVisioVertexStyle<FlowEndPoint<?>>(DEFAULT_VERTEX_STYLE)
      .setVisioShape(new Transformer<VisioStyleContext<?>, Shape>() {
        @Override
        public Shape transform(VisioStyleContext<?> style) {
          Shape shape = new Shape();
          shape.getXForm().getHeight().setValue(22.0 / 144);
          shape.getXForm().getWidth().setValue(120f / 144);
          shape.getLine().getRounding().setValue(7.0 / 144);
          return shape;
        }
      })
      .setVisioMaster("Rectangle")
      .setLabelText(new Transformer<VisioStyleContext<? extends FlowEndPoint<?>>, Collection<FormatTxt>>() {
                      @Override
                      public Collection<FormatTxt> transform(VisioStyleContext<? extends FlowEndPoint<?>> context) {
                        List<FormatTxt> label = new ArrayList<FormatTxt>();
                        FlowEndPoint<?> endPoint = context.getElement();
                        label.add(new Cp(0));
                        String string;
                        // IP endpoints show their host name cut to 15 by NFTruncationUtils. If
                        // there is no host name, an IPv6 address is cut to 15, and any other
                        // address is shown through MappingAddress.format(). Endpoints that are not
                        // IP show their own label.
                        if (endPoint instanceof IpFlowSegmentFlowEndPoint) {
                          IpFlowSegmentFlowEndPoint ipEndPoint = (IpFlowSegmentFlowEndPoint)endPoint;
                          MappingAddress mappingAddress = ipEndPoint.getTopologyVertex();
                          if (mappingAddress.hasHostName()) {
                            string = NFTruncationUtils.getTruncatedLabel(mappingAddress.getHostname(),15);
                          } else if (mappingAddress.getIpAddress().getIpVersion().equals(IpAddress.IpAddressVersion.IPV6)) {
                            string = NFTruncationUtils.getTruncatedIpv6Address(mappingAddress.getIpAddress().getValue(), 15);
                          } else {
                            string = mappingAddress.format();
                          }
                        } else {
                          string = endPoint.getLabel();
                        }
                        label.add(new Txt(string));
                        return label;

                      }
                    }
      )
      .setDrawColor(new Transformer<VisioStyleContext<? extends FlowEndPoint<?>>, Color>() {
        @Override
        public Color transform(VisioStyleContext<? extends FlowEndPoint<?>> context) {
          FlowEndPoint<?> flowEndPoint = context.getElement();
          // A blacklisted IP endpoint gets a red outline; every other endpoint gets grey.
          if (flowEndPoint instanceof IpFlowSegmentFlowEndPoint) {
            IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint)flowEndPoint;
            if (ipFlowEndPoint.isBlacklisted()) {
              return Color.red;
            }
          }
          return Color.GRAY;
        }

      })
      .setFillColor(new Transformer<VisioStyleContext<?>, Color>() {
        @Override
        public Color transform(VisioStyleContext<?> context) {
          // A blacklisted IP endpoint is also filled red; every other endpoint is filled white.
          if (context.getElement() instanceof IpFlowSegmentFlowEndPoint) {
            IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint)context.getElement();
            if (ipFlowEndPoint.isBlacklisted()) {
              return Color.red;
            }
          }
          return Color.WHITE;
        }
      }).setLabelFormat(new Transformer<VisioStyleContext<? extends FlowEndPoint<?>>, Collection<Char>>() {
        @Override
        public Collection<Char> transform(VisioStyleContext<? extends FlowEndPoint<?>> context) {
          VisioCharBuilder format = new VisioCharBuilder(1);
          boolean isBlacklisted = false;
          if (context.getElement() instanceof IpFlowSegmentFlowEndPoint) {
            IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint)context.getElement();
            isBlacklisted = ipFlowEndPoint.isBlacklisted();
          }
          // White text is set only for blacklisted endpoints, so the label stays readable on their
          // red fill. Each of these three callbacks repeats the instanceof check on its own.
          if (isBlacklisted) {
            format.setColor(0, VisioUtils.colorToHex(Color.WHITE));
          }
          format.setFont(0, "Arial")
              .setStyle(0, 1)
              .setSize(0, 7f / 72);
          return format.getElements();
        }
      });


  // Generic network object ids have no fill or outline, a label below the shape and a blank shape.
  // The label text is the GenericNetworkObject's label, or an empty Txt when no object data is
  // attached.
  private static final VisioVertexStyle<GenericNetworkObjectId> GENERIC_NETWORK_OBJECT_ID_STYLE = new CascadingVisioVertexStyle<GenericNetworkObjectId>(ENDPOINT_STYLE)
      .setPosition(Renderer.VertexLabel.Position.S)
      .setFillColor((Color) null, false)
      .setDrawColor((Color) null, false)
      .setLabelText(new Transformer<VisioStyleContext<? extends GenericNetworkObjectId>, Collection<FormatTxt>>() {
        @Override
        public Collection<FormatTxt> transform(VisioStyleContext<? extends GenericNetworkObjectId> context) {
          List<FormatTxt> label = new ArrayList<FormatTxt>();
          label.add(new Cp(0));
          GenericNetworkObject data = context.getData(GenericNetworkObject.class);
          label.add(new Txt(data != null ? data.getLabel() : ""));
          return label;
        }
      })
      .setVisioMaster(new Transformer<VisioStyleContext<? extends GenericNetworkObjectId>, String>() {
        @Override
        public String transform(VisioStyleContext<? extends GenericNetworkObjectId> context) {
          // Picks a master name from the object's shape type. With no object data, GENERIC_SQUARE,
          // or any type not listed, the result is "Rectangle".
          GenericNetworkObject data = context.getData(GenericNetworkObject.class);
          if (data == null) {
            return "Rectangle";
          }
          switch (data.getShapeType()) {
            case FILE_SERVER:
              return "File Server";
            case GENERIC_CIRCLE:
              return "Circle";
            case GENERIC_SQUARE:
              return "Rectangle";
            case IP_PHONE:
              return "IP Phone";
            case LAPTOP:
              return "Laptop";
            case NETWORK_CLOUD:
              return "User Subnet Cloud";
            case NETWORK_CLOUD_BLUE:
              return "User Subnet Cloud Blue";
            case PC:
              return "User PC";
            case ROUTER:
              return "User Router";
            case SWITCH_PROCESSOR:
              return "User Switch Processor";
            default:
              return "Rectangle";
          }
        }
      })
      .setVisioShape(new Transformer<VisioStyleContext<?>, Shape>() {
        @Override
        public Shape transform(VisioStyleContext<?> style) {
          Shape shape = new Shape();
          return shape;
        }
      });

  // Used for Ipv4Subnet in the routing device view, so subnets there are drawn as endpoint
  // rectangles instead of subnet clouds.
  private static final VisioVertexStyle<Ipv4Subnet> ROUTING_NETWORK_STYLE = new CascadingVisioVertexStyle<Ipv4Subnet>(ENDPOINT_STYLE);

  // Each technology pairs a device style and an interface style, both built by passing
  // DEFAULT_VERTEX_STYLE and a TechnologyType to VisioDeviceVertexStyle and
  // VisioInterfaceVertexStyle.
  private static final VisioVertexStyle<DeviceSerial> NETFLOW_DEVICE_STYLE = new VisioDeviceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.NETFLOW);
  private static final VisioVertexStyle<InterfaceId> NETFLOW_INTERFACE_STYLE = new VisioInterfaceVertexStyle(DEFAULT_VERTEX_STYLE,TechnologyType.NETFLOW);

  private static final VisioVertexStyle<DeviceSerial> ROUTING_DEVICE_STYLE = new VisioDeviceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.ROUTING);
  private static final VisioVertexStyle<InterfaceId> ROUTING_INTERFACE_STYLE = new VisioInterfaceVertexStyle(DEFAULT_VERTEX_STYLE,TechnologyType.ROUTING);

  // Wraps the next-hop device style in a cascading style whose only addition is a null fill
  // colour.
  private static final VisioVertexStyle<DeviceSerial> NEXTHOP_DEVICE_STYLE = new CascadingVisioVertexStyle<DeviceSerial>(new VisioDeviceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.NEXT_HOP_ROUTING))
      .setFillColor((Color) null);
  private static final VisioVertexStyle<InterfaceId> NEXTHOP_INTERFACE_STYLE = new VisioInterfaceVertexStyle(DEFAULT_VERTEX_STYLE,TechnologyType.NEXT_HOP_ROUTING);

  private static final VisioVertexStyle<DeviceSerial> IPSLA_DEVICE_STYLE = new VisioDeviceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.IPSLA);
  private static final VisioVertexStyle<InterfaceId> IPSLA_INTERFACE_STYLE = new VisioInterfaceVertexStyle(DEFAULT_VERTEX_STYLE,TechnologyType.IPSLA);

  private static final VisioVertexStyle<DeviceSerial> QOS_DEVICE_STYLE = new VisioDeviceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.QOS);
  private static final VisioVertexStyle<InterfaceId> QOS_INTERFACE_STYLE = new VisioInterfaceVertexStyle(DEFAULT_VERTEX_STYLE,TechnologyType.QOS);

  private static final VisioVertexStyle<DeviceSerial> LAN_DEVICE_STYLE = new VisioDeviceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.LAYER2);
  private static final VisioVertexStyle<InterfaceId> LAN_INTERFACE_STYLE = new VisioInterfaceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.LAYER2);

  // Casts the element to BridgeId and formats it with the DASH format. It is reached through
  // STP_BRIDGE_ENDPOINT_STYLE, which only the layer 2 map assigns, and only for BridgeId.
  private static final Transformer<VisioStyleContext<?>, Collection<FormatTxt>> BRIDGE_ID_LABEL_TRANSFORMER = new Transformer<VisioStyleContext<?>, Collection<FormatTxt>>() {
    @Override
    public Collection<FormatTxt> transform(VisioStyleContext<?> context) {
      List<FormatTxt> label = new ArrayList<FormatTxt>();
      label.add(new Cp(0));
      label.add(new Txt(((BridgeId) context.getElement()).format(BridgeId.Format.DASH)));
      return label;
    }
  };

  private static final VisioVertexStyle<Object> STP_BRIDGE_ENDPOINT_STYLE = new CascadingVisioVertexStyle<Object>(DEFAULT_VERTEX_STYLE)
      .setVisioShape(new Transformer<VisioStyleContext<?>, Shape>() {
        @Override
        public Shape transform(VisioStyleContext<?> style) {
          // A rectangle wider than the other endpoints, 180/144 (1.25) by 22/144, with 7/144
          // rounding and a white fill, labelled with the dashed bridge id.
          Shape shape = new Shape();
          shape.getXForm().getHeight().setValue(22.0 / 144);
          shape.getXForm().getWidth().setValue(180.0 / 144);
          shape.getLine().getRounding().setValue(7.0 / 144);
          return shape;
        }
      }).setVisioMaster("Rectangle")
      .setFillColor(Color.WHITE)
      .setLabelText(BRIDGE_ID_LABEL_TRANSFORMER);

  // Maps edge classes to their styles; DEFAULT_EDGE_STYLE is passed to MapTransformer as the
  // second argument, after the map. VlanMemberEdge shares TUNNEL_LINK_STYLE, and both Mediatrace
  // and path-analysis segments share the thick flow style. This declaration must stay below every
  // style it names, because a static field read before its own initialiser runs is still null.
  private static final Transformer<Class<?>, VisioEdgeStyle<?>> EDGE_STYLE_TRANSFORMER = (Transformer) new MapTransformer(
      CollectionUtils.toImmutableMap(new ImmutablePair[]{
          new ImmutablePair(FlowSegmentImpl.class, FLOW_SEGMENT_STYLE),
          new ImmutablePair(MediatraceFlowSegmentImpl.class, THICK_FLOW_SEGMENT_STYLE),
          new ImmutablePair(PathAnalysisFlowSegment.class, THICK_FLOW_SEGMENT_STYLE),
          new ImmutablePair(UserDefinedEdge.class, USER_DEFINED_EDGE_STYLE),
          new ImmutablePair(InterfaceSubnetEdge.class, INTERFACE_SUBNET_EDGE_STYLE),
          new ImmutablePair(SubnetEdge.class, SUBNET_GENERIC_NETWORK_OBJECT_EDGE_STYLE),
          new ImmutablePair(GnoSubnetEdge.class, GNO_SUBNET_EDGE_STYLE),
          new ImmutablePair(RoutingLink.class, ROUTING_LINK_STYLE),
          new ImmutablePair(NextHopLink.class, NEXT_HOP_LINK_STYLE),
          new ImmutablePair(IpslaSegment.class, IPSLA_LINK_STYLE),
          new ImmutablePair(RoutingNeighborLink.class, NEW_ROUTING_NEIGHBOR_LINK_STYLE),
          new ImmutablePair(TunnelEdge.class, TUNNEL_LINK_STYLE),
          new ImmutablePair(VlanMemberEdge.class, TUNNEL_LINK_STYLE),
          new ImmutablePair(InterDeviceTrunkLink.class, INTERDEVICE_TRUNK_LINK_EDGE_STYLE),
          new ImmutablePair(InterGroupTrunkLink.class, INTERGROUP_TRUNK_LINK_EDGE_STYLE),
          new ImmutablePair(AggregatePortMemberLink.class, AGGREGATE_PORT_MEMBER_EDGE_STYLE),
          new ImmutablePair(VlanHighlightLink.class, VLAN_CONNECTIONS_HIGHLIGHT_EDGE_STYLE),
          new ImmutablePair(VlanInterfaceHighlightLink.class, VLAN_INTERFACE_CONNECTIONS_HIGHLIGHT_EDGE_STYLE),
          new ImmutablePair(StpLink.class, SPANNING_TREE_EDGE_STYLE)
          }),

      DEFAULT_EDGE_STYLE
      );

  // ChainedTransformer applies ObjectToClassTransformer first and then the edge map, so the
  // element's class is what selects the style. This one set is returned by every edge getter in
  // the class.
  private final static VisioEdgeStyleSet<Object> EDGE_STYLE_SET = new VisioEdgeStyleSet<Object>((Transformer) new ChainedTransformer(new Transformer[]{
      ObjectToClassTransformer.getInstance(), EDGE_STYLE_TRANSFORMER
      }));

  // Vertex map for the system view. It uses the QOS device and interface styles, and
  // AggregateInterfaceId shares the interface style. Each group entry builds its own
  // VisioGroupStyle instance, and DEFAULT_VERTEX_STYLE is the second argument.
  private static final Transformer<Class<?>, VisioVertexStyle<?>> QOS_VERTEX_STYLE_TRANSFORMER = (Transformer) new MapTransformer(
      CollectionUtils.toImmutableMap(new ImmutablePair[]{
          new ImmutablePair(Ipv4Address.class, IPV4_ADDRESS_STYLE),
          new ImmutablePair(Ipv4Subnet.class, IPV4_SUBNET_STYLE),
          new ImmutablePair(DeviceEndPointGroup.class, DEVICE_ENDPOINT_GROUP_STYLE),
          new ImmutablePair(IpSlaTerminalNode.class, IPSLA_TERMINAL_NODE_STYLE),
          new ImmutablePair(GenericNetworkObjectId.class, GENERIC_NETWORK_OBJECT_ID_STYLE),
          new ImmutablePair(DeviceSerial.class, QOS_DEVICE_STYLE),
          new ImmutablePair(InterfaceId.class, QOS_INTERFACE_STYLE),
          new ImmutablePair(AggregateInterfaceId.class, QOS_INTERFACE_STYLE),
          new ImmutablePair(TopologyAnnotation.class, ANNOTATION_STYLE),
          new ImmutablePair(AnnotationHandle.class, ANNOTATION_HANDLE_STYLE),
          new ImmutablePair(String.class, STRING_VERTEX_STYLE),
          new ImmutablePair(ExpandedTopologyGroup.class, new VisioGroupStyle()),
          new ImmutablePair(CollapsedTopologyGroup.class, new VisioGroupStyle())
          }),

      DEFAULT_VERTEX_STYLE
      );

  // Same chaining as the edge set: the element's class goes through the system vertex map.
  private final static VisioVertexStyleSet<Object> VERTEX_STYLE_SET = new VisioVertexStyleSet<Object>((Transformer) new ChainedTransformer(new Transformer[]{
      ObjectToClassTransformer.getInstance(), QOS_VERTEX_STYLE_TRANSFORMER
      }));

  // Returns the single edge set shared by all views.
  public static VisioEdgeStyleSet<Object> getSystemEdgeStyleSet() {
    return EDGE_STYLE_SET;
  }

  // Returns the system-view vertex set, whose device and interface styles are the QOS ones.
  public static VisioVertexStyleSet<Object> getSystemVertexStyleSet() {
    return VERTEX_STYLE_SET;
  }

  // IPSLA styles
  private static final Transformer<Class<?>, VisioVertexStyle<?>> IPSLA_VERTEX_STYLE_TRANSFORMER = (Transformer) new MapTransformer(
      CollectionUtils.toImmutableMap(new ImmutablePair[]{
          new ImmutablePair(Ipv4Address.class, IPV4_ADDRESS_STYLE),
          new ImmutablePair(Ipv4Subnet.class, IPV4_SUBNET_STYLE),
          new ImmutablePair(DeviceEndPointGroup.class, DEVICE_ENDPOINT_GROUP_STYLE),
          new ImmutablePair(IpSlaTerminalNode.class, IPSLA_TERMINAL_NODE_STYLE),
          new ImmutablePair(GenericNetworkObjectId.class, GENERIC_NETWORK_OBJECT_ID_STYLE),
          new ImmutablePair(DeviceSerial.class, IPSLA_DEVICE_STYLE),
          new ImmutablePair(InterfaceId.class, IPSLA_INTERFACE_STYLE),
          new ImmutablePair(AggregateInterfaceId.class, IPSLA_INTERFACE_STYLE),
          new ImmutablePair(TopologyAnnotation.class, ANNOTATION_STYLE),
          new ImmutablePair(AnnotationHandle.class, ANNOTATION_HANDLE_STYLE),
          new ImmutablePair(String.class, STRING_VERTEX_STYLE),
          new ImmutablePair(ExpandedTopologyGroup.class, new VisioGroupStyle()),
          new ImmutablePair(CollapsedTopologyGroup.class, new VisioGroupStyle())
          }),

      DEFAULT_VERTEX_STYLE
      );

  // The IP SLA vertex map behind this set has the same entries as the system map; only the device,
  // interface and aggregate-interface entries differ, using the IPSLA technology styles.
  private final static VisioVertexStyleSet<Object> IPSLA_VERTEX_STYLE_SET = new VisioVertexStyleSet<Object>((Transformer) new ChainedTransformer(new Transformer[]{
      ObjectToClassTransformer.getInstance(), IPSLA_VERTEX_STYLE_TRANSFORMER
      }));

  // Returns the IP SLA vertex set built above.
  public static VisioVertexStyleSet<Object> getIpSlaVertexStyleSet() {
    return IPSLA_VERTEX_STYLE_SET;
  }

  // Netflow styles
  private static final Transformer<Class<?>, VisioVertexStyle<?>> NETFLOW_VERTEX_STYLE_TRANSFORMER = (Transformer) new MapTransformer(
      CollectionUtils.toImmutableMap(new ImmutablePair[]{
          new ImmutablePair(InterfaceEndpointGroup.class, INTERFACE_ENDPOINT_GROUP_STYLE),
          new ImmutablePair(Ipv4Address.class, IPV4_ADDRESS_STYLE),
          new ImmutablePair(Ipv4Subnet.class, IPV4_SUBNET_STYLE),
          new ImmutablePair(FlowSegmentSubnetEndPoint.class, FLOW_SEGMENT_SUBNET_STYLE),
          new ImmutablePair(IpFlowSegmentFlowEndPoint.class, FLOW_SEGMENT_FLOW_STYLE),
          new ImmutablePair(ProtocolApplicationNameFlowEndPoint.class, FLOW_SEGMENT_FLOW_STYLE),
          new ImmutablePair(PortFlowEndPoint.class, FLOW_SEGMENT_FLOW_STYLE),
          new ImmutablePair(GenericNetworkObjectId.class, GENERIC_NETWORK_OBJECT_ID_STYLE),
          new ImmutablePair(DeviceSerial.class, NETFLOW_DEVICE_STYLE),
          new ImmutablePair(InterfaceId.class, NETFLOW_INTERFACE_STYLE),
          new ImmutablePair(AggregateInterfaceId.class, NETFLOW_INTERFACE_STYLE),
          new ImmutablePair(TopologyAnnotation.class, ANNOTATION_STYLE),
          new ImmutablePair(AnnotationHandle.class, ANNOTATION_HANDLE_STYLE),
          new ImmutablePair(String.class, STRING_VERTEX_STYLE),
          new ImmutablePair(ExpandedTopologyGroup.class, new VisioGroupStyle()),
          new ImmutablePair(CollapsedTopologyGroup.class, new VisioGroupStyle())
          }),

      DEFAULT_VERTEX_STYLE
      );

  // The NetFlow map behind this set adds interface endpoint groups, flow segment subnet endpoints
  // and three flow endpoint classes that share one style. Compared with the system map, it has no
  // entries for DeviceEndPointGroup or IpSlaTerminalNode, and its device and interface entries use
  // the NETFLOW styles.
  private final static VisioVertexStyleSet<Object> NETFLOW_VERTEX_STYLE_SET = new VisioVertexStyleSet<Object>((Transformer) new ChainedTransformer(new Transformer[]{
      ObjectToClassTransformer.getInstance(), NETFLOW_VERTEX_STYLE_TRANSFORMER
      }));

  // NetFlow views share the common edge set; nothing here is specific to NetFlow edges.
  public static VisioEdgeStyleSet<Object> getNetflowDeviceEdgeStyleSet() {
    return EDGE_STYLE_SET;
  }

  // Returns the NetFlow vertex set built above.
  public static VisioVertexStyleSet<Object> getNetflowDeviceVertexStyleSet() {
    return NETFLOW_VERTEX_STYLE_SET;
  }

  // routing styles

  private static final Transformer<Class<?>, VisioVertexStyle<?>> ROUTING_DEVICE_VERTEX_STYLE_TRANSFORMER = (Transformer) new MapTransformer(
      CollectionUtils.toImmutableMap(new ImmutablePair[]{
          new ImmutablePair(InterfaceEndpointGroup.class, INTERFACE_ENDPOINT_GROUP_STYLE),
          new ImmutablePair(Ipv4Address.class, IPV4_ADDRESS_STYLE),
          new ImmutablePair(Ipv4Subnet.class, ROUTING_NETWORK_STYLE),
          new ImmutablePair(GenericNetworkObjectId.class, GENERIC_NETWORK_OBJECT_ID_STYLE),
          new ImmutablePair(DeviceSerial.class, ROUTING_DEVICE_STYLE),
          new ImmutablePair(InterfaceId.class, ROUTING_INTERFACE_STYLE),
          new ImmutablePair(AggregateInterfaceId.class, ROUTING_INTERFACE_STYLE),
          new ImmutablePair(TopologyAnnotation.class, ANNOTATION_STYLE),
          new ImmutablePair(AnnotationHandle.class, ANNOTATION_HANDLE_STYLE),
          new ImmutablePair(String.class, STRING_VERTEX_STYLE)
          }),

      DEFAULT_VERTEX_STYLE
      );

  // The routing device map behind this set draws Ipv4Subnet with the plain endpoint style. It has
  // no group, device endpoint group or IP SLA terminal entries, so those classes fall to whatever
  // the second argument, DEFAULT_VERTEX_STYLE, provides.
  private final static VisioVertexStyleSet<Object> ROUTING_VERTEX_STYLE_SET = new VisioVertexStyleSet<Object>((Transformer) new ChainedTransformer(new Transformer[]{
      ObjectToClassTransformer.getInstance(), ROUTING_DEVICE_VERTEX_STYLE_TRANSFORMER
      }));

  // Returns the common edge set.
  public static VisioEdgeStyleSet<Object> getRoutingDeviceEdgeStyleSet() {
    return EDGE_STYLE_SET;
  }

  // Returns the routing device vertex set built above.
  public static VisioVertexStyleSet<Object> getRoutingDeviceVertexStyleSet() {
    return ROUTING_VERTEX_STYLE_SET;
  }


  // The routing system map draws subnets as clouds. On top of the routing device classes, it adds
  // routing terminal points, routing neighbour endpoints, device endpoint groups, IP SLA terminal
  // nodes and both group classes.
  private static final Transformer<Class<?>, VisioVertexStyle<?>> ROUTING_SYSTEM_VERTEX_STYLE_TRANSFORMER = (Transformer) new MapTransformer(
      CollectionUtils.toImmutableMap(new ImmutablePair[]{
          new ImmutablePair(InterfaceEndpointGroup.class, INTERFACE_ENDPOINT_GROUP_STYLE),
          new ImmutablePair(Ipv4Address.class, IPV4_ADDRESS_STYLE),
          new ImmutablePair(Ipv4Subnet.class, IPV4_SUBNET_STYLE),
          new ImmutablePair(GenericNetworkObjectId.class, GENERIC_NETWORK_OBJECT_ID_STYLE),
          new ImmutablePair(DeviceSerial.class, ROUTING_DEVICE_STYLE),
          new ImmutablePair(InterfaceId.class, ROUTING_INTERFACE_STYLE),
          new ImmutablePair(AggregateInterfaceId.class, ROUTING_INTERFACE_STYLE),
          new ImmutablePair(String.class, STRING_VERTEX_STYLE),
          new ImmutablePair(RoutingTerminalPoint.class, ROUTING_TERMINAL_STYLE),
          new ImmutablePair(DeviceEndPointGroup.class, DEVICE_ENDPOINT_GROUP_STYLE),
          new ImmutablePair(IpSlaTerminalNode.class, IPSLA_TERMINAL_NODE_STYLE),
          new ImmutablePair(RoutingNeighborIpEndPoint.class, ROUTING_NEIGHBOR_ENDPOINT_NODE_STYLE),
          new ImmutablePair(TopologyAnnotation.class, ANNOTATION_STYLE),
          new ImmutablePair(AnnotationHandle.class, ANNOTATION_HANDLE_STYLE),
          new ImmutablePair(ExpandedTopologyGroup.class, new VisioGroupStyle()),
          new ImmutablePair(CollapsedTopologyGroup.class, new VisioGroupStyle())
          }),

      DEFAULT_VERTEX_STYLE
      );

  // Chains the element's class through the routing system map.
  private final static VisioVertexStyleSet<Object> ROUTING_SYSTEM_VERTEX_STYLE_SET = new VisioVertexStyleSet<Object>((Transformer) new ChainedTransformer(new Transformer[]{
      ObjectToClassTransformer.getInstance(), ROUTING_SYSTEM_VERTEX_STYLE_TRANSFORMER
      }));

  // Returns the common edge set.
  public static VisioEdgeStyleSet<Object> getRoutingSystemEdgeStyleSet() {
    return EDGE_STYLE_SET;
  }

  // Returns the routing system vertex set.
  public static VisioVertexStyleSet<Object> getRoutingSystemVertexStyleSet() {
    return ROUTING_SYSTEM_VERTEX_STYLE_SET;
  }

  //  nextHop styles

  private static final Transformer<Class<?>, VisioVertexStyle<?>> NEXT_HOP_SYSTEM_VERTEX_STYLE_TRANSFORMER = (Transformer) new MapTransformer(
      CollectionUtils.toImmutableMap(new ImmutablePair[]{
          new ImmutablePair(InterfaceEndpointGroup.class, INTERFACE_ENDPOINT_GROUP_STYLE),
          new ImmutablePair(Ipv4Address.class, IPV4_ADDRESS_STYLE),
          new ImmutablePair(Ipv4Subnet.class, NEXT_HOP_IPV4_SUBNET_STYLE),
          new ImmutablePair(GenericNetworkObjectId.class, GENERIC_NETWORK_OBJECT_ID_STYLE),
          new ImmutablePair(DeviceSerial.class, NEXTHOP_DEVICE_STYLE),
          new ImmutablePair(InterfaceId.class, NEXTHOP_INTERFACE_STYLE),
          new ImmutablePair(AggregateInterfaceId.class, NEXTHOP_INTERFACE_STYLE),
          new ImmutablePair(String.class, STRING_VERTEX_STYLE),
          new ImmutablePair(NextHopStartingPoint.class, NEXT_HOP_START_POINT_STYLE),
          new ImmutablePair(MissingNextHopNode.class, NEXT_HOP_NODE_STYLE),
          new ImmutablePair(DeviceEndPointGroup.class, DEVICE_ENDPOINT_GROUP_STYLE),
          new ImmutablePair(IpSlaTerminalNode.class, IPSLA_TERMINAL_NODE_STYLE),
          new ImmutablePair(RoutingNeighborIpEndPoint.class, ROUTING_NEIGHBOR_ENDPOINT_NODE_STYLE),
          new ImmutablePair(TopologyAnnotation.class, ANNOTATION_STYLE),
          new ImmutablePair(AnnotationHandle.class, ANNOTATION_HANDLE_STYLE),
          new ImmutablePair(ExpandedTopologyGroup.class, new VisioGroupStyle()),
          new ImmutablePair(CollapsedTopologyGroup.class, new VisioGroupStyle())
          }),

      DEFAULT_VERTEX_STYLE
      );

  // The next-hop map behind this set is the routing system list with three changes: highlightable
  // next-hop subnet clouds, next-hop starting points and missing next-hop nodes, and the
  // NEXT_HOP_ROUTING device and interface styles.
  private final static VisioVertexStyleSet<Object> NEXT_HOP_SYSTEM_VERTEX_STYLE_SET = new VisioVertexStyleSet<Object>((Transformer) new ChainedTransformer(new Transformer[]{
      ObjectToClassTransformer.getInstance(), NEXT_HOP_SYSTEM_VERTEX_STYLE_TRANSFORMER
      }));

  // Returns the next-hop vertex set built above.
  public static VisioVertexStyleSet<Object> getNextHopSystemVertexStyleSet() {
    return NEXT_HOP_SYSTEM_VERTEX_STYLE_SET;
  }

  // Returns the common edge set.
  public static VisioEdgeStyleSet<Object> getNextHopSystemEdgeStyleSet() {
    return EDGE_STYLE_SET;
  }

  // layer 2 styles

  private static final Transformer<Class<?>, VisioVertexStyle<?>> LAN_VERTEX_STYLE_TRANSFORMER = (Transformer) new MapTransformer(
      CollectionUtils.toImmutableMap(new ImmutablePair[]{
          new ImmutablePair(Ipv4Address.class, IPV4_ADDRESS_STYLE),
          new ImmutablePair(Ipv4Subnet.class, IPV4_SUBNET_STYLE),
          new ImmutablePair(DeviceEndPointGroup.class, DEVICE_ENDPOINT_GROUP_STYLE),
          new ImmutablePair(IpSlaTerminalNode.class, IPSLA_TERMINAL_NODE_STYLE),
          new ImmutablePair(GenericNetworkObjectId.class, GENERIC_NETWORK_OBJECT_ID_STYLE),
          new ImmutablePair(DeviceSerial.class, LAN_DEVICE_STYLE),
          new ImmutablePair(InterfaceId.class, LAN_INTERFACE_STYLE),
          new ImmutablePair(AggregateInterfaceId.class, LAN_INTERFACE_STYLE),
          new ImmutablePair(TopologyAnnotation.class, ANNOTATION_STYLE),
          new ImmutablePair(AnnotationHandle.class, ANNOTATION_HANDLE_STYLE),
          new ImmutablePair(String.class, STRING_VERTEX_STYLE),
          new ImmutablePair(ExpandedTopologyGroup.class, new VisioGroupStyle()),
          new ImmutablePair(CollapsedTopologyGroup.class, new VisioGroupStyle()),
          new ImmutablePair(BridgeId.class, STP_BRIDGE_ENDPOINT_STYLE)
          }),

      DEFAULT_VERTEX_STYLE
      );

  // The layer 2 map behind this set is the system list with LAYER2 device and interface styles,
  // plus BridgeId drawn by the wide STP bridge rectangle.
  private final static VisioVertexStyleSet<Object> LAN_VERTEX_STYLE_SET = new VisioVertexStyleSet<Object>((Transformer) new ChainedTransformer(new Transformer[]{
      ObjectToClassTransformer.getInstance(), LAN_VERTEX_STYLE_TRANSFORMER
      }));

  // Returns the layer 2 vertex set; it is the only set whose map contains BridgeId.
  public static VisioVertexStyleSet<Object> getLanSystemVertexStyleSet() {
    return LAN_VERTEX_STYLE_SET;
  }

  // Private so the class cannot be instantiated; all access goes through the static getters.
  private VisioTopologyStyles() {
  }

}
