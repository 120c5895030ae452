/*
 * Animates zooming a topology in on a target. Execute builds a ZoomInTimingTarget and drives it
 * with a Timing Framework Animator, while isDone and cancel act on that target and animator. Its
 * execution id and type come from a wrapped AnimationCommandImpl.
 */
package com.melritix.lanet.client.core.topology.groups.animation.controller.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.animation.controller.request.AnimationRequest;
import com.melritix.lanet.client.core.topology.groups.animation.controller.request.ZoomInRequest;
import com.melritix.lanet.client.ui.actions.ZoomInTimingTarget;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.SplineInterpolator;

public class ZoomInCommand implements AnimationCommand<CommandResult>
{
    private final Object target;
    private final NetworkTopology topology;
    private final AnimationCommandImpl command;
    private final AnimationController controller;
    private final AnimationCommandFactory commandFactory;
    private ZoomInTimingTarget timingTarget;
    private Animator animator;

    public ZoomInCommand(AnimationController controller, AnimationRequest request, AnimationCommandFactory commandFactory)
    {
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(request);
        ValidationUtils.checkNull(commandFactory);

        this.controller = controller;
        this.command = new AnimationCommandImpl(controller, request);
        this.commandFactory = commandFactory;

        // The cast requires a ZoomInRequest; the factory builds this class only for ZOOM_IN
        // requests.
        ZoomInRequest zoomRequest = (ZoomInRequest) request;
        this.target = zoomRequest.getTarget();
        this.topology = zoomRequest.getTopology();
    }

    @Override
    public CommandResult execute()
    {
        // timingTarget and animator exist only after this runs, so isDone and cancel depend on
        // execute having been called.
        this.timingTarget = new ZoomInTimingTarget(this.target, this.topology, this.controller);

        // Times are in milliseconds. A 2750 ms delay and then a 1000 ms run place the zoom-in at
        // 2750 to 3750 ms after start, beginning 500 ms before the pan ends at 750 + 2500 = 3250
        // ms.
        this.animator = new Animator(1000, this.timingTarget);
        this.animator.setStartDelay(2750);
        // Same ease-in, ease-out spline as the pan and the zoom-out, so all three speed up and
        // slow down alike.
        this.animator.setInterpolator(new SplineInterpolator(1, 0, 0, 1));

        this.animator.start();
        return null;
    }

    @Override
    public boolean isDone()
    {
        return this.timingTarget.isDone();
    }

    @Override
    public AnimationController getController()
    {
        return this.controller;
    }

    @Override
    public AnimationCommandIdentifier getExecutionId()
    {
        return this.command.getExecutionId();
    }

    @Override
    public AnimationCommands getType()
    {
        return this.command.getType();
    }

    @Override
    public void cancel()
    {
        this.animator.cancel();
    }

    @Override
    public boolean isBackgroundTask()
    {
        return false;
    }

    public void undo()
    {
        throw new UnsupportedOperationException("This method is not supported.");
    }
}
