/*
 * Base animation request that bundles the requester, the AnimationCommands type, the target object
 * and the topology the request acts on. The constructor passes all four values through
 * ValidationUtils.checkNull before it sets any field. The fields are final, so a built request
 * always refers to the same four objects. Subclasses only pass their arguments through.
 */
package com.melritix.lanet.client.core.topology.groups.animation.controller.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.animation.controller.command.AnimationCommands;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.commons.util.pubsub.CommandRequest;

public class AnimationRequest implements CommandRequest {
  private final Object source;
  private final AnimationCommands type;
  private final Object target;
  private final NetworkTopology topology;

  public AnimationRequest(Object source, AnimationCommands type, Object target, NetworkTopology topology) {
    ValidationUtils.checkNull(source);
    ValidationUtils.checkNull(type);
    ValidationUtils.checkNull(target);
    ValidationUtils.checkNull(topology);
    this.source = source;
    this.type = type;
    this.target = target;
    this.topology = topology;
  }

  @Override
  public Object getSource() {
    return source;
  }

  public AnimationCommands getType() {
    return type;
  }

  public Object getTarget() {
    return target;
  }

  public NetworkTopology getTopology() {
    return topology;
  }
}
