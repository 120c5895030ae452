/*
 * Model event tied to one system command run. getExecutionId and getCommandType both read the
 * NFSystemCommandId given at construction, so they always describe the same run. Source and
 * identifier are validated before assignment.
 */
package com.melritix.lanet.client.core.netflow.event;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

import java.util.UUID;

public class NFSystemProcessEvent implements ModelEvent {

    private final Object source;
    private final NFSystemCommandId identifier;

    public NFSystemProcessEvent(Object source, NFSystemCommandId identifier) {
        checkNull(source);
        checkNull(identifier);

        this.source = source;
        this.identifier = identifier;
    }

    public UUID getExecutionId() {
        // Uses the same identifier.getId() accessor as NFSystemProcessDoneEvent, so both events
        // report the run's id in the same form.
        return identifier.getId();
    }

    public NFSystemCommands getCommandType() {
        return identifier.getType();
    }

    @Override
    public Object getSource() {
        return source;
    }

}
