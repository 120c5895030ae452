/*
 * Animates a set of topology vertices from their current positions to given destination points
 * over 1.2 seconds. run computes each vertex's per-step offset on the Swing event thread, starts a
 * timing-framework Animator with this object as its target, then blocks until end() sets isDone.
 * For each frame, timingEvent turns the animation fraction into a number of steps and moves every
 * vertex by that many steps. run uses invokeAndWait and then blocks, so it has to be called from a
 * thread other than the Swing event thread. isDone() lets other threads poll whether the animation
 * has finished.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.topology.AbstractTopology;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.animation.timing.interpolation.SplineInterpolator;

/** Task for animating a topology's vertices being moved to destination points.
 *
 */
public class MoveVerticesAnimationTask implements Runnable, TimingTarget {
   private static final Logger LOGGER = LogManager.getLogger();

   private final AbstractTopology topology;
   /**
    * Each vertex's path is split into 100 equal steps, and a frame may advance by a fractional
    * number of steps.
    */
   private static final int NUMBER_OF_STEPS = 100;
   /**
    * Copied into a LinkedHashMap, so later changes to the caller's map do not affect the animation
    * and vertices keep the caller's order.
    */
   private final Map<Object, Point2D> verticesToDestinationMap;
   private List<VertexAnimationParams> verticesToAnimate;
   /**
    * Step count reached by the previous frame, used to turn the absolute fraction into a per-frame
    * delta.
    */
   private double lastNumStepsToMove = 0.0;
   /**
    * volatile so that isDone() on another thread sees the value written by end() or by the error
    * path.
    */
   private volatile boolean isDone = false;

   /**
    *
    * @param topology The topology its vertices we want to animate.
    * @param verticesToDestinationMap Maps vertices to the coordinates where they need to go.
    */
   public MoveVerticesAnimationTask(AbstractTopology topology,
                                    Map<Object, Point2D> verticesToDestinationMap) {
      ValidationUtils.checkNull(topology);
      ValidationUtils.checkNull(verticesToDestinationMap);

      this.topology = topology;
      this.verticesToDestinationMap = new LinkedHashMap<Object, Point2D>(verticesToDestinationMap);
      verticesToAnimate = new ArrayList<VertexAnimationParams>(this.verticesToDestinationMap.size());
   }

   @Override
   public void run() {
      // An empty map finishes at once without starting an animator.
      if (verticesToDestinationMap.isEmpty()) {
         isDone = true;
         return;
      }
      Runnable setUpParamsTask = new Runnable() {
         @Override
         public void run() {
            for (Map.Entry<Object, Point2D> entry : verticesToDestinationMap.entrySet()) {
               Object vertex = entry.getKey();
               Point2D targetPosition = entry.getValue();
               // Start positions are read inside invokeAndWait, so they come from the Swing thread
               // just before the animation begins.
               Point2D startPosition = topology.getPosition(vertex);
               // Example: start x 100 and target x 300 give dxPerStep (300 - 100) / 100 = 2.
               double dxPerStep = (targetPosition.getX() - startPosition.getX()) / NUMBER_OF_STEPS;
               double dyPerStep = (targetPosition.getY() - startPosition.getY()) / NUMBER_OF_STEPS;
               verticesToAnimate.add(new VertexAnimationParams(vertex, dxPerStep, dyPerStep));
            }
         }
      };

      try {
         SwingUtilities.invokeAndWait(setUpParamsTask);
         Animator animator = new Animator(1200, this);
         // Control points (1,0) and (0,1) give an ease-in, ease-out curve: slow at both ends and
         // fast in the middle.
         animator.setInterpolator(new SplineInterpolator(1f, 0f, 0f, 1f));
         animator.start();

         // Wait for animator to call the end() method.
         synchronized(this) {
            boolean interrupted = false;
            // The loop re-checks isDone after every wakeup, and only end() or the error path sets
            // it.
            while (!isDone) {
               try {
                  wait();
               } catch (InterruptedException e) {
                  // The interrupt is recorded and restored after the loop, so waiting continues
                  // until the animation ends.
                  interrupted = true;
                  notifyAll();
               }
            }
            if (interrupted) {
               Thread.currentThread().interrupt();
            }
         }
      } catch(Exception e) {
         // Any failure, including one from invokeAndWait, is logged and marks the task done so
         // that callers polling isDone() stop waiting.
         LOGGER.error("", e);
         isDone = true;
      }
   }

   public void timingEvent(float fraction) {
      // Steps to move in this frame are the same for every vertex.
      double numStepsToMove = (fraction * NUMBER_OF_STEPS) - lastNumStepsToMove;
      // Example: fractions 0.30 and then 0.45 give deltas of 30 and then 15 steps. Over a run the
      // deltas add up to fraction × 100 steps in total.
      lastNumStepsToMove = fraction * NUMBER_OF_STEPS;
      for (VertexAnimationParams vertexAnimationParams : verticesToAnimate) {
         Object vertex = vertexAnimationParams.getVertex();
         double dxPerStep = vertexAnimationParams.getDxPerStep();
         double dyPerStep = vertexAnimationParams.getDyPerStep();

         // The position is re-read each frame and moved relative to where it is now, so each
         // frame's movement adds to the last.
         Point2D vertexPosition = topology.getPosition(vertex);
         Point2D newPosition = new Point2D.Double(vertexPosition.getX() + (dxPerStep * numStepsToMove),
                 vertexPosition.getY() + (dyPerStep * numStepsToMove));
         topology.setPosition(vertex, newPosition);
      }
      topology.repaint();
   }

   public void begin() {
      // nothing to do
   }

   public void end() {
      // isDone is set while holding the monitor, so the thread waiting in run sees it when its
      // loop checks again after waking.
      synchronized (this) {
         notifyAll();
         isDone = true;
      }
   }

   public void repeat() {
      // nothing to do
   }

   public boolean isDone() {
      return isDone;
   }


   /** Just a data object to hold parameters used for animating a vertex's movement through a single frame.
    *
    */
   private static class VertexAnimationParams {
      private final Object vertex;
      private final double dxPerStep;
      private final double dyPerStep;

      public VertexAnimationParams(Object vertex, double dxPerStep, double dyPerStep) {
         ValidationUtils.checkNull(vertex);
         ValidationUtils.checkNull(dxPerStep);
         ValidationUtils.checkNull(dyPerStep);

         this.vertex = vertex;
         this.dxPerStep = dxPerStep;
         this.dyPerStep = dyPerStep;
      }

      public Object getVertex() {
         return vertex;
      }

      public double getDxPerStep() {
         return dxPerStep;
      }

      public double getDyPerStep() {
         return dyPerStep;
      }
   }
}
