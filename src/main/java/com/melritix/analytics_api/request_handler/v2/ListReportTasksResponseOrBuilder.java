/*
 * Read access to the report task list, shared by the built message and its Builder so code can
 * read either one; the indexed getters accept 0 to getReportTasksCount() minus 1, and the
 * OrBuilder forms may return entries still being edited in a builder.
 */
package com.melritix.analytics_api.request_handler.v2;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface ListReportTasksResponseOrBuilder extends
        // @@protoc_insertion_point(interface_extends:liveaction.analytics_api.request_handler.v2.ListReportTasksResponse)
        MessageOrBuilder {

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
     */
    List<ReportTask>
    getReportTasksList();

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
     */
    ReportTask getReportTasks(int index);

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
     */
    int getReportTasksCount();

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
     */
    List<? extends ReportTaskOrBuilder>
    getReportTasksOrBuilderList();

    /**
     * <code>repeated .liveaction.analytics_api.request_handler.v2.ReportTask report_tasks = 1;</code>
     */
    ReportTaskOrBuilder getReportTasksOrBuilder(
            int index);
}
