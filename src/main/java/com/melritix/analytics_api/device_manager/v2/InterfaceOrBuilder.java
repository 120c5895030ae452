package com.melritix.analytics_api.device_manager.v2;

/**
 * Protobuf type {@code liveaction.analytics_api.device_manager.v2.Interface}
 */
public interface InterfaceOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>.google.protobuf.Int32Value interface_index = 1;</code>
   */
  boolean hasInterfaceIndex();
  /**
   * <code>.google.protobuf.Int32Value interface_index = 1;</code>
   */
  com.google.protobuf.Int32Value getInterfaceIndex();
  /**
   * <code>.google.protobuf.Int32Value interface_index = 1;</code>
   */
  com.google.protobuf.Int32ValueOrBuilder getInterfaceIndexOrBuilder();

  /**
   * <code>.liveaction.protobuf.net.v1.Ipv4Address interface_address = 2;</code>
   */
  boolean hasInterfaceAddress();
  /**
   * <code>.liveaction.protobuf.net.v1.Ipv4Address interface_address = 2;</code>
   */
  com.melritix.protobuf.net.v1.Ipv4Address getInterfaceAddress();
  /**
   * <code>.liveaction.protobuf.net.v1.Ipv4Address interface_address = 2;</code>
   */
  com.melritix.protobuf.net.v1.Ipv4AddressOrBuilder getInterfaceAddressOrBuilder();

  /**
   * <code>.google.protobuf.Int64Value input_capacity_bps = 3;</code>
   */
  boolean hasInputCapacityBps();
  /**
   * <code>.google.protobuf.Int64Value input_capacity_bps = 3;</code>
   */
  com.google.protobuf.Int64Value getInputCapacityBps();
  /**
   * <code>.google.protobuf.Int64Value input_capacity_bps = 3;</code>
   */
  com.google.protobuf.Int64ValueOrBuilder getInputCapacityBpsOrBuilder();

  /**
   * <code>.google.protobuf.Int64Value output_capacity_bps = 4;</code>
   */
  boolean hasOutputCapacityBps();
  /**
   * <code>.google.protobuf.Int64Value output_capacity_bps = 4;</code>
   */
  com.google.protobuf.Int64Value getOutputCapacityBps();
  /**
   * <code>.google.protobuf.Int64Value output_capacity_bps = 4;</code>
   */
  com.google.protobuf.Int64ValueOrBuilder getOutputCapacityBpsOrBuilder();

  /**
   * <code>bool enable_processing = 5;</code>
   */
  boolean getEnableProcessing();
}
