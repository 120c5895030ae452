/*
 * Holds a non-null source name and a non-null master layout synchronization result, both checked
 * and fixed at construction. As both ModelEvent and CommandResult, it can be published as a model
 * event and also passed wherever a command result is expected.
 */
package com.melritix.lanet.client.core.topology.groups.model.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.SynchronizeMasterLayoutResult;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

/**
 * Event carrying the result of a master layout synchronization.
 */
public class SynchronizeMasterLayoutEvent implements ModelEvent, CommandResult {

    private final String source;
    private final SynchronizeMasterLayoutResult result;

    public SynchronizeMasterLayoutEvent(String source, SynchronizeMasterLayoutResult result) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(result);

        this.source = source;
        this.result = result;
    }

    public Object getSource() {
        return this.source;
    }

    public SynchronizeMasterLayoutResult getResult() {
        return this.result;
    }
}
