package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueEntry;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueEntryState;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueState;
import com.melritix.lanet.server.core.reporting.ReportExecutionUtils;
import com.melritix.lanet.server.core.resultstore.ResultMetadata;

import java.time.Instant;

/**
 * State of one queued report job: its id, name, queue state, the time it entered that state
 * (ISO-8601) and the queue it runs in. Null fields are left out, so the no-argument form gives
 * an empty object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QueueStatusResponse {

    private String id;
    private String name;
    private ReportExecutionQueueState state;
    private String time;
    private String queueName;

    public QueueStatusResponse() {
    }

    public QueueStatusResponse(String id, String name, ReportExecutionQueueState state, Instant time, String queueName) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.time = time == null ? null : time.toString();
        this.queueName = queueName;
    }

    /**
     * A job in the normal (not fast lane) queue.
     */
    public static QueueStatusResponse newNormalQueueInstance(String name, String id, ReportExecutionQueueState state, Instant time) {
        return new QueueStatusResponse(id, name, state, time, ReportExecutionUtils.NORMAL_QUEUE_NAME);
    }

    public static QueueStatusResponse newInstanceFromEntry(ReportExecutionQueueEntryState entryState) {
        ValidationUtils.checkNull(entryState);
        final ReportExecutionQueueEntry<?, ?> entry = entryState.getEntry();
        final String id = entry == null ? null : entry.getReportExecutionId().getIdentifierString();
        final String name = entry == null ? null : entry.getReportExecutionSpec().getName();
        return new QueueStatusResponse(id, name, entryState.getQueueState(), entryState.getTime(), entryState.getQueueName());
    }

    /**
     * The state of a job whose result was stored, as the result's metadata records it.
     */
    public static QueueStatusResponse newInstanceFromMetadata(ResultMetadata metadata) {
        ValidationUtils.checkNull(metadata);
        return new QueueStatusResponse(metadata.getId() == null ? null : metadata.getId().toString(), metadata.getName(), metadata.getState(),
                metadata.getInsertionTime(), metadata.getQueueName());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ReportExecutionQueueState getState() {
        return state;
    }

    public String getTime() {
        return time;
    }

    public String getQueueName() {
        return queueName;
    }
}
