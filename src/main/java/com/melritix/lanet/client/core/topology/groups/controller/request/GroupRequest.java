/*
 * Base request for group commands. It holds the required source and command type, which are both
 * checked against null at construction, and a mutable connection-refresh flag that defaults to
 * true until setRefreshConnections changes it.
 */
package com.melritix.lanet.client.core.topology.groups.controller.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.command.GroupCommands;
import com.melritix.lanet.commons.util.pubsub.CommandRequest;

public class GroupRequest implements CommandRequest {

    private final Object source;
    private final GroupCommands type;
    /**
     * This is the only mutable field, so a request can be adjusted after creation; subclasses that
     * keep every other field final still carry this setter.
     */
    private boolean shouldRefreshConnections = true;

    public GroupRequest(final Object source, final GroupCommands type) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(type);
        this.source = source;
        this.type = type;
    }

    @Override
    public Object getSource() {
        return this.source;
    }

    public GroupCommands getType() {
        return this.type;
    }

    public void setRefreshConnections(final boolean shouldRefreshConnections) {
        this.shouldRefreshConnections = shouldRefreshConnections;
    }

    public boolean shouldRefreshConnections() {
        return this.shouldRefreshConnections;
    }

}
