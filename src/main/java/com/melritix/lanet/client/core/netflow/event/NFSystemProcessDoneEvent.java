/*
 * Model event for a finished system command that carries the source, the NFSystemCommandId and
 * whether the run ended by cancellation. Both constructors end in the same validation of source
 * and identifier, and the execution id and command type are read from the identifier on demand.
 */
package com.melritix.lanet.client.core.netflow.event;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

import java.util.UUID;

public class NFSystemProcessDoneEvent implements ModelEvent {

    private final Object source;
    private final NFSystemCommandId identifier;
    private final boolean isCanceled;


    public NFSystemProcessDoneEvent(Object source, NFSystemCommandId identifier ) {
        // Delegates with isCanceled set to false, so an event built this way reads as a normal
        // completion.
        this(source,identifier,false);
    }

    public NFSystemProcessDoneEvent(Object source, NFSystemCommandId identifier, boolean isCanceled ) {
        checkNull(source);
        checkNull(identifier);

        this.source = source;
        this.identifier = identifier;
        this.isCanceled = isCanceled;
    }

    public UUID getExecutionId() {
        // Exposes only the UUID part of the identifier; the command type is read separately
        // through getCommandType.
        return identifier.getId();
    }

    public NFSystemCommands getCommandType() {
        return identifier.getType();
    }

    @Override
    public Object getSource() {
        return source;
    }

    public boolean isCanceled() {
        return isCanceled;
    }
}
