/*
 * Builds the graph view for a layer-2 topology on a layout the caller supplies, passing it to the
 * base topology with the LAYER2 technology type. LAN vertex styles install both transformers and
 * renderers on the viewer, while system edge styles install only transformers. An edge include
 * predicate then keeps every edge except those whose class is exactly HiddenEdge out of the
 * drawing.
 */
package com.melritix.lanet.client.ui.layer2;

import com.melritix.commons.jung.style.EdgeStyleSet;
import com.melritix.commons.jung.style.VertexStyleSet;
import com.melritix.lanet.client.core.topology.graph.link.HiddenEdge;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.style.TopologyStyles;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import org.apache.commons.collections15.Predicate;

public class LanDeviceTopology extends NetworkTopology {

    public LanDeviceTopology(Layout<Object, Object> layout) {
        super(layout, TechnologyType.LAYER2);
        final VisualizationViewer<Object, Object> view = getView();
        final RenderContext<Object, Object> renderContext = getRenderContext();

        VertexStyleSet<Object> vertexStyles = TopologyStyles.getLanSystemVertexStyleSet();
        EdgeStyleSet<Object> edgeStyles = TopologyStyles.getSystemEdgeStyleSet();

        vertexStyles.installTransformers(view);
        vertexStyles.installRenderers(view);

        edgeStyles.installTransformers(view);

        renderContext.setEdgeIncludePredicate(new Predicate<Context<Graph<Object, Object>, Object>>() {
            @Override
            public boolean evaluate(Context<Graph<Object, Object>, Object> context) {
                // The exact class test means a subclass of HiddenEdge still passes and is drawn,
                // unlike an instanceof check.
                return (context.element.getClass() != HiddenEdge.class);
            }
        });
    }
}
