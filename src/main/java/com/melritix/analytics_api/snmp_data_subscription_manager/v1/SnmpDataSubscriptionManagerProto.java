/*
 * Holds the protobuf schema for the bandwidth subscription API. A static initializer parses a
 * serialized file descriptor that depends on the Timestamp schema, then takes the three message
 * descriptors by position and builds a field accessor table for each. getDescriptor exposes the
 * parsed file, which the gRPC descriptor suppliers read to find the service and its method. All of
 * this runs once, during class initialization, before any caller can read the fields.
 */
package com.melritix.analytics_api.snmp_data_subscription_manager.v1;

public final class SnmpDataSubscriptionManagerProto {
  private SnmpDataSubscriptionManagerProto() {}
  /**
   * The schema declares no extensions, so there is nothing to register.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The full registry is passed on as its lite supertype, so both overloads behave the same.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * These package-private descriptor and accessor-table fields are assigned exactly once, in the
   * static block below.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_snmp_data_subscription_manager_v1_BandwidthRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_snmp_data_subscription_manager_v1_BandwidthRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_snmp_data_subscription_manager_v1_BandwidthResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_snmp_data_subscription_manager_v1_BandwidthResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_snmp_data_subscription_manager_v1_InterfaceBandwidthRecord_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_snmp_data_subscription_manager_v1_InterfaceBandwidthRecord_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final, but assigned only in the static block, so it is non-null once the class is
   * initialized.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The literals are joined and parsed as one serialized descriptor, so changing any character
    // alters or breaks the schema that every message class relies on.
    java.lang.String[] descriptorData = {
      "\n@liveaction/analytics_api/snmp_data_sub" +
      "scription_manager_v1.proto\022:liveaction.an" +
      "alytics_api.snmp_data_subscription_manage" +
      "r.v1\032\037google/protobuf/timestamp.proto\"U\n\020" +
      "BandwidthRequest\022.\n\nstart_time\030\001 \001(\0132\032.g" +
      "oogle.protobuf.Timestamp\022\021\n\tpage_size\030\002 \001" +
      "(\005\"\246\001\n\021BandwidthResponse\022o\n\021bandwidth_re" +
      "cords\030\001 \003(\0132T.liveaction.analytics_api.s" +
      "nmp_data_subscription_manager.v1.Interfac" +
      "eBandwidthRecord\022 \n\030has_more_historical_" +
      "data\030\002 \001(\b\"\264\001\n\030InterfaceBandwidthRecord\022" +
      "-\n\ttimestamp\030\001 \001(\0132\032.google.protobuf.Tim" +
      "estamp\022\025\n\rdevice_serial\030\002 \001(\t\022\027\n\017interfa" +
      "ce_index\030\003 \001(\005\022\033\n\023input_bandwidth_bps\030\004 " +
      "\001(\002\022\034\n\024output_bandwidth_bps\030\005 \001(\0022\331\001\n\033Sn" +
      "mpDataSubscriptionManager\022\271\001\n\024ProvideBan" +
      "dwidthData\022M.liveaction.analytics_api.snm" +
      "p_data_subscription_manager.v1.Bandwidth" +
      "Response\032L.liveaction.analytics_api.snmp_" +
      "data_subscription_manager.v1.BandwidthRe" +
      "quest\"\000(\0010\001Bb\n<com.melritix.analytics_api." +
      "snmp_data_subscription_manager.v1B SnmpDa" +
      "taSubscriptionManagerProtoP\001b\006proto3"
    };
    // The schema's references to the Timestamp type resolve against this dependency array, and
    // building the file descriptor throws if a referenced file is missing from it.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.TimestampProto.getDescriptor(),
        });
    // Indices 0, 1 and 2 follow the order in which the messages appear in the serialized file, so
    // reordering messages there would attach the wrong descriptor to each name.
    internal_static_liveaction_analytics_api_snmp_data_subscription_manager_v1_BandwidthRequest_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Accessor names are the camel-case field names in field order; reflection pairs each with the
    // message class's accessors, such as getStartTime for StartTime.
    internal_static_liveaction_analytics_api_snmp_data_subscription_manager_v1_BandwidthRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_snmp_data_subscription_manager_v1_BandwidthRequest_descriptor,
        new java.lang.String[] { "StartTime", "PageSize", });
    internal_static_liveaction_analytics_api_snmp_data_subscription_manager_v1_BandwidthResponse_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_liveaction_analytics_api_snmp_data_subscription_manager_v1_BandwidthResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_snmp_data_subscription_manager_v1_BandwidthResponse_descriptor,
        new java.lang.String[] { "BandwidthRecords", "HasMoreHistoricalData", });
    // InterfaceBandwidthRecord is the third message type, index 2, and its table lists five
    // fields.
    internal_static_liveaction_analytics_api_snmp_data_subscription_manager_v1_InterfaceBandwidthRecord_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_liveaction_analytics_api_snmp_data_subscription_manager_v1_InterfaceBandwidthRecord_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_snmp_data_subscription_manager_v1_InterfaceBandwidthRecord_descriptor,
        new java.lang.String[] { "Timestamp", "DeviceSerial", "InterfaceIndex", "InputBandwidthBps", "OutputBandwidthBps", });
    com.google.protobuf.TimestampProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
