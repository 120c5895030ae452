/*
 * Holds the static drawing rules for the topology graph views: how each kind of edge and vertex is
 * stroked, filled, shaped, labelled and given a tooltip, worked out per element from a
 * StyleContext. Each style is built by chaining setters on a CascadingEdgeStyle or
 * CascadingVertexStyle, most of them starting from DEFAULT_EDGE_STYLE, DEFAULT_LIGHTER_EDGE_STYLE,
 * DEFAULT_VERTEX_STYLE or ENDPOINT_STYLE, so a parent must be declared above the styles built from
 * it because static fields initialise in text order. A style is chosen by the element's class:
 * ObjectToClassTransformer feeds a class-keyed MapTransformer whose second argument is the
 * fallback, and the chain is wrapped in an EdgeStyleSet or VertexStyleSet. Every public edge
 * getter hands out the one EDGE_STYLE_SET, while the vertex getters return a separate table per
 * view. Several transformers read the view layer scale to hide labels, drop shapes or keep line
 * widths steady when the view is zoomed out.
 */
package com.melritix.lanet.client.ui.topology.style;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.functor.transformers.IfTransformer;
import com.melritix.commons.functor.transformers.MapTransformer;
import com.melritix.commons.functor.transformers.ObjectToClassTransformer;
import com.melritix.commons.jung.style.CascadingEdgeStyle;
import com.melritix.commons.jung.style.CascadingVertexStyle;
import com.melritix.commons.jung.style.EdgeStyle;
import com.melritix.commons.jung.style.EdgeStyleSet;
import com.melritix.commons.jung.style.IfPickedOrHighlightedStyleContextTransformer;
import com.melritix.commons.jung.style.NeighborBoundsShapeTransformer;
import com.melritix.commons.jung.style.StyleContext;
import com.melritix.commons.jung.style.VertexStyle;
import com.melritix.commons.jung.style.VertexStyleSet;
import com.melritix.commons.util.Labeled;
import com.melritix.lanet.client.core.topology.graph.link.AbstractTopologyLink;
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
import com.melritix.lanet.client.ui.topology.annotation.AnnotationHandle;
import com.melritix.lanet.client.ui.topology.data.InterfaceData;
import com.melritix.lanet.client.ui.topology.data.Ipv4AddressData;
import com.melritix.lanet.client.ui.topology.data.Ipv4SubnetData;
import com.melritix.lanet.client.ui.topology.data.NextHopLinkData;
import com.melritix.lanet.client.ui.topology.data.RoutingNeighborIpEndPointData;
import com.melritix.lanet.client.ui.topology.system.NextHopToolTipComponent;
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
import com.melritix.lanet.commons.core.topology.TopologyIconUtil;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.PortFlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.ProtocolApplicationNameFlowEndPoint;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.netflow.formats.NFTruncationUtils;
import com.melritix.lanet.commons.remote.dto.routing.ISISRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.OSPFNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.OSPFRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborStatus;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.decorators.EdgeShape;
import edu.uci.ics.jung.visualization.renderers.Renderer.VertexLabel.Position;
import edu.uci.ics.jung.visualization.transform.MutableTransformer;
import edu.uci.ics.jung.visualization.util.ArrowFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ChainedTransformer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static fields and static methods, and its private constructor keeps it from being
 * instantiated. Every style object here is therefore one shared instance, used by every view that
 * asks for it, and that includes the scale fields kept inside individual transformers.
 */
public final class TopologyStyles {

  /**
   * Log4j logger for this class, since LogManager.getLogger() with no argument names the logger
   * after the calling class; it carries the debug output when a flow segment sees a new scale and
   * the error for unhandled next-hop node types.
   */
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Loaded once during class initialisation. The subnet and next-hop vertex styles size their
   * round-rectangle shapes from these icons' widths and heights, so each shape matches the bounds
   * of the icon it carries.
   */
  private static final Icon SUBNET_CLOUD_ICON = TopologyIconUtil.createTopologyNodeIcon("cloud.svgz");
  private static final Icon SUBNET_CLOUD_ICON_NEXTHOP_PICKED = TopologyIconUtil.createTopologyNodeIcon("cloud_route_highlight.svgz");
  private static final Icon NEXT_HOP_PC_ICON = TopologyIconUtil.createTopologyNodeIcon("pc_route_highlight.svgz");
  private static final Icon NEXT_HOP_ROUTER_ICON = TopologyIconUtil.createTopologyNodeIcon("router_route_highlight.svgz");

  /**
   * View scale below which subnet labels, generic-object labels and interface-subnet edge labels
   * become the empty string. Every test uses strict less-than: at scale 0.25 the labels are
   * hidden, and at exactly 0.3 they still show.
   */
  public static final double STOP_RENDER_SCALE_THRESHOLD1 = 0.3;
  /**
   * View scale below which THICK_FLOW_SEGMENT_STYLE starts widening its stroke to cancel the
   * zoom-out. Thick segments therefore keep their true model width down to 0.18, much further than
   * ordinary flow segments, which start compensating at 0.70.
   */
  public static final double STOP_RENDER_SCALE_THRESHOLD2 = 0.18;
  /**
   * View scale below which DEFAULT_EDGE_STYLE_STOP_RENDER_SCALE_THRESHOLD3 returns no edge shape,
   * so tunnel and aggregate-member edges disappear from the view once it is zoomed out past 0.08.
   */
  public static final double STOP_RENDER_SCALE_THRESHOLD3 = 0.08;
  /**
   * View scale below which FLOW_SEGMENT_STYLE rescales its stroke. At 0.70 or above, a segment is
   * drawn at its own thickness plus 0.5.
   */
  public static final double CONSTANT_EDGE_THICKNESS_SCALE_THRESHOLD = 0.70;

  // Edge Styles
  private static final Color DEFAULT_LIGHTER_EDGE_COLOR = new Color(200, 200, 200, 100);
  /**
   * Shared paint choice for the lighter edges. Color.BLACK is the first value given to the
   * picked-or-highlighted transformer and the translucent grey is the second; that grey has alpha
   * 100 out of 255, about 39% opaque. The raw cast only adapts the generic type so that one object
   * can be handed to all three paint setters of DEFAULT_LIGHTER_EDGE_STYLE.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final IfTransformer<StyleContext<?>, Paint> DEFAULT_LIGHTER_EDGE_PAINT_TRANSFORMER = (IfTransformer) new IfPickedOrHighlightedStyleContextTransformer(Color.BLACK, DEFAULT_LIGHTER_EDGE_COLOR);

  /**
   * Root edge style that the other edge styles start from. It draws a straight line with a 2-unit
   * stroke: cap 0 is CAP_BUTT, join 0 is JOIN_MITER, the miter limit is 10 and there is no dash.
   * It adds a notched arrow and puts the label halfway along the edge. Line and arrow paints come
   * from the picked-or-highlighted transformer, with black as its first value and light grey as
   * its second. The tooltip is the link's own tooltip for AbstractTopologyLink elements and null
   * for any other element class that keeps this setting.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final EdgeStyle<Object> DEFAULT_EDGE_STYLE = new CascadingEdgeStyle() //
          .setDrawPaint((Transformer<StyleContext<?>, Paint>) new IfPickedOrHighlightedStyleContextTransformer(Color.BLACK, Color.LIGHT_GRAY)) //
          .setArrowDrawPaint((Transformer<StyleContext<?>, Paint>) new IfPickedOrHighlightedStyleContextTransformer(Color.BLACK, Color.LIGHT_GRAY)) //
          .setArrowFillPaint((Transformer<StyleContext<?>, Paint>) new IfPickedOrHighlightedStyleContextTransformer(Color.BLACK, Color.LIGHT_GRAY)) //
          .setShape2((Transformer) new EdgeShape.Line()) //
          .setStroke(new BasicStroke(2.0f, 0, 0, 10.0f, null, 0.0f)) //
          .setArrowShape(ArrowFactory.getNotchedArrow(10.0f, 8.0f, 1.0f)) //
          .setLabelCloseness(0.5) //
          .setToolTipText(new Transformer<StyleContext<?>, String>() {
            @Override
            public String transform(final StyleContext<?> context) {
              final Object edge = context.getElement();
              return edge instanceof AbstractTopologyLink ? ((AbstractTopologyLink) edge).getToolTip() : null;
            }
          });

  /**
   * Same as DEFAULT_EDGE_STYLE except for the line and arrow paints, which use the translucent
   * grey of DEFAULT_LIGHTER_EDGE_PAINT_TRANSFORMER. User-defined, subnet and trunk edges are built
   * on it, so they stay faint unless picked or highlighted.
   */
  @SuppressWarnings("unchecked")
  private static final EdgeStyle<Object> DEFAULT_LIGHTER_EDGE_STYLE = new CascadingEdgeStyle(DEFAULT_EDGE_STYLE) //
          .setDrawPaint(DEFAULT_LIGHTER_EDGE_PAINT_TRANSFORMER) //
          .setArrowDrawPaint(DEFAULT_LIGHTER_EDGE_PAINT_TRANSFORMER) //
          .setArrowFillPaint(DEFAULT_LIGHTER_EDGE_PAINT_TRANSFORMER);

