package com.melritix.protobuf.net.v1;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by the immutable message and its Builder. The getters return the default
 * Ipv4Address, never null, so use the has methods to test presence.
 */
public interface Ipv4AddressRangeOrBuilder extends
    // @@protoc_insertion_point(interface_extends:liveaction.protobuf.net.v1.Ipv4AddressRange)
    MessageOrBuilder {

  /**
   * <pre>
   * Range lower bound
   * </pre>
   *
   * <code>.liveaction.protobuf.net.v1.Ipv4Address from_address = 1;</code>
   */
  boolean hasFromAddress();
  /**
   * <pre>
   * Range lower bound
   * </pre>
   *
   * <code>.liveaction.protobuf.net.v1.Ipv4Address from_address = 1;</code>
   */
  Ipv4Address getFromAddress();
  /**
   * <pre>
   * Range lower bound
   * </pre>
   *
   * <code>.liveaction.protobuf.net.v1.Ipv4Address from_address = 1;</code>
   */
  Ipv4AddressOrBuilder getFromAddressOrBuilder();

  /**
   * <pre>
   * Range upper bound
   * </pre>
   *
   * <code>.liveaction.protobuf.net.v1.Ipv4Address to_address = 2;</code>
   */
  boolean hasToAddress();
  /**
   * <pre>
   * Range upper bound
   * </pre>
   *
   * <code>.liveaction.protobuf.net.v1.Ipv4Address to_address = 2;</code>
   */
  Ipv4Address getToAddress();
  /**
   * <pre>
   * Range upper bound
   * </pre>
   *
   * <code>.liveaction.protobuf.net.v1.Ipv4Address to_address = 2;</code>
   */
  Ipv4AddressOrBuilder getToAddressOrBuilder();
}
