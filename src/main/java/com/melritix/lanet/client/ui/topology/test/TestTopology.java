/*
 * Test subclass of NetworkTopology that installs the given vertex and edge styles on the view,
 * keeps HiddenEdge edges out of rendering, and remembers the last selected element of each class.
 * getElement reads that memory and falls back to searching the graph. The remaining overrides only
 * call the superclass and are declared public, which is how TestView and TestFrameRate reach them.
 */
package com.melritix.lanet.client.ui.topology.test;

import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.jung.style.EdgeStyleSet;
import com.melritix.commons.jung.style.VertexStyleSet;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.lanet.client.core.topology.graph.link.HiddenEdge;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.style.TopologyStyles;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections15.Predicate;

public class TestTopology extends NetworkTopology
{
   /**
    * Last element selected per exact runtime class, filled by the selection listener; entries are
    * never removed here, so one can outlive its element in the graph.
    */
   private final Map<Class<?>, Object> lastSelectionMap = new HashMap<Class<?>, Object>();

   public TestTopology(Layout<Object, Object> layout)
   {
      // Defaults to the netflow device style sets from TopologyStyles.
      this(layout, TopologyStyles.getNetflowDeviceVertexStyleSet(), TopologyStyles.getNetflowDeviceEdgeStyleSet());
   }

   public TestTopology(Layout<Object, Object> layout, VertexStyleSet<Object> vertexStyles, EdgeStyleSet<Object> edgeStyles)
   {
      super(layout, null);

      VisualizationViewer<Object, Object> view = getView();
      RenderContext<Object, Object> renderContext = getRenderContext();
      // Vertex styles install both transformers and renderers, edge styles only transformers.
      vertexStyles.installTransformers(view);
      vertexStyles.installRenderers(view);
      edgeStyles.installTransformers(view);
      renderContext.setEdgeIncludePredicate(new Predicate<Context<Graph<Object, Object>, Object>>()
      {
         @Override
         public boolean evaluate(Context<Graph<Object, Object>, Object> context)
         {
            // Compares exact classes, so only HiddenEdge itself is excluded; a subclass of it
            // would still be drawn.
            return context.element.getClass() != HiddenEdge.class;
         }
      });
      addSelectionListener(new ItemListener()
      {
         @Override
         public void itemStateChanged(ItemEvent e)
         {
            // Only selections are recorded; deselection leaves the last entry in place.
            if(e.getStateChange() == ItemEvent.SELECTED)
            {
               Object element = e.getItem();
               // Keyed by the element's own class, so a later selection of the same class replaces
               // the earlier one.
               lastSelectionMap.put(element.getClass(), element);
            }
         }
      });
   }

   /**
    * Returns the remembered element for exactly this class if it is still a vertex or edge of the
    * graph. Otherwise it returns the first vertex, then the first edge, whose class is assignable
    * to type in the graph's iteration order, or null if none matches. Because the lookup uses the
    * exact class, asking for a supertype skips the remembered selection and goes straight to the
    * search.
    */
   @SuppressWarnings("unchecked")
   public <T> T getElement(Class<T> type)
   {
      if(type == null)
      {
         throw new IllegalArgumentException("type is null");
      }
      T element = (T)lastSelectionMap.get(type);
      // A remembered element that has since left the graph is ignored rather than returned.
      if(element != null && (containsVertex(element) || containsEdge(element)))
      {
         return element;
      }
      else
      {
         for(Object vertex : getGraph().getVertices())
         {
            if(type.isAssignableFrom(vertex.getClass()))
            {
               return (T)vertex;
            }
         }
         for(Object edge : getGraph().getEdges())
         {
            if(type.isAssignableFrom(edge.getClass()))
            {
               return (T)edge;
            }
         }
      }
      return null;
   }

   /**
    * This and the overrides below add no behavior beyond calling the superclass method.
    */
   @Override
   public void setPopupHandler(PopupHandler<JungMouseContext<Object, Object>> popupHandler)
   {
      super.setPopupHandler(popupHandler);
   }

   @Override
   public Graph<Object, Object> getGraph()
   {
      return super.getGraph();
   }

   @Override
   public boolean containsVertex(Object vertex)
   {
      return super.containsVertex(vertex);
   }

   @Override
   public void addVertex(Object vertex)
   {
      super.addVertex(vertex);
   }

   @Override
   public void addVertex(Object vertex, Point2D location)
   {
      super.addVertex(vertex, location);
   }

   @Override
   public void removeVertex(Object vertex)
   {
      super.removeVertex(vertex);
   }

   @Override
   public void addUndirectedEdge(Object edge, Object fromVertex, Object toVertex)
   {
      super.addUndirectedEdge(edge, fromVertex, toVertex);
   }

   @Override
   public void addDirectedEdge(Object edge, Object fromVertex, Object toVertex)
   {
      super.addDirectedEdge(edge, fromVertex, toVertex);
   }

   @Override
   public void removeEdge(Object edge)
   {
      super.removeEdge(edge);
   }
}
