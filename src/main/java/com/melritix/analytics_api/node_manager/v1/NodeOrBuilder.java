package com.melritix.analytics_api.node_manager.v1;

/**
 * A read-only view shared by Node and its builder. Each string field has a String getter and a
 * ByteString getter.
 */
public interface NodeOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>string name = 1;</code>
   * @return The name.
   */
  String getName();
  /**
   * <code>string name = 1;</code>
   * @return The bytes for name.
   */
  com.google.protobuf.ByteString
      getNameBytes();

  /**
   * <code>string node_name = 2;</code>
   * @return The nodeName.
   */
  String getNodeName();
  /**
   * <code>string node_name = 2;</code>
   * @return The bytes for nodeName.
   */
  com.google.protobuf.ByteString
      getNodeNameBytes();
}
