package com.melritix.analytics_api.device_manager.v2;

/**
 * Read-only view shared by the ListDevicesResponse message and its builder, so callers can inspect
 * either without building.
 */
public interface ListDevicesResponseOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  java.util.List<com.melritix.analytics_api.device_manager.v2.Device> 
      getDevicesList();
  /**
   * Index must run from zero to getDevicesCount() minus one.
   */
  com.melritix.analytics_api.device_manager.v2.Device getDevices(int index);
  int getDevicesCount();
  java.util.List<? extends com.melritix.analytics_api.device_manager.v2.DeviceOrBuilder> 
      getDevicesOrBuilderList();
  com.melritix.analytics_api.device_manager.v2.DeviceOrBuilder getDevicesOrBuilder(
      int index);

  /**
   * <pre>
   * Page token to fetch the next set of devices.
   * </pre>
   *
   * @return The nextPageToken.
   */
  java.lang.String getNextPageToken();
  /**
   * <pre>
   * Page token to fetch the next set of devices.
   * </pre>
   *
   * @return The bytes for nextPageToken.
   */
  com.google.protobuf.ByteString
      getNextPageTokenBytes();
}