  /**
   * Anonymous subclass that overrides getShape. On every call it reads the scale of the VIEW layer
   * transformer; below STOP_RENDER_SCALE_THRESHOLD3 it answers null, and otherwise it defers to
   * the inherited shape. The tunnel and aggregate-member styles are built on this one, so they
   * inherit the zoom cut-off.
   */
  @SuppressWarnings("unchecked")
  private static final EdgeStyle<Object> DEFAULT_EDGE_STYLE_STOP_RENDER_SCALE_THRESHOLD3 = new CascadingEdgeStyle(DEFAULT_EDGE_STYLE) {
    @Override
    public Shape getShape(final StyleContext context) {
      MutableTransformer transformer = context.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW);
      double currentScale = transformer.getScale();

      // For example, at scale 0.05 the result is null, while at 0.08 or higher super.getShape
      // supplies the normal straight line.
      if (currentScale < STOP_RENDER_SCALE_THRESHOLD3) {
        return null;
      }
      return super.getShape(context);
    }
  };

  /**
   * Colour for flow segment lines and arrows. It is the segment's own colour normally, and null
   * instead of that colour while the segment is picked or highlighted.
   */
  private static final Transformer<StyleContext<? extends FlowSegment>, Paint> FLOW_SEGMENT_PAINT = new Transformer<StyleContext<? extends FlowSegment>, Paint>() {
    @Override
    public Paint transform(StyleContext<? extends FlowSegment> context) {
      return (context.isPicked() || context.isHighlighted()) ? null : context.getElement().getColor();
    }
  };

  /**
   * Flow segments are drawn as quadratic curves with a 19-unit arrow from
   * TopologyStyleUtils.makeArrow. Line and arrow are coloured by FLOW_SEGMENT_PAINT, and the
   * tooltip is the segment's own text.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final EdgeStyle<FlowSegment> FLOW_SEGMENT_STYLE = new CascadingEdgeStyle(DEFAULT_EDGE_STYLE) //
          .setDrawPaint(FLOW_SEGMENT_PAINT) //
          .setArrowDrawPaint(FLOW_SEGMENT_PAINT) //
          .setArrowFillPaint(FLOW_SEGMENT_PAINT) //
          .setArrowShape(TopologyStyleUtils.makeArrow(19.0f)) //
          .setShape2((Transformer) new EdgeShape.QuadCurve()) //
          .setStroke(new Transformer<StyleContext<? extends FlowSegment>, Stroke>() {

            // Last scale seen by this single shared stroke transformer. It is updated, and logged
            // at debug level, only when the scale changes. The width rule reads it right after
            // that update, so during a call it always equals the scale of the current view.
            private volatile double scale = 0;

            @Override
            public Stroke transform(final StyleContext<? extends FlowSegment> context) {
              float width = context.getElement().getThickness();
              // scale-dependent line thickness
              MutableTransformer transformer = context.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW);
              double currentScale = transformer.getScale();
              if (scale != currentScale) {
                scale = currentScale;
                LOGGER.debug("scale={}", currentScale);
              }
              // Flatten and align edge links at small viewing level.
              if (scale < CONSTANT_EDGE_THICKNESS_SCALE_THRESHOLD) {
                // Dividing by the scale cancels the view's zoom. Thickness 4 at scale 0.35 gives 4
                // * 0.70 / 0.35 = 8 model units, which the view draws as 8 * 0.35 = 2.8, the same
                // as 4 drawn at scale 0.70. Zoomed-out segments therefore keep a steady on-screen
                // width. The boxed Double is used only to turn the double result into a float.
                width = new Double(width * CONSTANT_EDGE_THICKNESS_SCALE_THRESHOLD / scale).floatValue();
              }
              // The extra 0.5 widens every segment slightly, so a thickness of 0 still yields a
              // half-unit line. The stroke has butt caps, mitred joins, a miter limit of 10 and no
              // dash.
              return new BasicStroke(width + 0.5f, 0, 0, 10.0f, null, 0.0f);
            }
          }) //
          .setToolTipText(new Transformer<StyleContext<? extends FlowSegment>, String>() {
            @Override
            public String transform(final StyleContext<? extends FlowSegment> context) {
              return context.getElement().getTooltipText();
            }
          });

  /**
   * Used for mediatrace and path-analysis segments. It matches FLOW_SEGMENT_STYLE except for the
   * stroke rule, which compensates for zoom only below STOP_RENDER_SCALE_THRESHOLD2.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final EdgeStyle<FlowSegment> THICK_FLOW_SEGMENT_STYLE = new CascadingEdgeStyle(DEFAULT_EDGE_STYLE) //
          .setDrawPaint(FLOW_SEGMENT_PAINT) //
          .setArrowDrawPaint(FLOW_SEGMENT_PAINT) //
          .setArrowFillPaint(FLOW_SEGMENT_PAINT) //
          .setArrowShape(TopologyStyleUtils.makeArrow(19.0f)) //
          .setShape2((Transformer) new EdgeShape.QuadCurve()) //
          .setStroke(new Transformer<StyleContext<? extends FlowSegment>, Stroke>() {

            private volatile double scale = 0;

            @Override
            public Stroke transform(final StyleContext<? extends FlowSegment> context) {
              float width = context.getElement().getThickness();
              // scale-dependent line thickness
              MutableTransformer transformer = context.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW);
              double currentScale = transformer.getScale();
              if (scale != currentScale) {
                scale = currentScale;
                LOGGER.debug("scale={}", scale);
              }
              if (scale < STOP_RENDER_SCALE_THRESHOLD2) {
                // Thickness 4 at scale 0.09 gives 4 * 0.18 / 0.09 = 8, drawn on screen as 8 * 0.09
                // = 0.72, which is the size it had at scale 0.18. Between 0.18 and 0.70 these
                // segments shrink with the view, unlike ordinary flow segments.
                width = new Double(width * STOP_RENDER_SCALE_THRESHOLD2 / scale).floatValue();
              }
              return new BasicStroke(width + 0.5f, 0, 0, 10.0f, null, 0.0f);
            }
          }) //
          .setToolTipText(new Transformer<StyleContext<? extends FlowSegment>, String>() {
            @Override
            public String transform(final StyleContext<? extends FlowSegment> context) {
              return context.getElement().getTooltipText();
            }
          });

  /**
   * Manually drawn edges keep the lighter paints and change only the stroke, to a fixed 4 units.
   */
  private static final EdgeStyle<UserDefinedEdge> USER_DEFINED_EDGE_STYLE = new CascadingEdgeStyle(DEFAULT_LIGHTER_EDGE_STYLE) //
          .setStroke(new BasicStroke(4.0f, 0, 0, 10.0f, null, 0.0f));

  /**
   * Interface-to-subnet edges take their stroke width from the edge's thickness. They set label
   * closeness to 0.2 instead of the 0.5 inherited from DEFAULT_EDGE_STYLE.
   */
  private static final EdgeStyle<InterfaceSubnetEdge> INTERFACE_SUBNET_EDGE_STYLE = new CascadingEdgeStyle(DEFAULT_LIGHTER_EDGE_STYLE) //
          .setStroke(new Transformer<StyleContext<? extends InterfaceSubnetEdge>, Stroke>() {
            @Override
            public Stroke transform(final StyleContext<? extends InterfaceSubnetEdge> context) {
              float thickness = context.getElement().getThickness();
              return new BasicStroke(thickness, 0, 0, 10.0f, null, 0.0f);
            }
          }) //
          .setLabelCloseness(0.2) //
          .setLabelText(new Transformer<StyleContext<? extends InterfaceSubnetEdge>, String>() {
            // As in the other label transformers, this cached scale is overwritten with the
            // current scale before the threshold test, so the test always uses the scale of the
            // call's own view.
            private volatile double scale = 0;

            @Override
            public String transform(StyleContext<? extends InterfaceSubnetEdge> context) {
              MutableTransformer transformer = context.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW);
              double currentScale = transformer.getScale();

              if (scale != currentScale) {
                scale = currentScale;
              }
              // Below STOP_RENDER_SCALE_THRESHOLD1 the label is empty, which also skips the vertex
              // data lookup while the view is zoomed out.
              if (scale < STOP_RENDER_SCALE_THRESHOLD1) {
                return "";
              }
              // The label needs the InterfaceData attached to the edge's interface vertex; without
              // it the label is empty. With it, LabelUtil builds the text from the interface
              // address and the subnet's mask bit count, so a /24 subnet passes 24.
              InterfaceData interfaceData = context.getVertexData(context.getElement().getInterfaceId(), InterfaceData.class);
              if (interfaceData != null) {
                return LabelUtil.getQuadString(interfaceData.getInterfaceAddress(), context.getElement().getIpv4Subnet().getSubnetMaskBitCount());
              }
              return "";
            }
          });

  /**
   * Same stroke, label position and zoom-dependent label as INTERFACE_SUBNET_EDGE_STYLE, used for
   * GnoSubnetEdge, and it adds a tooltip.
   */
  private static final EdgeStyle<GnoSubnetEdge> GNO_SUBNET_EDGE_STYLE = new CascadingEdgeStyle(DEFAULT_LIGHTER_EDGE_STYLE) //
          .setStroke(new Transformer<StyleContext<? extends GnoSubnetEdge>, Stroke>() {
            @Override
            public Stroke transform(final StyleContext<? extends GnoSubnetEdge> context) {
              float thickness = context.getElement().getThickness();
              return new BasicStroke(thickness, 0, 0, 10.0f, null, 0.0f);
            }
          }) //
          .setLabelCloseness(0.2) //
          .setLabelText(new Transformer<StyleContext<? extends GnoSubnetEdge>, String>() {
            private volatile double scale = 0;

            @Override
            public String transform(StyleContext<? extends GnoSubnetEdge> context) {
              MutableTransformer transformer = context.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW);
              double currentScale = transformer.getScale();

              if (scale != currentScale) {
                scale = currentScale;
              }
              if (scale < STOP_RENDER_SCALE_THRESHOLD1) {
                return "";
              }
              InterfaceData interfaceData = context.getVertexData(context.getElement().getInterfaceId(), InterfaceData.class);
              if (interfaceData != null) {
                return LabelUtil.getQuadString(interfaceData.getInterfaceAddress(), context.getElement().getIpv4Subnet().getSubnetMaskBitCount());
              }
              return "";
            }
          }).setToolTipText(new Transformer<StyleContext<? extends GnoSubnetEdge>, String>() {
            @Override
            public String transform(final StyleContext<? extends GnoSubnetEdge> context) {
              // Unlike DEFAULT_EDGE_STYLE, which first checks for AbstractTopologyLink, this
              // tooltip calls getToolTip on the GnoSubnetEdge directly.
              GnoSubnetEdge element = context.getElement();
              return element.getToolTip();
            }
          });

  /**
   * Mapped to SubnetEdge: the lighter defaults with a fixed 4-unit stroke, and no thickness or
   * label rules.
   */
  private static final EdgeStyle<SubnetEdge> SUBNET_GENERIC_NETWORK_OBJECT_EDGE_STYLE = new CascadingEdgeStyle(DEFAULT_LIGHTER_EDGE_STYLE) //
          .setStroke(new BasicStroke(4.0f, 0, 0, 10.0f, null, 0.0f));

  /**
   * Routing links use their own link colour, and null in place of a colour while picked or
   * highlighted.
   */
  private static final Transformer<StyleContext<? extends RoutingLink>, Paint> ROUTING_LINK_PAINT = new Transformer<StyleContext<? extends RoutingLink>, Paint>() {
    @Override
    public Paint transform(StyleContext<? extends RoutingLink> context) {
      return (context.isPicked() || context.isHighlighted()) ? null : context.getElement().getLinkColor();
    }
  };

  /**
   * Routing links are quadratic curves with a 19-unit arrow and a 2-unit arrow outline. The line
   * width comes from the link itself.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final EdgeStyle<RoutingLink> ROUTING_LINK_STYLE = new CascadingEdgeStyle(DEFAULT_EDGE_STYLE) //
          .setDrawPaint(ROUTING_LINK_PAINT) //
          .setArrowDrawPaint(ROUTING_LINK_PAINT) //
          .setArrowFillPaint(ROUTING_LINK_PAINT) //
          .setArrowShape(TopologyStyleUtils.makeArrow(19.0f)) //
          .setShape2((Transformer) new EdgeShape.QuadCurve()) //
          .setStroke(new Transformer<StyleContext<? extends RoutingLink>, Stroke>() {

            @Override
            public Stroke transform(final StyleContext<? extends RoutingLink> context) {
              float width = context.getElement().getLinkWidth();
              // Default routes are dashed with the array {3}, meaning 3 units drawn and then 3
              // skipped along the line. Every other route is solid at the same width.
              if (context.getElement().isDefaultRoute()) {
                return new BasicStroke(width, 0, 0, 10.0f, new float[] { 3.0f }, 0.0f);
              }
              return new BasicStroke(width, 0, 0, 10.0f, null, 0.0f);
            }
          }) //
          .setArrowStroke(new BasicStroke((float) 2, 0, 0, 10, null, 0.0f));

  /**
   * Next-hop links are coloured from NextHopLink.getColor, with null in place of a colour while
   * picked or highlighted.
   */
  private static final Transformer<StyleContext<? extends NextHopLink>, Paint> NEXT_HOP_LINK_PAINT = new Transformer<StyleContext<? extends NextHopLink>, Paint>() {
    @Override
    public Paint transform(StyleContext<? extends NextHopLink> context) {
      return (context.isPicked() || context.isHighlighted()) ? null : context.getElement().getColor();
    }
  };

  /**
   * Next-hop links have an empty label. They draw a 10-unit line when the link is system-merged
   * and a 4-unit line otherwise, and they offer a NextHopToolTipComponent as popup.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final EdgeStyle<NextHopLink> NEXT_HOP_LINK_STYLE = new CascadingEdgeStyle(DEFAULT_EDGE_STYLE) //
          .setDrawPaint(NEXT_HOP_LINK_PAINT) //
          .setArrowDrawPaint(NEXT_HOP_LINK_PAINT) //
          .setArrowFillPaint(NEXT_HOP_LINK_PAINT) //
          .setArrowShape(TopologyStyleUtils.makeArrow(19.0f)) //
          .setShape2((Transformer) new EdgeShape.QuadCurve()) //
          .setLabelText("") //
          .setStroke(new Transformer<StyleContext<? extends NextHopLink>, Stroke>() {

            @Override
            public Stroke transform(final StyleContext<? extends NextHopLink> context) {
              return context.getElement().isSystemMerged() ? new BasicStroke(10.0f, 0, 0, 10.0f, null, 0.0f) : new BasicStroke(4.0f, 0, 0, 10.0f, null, 0.0f);
            }
          }) //
          .setPopupComponent(new Transformer<StyleContext<? extends NextHopLink>, JComponent>() {

            @Override
            public JComponent transform(final StyleContext<? extends NextHopLink> context) {
              // The popup needs NextHopLinkData attached to the context; with no such data the
              // popup component is null.
              NextHopLinkData linkData = context.getData(NextHopLinkData.class);
              return (linkData != null) ? new NextHopToolTipComponent(context.getElement(), linkData) : null;
            }
          });

  /**
   * IP SLA segments, unlike the flow and routing paints, return an explicit Color.black while
   * picked or highlighted. Otherwise they use the colour of the segment's test DTO.
   */
  private static final Transformer<StyleContext<? extends IpslaSegment>, Paint> IPSLA_LINK_PAINT = new Transformer<StyleContext<? extends IpslaSegment>, Paint>() {
    @Override
    public Paint transform(StyleContext<? extends IpslaSegment> context) {
      return (context.isPicked() || context.isHighlighted()) ? Color.black : context.getElement().getIpSlaTestDto().getColor();
    }
  };

  /**
   * IP SLA segments are 6-unit solid quadratic curves with a 19-unit arrow, all in the
   * IPSLA_LINK_PAINT colour.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final EdgeStyle<IpslaSegment> IPSLA_LINK_STYLE = new CascadingEdgeStyle(DEFAULT_EDGE_STYLE) //
          .setDrawPaint(IPSLA_LINK_PAINT) //
          .setArrowDrawPaint(IPSLA_LINK_PAINT) //
          .setArrowFillPaint(IPSLA_LINK_PAINT) //
          .setArrowShape(TopologyStyleUtils.makeArrow(19.0f)) //
          .setStroke(new BasicStroke(6.0f, 0, 0, 10.0f, null, 0.0f)) //
          .setShape2((Transformer) new EdgeShape.QuadCurve()) //
          .setLabelText(new Transformer<StyleContext<? extends IpslaSegment>, String>() {
            @Override
            public String transform(final StyleContext<? extends IpslaSegment> context) {
              // The label appears only while the segment is picked; highlighting alone leaves it
              // null.
              return context.isPicked() ? context.getElement().getLabel() : null;
            }
          });

  /**
   * Paint for RoutingNeighborLink, the class the edge map assigns to
   * NEW_ROUTING_NEIGHBOR_LINK_STYLE. The checks run in order. Picked or highlighted gives black. A
   * neighbour status of ERROR gives red whatever the protocol. After that, the protocol-specific
   * neighbour state decides.
   */
  private static final Transformer<StyleContext<? extends RoutingNeighborLink>, Paint> NEW_ROUTING_NEIGHBOR_PAINT = new Transformer<StyleContext<? extends RoutingNeighborLink>, Paint>() {
    @Override
    public Paint transform(StyleContext<? extends RoutingNeighborLink> context) {
      if (context.isPicked() || context.isHighlighted()) {
        return Color.black;
      }
      RoutingNeighborDto dto = context.getElement().getRoutingNeighborData();
      if (dto.getStatus() == RoutingNeighborStatus.ERROR) {
        return Color.red;
      }
      // OSPF: only the FULL state is green. Any other state, TWO_WAY included, is orange, even
      // though the stroke rule further on draws TWO_WAY neighbours solid.
      if (dto instanceof OSPFRoutingNeighborDto) {
        OSPFRoutingNeighborDto ospfDto = (OSPFRoutingNeighborDto) dto;
        if (ospfDto.getNeighborState() == OSPFNeighborState.FULL) {
          return Color.green;
        } else {
          return Color.orange;
        }
      } else if (dto instanceof ISISRoutingNeighborDto) {
        ISISRoutingNeighborDto isisDto = (ISISRoutingNeighborDto) dto;
        // IS-IS: UP is green, and INIT, DOWN and FAILED are orange. A state not listed in the
        // switch falls out of it and reaches the green return at the end. Because this is a Java
        // enum switch, a null state throws NullPointerException here.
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
      // Reached by protocols other than OSPF and IS-IS, and by IS-IS states outside the switch.
      // OSPF never gets here, since both of its branches return.
      return Color.green;
    }
  };

  /**
   * 6-unit quadratic curves coloured by NEW_ROUTING_NEIGHBOR_PAINT with a 19-unit arrow. The
   * stroke is dashed only for OSPF neighbours outside the FULL and TWO_WAY states.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final EdgeStyle<RoutingNeighborLink> NEW_ROUTING_NEIGHBOR_LINK_STYLE = new CascadingEdgeStyle(DEFAULT_EDGE_STYLE) //
          .setDrawPaint(NEW_ROUTING_NEIGHBOR_PAINT) //
          .setArrowDrawPaint(NEW_ROUTING_NEIGHBOR_PAINT) //
          .setArrowFillPaint(NEW_ROUTING_NEIGHBOR_PAINT) //
          .setArrowShape(TopologyStyleUtils.makeArrow(19.0f)) //
          .setStroke(new Transformer<StyleContext<? extends RoutingNeighborLink>, Stroke>() {
            @Override
            public Stroke transform(final StyleContext<? extends RoutingNeighborLink> context) {
              RoutingNeighborDto dto = context.getElement().getRoutingNeighborData();
              if (dto instanceof OSPFRoutingNeighborDto) {
                OSPFRoutingNeighborDto ospfDto = (OSPFRoutingNeighborDto) dto;
                // OSPF neighbours in any state other than FULL or TWO_WAY get a dash of 25 units
                // on and 25 off. Non-OSPF neighbours, and OSPF neighbours in those two states,
                // fall through to the solid stroke.
                if (ospfDto.getNeighborState() != OSPFNeighborState.FULL && ospfDto.getNeighborState() != OSPFNeighborState.TWO_WAY) {
                  return new BasicStroke(6F, 0, 0, 10.0f, new float[] { 25.0f }, 0.0f);
                }
              }
              return new BasicStroke(6F, 0, 0, 10.0f, null, 0.0f);
            }
          }) //
          .setShape2((Transformer) new EdgeShape.QuadCurve());

  /**
   * Used for TunnelEdge and also, through the edge map, for VlanMemberEdge. These edges draw a
   * 3-unit line dashed 5 on and 5 off with an empty label, and they vanish below
   * STOP_RENDER_SCALE_THRESHOLD3 because of the parent style they are built on.
   */
  @SuppressWarnings("unchecked")
  private static final EdgeStyle<TunnelEdge> TUNNEL_LINK_STYLE = new CascadingEdgeStyle(DEFAULT_EDGE_STYLE_STOP_RENDER_SCALE_THRESHOLD3) //
          .setLabelText("") //
          .setStroke(new Transformer<StyleContext<? extends TunnelEdge>, Stroke>() {
            @Override
            public Stroke transform(final StyleContext<? extends TunnelEdge> context) {
              return new BasicStroke(3, 0, 0, 10.0f, new float[] { 5.0f }, 0.0f);
            }
          });

  /**
   * Same 3-unit dashed stroke and empty label as TUNNEL_LINK_STYLE, but built on
   * DEFAULT_EDGE_STYLE, so it has no zoom cut-off.
   */
  @SuppressWarnings("unchecked")
  private static final EdgeStyle<TunnelEdge> VLAN_MEMBER_LINK_STYLE = new CascadingEdgeStyle(DEFAULT_EDGE_STYLE) //
          .setLabelText("") //
          .setStroke(new Transformer<StyleContext<? extends TunnelEdge>, Stroke>() {
            @Override
            public Stroke transform(final StyleContext<? extends TunnelEdge> context) {
              return new BasicStroke(3, 0, 0, 10.0f, new float[] { 5.0f }, 0.0f);
            }
          });

  /**
   * Green, or null while picked or highlighted. Unlike NEW_ROUTING_NEIGHBOR_PAINT, it takes no
   * account of the neighbour's status or state.
   */
  private static final Transformer<StyleContext<? extends RoutingNeighborLink>, Paint> ROUTING_NEIGHBOR_LINK_PAINT = new Transformer<StyleContext<? extends RoutingNeighborLink>, Paint>() {
    @Override
    public Paint transform(StyleContext<? extends RoutingNeighborLink> context) {
      return (context.isPicked() || context.isHighlighted()) ? null : Color.green;
    }
  };

  /**
   * Routing neighbour style with a Rectangle as arrow shape. Its label is the routing protocol's
   * short display name, and its stroke comes from getRoutingNeighborLink, which builds a
   * ShapeStroke from an arrow polygon. The popup is a fixed JLabel.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final EdgeStyle<RoutingNeighborLink> ROUTING_NEIGHBOR_LINK_STYLE = new CascadingEdgeStyle(DEFAULT_EDGE_STYLE) //
          .setDrawPaint(ROUTING_NEIGHBOR_LINK_PAINT) //
          .setArrowDrawPaint(ROUTING_NEIGHBOR_LINK_PAINT) //
          .setArrowFillPaint(ROUTING_NEIGHBOR_LINK_PAINT) //
          .setArrowShape(new Rectangle()) //
          .setShape2((Transformer) new EdgeShape.QuadCurve()) //
          .setShape2((Transformer) new EdgeShape.BentLine()) //
          .setLabelText(new Transformer<StyleContext<? extends RoutingNeighborLink>, String>() {
            @Override
            public String transform(final StyleContext<? extends RoutingNeighborLink> context) {
              return context.getElement().getRoutingNeighborData().getRoutingProtocol().getShortDisplayName();
            }
          }) //
          .setStroke(new Transformer<StyleContext<? extends RoutingNeighborLink>, Stroke>() {
            @Override
            public Stroke transform(final StyleContext<? extends RoutingNeighborLink> context) {
              return getRoutingNeighborLink(context.getElement());
            }
          }) //
          .setPopupComponent(new Transformer<StyleContext<? extends RoutingNeighborLink>, JComponent>() {
            @Override
            public JComponent transform(final StyleContext<? extends RoutingNeighborLink> context) {
              return new JLabel("MEH");
            }
          });

  /**
   * Trunk links between devices: the lighter paints, with the stroke width taken from the link's
   * thickness.
   */
  @SuppressWarnings("unchecked")
  private static final EdgeStyle<InterDeviceTrunkLink> INTERDEVICE_TRUNK_LINK_EDGE_STYLE = new CascadingEdgeStyle(DEFAULT_LIGHTER_EDGE_STYLE) //
          .setStroke(new Transformer<StyleContext<? extends InterDeviceTrunkLink>, Stroke>() {
            @Override
            public Stroke transform(final StyleContext<? extends InterDeviceTrunkLink> context) {
              float thickness = context.getElement().getThickness();
              return new BasicStroke(thickness, 0, 0, 10.0f, null, 0.0f);
            }
          });

  /**
   * Inherits the thickness-based stroke and lighter paints from INTERDEVICE_TRUNK_LINK_EDGE_STYLE
   * and only changes the shape to a quadratic curve. The edge map assigns it to
   * InterGroupTrunkLink.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final EdgeStyle<InterDeviceTrunkLink> INTERGROUP_TRUNK_LINK_EDGE_STYLE = new CascadingEdgeStyle(INTERDEVICE_TRUNK_LINK_EDGE_STYLE) //
          .setShape2((Transformer) new EdgeShape.QuadCurve());

  /**
   * Aggregate port member links get a fixed 3-unit stroke and the 0.08 zoom cut-off of their
   * parent style.
   */
  @SuppressWarnings("unchecked")
  private static final EdgeStyle<AggregatePortMemberLink> AGGREGATE_PORT_MEMBER_EDGE_STYLE = new CascadingEdgeStyle(DEFAULT_EDGE_STYLE_STOP_RENDER_SCALE_THRESHOLD3) //
          .setStroke(new BasicStroke(3.0f, 0, 0, 10.0f, null, 0.0f));

  /**
   * VLAN highlight links are drawn in opaque blue, 8 units wider than the link's thickness, with
   * round caps and joins; thickness 2 gives a 10-unit stroke.
   */
  @SuppressWarnings("unchecked")
  private static final EdgeStyle<VlanHighlightLink> VLAN_CONNECTIONS_HIGHLIGHT_EDGE_STYLE = new CascadingEdgeStyle(DEFAULT_EDGE_STYLE) //
          .setStroke(new Transformer<StyleContext<? extends VlanHighlightLink>, Stroke>() {

            @Override
            public Stroke transform(final StyleContext<? extends VlanHighlightLink> context) {
              return new BasicStroke(context.getElement().getThickness() + 8, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, null, 0.0f);
            }
          }) //
          .setDrawPaint(new Color(0, 0, 255, 255));

  /**
   * Interface-level VLAN highlights are grey, with round caps and joins, and exactly as wide as
   * the link's thickness.
   */
  private static final EdgeStyle<VlanInterfaceHighlightLink> VLAN_INTERFACE_CONNECTIONS_HIGHLIGHT_EDGE_STYLE = new CascadingEdgeStyle(DEFAULT_EDGE_STYLE) //
          .setStroke(
                  new Transformer<StyleContext<? extends VlanInterfaceHighlightLink>, Stroke>() {

                    @Override
                    public Stroke transform(final StyleContext<? extends VlanInterfaceHighlightLink> context) {
                      return new BasicStroke(context.getElement().getThickness(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, null, 0.0f);
                    }
                  }) //
          .setDrawPaint(Color.GRAY);

  /**
   * Spanning tree link colour follows the state at the link's source end. DISABLED is dark grey,
   * BLOCKING or BROKEN is red, LISTENING or LEARNING is yellow, and FORWARDING is green. Picked
   * and highlighted states are not consulted.
   */
  private static final Transformer<StyleContext<? extends StpLink>, Paint> SPANNING_TREE_EDGE_PAINT = new Transformer<StyleContext<? extends StpLink>, Paint>() {
    @Override
    public Paint transform(final StyleContext<? extends StpLink> context) {
      final StpLink link = context.getElement();
      final Paint paint;
      switch (link.getSourceState()) {
      case DISABLED:
        paint = Color.DARK_GRAY;
        break;
      case BLOCKING:
      case BROKEN:
        paint = Color.RED;
        break;
      case LISTENING:
      case LEARNING:
        paint = Color.YELLOW;
        break;
      case FORWARDING:
        paint = Color.GREEN;
        break;
      default:
        // Any other state throws IllegalArgumentException, so a new spanning tree state needs a
        // case here, or painting a link in that state throws.
        throw new IllegalArgumentException(link.getSourceState() + " is not a currently supported state");
      }
      return paint;
    }
  };

  /**
   * 20-unit quadratic curves with a 48-unit arrow, and line, arrow outline and arrow fill all in
   * the state colour. This replaces the picked-or-highlighted paints of DEFAULT_EDGE_STYLE, so
   * picking a link leaves its colour unchanged.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final EdgeStyle<StpLink> SPANNING_TREE_EDGE_STYLE = new CascadingEdgeStyle(DEFAULT_EDGE_STYLE) //
          .setStroke(new BasicStroke(20f, 0, 0, 10.0f, null, 0.0f)) //
          .setShape2((Transformer) new EdgeShape.QuadCurve()) //
          .setArrowShape(TopologyStyleUtils.makeArrow(48.0f)) //
          .setDrawPaint(SPANNING_TREE_EDGE_PAINT) //
          .setArrowDrawPaint(SPANNING_TREE_EDGE_PAINT) //
          .setArrowFillPaint(SPANNING_TREE_EDGE_PAINT);

  // Vertex Styles
  @SuppressWarnings("unchecked")
  private static final VertexStyle<Object> DEFAULT_VERTEX_STYLE = new CascadingVertexStyle() //
          .setDrawPaint(Color.GRAY) //
          .setFillPaint(new Color(242, 242, 242)) //
          .setFont(new Font("SansSerif", Font.BOLD, 14)) //
          .setShape(TopologyStyleUtils.makeCircle(21.0)) //
          .setStroke(new BasicStroke(2.0f)) //
          .setPosition(Position.CNTR) //
          .setLabelText(new Transformer<StyleContext<?>, String>() {
            // DEFAULT_VERTEX_STYLE is the root vertex style. It has a grey 2-unit outline, a light
            // grey fill of 242, a bold 14-point SansSerif centred label and a circle from
            // TopologyStyleUtils.makeCircle(21.0). This field caches the view scale for the label
            // rule and is overwritten before each test.
            private volatile double scale = 0;

            @Override
            public String transform(final StyleContext<?> context) {
              Object element = context.getElement();
              // Only Ipv4Subnet elements hide their label below STOP_RENDER_SCALE_THRESHOLD1, and
              // only for them is the scale read at all. Every other element keeps its label at any
              // zoom.
              if (element instanceof Ipv4Subnet) {
                MutableTransformer transformer = context.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW);
                double currentScale = transformer.getScale();

                if (scale != currentScale) {
                  scale = currentScale;
                }
                if (scale < STOP_RENDER_SCALE_THRESHOLD1) {
                  return "";
                }
              }
              // Labeled elements show their display name; anything else falls back to toString. A
              // new vertex class that gets no style of its own therefore shows whatever its
              // toString returns.
              String label = (element instanceof Labeled) ? ((Labeled) element).getDisplayName() : element.toString();
              return label;
            }
          }) //
          .setToolTipText(new Transformer<StyleContext<?>, String>() {
            @Override
            public String transform(final StyleContext<?> context) {
              Object element = context.getElement();
              String label = (element instanceof Labeled) ? ((Labeled) element).getDisplayName() : element.toString();
              return label;
            }
          });

  /**
   * Annotation handles are built from scratch rather than on DEFAULT_VERTEX_STYLE. They have a red
   * outline, a translucent green fill with alpha 100, an empty label, and the element's display
   * name or toString as tooltip. Their stroke comes from a picked-or-highlighted transformer, with
   * 8 units as its first value and 2 units as its second.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final VertexStyle<Object> ANNOTATION_HANDLE_STYLE = new CascadingVertexStyle() //
          .setDrawPaint(Color.RED) //
          .setFillPaint(new Color(100, 255, 100, 100)) //
          .setFont(new Font("SansSerif", Font.BOLD, 14)) //
          .setShape(new Transformer<StyleContext<?>, Shape>() {
            @Override
            public Shape transform(final StyleContext<?> context) {
              // scaling the shape with the scale transformer scaling factor
              double scale = context.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW).getScale();
              double val = scale / 0.04;
              // The size passed to makeCircle is 20 divided by the view scale, so the handle keeps
              // the same screen size. At scale 0.5 it gets 40 model units, drawn as 20 on screen,
              // and at scale 2 it gets 10.
              return TopologyStyleUtils.makeCircle(20.0 / scale);
            }
          }) //
          .setStroke((Transformer) new IfPickedOrHighlightedStyleContextTransformer(new BasicStroke(8.0f), new BasicStroke(2.0f))) //
          .setPosition(Position.CNTR) //
          .setLabelText(new Transformer<StyleContext<?>, String>() {
            @Override
            public String transform(final StyleContext<?> context) {
              return "";
            }
          }) //
          .setToolTipText(new Transformer<StyleContext<?>, String>() {
            @Override
            public String transform(final StyleContext<?> context) {
              Object element = context.getElement();
              String label = (element instanceof Labeled) ? ((Labeled) element).getDisplayName() : element.toString();
              return label;
            }
          });

  /**
   * Annotation vertices take almost every property from the TopologyAnnotation attached to the
   * context as data, not from the vertex element itself. Each transformer branches on the
   * annotation's type string, which is "Text", "Arrow", "Ellipse", "Rounded Rectangle",
   * "Rectangle" or anything else, and each has its own fallback for a context with no annotation
   * data.
   */
  private static final VertexStyle<TopologyAnnotation> ANNOTATION_STYLE = new CascadingVertexStyle(DEFAULT_VERTEX_STYLE) //
          .setDrawPaint(new Transformer<StyleContext<? extends TopologyAnnotation>, Color>() {
            @Override
            public Color transform(final StyleContext<? extends TopologyAnnotation> context) {
              // Since the shape, color etc. can be retrieved only from the annotation object which is stored as data associated with the vertex style context,
              // this data must be accessed at this level
              if (context.getData(TopologyAnnotation.class) != null) {
                // Outline: text annotations get fully transparent white, with alpha 0, and arrows
                // use their fill colour. Other shapes are light grey when picked and grey 191
                // otherwise. Without data the outline is transparent.
                String type = context.getData(TopologyAnnotation.class).getType();
                if ("Text".equals(type)) {
                  return new Color(255, 255, 255, 0);
                }
                if ("Arrow".equals(type)) {
                  return context.getData(TopologyAnnotation.class).getFillColor();
                }
                if (context.isPicked()) {
                  return Color.LIGHT_GRAY;
                }
                return new Color(191, 191, 191);
              } else {
                return new Color(255, 255, 255, 0);
              }
            }
          })//
          .setLabelForegroundColor(new Transformer<StyleContext<? extends TopologyAnnotation>, Color>() {

            @Override
            public Color transform(StyleContext<? extends TopologyAnnotation> context) {
              if (context.getData(TopologyAnnotation.class) != null) {
                String type = context.getData(TopologyAnnotation.class).getType();
                // The picked test comes before the type test, so a picked text annotation draws
                // its label black rather than in its fill colour.
                if (context.isPicked()) {
                  return new Color(0, 0, 0);
                }
                if ("Text".equals(type)) {
                  return context.getData(TopologyAnnotation.class).getFillColor();
                }
                return Color.BLACK;
              } else {
                return new Color(0, 0, 0);
              }
            }
          })//
          .setPosition(new Transformer<StyleContext<? extends TopologyAnnotation>, Position>() {
            @Override
            public Position transform(StyleContext<? extends TopologyAnnotation> context) {
              if (context.getData(TopologyAnnotation.class) != null) {
                String type = context.getData(TopologyAnnotation.class).getType();
                // Text and arrow annotations centre their label; all other shapes, and contexts
                // without data, put it on the south side.
                if ("Text".equals(type)) {
                  return Position.CNTR;
                }

                if ("Arrow".equals(type)) {
                  return Position.CNTR;
                }
                // Default position
                return Position.S;
              } else {
                // Default position
                return Position.S;
              }
            }
          })//
          .setFont(new Transformer<StyleContext<? extends TopologyAnnotation>, Font>() {

            @Override
            public Font transform(StyleContext<? extends TopologyAnnotation> context) {
              // Font size comes from the annotation; without data a bold 24-point SansSerif is
              // used. The text shape further on is measured with a bold Tahoma font of the same
              // size, not with this SansSerif font.
              if (context.getData(TopologyAnnotation.class) != null) {
                int fontSize = context.getData(TopologyAnnotation.class).getFontSize();
                return new Font("SansSerif", Font.BOLD, fontSize);
              }
              // default font
              return new Font("SansSerif", Font.BOLD, 24);
            }
          }) //
          .setFillPaint(new Transformer<StyleContext<? extends TopologyAnnotation>, Color>() {

            @Override
            public Color transform(StyleContext<? extends TopologyAnnotation> context) {// Since the shape, color etc. can be retrieved only from the annotation object which is stored as data associated with the vertex style context,
              // this data must be accessed at this level
              if (context.getData(TopologyAnnotation.class) != null) {
                String type = context.getData(TopologyAnnotation.class).getType();
                // Fill: text stays transparent so only its label shows, while arrows and every
                // other shape use the annotation's fill colour. Without data the fill is black.
                if ("Text".equals(type)) {
                  return new Color(255, 255, 255, 0);
                }
                if ("Arrow".equals(type)) {
                  return context.getData(TopologyAnnotation.class).getFillColor();
                }
                return context.getData(TopologyAnnotation.class).getFillColor();
              } else {
                return Color.black;
              }
            }
          }) //
          .setShape(new Transformer<StyleContext<? extends TopologyAnnotation>, Shape>() {
            @Override
            public Shape transform(final StyleContext<? extends TopologyAnnotation> context) {
              // Since the shape, color etc. can be retrieved only from the annotation object which is stored as data associated with the vertex style context,
              // this data must be accessed at this level
              if (context.getData(TopologyAnnotation.class) != null) {
                TopologyAnnotation annotation = context.getData(TopologyAnnotation.class);
                if (annotation != null) {
                  String type = annotation.getType();
                  // Each shape is placed at the origin with the width and height of the
                  // annotation's rectangular shape. The rounded rectangle uses 240 for both arc
                  // sizes, and the unnamed-type fallback uses 60.
                  if ("Ellipse".equals(type)) {
                    return new Ellipse2D.Double(0, 0, annotation.getRectangularShape().getWidth(), annotation.getRectangularShape().getHeight());
                  } else if ("Rounded Rectangle".equals(type)) {
                    return new RoundRectangle2D.Double(0, 0, annotation.getRectangularShape().getWidth(), annotation.getRectangularShape().getHeight(), 240, 240);
                  } else if ("Rectangle".equals(type)) {
                    return new Rectangle2D.Double(0, 0, annotation.getRectangularShape().getWidth(), annotation.getRectangularShape().getHeight());
                  } else if ("Text".equals(type)) {
                    // Creating a shape tailored for the current font size
                    Font sizeFont = new Font("Tahoma", Font.BOLD, annotation.getFontSize());
                    // FontMetrics is abstract, so an empty anonymous subclass is created to
                    // measure the label in the chosen font. No Graphics is passed to
                    // getStringBounds; the argument is null.
                    FontMetrics metrics = new FontMetrics(sizeFont) {
                    };
                    Rectangle2D bounds = metrics.getStringBounds(annotation.getLabel(), null);
                    // Bounds are truncated to whole units, so a label measuring 57.8 by 16.4 gives
                    // a 57 by 16 rectangle.
                    int h = (int) (bounds.getHeight());
                    int w = (int) (bounds.getWidth());
                    return new Rectangle2D.Double(0, 0, w, h);
                  } else if ("Arrow".equals(type)) {
                    // Arrows are drawn as a path built from the annotation's start and finish
                    // points rather than from its rectangular shape.
                    return makeAnnotationArrowShape(annotation);
                  }
                  // Default shape
                  return new RoundRectangle2D.Double(0, 0, annotation.getRectangularShape().getWidth(), annotation.getRectangularShape().getHeight(), 60, 60);
                } else {
                  // Default shape
                  return new RoundRectangle2D.Double(0, 0, 0, 0, 60, 60);
                }
              } else {
                // Default shape
                return new RoundRectangle2D.Double(0, 0, 0, 0, 60, 60);
              }
            }
          })//
          .setStroke(new Transformer<StyleContext<? extends TopologyAnnotation>, BasicStroke>() {
            @Override
            public BasicStroke transform(StyleContext<? extends TopologyAnnotation> context) {
              TopologyAnnotation ann = context.getData(TopologyAnnotation.class);
              // A picked annotation doubles its outline width, so thickness 3 becomes 6. Cap 1 is
              // CAP_ROUND and join 0 is JOIN_MITER. Without data the stroke is null in both cases.
              if (context.isPicked()) {
                return ann != null ? new BasicStroke(2 * ann.getThickness(), 1, 0) : null;
              } else {
                return ann != null ? new BasicStroke(ann.getThickness(), 1, 0) : null;
              }
            }
          })//
          .setToolTipText(new Transformer<StyleContext<? extends TopologyAnnotation>, String>() {
            @Override
            public String transform(final StyleContext<? extends TopologyAnnotation> context) {
              TopologyAnnotation ann = context.getData(TopologyAnnotation.class);
              return ann != null ? ann.getLabel() : null;
            }
          }).setLabelText(new Transformer<StyleContext<? extends TopologyAnnotation>, String>() {
            @Override
            public String transform(final StyleContext<? extends TopologyAnnotation> context) {
              TopologyAnnotation ann = context.getData(TopologyAnnotation.class);
              if (ann != null) {
                // Arrow annotations have no label text. Other annotations show their label, and
                // without data the label is null.
                if ("Arrow".equals(ann.getType())) {
                  return "";
                }
              }
              return ann != null ? ann.getLabel() : null;
            }
          });

  /**
   * Outline drawn around an interface's endpoints. Outline and label are black or grey 191 through
   * the picked-or-highlighted transformer, with no fill and no tooltip. The label sits on the
   * north side and shows the abbreviated interface name. The shape comes from
   * NeighborBoundsShapeTransformer, given 10 and a neighbour predicate.
   */
  @SuppressWarnings("unchecked")
  private static final VertexStyle<InterfaceEndpointGroup> INTERFACE_ENDPOINT_GROUP_STYLE = new CascadingVertexStyle(DEFAULT_VERTEX_STYLE) //
          .setDrawPaint(new IfPickedOrHighlightedStyleContextTransformer(Color.BLACK, new Color(191, 191, 191))) //
          .setFillPaint((Paint) null, false) //
          .setLabelForegroundColor(new IfPickedOrHighlightedStyleContextTransformer(Color.BLACK, new Color(191, 191, 191))) //
          .setPosition(Position.N) //
          .setStroke(new BasicStroke(1.5f)) //
          .setToolTipText((String) null, false) //
          .setShape(new NeighborBoundsShapeTransformer(10, new Predicate<Object>() {
            @Override
            public boolean evaluate(final Object neighbor) {
              // Neighbours that are InterfaceId instances fail this predicate; every other
              // neighbour passes.
              return !(neighbor instanceof InterfaceId);
            }
          })) //
          .setLabelText(new Transformer<StyleContext<? extends InterfaceEndpointGroup>, String>() {
            @Override
            public String transform(final StyleContext<? extends InterfaceEndpointGroup> context) {
              return context.getElement().getInterfaceId().getAbbreviatedInterfaceName();
            }
          });

  /**
   * Device-level counterpart of INTERFACE_ENDPOINT_GROUP_STYLE, with the same colours and stroke
   * but an empty label.
   */
  @SuppressWarnings("unchecked")
  private static final VertexStyle<DeviceEndPointGroup> DEVICE_ENDPOINT_GROUP_STYLE = new CascadingVertexStyle(DEFAULT_VERTEX_STYLE) //
          .setDrawPaint(new IfPickedOrHighlightedStyleContextTransformer(Color.BLACK, new Color(191, 191, 191))) //
          .setFillPaint((Paint) null, false) //
          .setLabelForegroundColor(new IfPickedOrHighlightedStyleContextTransformer(Color.BLACK, new Color(191, 191, 191))) //
          .setPosition(Position.N) //
          .setStroke(new BasicStroke(1.5f)) //
          .setToolTipText((String) null, false) //
          .setShape(new NeighborBoundsShapeTransformer(10, new Predicate<Object>() {
            @Override
            public boolean evaluate(final Object neighbor) {
              // Here both DeviceSerial and CollapsedTopologyGroup neighbours fail the predicate.
              return !(neighbor instanceof DeviceSerial) && !(neighbor instanceof CollapsedTopologyGroup);
            }
          })) //
          .setLabelText(new Transformer<StyleContext<? extends DeviceEndPointGroup>, String>() {
            @Override
            public String transform(final StyleContext<? extends DeviceEndPointGroup> context) {
              return "";
            }
          });

  /**
   * IPv4 address vertices use a 120 by 22 round rectangle. Fill and label shadow come from a
   * picked-or-highlighted transformer, with grey as its first value and white as its second.
   */
  @SuppressWarnings("unchecked")
  private static final VertexStyle<Ipv4Address> IPV4_ADDRESS_STYLE = new CascadingVertexStyle(DEFAULT_VERTEX_STYLE) //
          .setShape(TopologyStyleUtils.makeRoundRect(120, 22, 7)) //
          .setFillPaint(new IfPickedOrHighlightedStyleContextTransformer(Color.GRAY, Color.WHITE)) //
          .setLabelShadowColor(new IfPickedOrHighlightedStyleContextTransformer(Color.GRAY, Color.WHITE)) //
          .setLabelForegroundColor(new Transformer<StyleContext<? extends Ipv4Address>, Color>() {
            @Override
            public Color transform(final StyleContext<? extends Ipv4Address> context) {
              // White text while picked or highlighted takes precedence. Otherwise blacklisted
              // addresses are red, and any other address gets null in place of a colour.
              if (context.isPicked() || context.isHighlighted()) {
                return Color.WHITE;
              }
              final Ipv4AddressData data = context.getData(Ipv4AddressData.class);
              return ((data != null) && data.isBlacklisted()) ? Color.RED : null;
            }
          }) //
          .setLabelText(new Transformer<StyleContext<? extends Ipv4Address>, String>() {
            @Override
            public String transform(final StyleContext<? extends Ipv4Address> context) {
              final Ipv4AddressData data = context.getData(Ipv4AddressData.class);
              // A resolved name from Ipv4AddressData wins over the address. A missing data object
              // and a null name both fall back to the formatted address.
              final String text = (data != null) ? data.getResolvedName() : null;
              if (text != null) {
                return text;
              }
              return context.getElement().format();
            }
          });

  /**
   * Base for endpoint-like vertices. It has the same 120 by 22 round rectangle, fill and label
   * shadow as IPV4_ADDRESS_STYLE, and the label colour comes from a picked-or-highlighted
   * transformer with white as its first value and null as its second. The label text is inherited
   * from DEFAULT_VERTEX_STYLE.
   */
  @SuppressWarnings("unchecked")
  private static final VertexStyle<Object> ENDPOINT_STYLE = new CascadingVertexStyle(DEFAULT_VERTEX_STYLE) //
          .setShape(TopologyStyleUtils.makeRoundRect(120, 22, 7)) //
          .setFillPaint(new IfPickedOrHighlightedStyleContextTransformer(Color.GRAY, Color.WHITE)) //
          .setLabelShadowColor(new IfPickedOrHighlightedStyleContextTransformer(Color.GRAY, Color.WHITE)) //
          .setLabelForegroundColor(new IfPickedOrHighlightedStyleContextTransformer(Color.WHITE, (Color) null));

  /**
   * String vertices use ENDPOINT_STYLE unchanged.
   */
  @SuppressWarnings("unchecked")
  private static final VertexStyle<String> STRING_VERTEX_STYLE = new CascadingVertexStyle(ENDPOINT_STYLE);

  /**
   * Subnets are drawn as the cloud icon with the label below it. Fill and outline are turned off,
   * and the shape is a round rectangle the size of the icon.
   */
  @SuppressWarnings({ "serial", "unchecked" })
  private static final VertexStyle<Ipv4Subnet> IPV4_SUBNET_STYLE = new CascadingVertexStyle(ENDPOINT_STYLE) //
          .setShape(TopologyStyleUtils.makeRoundRect(SUBNET_CLOUD_ICON.getIconWidth(), SUBNET_CLOUD_ICON.getIconHeight(), 7)) //
          .setPosition(Position.S) //
          .setFillPaint((Paint) null, false) //
          .setDrawPaint((Paint) null, false) //
          .setIcon(SUBNET_CLOUD_ICON);

  /**
   * Subnet style for the next-hop view only. It matches IPV4_SUBNET_STYLE except that the icon
   * switches to the route-highlight cloud when the subnet's Ipv4SubnetData marks it as next-hop
   * highlighted. The shape is sized from the highlighted icon.
   */
  @SuppressWarnings({ "serial", "unchecked", "rawtypes" })
  private static final VertexStyle<Ipv4Subnet> NEXT_HOP_IPV4_SUBNET_STYLE = new CascadingVertexStyle(ENDPOINT_STYLE) //
          .setShape(TopologyStyleUtils.makeRoundRect(SUBNET_CLOUD_ICON_NEXTHOP_PICKED.getIconWidth(), SUBNET_CLOUD_ICON_NEXTHOP_PICKED.getIconHeight(), 7)) //
          .setPosition(Position.S) //
          .setFillPaint((Paint) null, false) //
          .setDrawPaint((Paint) null, false) //
          .setIcon(new Transformer<StyleContext<? extends Ipv4Subnet>, Icon>() {
            @Override
            public Icon transform(final StyleContext<? extends Ipv4Subnet> context) {
              // The raw cast allows the one-argument getVertexData lookup keyed by the subnet
              // element, and the result is cast to Ipv4SubnetData. A null result keeps the plain
              // cloud.
              Ipv4SubnetData data = (Ipv4SubnetData) ((StyleContext) context).getVertexData(context.getElement());
              if (data != null && data.isNextHopHighlighed()) {
                return SUBNET_CLOUD_ICON_NEXTHOP_PICKED;
              }
              return SUBNET_CLOUD_ICON;
            }
          });

  @SuppressWarnings({ "unchecked", "serial" })
  private static final VertexStyle<MissingNextHopNode> NEXT_HOP_NODE_STYLE = new CascadingVertexStyle(ENDPOINT_STYLE) //
          .setShape(TopologyStyleUtils.makeRoundRect(NEXT_HOP_PC_ICON.getIconWidth(), NEXT_HOP_PC_ICON.getIconHeight(), 7)) //
          .setPosition(Position.S) //
          .setFillPaint((Paint) null, false) //
          .setDrawPaint((Paint) null, false) //
          .setIcon(new Transformer<StyleContext<? extends MissingNextHopNode>, Icon>() {
            @Override
            public Icon transform(StyleContext<? extends MissingNextHopNode> context) {
              // HOST nodes get the PC icon and NEXTHOP nodes the router icon. The shape is sized
              // from the PC icon for both.
              switch (context.getElement().getType()) {
              case HOST:
                return NEXT_HOP_PC_ICON;
              case NEXTHOP:
                return NEXT_HOP_ROUTER_ICON;
              default:
                // Any other type is logged as an error and gets no icon.
                LOGGER.error("unhandled MissingNextHopNode type: " + context.getElement().getType());
                return null;
              }
            }
          }, false) //
          .setLabelText(new Transformer<StyleContext<? extends MissingNextHopNode>, String>() {

            @Override
            public String transform(StyleContext<? extends MissingNextHopNode> context) {
              return (context.getElement().getLabel());
            }
          }) //
          .setToolTipText(new Transformer<StyleContext<? extends MissingNextHopNode>, String>() {

            @Override
            public String transform(StyleContext<? extends MissingNextHopNode> context) {
              return (context.getElement().getLabel());
            }
          }, false);

  /**
   * Start points of a next-hop trace: a 20 by 20 round rectangle with no outline, and the
   * formatted subnet as both label and tooltip, with the label below the shape.
   */
  @SuppressWarnings({ "unchecked", "serial" })
  private static final VertexStyle<NextHopStartingPoint> NEXT_HOP_START_POINT_STYLE = new CascadingVertexStyle(ENDPOINT_STYLE) //
          .setShape(TopologyStyleUtils.makeRoundRect(20, 20, 7)) //
          .setPosition(Position.S) //
          .setFillPaint(new Transformer<StyleContext<? extends NextHopStartingPoint>, Paint>() {
            @Override
            public Paint transform(StyleContext<? extends NextHopStartingPoint> context) {
              Color color = null;
              // Black while highlighted or picked, otherwise the start point's own colour.
              if (context.isHighlighted() || context.isPicked()) {
                color = Color.BLACK;
              } else {
                color = context.getElement().getColor();
              }
              return color;
            }
          }, false) //
          .setToolTipText(new Transformer<StyleContext<? extends NextHopStartingPoint>, String>() {

            @Override
            public String transform(StyleContext<? extends NextHopStartingPoint> context) {
              return (context.getElement().getSubnet().format());
            }
          }) //
          .setLabelText(new Transformer<StyleContext<? extends NextHopStartingPoint>, String>() {

            @Override
            public String transform(StyleContext<? extends NextHopStartingPoint> context) {
              return (context.getElement().getSubnet().format());
            }
          }) //
          .setDrawPaint((Paint) null, false);

  /**
   * Routing terminal points use a 20 by 20 round rectangle filled with the node colour and
   * outlined in its darker() shade. The point's name serves as both label and tooltip.
   */
  @SuppressWarnings({ "unchecked", "serial" })
  private static final VertexStyle<RoutingTerminalPoint> ROUTING_TERMINAL_STYLE = new CascadingVertexStyle(ENDPOINT_STYLE) //
          .setShape(TopologyStyleUtils.makeRoundRect(20, 20, 7)) //
          .setPosition(Position.S) //
          .setFillPaint(new Transformer<StyleContext<? extends RoutingTerminalPoint>, Paint>() {
            @Override
            public Paint transform(StyleContext<? extends RoutingTerminalPoint> context) {
              return (context.getElement().getNodeColor());
            }
          }, false) //
          .setDrawPaint(new Transformer<StyleContext<? extends RoutingTerminalPoint>, Paint>() {
            @Override
            public Paint transform(StyleContext<? extends RoutingTerminalPoint> context) {
              // Color.darker scales each RGB component by 0.7 and truncates, so 200, 100, 50
              // becomes 140, 70, 35.
              return (context.getElement().getNodeColor().darker());
            }
          }, false) //
          .setLabelText(new Transformer<StyleContext<? extends RoutingTerminalPoint>, String>() {

            @Override
            public String transform(StyleContext<? extends RoutingTerminalPoint> context) {
              return (context.getElement().getName());
            }
          }, false) //
          .setToolTipText(new Transformer<StyleContext<? extends RoutingTerminalPoint>, String>() {

            @Override
            public String transform(StyleContext<? extends RoutingTerminalPoint> context) {
              return (context.getElement().getName());
            }
          }, false);

  /**
   * IP SLA terminal nodes reuse ENDPOINT_STYLE as it is.
   */
  @SuppressWarnings("unchecked")
  private static final VertexStyle<IpSlaTerminalNode> IPSLA_TERMINAL_NODE_STYLE = new CascadingVertexStyle(ENDPOINT_STYLE);

  /**
   * Routing neighbour endpoints show red text when blacklisted in their
   * RoutingNeighborIpEndPointData and null otherwise, which replaces the white-when-picked text
   * colour of ENDPOINT_STYLE. The label is the resolved name when there is one, else the
   * endpoint's display name.
   */
  @SuppressWarnings({ "unchecked", "serial" })
  private static final VertexStyle<RoutingNeighborIpEndPoint> ROUTING_NEIGHBOR_ENDPOINT_NODE_STYLE = new CascadingVertexStyle(ENDPOINT_STYLE) //
          .setLabelForegroundColor(new Transformer<StyleContext<? extends RoutingNeighborIpEndPoint>, Color>() {
            @Override
            public Color transform(StyleContext<? extends RoutingNeighborIpEndPoint> context) {
              final RoutingNeighborIpEndPointData data = context.getData(RoutingNeighborIpEndPointData.class);
              return ((data != null) && data.isBlacklisted()) ? Color.RED : null;
            }
          }) //
          .setLabelText(new Transformer<StyleContext<? extends RoutingNeighborIpEndPoint>, String>() {
            @Override
            public String transform(StyleContext<? extends RoutingNeighborIpEndPoint> context) {
              final RoutingNeighborIpEndPointData data = context.getData(RoutingNeighborIpEndPointData.class);
              String text = (data != null) ? data.getResolvedName() : null;
              return (text != null) ? text : context.getElement().getDisplayName();
            }
          });

  /**
   * Subnet ends of flow segments keep the endpoint look, with white text when picked or
   * highlighted. Their tooltip is the formatted vertex from getTopologyVertex.
   */
  @SuppressWarnings({ "unchecked" })
  private static final VertexStyle<FlowSegmentSubnetEndPoint> FLOW_SEGMENT_SUBNET_STYLE = new CascadingVertexStyle(ENDPOINT_STYLE) //
          .setLabelForegroundColor(new IfPickedOrHighlightedStyleContextTransformer(Color.WHITE, (Color) null)) //
          .setToolTipText(new Transformer<StyleContext<? extends FlowSegmentSubnetEndPoint>, String>() {
            @Override
            public String transform(final StyleContext<? extends FlowSegmentSubnetEndPoint> context) {
              return context.getElement().getTopologyVertex().format();
            }
          });

  /**
   * Flow endpoints, which in the NetFlow table cover IP, protocol-application name and port
   * endpoints, are drawn on a 120 by 22 round rectangle. For IpFlowSegmentFlowEndPoint the
   * blacklist flag drives outline, fill, shadow and text colours. Other endpoint kinds keep the
   * grey and white defaults, and their tooltip is their own text.
   */
  @SuppressWarnings({ "serial", "unchecked", "rawtypes" })
  private static final VertexStyle<FlowEndPoint<?>> FLOW_SEGMENT_FLOW_STYLE = new CascadingVertexStyle(DEFAULT_VERTEX_STYLE) //
          .setShape(TopologyStyleUtils.makeRoundRect(120, 22, 7)) //
          .setLabelText(new Transformer<StyleContext<? extends FlowEndPoint<?>>, String>() {
            @Override
            public String transform(final StyleContext<? extends FlowEndPoint<?>> context) {
              FlowEndPoint<?> endPoint = context.getElement();
              if (endPoint instanceof IpFlowSegmentFlowEndPoint) {
                IpFlowSegmentFlowEndPoint ipEndPoint = (IpFlowSegmentFlowEndPoint) endPoint;
                MappingAddress mappingAddress = ipEndPoint.getTopologyVertex();
                // IP endpoints prefer their host name, truncated by NFTruncationUtils with a limit
                // of 15. IPv6 addresses without a host name are shortened with the same limit, and
                // IPv4 addresses are formatted in full.
                if (mappingAddress.hasHostName()) {
                  return NFTruncationUtils.getTruncatedLabel(mappingAddress.getHostname(), 15);
                } else if (mappingAddress.getIpAddress().getIpVersion().equals(IpAddress.IpAddressVersion.IPV6)) {
                  return NFTruncationUtils.getTruncatedIpv6Address(mappingAddress.getIpAddress().getValue(), 15);
                }
                return mappingAddress.format();
              }
              return context.getElement().getLabel();
            }
          }) //
          .setDrawPaint(new Transformer<StyleContext<? extends FlowEndPoint<?>>, Paint>() {
            @Override
            public Paint transform(final StyleContext<? extends FlowEndPoint<?>> context) {
              FlowEndPoint<?> flowEndPoint = context.getElement();
              // A blacklisted IP endpoint gets a red outline, or black while picked or
              // highlighted. Every other endpoint has a grey outline.
              if (flowEndPoint instanceof IpFlowSegmentFlowEndPoint) {
                IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint) flowEndPoint;
                if (ipFlowEndPoint.isBlacklisted()) {
                  return ((context.isPicked() || context.isHighlighted())) ? Color.black : Color.red;
                }
              }
              return Color.GRAY;
            }
          }) //
          .setFillPaint((Transformer) new IfPickedOrHighlightedStyleContextTransformer(new Transformer<StyleContext<?>, Paint>() {
            @Override
            public Paint transform(final StyleContext<?> context) {
              // Both branches of the picked-or-highlighted transformer repeat the blacklist rule:
              // dark red 188, 2, 2 while picked or highlighted, and red otherwise. They differ
              // only in the colour for endpoints that are not blacklisted, grey in this first
              // branch and white in the second.
              if (context.getElement() instanceof IpFlowSegmentFlowEndPoint) {
                IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint) context.getElement();
                if (ipFlowEndPoint.isBlacklisted()) {
                  return ((context.isPicked() || context.isHighlighted())) ? new Color(188, 2, 2) : Color.red;
                }
              }
              return Color.GRAY;
            }
          }, new Transformer<StyleContext<?>, Paint>() {
            @Override
            public Paint transform(final StyleContext<?> context) {
              if (context.getElement() instanceof IpFlowSegmentFlowEndPoint) {
                IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint) context.getElement();
                if (ipFlowEndPoint.isBlacklisted()) {
                  return ((context.isPicked() || context.isHighlighted())) ? new Color(188, 2, 2) : Color.red;
                }
              }
              return Color.WHITE;
            }
          })) //
          .setLabelShadowColor((Transformer) new IfPickedOrHighlightedStyleContextTransformer(new Transformer<StyleContext<?>, Color>() {
            @Override
            public Color transform(final StyleContext<?> context) {
              // The label shadow follows the same pattern: the first branch applies the blacklist
              // reds and otherwise grey, and the second branch is plain white.
              if (context.getElement() instanceof IpFlowSegmentFlowEndPoint) {
                IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint) context.getElement();
                if (ipFlowEndPoint.isBlacklisted()) {
                  return ((context.isPicked() || context.isHighlighted())) ? new Color(188, 2, 2) : Color.red;
                }
              }
              return Color.GRAY;
            }
          }, Color.WHITE)) //
          .setLabelForegroundColor((Transformer) new IfPickedOrHighlightedStyleContextTransformer(new Transformer<StyleContext<?>, Color>() {
            @Override
            public Color transform(final StyleContext<?> context) {
              boolean isBlacklisted = false;
              if (context.getElement() instanceof IpFlowSegmentFlowEndPoint) {
                IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint) context.getElement();
                isBlacklisted = ipFlowEndPoint.isBlacklisted();
              }
              // Text is white when picked, highlighted or blacklisted, so it stays readable on the
              // grey or red fills. Otherwise it is null in place of a colour.
              return !(context.isPicked() || context.isHighlighted() || isBlacklisted) ? null : Color.WHITE;
            }
          }, new Transformer<StyleContext<?>, Color>() {
            @Override
            public Color transform(final StyleContext<?> context) {
              boolean isBlacklisted = false;
              if (context.getElement() instanceof IpFlowSegmentFlowEndPoint) {
                IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint) context.getElement();
                isBlacklisted = ipFlowEndPoint.isBlacklisted();
              }
              return !(context.isPicked() || context.isHighlighted() || isBlacklisted) ? null : Color.WHITE;
            }
          })) //
          .setToolTipText(new Transformer<StyleContext<? extends FlowEndPoint<?>>, String>() {
            @Override
            public String transform(final StyleContext<? extends FlowEndPoint<?>> context) {
              String tooltip = context.getElement().getTooltipText();
              return tooltip;
            }
          });

  /**
   * Generic network objects have the label below, no fill and no outline. Icon, shape, label and
   * tooltip all come from the GenericNetworkObject attached as context data. With no data, icon
   * and shape are null and label and tooltip are empty.
   */
  @SuppressWarnings("unchecked")
  private static final VertexStyle<GenericNetworkObjectId> GENERIC_NETWORK_OBJECT_ID_STYLE = new CascadingVertexStyle(ENDPOINT_STYLE) //
          .setPosition(Position.S) //
          .setFillPaint((Paint) null, false) //
          .setDrawPaint((Paint) null, false) //
          .setLabelText(new Transformer<StyleContext<? extends GenericNetworkObjectId>, String>() {
            private volatile double scale = 0;

            @Override
            public String transform(StyleContext<? extends GenericNetworkObjectId> context) {
              MutableTransformer transformer = context.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW);
              double currentScale = transformer.getScale();

              if (scale != currentScale) {
                scale = currentScale;
              }
              // Labels disappear below STOP_RENDER_SCALE_THRESHOLD1, as they do for subnets.
              if (scale < STOP_RENDER_SCALE_THRESHOLD1) {
                return "";
              }
              GenericNetworkObject data = context.getData(GenericNetworkObject.class);
              return (data != null) ? data.getLabel() : "";
            }
          }) //
          .setToolTipText(new Transformer<StyleContext<? extends GenericNetworkObjectId>, String>() {
            @Override
            public String transform(final StyleContext<? extends GenericNetworkObjectId> context) {
              GenericNetworkObject data = context.getData(GenericNetworkObject.class);
              if (data == null) {
                return "";
              }
              StringBuilder buf = new StringBuilder();
              String tooltip = data.getTooltip();

              // The first part of the tooltip depends on the object type. An IP endpoint shows its
              // address in FULL format, and merged clouds list their subnets. Other types, and an
              // IP endpoint without an address, add nothing here.
              switch (data.getType()) {
                case IP_END_POINT:
                  IpAddress address = data.getAddress();
                  if (address != null) {
                    buf.append(address.format(Ipv6Address.FormatStyle.FULL));
                  }
                  break;
                case MERGED_CLOUDS:
                  Set<Ipv4Subnet> mergedCloudSubnets = data.getSubnets();
                  // Subnets are joined with a comma and a space, so two subnets A and B give "A,
                  // B" with no trailing separator.
                  for (Iterator<Ipv4Subnet> iterator = mergedCloudSubnets.iterator(); iterator.hasNext(); ) {
                    Ipv4Subnet mergedCloudSubnet = iterator.next();
                    buf.append(mergedCloudSubnet.format());
                    if (iterator.hasNext()) {
                      buf.append(", ");
                    }
                  }
                  break;
              }
              // A non-blank object tooltip is appended. If the type part is non-empty, the text is
              // opened with <HTML> and a <BR/> goes between the parts, so address X and tooltip T
              // give <HTML>X<BR/>T. An empty type part leaves T as plain text, and a blank tooltip
              // leaves the type part alone without HTML.
              if ((tooltip != null) && !tooltip.trim().isEmpty()) {
                if (buf.length() > 0) {
                  buf.insert(0, "<HTML>");
                  buf.append("<BR/>");
                }
                buf.append(tooltip);
              }
              return buf.toString();
            }
          }) //
          .setIcon(new Transformer<StyleContext<? extends GenericNetworkObjectId>, Icon>() {

            @Override
            public Icon transform(StyleContext<? extends GenericNetworkObjectId> context) {
              GenericNetworkObject data = context.getData(GenericNetworkObject.class);
              return (data != null) ? data.getIcon() : null;
            }
          }) //
          .setShape(new Transformer<StyleContext<? extends GenericNetworkObjectId>, Shape>() {

            @Override
            public Shape transform(StyleContext<? extends GenericNetworkObjectId> context) {
              GenericNetworkObject data = context.getData(GenericNetworkObject.class);
              return (data != null) ? data.getShape() : null;
            }
          });

  /**
   * Subnets in the routing device view keep the endpoint look, and their label is always the
   * display name or toString, without the zoom-out hiding of DEFAULT_VERTEX_STYLE.
   */
  @SuppressWarnings("unchecked")
  private static final VertexStyle<Ipv4Subnet> ROUTING_NETWORK_STYLE = new CascadingVertexStyle(ENDPOINT_STYLE) //
          .setLabelText(new Transformer<StyleContext<?>, String>() {
            private volatile double scale = 0;

            @Override
            public String transform(final StyleContext<?> context) {
              Object element = context.getElement();
              String label = (element instanceof Labeled) ? ((Labeled) element).getDisplayName() : element.toString();
              return label;
            }
          });

  /**
   * Each view's device and interface styles are DeviceVertexStyle and InterfaceVertexStyle
   * instances over DEFAULT_VERTEX_STYLE; they differ only in the TechnologyType passed.
   */
  private static final VertexStyle<DeviceSerial> NETFLOW_DEVICE_STYLE = new DeviceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.NETFLOW);
  private static final VertexStyle<InterfaceId> NETFLOW_INTERFACE_STYLE = new InterfaceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.NETFLOW);
  private static final VertexStyle<DeviceSerial> ROUTING_DEVICE_STYLE = new DeviceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.ROUTING);
  private static final VertexStyle<InterfaceId> ROUTING_INTERFACE_STYLE = new InterfaceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.ROUTING);

  /**
   * Devices in the next-hop view wrap a NEXT_HOP_ROUTING DeviceVertexStyle and replace its fill
   * with a transformer that always answers null.
   */
  @SuppressWarnings("unchecked")
  private static final VertexStyle<DeviceSerial> NEXTHOP_DEVICE_STYLE = new CascadingVertexStyle(new DeviceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.NEXT_HOP_ROUTING)) //
          .setFillPaint(new Transformer<StyleContext<? extends DeviceSerial>, Paint>() {
            @Override
            public Paint transform(StyleContext<? extends DeviceSerial> context) {
              return null;
            }
          });
  private static final VertexStyle<InterfaceId> NEXTHOP_INTERFACE_STYLE = new InterfaceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.NEXT_HOP_ROUTING);

  private static final VertexStyle<DeviceSerial> IPSLA_DEVICE_STYLE = new DeviceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.IPSLA);
  private static final VertexStyle<InterfaceId> IPSLA_INTERFACE_STYLE = new InterfaceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.IPSLA);

  private static final VertexStyle<DeviceSerial> QOS_DEVICE_STYLE = new DeviceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.QOS);
  private static final VertexStyle<InterfaceId> QOS_INTERFACE_STYLE = new InterfaceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.QOS);

  private static final VertexStyle<DeviceSerial> LAN_DEVICE_STYLE = new DeviceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.LAYER2);
  private static final VertexStyle<InterfaceId> LAN_INTERFACE_STYLE = new InterfaceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.LAYER2);

  /**
   * Bridge IDs are labelled in DASH format. The cast holds because these transformers are set only
   * on STP_BRIDGE_ENDPOINT_STYLE, which the LAN table assigns to BridgeId.
   */
  private static final Transformer<StyleContext<? extends Object>, String> BRIDGE_ID_LABEL_TRANSFORMER = new Transformer<StyleContext<? extends Object>, String>() {

    @Override
    public String transform(StyleContext<? extends Object> context) {
      return (((BridgeId) context.getElement()).format(BridgeId.Format.DASH));
    }
  };

  /**
   * The tooltip wraps the same DASH-formatted bridge ID in a fixed sentence.
   */
  private static final Transformer<StyleContext<? extends Object>, String> BRIDGE_ID_TOOLTIP_TRANSFORMER = new Transformer<StyleContext<? extends Object>, String>() {
    @Override
    public String transform(final StyleContext<? extends Object> context) {
      return ("Unrecognized device with bridge ID " + ((BridgeId) context.getElement()).format(BridgeId.Format.DASH));
    }
  };

  /**
   * Unrecognised spanning tree bridges use a wider 180 by 22 round rectangle with the endpoint
   * fill, shadow and text colours and the bridge ID label and tooltip.
   */
  private static final VertexStyle<Object> STP_BRIDGE_ENDPOINT_STYLE = new CascadingVertexStyle(DEFAULT_VERTEX_STYLE) //
          .setShape(TopologyStyleUtils.makeRoundRect(180, 22, 7)) //
          .setFillPaint(new IfPickedOrHighlightedStyleContextTransformer(Color.GRAY, Color.WHITE)) //
          .setLabelText(BRIDGE_ID_LABEL_TRANSFORMER) //
          .setToolTipText(BRIDGE_ID_TOOLTIP_TRANSFORMER) //
          .setLabelShadowColor(new IfPickedOrHighlightedStyleContextTransformer(Color.GRAY, Color.WHITE)) //
          .setLabelForegroundColor(new IfPickedOrHighlightedStyleContextTransformer(Color.WHITE, (Color) null));

  /**
   * Edge lookup table keyed by class, with keys compared against the class that
   * ObjectToClassTransformer produces for the element. MediatraceFlowSegmentImpl and
   * PathAnalysisFlowSegment share the thick flow style, and TunnelEdge and VlanMemberEdge share
   * the tunnel style. DEFAULT_EDGE_STYLE, the second argument, is the fallback for classes not
   * among the keys.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final Transformer<Class<?>, EdgeStyle<?>> EDGE_STYLE_TRANSFORMER = new MapTransformer<Class<?>, EdgeStyle<?>>(
          CollectionUtils.toImmutableMap(new ImmutablePair[] { //
                  new ImmutablePair(FlowSegmentImpl.class, FLOW_SEGMENT_STYLE), //
                  new ImmutablePair(MediatraceFlowSegmentImpl.class, THICK_FLOW_SEGMENT_STYLE), //
                  new ImmutablePair(PathAnalysisFlowSegment.class, THICK_FLOW_SEGMENT_STYLE), //

                  new ImmutablePair(UserDefinedEdge.class, USER_DEFINED_EDGE_STYLE), //
                  new ImmutablePair(InterfaceSubnetEdge.class, INTERFACE_SUBNET_EDGE_STYLE), //
                  new ImmutablePair(SubnetEdge.class, SUBNET_GENERIC_NETWORK_OBJECT_EDGE_STYLE), //
                  new ImmutablePair(GnoSubnetEdge.class, GNO_SUBNET_EDGE_STYLE), //

                  new ImmutablePair(RoutingLink.class, ROUTING_LINK_STYLE), //
                  new ImmutablePair(NextHopLink.class, NEXT_HOP_LINK_STYLE), //
                  new ImmutablePair(IpslaSegment.class, IPSLA_LINK_STYLE), //
                  new ImmutablePair(RoutingNeighborLink.class, NEW_ROUTING_NEIGHBOR_LINK_STYLE), //
                  new ImmutablePair(TunnelEdge.class, TUNNEL_LINK_STYLE), //
                  new ImmutablePair(VlanMemberEdge.class, TUNNEL_LINK_STYLE), //

                  new ImmutablePair(InterDeviceTrunkLink.class, INTERDEVICE_TRUNK_LINK_EDGE_STYLE), //
                  new ImmutablePair(InterGroupTrunkLink.class, INTERGROUP_TRUNK_LINK_EDGE_STYLE), //
                  new ImmutablePair(AggregatePortMemberLink.class, AGGREGATE_PORT_MEMBER_EDGE_STYLE), //

                  new ImmutablePair(VlanHighlightLink.class, VLAN_CONNECTIONS_HIGHLIGHT_EDGE_STYLE), //
                  new ImmutablePair(VlanInterfaceHighlightLink.class, VLAN_INTERFACE_CONNECTIONS_HIGHLIGHT_EDGE_STYLE), //

                  new ImmutablePair(StpLink.class, SPANNING_TREE_EDGE_STYLE), //
          }), //
          DEFAULT_EDGE_STYLE);

  /**
   * The chained transformer first turns the edge into its class and then looks that class up in
   * EDGE_STYLE_TRANSFORMER. This single set serves every view.
   */
  @SuppressWarnings("unchecked")
  private static final EdgeStyleSet<Object> EDGE_STYLE_SET = new EdgeStyleSet(ChainedTransformer.getInstance(
          ObjectToClassTransformer.getInstance(), //
          EDGE_STYLE_TRANSFORMER));

  /**
   * Vertex table behind getSystemVertexStyleSet. It uses QOS device and interface styles, with
   * AggregateInterfaceId sharing the interface style, plus cloud subnets, endpoint groups,
   * annotations and groups. Each GroupStyle entry is a separate new instance.
   */
  private static final Transformer<Class<?>, VertexStyle<?>> QOS_VERTEX_STYLE_TRANSFORMER = new MapTransformer<Class<?>, VertexStyle<?>>(
          CollectionUtils.toImmutableMap(new ImmutablePair[] { //
                  new ImmutablePair(Ipv4Address.class, IPV4_ADDRESS_STYLE), //
                  new ImmutablePair(Ipv4Subnet.class, IPV4_SUBNET_STYLE), //

                  new ImmutablePair(DeviceEndPointGroup.class, DEVICE_ENDPOINT_GROUP_STYLE), //
                  new ImmutablePair(IpSlaTerminalNode.class, IPSLA_TERMINAL_NODE_STYLE),
                  new ImmutablePair(GenericNetworkObjectId.class, GENERIC_NETWORK_OBJECT_ID_STYLE), //

                  new ImmutablePair(DeviceSerial.class, QOS_DEVICE_STYLE), //
                  new ImmutablePair(InterfaceId.class, QOS_INTERFACE_STYLE), //
                  new ImmutablePair(AggregateInterfaceId.class, QOS_INTERFACE_STYLE), //

                  new ImmutablePair(TopologyAnnotation.class, ANNOTATION_STYLE),
                  new ImmutablePair(AnnotationHandle.class, ANNOTATION_HANDLE_STYLE),

                  new ImmutablePair(String.class, STRING_VERTEX_STYLE), //

                  new ImmutablePair(ExpandedTopologyGroup.class, new GroupStyle()), //
                  new ImmutablePair(CollapsedTopologyGroup.class, new GroupStyle()) }//
          ), DEFAULT_VERTEX_STYLE);

  /**
   * Same chaining as EDGE_STYLE_SET, over the QoS vertex table.
   */
  @SuppressWarnings("unchecked")
  private static final VertexStyleSet<Object> VERTEX_STYLE_SET = new VertexStyleSet(ChainedTransformer.getInstance(
          ObjectToClassTransformer.getInstance(), //
          QOS_VERTEX_STYLE_TRANSFORMER));

  /**
   * NetFlow device view: adds interface endpoint groups and the flow segment subnet and flow
   * endpoint styles, and uses NETFLOW device and interface styles.
   */
  private static final Transformer<Class<?>, VertexStyle<?>> NETFLOW_VERTEX_STYLE_TRANSFORMER = new MapTransformer<Class<?>, VertexStyle<?>>(
          CollectionUtils.toImmutableMap(new ImmutablePair[] { //
                  new ImmutablePair(InterfaceEndpointGroup.class, INTERFACE_ENDPOINT_GROUP_STYLE), //
                  new ImmutablePair(Ipv4Address.class, IPV4_ADDRESS_STYLE), //
                  new ImmutablePair(Ipv4Subnet.class, IPV4_SUBNET_STYLE), //

                  new ImmutablePair(FlowSegmentSubnetEndPoint.class, FLOW_SEGMENT_SUBNET_STYLE), //
                  new ImmutablePair(IpFlowSegmentFlowEndPoint.class, FLOW_SEGMENT_FLOW_STYLE), //
                  new ImmutablePair(ProtocolApplicationNameFlowEndPoint.class, FLOW_SEGMENT_FLOW_STYLE), //
                  new ImmutablePair(PortFlowEndPoint.class, FLOW_SEGMENT_FLOW_STYLE), //
                  new ImmutablePair(GenericNetworkObjectId.class, GENERIC_NETWORK_OBJECT_ID_STYLE), //

                  new ImmutablePair(DeviceSerial.class, NETFLOW_DEVICE_STYLE), //
                  new ImmutablePair(InterfaceId.class, NETFLOW_INTERFACE_STYLE), //
                  new ImmutablePair(AggregateInterfaceId.class, NETFLOW_INTERFACE_STYLE), //

                  new ImmutablePair(TopologyAnnotation.class, ANNOTATION_STYLE),
                  new ImmutablePair(AnnotationHandle.class, ANNOTATION_HANDLE_STYLE),

                  new ImmutablePair(String.class, STRING_VERTEX_STYLE), //

                  new ImmutablePair(ExpandedTopologyGroup.class, new GroupStyle()), //
                  new ImmutablePair(CollapsedTopologyGroup.class, new GroupStyle()) }//
          ),
          DEFAULT_VERTEX_STYLE);

  @SuppressWarnings("unchecked")
  private static final VertexStyleSet<Object> NETFLOW_VERTEX_STYLE_SET = new VertexStyleSet(ChainedTransformer.getInstance(
          ObjectToClassTransformer.getInstance(), //
          NETFLOW_VERTEX_STYLE_TRANSFORMER));

  /**
   * IP SLA view: the same entries as the QoS table, but with IPSLA device and interface styles.
   */
  private static final Transformer<Class<?>, VertexStyle<?>> IPSLA_VERTEX_STYLE_TRANSFORMER = new MapTransformer<Class<?>, VertexStyle<?>>(
          CollectionUtils.toImmutableMap(new ImmutablePair[] { //
                  new ImmutablePair(Ipv4Address.class, IPV4_ADDRESS_STYLE), //
                  new ImmutablePair(Ipv4Subnet.class, IPV4_SUBNET_STYLE), //

                  new ImmutablePair(DeviceEndPointGroup.class, DEVICE_ENDPOINT_GROUP_STYLE), //
                  new ImmutablePair(IpSlaTerminalNode.class, IPSLA_TERMINAL_NODE_STYLE),
                  new ImmutablePair(GenericNetworkObjectId.class, GENERIC_NETWORK_OBJECT_ID_STYLE), //

                  new ImmutablePair(DeviceSerial.class, IPSLA_DEVICE_STYLE), //
                  new ImmutablePair(InterfaceId.class, IPSLA_INTERFACE_STYLE), //
                  new ImmutablePair(AggregateInterfaceId.class, IPSLA_INTERFACE_STYLE), //

                  new ImmutablePair(TopologyAnnotation.class, ANNOTATION_STYLE),
                  new ImmutablePair(AnnotationHandle.class, ANNOTATION_HANDLE_STYLE),

                  new ImmutablePair(String.class, STRING_VERTEX_STYLE), //

                  new ImmutablePair(ExpandedTopologyGroup.class, new GroupStyle()), //
                  new ImmutablePair(CollapsedTopologyGroup.class, new GroupStyle()) }//
          ),
          DEFAULT_VERTEX_STYLE);

  @SuppressWarnings("unchecked")
  private static final VertexStyleSet<Object> IPSLA_VERTEX_STYLE_SET = new VertexStyleSet(ChainedTransformer.getInstance(
          ObjectToClassTransformer.getInstance(), //
          IPSLA_VERTEX_STYLE_TRANSFORMER));

  /**
   * Routing device view: Ipv4Subnet maps to ROUTING_NETWORK_STYLE. There are no entries for
   * groups, device endpoint groups or terminal nodes, so those vertices fall back to
   * DEFAULT_VERTEX_STYLE.
   */
  private static final Transformer<Class<?>, VertexStyle<?>> ROUTING_DEVICE_VERTEX_STYLE_TRANSFORMER = new MapTransformer<Class<?>, VertexStyle<?>>(
          CollectionUtils.toImmutableMap(new ImmutablePair[] { //
                  new ImmutablePair(InterfaceEndpointGroup.class, INTERFACE_ENDPOINT_GROUP_STYLE), //
                  new ImmutablePair(Ipv4Address.class, IPV4_ADDRESS_STYLE), //
                  new ImmutablePair(Ipv4Subnet.class, ROUTING_NETWORK_STYLE), //
                  new ImmutablePair(GenericNetworkObjectId.class, GENERIC_NETWORK_OBJECT_ID_STYLE), //

                  new ImmutablePair(DeviceSerial.class, ROUTING_DEVICE_STYLE), //
                  new ImmutablePair(InterfaceId.class, ROUTING_INTERFACE_STYLE), //
                  new ImmutablePair(AggregateInterfaceId.class, ROUTING_INTERFACE_STYLE), //

                  new ImmutablePair(TopologyAnnotation.class, ANNOTATION_STYLE),
                  new ImmutablePair(AnnotationHandle.class, ANNOTATION_HANDLE_STYLE),

                  new ImmutablePair(String.class, STRING_VERTEX_STYLE), //
          }), //
          DEFAULT_VERTEX_STYLE);

  @SuppressWarnings("unchecked")
  private static final VertexStyleSet<Object> ROUTING_VERTEX_STYLE_SET = new VertexStyleSet(ChainedTransformer.getInstance(
          ObjectToClassTransformer.getInstance(), //
          ROUTING_DEVICE_VERTEX_STYLE_TRANSFORMER));

  /**
   * Routing system view: routing device and interface styles, cloud subnets, routing terminals,
   * routing neighbour endpoints, endpoint groups, annotations and groups.
   */
  private static final Transformer<Class<?>, VertexStyle<?>> ROUTING_SYSTEM_VERTEX_STYLE_TRANSFORMER = new MapTransformer<Class<?>, VertexStyle<?>>(
          CollectionUtils.toImmutableMap(new ImmutablePair[] { //
                  new ImmutablePair(InterfaceEndpointGroup.class, INTERFACE_ENDPOINT_GROUP_STYLE), //
                  new ImmutablePair(Ipv4Address.class, IPV4_ADDRESS_STYLE), //
                  new ImmutablePair(Ipv4Subnet.class, IPV4_SUBNET_STYLE), //
                  new ImmutablePair(GenericNetworkObjectId.class, GENERIC_NETWORK_OBJECT_ID_STYLE), //

                  new ImmutablePair(DeviceSerial.class, ROUTING_DEVICE_STYLE), //
                  new ImmutablePair(InterfaceId.class, ROUTING_INTERFACE_STYLE), //
                  new ImmutablePair(AggregateInterfaceId.class, ROUTING_INTERFACE_STYLE), //

                  new ImmutablePair(String.class, STRING_VERTEX_STYLE), //

                  new ImmutablePair(RoutingTerminalPoint.class, ROUTING_TERMINAL_STYLE), //
                  new ImmutablePair(DeviceEndPointGroup.class, DEVICE_ENDPOINT_GROUP_STYLE), //
                  new ImmutablePair(IpSlaTerminalNode.class, IPSLA_TERMINAL_NODE_STYLE),
                  new ImmutablePair(RoutingNeighborIpEndPoint.class, ROUTING_NEIGHBOR_ENDPOINT_NODE_STYLE), //

                  new ImmutablePair(TopologyAnnotation.class, ANNOTATION_STYLE),
                  new ImmutablePair(AnnotationHandle.class, ANNOTATION_HANDLE_STYLE),

                  new ImmutablePair(ExpandedTopologyGroup.class, new GroupStyle()), //
                  new ImmutablePair(CollapsedTopologyGroup.class, new GroupStyle()) }//
          ), DEFAULT_VERTEX_STYLE);

  @SuppressWarnings("unchecked")
  private static final VertexStyleSet<Object> ROUTING_SYSTEM_VERTEX_STYLE_SET = new VertexStyleSet(ChainedTransformer.getInstance(
          ObjectToClassTransformer.getInstance(), //
          ROUTING_SYSTEM_VERTEX_STYLE_TRANSFORMER));

  /**
   * Next-hop system view: highlighted-cloud subnets, next-hop start points, missing next-hop
   * nodes, and NEXT_HOP_ROUTING device and interface styles.
   */
  private static final Transformer<Class<?>, VertexStyle<?>> NEXT_HOP_SYSTEM_VERTEX_STYLE_TRANSFORMER = new MapTransformer<Class<?>, VertexStyle<?>>(
          CollectionUtils.toImmutableMap(new ImmutablePair[] { //
                  new ImmutablePair(InterfaceEndpointGroup.class, INTERFACE_ENDPOINT_GROUP_STYLE), //
                  new ImmutablePair(Ipv4Address.class, IPV4_ADDRESS_STYLE), //
                  new ImmutablePair(Ipv4Subnet.class, NEXT_HOP_IPV4_SUBNET_STYLE), //
                  new ImmutablePair(GenericNetworkObjectId.class, GENERIC_NETWORK_OBJECT_ID_STYLE), //

                  new ImmutablePair(DeviceSerial.class, NEXTHOP_DEVICE_STYLE), //
                  new ImmutablePair(InterfaceId.class, NEXTHOP_INTERFACE_STYLE), //
                  new ImmutablePair(AggregateInterfaceId.class, NEXTHOP_INTERFACE_STYLE), //

                  new ImmutablePair(String.class, STRING_VERTEX_STYLE), //

                  new ImmutablePair(NextHopStartingPoint.class, NEXT_HOP_START_POINT_STYLE), //
                  new ImmutablePair(MissingNextHopNode.class, NEXT_HOP_NODE_STYLE), //
                  new ImmutablePair(DeviceEndPointGroup.class, DEVICE_ENDPOINT_GROUP_STYLE), //
                  new ImmutablePair(IpSlaTerminalNode.class, IPSLA_TERMINAL_NODE_STYLE),
                  new ImmutablePair(RoutingNeighborIpEndPoint.class, ROUTING_NEIGHBOR_ENDPOINT_NODE_STYLE), //

                  new ImmutablePair(TopologyAnnotation.class, ANNOTATION_STYLE),
                  new ImmutablePair(AnnotationHandle.class, ANNOTATION_HANDLE_STYLE),

                  new ImmutablePair(ExpandedTopologyGroup.class, new GroupStyle()), //
                  new ImmutablePair(CollapsedTopologyGroup.class, new GroupStyle()) }//
          ), DEFAULT_VERTEX_STYLE);

  @SuppressWarnings("unchecked")
  private static final VertexStyleSet<Object> NEXT_HOP_SYSTEM_VERTEX_STYLE_SET = new VertexStyleSet(ChainedTransformer.getInstance(
          ObjectToClassTransformer.getInstance(), //
          NEXT_HOP_SYSTEM_VERTEX_STYLE_TRANSFORMER));

  /**
   * LAN view: LAYER2 device and interface styles, plus BridgeId endpoints for spanning tree.
   */
  private static final Transformer<Class<?>, VertexStyle<?>> LAN_VERTEX_STYLE_TRANSFORMER = new MapTransformer<Class<?>, VertexStyle<?>>(
          CollectionUtils.toImmutableMap(new ImmutablePair[] { //
                  new ImmutablePair(Ipv4Address.class, IPV4_ADDRESS_STYLE), //
                  new ImmutablePair(Ipv4Subnet.class, IPV4_SUBNET_STYLE), //

                  new ImmutablePair(DeviceEndPointGroup.class, DEVICE_ENDPOINT_GROUP_STYLE), //
                  new ImmutablePair(IpSlaTerminalNode.class, IPSLA_TERMINAL_NODE_STYLE),
                  new ImmutablePair(GenericNetworkObjectId.class, GENERIC_NETWORK_OBJECT_ID_STYLE), //

                  new ImmutablePair(DeviceSerial.class, LAN_DEVICE_STYLE), //
                  new ImmutablePair(InterfaceId.class, LAN_INTERFACE_STYLE), //
                  new ImmutablePair(AggregateInterfaceId.class, LAN_INTERFACE_STYLE), //

                  new ImmutablePair(TopologyAnnotation.class, ANNOTATION_STYLE),
                  new ImmutablePair(AnnotationHandle.class, ANNOTATION_HANDLE_STYLE),

                  new ImmutablePair(String.class, STRING_VERTEX_STYLE), //

                  new ImmutablePair(ExpandedTopologyGroup.class, new GroupStyle()), //
                  new ImmutablePair(CollapsedTopologyGroup.class, new GroupStyle()), //
                  new ImmutablePair(BridgeId.class, STP_BRIDGE_ENDPOINT_STYLE), } //
          ),
          DEFAULT_VERTEX_STYLE);

  @SuppressWarnings("unchecked")
  private static final VertexStyleSet<Object> LAN_VERTEX_STYLE_SET = new VertexStyleSet(ChainedTransformer.getInstance(
          ObjectToClassTransformer.getInstance(), //
          LAN_VERTEX_STYLE_TRANSFORMER));

  /**
   * Never instantiated; the class is used only through its static getters.
   */
  private TopologyStyles() {

  }

  /**
   * Every edge getter in this class returns this same EDGE_STYLE_SET instance, while the vertex
   * getters each return the set for their own view.
   */
  public static EdgeStyleSet<Object> getSystemEdgeStyleSet() {
    return EDGE_STYLE_SET;
  }

  /**
   * Backed by the QoS table, so devices and interfaces get QOS styles.
   */
  public static VertexStyleSet<Object> getSystemVertexStyleSet() {
    return VERTEX_STYLE_SET;
  }

  public static VertexStyleSet<Object> getIpSlaVertexStyleSet() {
    return IPSLA_VERTEX_STYLE_SET;
  }

  public static EdgeStyleSet<Object> getNetflowDeviceEdgeStyleSet() {
    return EDGE_STYLE_SET;
  }

  public static VertexStyleSet<Object> getNetflowDeviceVertexStyleSet() {
    return NETFLOW_VERTEX_STYLE_SET;
  }

  public static EdgeStyleSet<Object> getRoutingDeviceEdgeStyleSet() {
    return EDGE_STYLE_SET;
  }

  public static VertexStyleSet<Object> getRoutingDeviceVertexStyleSet() {
    return ROUTING_VERTEX_STYLE_SET;
  }

  public static EdgeStyleSet<Object> getRoutingSystemEdgeStyleSet() {
    return EDGE_STYLE_SET;
  }

  public static VertexStyleSet<Object> getRoutingSystemVertexStyleSet() {
    return ROUTING_SYSTEM_VERTEX_STYLE_SET;
  }

  public static VertexStyleSet<Object> getNextHopSystemVertexStyleSet() {
    return NEXT_HOP_SYSTEM_VERTEX_STYLE_SET;
  }

  public static EdgeStyleSet<Object> getNextHopSystemEdgeStyleSet() {
    return EDGE_STYLE_SET;
  }

  public static VertexStyleSet<Object> getLanSystemVertexStyleSet() {
    return LAN_VERTEX_STYLE_SET;
  }

  /**
   * Routing neighbour links get a 10-unit combo stroke; the link passed in does not affect the
   * result.
   */
  private static Stroke getRoutingNeighborLink(final RoutingNeighborLink link) {
    return getComboNeighborLinkStroke(10);
  }

  /**
   * Wraps a single arrow polygon from makeArrowShape(3, 10, 3) in a ShapeStroke with the given
   * width.
   */
  private static Stroke getComboNeighborLinkStroke(float width) {
    return new ShapeStroke(new Shape[] { makeArrowShape(3, 10, 3) }, width);
  }

  /**
   * Builds a chevron from six points. With width 3, height 10 and notch 3 the points are (0,0),
   * (3,0), (6,5), (3,10), (0,10) and (3,5). That gives a 3-unit band whose right side points out
   * by 3 and whose left side is cut in by 3.
   */
  private static Shape makeArrowShape(int width, int height, int notchDepth) {
    Polygon polygon = new Polygon();
    polygon.addPoint(0, 0);
    polygon.addPoint(width, 0);
    // height / 2 is integer division, so an odd height such as 11 puts the tip at y 5, not 5.5.
    polygon.addPoint(width + notchDepth, height / 2);
    polygon.addPoint(width, height);
    polygon.addPoint(0, height);
    polygon.addPoint(notchDepth, height / 2);
    return polygon;
  }

  /**
   * Places a JUNG wedge arrow at endingPoint, turned to point along the line from startingPoint.
   * The wedge is built with its tip at the origin and its body along negative x. Translating to
   * the end point and rotating by the line's angle therefore puts the tip on the end point with
   * the body trailing back toward the start.
   */
  public static Shape getWedgeArrow(Point2D startingPoint, Point2D endingPoint, float base, float height) {
    // Get the positions
    final float xs = (float) startingPoint.getX();
    final float ys = (float) startingPoint.getY();
    final float xf = (float) endingPoint.getX();
    final float yf = (float) endingPoint.getY();

    // Compute component distances
    final float dx = xf - xs;
    final float dy = yf - ys;

    // Angle of line
    final float thetaRadians = (float) Math.atan2(dy, dx);

    // Put the arrow at the appropriate point and rotate it.
    AffineTransform xform = AffineTransform.getTranslateInstance(xf, yf);
    // Because rotate is concatenated after the translation, shape points are rotated about the
    // origin first and then moved to the end point. atan2 from (0,0) to (10,10) is pi/4, or 45
    // degrees, and equal points give atan2(0, 0) = 0, pointing along positive x.
    xform.rotate(thetaRadians);

    // Create the arrow shape in the appropriate position/direction
    final Shape rawAnnArrowShape = xform.createTransformedShape(ArrowFactory.getWedgeArrow(base, height));
    return rawAnnArrowShape;
  }

  /**
   * Uses the same convention as the wedge: tip at the origin, barbs at (-height, base/2) and
   * (-height, -base/2), and the notch at (-(height - notchHeight), 0). Base 8, height 10 and notch
   * 1 give barbs at (-10, 4) and (-10, -4) and the notch at (-9, 0).
   */
  public static GeneralPath getNotchedArrow(float base, float height, float notchHeight) {
    GeneralPath arrow = new GeneralPath();
    arrow.moveTo(0, 0);
    arrow.lineTo(-height, base / 2);
    arrow.lineTo(-(height - notchHeight), 0);
    arrow.lineTo(-height, -base / 2);
    arrow.lineTo(0, 0);
    return arrow;
  }

  /**
   * Builds an annotation arrow as a path relative to the start point, which sits at the origin.
   * The path begins as a zero-size wedge and gets a line to finish minus start. A head wedge goes
   * at the finish end and, for tail arrows, a second wedge goes at the start.
   */
  private static Shape makeAnnotationArrowShape(TopologyAnnotation ann) {
    Polygon p = new Polygon();
    // A wedge with base and height 0 collapses onto (0,0). It adds no visible area and only gives
    // the path a current point at the origin.
    GeneralPath pth = ArrowFactory.getWedgeArrow(0f, 0f);

    // With neither point set, the zero-size path is returned as it is.
    if (ann.getFinish() != null || ann.getStart() != null) {
      Point2D spt = new Point2D.Float();
      Point2D fpt = new Point2D.Float();
      AffineTransform xform = AffineTransform.getTranslateInstance(0., 0.);
      // The identity translation only copies the start and finish points into spt and fpt.
      xform.transform(ann.getStart(), spt);
      xform.transform(ann.getFinish(), fpt);

      Point2D start = new Point2D.Float((float) pth.getCurrentPoint().getX(), (float) pth.getCurrentPoint().getY());
      pth.moveTo(pth.getCurrentPoint().getX(), pth.getCurrentPoint().getY());

      // Offsets are truncated to whole units. Start (10.7, 5) and finish (50.2, 25) give int(50.2
      // - 10) = 40 and int(25 - 5) = 20, so the line runs from (0,0) to (40,20).
      pth.lineTo(((int) ((fpt.getX()) - (int) (spt.getX()))), ((int) ((fpt.getY()) - (int) (spt.getY()))));
      pth.moveTo(((int) ((fpt.getX()) - (int) (spt.getX()))), ((int) ((fpt.getY()) - (int) (spt.getY()))));
      // term records where the line ended, which is the finish end in this relative frame.
      Point2D term = new Point2D.Float((float) pth.getCurrentPoint().getX(), (float) pth.getCurrentPoint().getY());

      // Tail arrows get a second wedge at the start, made by passing the points in reverse so it
      // points away from the finish. The moveTo puts the current point on that wedge's tip, so
      // appending with connect set to true adds only a zero-length joining segment.
      if (ann.isTailArrow()) {
        pth.moveTo(start.getX(), start.getY());
        pth.append(getWedgeArrow(term, start, ann.getThickness(), ann.getThickness()), true);

      }
      // The current point goes back to the finish end before the head wedge is appended, so its
      // joining segment also has zero length.
      pth.moveTo(((int) ((fpt.getX()) - (int) (spt.getX()))), ((int) ((fpt.getY()) - (int) (spt.getY()))));
      // The head wedge points from start to term and is as wide and as long as the annotation's
      // thickness, so a 3-unit annotation gets a 3 by 3 head.
      pth.append(getWedgeArrow(start, term, ann.getThickness(), ann.getThickness()), true);

    }
    // The returned path holds the line and its wedges, with coordinates relative to the
    // annotation's start point.
    return pth;
  }

}
