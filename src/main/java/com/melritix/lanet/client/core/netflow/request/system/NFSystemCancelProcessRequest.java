/*
 * Adds an NFSystemCommandId to the source and command type held by NFSystemRequestImpl, whose
 * constructor null-checks those two. The id gets its own ValidationUtils.checkNull before it is
 * stored.
 */
package com.melritix.lanet.client.core.netflow.request.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;

public class NFSystemCancelProcessRequest extends NFSystemRequestImpl {
    private final NFSystemCommandId commandId;

    public NFSystemCancelProcessRequest(String source, NFSystemCommands type, NFSystemCommandId commandId) {
        super(source, type);
        ValidationUtils.checkNull(commandId);
        this.commandId = commandId;
    }

    /**
     * Returns the id exactly as it was passed to the constructor.
     */
    public NFSystemCommandId getCommandId() {
        return commandId;
    }
}
