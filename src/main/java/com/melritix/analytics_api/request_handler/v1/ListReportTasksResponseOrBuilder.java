package com.melritix.analytics_api.request_handler.v1;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read-only view of report_tasks, shared by the message and its Builder. Code can read either one
 * through this interface without building a message first.
 */
public interface ListReportTasksResponseOrBuilder extends
    // @@protoc_insertion_point(interface_extends:liveaction_analytics_api.request_handler.v1.ListReportTasksResponse)
    MessageOrBuilder {

  /**
   * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
   */
  List<ReportTask>
      getReportTasksList();
  /**
   * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
   */
  ReportTask getReportTasks(int index);
  /**
   * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
   */
  int getReportTasksCount();
  /**
   * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
   */
  List<? extends ReportTaskOrBuilder>
      getReportTasksOrBuilderList();
  /**
   * <code>repeated .liveaction_analytics_api.request_handler.v1.ReportTask report_tasks = 1;</code>
   */
  ReportTaskOrBuilder getReportTasksOrBuilder(
      int index);
}
