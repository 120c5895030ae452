/*
 * Renders a JUNG graph layout into Visio diagrams through a VisioRenderContext. render creates,
 * fills and saves one diagram for the main topology when the options ask for it, then one more per
 * selected group, each saved under a name derived from the export path. renderFullTopology sorts
 * vertices and edges into the order of a static class-to-layer map, draws each through the four
 * replaceable vertex, edge and label renderers, and finally shifts every shape's pin point around
 * a computed centre. renderGroup installs a narrower vertex include predicate on the shared
 * context for one pass and restores it afterwards. Drawing goes to the context's current page, so
 * each diagram needs createVisioDiagram and setToMainPage before drawing and saveVisioDiagram
 * after it.
 */
package com.melritix.lanet.client.core.topology.visio;

import com.aspose.diagram.Page;
import com.aspose.diagram.Shape;
import com.aspose.diagram.XForm;
import com.melritix.lanet.client.core.topology.graph.link.AggregatePortMemberLink;
import com.melritix.lanet.client.core.topology.graph.link.GnoSubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.HiddenEdge;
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
import com.melritix.lanet.client.core.topology.graph.node.RoutingTerminalPoint;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentImpl;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowSegmentFlowEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.MediatraceFlowSegmentImpl;
import com.melritix.lanet.client.core.topology.netflow.model.PathAnalysisFlowSegment;
import com.melritix.lanet.client.core.topology.routing.RoutingNeighborIpEndPoint;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.ExpandedTopologyGroup;
import com.melritix.lanet.client.ui.topology.annotation.AnnotationHandle;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.topology.VisioExportOptions;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.domain.lan.BridgeId;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.graph.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections15.Predicate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VisioRendererImpl<V, E> implements VisioRenderer<V, E> {

	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * The four delegates get defaults in the constructor and can be swapped through the setters;
	 * the render methods hand each vertex, edge and label to one of them.
	 */
	protected VisioRenderer.VertexRenderer<V, E> vertexRenderer; 	
	protected VisioRenderer.VertexLabelRenderer<V, E> vertexLabelRenderer;	
	protected VisioRenderer.EdgeRenderer<V, E> edgeRenderer;	
	protected VisioRenderer.EdgeLabelRenderer<V, E> edgeLabelRenderer;
	
	public VisioRendererImpl() {
		vertexRenderer = new VisioVertexRenderer<V, E>();
		vertexLabelRenderer = new VisioVertexLabelRenderer<V, E>();
		edgeRenderer = new VisioEdgeRenderer<V, E>();
		edgeLabelRenderer = new VisioEdgeLabelRenderer<V, E>();
	}

	@Override
	public void render(VisioRenderContext<V,E> renderContext, GroupService groupService, VisioExportOptions exportOptions, Layout<V,E> layout) throws Exception {
		if ( exportOptions.isExportMainTopology() ){
			renderContext.createVisioDiagram(exportOptions);
			renderContext.setToMainPage();
			renderContext.getCurrentPage().setName("Main");
			renderFullTopology(renderContext, layout);
			renderContext.saveVisioDiagram(exportOptions.getExportFilePath());
		}
		
		Collection<GroupIdentifier> exportGroups = exportOptions.getExportGroups();
		if ( exportGroups != null && !exportGroups.isEmpty() ){
			// Iteration follows the service's group list, not exportGroups, so files are written
			// in that list's order and ids with no matching group produce no file.
			for ( Group2 group : groupService.getGroupList() ){
				if ( !exportGroups.contains(group.getId()) ){
					continue;
				}
				renderContext.createVisioDiagram(exportOptions);
				renderContext.setToMainPage();
				renderContext.getCurrentPage().setName(group.getName());
				renderGroup(renderContext, group, layout);
				// This throws if the export path does not end in .vdx, after the main file and
				// earlier groups may already have been saved.
				String groupFilename = generateVisioFilename(exportOptions.getExportFilePath(), group.getName());
				renderContext.saveVisioDiagram(groupFilename);
			}
		}
	}
	
	/**
	 * The pattern must match the whole path, with a greedy prefix and a case-sensitive extension:
	 * "net.vdx" with group "Core" gives "net_Core.vdx", "a.vdx.vdx" gives "a.vdx_Core.vdx", and
	 * "net.VDX" throws; a null group name returns the path unchanged.
	 */
	private String generateVisioFilename(String basename, String groupName){
		if ( groupName == null ){
			return basename;
		}
		Matcher matcher = Pattern.compile("^(.*)\\.vdx").matcher(basename);
		if ( !matcher.matches() ){
			LOGGER.error("Could not find file extension in given Visio filename");
			throw new IllegalArgumentException("Could not find file extension in given Visio filename");
		}
		return matcher.group(1)+"_"+groupName+".vdx";
	}
	
	/**
	 * Tells the drawing loop whether a layer-map class holds vertices or edges, which picks the
	 * cast and the renderer pair.
	 */
	private static enum TopologyObjectType {
		VERTEX,
		EDGE
	}
	
	/**
	 * Insertion order is drawing order. Lookups use the exact runtime class from getClass(), so a
	 * subclass of a listed class is not matched and is drawn with the unregistered objects at the
	 * end.
	 */
	private static final Map<Class<?>, TopologyObjectType> topologyClassLayerMap;
	
	static {
		Map<Class<?>, TopologyObjectType> layerMap = new LinkedHashMap<Class<?>, TopologyObjectType>();
		
		// uppermost object goes first
		layerMap.put(HiddenEdge.class, TopologyObjectType.EDGE);
		layerMap.put(TopologyAnnotation.class, TopologyObjectType.VERTEX);
		layerMap.put(ExpandedTopologyGroup.class, TopologyObjectType.VERTEX);
		layerMap.put(DeviceSerial.class, TopologyObjectType.VERTEX);
		layerMap.put(AnnotationHandle.class, TopologyObjectType.VERTEX);
		layerMap.put(InterfaceId.class, TopologyObjectType.VERTEX);
		layerMap.put(AggregateInterfaceId.class, TopologyObjectType.VERTEX);
		layerMap.put(BridgeId.class, TopologyObjectType.VERTEX);
		layerMap.put(CollapsedTopologyGroup.class, TopologyObjectType.VERTEX);
		layerMap.put(InterfaceEndpointGroup.class, TopologyObjectType.VERTEX);
		layerMap.put(DeviceEndPointGroup.class, TopologyObjectType.VERTEX);
		layerMap.put(Ipv4Subnet.class, TopologyObjectType.VERTEX);
		layerMap.put(RoutingTerminalPoint.class, TopologyObjectType.VERTEX);
		layerMap.put(MissingNextHopNode.class, TopologyObjectType.VERTEX);
		layerMap.put(RoutingNeighborIpEndPoint.class, TopologyObjectType.VERTEX);
		layerMap.put(IpSlaTerminalNode.class, TopologyObjectType.VERTEX);
		layerMap.put(GenericNetworkObjectId.class, TopologyObjectType.VERTEX);
		layerMap.put(IpFlowSegmentFlowEndPoint.class, TopologyObjectType.VERTEX);

		layerMap.put(VlanMemberEdge.class, TopologyObjectType.EDGE);
		layerMap.put(TunnelEdge.class, TopologyObjectType.EDGE);
		layerMap.put(InterGroupTrunkLink.class, TopologyObjectType.EDGE);
		layerMap.put(InterDeviceTrunkLink.class, TopologyObjectType.EDGE);
		layerMap.put(AggregatePortMemberLink.class, TopologyObjectType.EDGE);
		layerMap.put(UserDefinedEdge.class, TopologyObjectType.EDGE);
		layerMap.put(SubnetEdge.class, TopologyObjectType.EDGE);
		layerMap.put(InterfaceSubnetEdge.class, TopologyObjectType.EDGE);
		layerMap.put(GnoSubnetEdge.class, TopologyObjectType.EDGE);
		layerMap.put(VlanHighlightLink.class, TopologyObjectType.EDGE);
		layerMap.put(VlanInterfaceHighlightLink.class, TopologyObjectType.EDGE);
		layerMap.put(StpLink.class, TopologyObjectType.EDGE);
		layerMap.put(FlowSegmentImpl.class, TopologyObjectType.EDGE);
		layerMap.put(MediatraceFlowSegmentImpl.class, TopologyObjectType.EDGE);
		layerMap.put(PathAnalysisFlowSegment.class, TopologyObjectType.EDGE);
		layerMap.put(IpslaSegment.class, TopologyObjectType.EDGE);

		layerMap.put(RoutingLink.class, TopologyObjectType.EDGE);
		layerMap.put(NextHopLink.class, TopologyObjectType.EDGE);
		layerMap.put(RoutingNeighborLink.class, TopologyObjectType.EDGE);

		// Wrapped read-only so the drawing order cannot change after class initialisation.
		topologyClassLayerMap = Collections.unmodifiableMap(layerMap);
	}

	/**
	 * With no graph the method returns before drawing or centring anything.
	 */
	private void renderFullTopology(VisioRenderContext<V,E> renderContext, Layout<V, E> layout) {
		final Graph<V,E> graph = layout.getGraph();
		if ( graph == null ){
			return;
		}
		
		// used for topology objects that don't exist in the layer map
		List<V> otherVertices = new ArrayList<V>();
		List<E> otherEdges = new ArrayList<E>();
		// used for topology objects that exist in the layer map
		Map<Class<?>, List<Object>> topologyObjectsMap = new LinkedHashMap<Class<?>, List<Object>>();	
		
		// first layer doesn't need to be repeated for every layer, so we don't add it to our map.
		// it will be rendered within the iteration that follows
		Class<?> firstLayerClass = null;
		// The first map entry is drawn immediately while the objects are being sorted, so it needs
		// no list; with the current map that entry is HiddenEdge, an edge, so the edge-first
		// branch below runs.
		TopologyObjectType firstLayerType = null;
		
		// initialize Map with Lists for every other class type
		boolean firstLayer = true;
		for( Map.Entry<Class<?>, TopologyObjectType> entry : topologyClassLayerMap.entrySet() ){
			if( firstLayer ){
				firstLayerClass = entry.getKey();
				firstLayerType = entry.getValue();
				firstLayer = false;
				
				continue;
			}
			
			// Only the remaining classes get a list, all created up front in map order, so a class
			// with no objects is an empty list and is skipped at draw time.
			topologyObjectsMap.put(entry.getKey(), new ArrayList<Object>());
		}
		
		Collection<V> vertices = graph.getVertices();
		Collection<E> edges = graph.getEdges();
		
		// The side that holds the first-layer class is scanned first, so its objects are drawn
		// before anything else has been queued; the other side is only sorted into lists.
		if( firstLayerType == TopologyObjectType.VERTEX ){
			// put all vertices & edges in their appropriate lists
			for(V v : vertices) {
				Class<?> vClass = v.getClass();
				if (vClass == firstLayerClass) {
					renderVertex(renderContext, layout, v);
					renderVertexLabel(renderContext, layout, v);
					
					continue;
				}
				
				// An unregistered class gives null here and the object goes to the catch-all list
				// drawn after every registered layer.
				List<Object> vertexList = topologyObjectsMap.get(vClass);
				if ( vertexList != null ){
					vertexList.add(v);
				} else {
					otherVertices.add(v);
				}
			}
			for(E e : edges) {
				Class<?> eClass = e.getClass();
				List<Object> edgeList = topologyObjectsMap.get(eClass);
				
				if ( edgeList != null ){
					edgeList.add(e);
				} else {
					// there was no registered class for this item, we will render it last
					otherEdges.add(e);
				}
			}
		}else{
			// put all edges & vertices in their appropriate lists
			for (E e : edges) {			
				Class<?> eClass = e.getClass();
				if (eClass == firstLayerClass) {
					renderEdge(renderContext, layout, e);
					renderEdgeLabel(renderContext, layout, e);
					
					continue;
				}
				
				List<Object> edgeList = topologyObjectsMap.get(eClass);
				if (edgeList != null) {
					edgeList.add(e);
				} else {
					// there was no registered class for this item, we will render it last
					otherEdges.add(e);
				}
			}
			
			for (V v : vertices) {
				Class<?> vClass = v.getClass();
				List<Object> vertexList = topologyObjectsMap.get(vClass);
				if (vertexList != null) {
					vertexList.add(v);
				} else {
					// there was no registered class for this item, we will render it last
					otherVertices.add(v);
				}
			}
		}
		
		// now that the lists have been populated, it's time to render everything in the appropriate order
		Set<Map.Entry<Class<?>, List<Object>>> entrySet = topologyObjectsMap.entrySet();
		// Lists are walked in map order; streamMode comes from the layer map, not the object, so
		// every object in a list is drawn as that list's type.
		for(Map.Entry<Class<?>, List<Object>> entry : entrySet ){
			Class<?> key = entry.getKey();
			TopologyObjectType streamMode = topologyClassLayerMap.get(key);

			for( Object thing : entry.getValue() ){
				if( streamMode == TopologyObjectType.VERTEX ){			
					renderVertex(renderContext, layout, (V)thing);
					renderVertexLabel(renderContext, layout, (V)thing);	
				}
				else{
					renderEdge(renderContext, layout, (E)thing);
					renderEdgeLabel(renderContext, layout, (E)thing);	
				}
			}
		}

		Set<Class<?>> otherEdgeClasses = new HashSet<Class<?>>();
		// Unregistered edges are drawn after all registered layers and before unregistered
		// vertices, which come last.
		for(E e : otherEdges) {
			renderEdge(renderContext, layout, e);
			renderEdgeLabel(renderContext, layout, e);
			otherEdgeClasses.add(e.getClass());
		}

		Set<Class<?>> otherVertexClasses = new HashSet<Class<?>>();
		for (V v : otherVertices) {
			renderVertex(renderContext, layout, v);
			renderVertexLabel(renderContext, layout, v);
			otherVertexClasses.add(v.getClass());
		}

		// Centring runs only after every shape exists, because it computes its bounds from all
		// shapes on the page.
		centerDiagram(renderContext);
	}

	/**
	 * The bounds start at 0 instead of at the first shape, so the box always includes the origin:
	 * pin x values 2 and 6 give left 0, right 6 and centre 3, moving the pins to -1 and 3. An
	 * empty page leaves the centre at 0 and moves nothing.
	 */
	private void centerDiagram(VisioRenderContext<V,E> renderContext){
		Page page = renderContext.getCurrentPage();

		// first find topmost, bottommost, leftmost and rightmost pin points
		double left = 0;
		double right = 0;

		double top = 0;
		double bottom = 0;

		// Only pin points are used, so shape widths and heights do not widen the box.
		for (Shape shape : page.getShapes()){
			XForm xform = shape.getXForm();

			double x = xform.getPinX().getValue();
			double y = xform.getPinY().getValue();

			if (x < left){
				left = x;
			}
			if (x > right){
				right = x;
			}
			if (y < bottom ){
				bottom = y;
			}
			if (y > top ){
				top = y;
			}
		}

		// now centre the shapes
		double centerX = (right + left) / 2;
		double centerY = (top + bottom) / 2;

		// Every pin moves by the same offset, so the shapes keep their positions relative to one
		// another.
		for (Shape shape : page.getShapes()) {
			XForm xform = shape.getXForm();

			double x = xform.getPinX().getValue();
			double y = xform.getPinY().getValue();
			
			
			x -= centerX;
			y -= centerY;
			
			
			xform.getPinX().setValue(x);
			xform.getPinY().setValue(y);
		}
	}
	
	/**
	 * Chooses the vertices for one group and draws through renderFullTopology, so the group
	 * diagram keeps the same layer order and centring as the main one.
	 */
	private void renderGroup(final VisioRenderContext<V,E> renderContext, final Group2 group, final Layout<V,E> layout){
		final Graph<V,E> graph = layout.getGraph();
		
		Collection<V> includedDevicesInterfaces = new HashSet<V>();
		final Collection<V> includedVertices = new HashSet<V>();
		
		// find the vertices that should be rendered
		for( V v : graph.getVertices() ){
			// Seeds are devices in the group and interfaces whose owning device is in the group.
			if( v instanceof DeviceSerial && group.hasMember((DeviceSerial)v) 
				|| v instanceof InterfaceId && group.hasMember(((InterfaceId)v).getDeviceSerial()) ){
				includedDevicesInterfaces.add(v);
			}
		}
		
		// For each seed, both endpoints of every incident edge are kept; if an endpoint is a
		// subnet, the subnet's neighbours of type GenericNetworkObjectId are kept too, reaching
		// one step past the subnet. When both endpoints qualify, the first one wins in each check.
		for( V v : includedDevicesInterfaces ){
			for( E e : graph.getIncidentEdges(v) ){
				Pair<V> endpoints = graph.getEndpoints(e);
				V ep0 = endpoints.getFirst();
				V ep1 = endpoints.getSecond();
				V ipsVertex = null;
				
				// we need to render edges connected to our vertices and the vertices on either endpoint
				includedVertices.add(ep0);
				includedVertices.add(ep1);
				
				// we need to render the next edges in the chain
				if ( ep0 instanceof Ipv4Subnet ){
					ipsVertex = ep0;
				}else if ( ep1 instanceof Ipv4Subnet ){
					ipsVertex = ep1;
				}
				if ( ipsVertex != null ){
					for( E e2 : graph.getIncidentEdges(ipsVertex) ){
						Pair<V> ipsIncidentEdgeEndpoints = graph.getEndpoints(e2);
						V ipsIep0 = ipsIncidentEdgeEndpoints.getFirst();
						V ipsIep1 = ipsIncidentEdgeEndpoints.getSecond();
						
						if ( ipsIep0 instanceof GenericNetworkObjectId ){
							includedVertices.add(ipsIep0);
						}else if ( ipsIep1 instanceof GenericNetworkObjectId ){
							includedVertices.add(ipsIep1);
						}
					}
				}
			}
		}
		
		// temporarily change the vertexIncludePredicate
		final Predicate<Context<Graph<V,E>,V>> currentPredicate = renderContext.getVertexIncludePredicate();
		renderContext.setVertexIncludePredicate(new Predicate<Context<Graph<V,E>,V>>(){
			@Override
			public boolean evaluate(Context<Graph<V,E>,V> context) {
				if ( !currentPredicate.evaluate(context) ){
					return false;
				}
				return includedVertices.contains(context.element);
			}
		});
		// The finally block restores the original predicate even when rendering throws, so later
		// group exports and other users of the context are unaffected.
		try {
			renderFullTopology(renderContext, layout);
		} finally {
			// restore original vertexIncludePredicate
			renderContext.setVertexIncludePredicate(currentPredicate);
		}
	}
	
	@Override
	public void renderVertex(VisioRenderContext<V,E> rc, Layout<V, E> layout, V v) {
		vertexRenderer.paintVertex(rc, layout, v);
	}
	
	@Override
    public void renderVertexLabel(VisioRenderContext<V,E> rc, Layout<V, E> layout, V v) {
		vertexLabelRenderer.labelVertex(rc, layout, v,                 
				rc.getVertexLabelTransformer().transform(v), 
				rc.getVertexLabelFormatTransformer().transform(v));
    }
	
	@Override
	public void renderEdge(VisioRenderContext<V,E> rc, Layout<V, E> layout, E e) {
		edgeRenderer.paintEdge(rc, layout, e);
	}
	
	@Override
	public void renderEdgeLabel(VisioRenderContext<V,E> rc, Layout<V, E> layout, E e) {
		edgeLabelRenderer.labelEdge(rc, layout, e, 
				rc.getEdgeLabelTransformer().transform(e), rc.getEdgeLabelFormatTransformer().transform(e));
	}

	/**
	 * A renderer set here is used by every later render call on this instance, including calls
	 * already queued inside a running render.
	 */
	@Override
	public void setVertexRenderer(VisioRenderer.VertexRenderer<V, E> r) {
		this.vertexRenderer = r;
	}
	
	@Override
	public void setEdgeRenderer(VisioRenderer.EdgeRenderer<V, E> r) {
		this.edgeRenderer = r;
	}
	
	@Override
	public VisioRenderer.EdgeLabelRenderer<V, E> getEdgeLabelRenderer() {
		return edgeLabelRenderer;
	}
	
	@Override
	public void setEdgeLabelRenderer(VisioRenderer.EdgeLabelRenderer<V, E> edgeLabelRenderer) {
		this.edgeLabelRenderer = edgeLabelRenderer;
	}
	
	@Override
	public VisioRenderer.VertexLabelRenderer<V, E> getVertexLabelRenderer() {
		return vertexLabelRenderer;
	}
	
	@Override
	public void setVertexLabelRenderer(VisioRenderer.VertexLabelRenderer<V, E> vertexLabelRenderer) {
		this.vertexLabelRenderer = vertexLabelRenderer;
	}
	
	@Override
	public VisioRenderer.EdgeRenderer<V, E> getEdgeRenderer() {
		return edgeRenderer;
	}
	
	@Override
	public VisioRenderer.VertexRenderer<V, E> getVertexRenderer() {
		return vertexRenderer;
	}
}
