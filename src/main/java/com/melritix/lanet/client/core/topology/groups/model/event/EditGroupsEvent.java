/*
 * Model event that pairs a source name with the result of editing groups; both must be non-null
 * and neither can change after construction.
 */
package com.melritix.lanet.client.core.topology.groups.model.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.EditGroupsResult;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

public class EditGroupsEvent implements ModelEvent {

    private final String source;
    private final EditGroupsResult result;

    public EditGroupsEvent(String source, EditGroupsResult result) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(result);

        this.source = source;
        this.result = result;
    }

    /**
     * The source is stored as a String but exposed as Object.
     */
    public Object getSource() {
        return this.source;
    }

    public EditGroupsResult getResult() {
        return this.result;
    }
}
