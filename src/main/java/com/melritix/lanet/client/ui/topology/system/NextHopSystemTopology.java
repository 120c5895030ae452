/*
 * Shows the next-hop routing graph on a JUNG visualization, drawing directed next-hop links
 * between vertices, plus starting-point and missing next-hop nodes. The constructor installs
 * next-hop styles on both the on-screen render context and the Visio export context, and gives
 * each the same filter so that hidden edges stay out of both. The add and remove methods reject
 * null and then delegate to the graph operations of the NetworkTopology base. clearTopology strips
 * only the next-hop elements and leaves everything else in the graph in place.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.jung.style.EdgeStyleSet;
import com.melritix.commons.jung.style.VertexStyleSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.HiddenEdge;
import com.melritix.lanet.client.core.topology.graph.link.NextHopLink;
import com.melritix.lanet.client.core.topology.graph.node.MissingNextHopNode;
import com.melritix.lanet.client.core.topology.graph.node.NextHopStartingPoint;
import com.melritix.lanet.client.core.topology.visio.VisioEdgeStyleSet;
import com.melritix.lanet.client.core.topology.visio.VisioRenderContext;
import com.melritix.lanet.client.core.topology.visio.VisioVertexStyleSet;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.style.TopologyStyles;
import com.melritix.lanet.client.ui.topology.style.visio.VisioTopologyStyles;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections15.Predicate;

public class NextHopSystemTopology extends NetworkTopology
{
   private List<MissingNextHopNode> missingNodes;

   /**
    * Constructor for the next hop routing topology. 
    * 
    * @param layout
    */
   @SuppressWarnings("unchecked")
   public NextHopSystemTopology(Layout<Object, Object> layout)
   {
      super(layout, TechnologyType.NEXT_HOP_ROUTING);

      missingNodes = new ArrayList<>();

      VisualizationViewer<Object, Object> view = getView();
      RenderContext<Object, Object> renderContext = getRenderContext();

      VertexStyleSet<Object> vertexStyles = TopologyStyles.getNextHopSystemVertexStyleSet();
      EdgeStyleSet<Object> edgeStyles = TopologyStyles.getNextHopSystemEdgeStyleSet();

      vertexStyles.installTransformers(view);
      vertexStyles.installRenderers(view);

      edgeStyles.installTransformers(view);

      // The filter compares exact classes, so only HiddenEdge itself is dropped from screen
      // rendering; an edge of a subclass of HiddenEdge would still be drawn.
      renderContext.setEdgeIncludePredicate(new Predicate<Context<Graph<Object, Object>, Object>>()
      {
         @Override
         public boolean evaluate(Context<Graph<Object, Object>, Object> context)
         {
            return context.element.getClass() != HiddenEdge.class;
         }

      });

      // Visio export gets its own styles and its own copy of the filter, so an exported drawing
      // leaves out the same hidden edges as the screen view.
      VisioRenderContext<Object, Object> visioRenderContext = getVisioRenderContext();

      VisioVertexStyleSet<Object> visioVertexStyles = VisioTopologyStyles.getNextHopSystemVertexStyleSet();
      visioVertexStyles.installTransformers(view, visioRenderContext);

      VisioEdgeStyleSet<Object> visioEdgeStyles = VisioTopologyStyles.getNextHopSystemEdgeStyleSet();
      visioEdgeStyles.installTransformers(view, visioRenderContext);

      visioRenderContext.setEdgeIncludePredicate(new Predicate<Context<Graph<Object, Object>, Object>>()
      {
         @Override
         public boolean evaluate(Context<Graph<Object, Object>, Object> context)
         {
            return context.element.getClass() != HiddenEdge.class;
         }

      });
   }

   /**
    * Add a link of the next hop routing topology.
    * 
    * @param nextHopLink
    */
   public void addNextHopLink(NextHopLink nextHopLink, Object fromVertex, Object toVertex)
   {
      ValidationUtils.checkNull(nextHopLink);
      ValidationUtils.checkNull(fromVertex);
      ValidationUtils.checkNull(toVertex);

      // Direction matters: the edge runs from fromVertex to toVertex, which is the order in which
      // a packet follows the hops.
      addDirectedEdge(nextHopLink, fromVertex, toVertex);
   }

   /**
    * Add a MissingNextHopNode of a topology.
    */
   public void addMissingNextHopNode(MissingNextHopNode node)
   {
      ValidationUtils.checkNull(node, "node is null");
      addVertex(node);
   }

   /**
    * Add a starting point node of a next hop routing topology.
    * 
    * @param node
    *           The starting point node to add.
    */
   public void addStartingPointNode(NextHopStartingPoint node)
   {
      ValidationUtils.checkNull(node, "node is null");
      addVertex(node);
   }

   /**
    * Removes every NextHopLink edge and every MissingNextHopNode and NextHopStartingPoint vertex,
    * leaving vertices and edges of other types untouched, then repaints once at the end rather
    * than after each removal.
    */
   public void clearTopology()
   {
      Graph<Object, Object> graph = getGraph();

      // The edges are copied into a new list before iterating, so removing from the graph does not
      // change the collection being walked; the vertex loop below does the same.
      Iterator<?> itEdges = new ArrayList<>(graph.getEdges()).iterator();
      while (itEdges.hasNext())
      {
         Object e = itEdges.next();
         if (e instanceof NextHopLink)
         {
            removeEdgeInvalidate(e);
         }
      }

      // Next-hop edges are cleared first, so the vertex pass only removes nodes whose next-hop
      // links are already gone.
      Iterator<?> itVertices = new ArrayList<>(graph.getVertices()).iterator();
      while (itVertices.hasNext())
      {
         Object v = itVertices.next();
         if (v instanceof MissingNextHopNode || v instanceof NextHopStartingPoint)
         {
            removeVertexInvalidate(v);
         }
      }

      repaint();
   }

   /**
    * Remove a next hop link.
    * 
    * @param link
    */
   public void removeNextHopLink(NextHopLink link)
   {
      ValidationUtils.checkNull(link, "link is null");
      removeEdge(link);
   }

   /**
    * Remove a starting point node.
    * 
    * @param node
    *           The node to remove.
    */
   public void removeStartingPointNode(NextHopStartingPoint node)
   {
      ValidationUtils.checkNull(node);
      removeVertex(node);
   }

   @SuppressWarnings("unchecked")
   @Override
   public RenderContext<Object, Object> getRenderContext()
   {
      return super.getRenderContext();
   }

   public void removeMissingNode(MissingNextHopNode node)
   {
      ValidationUtils.checkNull(node);
      removeVertex(node);
   }
}
