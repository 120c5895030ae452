/*
 * Holds the view position that a pan command produced as an immutable command result; the point
 * passes ValidationUtils.checkNull before it is kept.
 */
package com.melritix.lanet.client.core.topology.groups.animation.controller.command.result;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.awt.geom.Point2D;

public class PanCommandResult implements CommandResult {
  private final Point2D position;

  public PanCommandResult(Point2D position) {
    ValidationUtils.checkNull(position);
    this.position = position;
  }

  public Point2D getPosition() {
    return position;
  }
}
