/*
 * Holds the protobuf schema for the system-info API, built once when the class is initialized. A
 * static block parses the serialized file descriptor into a FileDescriptor, passing in the
 * descriptors of the standard timestamp and wrapper files it depends on. It then takes the two
 * message descriptors by index and builds reflection accessor tables for them. getDescriptor
 * returns the result to callers such as the descriptor suppliers in SystemInfoManagerGrpc.
 */
package com.melritix.analytics_api.system_info_manager.v1;

public final class SystemInfoManagerProto {
  private SystemInfoManagerProto() {}
  /**
   * The schema declares no extensions, so registration adds nothing.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Delegates to the lite overload, which ExtensionRegistry extends.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_system_info_manager_v1_GetBasicSystemInfoRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_system_info_manager_v1_GetBasicSystemInfoRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_system_info_manager_v1_BasicSystemInfo_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_system_info_manager_v1_BasicSystemInfo_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Set during class initialization, so callers always see a built descriptor.
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor split into string pieces. It is parsed as binary data, so it must stay
    // byte-exact.
    String[] descriptorData = {
      "\n5liveaction/analytics_api/system_info_ma" +
      "nager_v1.proto\022/liveaction.analytics_api" +
      ".system_info_manager.v1\032\037google/protobuf" +
      "/timestamp.proto\032\036google/protobuf/wrappe" +
      "rs.proto\"\033\n\031GetBasicSystemInfoRequest\"\210\001" +
      "\n\017BasicSystemInfo\0229\n\023application_version" +
      "\030\001 \001(\0132\034.google.protobuf.StringValue\022:\n\026" +
      "application_start_time\030\002 \001(\0132\032.google.pr" +
      "otobuf.Timestamp2\272\001\n\021SystemInfoManager\022\244" +
      "\001\n\022GetBasicSystemInfo\022J.liveaction.analy" +
      "tics_api.system_info_manager.v1.GetBasicS" +
      "ystemInfoRequest\032@.liveaction.analytics_" +
      "api.system_info_manager.v1.BasicSystemInf" +
      "o\"\000BO\n3com.liveaction.analytics_api.syst",
      "em_info_manager.v1B\026SystemInfoManagerProt" +
      "oP\001b\006proto3"
    };
    // The dependency array supplies already-built descriptors for the imported files, so
    // references to their types resolve while this file is built.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.TimestampProto.getDescriptor(),
          com.google.protobuf.WrappersProto.getDescriptor(),
        });
    // Message descriptors are fetched by position: index 0 is the request and index 1 is
    // BasicSystemInfo.
    internal_static_liveaction_analytics_api_system_info_manager_v1_GetBasicSystemInfoRequest_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The request has no fields, so its accessor table takes an empty name list.
    internal_static_liveaction_analytics_api_system_info_manager_v1_GetBasicSystemInfoRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_system_info_manager_v1_GetBasicSystemInfoRequest_descriptor,
        new String[] { });
    internal_static_liveaction_analytics_api_system_info_manager_v1_BasicSystemInfo_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // Camel-case field names used to find accessor methods reflectively; their order must match
    // the field order in the descriptor.
    internal_static_liveaction_analytics_api_system_info_manager_v1_BasicSystemInfo_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_system_info_manager_v1_BasicSystemInfo_descriptor,
        new String[] { "ApplicationVersion", "ApplicationStartTime", });
    com.google.protobuf.TimestampProto.getDescriptor();
    com.google.protobuf.WrappersProto.getDescriptor();
  }
}
