package com.melritix.analytics_api.request_handler.v2;

/**
 * Read view shared by the delete request message and its builder, so callers can accept either.
 */
public interface DeleteReportTaskRequestOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * @return The name.
   */
  java.lang.String getName();
  /**
   * @return The bytes for name.
   */
  com.google.protobuf.ByteString
      getNameBytes();
}
