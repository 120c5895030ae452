/*
 * Sets up the QoS system topology view. The constructor first passes the layout and the QoS
 * technology type to the base topology. It then installs the system vertex and edge styles on the
 * viewer, and a second, parallel set of Visio styles on the Visio render context. Each of the two
 * render contexts gets its own edge filter, so HiddenEdge elements stay in the graph but are drawn
 * in neither rendering.
 */
package com.melritix.lanet.client.ui.qos.system;

import com.melritix.commons.jung.style.EdgeStyleSet;
import com.melritix.commons.jung.style.VertexStyleSet;
import com.melritix.lanet.client.core.topology.graph.link.HiddenEdge;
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

import org.apache.commons.collections15.Predicate;

@SuppressWarnings("unchecked")
public class QosSystemTopology extends NetworkTopology {

    public QosSystemTopology(final Layout<Object, Object> layout) {
        super(layout, TechnologyType.QOS);
        final VisualizationViewer<Object, Object> view = getView();
        final RenderContext<Object, Object> renderContext = getRenderContext();

        // normal styles
        final VertexStyleSet<Object> vertexStyles = TopologyStyles.getSystemVertexStyleSet();
        final EdgeStyleSet<Object> edgeStyles = TopologyStyles.getSystemEdgeStyleSet();

        // Vertices get both transformers and renderers, while edges get only transformers, so edge
        // drawing keeps the viewer's default edge renderer.
        vertexStyles.installTransformers(view);
        vertexStyles.installRenderers(view);
        edgeStyles.installTransformers(view);

        // add predicate to exclude hidden edges
        renderContext.setEdgeIncludePredicate(new Predicate<Context<Graph<Object, Object>, Object>>() {
            @Override
            public boolean evaluate(Context<Graph<Object, Object>, Object> context) {
                // This is an exact class comparison, not instanceof, so an instance of a
                // HiddenEdge subclass would still pass the filter and be drawn.
                return context.element.getClass() != HiddenEdge.class;
            }
        });


        // visio styles
        final VisioRenderContext<Object, Object> visioRenderContext = getVisioRenderContext();
        final VisioVertexStyleSet<Object> visioVertexStyles = VisioTopologyStyles.getSystemVertexStyleSet();
        visioVertexStyles.installTransformers(view, visioRenderContext);

        final VisioEdgeStyleSet<Object> visioEdgeStyles =  VisioTopologyStyles.getSystemEdgeStyleSet();
        visioEdgeStyles.installTransformers(view, visioRenderContext);

        // add predicate to exclude hidden edges
        visioRenderContext.setEdgeIncludePredicate(new Predicate<Context<Graph<Object, Object>, Object>>() {
            @Override
            public boolean evaluate(Context<Graph<Object, Object>, Object> context) {
                return context.element.getClass() != HiddenEdge.class;
            }
        });

    }

}
