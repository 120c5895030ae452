package com.melritix.analytics_api.request_handler.v2;

/**
 * getCollectionValue keeps numbers that DeviceInterfaceCollection does not name.
 */
public interface DeviceFilterOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * @return The deviceSerial.
   */
  java.lang.String getDeviceSerial();
  /**
   * @return The bytes for deviceSerial.
   */
  com.google.protobuf.ByteString
      getDeviceSerialBytes();

  /**
   * @return The enum numeric value on the wire for collection.
   */
  int getCollectionValue();
  /**
   * @return The collection.
   */
  com.melritix.analytics_api.request_handler.v2.DeviceInterfaceCollection getCollection();

  /**
   * @return Whether the deviceInterfaces field is set.
   */
  boolean hasDeviceInterfaces();
  /**
   * @return The deviceInterfaces.
   */
  com.melritix.analytics_api.request_handler.v2.DeviceInterfaces getDeviceInterfaces();
  com.melritix.analytics_api.request_handler.v2.DeviceInterfacesOrBuilder getDeviceInterfacesOrBuilder();

  /**
   * Reports which field of the interfaces oneof is set; switch on it instead of testing each has
   * method.
   */
  public com.melritix.analytics_api.request_handler.v2.DeviceFilter.InterfacesCase getInterfacesCase();
}
