/*
 * Carries the CLI command lines of a device preview inside the shared metadata wrapper. The
 * constructor converts the incoming collection with CollectionUtils.toImmutableList, and the
 * getter returns that list typed as a plain List.
 */
package com.melritix.lanet.server.rest.responses.cli;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.Collection;
import java.util.List;

public class DeviceCliPreviewResponse extends MetadataWrappedResponse {

    private ImmutableList<String> commands;

    public DeviceCliPreviewResponse(Collection<String> commands) {
        this.commands = CollectionUtils.toImmutableList(commands);
    }

    public List<String> getCommands() {
        return this.commands;
    }
}
