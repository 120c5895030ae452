/*
 * Request carrying only a source and the SYNCHRONIZE_GROUPS command type, with no other data.
 */
package com.melritix.lanet.client.core.topology.groups.controller.request;

import com.melritix.lanet.client.core.topology.groups.controller.command.GroupCommands;

public class SynchronizeGroupsRequest extends GroupRequest {

    public SynchronizeGroupsRequest(final String source) {
        super(source, GroupCommands.SYNCHRONIZE_GROUPS);
    }

}
