package com.melritix.analytics_api.request_handler.v3;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read-only view shared by the message and its Builder, so callers can read report tasks from
 * either without building first. On a Builder, returned values can change after later edits.
 */
public interface ListReportTasksResponseOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
   */
  List<ReportTask>
      getReportTasksList();
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
   */
  ReportTask getReportTasks(int index);
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
   */
  int getReportTasksCount();
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
   */
  List<? extends ReportTaskOrBuilder>
      getReportTasksOrBuilderList();
  /**
   * <code>repeated .liveaction.analytics_api.request_handler.v3.ReportTask report_tasks = 1;</code>
   */
  ReportTaskOrBuilder getReportTasksOrBuilder(
      int index);
}
