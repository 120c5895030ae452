/*
 * Read-only view of one page of a device listing: its devices, readable as messages or builders,
 * and a token for requesting the following page.
 */
package com.melritix.analytics_api.device_manager.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface ListDevicesResponseOrBuilder extends MessageOrBuilder {
  List<Device> getDevicesList();

  Device getDevices(int index);

  int getDevicesCount();

  List<? extends DeviceOrBuilder> getDevicesOrBuilderList();

  DeviceOrBuilder getDevicesOrBuilder(int index);

  String getNextPageToken();

  /**
   * Returns the same token as its UTF-8 encoded bytes.
   */
  ByteString getNextPageTokenBytes();
}
