/*
 * Runs a composite animation. Execute unshares the topology's view state, then builds a pan, a
 * zoom-out and a zoom-in command through the factory and starts all three. Their start delays make
 * them play as zoom out, pan, then zoom in. The sub-commands are held only in these fields, not in
 * the controller's map, so isDone and cancel reach them from here, and cancel restores view
 * sharing through the controller.
 */
package com.melritix.lanet.client.core.topology.groups.animation.controller.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.animation.controller.request.AnimationRequest;
import com.melritix.lanet.client.core.topology.groups.animation.controller.request.PanRequest;
import com.melritix.lanet.client.core.topology.groups.animation.controller.request.StartAnimationRequest;
import com.melritix.lanet.client.core.topology.groups.animation.controller.request.ZoomInRequest;
import com.melritix.lanet.client.core.topology.groups.animation.controller.request.ZoomOutRequest;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

public class StartAnimationCommand implements AnimationCommand<CommandResult>
{
    private final Object target;
    private final NetworkTopology topology;
    private final AnimationCommandImpl command;
    private final AnimationController controller;
    private final AnimationCommandFactory commandFactory;
    /**
     * The three sub-command fields are set only in execute and stay null until then.
     */
    private AnimationCommand<CommandResult> panCommand;
    private AnimationCommand<CommandResult> zoomInCommand;
    private AnimationCommand<CommandResult> zoomOutCommand;

    public StartAnimationCommand(AnimationController controller, AnimationRequest request, AnimationCommandFactory commandFactory)
    {
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(request);
        ValidationUtils.checkNull(commandFactory);

        this.controller = controller;

        // The cast requires a StartAnimationRequest.
        StartAnimationRequest startRequest = (StartAnimationRequest) request;
        this.target = startRequest.getTarget();
        this.topology = startRequest.getTopology();

        this.command = new AnimationCommandImpl(controller, request);
        this.commandFactory = commandFactory;
    }

    @Override
    public CommandResult execute()
    {
        // Sharing is removed before any animator starts; cancel restores it through
        // AnimationController.shareTopologyViews.
        this.topology.unshareViewState();

        // Each sub-request carries the same target and topology as the start request; the
        // AnimationCommands constant selects the class the factory builds.
        PanRequest panRequest = new PanRequest(this, AnimationCommands.PAN, this.target, this.topology);
        this.panCommand = this.commandFactory.getInstance(this.controller, panRequest);
        // Each execute returns right after starting its animator, so all three run at once. Their
        // order comes only from the start delays: zoom-out at 250 ms, pan at 750 ms, zoom-in at
        // 2750 ms.
        this.panCommand.execute();

        ZoomOutRequest zoomOutRequest = new ZoomOutRequest(this, AnimationCommands.ZOOM_OUT, this.target, this.topology);
        this.zoomOutCommand = this.commandFactory.getInstance(this.controller, zoomOutRequest);
        this.zoomOutCommand.execute();

        ZoomInRequest zoomInRequest = new ZoomInRequest(this, AnimationCommands.ZOOM_IN, this.target, this.topology);
        this.zoomInCommand = this.commandFactory.getInstance(this.controller, zoomInRequest);
        this.zoomInCommand.execute();

        return null;
    }

    @Override
    public boolean isDone()
    {
        // True only once all three timing targets report done; the sub-command fields are set by
        // execute, which must run first.
        return this.panCommand.isDone() && this.zoomOutCommand.isDone() && this.zoomInCommand.isDone();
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
        // The null checks let cancel run before execute has created the sub-commands. View sharing
        // is restored in every case, after whichever animators exist are stopped.
        if (this.panCommand != null)
        {
            this.panCommand.cancel();
        }
        if (this.zoomInCommand != null)
        {
            this.zoomInCommand.cancel();
        }
        if (this.zoomOutCommand != null)
        {
            this.zoomOutCommand.cancel();
        }
        this.controller.shareTopologyViews();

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
