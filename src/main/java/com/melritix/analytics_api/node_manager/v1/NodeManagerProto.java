/*
 * Holds the proto file descriptor for the node schema, built once in the static initializer from
 * an embedded serialized descriptor. It also holds a descriptor and a field accessor table for
 * each of four messages: Node, ListNodesRequest, ListNodesResponse and GetNodeRequest. The message
 * classes use these tables for reflective field access, and the descriptor suppliers in
 * NodeManagerGrpc reach the service through getDescriptor.
 */
package com.melritix.analytics_api.node_manager.v1;

public final class NodeManagerProto {
  private NodeManagerProto() {}
  /**
   * The schema declares no extensions, so there is nothing to register. The ExtensionRegistry
   * overload below forwards here.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Descriptor and accessor-table pairs, one per message, all assigned in the static block.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_node_manager_v1_Node_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_node_manager_v1_Node_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_node_manager_v1_ListNodesRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_node_manager_v1_ListNodesRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_node_manager_v1_ListNodesResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_node_manager_v1_ListNodesResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_node_manager_v1_GetNodeRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_node_manager_v1_GetNodeRequest_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Non-null once class initialization has run the static block.
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor split into string pieces, which internalBuildGeneratedFileFrom joins
    // and parses. The empty array passed with it means the file depends on no other proto files.
    String[] descriptorData = {
      "\n.liveaction/analytics_api/node_manager_v" +
      "1.proto\022(liveaction.analytics_api.node_m" +
      "anager.v1\"\'\n\004Node\022\014\n\004name\030\001 \001(\t\022\021\n\tnode_n" +
      "ame\030\002 \001(\t\"\022\n\020ListNodesRequest\"R\n\021ListNod" +
      "esResponse\022=\n\005nodes\030\001 \003(\0132..liveaction.a" +
      "nalytics_api.node_manager.v1.Node\"\036\n\016Get" +
      "NodeRequest\022\014\n\004name\030\001 \001(\t2\215\002\n\013NodeManage" +
      "r\022\206\001\n\tListNodes\022:.liveaction.analytics_ap" +
      "i.node_manager.v1.ListNodesRequest\032;.live" +
      "action.analytics_api.node_manager.v1.Lis" +
      "tNodesResponse\"\000\022u\n\007GetNode\0228.liveaction" +
      ".analytics_api.node_manager.v1.GetNodeRe" +
      "quest\032..liveaction.analytics_api.node_ma" +
      "nager.v1.Node\"\000B@\n*com.melritix.analyt" +
      "ics_api.node_manager.v1B\020NodeManagerProt" +
      "oP\001b\006proto3"
    };
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Message types are fetched by position in declaration order. Indexes 0 to 3 must follow that
    // order, or a class would be bound to another message's descriptor.
    internal_static_liveaction_analytics_api_node_manager_v1_Node_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The strings are camel-case field names. FieldAccessorTable uses them to find accessor
    // methods such as getName and getNodeName on the message and builder classes.
    internal_static_liveaction_analytics_api_node_manager_v1_Node_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_node_manager_v1_Node_descriptor,
        new String[] { "Name", "NodeName", });
    internal_static_liveaction_analytics_api_node_manager_v1_ListNodesRequest_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // ListNodesRequest has no fields, so its table lists no names.
    internal_static_liveaction_analytics_api_node_manager_v1_ListNodesRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_node_manager_v1_ListNodesRequest_descriptor,
        new String[] { });
    internal_static_liveaction_analytics_api_node_manager_v1_ListNodesResponse_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // Nodes names the one repeated field of the response.
    internal_static_liveaction_analytics_api_node_manager_v1_ListNodesResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_node_manager_v1_ListNodesResponse_descriptor,
        new String[] { "Nodes", });
    internal_static_liveaction_analytics_api_node_manager_v1_GetNodeRequest_descriptor =
      getDescriptor().getMessageTypes().get(3);
    // GetNodeRequest carries only the Name field, which the server uses to choose a node.
    internal_static_liveaction_analytics_api_node_manager_v1_GetNodeRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_node_manager_v1_GetNodeRequest_descriptor,
        new String[] { "Name", });
  }

}
