/*
 * Base model event for one process run, keyed by its NFCommandId; the done and canceled events
 * subclass it without adding state.
 */
package com.melritix.lanet.client.core.netflow.event;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

public class NFProcessEvent implements ModelEvent {

    private final Object source;
    private final NFCommandId identifier;

    public NFProcessEvent(Object source, NFCommandId identifier) {
        checkNull(source);
        checkNull(identifier);

        this.source = source;
        this.identifier = identifier;
    }

    /**
     * Returns the whole NFCommandId, whereas the system process events expose only a UUID as their
     * execution id.
     */
    public NFCommandId getExecutionId() {
        return identifier;
    }

    public NFCommands getCommandType() {
        // Derived from the identifier on each call, so it always matches the id returned by
        // getExecutionId.
        return identifier.getType();
    }

    @Override
    public Object getSource() {
        return source;
    }
}
