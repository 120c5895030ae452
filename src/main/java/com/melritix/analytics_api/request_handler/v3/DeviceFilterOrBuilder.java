package com.melritix.analytics_api.request_handler.v3;

/**
 * Read view shared by the device filter and its builder. Collection pairs a raw wire number with a
 * typed value that maps unknown numbers to UNRECOGNIZED.
 */
public interface DeviceFilterOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.melritix.analytics_api.request_handler.v3.DeviceFilter)
    com.google.protobuf.MessageOrBuilder {

  /**
   * <pre>
   * The serial of the device to consider.
   * </pre>
   *
   * @return The deviceSerial.
   */
  java.lang.String getDeviceSerial();
  /**
   * <pre>
   * The serial of the device to consider.
   * </pre>
   *
   * @return The bytes for deviceSerial.
   */
  com.google.protobuf.ByteString
      getDeviceSerialBytes();

  /**
   * <pre>
   * Optional interface collection selection.
   * </pre>
   *
   * @return The enum numeric value on the wire for collection.
   */
  int getCollectionValue();
  /**
   * <pre>
   * Optional interface collection selection.
   * </pre>
   *
   * @return The collection.
   */
  com.melritix.analytics_api.request_handler.v3.DeviceInterfaceCollection getCollection();

  /**
   * <pre>
   * Optional interfaces selection.
   * </pre>
   *
   * @return Whether the deviceInterfaces field is set.
   */
  boolean hasDeviceInterfaces();
  /**
   * <pre>
   * Optional interfaces selection.
   * </pre>
   *
   * @return The deviceInterfaces.
   */
  com.melritix.analytics_api.request_handler.v3.DeviceInterfaces getDeviceInterfaces();
  /**
   * <pre>
   * Optional interfaces selection.
   * </pre>
   */
  com.melritix.analytics_api.request_handler.v3.DeviceInterfacesOrBuilder getDeviceInterfacesOrBuilder();

  /**
   * Names which member of the interfaces oneof is set, or NOT_SET when none is. Setting another
   * member clears the current one.
   */
  public com.melritix.analytics_api.request_handler.v3.DeviceFilter.InterfacesCase getInterfacesCase();
}
