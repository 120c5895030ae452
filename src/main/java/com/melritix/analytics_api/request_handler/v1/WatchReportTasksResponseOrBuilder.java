package com.melritix.analytics_api.request_handler.v1;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read side shared by the response and its builder. reportTasks and existingTasks are separate
 * lists of ReportTask, and each index getter selects from its own list. getHasMoreExistingTasks
 * says whether more existing tasks remain than were listed.
 */
public interface WatchReportTasksResponseOrBuilder extends
        MessageOrBuilder {

    /**
     * <pre>
     * The list of report tasks.
     * </pre>
     */
    List<ReportTask> getReportTasksList();

    /**
     * <pre>
     * The list of report tasks.
     * </pre>
     */
    ReportTask getReportTasks(int index);

    /**
     * <pre>
     * The list of report tasks.
     * </pre>
     */
    int getReportTasksCount();

    /**
     * <pre>
     * The list of report tasks.
     * </pre>
     */
    List<? extends ReportTaskOrBuilder> getReportTasksOrBuilderList();

    /**
     * <pre>
     * The list of report tasks.
     * </pre>
     */
    ReportTaskOrBuilder getReportTasksOrBuilder(
            int index);

    /**
     * <pre>
     * The list of already existing report tasks.
     * </pre>
     */
    List<ReportTask> getExistingTasksList();

    /**
     * <pre>
     * The list of already existing report tasks.
     * </pre>
     */
    ReportTask getExistingTasks(int index);

    /**
     * <pre>
     * The list of already existing report tasks.
     * </pre>
     */
    int getExistingTasksCount();

    /**
     * <pre>
     * The list of already existing report tasks.
     * </pre>
     */
    List<? extends ReportTaskOrBuilder> getExistingTasksOrBuilderList();

    /**
     * <pre>
     * The list of already existing report tasks.
     * </pre>
     */
    ReportTaskOrBuilder getExistingTasksOrBuilder(
            int index);

    /**
     * <pre>
     * Indicates whether there are more existing tasks.
     * </pre>
     */
    boolean getHasMoreExistingTasks();
}
