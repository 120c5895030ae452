package com.melritix.analytics_api.request_handler.v3;

/**
 * Read view shared by the request and its builder. Name has no presence check, so an unset name
 * reads as its default.
 */
public interface DeleteReportTaskRequestOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.melritix.analytics_api.request_handler.v3.DeleteReportTaskRequest)
    com.google.protobuf.MessageOrBuilder {

  /**
   * <pre>
   * The name of the report task to delete.
   * </pre>
   *
   * @return The name.
   */
  java.lang.String getName();
  /**
   * <pre>
   * The name of the report task to delete.
   * </pre>
   *
   * @return The bytes for name.
   */
  com.google.protobuf.ByteString
      getNameBytes();
}
