/*
 * Marks an animation request as a pan; it adds no state, and the command type argument is whatever
 * the caller supplies.
 */
package com.melritix.lanet.client.core.topology.groups.animation.controller.request;

import com.melritix.lanet.client.core.topology.groups.animation.controller.command.AnimationCommands;
import com.melritix.lanet.client.ui.topology.NetworkTopology;

public class PanRequest extends AnimationRequest {
  public PanRequest(Object source, AnimationCommands type, Object target, NetworkTopology topology) {
    super(source, type, target, topology);
  }
}
