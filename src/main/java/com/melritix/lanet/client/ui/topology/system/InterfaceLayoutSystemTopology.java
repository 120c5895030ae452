/*
 * Topology over the given layout whose viewer receives the transformers and renderers of the
 * system vertex style set.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.jung.style.VertexStyleSet;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.style.TopologyStyles;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.VisualizationViewer;

/**
 * Network topology that renders its vertices with the system vertex styles.
 */
public class InterfaceLayoutSystemTopology extends NetworkTopology {

	public InterfaceLayoutSystemTopology(Layout<Object, Object> layout) {
		super(layout, null);

		// Both the transformers and the renderers are installed from one style set onto the viewer
		// returned by getView.
		VisualizationViewer<Object, Object> view = getView();
		VertexStyleSet<Object> vertexStyles = TopologyStyles.getSystemVertexStyleSet();
		vertexStyles.installTransformers(view);
		vertexStyles.installRenderers(view);
	}

}
