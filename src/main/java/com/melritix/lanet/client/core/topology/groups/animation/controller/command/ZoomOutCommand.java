/*
 * Animates zooming a topology out from a target, the earliest step of the start sequence. Execute
 * builds a ZoomOutTimingTarget and drives it with a Timing Framework Animator. Unlike the pan and
 * zoom-in commands, isDone and cancel tolerate being called before execute.
 */
package com.melritix.lanet.client.core.topology.groups.animation.controller.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.animation.controller.request.AnimationRequest;
import com.melritix.lanet.client.core.topology.groups.animation.controller.request.ZoomOutRequest;
import com.melritix.lanet.client.ui.actions.ZoomOutTimingTarget;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.SplineInterpolator;

public class ZoomOutCommand implements AnimationCommand<CommandResult>
{
    private final Object target;
    private final NetworkTopology topology;
    private final AnimationCommandImpl command;
    private final AnimationController controller;
    private final AnimationCommandFactory commandFactory;
    private ZoomOutTimingTarget timingTarget;
    private Animator animator;

    public ZoomOutCommand(AnimationController controller, AnimationRequest request, AnimationCommandFactory commandFactory)
    {
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(request);
        ValidationUtils.checkNull(commandFactory);

        this.controller = controller;
        this.command = new AnimationCommandImpl(controller, request);
        this.commandFactory = commandFactory;

        // The cast requires a ZoomOutRequest.
        ZoomOutRequest zoomRequest = (ZoomOutRequest) request;
        this.target = zoomRequest.getTarget();
        this.topology = zoomRequest.getTopology();
    }

    @Override
    public CommandResult execute()
    {
        this.timingTarget = new ZoomOutTimingTarget(this.target, this.topology, this.controller);

        // Times are in milliseconds. A 250 ms delay and then a 1000 ms run place the zoom-out at
        // 250 to 1250 ms after start, ending 500 ms after the pan begins at 750 ms.
        this.animator = new Animator(1000, this.timingTarget);
        this.animator.setStartDelay(250);
        // Control points (1,0) and (0,1) ease in and out, slowest near the start and end of the
        // run.
        this.animator.setInterpolator(new SplineInterpolator(1, 0, 0, 1));

        this.animator.start();
        return null;
    }

    @Override
    public boolean isDone()
    {
        // Before execute there is no timing target, and the command reports not done instead of
        // failing.
        if (this.timingTarget != null)
        {
            return this.timingTarget.isDone();
        }

        return false;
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
        // Cancelling before execute does nothing, since no animator exists yet.
        if (this.animator != null)
        {
            this.animator.cancel();
        }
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
