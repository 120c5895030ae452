/*
 * Animates panning a topology toward a target. Execute builds a PanTimingTarget and drives it with
 * a Timing Framework Animator, and isDone and cancel act on that target and animator. A wrapped
 * AnimationCommandImpl supplies the execution id and type.
 */
package com.melritix.lanet.client.core.topology.groups.animation.controller.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.animation.controller.request.AnimationRequest;
import com.melritix.lanet.client.core.topology.groups.animation.controller.request.PanRequest;
import com.melritix.lanet.client.ui.actions.PanTimingTarget;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.SplineInterpolator;

public class PanCommand implements AnimationCommand<CommandResult>
{
    private final Object target;
    private final NetworkTopology topology;
    private final AnimationCommandImpl command;
    private final AnimationController controller;
    private final AnimationCommandFactory commandFactory;
    private PanTimingTarget timingTarget;
    private Animator animator;

    public PanCommand(AnimationController controller, AnimationRequest request, AnimationCommandFactory commandFactory)
    {
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(request);
        ValidationUtils.checkNull(commandFactory);
        this.controller = controller;
        this.command = new AnimationCommandImpl(controller, request);
        this.commandFactory = commandFactory;

        // The cast requires a PanRequest; a request of another class throws ClassCastException
        // here.
        PanRequest panRequest = (PanRequest) request;
        this.target = panRequest.getTarget();
        this.topology = panRequest.getTopology();
    }

    @Override
    public CommandResult execute()
    {
        // timingTarget and animator are set only here, so isDone and cancel rely on execute having
        // run first.
        this.timingTarget = new PanTimingTarget(this.target, this.topology, this.controller);

        // Times are in milliseconds. After a 750 ms delay the pan runs for 2500 ms, spanning 750
        // to 3250 ms after start. It overlaps the zoom-out (250 to 1250 ms) and the zoom-in (2750
        // to 3750 ms) that StartAnimationCommand starts with it.
        this.animator = new Animator(2500, this.timingTarget);
        this.animator.setStartDelay(750);
        // Control points (1,0) and (0,1) give a strong ease-in and ease-out: slow at both ends,
        // fast in the middle.
        this.animator.setInterpolator(new SplineInterpolator(1, 0, 0, 1));

        // start returns at once and the animation proceeds on timer callbacks, so execute returns
        // before the pan has moved.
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
