/*
 * Model event that carries the result of setting the collapsed state of groups, together with its
 * source name. The constructor rejects a null source or result, and neither field can change
 * afterwards.
 */
package com.melritix.lanet.client.core.topology.groups.model.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.SetGroupsCollapsedStateResult;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

public class SetGroupsCollapsedStateEvent implements ModelEvent {

    private final String source;
    private final SetGroupsCollapsedStateResult result;

    public SetGroupsCollapsedStateEvent(String source, SetGroupsCollapsedStateResult result) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(result);

        this.source = source;
        this.result = result;
    }

    public Object getSource() {
        return this.source;
    }

    public SetGroupsCollapsedStateResult getResult() {
        return this.result;
    }
}
