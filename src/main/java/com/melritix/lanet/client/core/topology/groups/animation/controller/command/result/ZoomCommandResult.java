/*
 * Carries the scale that a zoom command produced as an immutable command result; any double value
 * is accepted.
 */
package com.melritix.lanet.client.core.topology.groups.animation.controller.command.result;

import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

public class ZoomCommandResult implements CommandResult {
  private final double scale;

  public ZoomCommandResult(double scale) {
    this.scale = scale;
  }

  public double getScale() {
    return scale;
  }
}
