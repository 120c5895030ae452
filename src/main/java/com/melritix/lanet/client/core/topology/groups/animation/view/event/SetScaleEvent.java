/*
 * Model event that reports a new view scale from a zoom result. The source is wrapped in a
 * BasicPublishedEvent, and only the result passes checkNull here. getScale reads the value from
 * the stored result on each call.
 */
package com.melritix.lanet.client.core.topology.groups.animation.view.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.animation.controller.command.result.ZoomCommandResult;
import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

public class SetScaleEvent implements ModelEvent {
  private final BasicPublishedEvent event;
  private final ZoomCommandResult result;

  public SetScaleEvent(Object source, ZoomCommandResult result) {
    ValidationUtils.checkNull(result);
    this.event = new BasicPublishedEvent(source);
    this.result = result;
  }

  public Object getSource() {
    return event.getSource();
  }

  public double getScale() {
    return result.getScale();
  }
}
