/*
 * Same payload as NFProcessEvent; only the type says the process finished rather than being
 * canceled.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.lanet.client.core.netflow.command.NFCommandId;

public class NFProcessDoneEvent extends NFProcessEvent {

    public NFProcessDoneEvent(Object source, NFCommandId identifier ) {
        super(source, identifier);
    }

}
