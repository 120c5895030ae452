/*
 * Swing action that, when fired, asks the network topology to add resize handles to one annotation
 * at the position the annotation layout currently holds for it. All three collaborators are fixed
 * at construction and rejected if null. The position is read at click time, so the handles appear
 * wherever the annotation has been moved.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.jung.layout.VertexLayout;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ResizeArrowAnnotationButtonAction extends AbstractAction {
    private TopologyAnnotation topologyAnnotation;
    private VertexLayout<Object, Object, TopologyAnnotation> topologyAnnotationLayout;
    private NetworkTopology topology;

    public ResizeArrowAnnotationButtonAction(TopologyAnnotation topologyAnnotation, VertexLayout<Object, Object, TopologyAnnotation> topologyAnnotationLayout,
                                             NetworkTopology topology) {
        ValidationUtils.checkNull(topologyAnnotation);
        ValidationUtils.checkNull(topologyAnnotationLayout);
        ValidationUtils.checkNull(topology);

        this.topologyAnnotation = topologyAnnotation;
        this.topologyAnnotationLayout = topologyAnnotationLayout;
        this.topology = topology;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // add the resize handles at the annotation's position
        double xLoc = topologyAnnotationLayout.getPosition(topologyAnnotation).getX();
        double yLoc = topologyAnnotationLayout.getPosition(topologyAnnotation).getY();
        topology.addAnnotationResizeHandles(topologyAnnotation, xLoc, yLoc);
    }
}
