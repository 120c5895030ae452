package com.melritix.analytics_api.request_handler.v3;

/**
 * Read view shared by the request and its builder. Name has no presence check, so an unset name
 * reads as its default.
 */
public interface CancelReportTaskRequestOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.melritix.analytics_api.request_handler.v3.CancelReportTaskRequest)
    com.google.protobuf.MessageOrBuilder {

  /**
   * <pre>
   * The name of the report task to cancel.
   * </pre>
   *
   * @return The name.
   */
  java.lang.String getName();
  /**
   * <pre>
   * The name of the report task to cancel.
   * </pre>
   *
   * @return The bytes for name.
   */
  com.google.protobuf.ByteString
      getNameBytes();
}
