/*
 * Model event announcing that a system command was canceled, identified by an NFSystemCommandId.
 * Unlike the Object sources of the other process events, the source here is a String that must
 * also pass the empty-string check. The command type is not stored but read from the id when
 * asked.
 */
package com.melritix.lanet.client.core.netflow.event;

import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

public class NFSystemProcessCanceledEvent implements ModelEvent {

    private final String source;
    private final NFSystemCommandId commandId;

    public NFSystemProcessCanceledEvent(String source, NFSystemCommandId commandId) {
        checkEmptyString(source);
        checkNull(commandId);

        this.source = source;
        this.commandId = commandId;
    }

    @Override
    public Object getSource() {
        return source;
    }

    public NFSystemCommandId getCommandId() {
        return commandId;
    }

    public NFSystemCommands getCommandType() {
        // Read from the command id on each call rather than cached, so it always agrees with
        // getCommandId.
        return commandId.getType();
    }

}
