/*
 * Immutable snapshot of one entry in a report execution queue: its name, id, state, owner, queued
 * and running durations, priority and queue name. All fields are final and are checked and set
 * once in the constructor. queueName is excluded from Jackson serialization but still readable
 * through its getter.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueState;

public class QueueEntryDetails {
    private final String name;
    private final String id;
    private final ReportExecutionQueueState state;
    private final String userName;
    private final long queuedTimeMillis;
    private final long runningTimeMillis;
    private final String priority;
    /**
     * Jackson omits this field from serialized output even though getQueueName exposes it to Java
     * callers.
     */
    @JsonIgnore
    private final String queueName;

    /**
     * queueName comes before priority in the parameters, unlike in the field order; the two
     * durations are not checked, so any long value, including a negative one, is accepted.
     */
    public QueueEntryDetails(String name, String id, ReportExecutionQueueState state, String userName,
                             long queuedTimeMillis, long runningTimeMillis, String queueName, String priority) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(state);
        ValidationUtils.checkNull(userName);
        // Unlike the other strings, queueName goes through checkEmptyString rather than checkNull.
        ValidationUtils.checkEmptyString(queueName);
        ValidationUtils.checkNull(priority);
        this.name = name;
        this.id = id;
        this.state = state;
        this.queueName = queueName;
        this.userName = userName;
        this.queuedTimeMillis = queuedTimeMillis;
        this.runningTimeMillis = runningTimeMillis;
        this.priority = priority;
    }

    public String getUserName() {
        return userName;
    }

    public long getQueuedTimeMillis() {
        return queuedTimeMillis;
    }

    public long getRunningTimeMillis() {
        return runningTimeMillis;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public ReportExecutionQueueState getState() {
        return state;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getPriority() {
        return priority;
    }
}
