/*
 * Model event that reports a new view position from a pan result. The source is wrapped in a
 * BasicPublishedEvent, and only the result passes checkNull here. getPosition reads the point from
 * the stored result on each call instead of keeping a point of its own.
 */
package com.melritix.lanet.client.core.topology.groups.animation.view.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.animation.controller.command.result.PanCommandResult;
import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

import java.awt.geom.Point2D;

public class SetPositionEvent implements ModelEvent {
  private final BasicPublishedEvent event;
  private final PanCommandResult result;

  public SetPositionEvent(Object source, PanCommandResult result) {
    ValidationUtils.checkNull(result);
    this.event = new BasicPublishedEvent(source);
    this.result = result;
  }

  public Object getSource() {
    return event.getSource();
  }

  public Point2D getPosition() {
    return result.getPosition();
  }
}
