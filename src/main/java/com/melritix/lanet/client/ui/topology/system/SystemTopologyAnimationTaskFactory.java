/*
 * Builds animation tasks for one master topology. The constructor rejects a null topology, and
 * each call wraps the given vertex-to-destination map in a new MoveVerticesAnimationTask bound to
 * that topology.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.topology.AbstractTopology;

import java.awt.geom.Point2D;
import java.util.Map;

public class SystemTopologyAnimationTaskFactory {
  private final AbstractTopology masterTopology;

  public SystemTopologyAnimationTaskFactory(AbstractTopology masterTopology) {
    ValidationUtils.checkNull(masterTopology);
    this.masterTopology = masterTopology;
  }

  public MoveVerticesAnimationTask getMoveVerticesAnimationTask(Map<Object, Point2D> verticesToDestinationMap) {
    return new MoveVerticesAnimationTask(masterTopology, verticesToDestinationMap);
  }
}
