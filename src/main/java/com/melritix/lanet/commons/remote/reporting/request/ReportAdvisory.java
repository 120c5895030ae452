/*
 * Describes one report advisory: a required severity and message, plus an optional node id. The
 * two-argument constructor delegates with a null node id, so getNodeId can return null.
 */
package com.melritix.lanet.commons.remote.reporting.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;

public class ReportAdvisory implements Serializable {

    //
    // fields
    // --------------------------------------------------------------------------------------------

    private final Severity severity;
    private final NodeId nodeId;
    private final String message;

    //
    // ctor
    // --------------------------------------------------------------------------------------------

    public ReportAdvisory(Severity severity, String message) {
        this(severity, null, message);
    }

    /**
     * Only severity and message go through checkNull; nodeId is stored as given, null included.
     */
    public ReportAdvisory(Severity severity, NodeId nodeId, String message) {
        ValidationUtils.checkNull(severity);
        ValidationUtils.checkNull(message);

        this.severity = severity;
        this.nodeId = nodeId;
        this.message = message;
    }

    //
    // getters
    // --------------------------------------------------------------------------------------------

    public Severity getSeverity() {
        return severity;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public String getMessage() {
        return message;
    }

}
