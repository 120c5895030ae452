/*
 * Declares what every animation command provides: its kind, the controller that runs it, an
 * execution id narrowed to AnimationCommandIdentifier, and isDone, which AnimationController polls
 * to drop finished commands.
 */
package com.melritix.lanet.client.core.topology.groups.animation.controller.command;

import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.Command;

public abstract interface AnimationCommand<E extends CommandResult> extends Command<E>
{
    public abstract AnimationCommands getType();

    public abstract AnimationController getController();

    @Override
    public abstract AnimationCommandIdentifier getExecutionId();

    public abstract boolean isDone();
}
