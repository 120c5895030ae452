package com.melritix.analytics_api.device_manager.v2;

/**
 * A read view shared by GetDeviceRequest and its builder. An unset name reads as empty, not null.
 */
public interface GetDeviceRequestOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>string name = 1;</code>
   */
  String getName();
  /**
   * <code>string name = 1;</code>
   */
  com.google.protobuf.ByteString
      getNameBytes();
}
