package com.melritix.analytics_api.device_manager.v2;

/**
 * A read-only view shared by Device and its builder, so code that only reads can accept either.
 * Unset strings read as empty, never null. Unset address fields read as a default instance, so
 * check hasAddress or hasProbeAddress before trusting them. With no interfaces the list is empty,
 * and getEnableProcessing cannot tell unset from false.
 */
public interface DeviceOrBuilder extends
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

  /**
   * <code>string node_name = 2;</code>
   */
  String getNodeName();
  /**
   * <code>string node_name = 2;</code>
   */
  com.google.protobuf.ByteString
      getNodeNameBytes();

  /**
   * <code>string device_serial = 3;</code>
   */
  String getDeviceSerial();
  /**
   * <code>string device_serial = 3;</code>
   */
  com.google.protobuf.ByteString
      getDeviceSerialBytes();

  /**
   * <code>.liveaction.protobuf.net.v1.Ipv4Address address = 4;</code>
   */
  boolean hasAddress();
  /**
   * <code>.liveaction.protobuf.net.v1.Ipv4Address address = 4;</code>
   */
  com.melritix.protobuf.net.v1.Ipv4Address getAddress();
  /**
   * <code>.liveaction.protobuf.net.v1.Ipv4Address address = 4;</code>
   */
  com.melritix.protobuf.net.v1.Ipv4AddressOrBuilder getAddressOrBuilder();

  /**
   * <code>.liveaction.protobuf.net.v1.Ipv4Address probe_address = 5;</code>
   */
  boolean hasProbeAddress();
  /**
   * <code>.liveaction.protobuf.net.v1.Ipv4Address probe_address = 5;</code>
   */
  com.melritix.protobuf.net.v1.Ipv4Address getProbeAddress();
  /**
   * <code>.liveaction.protobuf.net.v1.Ipv4Address probe_address = 5;</code>
   */
  com.melritix.protobuf.net.v1.Ipv4AddressOrBuilder getProbeAddressOrBuilder();

  /**
   * <code>repeated .liveaction.analytics_api.device_manager.v2.Interface interfaces = 6;</code>
   */
  java.util.List<Interface> 
      getInterfacesList();
  /**
   * <code>repeated .liveaction.analytics_api.device_manager.v2.Interface interfaces = 6;</code>
   */
  Interface getInterfaces(int index);
  /**
   * <code>repeated .liveaction.analytics_api.device_manager.v2.Interface interfaces = 6;</code>
   */
  int getInterfacesCount();
  /**
   * <code>repeated .liveaction.analytics_api.device_manager.v2.Interface interfaces = 6;</code>
   */
  java.util.List<? extends InterfaceOrBuilder> 
      getInterfacesOrBuilderList();
  /**
   * <code>repeated .liveaction.analytics_api.device_manager.v2.Interface interfaces = 6;</code>
   */
  InterfaceOrBuilder getInterfacesOrBuilder(
      int index);

  /**
   * <code>bool enable_processing = 7;</code>
   */
  boolean getEnableProcessing();
}
