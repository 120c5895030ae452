/*
 * Marks a process as canceled; it adds nothing to NFProcessEvent, so listeners tell it apart only
 * by its type.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.lanet.client.core.netflow.command.NFCommandId;

public class NFProcessCanceledEvent extends NFProcessEvent {

    public NFProcessCanceledEvent(Object source, NFCommandId identifier ) {
        super(source, identifier);
    }

}
