/*
 * Animation callback that pans the topology view toward a target object's layout position. The
 * constructor splits the distance from the current view point to the target into 100 equal step
 * vectors. Each timingEvent turns the growth in the animation fraction into a step count and
 * publishes the shifted position to the animation controller's model subscribers as a
 * SetPositionEvent. end marks the pan as done, and isDone reports that.
 */
package com.melritix.lanet.client.ui.actions;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.animation.controller.command.result.PanCommandResult;
import com.melritix.lanet.client.core.topology.groups.animation.view.event.SetPositionEvent;
import com.melritix.lanet.client.ui.topology.NetworkTopology;

import java.awt.geom.Point2D;

import org.jdesktop.animation.timing.TimingTarget;

public class PanTimingTarget implements TimingTarget {

  private final Object target;
  private final NetworkTopology topology;
  private final AnimationController controller;


  // current screen position in layout coordinates
  private Point2D screenPosition;
  private Point2D targetPosition;
  /**
   * Divisor for the per-step deltas; the fraction range 0..1 is scaled to 0..numSteps.
   */
  private int numSteps = 100;

  /**
   * Scaled fraction reached at the previous event, so each event moves the view only by the
   * increase since then.
   */
  private double lastNumStepsToMove = 0;

  private double distanceX;
  private double distanceY;

  private boolean isDone = false;

  public PanTimingTarget(final Object target, final NetworkTopology topology,
                         final AnimationController controller) {
    //TODO: robustify: check the object graph to make sure the objects present themselves
    //correctly.
    ValidationUtils.checkNull(target);
    ValidationUtils.checkNull(topology);
    ValidationUtils.checkNull(controller);

    this.target = target;
    this.topology = topology;
    this.controller = controller;

    screenPosition = this.topology.toLayoutCoordinates(this.topology.getCurrentViewPoint());
    // The target position is read only once, here; if the target moves later, the pan still heads
    // to the old point.
    targetPosition = this.topology.getPosition(this.target);
    // Example: a view at x=0 and a target at x=200 give distanceX=2 per step.
    distanceX = (targetPosition.getX() - screenPosition.getX()) / numSteps;
    distanceY = (targetPosition.getY() - screenPosition.getY()) / numSteps;
  }

  public boolean isDone() {
    return isDone;
  }

  @Override
  public void begin() {
  }

  @Override
  public void end() {
    isDone = true;
  }

  @Override
  public void repeat() {
    // unused
  }

  @Override
  public void timingEvent(final float fraction) {
    // The position is read again at every event, so each move is relative to where the view is now
    // rather than to a running total.
    screenPosition = topology.toLayoutCoordinates(topology.getCurrentViewPoint());
    // Example: fractions 0.25 then 0.30 give 25 steps, then 5 steps. Over the full 0..1 range the
    // steps add up to 100, which is the whole distance.
    final double numStepsToMove = fraction * numSteps - lastNumStepsToMove;
    lastNumStepsToMove = fraction * numSteps;
    final Point2D newPosition = new Point2D.Double(screenPosition.getX() + distanceX * numStepsToMove,
            screenPosition.getY() + distanceY * numStepsToMove);
    final PanCommandResult result = new PanCommandResult(newPosition);
    final SetPositionEvent event = new SetPositionEvent(this, result);
    controller.updateModelSubscribers(event);
  }

}
