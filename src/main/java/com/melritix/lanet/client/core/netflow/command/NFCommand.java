package com.melritix.lanet.client.core.netflow.command;

import com.melritix.lanet.commons.util.pubsub.Command;

/**
 * Adds to the basic Command interface access to the model, request and controller.
 */
public interface NFCommand<C, M, R, V> extends Command<V> {
    M getModel();
    R getRequest();
    C getController();

    /**
     * Narrowed so callers get an NFCommandId without casting.
     */
    @Override
    NFCommandId getExecutionId();
}
