/*
 * Carries a non-null source name and a non-null groups edit result. Because it implements both
 * CommandResult and ModelEvent, one instance can be returned where a command result is expected
 * and also published as a model event. The fields are set once in the constructor.
 */
package com.melritix.lanet.client.core.topology.groups.model.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.EditGroupsResult;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

/**
 * Event carrying the result of a groups edit that has to be synchronized.
 */
public class SynchronizeGroupsEvent implements CommandResult, ModelEvent {

    private final String source;
    private final EditGroupsResult editGroupsResult;

    public SynchronizeGroupsEvent(String source, EditGroupsResult editGroupsResult) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(editGroupsResult);

        this.source = source;
        this.editGroupsResult = editGroupsResult;
    }

    public Object getSource() {
        return this.source;
    }

    public EditGroupsResult getEditGroupsResult() {
        return this.editGroupsResult;
    }
}
