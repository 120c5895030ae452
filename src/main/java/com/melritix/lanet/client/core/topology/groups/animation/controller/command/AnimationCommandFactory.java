/*
 * Builds the concrete animation command for a request by switching on the request's type. It
 * passes itself to each command so that a command can build further commands, as
 * StartAnimationCommand does for its pan and zoom steps.
 */
package com.melritix.lanet.client.core.topology.groups.animation.controller.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.animation.controller.request.AnimationRequest;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

public class AnimationCommandFactory
{
    public <E extends CommandResult> AnimationCommand<E> getInstance(AnimationController controller,
            AnimationRequest request)
    {
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(request);

        switch (request.getType())
        {
        case START:
            // The double cast through the raw AnimationCommand lets each concrete command, typed
            // on CommandResult, be returned as AnimationCommand<E>; the caller's E is never
            // checked.
            return (AnimationCommand<E>) (AnimationCommand) new StartAnimationCommand(controller, request, this);
        case PAN:
            return (AnimationCommand<E>) (AnimationCommand) new PanCommand(controller, request, this);
        case ZOOM_IN:
            return (AnimationCommand<E>) (AnimationCommand) new ZoomInCommand(controller, request, this);
        case ZOOM_OUT:
            return (AnimationCommand<E>) (AnimationCommand) new ZoomOutCommand(controller, request, this);
        // Reached only if AnimationCommands gains a constant with no case above.
        default:
            String message = "The command with the specified type is not supported: " + request.getType();
            throw new IllegalArgumentException(message);
        }
    }
}
