/*
 * Holds the controller, the request and a freshly generated identifier. The concrete animation
 * commands keep an instance as a member and delegate getExecutionId and getType to it. Its own
 * execute, cancel, undo and isDone all throw UnsupportedOperationException, so running an instance
 * directly fails.
 */
package com.melritix.lanet.client.core.topology.groups.animation.controller.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.animation.controller.request.AnimationRequest;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.util.UUID;

public class AnimationCommandImpl implements AnimationCommand<CommandResult>
{
    private final AnimationController controller;
    private final AnimationRequest request;
    private final AnimationCommandIdentifier identifier;


    public AnimationCommandImpl(AnimationController controller, AnimationRequest request)
    {
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(request);
        this.controller = controller;
        this.request = request;
        // A new random UUID per instance, so two commands from identical requests still get
        // distinct map keys; the type is captured from the request at construction.
        this.identifier = new AnimationCommandIdentifier(UUID.randomUUID(), this.request.getType());
    }

    @Override
    public AnimationController getController()
    {
        return this.controller;
    }

    @Override
    public AnimationCommandIdentifier getExecutionId()
    {
        return this.identifier;
    }

    public AnimationRequest getRequest()
    {
        return this.request;
    }

    @Override
    public void cancel()
    {
        throw new UnsupportedOperationException("This method is not supported.");
    }

    public void undo()
    {
        throw new UnsupportedOperationException("This method is not supported.");
    }

    @Override
    public CommandResult execute()
    {
        throw new UnsupportedOperationException("This method is not supported.");
    }

    @Override
    public boolean isBackgroundTask()
    {
        return false;
    }

    @Override
    public AnimationCommands getType()
    {
        // Read from the request on each call, whereas the identifier keeps the type taken at
        // construction.
        return this.request.getType();
    }

    public boolean isDone()
    {
        throw new UnsupportedOperationException("This method is not supported");
    }
}
