package com.melritix.lanet.commons.core.advisory;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A message the server sends to users, e.g. about a problem found on a node: when it was sent, how
 * severe it is, its title and message, the node it concerns (null for the server itself) and an
 * optional payload for the receiving application.
 */
@Immutable
public final class Advisory implements Serializable {

    private final long time;
    private final Severity severity;
    private final String title;
    private final NodeId nodeId;
    private final String message;
    private final Object payload;

    public Advisory(long time, Severity severity, String title, NodeId nodeId, String message, Object payload) {
        ValidationUtils.checkNull(severity);
        ValidationUtils.checkNull(title);
        ValidationUtils.checkNull(message);

        this.time = time;
        this.severity = severity;
        this.title = title;
        this.nodeId = nodeId;
        this.message = message;
        this.payload = payload;
    }

    public long getTime() {
        return time;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getTitle() {
        return title;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public String getMessage() {
        return message;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "Advisory[time=" + time + ", severity=" + severity + ", title=" + title + ", nodeId=" + nodeId + "]";
    }
}
