/*
 * Marks an animation request as a start request; it adds no state and hands all four arguments,
 * checks included, to AnimationRequest.
 */
package com.melritix.lanet.client.core.topology.groups.animation.controller.request;

import com.melritix.lanet.client.core.topology.groups.animation.controller.command.AnimationCommands;
import com.melritix.lanet.client.ui.topology.NetworkTopology;

public class StartAnimationRequest extends AnimationRequest {
  public StartAnimationRequest(Object source, AnimationCommands type, Object target, NetworkTopology topology) {
    super(source, type, target, topology);
  }
}
