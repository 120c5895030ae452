/*
 * Request carrying only a source and the SYNCHRONIZE_MASTER_LAYOUT command type, with no other
 * data.
 */
package com.melritix.lanet.client.core.topology.groups.controller.request;

import com.melritix.lanet.client.core.topology.groups.controller.command.GroupCommands;

public class SynchronizeMasterLayoutRequest extends GroupRequest {

    public SynchronizeMasterLayoutRequest(final String source) {
        super(source, GroupCommands.SYNCHRONIZE_MASTER_LAYOUT);
    }

}
