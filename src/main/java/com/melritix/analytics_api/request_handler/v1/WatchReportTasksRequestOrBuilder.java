package com.melritix.analytics_api.request_handler.v1;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read side shared by the message and its builder, so callers can read either one without building
 * first.
 */
public interface WatchReportTasksRequestOrBuilder extends
        MessageOrBuilder {

    /**
     * <pre>
     * Indicates whether the already existing report tasks are to be sent.
     * </pre>
     * <p>
     * <p>
     * <code>bool include_existing_tasks = 1;</code>
     */
    boolean getIncludeExistingTasks();

    /**
     * <pre>
     * The number of existing report tasks to send.
     * </pre>
     * <p>
     * <p>
     * <code>int32 page_size = 2;</code>
     */
    int getPageSize();
}
